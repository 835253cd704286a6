/*
 * Stand-in for the title module's title: a master title, or a site copy whose originalId is its
 * master's id, with its status, version and assets.
 */
package com.tandbergtv.watchpoint.pmm.entities;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import com.tandbergtv.metadatamanager.model.Asset;

@Entity
@Table(name = "pmm_title")
public class Title implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue
    private Long id;

    private Long originalId;

    private TitleStatus status;

    private Integer version;

    @OneToMany(cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.EAGER)
    @JoinColumn(name = "TITLEID")
    private Set<Asset> assets = new HashSet<Asset>();

    public Long getId() {
        return id;
    }

    public Long getOriginalId() {
        return originalId;
    }

    public void setOriginalId(Long originalId) {
        this.originalId = originalId;
    }

    public TitleStatus getStatus() {
        return status;
    }

    public void setStatus(TitleStatus status) {
        this.status = status;
    }

    public Integer getVersion() {
        return version;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }

    /** The title's assets; the flat asset list here has no nested assets to include. */
    public Collection<Asset> getAllAssets(boolean includeNested) {
        return assets;
    }

    public void addAsset(Asset asset) {
        assets.add(asset);
    }
}
