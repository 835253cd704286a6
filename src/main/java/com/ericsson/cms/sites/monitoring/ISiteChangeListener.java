/*
 * Local EJB contract through which site changes are announced: a tracking site shared with or
 * detached from a distribution site, and a site deleted, activated or inactivated.
 */
package com.ericsson.cms.sites.monitoring;

import javax.ejb.Local;

import com.ericsson.cms.sites.core.entities.DistributionSite;
import com.ericsson.cms.sites.core.entities.Site;
import com.ericsson.cms.sites.core.entities.TrackingSite;

/**
 * Told of the changes made to sites.
 */
@Local
public interface ISiteChangeListener {

    void trackingSiteShared(DistributionSite distributionSite, TrackingSite trackingSite);

    void trackingSiteDetached(DistributionSite distributionSite, TrackingSite trackingSite);

    void siteDeleted(Site site);

    void siteActivated(Site site);

    void siteInactivated(Site site);
}
