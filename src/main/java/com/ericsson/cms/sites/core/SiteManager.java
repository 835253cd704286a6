/*
 * Manages logical, distribution and tracking sites, and the DistributionSiteTitle and
 * TrackingSiteTitle rows that link local title copies to them. Every query and write goes through
 * the current Hibernate session from HibernateContext. Writes of sites go through save, which also
 * removes schedule-only jobs from non-timed distribution sites and refreshes the container cache.
 * Targeting either builds a site copy of a master title directly (createSiteCopy) or sends a WPCL
 * "create" control message naming the chosen sites. Distribution moves a link row from TARGETED to
 * READY_FOR_DISTRIBUTION to IN_PROGRESS and hands it to DistributionManager, while later callbacks
 * set final distribution or tracking statuses. Activation, inactivation, deletion, sharing and
 * detaching of sites are reported to the injected site change listener.
 */
package com.ericsson.cms.sites.core;

import com.ericsson.cms.sites.core.entities.DistributionOption;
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
import com.ericsson.cms.sites.distribution.DistributionManager;
import com.ericsson.cms.sites.distribution.TemplateInfo;
import com.ericsson.cms.sites.monitoring.ISiteChangeListener;
import com.tandbergtv.cms.rules.service.category.IRuleExecutionHandler;
import com.tandbergtv.cms.rules.service.category.IRuleManager;
import com.tandbergtv.marvin.udt.ShallowRuleSet;
import com.tandbergtv.marvin.udt.TreEvent;
import com.tandbergtv.marvin.udt.TreEventType;
import com.tandbergtv.marvin.udt.TrePackage;
import com.tandbergtv.metadatamanager.model.Asset;
import com.tandbergtv.watchpoint.pmm.core.TitleValidationException;
import com.tandbergtv.watchpoint.pmm.dao.hibernate.HibernateContext;
import com.tandbergtv.watchpoint.pmm.entities.IContainer;
import com.tandbergtv.watchpoint.pmm.entities.ITitleActionSource;
import com.tandbergtv.watchpoint.pmm.entities.Job;
import com.tandbergtv.watchpoint.pmm.entities.Title;
import com.tandbergtv.watchpoint.pmm.entities.TitleActionSource;
import com.tandbergtv.watchpoint.pmm.entities.TitleStatus;
import com.tandbergtv.watchpoint.pmm.job.JobManager;
import com.tandbergtv.watchpoint.pmm.title.ITitleCopyService;
import com.tandbergtv.watchpoint.pmm.title.ITitleManager;
import com.tandbergtv.watchpoint.pmm.title.TitleCopyException;
import com.tandbergtv.workflow.comm.routing.IRoutingService;
import com.tandbergtv.workflow.comm.routing.RoutingServiceFactory;
import com.tandbergtv.workflow.core.service.ServiceRegistry;
import com.tandbergtv.workflow.core.service.cache.ICacheService;
import com.tandbergtv.workflow.message.WPCLCommand;
import com.tandbergtv.workflow.message.WorkflowMessage;
import com.tandbergtv.workflow.message.WorkflowMessageFactory;
import com.tandbergtv.workflow.message.util.WPCLConverter;
import com.tandbergtv.workflow.resourcemanager.ResourceManagement;
import com.tandbergtv.workflow.resourcemanager.entities.Resource;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;

import org.apache.log4j.Logger;
import org.hibernate.Query;
import org.hibernate.SQLQuery;
import org.hibernate.Session;

@Stateless
@TransactionAttribute
public class SiteManager implements ISiteManager {

    private static final Logger logger = Logger.getLogger(SiteManager.class);

    /**
     * Registry name of the container cache. save adds a site under its container context id, and
     * delete removes the entry under the site's context id.
     */
    private static final String CONTAINER_CACHE_SERVICE_NAME = "Container Cache";

    /**
     * Creates a new local copy of a master title, or overwrites an existing copy, when
     * createSiteCopy targets a distribution site.
     */
    @EJB
    private ITitleCopyService titleCopyService;

    @EJB
    private ITitleManager titleManager;

    /**
     * Supplies the site ids chosen by targeting rules in targetWithRules, and runs the PURGE event
     * for each site copy in purgeSiteTitles.
     */
    @EJB
    private IRuleExecutionHandler ruleExecHandler;

    /**
     * Used only by delete to find rule sets bound to a site; any such rule set blocks the
     * deletion.
     */
    @EJB
    private IRuleManager ruleManager;

    /**
     * Told about activation, inactivation, deletion, and the sharing or detaching of tracking
     * sites. Each call is made inside the same transaction as the change it reports.
     */
    @EJB
    private ISiteChangeListener siteChangeListener;


    ////////////////////////////////////
    // Reading
    ////////////////////////////////////
    @Override
    public Site getSite(int siteId) {
        // uniqueResult gives null when no site has the id and throws when more than one row
        // matches. internalGetSite turns the null case into a RuntimeException for callers that
        // need a site.
        String queryStr = "from Site where id_ = :siteId";
        Session session = getSession();
        Query query = session.createQuery(queryStr);
        query.setParameter("siteId", siteId);
        return (Site) query.uniqueResult();
    }
    
    /**
     * Returns null when no site has the name. Several sites sharing one name would make
     * uniqueResult throw; isSiteNameAlreadyUsed runs the same query as a list instead.
     */
    public Site getSiteByName(String siteName) {
        String queryStr = "from Site where name = :siteName";
        Session session = getSession();
        Query query = session.createQuery(queryStr);
        query.setParameter("siteName", siteName);
        return (Site) query.uniqueResult();
    }

    /**
     * Unlike name lookups, this returns every match, because more than one site can carry the same
     * external id. isExternalSiteIdAlreadyUsed relies on that.
     */
    @Override
    public List<Site> getSitesByExternalId(String externalId) {
        String queryStr = "from Site where externalId = :externalId";
        Session session = getSession();
        Query query = session.createQuery(queryStr);
        query.setParameter("externalId", externalId);
        return query.list();
    }

    public List<Site> getAllSites() {
        Session session = getSession();
        String queryStr = "FROM Site";
        Query query = session.createQuery(queryStr);
        return query.list();
    }

    public List<Site> getTopLevelSites() {
        // retrieves list of all DistributionSites which has null parent.
        Session session = getSession();
        // Distribution sites with no parent logical site come first in the result, because the
        // logical sites from the second query are appended to this same list. Tracking sites are
        // never part of the result.
        String queryStr1 = "SELECT ds FROM DistributionSite ds WHERE ds.parent is null";
        Query query1 = session.createQuery(queryStr1);
        List<Site> result = query1.list();

        // retrieves list of all LogicalSites.
        String queryStr2 = "SELECT ls FROM LogicalSite ls";
        Query query2 = session.createQuery(queryStr2);
        result.addAll(query2.list());

        return result;
    }

    public List<DistributionSite> getActiveDistributionSites() {
        String queryStr = "FROM DistributionSite WHERE active = true";
        Session session = getSession();
        Query query = session.createQuery(queryStr);
        return query.list();
    }

    /**
     * All tracking sites minus the children already attached to the given distribution site,
     * computed in memory by removeAll. For example, with tracking sites 5, 6 and 7, and site 3
     * holding child 6, the result for 3 is 5 and 7. An unknown distribution site id makes the
     * second query empty, so every tracking site is returned.
     */
    public List<TrackingSite> getShareableTrackingSites(int distributionSiteId) {
        Session session = getSession();
        String queryStr1 = "FROM TrackingSite ts";
        Query query1 = session.createQuery(queryStr1);
        List<TrackingSite> result = query1.list();

        String queryStr2 = "SELECT ds.children FROM DistributionSite ds "
                + "WHERE ds.id = :distributionSiteId";
        Query query2 = session.createQuery(queryStr2);
        query2.setParameter("distributionSiteId", distributionSiteId);
        result.removeAll(query2.list());

        return result;
    }

    @Override
    public List<Title> getSiteCopies(long masterTitleId) {
        // Only copies that still have a DistributionSiteTitle row are found; they are matched
        // through the copy's originalId, which holds the master title id.
        String queryStr = "SELECT dst.title FROM DistributionSiteTitle dst "
                + "WHERE dst.title.originalId = :masterTitleId";
        Session session = getSession();
        Query query = session.createQuery(queryStr);
        query.setParameter("masterTitleId", masterTitleId);
        return query.list();
    }

    public DistributionSite getAssociatedDistributionSite(long localTitleId) {
        // Joins a distribution site to its link rows to find the site owning a local title. It
        // returns null when the title is in no site, and distribute(long) reports that case as an
        // error.
        String queryStr = "SELECT distSite FROM DistributionSite distSite "
                + "JOIN distSite.distributionSiteTitles dst WHERE dst.title.id = :localTitleId";
        Session session = getSession();
        Query query = session.createQuery(queryStr);
        query.setParameter("localTitleId", localTitleId);
        return (DistributionSite) query.uniqueResult();
    }
    
