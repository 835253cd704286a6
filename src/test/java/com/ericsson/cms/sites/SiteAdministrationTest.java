/*
 * Integration tests for site administration through siteManager: creating and reading sites,
 * checking names and external ids, sharing tracking sites, updating properties under the
 * distribution option rules, deleting, and activating. Each test builds the sites it needs.
 * Helpers save jobs directly through the Hibernate session, read the container cache and capture
 * the change listener's log lines. This lets the assertions check effects that the manager API
 * does not return.
 */
package com.ericsson.cms.sites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.ejb.EJBException;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Test;

import com.ericsson.cms.sites.core.EntitiesAssociatedException;
import com.ericsson.cms.sites.core.SiteManagementException;
import com.ericsson.cms.sites.core.entities.DistributionOption;
import com.ericsson.cms.sites.core.entities.DistributionSite;
import com.ericsson.cms.sites.core.entities.DistributionStatus;
import com.ericsson.cms.sites.core.entities.LogicalSite;
import com.ericsson.cms.sites.core.entities.Site;
import com.ericsson.cms.sites.core.entities.SiteType;
import com.ericsson.cms.sites.core.entities.TrackingSite;
import com.ericsson.cms.sites.core.entities.TrackingStatus;
import com.ericsson.cms.sites.monitoring.SiteChangeListener;
import com.tandbergtv.cms.rules.service.category.IRuleManager;
import com.tandbergtv.marvin.udt.ShallowRuleSet;
import com.tandbergtv.watchpoint.pmm.dao.hibernate.HibernateContext;
import com.tandbergtv.watchpoint.pmm.entities.Job;
import com.tandbergtv.watchpoint.pmm.entities.Title;
import com.tandbergtv.workflow.core.service.ServiceRegistry;
import com.tandbergtv.workflow.core.service.cache.ICacheService;

public class SiteAdministrationTest extends SitesTestSupport {

    /**
     * Saves a Job on the site's context inside a transaction without going through siteManager,
     * then reloads the site so the returned object carries the new job. scheduleOnly marks the
     * kind of job that saving a non-TIMED site removes; the other kind blocks deletion.
     */
    private static DistributionSite withJob(DistributionSite site, boolean scheduleOnly) throws Exception {
        inTransaction(() -> HibernateContext.getContext().getCurrentSession().save(new Job(site.getContext(), scheduleOnly)));
        return (DistributionSite) siteManager.getSite(site.getId());
    }

    /**
     * Returns the cache registered under this name. Tests read sites from it by container context
     * id to check that saves refresh an entry and deletes clear it.
     */
    private static ICacheService<?> cache() {
        return (ICacheService<?>) ServiceRegistry.getDefault().lookup("Container Cache");
    }

    /**
     * Adds an appender that records each rendered message as the listener logs it, so the returned
     * list fills while the manager reports changes. Call it before the actions to be checked,
     * because earlier events are not captured.
     */
    private static List<String> listenerMessages() {
        final List<String> messages = new ArrayList<String>();
        Logger.getLogger(SiteChangeListener.class).addAppender(new AppenderSkeleton() {
            protected void append(LoggingEvent event) {
                messages.add(event.getRenderedMessage());
            }

            public void close() {
            }

            public boolean requiresLayout() {
                return false;
            }
        });
        return messages;
    }

