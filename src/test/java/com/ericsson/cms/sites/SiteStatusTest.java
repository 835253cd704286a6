/*
 * Integration tests for title status handling: reported distribution and tracking statuses, bulk
 * failing of transfers still in progress, the queries that read site titles, the dashboard
 * summaries, and status messages read from the title status queue. The two status helpers read the
 * current distribution status of a site copy and the tracking status of a copy at one tracking
 * site. The lookups return null when the row is missing, so both helpers then throw
 * NullPointerException. The queue test polls because messages are applied asynchronously, then
 * browses the queue to check that every message was consumed, including the unusable ones.
 */
package com.ericsson.cms.sites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertThrows;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import javax.ejb.EJBException;
import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Session;

import org.junit.Test;

import com.ericsson.cms.sites.core.entities.DistributionOption;
import com.ericsson.cms.sites.core.entities.DistributionSite;
import com.ericsson.cms.sites.core.entities.DistributionSiteTitle;
import com.ericsson.cms.sites.core.entities.DistributionStatus;
import com.ericsson.cms.sites.core.entities.LogicalSite;
import com.ericsson.cms.sites.core.entities.TrackingSite;
import com.ericsson.cms.sites.core.entities.TrackingStatus;
import com.tandbergtv.watchpoint.pmm.entities.Title;

public class SiteStatusTest extends SitesTestSupport {

    private static DistributionStatus status(Title copy) {
        return siteManager.getDistributionSiteTitle(copy.getId()).getStatus();
    }

    private static TrackingStatus status(Title copy, TrackingSite tracking) {
        return siteManager.getTrackingSiteTitle(copy.getId(), tracking.getId()).getStatus();
    }

    @Test
    public void appliesReportedStatuses() throws Exception {
        DistributionSite site = activeSite(DistributionOption.IMMEDIATE);
        TrackingSite tracking = trackingSite(site.getId());
        Title sent = siteCopy(site.getId());
        Title retargeted = siteCopy(site.getId());
        siteManager.distribute(sent.getId());

        // DISTRIBUTED is applied to the copy that was sent. A FAILED report for a copy that is
        // still TARGETED leaves it TARGETED.
        siteManager.updateDistributionStatus(sent.getId(), DistributionStatus.DISTRIBUTED);
        siteManager.updateDistributionStatus(retargeted.getId(), DistributionStatus.FAILED);
        assertEquals(DistributionStatus.DISTRIBUTED, status(sent));
        assertEquals(DistributionStatus.TARGETED, status(retargeted));
        // A tracking report for the copy updates the row for that tracking site.
        siteManager.updateTrackingStatus(tracking.getId(), sent.getId(), TrackingStatus.DEPLOYED);
        assertEquals(TrackingStatus.DEPLOYED, status(sent, tracking));

        // Rejected reports, in order: IN_PROGRESS as a reported distribution status, an unknown
        // title id, TARGETED as a reported tracking status, a distribution site id where a
        // tracking site is expected, and an unknown title for tracking.
        assertThrows(EJBException.class, () -> siteManager.updateDistributionStatus(sent.getId(), DistributionStatus.IN_PROGRESS));
        assertThrows(EJBException.class, () -> siteManager.updateDistributionStatus(-1L, DistributionStatus.FAILED));
        assertThrows(EJBException.class, () -> siteManager.updateTrackingStatus(tracking.getId(), sent.getId(), TrackingStatus.TARGETED));
        assertThrows(EJBException.class, () -> siteManager.updateTrackingStatus(site.getId(), sent.getId(), TrackingStatus.DEPLOYED));
        assertThrows(EJBException.class, () -> siteManager.updateTrackingStatus(tracking.getId(), -1L, TrackingStatus.DEPLOYED));
    }

    @Test
    public void failsEveryTransferInProgress() throws Exception {
        DistributionSite site = activeSite(DistributionOption.IMMEDIATE);
        TrackingSite tracking = trackingSite(site.getId());
        Title inProgress = siteCopy(site.getId());
        Title distributed = siteCopy(site.getId());
        siteManager.distribute(inProgress.getId());
        siteManager.distribute(distributed.getId());
        siteManager.updateDistributionStatus(distributed.getId(), DistributionStatus.DISTRIBUTED);
        siteManager.updateTrackingStatus(tracking.getId(), inProgress.getId(), TrackingStatus.DEPLOYMENT_IN_PROGRESS);
        siteManager.updateTrackingStatus(tracking.getId(), distributed.getId(), TrackingStatus.DEPLOYED);

        // Only rows still in progress change: IN_PROGRESS becomes FAILED and
        // DEPLOYMENT_IN_PROGRESS becomes DEPLOYMENT_FAILED. DISTRIBUTED and DEPLOYED rows stay as
        // they are.
        siteManager.updateTitlesStatusFromInProgressToFailed();
        assertEquals(DistributionStatus.FAILED, status(inProgress));
        assertEquals(DistributionStatus.DISTRIBUTED, status(distributed));
        assertEquals(TrackingStatus.DEPLOYMENT_FAILED, status(inProgress, tracking));
        assertEquals(TrackingStatus.DEPLOYED, status(distributed, tracking));
    }

