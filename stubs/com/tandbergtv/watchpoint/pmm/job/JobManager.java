/*
 * Stand-in for the title module's job manager: the jobs of a container context, in the database.
 */
package com.tandbergtv.watchpoint.pmm.job;

import java.util.Collection;
import java.util.Collections;

import org.hibernate.Session;

import com.tandbergtv.watchpoint.pmm.dao.hibernate.HibernateContext;
import com.tandbergtv.watchpoint.pmm.entities.Job;

public class JobManager {

    private static final JobManager instance = new JobManager();

    public static JobManager getInstance() {
        return instance;
    }

    /** The jobs of a context; a context not yet saved has none. */
    @SuppressWarnings("unchecked")
    public Collection<Job> getAllJobs(Long contextId) {
        if (contextId == null) {
            return Collections.emptyList();
        }
        return getSession().createQuery("from Job where context.id = :contextId")
                .setParameter("contextId", contextId).list();
    }

    public void deleteJob(Long jobId) {
        getSession().delete(getSession().load(Job.class, jobId));
    }

    private Session getSession() {
        return HibernateContext.getContext().getCurrentSession();
    }
}
