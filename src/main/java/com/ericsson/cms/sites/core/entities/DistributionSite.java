/*
 * A Site subclass stored in the shared table under discriminator DISTRIBUTION. Its optional
 * logical parent is a many-to-one through the link table (CHILD this site, PARENT the logical
 * site). Its tracking children and site titles are inverse sides, persisted by
 * TrackingSite.parents and DistributionSiteTitle.distributionSite. addChild and removeChild change
 * both sides of the tracking link in memory. Lookup keys and configuration parameters are eager
 * element collections in tables of their own.
 */
package com.ericsson.cms.sites.core.entities;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.MapKeyColumn;
import javax.persistence.OneToMany;
import javax.persistence.OrderColumn;

import org.hibernate.annotations.FetchMode;

/**
 * A distribution site: holds the site copies of titles and sends them with its distribution
 * template. Its optional logical parent and its tracking sites are kept in sites_sitelink.
 */
@Entity
@DiscriminatorValue("DISTRIBUTION")
// The parent is read with a select of its own, so that queries over all sites do not join the
// link table, where a shared tracking site stands once for each parent.
@org.hibernate.annotations.Table(appliesTo = "sites_sitelink", fetch = FetchMode.SELECT)
public class DistributionSite extends Site {

    private static final long serialVersionUID = 1L;

    /**
     * At most one logical parent; null for a top-level distribution site. LogicalSite.children is
     * the inverse of this field.
     */
    @ManyToOne
    @JoinTable(name = "sites_sitelink", joinColumns = @JoinColumn(name = "CHILD"),
            inverseJoinColumns = @JoinColumn(name = "PARENT"))
    private LogicalSite parent;

    /**
     * Inverse side: changing this set alone writes nothing; the link rows come from
     * TrackingSite.parents.
     */
    @ManyToMany(mappedBy = "parents")
    private Set<TrackingSite> children = new HashSet<TrackingSite>();

    /**
     * Inverse side, filled by the DistributionSiteTitle constructor.
     */
    @OneToMany(mappedBy = "distributionSite")
    private Set<DistributionSiteTitle> distributionSiteTitles = new HashSet<DistributionSiteTitle>();

    /**
     * Stored by ordinal by default, so the order of DistributionOption constants must not change.
     * It is null until set.
     */
    private DistributionOption distributionOption;

    /** Entries of the form "assetType-lookupKey". */
    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "sites_filelookupkey", joinColumns = @JoinColumn(name = "SITEID"))
    @OrderColumn(name = "POSITION")
    @Column(name = "LOOKUPKEY")
    private List<String> fileLookupKeys;

    private String metadataFormat;

    /** Seconds a distribution may stay in progress before it is failed; none when null. */
    private Integer alertDelayPeriod;

    /**
     * The setter takes any string; no check against the template list is made here.
     */
    private String distTemplateName;

    /**
     * One row per entry, with the key in NAME and the value in PARAMVALUE. It starts as an empty
     * map, and the setter replaces the instance.
     */
    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "sites_distconfparam", joinColumns = @JoinColumn(name = "SITEID"))
    @MapKeyColumn(name = "NAME")
    @Column(name = "PARAMVALUE")
    private Map<String, String> distConfParams = new HashMap<String, String>();

    private Long associatedResourceId;

    @Override
    public SiteType getType() {
        return SiteType.DISTRIBUTION;
    }

    /** A copy, so that the sites can be dissociated while it is walked. */
    @Override
    public Set<TrackingSite> getSiteChildren() {
        return new HashSet<TrackingSite>(children);
    }

    public Set<TrackingSite> getChildren() {
        // The live set; use addChild and removeChild so that the tracking side, which is
        // persisted, stays in step.
        return children;
    }

    public void addChild(TrackingSite trackingSite) {
        children.add(trackingSite);
        // This update of the owning side is what makes the link row persist.
        trackingSite.getParents().add(this);
    }

    public void removeChild(TrackingSite trackingSite) {
        children.remove(trackingSite);
        // Removing from the owning side deletes the link row; the line above only updates memory.
        trackingSite.getParents().remove(this);
    }

    public LogicalSite getParent() {
        return parent;
    }

    public void setParent(LogicalSite parent) {
        // Sets only this side; the logical parent's children set is not updated in memory.
        this.parent = parent;
    }

    public Set<DistributionSiteTitle> getDistributionSiteTitles() {
        return distributionSiteTitles;
    }

    public DistributionOption getDistributionOption() {
        return distributionOption;
    }

    public void setDistributionOption(DistributionOption distributionOption) {
        this.distributionOption = distributionOption;
    }

    public List<String> getFileLookupKeys() {
        return fileLookupKeys;
    }

    public void setFileLookupKeys(List<String> fileLookupKeys) {
        // Stores the given list instance. A new site has null here until set, since the field has
        // no initializer.
        this.fileLookupKeys = fileLookupKeys;
    }

    public String getMetadataFormat() {
        return metadataFormat;
    }

    public void setMetadataFormat(String metadataFormat) {
        this.metadataFormat = metadataFormat;
    }

    public Integer getAlertDelayPeriod() {
        return alertDelayPeriod;
    }

    public void setAlertDelayPeriod(Integer alertDelayPeriod) {
        this.alertDelayPeriod = alertDelayPeriod;
    }

    public String getDistTemplateName() {
        return distTemplateName;
    }

    public void setDistTemplateName(String distTemplateName) {
        this.distTemplateName = distTemplateName;
    }

    public Map<String, String> getDistConfParams() {
        return distConfParams;
    }

    public void setDistConfParams(Map<String, String> distConfParams) {
        this.distConfParams = distConfParams;
    }

    public Long getAssociatedResourceId() {
        return associatedResourceId;
    }

    public void setAssociatedResourceId(Long associatedResourceId) {
        this.associatedResourceId = associatedResourceId;
    }
}
