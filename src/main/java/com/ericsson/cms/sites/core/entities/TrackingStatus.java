/*
 * Ordinals run TARGETED 0 to DEPLOYMENT_FAILED 3; the timeout check moves DEPLOYMENT_IN_PROGRESS
 * to DEPLOYMENT_FAILED.
 */
package com.ericsson.cms.sites.core.entities;

/**
 * The deployment status of a site copy in a tracking site. Stored by ordinal: keep the order.
 */
public enum TrackingStatus {
    TARGETED, DEPLOYMENT_IN_PROGRESS, DEPLOYED, DEPLOYMENT_FAILED
}