    @Test
    public void createsSitesAndReadsThemBack() throws Exception {
        LogicalSite logical = logicalSite();
        final DistributionSite child = distributionSite(logical.getId(), DistributionOption.IMMEDIATE);
        DistributionSite topLevel = activeSite(DistributionOption.IMMEDIATE);
        Title copy = siteCopy(topLevel.getId());
        final TrackingSite tracking = trackingSite(topLevel.getId());

        assertEquals(logical.getName(), siteManager.getSite(logical.getId()).getName());
        // A child created under a logical site reports that logical site as its parent.
        assertEquals(logical.getId(), inTransaction(() ->
                ((DistributionSite) siteManager.getSite(child.getId())).getParent().getId()));
        // A tracking site added under a site that already has a copy immediately gets a TARGETED
        // row for that copy.
        assertEquals(TrackingStatus.TARGETED, siteManager.getTrackingSiteTitle(copy.getId(), tracking.getId()).getStatus());
        // A tracking site with a null parent is rejected, which surfaces as EJBException.
        assertThrows(EJBException.class, () -> siteManager.createTrackingSite(new TrackingSite(), null));

        assertEquals(child.getId(), siteManager.getSiteByName(child.getName()).getId());
        assertEquals(child.getId(), siteManager.getSitesByExternalId(child.getExternalId()).get(0).getId());
        List<Integer> all = ids(siteManager.getAllSites());
        assertTrue(all.containsAll(java.util.Arrays.asList(logical.getId(), child.getId(), tracking.getId())));
        // getAllSites must not list any site twice.
        assertEquals(all.size(), new java.util.HashSet<Integer>(all).size());
        List<Integer> top = ids(siteManager.getTopLevelSites());
        // Top level means no parent. The logical site and the parentless distribution site are top
        // level; the child and the tracking site are not.
        assertTrue(top.contains(logical.getId()) && top.contains(topLevel.getId()));
        assertFalse(top.contains(child.getId()) || top.contains(tracking.getId()));
        // Only active distribution sites are listed, and the child was never activated.
        List<Integer> active = ids(siteManager.getActiveDistributionSites());
        assertTrue(active.contains(topLevel.getId()));
        assertFalse(active.contains(child.getId()));
    }

    /**
     * Collects ids in list order and keeps duplicates, so the distinctness check above is
     * meaningful.
     */
    private static List<Integer> ids(List<? extends Site> sites) {
        List<Integer> ids = new ArrayList<Integer>();
        for (Site site : sites) {
            ids.add(site.getId());
        }
        return ids;
    }

    @Test
    public void checksNamesAndExternalIds() {
        DistributionSite site = distributionSite(null, DistributionOption.IMMEDIATE);
        assertTrue(siteManager.isSiteNameAlreadyUsed(site.getName()));
        assertFalse(siteManager.isSiteNameAlreadyUsed(unique("unused")));
        // The check is made per site type. The test expects false when asked with the site's own
        // type, DISTRIBUTION, and true when asked with TRACKING.
        assertFalse(siteManager.isExternalSiteIdAlreadyUsed(site.getExternalId(), SiteType.DISTRIBUTION));
        assertTrue(siteManager.isExternalSiteIdAlreadyUsed(site.getExternalId(), SiteType.TRACKING));
    }

    @Test
    public void sharesAndDissociatesTrackingSites() throws Exception {
        DistributionSite shared = activeSite(DistributionOption.IMMEDIATE);
        Title copy = siteCopy(shared.getId());
        DistributionSite owner = distributionSite(null, DistributionOption.IMMEDIATE);
        TrackingSite tracking = trackingSite(owner.getId());
        // Capture starts after setup, so only the sharing messages are recorded.
        List<String> told = listenerMessages();

        // A tracking site owned by another distribution site is offered for sharing until it is
        // associated, and is offered again once dissociated.
        assertTrue(ids(siteManager.getShareableTrackingSites(shared.getId())).contains(tracking.getId()));
        siteManager.associateTrackingSites(Collections.singleton(tracking.getId()), shared.getId());
        assertFalse(ids(siteManager.getShareableTrackingSites(shared.getId())).contains(tracking.getId()));
        // Sharing adds a parent rather than a second site, so the external id still matches
        // exactly one site.
        assertEquals(1, siteManager.getSitesByExternalId(tracking.getExternalId()).size());
        assertEquals(TrackingStatus.TARGETED, siteManager.getTrackingSiteTitle(copy.getId(), tracking.getId()).getStatus());
        assertTrue(told.contains("Tracking site " + tracking.getId() + " shared with site " + shared.getId()));

        // Dissociating removes the tracking row for the shared site's copy but keeps the tracking
        // site, which still belongs to its owner.
        siteManager.dissociateTrackingSite(tracking.getId(), shared.getId());
        assertNull(siteManager.getTrackingSiteTitle(copy.getId(), tracking.getId()));
        assertNotNull(siteManager.getSite(tracking.getId()));
        assertTrue(ids(siteManager.getShareableTrackingSites(shared.getId())).contains(tracking.getId()));
    }

