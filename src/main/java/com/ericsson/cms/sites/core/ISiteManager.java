/*
 * Declares the local business view of the site manager that clients look up by name and call
 * directly. It covers site creation and hierarchy, site copies of master titles, targeting,
 * distribution, status updates and paged reporting queries. SiteManagementException and its
 * subclass InactiveSiteException are runtime exceptions that roll the transaction back. Only
 * delete(int) declares a checked exception, EntitiesAssociatedException. Several methods are
 * overloaded only on int versus long ids, so the static type of the argument decides which
 * operation runs.
 */
package com.ericsson.cms.sites.core;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.Local;

import com.ericsson.cms.sites.core.entities.DistributionSite;
import com.ericsson.cms.sites.core.entities.DistributionSiteTitle;
import com.ericsson.cms.sites.core.entities.DistributionStatus;
import com.ericsson.cms.sites.core.entities.LogicalSite;
import com.ericsson.cms.sites.core.entities.Site;
import com.ericsson.cms.sites.core.entities.SiteType;
import com.ericsson.cms.sites.core.entities.TargetResult;
import com.ericsson.cms.sites.core.entities.TrackingSite;
import com.ericsson.cms.sites.core.entities.TrackingSiteTitle;
import com.ericsson.cms.sites.core.entities.TrackingStatus;
import com.ericsson.cms.sites.distribution.TemplateInfo;
import com.tandbergtv.watchpoint.pmm.entities.Title;

/**
 * Manages sites and the site copies of titles. Found at cms/SiteManager/local.
 */
@Local
public interface ISiteManager {

    Site getSite(int siteId);

    Site getSiteByName(String siteName);

    List<Site> getSitesByExternalId(String externalId);

    List<Site> getAllSites();

    List<Site> getTopLevelSites();

    List<DistributionSite> getActiveDistributionSites();

    List<TrackingSite> getShareableTrackingSites(int distributionSiteId);

    List<Title> getSiteCopies(long masterTitleId);

    DistributionSite getAssociatedDistributionSite(long localTitleId);

    DistributionSiteTitle getDistributionSiteTitleById(long dstId);

    DistributionSiteTitle getDistributionSiteTitle(long localTitleId);

    List<DistributionSiteTitle> getDistributionSiteTitles(long masterTitleId);

    /**
     * Overload chosen by argument type: an int picks this site query, and a long picks the master
     * title query above. A master title id held in an int variable lands here.
     */
    List<DistributionSiteTitle> getDistributionSiteTitles(int siteId);

    List<DistributionSiteTitle> getDistributionSiteTitlesByStatus(DistributionStatus status);

    List<TrackingSiteTitle> getTrackingSiteTitlesByStatus(TrackingStatus status);

    List<DistributionSiteTitle> getDistributionSiteTitlesOfLogicalSite(int logicalSiteId);

    List<TrackingSiteTitle> getTrackingSiteTitles(long localTitleId);

    TrackingSiteTitle getTrackingSiteTitle(long localTitleId, int trackingSiteId);

    LogicalSite createLogicalSite(LogicalSite site);

    DistributionSite createDistributionSite(DistributionSite site, Integer parentSiteId);

    TrackingSite createTrackingSite(TrackingSite site, Integer parentSiteId);

    void associateTrackingSites(Set<Integer> trackingSiteIds, int distributionSiteId);

    void dissociateTrackingSite(int trackingSiteId, int distributionSiteId);

    Site save(Site site);

    Site updateSiteProperties(Site site);

    /**
     * Throws EntitiesAssociatedException, which is checked and marked for rollback, so the caller
     * must handle it.
     */
    void delete(int siteId) throws EntitiesAssociatedException;

    void activate(int siteId);

    void inactivate(int siteId);

    Set<TemplateInfo> getDistributionTemplatesInfo();

    Set<String> getDistributionTemplateNames();

    Title createSiteCopy(long masterTitleId, int distributionSiteId) throws SiteManagementException;

    /**
     * The returned set holds the sites the title was targeted to. Failures arrive as the unchecked
     * SiteManagementException.
     */
    Set<Site> target(long masterTitleId, List<Integer> siteIds) throws SiteManagementException;

    TargetResult targetWithRules(long masterTitleId);

    void distribute(long localTitleId) throws SiteManagementException;

    /**
     * The int site id and the list distinguish this from the single-title overload above, which
     * takes a long.
     */
    void distribute(int siteId, List<Long> localTitleIds) throws SiteManagementException;

    void distributeReadyTitlesImmediately(int siteId) throws SiteManagementException;

    /**
     * Narrows the declared failure to InactiveSiteException, a SiteManagementException subclass.
     * It returns a list of Long ids.
     */
    List<Long> distributeImmediately(int siteId, List<Long> localTitleIds) throws InactiveSiteException;

    /**
     * Updates the status of a local title in its distribution site.
     */
    void updateDistributionStatus(long localTitleId, DistributionStatus status);

    /**
     * Updates the status of a local title in a tracking site.
     */
    void updateTrackingStatus(int siteId, long localTitleId, TrackingStatus status);

    void updateTitlesStatusFromInProgressToFailed();

    /**
     * Failures are reported per title in the returned map rather than thrown.
     */
    Map<Title, Exception> purgeSiteTitles(long masterTitleId);

    /**
     * An int argument resolves to delete(int siteId) above, not to this method. A title id must be
     * passed as a long to reach it.
     */
    @Deprecated
    void delete(long localTitleId);

    void deleteTitle(long localTitleId);

    void deleteTrackingSiteTitle(long localTitleId, int trackingSiteId);

    /**
     * Paged: startIndex and pageSize select the slice, and isAscending sets the order.
     */
    List<DistributionSiteTitle> getRecentDistributionActivity(List<DistributionStatus> distributionStatus,
            int startIndex, int pageSize, boolean isAscending);

    List<DistributionSiteTitle> getDistributionSiteTitlesByMasterTitleId(long masterTitleId);

    int getMasterTitleCountOfLogicalSite(int logicalSiteId);

    int getMasterTitleCountOfDistributionSite(int distSiteId);

    List<Long> getMasterTitleIdsOfLogicalSite(int logicalSiteId, int startIndex, int pageSize,
            boolean isAscending);

    List<Long> getMasterTitleIdsOfDistributionSite(int distSiteId, int startIndex, int pageSize,
            boolean isAscending);

    /**
     * Rows are untyped lists. The two master title ids bound the range counted, usually taken from
     * a page returned by the matching getMasterTitleIds method.
     */
    List<List<?>> getAggDistStatusCountsOfLogicalSite(int logicalSiteId, boolean isAscending,
            long startMasterTitleId, long endMasterTitleId);

    List<List<?>> getAggDistStatusCountsOfDistributionSite(int distSiteId, boolean isAscending,
            long startMasterTitleId, long endMasterTitleId);

    List<List<?>> getAggTrackStatusCountsOfLogicalSite(int logicalSiteId, boolean isAscending,
            long startMasterTitleId, long endMasterTitleId);

    List<List<?>> getAggTrackStatusCountsOfDistributionSite(int distSiteId, boolean isAscending,
            long startMasterTitleId, long endMasterTitleId);

    Set<Integer> getActiveDistributionSitesInError();

    /**
     * Distribution sites in error are returned as Integer ids, but tracking sites in error are
     * returned as Strings.
     */
    Set<String> getActiveTrackingSitesInError();

    boolean isSiteNameAlreadyUsed(String siteName);

    boolean isExternalSiteIdAlreadyUsed(String externalSiteId, SiteType siteType);
}
