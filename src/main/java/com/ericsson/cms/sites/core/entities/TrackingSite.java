/*
 * A Site subclass under discriminator TRACKING. It owns the link rows to its distribution parents,
 * and since parents is a set, one tracking site can be shared by several distribution sites. Its
 * TrackingSiteTitle entries form an inverse set that their constructor fills.
 */
package com.ericsson.cms.sites.core.entities;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.OneToMany;

/**
 * A tracking site: follows the deployment of the titles of the distribution sites it is shared
 * with.
 */
@Entity
@DiscriminatorValue("TRACKING")
public class TrackingSite extends Site {

    private static final long serialVersionUID = 1L;

    /**
     * Owning side: each row has CHILD this site and PARENT a distribution site.
     */
    @ManyToMany
    @JoinTable(name = "sites_sitelink", joinColumns = @JoinColumn(name = "CHILD"),
            inverseJoinColumns = @JoinColumn(name = "PARENT"))
    private Set<DistributionSite> parents = new HashSet<DistributionSite>();

    @OneToMany(mappedBy = "trackingSite")
    private Set<TrackingSiteTitle> trackingSiteTitles = new HashSet<TrackingSiteTitle>();

    /** Seconds a deployment may stay in progress before it is failed; none when null. */
    private Integer alertDelayPeriod;

    @Override
    public SiteType getType() {
        return SiteType.TRACKING;
    }

    @Override
    public Collection<Site> getSiteChildren() {
        // Returns null rather than an empty collection, so code walking children must check for
        // it.
        return null;
    }

    public Set<DistributionSite> getParents() {
        // The live set that DistributionSite.addChild and removeChild update.
        return parents;
    }

    public void addParent(DistributionSite parent) {
        // Delegates so that both sides change together.
        parent.addChild(this);
    }

    public Set<TrackingSiteTitle> getTrackingSiteTitles() {
        return trackingSiteTitles;
    }

    public Integer getAlertDelayPeriod() {
        return alertDelayPeriod;
    }

    public void setAlertDelayPeriod(Integer alertDelayPeriod) {
        this.alertDelayPeriod = alertDelayPeriod;
    }
}
