/*
 * Ordinals run TARGETED 0 to FAILED 4; the timeout check moves IN_PROGRESS to FAILED.
 */
package com.ericsson.cms.sites.core.entities;

/**
 * The status of a site copy in its distribution site. Stored by ordinal: keep the order.
 */
public enum DistributionStatus {
    TARGETED, READY_FOR_DISTRIBUTION, IN_PROGRESS, DISTRIBUTED, FAILED
}