    @Override
    public DistributionSiteTitle getDistributionSiteTitleById(long dstId) {
        // Session.load may hand back an uninitialised proxy without querying. A missing row then
        // only surfaces when a property of the result is first read.
        return getSession().load(DistributionSiteTitle.class, dstId);
    }

    public DistributionSiteTitle getDistributionSiteTitle(long localTitleId) {
        // Looks the row up by local title alone, which treats each local copy as belonging to
        // exactly one distribution site. Two matching rows would make uniqueResult throw.
        String queryStr = "FROM DistributionSiteTitle WHERE title.id = :localTitleId";
        Session session = getSession();
        Query query = session.createQuery(queryStr);
        query.setParameter("localTitleId", localTitleId);
        return (DistributionSiteTitle) query.uniqueResult();
    }

    private DistributionSiteTitle getDistributionSiteTitle(int distSiteId, long localTitleId) {
        // Also requires the row to belong to the given site, so a title that exists only in
        // another site gives null. The distribute paths rely on this to reject titles of other
        // sites.
        String queryStr = "FROM DistributionSiteTitle WHERE distributionSite.id = :distSiteId "
                + "AND title.id = :localTitleId";
        Session session = getSession();
        Query query = session.createQuery(queryStr);
        query.setParameter("distSiteId", distSiteId);
        query.setParameter("localTitleId", localTitleId);
        return (DistributionSiteTitle) query.uniqueResult();
    }

    private TrackingSiteTitle getTrackingSiteTitle(int trackSiteId, long localTitleId) {
        // Callers reach this private overload by passing an int tracking-site id followed by a
        // long title id. The public getTrackingSiteTitle takes the same two values in the reverse
        // order, so swapping the arguments silently selects the other method.
        String queryStr = "FROM TrackingSiteTitle WHERE trackingSite.id = :trackSiteId "
                + "AND title.id = :localTitleId";
        Session session = getSession();
        Query query = session.createQuery(queryStr);
        query.setParameter("trackSiteId", trackSiteId);
        query.setParameter("localTitleId", localTitleId);
        return (TrackingSiteTitle) query.uniqueResult();
    }

    public List<DistributionSiteTitle> getDistributionSiteTitles(long masterTitleId) {
        // Returns link rows for every copy of one master title across all distribution sites. It
        // runs the same query as getDistributionSiteTitlesByMasterTitleId.
        String queryStr = "FROM DistributionSiteTitle WHERE title.originalId = :masterTitleId";
        Session session = getSession();
        Query query = session.createQuery(queryStr);
        query.setParameter("masterTitleId", masterTitleId);

        return query.list();
    }
    
    public List<DistributionSiteTitle> getDistributionSiteTitles(int siteId) {
        // Overloads the master-title version by parameter type only. An int argument lands here
        // and filters by site, while a long argument filters by master title.
        String queryStr = "FROM DistributionSiteTitle WHERE distributionSite.id = :siteId";
        Session session = getSession();
        Query query = session.createQuery(queryStr);
        query.setParameter("siteId", siteId);
        return query.list();
    }

    public List<DistributionSiteTitle> getDistributionSiteTitlesByStatus(DistributionStatus status) {
        String queryStr = "FROM DistributionSiteTitle WHERE status = :status";
        Session session = getSession();
        Query query = session.createQuery(queryStr);
        query.setParameter("status", status);
        return query.list();
    }

    public List<TrackingSiteTitle> getTrackingSiteTitlesByStatus(TrackingStatus status) {
        String queryStr = "FROM TrackingSiteTitle WHERE status = :status";
        Session session = getSession();
        Query query = session.createQuery(queryStr);
        query.setParameter("status", status);
        return query.list();
    }

    
    public List<DistributionSiteTitle> getDistributionSiteTitlesOfLogicalSite(int logicalSiteId) {
        Session session = getSession();
        // Native sql query to get all DistributionSiteTitles for the given logical site.
        Query query = session.createSQLQuery("select dst.* from sites_distsitetitle dst, sites_sitelink sl, sites_site s" +
                " where dst.siteid = s.id_ and s.id_=sl.child and sl.parent=?")
                .addEntity(DistributionSiteTitle.class);
        // Native SQL joins link rows to sites and to sites_sitelink, whose parent column is the
        // logical site and child column the distribution site. addEntity maps each row back to a
        // DistributionSiteTitle, and the single positional parameter is bound at index 0.
        return query.setInteger(0, logicalSiteId).list();
    }

    private Title getLocalTitle(long masterTitleId, int distSiteId) {
        // Finds the copy of a master title inside one distribution site, or null if the master was
        // never targeted there. createSiteCopy uses that null to choose between creating and
        // overwriting a copy.
        String queryStr = "SELECT dst.title FROM DistributionSiteTitle dst "
                + "WHERE dst.distributionSite.id = :distSiteId "
                + "AND dst.title.originalId = :masterTitleId";
        Session session = getSession();
        Query query = session.createQuery(queryStr);
        query.setParameter("distSiteId", distSiteId);
        query.setParameter("masterTitleId", masterTitleId);
        return (Title) query.uniqueResult();
    }

    public List<TrackingSiteTitle> getTrackingSiteTitles(long localTitleId) {
        // Gives every tracking-site row for a local copy, one per tracking site that follows the
        // copy's distribution site.
        String queryStr = "FROM TrackingSiteTitle WHERE title.id = :localTitleId";
        Session session = getSession();
        Query query = session.createQuery(queryStr);
        query.setParameter("localTitleId", localTitleId);
        return query.list();
    }

    @Override
    public TrackingSiteTitle getTrackingSiteTitle(long localTitleId, int trackingSiteId) {
        // Public lookup with the title id first and the site id second, the reverse of the private
        // overload above.
        String queryStr = "FROM TrackingSiteTitle WHERE title.id = :localTitleId and trackingSite.id = :trackingSiteId";
        Session session = getSession();
        Query query = session.createQuery(queryStr);
        query.setParameter("localTitleId", localTitleId);
        query.setParameter("trackingSiteId", trackingSiteId);
        return (TrackingSiteTitle) query.uniqueResult();
    }

    ////////////////////////////////////
    // Create
    ////////////////////////////////////
    public LogicalSite createLogicalSite(LogicalSite site) {
        // Goes through save, so the new logical site is also put into the container cache.
        return (LogicalSite) save(site);
    }

    public DistributionSite createDistributionSite(DistributionSite site, Integer parentSiteId) {
        // The parent is optional. When given, getLogicalSite throws if the id is unknown or names
        // a site of another type.
        if (parentSiteId != null) {
            LogicalSite parentSite = getLogicalSite(parentSiteId);
            site.setParent(parentSite);
        }

        return (DistributionSite) save(site);
    }

    public TrackingSite createTrackingSite(TrackingSite site, Integer parentSiteId) {
        // A tracking site must hang under a distribution site, so a null parent is rejected before
        // anything is written.
        if (parentSiteId == null) {
            throw new RuntimeException("parentSiteId cannot be null. Tracking Site must be associated "
                    + "with a parent.");
        }

        DistributionSite parentSite = getDistributionSite(parentSiteId);
        site.addParent(parentSite);
        // The tracking site is saved before its title rows are created so that they reference a
        // persisted site. For example, a parent holding three titles yields three new TARGETED
        // rows for the new tracking site.
        TrackingSite savedTrackingSite = (TrackingSite) save(site);

        // Create a TARGETED TrackingSiteTitle for every title of the parent site.
        if (parentSite.getDistributionSiteTitles() != null) {
            for (DistributionSiteTitle dst : parentSite.getDistributionSiteTitles()) {
                getSession().save(new TrackingSiteTitle(savedTrackingSite,
                        dst.getTitle(), TrackingStatus.TARGETED));
            }
        }

        return savedTrackingSite;
    }

    /**
     * For each id, the tracking site is added as a child, a TARGETED row is created for every
     * title of the distribution site, and the listener is told about the share. The distribution
     * site is saved once after the loop. A null set skips straight to that save.
     */
    public void associateTrackingSites(Set<Integer> trackingSiteIds, int distributionSiteId) {
        DistributionSite ds = getDistributionSite(distributionSiteId);
        if (trackingSiteIds != null) {
            for (Integer tsId : trackingSiteIds) {
                TrackingSite ts = getTrackingSite(tsId);
                ds.addChild(ts);

                // Create necessary TrackingSiteTitle entries
                if (ds.getDistributionSiteTitles() != null) {
                    for (DistributionSiteTitle dst : ds.getDistributionSiteTitles()) {
                        getSession().save(new TrackingSiteTitle(ts, dst.getTitle(), TrackingStatus.TARGETED));
                    }
                }

                // Notify the listener that the tracking site was just shared.
                siteChangeListener.trackingSiteShared(ds, ts);
            }
        }

        save(ds);
    }

