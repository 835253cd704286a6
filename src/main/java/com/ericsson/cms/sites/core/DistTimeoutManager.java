/*
 * Each errorOut call keeps only the id of the site copy and hands a check to schedule, which puts
 * it on the one shared timer to run after the site's delay. When the timer fires, the task looks
 * up the container UserTransaction, begins it, runs the check and commits, or rolls back on any
 * failure and logs it. The check reloads the entry by id through the current Hibernate session, so
 * it sees the status as it stands then, not as it was when scheduled. The session must only be
 * used inside that begun transaction.
 */
package com.ericsson.cms.sites.core;

import java.util.Timer;
import java.util.TimerTask;

import javax.naming.InitialContext;
import javax.transaction.UserTransaction;

import org.apache.log4j.Logger;
import org.hibernate.Session;

import com.ericsson.cms.sites.core.entities.DistributionSiteTitle;
import com.ericsson.cms.sites.core.entities.DistributionStatus;
import com.ericsson.cms.sites.core.entities.TrackingSiteTitle;
import com.ericsson.cms.sites.core.entities.TrackingStatus;
import com.tandbergtv.watchpoint.pmm.dao.hibernate.HibernateContext;

/**
 * Fails distributions and deployments that are still in progress when the site's alert delay
 * period (in seconds) has passed. Each check runs in a container transaction of its own; an entry
 * that has moved on by then is left alone.
 */
public class DistTimeoutManager {

    private static final Logger logger = Logger.getLogger(DistTimeoutManager.class);

    /**
     * The single instance, so every check in the process goes onto the same timer.
     */
    private static final DistTimeoutManager instance = new DistTimeoutManager();

    /**
     * A daemon thread, so pending checks never keep the JVM alive; they live only in memory. One
     * Timer thread runs all tasks in turn, so a slow check delays the ones after it.
     */
    private final Timer timer = new Timer("DistTimeoutManager", true);

    public static DistTimeoutManager getInstance() {
        return instance;
    }

    public void errorOut(DistributionSiteTitle dst, Integer alertDelayPeriod) {
        // Only the id is captured: the passed entity may be detached when the timer fires, and a
        // fresh load sees changes made meanwhile.
        final Long id = dst.getId();
        schedule(alertDelayPeriod, new Runnable() {
            public void run() {
                DistributionSiteTitle current = getSession().get(DistributionSiteTitle.class, id);
                // Null means the row was deleted meanwhile. Any other status means the
                // distribution has already moved on, so it is left untouched.
                if (current != null && current.getStatus() == DistributionStatus.IN_PROGRESS) {
                    logger.warn("Distribution timed out: " + current);
                    // No explicit save is needed; the change is flushed when schedule commits.
                    // setStatus also stamps statusUpdatedTime.
                    current.setStatus(DistributionStatus.FAILED);
                }
            }
        });
    }

    public void errorOut(TrackingSiteTitle tst, Integer alertDelayPeriod) {
        final Long id = tst.getId();
        schedule(alertDelayPeriod, new Runnable() {
            public void run() {
                TrackingSiteTitle current = getSession().get(TrackingSiteTitle.class, id);
                // Same rule as for distributions: missing rows and any status but
                // DEPLOYMENT_IN_PROGRESS are skipped.
                if (current != null && current.getStatus() == TrackingStatus.DEPLOYMENT_IN_PROGRESS) {
                    logger.warn("Deployment timed out: tracking site title " + id);
                    current.setStatus(TrackingStatus.DEPLOYMENT_FAILED);
                }
            }
        });
    }

    private void schedule(Integer alertDelayPeriod, final Runnable check) {
        // A null delay means the site has no timeout, so no task is ever created.
        if (alertDelayPeriod == null) {
            return;
        }
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    // Looked up afresh on every run, inside the timer thread.
                    UserTransaction tx = (UserTransaction) new InitialContext().lookup("java:comp/UserTransaction");
                    tx.begin();
                    try {
                        check.run();
                        tx.commit();
                    } catch (Exception e) {
                        tx.rollback();
                        // Rethrown only so that the outer catch logs it. No exception leaves run,
                        // because an uncaught one would cancel the Timer and drop every later
                        // check.
                        throw e;
                    }
                } catch (Exception e) {
                    logger.error("Timeout check failed", e);
                }
            }
        }, alertDelayPeriod * 1000L);
    }

    private Session getSession() {
        return HibernateContext.getContext().getCurrentSession();
    }
}
