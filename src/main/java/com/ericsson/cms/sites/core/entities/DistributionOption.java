/*
 * Set on each DistributionSite and stored by ordinal: IMMEDIATE 0, TIMED 1.
 */
package com.ericsson.cms.sites.core.entities;

/**
 * How the titles of a distribution site are sent once they are ready: at once, or by the site's
 * timer job.
 */
public enum DistributionOption {
    IMMEDIATE, TIMED
}