    /**
     * Removes only the rows of this tracking site for titles of this distribution site. Rows it
     * holds for titles of its other parents stay in place. delete uses this method to detach a
     * shared tracking site instead of deleting it.
     */
    public void dissociateTrackingSite(int trackingSiteId, int distributionSiteId) {
        DistributionSite ds = getDistributionSite(distributionSiteId);
        TrackingSite ts = getTrackingSite(trackingSiteId);
        ds.removeChild(ts);

        if (ds.getDistributionSiteTitles() != null) {
            // Delete the TrackingSiteTitles of the dissociated tracking site.
            for (DistributionSiteTitle dst : ds.getDistributionSiteTitles()) {
                TrackingSiteTitle tst = getTrackingSiteTitle(trackingSiteId, dst.getTitle().getId());
                if (tst != null) {
                    getSession().delete(tst);
                }
            }
        }

        // Notify the listener that the tracking site was just dissociated.
        siteChangeListener.trackingSiteDetached(ds, ts);

        save(ds);
    }

    ////////////////////////////////////
    // Update
    ////////////////////////////////////
    public Site save(Site site) {
        // For a distribution site that is not TIMED, schedule-only jobs of its context are deleted
        // before the save. getTimerJob treats such a job as the site's timer, so only TIMED sites
        // keep one. This runs on every save, including the nested saves done by setSiteActive and
        // updateSiteProperties.
        if (site.getType() == SiteType.DISTRIBUTION) {
            DistributionSite distSite = (DistributionSite) site;

            // Schedule Jobs cannot exist for non-timed distribution
            // sites.
            if (distSite.getDistributionOption() != DistributionOption.TIMED) {
                Collection<Job> jobs = JobManager.getInstance().getAllJobs(distSite.getContext().getId());
                if (jobs != null) {
                    for (Job job : jobs) {
                        if (job.isScheduleOnly()) {
                            JobManager.getInstance().deleteJob(job.getId());
                        } // end of if
                    } // end of for
                } // end of if
            } // end of if
        }

        getSession().saveOrUpdate(site);
        // The cache is refreshed on every save, so later readers of the container cache see the
        // site as just written.
        getContainerCacheService().add(site.getContainerContextId(), site);

        return site;
    }

    public Site updateSiteProperties(Site site) {
        // Changes are copied onto the persisted site rather than saving the passed object, so only
        // the fields listed below can change, and the site type must stay the same.
        Site dbSite = internalGetSite(site.getId());
        if (site.getType() != dbSite.getType()) {
            throw new RuntimeException("Cannot change the Site Type");
        }

        // Populate general properties
        dbSite.setName(site.getName());
        dbSite.setExternalId(site.getExternalId());
        dbSite.setDescription(site.getDescription());

        // Populate type specific properties
        switch (site.getType()) {
        case DISTRIBUTION:
            DistributionSite dbDistSite = (DistributionSite) dbSite;
            DistributionSite distSite = (DistributionSite) site;
            dbDistSite.setFileLookupKeys(distSite.getFileLookupKeys());
            dbDistSite.setMetadataFormat(distSite.getMetadataFormat());
            dbDistSite.setAlertDelayPeriod(distSite.getAlertDelayPeriod());

            // If distribution option is changed then distribution mechanism
            // changes and
            // hence reflect that
            boolean wasTimed = dbDistSite.getDistributionOption() == DistributionOption.TIMED;
            boolean isTimed = distSite.getDistributionOption() == DistributionOption.TIMED;
            boolean wasImmediate = dbDistSite.getDistributionOption() == DistributionOption.IMMEDIATE;
            boolean isImmediate = distSite.getDistributionOption() == DistributionOption.IMMEDIATE;
            // The four flags must be read before this line replaces the stored option. For
            // example, an active site switched from TIMED to IMMEDIATE gives wasTimed true and
            // isImmediate true with wasImmediate false, so its timer job is deleted and its ready
            // titles are sent right away.
            dbDistSite.setDistributionOption(distSite.getDistributionOption());

            if (wasTimed && !isTimed) {
                // Delete the timer job
                Job timerJob = getTimerJob(dbDistSite);
                if (timerJob != null) {
                    JobManager.getInstance().deleteJob(timerJob.getId());
                }
            }

            // Activation of a TIMED site requires a timer job (see setSiteActive), so a site newly
            // switched to TIMED is turned off along with its tracking children. Each child is
            // saved on its own because it is a separate entity.
            if ((!wasTimed && isTimed) && dbDistSite.isActive()) {
                // Turn off the distribution site if it was turned on and
                // is switched to Timed distribution option
                dbDistSite.setActive(false);

                // Inactivate all attached Tracking sites.
                if (dbDistSite.getChildren() != null) {
                    for (TrackingSite ts : dbDistSite.getChildren()) {
                        ts.setActive(false);
                        save(ts);
                    }
                }
            }

            // This runs before the template name, configuration parameters and resource id below
            // are copied. The distributions it starts therefore use the values stored before this
            // update.
            if ((!wasImmediate && isImmediate) && dbDistSite.isActive()) {
                // Distribute all titles that are already in
                // READY_FOR_DISTRIBUTION status.
                distributeReadyTitlesImmediately(dbDistSite);
            }

            dbDistSite.setDistTemplateName(distSite.getDistTemplateName());
            dbDistSite.setDistConfParams(distSite.getDistConfParams());
            dbDistSite.setAssociatedResourceId(distSite.getAssociatedResourceId());
            break;

        case TRACKING:
            ((TrackingSite) dbSite).setAlertDelayPeriod(((TrackingSite) site).getAlertDelayPeriod());
            break;

        // Logical sites have no type-specific properties, so only the general fields above change.
        case LOGICAL:
        default:
        }

        // The final save also removes schedule-only jobs if the site is now non-timed, and it
        // refreshes the cache.
        return save(dbSite);
    }

    ////////////////////////////////////
    // Delete
    ////////////////////////////////////
    public void delete(int siteId) throws EntitiesAssociatedException {
        // Entry point for deleting a whole subtree. No parent is passed, so even a shared tracking
        // site deleted directly is removed outright rather than detached.
        delete(internalGetSite(siteId), null);
    }

    /**
     * Deletes a Site. Deletion of children sites happen first. During this phase of deletion, a tracking site
     * is dissociated from the distribution site and not deleted if there are other parents of the 
     * tracking site.
     * 
     * @param site
     * @param parentSite
     * @throws EntitiesAssociatedException
     */
    private void delete(Site site, Site parentSite) throws EntitiesAssociatedException {
        // Delete all children including the ones which are part of other parents.
        if (site.getSiteChildren() != null) {
            // Children are handled depth first: logical to distribution to tracking. The current
            // site is passed as the parent so that a shared tracking site can be detached rather
            // than deleted. An exception from any child stops the walk before this site's own
            // checks run.
            for (Site childSite : site.getSiteChildren()) {
                delete(childSite, site);
            }
        }

        // Check for the following associations and disallow deletion if found
        EntitiesAssociatedException eaException = new EntitiesAssociatedException(site);
        // Associations are gathered into one exception so that the caller sees every blocking kind
        // at once. It is thrown only if at least one kind was added.
        switch (site.getType()) {
        case DISTRIBUTION:
            // Any link row blocks the deletion of a distribution site.
            Collection<DistributionSiteTitle> dsts = (((DistributionSite) site).getDistributionSiteTitles());
            if ((dsts != null) && !dsts.isEmpty()) {
                eaException.addAssociatedEntity(EntitiesAssociatedException.EntityType.TITLES);
            }

            break;
        case TRACKING:
            // Any tracking-site row blocks the deletion of a tracking site. This check runs before
            // the shared-site test further down, so a shared tracking site with rows cannot be
            // detached this way either.
            Collection<TrackingSiteTitle> tsts = (((TrackingSite) site).getTrackingSiteTitles());
            if ((tsts != null) && !tsts.isEmpty()) {
                eaException.addAssociatedEntity(EntitiesAssociatedException.EntityType.TITLES);
            }

            break;
        case LOGICAL:
        } // end of switch

        // Any rule set bound to the site blocks deletion, but the detail text lists only those in
        // the TARGETING package. For example, rule sets 4 (TARGETING), 9 (other) and 12
        // (TARGETING) give "Including targeting rule set(s): 4, 12". If none of the rule sets is a
        // targeting one, RULES is still added, with an empty detail.
        Collection<ShallowRuleSet> ruleSets = ruleManager.getAllRuleSetsBySite(site.getId());
        if ((ruleSets != null) && !ruleSets.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            // Collect the ids of the targeting rule sets
            for (ShallowRuleSet rs : ruleSets) {
                if (rs.packageName.equals("TARGETING")) {
                    if (sb.length() > 0) {
                        sb.append(", ");
                    } // end of if

                    sb.append(rs.getRuleSetId());
                } // end of if
            }

            // Any associated rule set disallows deletion.
            if (!sb.toString().isEmpty()) {
                sb.insert(0, "Including targeting rule set(s): ");
            } // end of if

            eaException
                    .addAssociatedEntity(EntitiesAssociatedException.EntityType.RULES, sb.toString());
        } // end of if

        // Any job that is not schedule-only blocks deletion, and the break keeps JOBS from being
        // added more than once. Schedule-only jobs are deleted only after every check has passed,
        // so a refused delete leaves them in place.
        Collection<Job> jobs = JobManager.getInstance().getAllJobs(site.getContext().getId());
        if (jobs != null) {
            for (Job job : jobs) {
                if (!job.isScheduleOnly()) {
                    eaException.addAssociatedEntity(EntitiesAssociatedException.EntityType.JOBS);
                    break;
                } // end of if
            } // end of for
        } // end of if

        // Does not delete the site if any of the other 'associations' exist.
        if (eaException.hasEntities()) {
            throw eaException;
        }

        // Schedule Jobs can be deleted along the siteDelete
        if (jobs != null) {
            for (Job job : jobs) {
                if (job.isScheduleOnly()) {
                    JobManager.getInstance().deleteJob(job.getId());
                } // end of if
            } // end of for
        } // end of if

        // A tracking site shared by other parents is only dissociated
        // from the parent site being deleted.
        if ((site.getType() == SiteType.TRACKING) && (parentSite != null)) {
            // A tracking site reached through a parent, and with more than one parent, is only
            // detached from that parent. The method then returns, so the site, its cache entry and
            // its other links remain.
            TrackingSite ts = (TrackingSite) site;
            if (ts.getParents().size() > 1) {
                logger.info("Dissociating tracking site: [" + site + "]" + " from site["
                        + parentSite.getId() + "]");
                dissociateTrackingSite(site.getId(), parentSite.getId());
                return;
            } // end of if
        } // end of if

        // The cache entry is removed and the listener notified only on a real deletion, not on the
        // detach path above.
        getContainerCacheService().remove(site.getContext().getId());
        logger.info("Deleting site: [" + site + "]");
        getSession().delete(site);
        siteChangeListener.siteDeleted(site);
    }