    @Test
    public void readsSiteTitles() throws Exception {
        LogicalSite logical = logicalSite();
        DistributionSite site = distributionSite(logical.getId(), DistributionOption.IMMEDIATE);
        // Activating the logical site activates the child, and createSiteCopy requires an active
        // site.
        siteManager.activate(logical.getId());
        TrackingSite tracking = trackingSite(site.getId());
        Title master = masterTitle(unique("asset"), "provider");
        Title copy = siteManager.createSiteCopy(master.getId(), site.getId());
        // other is a copy of the same master on a second site, so master-wide queries return 2
        // rows.
        Title other = siteManager.createSiteCopy(master.getId(), activeSite(DistributionOption.IMMEDIATE).getId());
        DistributionSiteTitle dst = siteManager.getDistributionSiteTitle(copy.getId());

        assertEquals(2, siteManager.getSiteCopies(master.getId()).size());
        assertEquals(site.getId(), siteManager.getAssociatedDistributionSite(copy.getId()).getId());
        assertEquals(copy.getId(), inTransaction(() -> siteManager.getDistributionSiteTitleById(dst.getId()).getTitle().getId()));
        // The overload is chosen by the id's type: the Title id asks by master, and the Integer
        // site id asks by site.
        assertEquals(2, siteManager.getDistributionSiteTitles(master.getId()).size());
        assertEquals(2, siteManager.getDistributionSiteTitlesByMasterTitleId(master.getId()).size());
        assertEquals(dst.getId(), siteManager.getDistributionSiteTitles(site.getId()).get(0).getId());
        // A logical site query reaches the titles of its child distribution sites.
        assertEquals(dst.getId(), siteManager.getDistributionSiteTitlesOfLogicalSite(logical.getId()).get(0).getId());
        siteManager.distribute(other.getId());
        // Only other has been distributed, so it is the copy expected among IN_PROGRESS rows.
        assertTrue(siteManager.getDistributionSiteTitlesByStatus(DistributionStatus.IN_PROGRESS).stream()
                .anyMatch(d -> d.getTitle().getId().equals(other.getId())));
        assertEquals(tracking.getId(), siteManager.getTrackingSiteTitles(copy.getId()).get(0).getTrackingSite().getId());
        assertTrue(siteManager.getTrackingSiteTitlesByStatus(TrackingStatus.TARGETED).stream()
                .anyMatch(t -> t.getTitle().getId().equals(copy.getId())));
    }

    @Test
    public void summarisesDistributionForDashboards() throws Exception {
        LogicalSite logical = logicalSite();
        DistributionSite first = distributionSite(logical.getId(), DistributionOption.IMMEDIATE);
        DistributionSite second = distributionSite(logical.getId(), DistributionOption.IMMEDIATE);
        siteManager.activate(logical.getId());
        trackingSite(first.getId());
        // The masters are created in this order, and the expected orderings below depend on it.
        long older = masterTitle(unique("asset"), "provider").getId();
        long newer = masterTitle(unique("asset"), "provider").getId();
        Title olderCopy = siteManager.createSiteCopy(older, first.getId());
        siteManager.createSiteCopy(older, second.getId());
        Title newerCopy = siteManager.createSiteCopy(newer, first.getId());
        // olderCopy is sent before newerCopy. The older master's copy on second stays TARGETED.
        siteManager.distribute(olderCopy.getId());
        siteManager.distribute(newerCopy.getId());

        List<DistributionStatus> inProgress = Arrays.asList(DistributionStatus.IN_PROGRESS);
        // With false, recent activity lists the newest first: (0, 2) starts with newerCopy, and
        // (1, 1) skips one row and returns olderCopy.
        assertEquals(newerCopy.getId(), siteManager.getRecentDistributionActivity(inProgress, 0, 2, false).get(0).getTitle().getId());
        assertEquals(olderCopy.getId(), siteManager.getRecentDistributionActivity(inProgress, 1, 1, false).get(0).getTitle().getId());
        // Counts distinct master titles. older has copies on both children but counts once, giving
        // 2; second holds only older, giving 1.
        assertEquals(2, siteManager.getMasterTitleCountOfLogicalSite(logical.getId()));
        assertEquals(1, siteManager.getMasterTitleCountOfDistributionSite(second.getId()));
        // true orders the masters ascending, giving [older, newer]. false orders them descending,
        // so skipping one of [newer, older] leaves older.
        assertEquals(Arrays.asList(older, newer), siteManager.getMasterTitleIdsOfLogicalSite(logical.getId(), 0, 10, true));
        assertEquals(Arrays.asList(older), siteManager.getMasterTitleIdsOfLogicalSite(logical.getId(), 1, 1, false));
        assertEquals(Arrays.asList(newer, older), siteManager.getMasterTitleIdsOfDistributionSite(first.getId(), 0, 10, false));

        // Rows are [master id, status, count]. With older as both bounds, only the older master's
        // rows appear: IN_PROGRESS from first and TARGETED from second. They are compared as sets
        // because their order is not fixed.
        assertEquals(new HashSet<List<?>>(Arrays.asList(Arrays.asList(older, DistributionStatus.IN_PROGRESS, 1L),
                Arrays.asList(older, DistributionStatus.TARGETED, 1L))),
                new HashSet<List<?>>(siteManager.getAggDistStatusCountsOfLogicalSite(logical.getId(), true, older, older)));
        assertEquals(Arrays.asList(Arrays.asList(newer, DistributionStatus.IN_PROGRESS, 1L)),
                siteManager.getAggDistStatusCountsOfDistributionSite(first.getId(), false, newer, newer));
        // Only first has a tracking site, and the tracking rows for both of its copies are
        // TARGETED, so the logical-site and site queries agree. false puts newer first.
        List<?> both = Arrays.asList(Arrays.asList(newer, TrackingStatus.TARGETED, 1L), Arrays.asList(older, TrackingStatus.TARGETED, 1L));
        assertEquals(both, siteManager.getAggTrackStatusCountsOfLogicalSite(logical.getId(), false, older, newer));
        assertEquals(both, siteManager.getAggTrackStatusCountsOfDistributionSite(first.getId(), false, older, newer));
    }