    @Test
    public void updatesSitePropertiesWithTheDistributionOptionRules() throws Exception {
        DistributionSite site = activeSite(DistributionOption.IMMEDIATE);
        TrackingSite tracking = trackingSite(site.getId());
        siteManager.activate(tracking.getId());
        site.setDescription("changed");
        final int siteId = site.getId();
        // An update made through a TrackingSite whose id belongs to a distribution site is
        // rejected.
        assertThrows(EJBException.class, () -> siteManager.updateSiteProperties(new TrackingSite() {
            public Integer getId() {
                return siteId;
            }
        }));

        // an active site switched to TIMED is turned off with its tracking sites
        site.setDistributionOption(DistributionOption.TIMED);
        // The returned site is inactive and the cascade also turns off the active tracking site.
        // The description change is saved in the same call.
        assertFalse(siteManager.updateSiteProperties(site).isActive());
        assertFalse(siteManager.getSite(tracking.getId()).isActive());
        assertEquals("changed", siteManager.getSite(site.getId()).getDescription());

        // a TIMED site with its timer job; back to IMMEDIATE, the ready titles are sent
        site = withJob((DistributionSite) siteManager.getSite(site.getId()), true);
        siteManager.activate(site.getId());
        Title copy = siteCopy(site.getId());
        siteManager.distribute(copy.getId());
        assertEquals(DistributionStatus.READY_FOR_DISTRIBUTION, siteManager.getDistributionSiteTitle(copy.getId()).getStatus());
        site.setDistributionOption(DistributionOption.IMMEDIATE);
        // Switching back to IMMEDIATE sends the ready copy, making it IN_PROGRESS, and removes the
        // timer job.
        siteManager.updateSiteProperties(site);
        assertEquals(DistributionStatus.IN_PROGRESS, siteManager.getDistributionSiteTitle(copy.getId()).getStatus());
        assertTrue(siteManager.getSite(site.getId()).getContext().getJobs().isEmpty());

        // saving a non-TIMED site deletes its schedule-only jobs and keeps the others
        site = withJob(withJob((DistributionSite) siteManager.getSite(site.getId()), true), false);
        siteManager.save(siteManager.getSite(site.getId()));
        assertEquals(1, siteManager.getSite(site.getId()).getContext().getJobs().size());
        assertEquals(site.getId(), ((Site) cache().get(site.getContainerContextId())).getId());
    }

    @Test
    public void deletesSitesUnlessEntitiesAreAssociated() throws Exception {
        DistributionSite withTitle = activeSite(DistributionOption.IMMEDIATE);
        siteCopy(withTitle.getId());
        // Each refusal names exactly one entity type; the detail string is empty for titles and
        // for jobs.
        assertRefused(withTitle, EntitiesAssociatedException.EntityType.TITLES, "");

        DistributionSite withRules = distributionSite(null, DistributionOption.IMMEDIATE);
        IRuleManager rules = (IRuleManager) context.lookup("cms/RuleManager/local");
        rules.addRuleSet(new ShallowRuleSet(31, withRules.getId(), "TARGETING"));
        rules.addRuleSet(new ShallowRuleSet(32, withRules.getId(), "PROCESSING"));
        // Only targeting rule sets appear in the detail: 31 is listed and the processing set 32 is
        // not.
        assertRefused(withRules, EntitiesAssociatedException.EntityType.RULES, "Including targeting rule set(s): 31");

        // A job that is not schedule-only blocks deletion.
        DistributionSite withJob = withJob(distributionSite(null, DistributionOption.IMMEDIATE), false);
        assertRefused(withJob, EntitiesAssociatedException.EntityType.JOBS, "");

        // children go first; a tracking site shared with another parent is only dissociated
        LogicalSite logical = logicalSite();
        DistributionSite child = distributionSite(logical.getId(), DistributionOption.IMMEDIATE);
        TrackingSite own = trackingSite(child.getId());
        DistributionSite other = distributionSite(null, DistributionOption.IMMEDIATE);
        TrackingSite shared = trackingSite(other.getId());
        siteManager.associateTrackingSites(Collections.singleton(shared.getId()), child.getId());
        // Deleting the logical site removes the child and the child's own tracking site. The
        // shared tracking site loses the child as a parent but keeps other, so one parent remains.
        // The child's cache entry is also gone.
        siteManager.delete(logical.getId());
        assertNull(siteManager.getSite(logical.getId()));
        assertNull(siteManager.getSite(child.getId()));
        assertNull(siteManager.getSite(own.getId()));
        assertEquals(1, inTransaction(() -> ((TrackingSite) siteManager.getSite(shared.getId())).getParents().size()).intValue());
        assertNull(cache().get(child.getContainerContextId()));
    }

