/*
 * The caller creates the exception for a site, adds each kind of associated entity it finds, and
 * throws it only when hasEntities is true. The annotation makes the container roll back and pass
 * this checked exception to the caller unwrapped.
 */
package com.ericsson.cms.sites.core;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.ejb.ApplicationException;

import com.ericsson.cms.sites.core.entities.Site;

/**
 * A site cannot be deleted while titles, rule sets or jobs are associated with it. Holds each kind
 * found, with its detail text.
 */
@ApplicationException(rollback = true)
public class EntitiesAssociatedException extends Exception {

    private static final long serialVersionUID = 1L;

    public enum EntityType {
        TITLES, RULES, JOBS
    }

    private final Site site;

    /**
     * Insertion order is kept, so the message lists kinds in the order they were added. Adding a
     * kind twice replaces its detail.
     */
    private final Map<EntityType, String> associatedEntities = new LinkedHashMap<EntityType, String>();

    public EntitiesAssociatedException(Site site) {
        this.site = site;
    }

    public void addAssociatedEntity(EntityType type) {
        addAssociatedEntity(type, "");
    }

    public void addAssociatedEntity(EntityType type, String detail) {
        associatedEntities.put(type, detail);
    }

    public boolean hasEntities() {
        return !associatedEntities.isEmpty();
    }

    public Map<EntityType, String> getAssociatedEntities() {
        // The live map, not a copy.
        return associatedEntities;
    }

    public Site getSite() {
        return site;
    }

    @Override
    public String getMessage() {
        // Relies on the map's toString, for example "Site 7 has associated {TITLES=3 titles,
        // JOBS=}". Kinds added without detail show an empty value.
        return "Site " + site.getId() + " has associated " + associatedEntities;
    }
}