    @Test
    public void findsActiveSitesInError() throws Exception {
        DistributionSite site = activeSite(DistributionOption.IMMEDIATE);
        TrackingSite tracking = trackingSite(site.getId());
        Title copy = siteCopy(site.getId());
        siteManager.distribute(copy.getId());
        siteManager.updateDistributionStatus(copy.getId(), DistributionStatus.FAILED);
        siteManager.updateTrackingStatus(tracking.getId(), copy.getId(), TrackingStatus.DEPLOYMENT_FAILED);
        // Both sites are active when checked. Tracking errors are keyed as distribution site id,
        // underscore, tracking site id.
        siteManager.activate(tracking.getId());

        assertTrue(siteManager.getActiveDistributionSitesInError().contains(site.getId()));
        assertTrue(siteManager.getActiveTrackingSitesInError().contains(site.getId() + "_" + tracking.getId()));
        // Inactivating the distribution site removes both entries from the in-error lists.
        siteManager.inactivate(site.getId());
        assertFalse(siteManager.getActiveDistributionSitesInError().contains(site.getId()));
        assertFalse(siteManager.getActiveTrackingSitesInError().contains(site.getId() + "_" + tracking.getId()));
    }

    @Test
    public void appliesStatusMessagesFromTheQueue() throws Exception {
        DistributionSite site = activeSite(DistributionOption.IMMEDIATE);
        TrackingSite tracking = trackingSite(site.getId());
        String assetId = unique("asset");
        Title copy = siteManager.createSiteCopy(masterTitle(assetId, "studio").getId(), site.getId());
        siteManager.distribute(copy.getId());

        // Each row is external site id, asset id, provider and status. An unknown plugin name, and
        // a row with an unknown asset id, must be consumed without stopping the valid row in the
        // same message.
        sendStatus("NO_SUCH_PLUGIN", new String[] { site.getExternalId(), assetId, "studio", "FAILED" });
        sendStatus("DISTRIBUTION_STATUS", new String[] { site.getExternalId(), "unknown", "studio", "FAILED" },
                new String[] { site.getExternalId(), assetId, "studio", "DISTRIBUTED" });
        // Updates from the queue are applied asynchronously, so the test polls instead of
        // asserting at once.
        waitFor(() -> status(copy) == DistributionStatus.DISTRIBUTED);
        sendStatus("DEPLOYMENT_STATUS", new String[] { tracking.getExternalId(), assetId, "studio", "DEPLOYED" });
        waitFor(() -> status(copy, tracking) == TrackingStatus.DEPLOYED);

        // Browsing the queue shows that no message was left behind or put back, including the
        // unusable ones.
        Connection connection = ((ConnectionFactory) context.lookup("java:openejb/Resource/cmsJms")).createConnection();
        try {
            Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            assertFalse(session.createBrowser(session.createQueue("queue/TitleStatusQueue")).getEnumeration().hasMoreElements());
        } finally {
            connection.close();
        }
    }
}
