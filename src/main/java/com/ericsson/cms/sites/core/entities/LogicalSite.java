/*
 * A Site subclass under discriminator LOGICAL. Its children are the inverse side of
 * DistributionSite.parent, so a distribution site joins the group through setParent.
 */
package com.ericsson.cms.sites.core.entities;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.OneToMany;

/**
 * A logical site: a group of distribution sites.
 */
@Entity
@DiscriminatorValue("LOGICAL")
public class LogicalSite extends Site {

    private static final long serialVersionUID = 1L;

    @OneToMany(mappedBy = "parent")
    private Set<DistributionSite> children = new HashSet<DistributionSite>();

    @Override
    public SiteType getType() {
        return SiteType.LOGICAL;
    }

    @Override
    public Set<DistributionSite> getSiteChildren() {
        // The live set, unlike DistributionSite, which returns a copy.
        return children;
    }
}
