/*
 * Integration tests for site copies of master titles: creating and overwriting copies, targeting
 * masters to sites, distributing under the IMMEDIATE and TIMED options, timeouts, purging and
 * deleting. activeTimedSite gives a TIMED site the schedule-only job that activation requires, so
 * distribute on that site only marks copies READY_FOR_DISTRIBUTION. Outgoing commands are checked
 * through the routing service's recorded messages, and lastMessage returns the last of these.
 */
package com.ericsson.cms.sites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.ejb.EJBException;

import org.junit.Test;

import com.ericsson.cms.sites.core.InactiveSiteException;
import com.ericsson.cms.sites.core.SiteManagementException;
import com.ericsson.cms.sites.core.entities.DistributionOption;
import com.ericsson.cms.sites.core.entities.DistributionSite;
import com.ericsson.cms.sites.core.entities.DistributionSiteTitle;
import com.ericsson.cms.sites.core.entities.DistributionStatus;
import com.ericsson.cms.sites.core.entities.LogicalSite;
import com.ericsson.cms.sites.core.entities.TargetResult;
import com.ericsson.cms.sites.core.entities.TrackingSite;
import com.ericsson.cms.sites.core.entities.TrackingStatus;
import com.tandbergtv.cms.rules.service.category.IRuleExecutionHandler;
import com.tandbergtv.cms.rules.service.category.IRuleManager;
import com.tandbergtv.marvin.udt.ShallowRuleSet;
import com.tandbergtv.metadatamanager.model.Asset;
import com.tandbergtv.watchpoint.pmm.dao.hibernate.HibernateContext;
import com.tandbergtv.watchpoint.pmm.entities.Job;
import com.tandbergtv.watchpoint.pmm.entities.Title;
import com.tandbergtv.watchpoint.pmm.entities.TitleActionSource;
import com.tandbergtv.watchpoint.pmm.entities.TitleStatus;
import com.tandbergtv.workflow.comm.routing.RoutingServiceFactory;
import com.tandbergtv.workflow.core.service.ServiceRegistry;
import com.tandbergtv.workflow.resourcemanager.ResourceManagement;
import com.tandbergtv.workflow.resourcemanager.entities.Resource;

public class SiteTitlesTest extends SitesTestSupport {

    private static DistributionSite activeTimedSite() throws Exception {
        DistributionSite site = distributionSite(null, DistributionOption.TIMED);
        inTransaction(() -> HibernateContext.getContext().getCurrentSession().save(new Job(site.getContext(), true)));
        siteManager.activate(site.getId());
        return site;
    }

    private static DistributionStatus status(Title copy) {
        return siteManager.getDistributionSiteTitle(copy.getId()).getStatus();
    }

    /**
     * When nothing has been sent, get(-1) throws IndexOutOfBoundsException.
     */
    private static String lastMessage() {
        List<String> sent = RoutingServiceFactory.getSentMessages();
        return sent.get(sent.size() - 1);
    }

    @Test
    public void createsAndOverwritesSiteCopies() throws Exception {
        DistributionSite site = distributionSite(null, DistributionOption.IMMEDIATE);
        // The lookup key is padded with spaces. The copy below keeps only the file matching MOVIE
        // and HD, so the padding is expected to be ignored.
        site.setFileLookupKeys(Arrays.asList(" MOVIE - HD "));
        siteManager.updateSiteProperties(site);
        TrackingSite tracking = trackingSite(site.getId());
        Title master = new Title();
        master.setStatus(TitleStatus.ACTIVE);
        Asset movie = new Asset("MOVIE");
        movie.getFiles().put("movie-hd.ts", "HD");
        movie.getFiles().put("movie-sd.ts", "SD");
        master.addAsset(movie);
        titleManager.create(master, false, new TitleActionSource("Test", "", ""));
        // A copy on an inactive site is refused.
        assertThrows(InactiveSiteException.class, () -> siteManager.createSiteCopy(master.getId(), site.getId()));
        siteManager.activate(site.getId());

        Title copy = siteManager.createSiteCopy(master.getId(), site.getId());
        assertEquals(master.getId(), copy.getOriginalId());
        Asset copied = copy.getAllAssets(false).iterator().next();
        // Of movie-hd.ts and movie-sd.ts, only the HD file is copied, and the Files field lists
        // it.
        assertEquals(Collections.singleton("movie-hd.ts"), copied.getFiles().keySet());
        assertEquals("movie-hd.ts", copied.getFields().get("Files"));
        assertEquals(DistributionStatus.TARGETED, status(copy));
        // The site's tracking site gets a TARGETED row for the new copy.
        assertEquals(TrackingStatus.TARGETED, siteManager.getTrackingSiteTitle(copy.getId(), tracking.getId()).getStatus());

        siteManager.distribute(copy.getId());
        // A second copy request for the same site reuses the copy. It keeps the same id, its
        // status goes back to TARGETED after distribution, and there is still only one copy.
        assertEquals(copy.getId(), siteManager.createSiteCopy(master.getId(), site.getId()).getId());
        assertEquals(DistributionStatus.TARGETED, status(copy));
        assertEquals(1, siteManager.getSiteCopies(master.getId()).size());

        master.setStatus(TitleStatus.DRAFT);
        titleManager.update(master, false, null);
        // A master moved back to DRAFT cannot be copied.
        assertThrows(SiteManagementException.class, () -> siteManager.createSiteCopy(master.getId(), site.getId()));
    }