    ////////////////////////////////////
    // Site management
    ////////////////////////////////////
    public void activate(int siteId) {
        // setSiteActive already saves each site it touches. The extra save here also applies the
        // schedule-job rule, and only then is immediate distribution triggered.
        Site site = getSite(siteId);
        setSiteActive(site, true /* active */);

        // save site along with all the changes that happened in setSiteActive
        save(site);

        sendDistributeRequest(site);
    }

    /**
     * Sends distribution request if the given site is Distribution Site and
     * the distribution option is IMMEDIATE.
     * 
     * @param site
     */
    private void sendDistributeRequest(Site site) {
        // Only the site passed in is checked. Activating a logical site therefore does not start
        // immediate distribution for its distribution children.
        if (site instanceof DistributionSite) {
            DistributionSite ds = (DistributionSite) site;
            if (ds.getDistributionOption() == DistributionOption.IMMEDIATE) {
                distributeReadyTitlesImmediately(site.getId());
            }
        }
    }

    public void inactivate(int siteId) {
        // Inactivation sends nothing; titles already IN_PROGRESS are not touched.
        Site site = getSite(siteId);
        setSiteActive(site, false /* active */);

        // save site along with all the changes that happened in setSiteActive
        save(site);
    }

    /**
     * Recurses into children after each site is saved and reported to the listener. An active
     * TIMED distribution site needs a timer job, so activating a logical site can set earlier
     * children active before a later timed child without a job throws. A tracking site shared by
     * several distribution sites is visited once per parent.
     */
    private void setSiteActive(Site site, boolean isActive) {
        if (isActive && (site.getType() == SiteType.DISTRIBUTION)) {
            DistributionSite distSite = (DistributionSite) site;
            if ((distSite.getDistributionOption() == DistributionOption.TIMED) && (getTimerJob(distSite) == null)) {
                throw new SiteManagementException("Site: " + site.getId() + " must have a timer job setup "
                        + "to have it activated");
            }
        }

        site.setActive(isActive);
        save(site);
        if (isActive) {
            siteChangeListener.siteActivated(site);
        } else {
            siteChangeListener.siteInactivated(site);
        }
        
        if (site.getSiteChildren() != null) {
            for (Site child : site.getSiteChildren()) {
                setSiteActive(child, isActive);
            }
        }
    }

    public Set<TemplateInfo> getDistributionTemplatesInfo() {
        // Both template queries just delegate to the DistributionManager singleton.
        return DistributionManager.getInstance().getDistributionTemplatesInfo();
    }

    public Set<String> getDistributionTemplateNames() {
        return DistributionManager.getInstance().getDistributionTemplateNames();
    }

    /**
     * Creates or refreshes the local copy of a master title in one distribution site, rewrites its
     * files per the site's lookup keys, and leaves the link row in TARGETED. The site must be
     * active, and the master must not be in DRAFT.
     */
    public Title createSiteCopy(long masterTitleId, int distributionSiteId) throws SiteManagementException {
        DistributionSite distSite = getDistributionSite(distributionSiteId);

        if (!distSite.isActive()) {
            throw new InactiveSiteException(distSite);
        }

        Title masterTitle = titleManager.getForUpdate(masterTitleId);

        if (masterTitle.getStatus() == TitleStatus.DRAFT)
            throw new SiteManagementException("Cannot target | Can target only a title "
                    + "that is not in DRAFT status.");

        Title copyTitle = getLocalTitle(masterTitleId, distSite.getId());
        // newTarget drives two later branches: whether the copy is registered with
        // titleManager.create and gets new link rows, or its existing link row is reset to
        // TARGETED.
        boolean newTarget = copyTitle == null;
        if (newTarget) {
            try {
                copyTitle = titleCopyService.createTitleCopy(masterTitleId, true);
            } catch (TitleCopyException e) {
                throw new SiteManagementException(e);
            }

        } else {
            try {
                copyTitle = titleCopyService.overwriteTitleCopy(copyTitle.getId());
            } catch (TitleCopyException e) {
                throw new SiteManagementException(e);
            }
        }

        // Build the lookup key map
        Map<String, String> fileLookupKeysMap = new HashMap<String, String>();
        // Each lookup key entry has the form "assetType-key". For example, "VIDEO - HD" maps VIDEO
        // to HD after trimming. Only the first two pieces of the split are used, so "A-B-C" maps A
        // to B; an entry with no hyphen throws ArrayIndexOutOfBoundsException; a repeated asset
        // type keeps the later key.
        List<String> fileLookupKeysList = distSite.getFileLookupKeys();
        if (fileLookupKeysList != null) {
            for (String fileLookupKey : fileLookupKeysList) {
                String[] flkSplitArray = fileLookupKey.split("-");
                fileLookupKeysMap.put(flkSplitArray[0].trim(), flkSplitArray[1].trim());
            }
        }

        // Filter the files of each asset and update its file metadata
        // as per the file lookup keys specified at site level.
        Collection<Asset> assets = copyTitle.getAllAssets(false);
        // Every asset of the copy is processed. An asset type with no entry in the map passes a
        // null lookup key to both title manager calls, and any failure in the metadata update
        // aborts the whole copy.
        for (Asset asset : assets) {
            String assetType = asset.getAssetType();
            String lookupKey = fileLookupKeysMap.get(assetType);
            titleManager.filterFiles(asset, lookupKey);

            try {
                titleManager.updateWithFileMetadata(asset, lookupKey);
            } catch (Exception e) {
                throw new SiteManagementException("Failed to update asset with file metadata.", e);
            }
        }

        // The same source, naming the site id as a string, is used for both create and update, so
        // title history attributes these actions to the site.
        ITitleActionSource source = new TitleActionSource("Sites", "", Integer.toString(distSite.getId()));
        if (newTarget) {
            try {
                titleManager.create(copyTitle, true, source);
            } catch (TitleValidationException e) {
                throw new SiteManagementException(e);
            }

            // The link row and one TARGETED row per tracking child are created only for a
            // first-time copy. Tracking sites attached later get their rows from
            // associateTrackingSites.
            getSession().saveOrUpdate(new DistributionSiteTitle(distSite, copyTitle,
                    DistributionStatus.TARGETED));

            // Create a TARGETED TrackingSiteTitle for every associated tracking site.
            Set<TrackingSite> trackingSites = distSite.getChildren();
            if (trackingSites != null) {
                for (TrackingSite trackingSite : trackingSites) {
                    getSession().saveOrUpdate(new TrackingSiteTitle(trackingSite, copyTitle,
                            TrackingStatus.TARGETED));
                }
            }
        } else {
            DistributionSiteTitle dst = getDistributionSiteTitle(copyTitle.getId());
            // A retarget during transfer is allowed and only logged. Once reset to TARGETED, the
            // late DISTRIBUTED or FAILED callback for the earlier transfer is ignored by
            // updateDistributionStatus.
            if (dst.getStatus() == DistributionStatus.IN_PROGRESS) {
                logger.warn("Retargeting a title whose distribution is in progress. Distribution Site: "
                        + dst.getDistributionSite().getId() + " | Local Title Id: " + copyTitle.getId());
            }
            dst.setStatus(DistributionStatus.TARGETED);
            getSession().saveOrUpdate(dst);
        }

        // Update the copy; if validation fails, retry the update with the flag set.
        try {
            // Both attempts use the same copy and source; only the boolean differs. A second
            // validation failure is wrapped in SiteManagementException.
            titleManager.update(copyTitle, false, source);
        } catch (TitleValidationException e) {
            try {
                titleManager.update(copyTitle, true, source);
            } catch (TitleValidationException e1) {
                throw new SiteManagementException(e1);
            }
        }

        return copyTitle;
    }

