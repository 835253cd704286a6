/*
 * One row of sites_tracksitetitle ties a tracking site and a title to a deployment status. Unlike
 * DistributionSiteTitle, no update time is kept. The constructor adds the entry to its tracking
 * site's set, and DistTimeoutManager reloads it by id to fail deployments left in progress.
 */
package com.ericsson.cms.sites.core.entities;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import com.tandbergtv.watchpoint.pmm.entities.Title;

/**
 * The deployment status of a site copy in one tracking site.
 */
@Entity
@Table(name = "sites_tracksitetitle")
public class TrackingSiteTitle implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue
    private Long id;

    @ManyToOne
    @JoinColumn(name = "SITEID", columnDefinition = "NUMERIC(10)")
    private TrackingSite trackingSite;

    @ManyToOne
    @JoinColumn(name = "TITLEID")
    private Title title;

    private TrackingStatus status;

    /**
     * Needed by JPA to load rows.
     */
    protected TrackingSiteTitle() {
    }

    public TrackingSiteTitle(TrackingSite trackingSite, Title title, TrackingStatus status) {
        this.trackingSite = trackingSite;
        this.title = title;
        // Assigned directly; no timestamp is recorded.
        this.status = status;
        // Keeps the tracking site's inverse set current in memory.
        trackingSite.getTrackingSiteTitles().add(this);
    }

    public Long getId() {
        return id;
    }

    public TrackingSite getTrackingSite() {
        return trackingSite;
    }

    public Title getTitle() {
        return title;
    }

    public TrackingStatus getStatus() {
        return status;
    }

    public void setStatus(TrackingStatus status) {
        this.status = status;
    }
}
