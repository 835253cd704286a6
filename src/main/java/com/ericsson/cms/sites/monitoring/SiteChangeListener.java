/*
 * Stateless bean implementing the site-change contract by writing one info line per event to its
 * log4j logger. It returns nothing to callers and stores nothing.
 */
package com.ericsson.cms.sites.monitoring;

import javax.ejb.Stateless;

import org.apache.log4j.Logger;

import com.ericsson.cms.sites.core.entities.DistributionSite;
import com.ericsson.cms.sites.core.entities.Site;
import com.ericsson.cms.sites.core.entities.TrackingSite;

/**
 * Logs each site change. Nothing in the module consumes site changes yet.
 */
@Stateless
public class SiteChangeListener implements ISiteChangeListener {

    /**
     * Tests attach an appender to this logger and match the exact message text, so changing any of
     * these strings breaks them.
     */
    private static final Logger logger = Logger.getLogger(SiteChangeListener.class);

    public void trackingSiteShared(DistributionSite distributionSite, TrackingSite trackingSite) {
        logger.info("Tracking site " + trackingSite.getId() + " shared with site " + distributionSite.getId());
    }

    public void trackingSiteDetached(DistributionSite distributionSite, TrackingSite trackingSite) {
        logger.info("Tracking site " + trackingSite.getId() + " detached from site " + distributionSite.getId());
    }

    public void siteDeleted(Site site) {
        // The text comes from the site's toString.
        logger.info("Site deleted: " + site);
    }

    public void siteActivated(Site site) {
        logger.info("Site activated: " + site);
    }

    public void siteInactivated(Site site) {
        logger.info("Site inactivated: " + site);
    }
}
