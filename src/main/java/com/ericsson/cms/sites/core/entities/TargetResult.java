/*
 * Two sets built by the caller are returned as they are. A site appears in targetedSites when
 * targeted, and in inactiveSites when it was a candidate but skipped for being inactive.
 */
package com.ericsson.cms.sites.core.entities;

import java.io.Serializable;
import java.util.Set;

/**
 * The outcome of targeting a title through rules: the sites it was targeted to and the inactive
 * candidate sites that were left out.
 */
public class TargetResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Set<Site> targetedSites;

    private final Set<Site> inactiveSites;

    public TargetResult(Set<Site> targetedSites, Set<Site> inactiveSites) {
        // The sets are stored as given, not copied, so later changes by the creator show through.
        this.targetedSites = targetedSites;
        this.inactiveSites = inactiveSites;
    }

    public Set<Site> getTargetedSites() {
        return targetedSites;
    }

    public Set<Site> getInactiveSites() {
        return inactiveSites;
    }
}