    public Set<Site> target(long masterTitleId, List<Integer> siteIds) throws SiteManagementException {
        // Sites are checked before any message is sent, so a single inactive listed site aborts
        // the call. A logical site expands to its active children only, and a tracking site id is
        // rejected. For example, logical site 10 with active child 11 and inactive child 12, plus
        // site 11, gives {11}.
        if ((siteIds != null) && !siteIds.isEmpty()) {
            Title masterTitle = getTitle(masterTitleId);

            // Populate the collection with Distribution Sites;
            // 1) In case of Logical Site given as part of the siteIds list,
            // populate the collection with all it children (distribution sites).
            // 2) In case of Distribution Site given as part of the siteIds list,
            // add that site to the collection. 
            Set<Site> targetedDistSites = new HashSet<Site>();
            for (Integer siteId : siteIds) {
                Site site = internalGetSite(siteId);
                if (!site.isActive()) {
                    throw new InactiveSiteException(site);
                } // end of if

                if (site.getType() == SiteType.DISTRIBUTION) {
                    targetedDistSites.add(site);
                } else if (site.getType() == SiteType.LOGICAL) {
                    if (site.getSiteChildren() != null) {
                        for (Site child : site.getSiteChildren()) {
                            // Target only to active sites
                            if (child.isActive()) {
                                targetedDistSites.add(child);
                            } // end of if
                        } // end of for
                    } // end of if
                } else {
                    throw new SiteManagementException("Can target only to Distribution or Logical site."
                            + " Given site: " + siteId + " is of type: " + site.getType());
                }
            }

            // A logical site with no active children can leave the set empty; then nothing is sent
            // and the empty set is returned.
            if (!targetedDistSites.isEmpty()) {
                target(masterTitle, targetedDistSites);
            }

            return targetedDistSites;

        } else {
            throw new IllegalArgumentException("siteIds list is null or empty");
        }
    }

    public TargetResult targetWithRules(long masterTitleId) {
        // Unlike target, inactive candidates do not abort the call; they are returned so the
        // caller can warn. An inactive logical site is reported itself, without expanding its
        // children, and an active site of any other type is put in neither set.
        Title masterTitle = getTitle(masterTitleId);

        // Get the list of sites to which the title has to
        // be targeted. 
        Set<Integer> siteIds = ruleExecHandler.getTargetedSites(masterTitle);

        // Targeting via rules cannot target to inactive sites.
        // All such canditate sites are excluded from targeting
        // and returned with warning to be logged.
        Set<Site> activeDistSites = new HashSet<Site>();
        Set<Site> inactiveSites = new HashSet<Site>();
        if (siteIds != null) {
            for (Integer siteId : siteIds) {
                Site site = internalGetSite(siteId);
                if (site.isActive()) {
                    if (site.getType() == SiteType.DISTRIBUTION) {
                        activeDistSites.add(site);
                    } else if (site.getType() == SiteType.LOGICAL) {

                        // Includes only Active Distribution Site children of the
                        // given Logical Site.  
                        if (site.getSiteChildren() != null) {
                            for (Site child : site.getSiteChildren()) {
                                if (child.isActive()) {
                                    activeDistSites.add(child);
                                } else {
                                    inactiveSites.add(child);
                                }
                            }
                        }
                    } // end of else if
                } else {
                    inactiveSites.add(site);
                } // end of else
            }
        }

        // Only the active distribution sites are targeted, through the same message path as
        // target.
        if (!activeDistSites.isEmpty()) {
            target(masterTitle, activeDistSites);
        }

        return new TargetResult(activeDistSites, inactiveSites);
    }

