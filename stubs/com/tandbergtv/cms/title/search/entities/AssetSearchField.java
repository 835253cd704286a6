/*
 * Stand-in for the title search's asset field: a metadata field of the assets of one type (the
 * section) whose value is one of the given values.
 */
package com.tandbergtv.cms.title.search.entities;

import java.util.List;

import com.tandbergtv.metadatamanager.model.Asset;
import com.tandbergtv.workflow.driver.search.SearchOperator;

public class AssetSearchField extends SearchFieldNode {

    private String sectionName;

    private ParamType paramType;

    private String name;

    private List<String> values;

    private SearchOperator searchOperator;

    public void setSectionName(String sectionName) {
        this.sectionName = sectionName;
    }

    public void setParamType(ParamType paramType) {
        this.paramType = paramType;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setValues(List<String> values) {
        this.values = values;
    }

    public void setSearchOperator(SearchOperator searchOperator) {
        this.searchOperator = searchOperator;
    }

    public boolean matches(Asset asset) {
        return asset.getAssetType().equals(sectionName) && paramType == ParamType.VALUE
                && searchOperator == SearchOperator.EQUAL && values.contains(asset.getFields().get(name));
    }
}
