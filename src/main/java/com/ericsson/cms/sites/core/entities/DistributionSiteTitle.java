/*
 * One row of sites_distsitetitle joins a distribution site and a title with a status. The
 * constructor registers the entry in its site's set. setStatus is the only writer of
 * statusUpdatedTime, so that field always records the last status assignment. DistTimeoutManager
 * reloads entries by id and moves IN_PROGRESS ones to FAILED.
 */
package com.ericsson.cms.sites.core.entities;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import com.tandbergtv.watchpoint.pmm.entities.Title;

/**
 * The site copy (local title) of a master title in a distribution site, with its distribution
 * status.
 */
@Entity
@Table(name = "sites_distsitetitle")
public class DistributionSiteTitle implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue
    private Long id;

    @ManyToOne
    @JoinColumn(name = "SITEID", columnDefinition = "NUMERIC(10)")
    private DistributionSite distributionSite;

    @ManyToOne
    @JoinColumn(name = "TITLEID")
    private Title title;

    private DistributionStatus status;

    private Date statusUpdatedTime;

    private Integer distributedVersion;

    /**
     * The no-argument constructor JPA needs to load rows; application code uses the public
     * constructor.
     */
    protected DistributionSiteTitle() {
    }

    public DistributionSiteTitle(DistributionSite distributionSite, Title title, DistributionStatus status) {
        this.distributionSite = distributionSite;
        this.title = title;
        // Going through setStatus stamps statusUpdatedTime at creation.
        setStatus(status);
        // Keeps the site's inverse set current in memory. The id is still null here, which the set
        // tolerates because equals and hashCode are not overridden.
        distributionSite.getDistributionSiteTitles().add(this);
    }

    public Long getId() {
        return id;
    }

    public DistributionSite getDistributionSite() {
        return distributionSite;
    }

    public Title getTitle() {
        return title;
    }

    public DistributionStatus getStatus() {
        return status;
    }

    public void setStatus(DistributionStatus status) {
        this.status = status;
        // Stamped on every call, even when the status is unchanged.
        this.statusUpdatedTime = new Date();
    }

    public Date getStatusUpdatedTime() {
        return statusUpdatedTime;
    }

    public Integer getDistributedVersion() {
        return distributedVersion;
    }

    public void setDistributedVersion(Integer distributedVersion) {
        this.distributedVersion = distributedVersion;
    }

    @Override
    public String toString() {
        // For example "title 42 in site 7 (FAILED)". Both title and site must be set, so entities
        // built by the no-argument constructor before loading would fail here.
        return "title " + title.getId() + " in site " + distributionSite.getId() + " (" + status + ")";
    }
}