    @Test
    public void targetsMasterTitlesToSites() throws Exception {
        LogicalSite logical = logicalSite();
        DistributionSite active = distributionSite(logical.getId(), DistributionOption.IMMEDIATE);
        DistributionSite inactive = distributionSite(logical.getId(), DistributionOption.IMMEDIATE);
        siteManager.activate(logical.getId());
        // The inactive child is switched off after the cascade has activated it.
        siteManager.inactivate(inactive.getId());
        TrackingSite tracking = trackingSite(active.getId());
        siteManager.activate(tracking.getId());
        Title master = masterTitle(unique("asset"), "provider");

        // Targeting the logical site reaches only its active child. One site is targeted, and the
        // create command lists just that site id.
        assertEquals(1, siteManager.target(master.getId(), Arrays.asList(logical.getId())).size());
        assertEquals("SM0103 create\ntitleId=" + master.getId() + "\nsiteIds=" + active.getId(), lastMessage());
        // Naming an inactive distribution site or a tracking site directly is refused. An empty
        // list fails as EJBException.
        for (Integer refused : Arrays.asList(inactive.getId(), tracking.getId())) {
            assertThrows(SiteManagementException.class, () -> siteManager.target(master.getId(), Arrays.asList(refused)));
        }
        assertThrows(EJBException.class, () -> siteManager.target(master.getId(), Collections.<Integer>emptyList()));

        IRuleManager rules = (IRuleManager) context.lookup("cms/RuleManager/local");
        // Both children get TARGETING rule sets. Rule-based targeting reports the active child as
        // targeted and the inactive one separately.
        rules.addRuleSet(new ShallowRuleSet(41, active.getId(), "TARGETING"));
        rules.addRuleSet(new ShallowRuleSet(42, inactive.getId(), "TARGETING"));
        TargetResult result = siteManager.targetWithRules(master.getId());
        assertTrue(result.getTargetedSites().stream().anyMatch(s -> s.getId().equals(active.getId())));
        assertTrue(result.getInactiveSites().stream().anyMatch(s -> s.getId().equals(inactive.getId())));
        assertTrue(lastMessage().startsWith("SM0103 create\ntitleId=" + master.getId()));
    }

    @Test
    public void distributesLocalTitles() throws Exception {
        DistributionSite timed = activeTimedSite();
        Title ready = siteCopy(timed.getId());
        // On a TIMED site, distribute only marks the copy ready, and distributing a copy that is
        // already ready is refused.
        siteManager.distribute(ready.getId());
        assertEquals(DistributionStatus.READY_FOR_DISTRIBUTION, status(ready));
        assertThrows(SiteManagementException.class, () -> siteManager.distribute(ready.getId()));

        ((ResourceManagement) ServiceRegistry.getDefault().lookup(ResourceManagement.class))
                .addResource(new Resource(7L, "ftp://vod.test/in"));
        DistributionSite site = distributionSite(null, DistributionOption.IMMEDIATE);
        site.setAssociatedResourceId(7L);
        site.setDistConfParams(Collections.singletonMap("bitrate", "8000"));
        siteManager.updateSiteProperties(site);
        siteManager.activate(site.getId());
        Title copy = siteCopy(site.getId());
        TrackingSite failed = trackingSite(site.getId());
        TrackingSite missing = trackingSite(site.getId());
        // One tracking row is set to failed and one is removed. Distributing resets both to
        // TARGETED and recreates the missing one.
        siteManager.updateTrackingStatus(failed.getId(), copy.getId(), TrackingStatus.DEPLOYMENT_FAILED);
        siteManager.deleteTrackingSiteTitle(copy.getId(), missing.getId());

        siteManager.distribute(site.getId(), Arrays.asList(copy.getId()));
        DistributionSiteTitle dst = siteManager.getDistributionSiteTitle(copy.getId());
        assertEquals(DistributionStatus.IN_PROGRESS, dst.getStatus());
        // The copy's current version is recorded as the distributed version.
        assertEquals(titleManager.get(copy.getId()).getVersion(), dst.getDistributedVersion());
        for (TrackingSite tracking : Arrays.asList(failed, missing)) {
            assertEquals(TrackingStatus.TARGETED, siteManager.getTrackingSiteTitle(copy.getId(), tracking.getId()).getStatus());
        }
        // The command lists the template, title, site and the resource's connection string,
        // followed by each configuration parameter as key=value.
        assertEquals("SM0104 distribute\ntemplateName=FTP_PUSH\ntitleId=" + copy.getId() + "\nsiteId=" + site.getId()
                + "\nconnectionString=ftp://vod.test/in\nbitrate=8000", lastMessage());
    }

