/*
 * Each constant is returned by the getType of the Site subclass with the same discriminator.
 */
package com.ericsson.cms.sites.core.entities;

/**
 * The kinds of site: a logical site groups distribution sites, a distribution site holds the site
 * copies of titles, and a tracking site follows their deployment.
 */
public enum SiteType {
    LOGICAL, DISTRIBUTION, TRACKING
}
