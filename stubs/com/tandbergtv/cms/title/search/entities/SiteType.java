/*
 * Stand-in for the title search's site types: search the distribution or the tracking titles.
 */
package com.tandbergtv.cms.title.search.entities;

public enum SiteType {
    DISTRIBUTION_SITE, TRACKING_SITE
}
