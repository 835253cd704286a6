/*
 * The abstract root of a single-table hierarchy: the TYPE column holds each subclass's
 * discriminator, and each subclass supplies getType and getSiteChildren. Every site owns one
 * ContainerContext, created with the object and cascaded, whose id it exposes through IContainer.
 */
package com.ericsson.cms.sites.core.entities;

import java.io.Serializable;
import java.util.Collection;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import com.tandbergtv.watchpoint.pmm.entities.ContainerContext;
import com.tandbergtv.watchpoint.pmm.entities.IContainer;

/**
 * A site. All kinds of site share the table sites_site.
 */
@Entity
@Table(name = "sites_site")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "TYPE")
public abstract class Site implements IContainer, Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue
    @Column(name = "ID_", columnDefinition = "NUMERIC(10)")
    private Integer id;

    private String name;

    private String externalId;

    private String description;

    /**
     * A primitive that defaults to false, so a new site is inactive until set.
     */
    private boolean active;

    /**
     * Cascade ALL persists and removes the context with its site. A fresh context is created for
     * every instance, including ones about to be loaded, where the loaded one replaces it.
     */
    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @JoinColumn(name = "CONTEXTID")
    private ContainerContext context = new ContainerContext();

    /**
     * A constant per subclass, matching its discriminator value.
     */
    public abstract SiteType getType();

    /**
     * The sites below this one: distribution sites of a logical site, tracking sites of a
     * distribution site, none for a tracking site.
     */
    public abstract Collection<? extends Site> getSiteChildren();

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getExternalId() {
        return externalId;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public ContainerContext getContext() {
        return context;
    }

    @Override
    public Long getContainerContextId() {
        // Null until the context has been persisted.
        return context.getId();
    }

    @Override
    public String toString() {
        // For example "DISTRIBUTION site 7 (Europe VOD)".
        return getType() + " site " + id + " (" + name + ")";
    }
}