    @Test
    public void distributesReadyTitlesImmediately() throws Exception {
        DistributionSite site = activeTimedSite();
        Title targeted = siteCopy(site.getId());
        Title ready = siteCopy(site.getId());
        Title other = siteCopy(site.getId());
        // ready and other become READY_FOR_DISTRIBUTION; targeted stays TARGETED.
        siteManager.distribute(site.getId(), Arrays.asList(ready.getId(), other.getId()));

        // Failures come back in input order. targeted is not ready, the second ready was already
        // sent by the first request, and -1 names no copy. other was not requested and stays
        // ready.
        List<Long> failed = siteManager.distributeImmediately(site.getId(),
                Arrays.asList(targeted.getId(), ready.getId(), ready.getId(), -1L));
        assertEquals(Arrays.asList(targeted.getId(), ready.getId(), -1L), failed);
        assertEquals(DistributionStatus.IN_PROGRESS, status(ready));
        assertEquals(DistributionStatus.READY_FOR_DISTRIBUTION, status(other));
        // Sends every remaining ready copy of the site and leaves TARGETED copies alone.
        siteManager.distributeReadyTitlesImmediately(site.getId());
        assertEquals(DistributionStatus.IN_PROGRESS, status(other));
        assertEquals(DistributionStatus.TARGETED, status(targeted));
    }

    @Test
    public void timesOutDistributionsAndDeploymentsLeftInProgress() throws Exception {
        DistributionSite site = activeSite(DistributionOption.IMMEDIATE);
        // Both sites get an alert delay period of 1. The timeout fails whatever is still in
        // progress, so the test polls for it.
        site.setAlertDelayPeriod(1);
        siteManager.updateSiteProperties(site);
        TrackingSite tracking = trackingSite(site.getId());
        tracking.setAlertDelayPeriod(1);
        siteManager.updateSiteProperties(tracking);
        Title stuck = siteCopy(site.getId());
        Title done = siteCopy(site.getId());
        siteManager.distribute(stuck.getId());
        siteManager.distribute(done.getId());
        siteManager.updateDistributionStatus(done.getId(), DistributionStatus.DISTRIBUTED);
        siteManager.updateTrackingStatus(tracking.getId(), stuck.getId(), TrackingStatus.DEPLOYMENT_IN_PROGRESS);

        waitFor(() -> status(stuck) == DistributionStatus.FAILED);
        waitFor(() -> siteManager.getTrackingSiteTitle(stuck.getId(), tracking.getId()).getStatus()
                == TrackingStatus.DEPLOYMENT_FAILED);
        // The finished distribution is untouched by the timeout.
        assertEquals(DistributionStatus.DISTRIBUTED, status(done));
    }

    @Test
    public void purgesTheSiteCopiesOfAMaster() throws Exception {
        Title master = masterTitle(unique("asset"), "provider");
        Title first = siteManager.createSiteCopy(master.getId(), activeSite(DistributionOption.IMMEDIATE).getId());
        Title second = siteManager.createSiteCopy(master.getId(), activeSite(DistributionOption.IMMEDIATE).getId());

        // Creates two copies on two sites. Purging is expected to return an empty list and to run
        // the PROCESSING purge once per copy, as recorded by the rule execution handler.
        assertTrue(siteManager.purgeSiteTitles(master.getId()).isEmpty());
        List<String> runs = ((IRuleExecutionHandler) context.lookup("cms/RuleExecutionHandler/local")).getRuns();
        assertTrue(runs.contains("purge PROCESSING " + first.getId()) && runs.contains("purge PROCESSING " + second.getId()));
    }

    @Test
    public void deletesSiteCopiesAndTrackingRows() throws Exception {
        DistributionSite site = activeSite(DistributionOption.IMMEDIATE);
        TrackingSite tracking = trackingSite(site.getId());
        Title copy = siteCopy(site.getId());
        Title other = siteCopy(site.getId());

        // Deleting a copy removes its distribution row, its tracking rows and the title itself.
        siteManager.deleteTitle(copy.getId());
        assertNull(siteManager.getDistributionSiteTitle(copy.getId()));
        assertTrue(siteManager.getTrackingSiteTitles(copy.getId()).isEmpty());
        assertNull(titleManager.get(copy.getId()));
        siteManager.deleteTrackingSiteTitle(other.getId(), tracking.getId());
        assertNull(siteManager.getTrackingSiteTitle(other.getId(), tracking.getId()));
        // Repeating either deletion is rejected.
        assertThrows(EJBException.class, () -> siteManager.deleteTitle(copy.getId()));
        assertThrows(EJBException.class, () -> siteManager.deleteTrackingSiteTitle(other.getId(), tracking.getId()));
    }
}
