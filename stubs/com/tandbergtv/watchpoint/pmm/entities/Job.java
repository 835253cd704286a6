/*
 * Stand-in for the title module's job: a job of a container context, possibly a schedule only.
 */
package com.tandbergtv.watchpoint.pmm.entities;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "pmm_job")
public class Job implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue
    private Long id;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "CONTEXTID")
    private ContainerContext context;

    private boolean scheduleOnly;

    protected Job() {
    }

    public Job(ContainerContext context, boolean scheduleOnly) {
        this.context = context;
        this.scheduleOnly = scheduleOnly;
        context.getJobs().add(this);
    }

    public Long getId() {
        return id;
    }

    public ContainerContext getContext() {
        return context;
    }

    public boolean isScheduleOnly() {
        return scheduleOnly;
    }
}
