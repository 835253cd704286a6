/*
 * The two report kinds, which tests name as plain strings on queue messages.
 */
package com.ericsson.cms.sites.monitoring.plugins;

/**
 * The kinds of status report that arrive on the title status queue.
 */
public enum StatusPluginType {
    DISTRIBUTION_STATUS, DEPLOYMENT_STATUS
}