    /**
     * Expects delete to fail with exactly one entity type and its detail, and the site to survive
     * the failed delete.
     */
    private static void assertRefused(Site site, EntitiesAssociatedException.EntityType type, String detail) {
        EntitiesAssociatedException e = assertThrows(EntitiesAssociatedException.class, () -> siteManager.delete(site.getId()));
        assertEquals(Collections.singletonMap(type, detail), e.getAssociatedEntities());
        assertNotNull(siteManager.getSite(site.getId()));
    }

    @Test
    public void activatesAndInactivatesSitesWithTheirChildren() throws Exception {
        LogicalSite logical = logicalSite();
        DistributionSite child = distributionSite(logical.getId(), DistributionOption.IMMEDIATE);
        TrackingSite tracking = trackingSite(child.getId());
        List<String> told = listenerMessages();

        // Activation and inactivation cascade from the logical site through the child to its
        // tracking site, and the listener is told of each activated site.
        siteManager.activate(logical.getId());
        assertTrue(siteManager.getSite(child.getId()).isActive() && siteManager.getSite(tracking.getId()).isActive());
        // The logged text is matched against the toString of a freshly loaded site.
        assertTrue(told.contains("Site activated: " + siteManager.getSite(tracking.getId())));
        siteManager.inactivate(logical.getId());
        assertFalse(siteManager.getSite(child.getId()).isActive() || siteManager.getSite(tracking.getId()).isActive());

        DistributionSite timed = distributionSite(null, DistributionOption.TIMED);
        // A TIMED site without a job cannot be activated and stays inactive.
        assertThrows(SiteManagementException.class, () -> siteManager.activate(timed.getId()));
        assertFalse(siteManager.getSite(timed.getId()).isActive());

        // an IMMEDIATE site sends its ready titles when it is activated
        DistributionSite site = withJob(timed, true);
        siteManager.activate(site.getId());
        Title copy = siteCopy(site.getId());
        siteManager.distribute(copy.getId());
        siteManager.inactivate(site.getId());
        DistributionSite immediate = (DistributionSite) siteManager.getSite(site.getId());
        immediate.setDistributionOption(DistributionOption.IMMEDIATE);
        siteManager.updateSiteProperties(immediate);
        assertEquals(DistributionStatus.READY_FOR_DISTRIBUTION, siteManager.getDistributionSiteTitle(copy.getId()).getStatus());
        siteManager.activate(site.getId());
        assertEquals(DistributionStatus.IN_PROGRESS, siteManager.getDistributionSiteTitle(copy.getId()).getStatus());
    }

    @Test
    public void listsTheDistributionTemplates() {
        // FTP_PUSH must be among the template names, and the number of names must equal the number
        // of info entries.
        assertTrue(siteManager.getDistributionTemplateNames().contains("FTP_PUSH"));
        assertEquals(siteManager.getDistributionTemplateNames().size(), siteManager.getDistributionTemplatesInfo().size());
    }
}
