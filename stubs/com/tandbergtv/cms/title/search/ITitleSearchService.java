/*
 * Stand-in for the title search service.
 */
package com.tandbergtv.cms.title.search;

import java.util.List;

import javax.ejb.Local;

import com.tandbergtv.cms.title.search.entities.SearchFieldNode;
import com.tandbergtv.cms.title.search.entities.SiteType;

@Local
public interface ITitleSearchService {

    /**
     * The ids of the local titles of the given sites whose assets match the search fields, from
     * startIndex and at most maxResults of them when these are given.
     */
    List<Long> getTitleSiteIds(List<SearchFieldNode> searchFields, List<Integer> siteIds, SiteType siteType,
            Integer startIndex, Integer maxResults);
}
