/*
 * A SiteManagementException that also carries the offending site, so callers can name it.
 */
package com.ericsson.cms.sites.core;

import com.ericsson.cms.sites.core.entities.Site;

/**
 * The request needs an active site and the given one is not.
 */
public class InactiveSiteException extends SiteManagementException {

    private static final long serialVersionUID = 1L;

    private final Site site;

    public InactiveSiteException(Site site) {
        // The message is built from the site, which must be non-null; for example "Site 4 (Europe
        // VOD) is not active".
        super("Site " + site.getId() + " (" + site.getName() + ") is not active");
        this.site = site;
    }

    public Site getSite() {
        return site;
    }
}
