/*
 * Stand-in for the metadata module's asset: an asset type, metadata fields by name and files,
 * each file with the lookup key it carries.
 */
package com.tandbergtv.metadatamanager.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.MapKeyColumn;
import javax.persistence.Table;

@Entity
@Table(name = "mm_asset")
public class Asset implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue
    private Long id;

    private String assetType;

    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "mm_assetfield", joinColumns = @JoinColumn(name = "ASSETID"))
    @MapKeyColumn(name = "NAME")
    @Column(name = "FIELDVALUE")
    private Map<String, String> fields = new HashMap<String, String>();

    /** File name to the lookup key that the file carries. */
    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "mm_assetfile", joinColumns = @JoinColumn(name = "ASSETID"))
    @MapKeyColumn(name = "FILENAME")
    @Column(name = "LOOKUPKEY")
    private Map<String, String> files = new HashMap<String, String>();

    protected Asset() {
    }

    public Asset(String assetType) {
        this.assetType = assetType;
    }

    public Asset copy() {
        Asset copy = new Asset(assetType);
        copy.fields.putAll(fields);
        copy.files.putAll(files);
        return copy;
    }

    public String getAssetType() {
        return assetType;
    }

    public Map<String, String> getFields() {
        return fields;
    }

    public Map<String, String> getFiles() {
        return files;
    }
}