    protected void target(Title masterTitle, Collection<Site> sites) {
        // Create a WPCL message and target all copy titles to the distribution sites.
        WorkflowMessage message = WorkflowMessageFactory.createControlMessage("SM0103");
        // The control message names the master title and the site ids. Creating the copies is left
        // to whoever handles the "create" command. A new routing service is made for each call.
        message.setCommand(new WPCLCommand("create"));
        message.getPayload().putValue("titleId", String.valueOf(masterTitle.getId()));
        // Convert the list of site ids into a comma separated list of string attribute
        message.getPayload().putValue("siteIds", convertToCommaSeparatedListOfSiteIds(sites));

        IRoutingService router = RoutingServiceFactory.newInstance().createRoutingService();

        try {
            // Any send failure is rethrown unchecked. As a system exception from the bean, it
            // marks the container transaction for rollback.
            router.send((new WPCLConverter()).convert(message));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Joins site ids with commas and no spaces. For example, sites 3, 7 and 9 give "3,7,9", while
     * an empty collection gives "". The order follows the collection's iteration, which is
     * unspecified for the HashSets passed by target.
     */
    protected String convertToCommaSeparatedListOfSiteIds(Collection<Site> sites) {
        StringBuffer sb = new StringBuffer();
        boolean firstTime = true;

        for (Site site : sites) {
            if (firstTime) {
                firstTime = false;
            } else {
                sb.append(",");
            }
            sb.append(site.getId());
        }

        return sb.toString();
    }

    /**
     * Method initiates the distribute activity from the given local title id.
     * 
     * @param localTitleId
     * @throws SiteManagementException
     */
    public void distribute(long localTitleId) throws SiteManagementException {
        // Resolves the owning site from the title itself, then runs the same checks as the
        // site-based overload.
        DistributionSite distSite = getAssociatedDistributionSite(localTitleId);
        if (distSite == null) {
            throw new SiteManagementException("Title with the given id: " + localTitleId + " is not "
                    + "associated with any Distribution Site");
        }

        distribute(distSite, localTitleId);
    }

    public void distribute(int siteId, List<Long> localTitleIds) throws SiteManagementException {
        // Titles are handled in list order, and the loop stops at the first one that throws.
        // Titles before it have already been moved to READY_FOR_DISTRIBUTION in the session.
        if (localTitleIds == null) {
            throw new IllegalArgumentException("localTitleIds cannot be null");
        }

        DistributionSite distSite = getDistributionSite(siteId);

        for (Long localTitleId : localTitleIds) {
            distribute(distSite, localTitleId);
        }
    }

    /**
     * Only a TARGETED title of an active site can move on. It becomes READY_FOR_DISTRIBUTION, and
     * an IMMEDIATE site sends it at once. Under any other option it waits in that status until
     * distributeReadyTitlesImmediately picks it up.
     */
    protected void distribute(DistributionSite distSite, long localTitleId) throws SiteManagementException {
        if (!distSite.isActive()) {
            throw new InactiveSiteException(distSite);
        }

        DistributionSiteTitle dst = getDistributionSiteTitle(distSite.getId(), localTitleId);
        if (dst == null) {
            throw new SiteManagementException("No title exist with the given titleId: " + localTitleId
                    + " in the given site: " + distSite.getId());
        }

        if (dst.getStatus() != DistributionStatus.TARGETED) {
            throw new SiteManagementException("Title must be in " + DistributionStatus.TARGETED
                    + " status.");
        }

        dst.setStatus(DistributionStatus.READY_FOR_DISTRIBUTION);
        getSession().saveOrUpdate(dst);

        if (distSite.getDistributionOption() == DistributionOption.IMMEDIATE) {
            distributeImmediately(dst);
        }
    }

    /**
     * Public entry that checks the site is active. The private overload below skips that check and
     * is also called by updateSiteProperties after a switch to IMMEDIATE.
     */
    public void distributeReadyTitlesImmediately(int siteId) throws SiteManagementException {
        DistributionSite distSite = getDistributionSite(siteId);
        if (!distSite.isActive()) {
            throw new InactiveSiteException(distSite);
        }

        distributeReadyTitlesImmediately(distSite);
    }
    
    /**
     * Sends every title waiting in READY_FOR_DISTRIBUTION. Titles in other statuses, including
     * TARGETED ones, are left alone.
     */
    private void distributeReadyTitlesImmediately(DistributionSite distSite) {
        for (DistributionSiteTitle dst : distSite.getDistributionSiteTitles()) {
            if (dst.getStatus() == DistributionStatus.READY_FOR_DISTRIBUTION) {
                distributeImmediately(dst);
            }
        }
    }

    /**
     * Per-title failures are logged and collected instead of thrown, so one bad title does not
     * stop the rest. A null list or an inactive site still throws before any title is touched.
     */
    public List<Long> distributeImmediately(int siteId, List<Long> localTitleIds) throws InactiveSiteException {
        List<Long> failedTitleIds = new ArrayList<Long>();

        if (localTitleIds == null) {
            throw new IllegalArgumentException("localTitleIds cannot be null");
        }
        DistributionSite distSite = getDistributionSite(siteId);

        if (!distSite.isActive()) {
            throw new InactiveSiteException(distSite);
        }

        for (Long localTitleId : localTitleIds) {
            try {
                DistributionSiteTitle dst = getDistributionSiteTitle(distSite.getId(), localTitleId);
                if (dst == null) {
                    throw new SiteManagementException("No title exist with the given titleId: "
                            + localTitleId + " in the given site: " + distSite.getId());
                }

                // Any status other than TARGETED and IN_PROGRESS is sent, so
                // READY_FOR_DISTRIBUTION, DISTRIBUTED and FAILED titles can all be sent again. For
                // example, ids 1, 2 and 3 with title 2 still TARGETED return [2].
                if ((dst.getStatus() != DistributionStatus.TARGETED) && (dst.getStatus() != 
                DistributionStatus.IN_PROGRESS)) {
                    distributeImmediately(dst);
                } else {
                    throw new SiteManagementException("Cannot distribute title: " +
                    localTitleId + ", status is: " + dst.getStatus());
                }

            } catch (Exception e) {
                logger.warn("Exception occured distributing titleId : " + localTitleId +
                        " for the given site : " + siteId + 
                        " : " + e, e);
                failedTitleIds.add(localTitleId);
            }
        }

        return failedTitleIds;
    }

    protected void distributeImmediately(DistributionSiteTitle dst) {
        // The title's current version is recorded as the distributed one, and a timeout is
        // registered with the site's alert delay before the transfer is requested.
        dst.setStatus(DistributionStatus.IN_PROGRESS);
        dst.setDistributedVersion(dst.getTitle().getVersion());
        DistTimeoutManager.getInstance().errorOut(dst, dst.getDistributionSite().getAlertDelayPeriod());

        // Set all tracking site titles to TARGETED
        DistributionSite distSite = dst.getDistributionSite();
        // Every tracking child is reset to TARGETED for this title, so tracking starts over with
        // each distribution. A missing row, for a child attached after the copy was made, is
        // created here.
        Collection<TrackingSite> trackingSites = distSite.getChildren();
        if (trackingSites != null) {
            for (TrackingSite ts : trackingSites) {
                TrackingSiteTitle tst = getTrackingSiteTitle(ts.getId(), dst.getTitle().getId());
                if (tst != null) {
                    tst.setStatus(TrackingStatus.TARGETED);
                    // no need for save, hibernate will update after having modified the status 
                } else {
                    // Create the missing TrackingSiteTitle
                    tst = new TrackingSiteTitle(ts, dst.getTitle(), TrackingStatus.TARGETED);
                    getSession().saveOrUpdate(tst);
                }
            }
        } // end of if

        logger.info("Distributing Title: " + dst);
        // The resource connection string is resolved only when the site names a resource;
        // otherwise null is passed to DistributionManager.
        final String resourceConnectionString = distSite.getAssociatedResourceId() != null ?
                getResourceConnectionString(distSite.getAssociatedResourceId()) : null;
                DistributionManager.getInstance().distribute(distSite.getId(), 
                        dst.getTitle().getId(),
                        distSite.getDistTemplateName(),
                        resourceConnectionString,
                        distSite.getDistConfParams());
    }

    /**
     * ResourceManagement is found through the service registry. Any exception from getResource is
     * wrapped with the resource id for context.
     */
    private String getResourceConnectionString(Long resourceId) {
        ResourceManagement rm =
            (ResourceManagement) ServiceRegistry.getDefault().lookup(ResourceManagement.class);
        Resource resource = null;
        try {
            resource = rm.getResource(resourceId);
        } catch (Exception e) {
            throw new RuntimeException("Unable to get resource with id: " + resourceId, e);
        }

        return resource.getConnectionString();
    }

    
    /**
     * @inheritDoc
     * Updates the status of a local title in distribution site.
     * 
     * @param localTitleId the local title id
     * @param status the status
     */
    @Override
    public void updateDistributionStatus(long localTitleId, DistributionStatus status) {
        // Only final outcomes may be reported here. TARGETED and READY_FOR_DISTRIBUTION are set
        // inside this class, and IN_PROGRESS is set by distributeImmediately.
        if ((status != DistributionStatus.DISTRIBUTED) && (status != DistributionStatus.FAILED)) {
            throw new RuntimeException("Status cannot be requested to be set to anything other than: "
                    + DistributionStatus.DISTRIBUTED + " and " + DistributionStatus.FAILED
                    + " | Requested to set to: " + status);
        }

        DistributionSiteTitle dst = getDistributionSiteTitle(localTitleId);
        if (dst == null) {
            throw new RuntimeException("No title found with id: " + localTitleId + 
                    " in any Distribution Site");
        }

        // The outcome is applied from any status except TARGETED and READY_FOR_DISTRIBUTION. For
        // example, IN_PROGRESS becomes DISTRIBUTED, and a FAILED title can later become
        // DISTRIBUTED.
        if ((dst.getStatus() != DistributionStatus.TARGETED) &&
           (dst.getStatus() != DistributionStatus.READY_FOR_DISTRIBUTION)) {
            dst.setStatus(status);
            getSession().saveOrUpdate(dst);
        } else {
            // A title can get retargeted any time the site copy is created. Perhaps the
            // distribution data could already be on the way when it gets retargeted, ending
            // here with an update. Simply ignore.
            logger.info("Ignoring distribution status update for [local title id: " + localTitleId + " | "
                    + "site id: " + dst.getDistributionSite().getId() + " | status: " + status + "] "
                    + "Reason: Title must have got retargeted. Title is in status: " + dst.getStatus());
        }
    }

    /**
     * @inheritDoc
     */
    @Override
    public void updateTrackingStatus(int siteId, long localTitleId, TrackingStatus status) {
        // TARGETED is set only by this class, when titles are targeted or redistributed, so
        // callers may report any other tracking status.
        if (status == TrackingStatus.TARGETED) {
            throw new RuntimeException("Status cannot be requested to be set to: " + status);
        }

        // getTrackingSite runs first so that an id of a wrong type fails with a type error before
        // the row lookup. DEPLOYMENT_IN_PROGRESS also starts a timeout using the tracking site's
        // alert delay.
        TrackingSite ts = getTrackingSite(siteId);
        TrackingSiteTitle tst = getTrackingSiteTitle(siteId, localTitleId);
        if (tst == null) {
            throw new RuntimeException("Title with given id: " + localTitleId +
                    " is not found in site: " + siteId);
        }
        // uses setStatus as we're modifying the same instance
        tst.setStatus(status);
        getSession().saveOrUpdate(tst);

        if (status == TrackingStatus.DEPLOYMENT_IN_PROGRESS) {
            DistTimeoutManager
                    .getInstance().errorOut(tst, ts.getAlertDelayPeriod());
        }
    }

    ////////////////////////////////////
    // Cleanup
    ////////////////////////////////////
    /**
     * Updates all distribution and tracking site titles to
     * <code>FAILED</code> status whose status is in-progress.
     * All in-progress transfers are marked as FAILED.
     */
    @Override
    public void updateTitlesStatusFromInProgressToFailed() {
        // Bulk HQL updates with enum ordinals written into the text, so they depend on statuses
        // being stored as ordinals; reordering either enum changes which rows match. A bulk update
        // skips the session cache, so entities already loaded keep their old status.
        int updatedRecordsCount = getSession().createQuery(
                "Update DistributionSiteTitle set status = " + DistributionStatus.FAILED.ordinal() +
                " where status = " + DistributionStatus.IN_PROGRESS.ordinal()).executeUpdate();
        logger.info("Updated " + updatedRecordsCount + " distribution site titles status from "
                + DistributionStatus.IN_PROGRESS + " to " + DistributionStatus.FAILED);

        // Same conversion for tracking rows: DEPLOYMENT_IN_PROGRESS becomes DEPLOYMENT_FAILED.
        updatedRecordsCount = getSession().createQuery(
                "Update TrackingSiteTitle set status = " + 
                        TrackingStatus.DEPLOYMENT_FAILED.ordinal() +
                        " where status = " + TrackingStatus.DEPLOYMENT_IN_PROGRESS.ordinal()).executeUpdate();
        logger.info("Updated " + updatedRecordsCount + " tracking site titles status from "
                + TrackingStatus.DEPLOYMENT_IN_PROGRESS + " to " + TrackingStatus.DEPLOYMENT_FAILED);
    }

    /**
     * Runs the PURGE rule event in the PROCESSING package for each site copy of the master. A
     * failure is recorded against its copy and the loop goes on, so an empty map means every copy
     * was handled.
     */
    public Map<Title, Exception> purgeSiteTitles(long masterTitleId) {
        Map<Title, Exception> failedTitles = new HashMap<Title, Exception>();
        for (Title localTitle : getSiteCopies(masterTitleId)) {
            try {
                ruleExecHandler.runRuler(localTitle, new TreEvent(TreEventType.PURGE.getKey()),
                        new TrePackage("PROCESSING"));
            } catch (Exception e) {
                failedTitles.put(localTitle, e);
            }
        }

        return failedTitles;
    }

    @Deprecated
    public void delete(long localTitleId) {
        deleteTitle(localTitleId);
    }

    /** 
     * Deletes a site copy, its tracking site titles and the corresponding local title.
     * 
     * @param localTitleId
     */
    @Override
    public void deleteTitle(long localTitleId) {
        // Removes the copy's tracking rows, then its link row, then the local title through
        // titleManager. Only tracking sites currently attached to the copy's distribution site are
        // searched for rows.
        DistributionSiteTitle dst = getDistributionSiteTitle(localTitleId);
        if (dst == null) {
            throw new RuntimeException("No title found with id: " + localTitleId + 
                    " in any Distribution Site");
        }

        // Before deleting the site copy of a title, its respective
        // tracking site title should be deleted.
        Collection<TrackingSite> trackingSites = dst.getDistributionSite().getChildren();
        for (TrackingSite ts : trackingSites) {
            TrackingSiteTitle tst = getTrackingSiteTitle(ts.getId(), localTitleId);
            if (tst != null) {
                getSession().delete(tst);
            }
        }

        getSession().delete(dst);
        titleManager.delete(localTitleId);
    }

    /**
     * Deletes the tracking site title of the given trackingSiteId and a title.
     */
    public void deleteTrackingSiteTitle(long localTitleId, int trackingSiteId) {
        // Arguments are title id first and site id second, which selects the public lookup. A
        // missing row is reported rather than ignored.
        TrackingSiteTitle tst = getTrackingSiteTitle(localTitleId, trackingSiteId);
        if (tst == null) {
            throw new RuntimeException("No title found with id: " + localTitleId + 
                    " in Tracking Site: " + trackingSiteId);
        }

        getSession().delete(tst);
    }

    ////////////////////////////////////
    // Helpers
    ////////////////////////////////////
    protected Job getTimerJob(DistributionSite distSite) {
        // The first schedule-only job of the site's context counts as its timer job. This reads
        // the context's job collection, while save and delete ask JobManager for the jobs by
        // context id.
        Collection<Job> jobs = distSite.getContext().getJobs();
        if (jobs != null) {
            for (Job job : jobs) {
                if (job.isScheduleOnly()) {
                    return job;
                } // end of if
            } // end of for
        } // end of if

        return null;
    }

    /**
     * The typed lookups below share internalGetSite, so an unknown id and an id of the wrong type
     * both end in a RuntimeException.
     */
    protected LogicalSite getLogicalSite(int siteId) {
        Site site = internalGetSite(siteId);

        if (site.getType() != SiteType.LOGICAL) {
            throw new RuntimeException("Given siteId: " + siteId + " does not correspond to a Logical Site");
        }

        return (LogicalSite) site;
    }

    protected DistributionSite getDistributionSite(int siteId) {
        Site site = internalGetSite(siteId);

        if (site.getType() != SiteType.DISTRIBUTION) {
            throw new RuntimeException("Given siteId: " + siteId +
                    " does not correspond to a Distribution Site");
        }

        return (DistributionSite) site;
    }

    protected TrackingSite getTrackingSite(int siteId) {
        Site site = internalGetSite(siteId);

        if (site.getType() != SiteType.TRACKING) {
            throw new RuntimeException("Given siteId: " + siteId + " does not correspond to a Tracking Site");
        }

        return (TrackingSite) site;
    }

    /**
     * Turns the null from getSite into an exception, so callers never need their own null check.
     */
    protected Site internalGetSite(int siteId) {
        Site site = getSite(siteId);
        if (site == null) {
            throw new RuntimeException("No site found for the given id: " + siteId);
        } // end of if

        return site;
    }

    /**
     * Used for master titles in targeting; a missing title is reported with its id.
     */
    protected Title getTitle(long masterTitleId) {
        Title title = titleManager.get(masterTitleId);
        if (title == null) {
            throw new RuntimeException("No title found for the given id: " + masterTitleId);
        } // end of if

        return title;
    }

    /**
     * Every query and write in this class goes through this session, so entities loaded by one
     * method are the same instances seen by another within the same call.
     */
    protected Session getSession() {
        return HibernateContext.getContext().getCurrentSession();
    }

    /**
     * The cache is fetched from the service registry on every use instead of being held in a
     * field.
     */
    @SuppressWarnings("unchecked")
    protected ICacheService<IContainer> getContainerCacheService() {
        return (ICacheService<IContainer>) ServiceRegistry.getDefault().lookup(
                CONTAINER_CACHE_SERVICE_NAME);
    }

    /**
     * Pages link rows by statusUpdatedTime. For example, startIndex 20 with pageSize 10 returns
     * the 21st to 30th matches. The statuses are bound as a list for the IN clause.
     */
    public List<DistributionSiteTitle> getRecentDistributionActivity(
            List<DistributionStatus> distributionStatus, int startIndex,
            int pageSize, boolean isAscending) {
        String queryStr = "FROM DistributionSiteTitle WHERE status IN " +
        		          "(:status) order by statusUpdatedTime ";
        // The sort direction is appended as a keyword because it cannot be bound as a query
        // parameter.
        queryStr = isAscending ? queryStr + "ASC" : queryStr + "DESC";
        Session session = getSession();
        
        Query query = session.createQuery(queryStr);
        query.setMaxResults(pageSize);
        query.setFirstResult(startIndex);
        query.setParameterList("status", distributionStatus);

        return query.list();
    }
    
    public List<DistributionSiteTitle> getDistributionSiteTitlesByMasterTitleId(long masterTitleId) {
        String queryStr = "FROM DistributionSiteTitle WHERE title.originalId = :masterTitleId";
        Session session = getSession();
        Query query = session.createQuery(queryStr);
        query.setParameter("masterTitleId", masterTitleId);
        return query.list();
    }

    /**
     * Counts distinct master titles having a copy in any distribution site under the logical site;
     * an empty result reads as 0.
     */
    public int getMasterTitleCountOfLogicalSite(int logicalSiteId) {
        String queryStr = "SELECT count(distinct dst.title.originalId) FROM DistributionSiteTitle dst" +
        		          " WHERE dst.distributionSite.parent.id = :logicalSiteId";
        Session session = getSession();
        Query query = session.createQuery(queryStr);
        query.setParameter("logicalSiteId", logicalSiteId);
        List<Long> res = query.list();
        if(res.size() > 0)
          return res.get(0).intValue();
        return 0;
    }
    
    /**
     * Same count for a single distribution site; a master with copies in it is counted once.
     */
    public int getMasterTitleCountOfDistributionSite(int distSiteId) {
        String queryStr = "SELECT count(distinct dst.title.originalId) FROM DistributionSiteTitle dst" +
                              " WHERE dst.distributionSite.id = :distSiteId";
        Session session = getSession();
        Query query = session.createQuery(queryStr);
        query.setParameter("distSiteId", distSiteId);
        List<Long> res = query.list();
        if(res.size() > 0)
          return res.get(0).intValue();
        return 0;
    }
    
    /**
     * Pages distinct master ids under a logical site. The group by makes a master with copies in
     * several child sites appear once.
     */
    public List<Long> getMasterTitleIdsOfLogicalSite(int logicalSiteId, int startIndex,
            int pageSize, boolean isAscending) {
        String queryStr = "SELECT dst.title.originalId FROM DistributionSiteTitle dst WHERE " +
        		"dst.distributionSite.parent.id = :logicalSiteId group by dst.title.originalId order by " +
        		"dst.title.originalId ";
        queryStr = isAscending ? queryStr + "ASC" : queryStr + "DESC";
        Session session = getSession();

        Query query = session.createQuery(queryStr);       
        query.setMaxResults(pageSize);
        query.setFirstResult(startIndex);
        query.setParameter("logicalSiteId", logicalSiteId);

        return query.list();
    }
    
    /**
     * Same paging for one distribution site, sorted by master id in the requested direction.
     */
    public List<Long> getMasterTitleIdsOfDistributionSite(int distSiteId, int startIndex, int pageSize, boolean isAscending) {
        String queryStr = "SELECT dst.title.originalId FROM DistributionSiteTitle dst WHERE " +
                  "dst.distributionSite.id = :distSiteId group by dst.title.originalId order by " +
                  "dst.title.originalId ";
        queryStr = isAscending ? queryStr + "ASC" : queryStr + "DESC";
        Session session = getSession();

        Query query = session.createQuery(queryStr);       
        query.setMaxResults(pageSize);
        query.setFirstResult(startIndex);
        query.setParameter("distSiteId", distSiteId);

        return query.list();
    }

    /**
     * Each row is [master id, status, count] for masters in the inclusive id range. For example,
     * master 100 with two DISTRIBUTED copies and one FAILED copy yields [100, DISTRIBUTED, 2] and
     * [100, FAILED, 1]. A page of ids from the paging query above can be summarized by passing its
     * first and last id.
     */
    public List<List<?>> getAggDistStatusCountsOfLogicalSite(
            int logicalSiteId, boolean isAscending, long startMasterTitleId,
            long endMasterTitleId) {
        String queryStr = "SELECT new list(dst.title.originalId, dst.status, count(*)) " +
        		          "FROM DistributionSiteTitle dst WHERE " +
                          "dst.distributionSite.parent.id = :logicalSiteId " +
                          "and dst.title.originalId >= :startMasterTitleId and " +
                          "dst.title.originalId <= :endMasterTitleId group by " +
                          "dst.title.originalId,dst.status order by dst.title.originalId ";
        queryStr = isAscending ? queryStr + "ASC" : queryStr + "DESC";
        Session session = getSession();

        Query query = session.createQuery(queryStr);       
        query.setParameter("logicalSiteId", logicalSiteId);
        query.setParameter("startMasterTitleId", startMasterTitleId);
        query.setParameter("endMasterTitleId", endMasterTitleId);
        return query.list();
    }
    
    /**
     * Same summary for one distribution site, so each count is of that site's copies only.
     */
    public List<List<?>> getAggDistStatusCountsOfDistributionSite(
            int distSiteId, boolean isAscending, long startMasterTitleId,
            long endMasterTitleId) {
        String queryStr = "SELECT new list(dst.title.originalId, dst.status, count(*)) FROM " +
        		          "DistributionSiteTitle dst WHERE dst.distributionSite.id = :distSiteId " +
        		          "and dst.title.originalId >= :startMasterTitleId and " +
        		          "dst.title.originalId <= :endMasterTitleId group by " +
        		          "dst.title.originalId,dst.status order by dst.title.originalId ";
        queryStr = isAscending ? queryStr + "ASC" : queryStr + "DESC";
        Session session = getSession();

        Query query = session.createQuery(queryStr);       
        query.setParameter("distSiteId", distSiteId);
        query.setParameter("startMasterTitleId", startMasterTitleId);
        query.setParameter("endMasterTitleId", endMasterTitleId);
        return query.list();
    }
    
    /**
     * Tracking rows are reached through the tracking site's parent distribution sites and their
     * link rows for the same title. A row therefore counts only when its title is a copy held by a
     * distribution site under the logical site.
     */
    public List<List<?>> getAggTrackStatusCountsOfLogicalSite(int logicalSiteId, boolean isAscending, long startMasterTitleId, long endMasterTitleId) {
        String queryStr = "SELECT new list(tst.title.originalId, tst.status, count(*)) FROM TrackingSiteTitle tst join tst.trackingSite.parents distSite join distSite.distributionSiteTitles dst WHERE tst.title.id = dst.title.id and distSite.parent.id = :logicalSiteId and tst.title.originalId >= :startMasterTitleId and tst.title.originalId <= :endMasterTitleId group by tst.title.originalId, tst.status order by tst.title.originalId ";
        queryStr = isAscending ? queryStr + "ASC" : queryStr + "DESC";
        Session session = getSession();

        Query query = session.createQuery(queryStr);       
        query.setParameter("logicalSiteId", logicalSiteId);
        query.setParameter("startMasterTitleId", startMasterTitleId);
        query.setParameter("endMasterTitleId", endMasterTitleId);
        return query.list();
    }
    
    /**
     * Same tracking summary, limited to tracking children of one distribution site.
     */
    public List<List<?>> getAggTrackStatusCountsOfDistributionSite(int distSiteId, boolean isAscending, long startMasterTitleId, long endMasterTitleId) {
        String queryStr = "SELECT new list(tst.title.originalId, tst.status, count(*)) FROM TrackingSiteTitle tst join tst.trackingSite.parents distSite join distSite.distributionSiteTitles dst WHERE tst.title.id = dst.title.id and distSite.id = :distSiteId and tst.title.originalId >= :startMasterTitleId and tst.title.originalId <= :endMasterTitleId group by tst.title.originalId, tst.status order by tst.title.originalId ";
        
        queryStr = isAscending ? queryStr + "ASC" : queryStr + "DESC";
        Session session = getSession();

        Query query = session.createQuery(queryStr);       
        query.setParameter("distSiteId", distSiteId);
        query.setParameter("startMasterTitleId", startMasterTitleId);
        query.setParameter("endMasterTitleId", endMasterTitleId);
        return query.list();
    }

    /**
     * Native SQL returning ids of active sites with at least one FAILED link row. The FAILED
     * ordinal is written into the text.
     */
    public Set<Integer> getActiveDistributionSitesInError() {
        StringBuilder querySB = new StringBuilder("SELECT DISTINCT site.ID_ FROM " +
        		"SITES_SITE site, SITES_DISTSITETITLE dst");
        querySB.append(" WHERE site.active=1 AND site.ID_=dst.siteId AND dst.status=")
        .append(DistributionStatus.FAILED.ordinal());

        SQLQuery query = getSession().createSQLQuery(querySB.toString());
        List<Object> resultList = query.list();
        
        HashSet<Integer> result = new HashSet<Integer>();
        if (resultList != null) {
            for (Object o : resultList) {
                // The cast expects the driver to return the numeric id column as BigDecimal;
                // intValueExact throws ArithmeticException for a fractional value or one outside
                // int range.
                result.add(((BigDecimal) o).intValueExact());
            }
        }
        return result;
    }
    

    /**
     * Pairs each active tracking site having a DEPLOYMENT_FAILED row with the distribution site
     * holding the same title. The "active" test applies to the tracking site.
     */
    public Set<String> getActiveTrackingSitesInError() {
        StringBuilder querySB = new StringBuilder("SELECT DISTINCT dst.siteid AS dsid, " +
            "tst.siteid AS tsid");
        querySB.append(" FROM SITES_TRACKSITETITLE tst, SITES_SITE site, SITES_DISTSITETITLE dst")
            .append(" WHERE tst.status=").append(TrackingStatus.DEPLOYMENT_FAILED.ordinal())
            .append(" AND tst.siteid=site.id_ AND site.active=1")
            .append(" AND tst.titleid = dst.titleid");

        SQLQuery query = getSession().createSQLQuery(querySB.toString());
        List<Object[]> resultList = query.list();
        
        HashSet<String> result = new HashSet<String>();
        if (resultList != null) {
            for (Object[] cols : resultList) {
                // Each pair is encoded as "dsid_tsid"; for example, distribution site 4 with
                // tracking site 9 gives "4_9".
                int dsid = ((BigDecimal) cols[0]).intValueExact();
                int tsid = ((BigDecimal) cols[1]).intValueExact();
                result.add(dsid + "_" + tsid);
            }
        }
        return result;        
    }
    
    
    /**
     * True as soon as any site of any type already has the name.
     */
    public boolean isSiteNameAlreadyUsed(String siteName) {
        boolean isSiteNameAlreadyUsed = false;
        String queryStr = "from Site where name = :siteName";
        Session session = getSession();
        Query query = session.createQuery(queryStr);
        query.setParameter("siteName", siteName);
        
        List<Site> sites = query.list();
        if(sites.size() > 0){
            isSiteNameAlreadyUsed = true;
        }
        
        return isSiteNameAlreadyUsed;
    }

    
    /**
     * True only if some site with this external id is of a different type; reuse within the same
     * type gives false. For example, with "X" held by a distribution site, checking "X" for
     * TRACKING gives true, while checking it for DISTRIBUTION gives false.
     */
    public boolean isExternalSiteIdAlreadyUsed(String externalSiteId, SiteType siteType) {
        boolean isExternalSiteIdAlreadyUsed = false;
        String queryStr = "from Site where externalId = :externalSiteId";
        Session session = getSession();
        Query query = session.createQuery(queryStr);
        query.setParameter("externalSiteId", externalSiteId);
        
        List<Site> sites = query.list();
        for(Site site : sites){
            if(!site.getType().equals(siteType)){
                isExternalSiteIdAlreadyUsed = true;
            }
        }
        
        return isExternalSiteIdAlreadyUsed;
    }

}
