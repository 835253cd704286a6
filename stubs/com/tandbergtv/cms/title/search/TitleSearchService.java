/*
 * Stand-in for the title search service: finds, among the distribution or tracking titles of the
 * given sites, those whose asset fields match the search fields. A bean, so that it runs in a
 * transaction of its own when called from outside one.
 */
package com.tandbergtv.cms.title.search;

import java.util.ArrayList;
import java.util.List;

import javax.ejb.Stateless;

import org.hibernate.query.Query;

import com.tandbergtv.cms.title.search.entities.AssetSearchField;
import com.tandbergtv.cms.title.search.entities.SearchFieldNode;
import com.tandbergtv.cms.title.search.entities.SiteType;
import com.tandbergtv.metadatamanager.model.Asset;
import com.tandbergtv.watchpoint.pmm.dao.hibernate.HibernateContext;
import com.tandbergtv.watchpoint.pmm.entities.Title;

@Stateless
public class TitleSearchService implements ITitleSearchService {

    public List<Long> getTitleSiteIds(List<SearchFieldNode> searchFields, List<Integer> siteIds, SiteType siteType,
            Integer startIndex, Integer maxResults) {
        String queryStr = siteType == SiteType.DISTRIBUTION_SITE
                ? "select distinct x.title from DistributionSiteTitle x where x.distributionSite.id in (:siteIds)"
                : "select distinct x.title from TrackingSiteTitle x where x.trackingSite.id in (:siteIds)";
        Query<?> query = HibernateContext.getContext().getCurrentSession().createQuery(queryStr);
        query.setParameterList("siteIds", siteIds);

        List<Long> titleIds = new ArrayList<Long>();
        for (Object result : query.list()) {
            Title title = (Title) result;
            boolean match = true;
            for (int i = 0; i < searchFields.size(); i++) {
                boolean fieldMatch = matches((AssetSearchField) searchFields.get(i), title);
                match = i == 0 ? fieldMatch
                        : searchFields.get(i).isConjunction() ? match && fieldMatch : match || fieldMatch;
            }
            if (match) {
                titleIds.add(title.getId());
            }
        }
        int from = startIndex == null ? 0 : Math.min(startIndex, titleIds.size());
        int to = maxResults == null ? titleIds.size() : Math.min(from + maxResults, titleIds.size());
        return titleIds.subList(from, to);
    }

    private boolean matches(AssetSearchField field, Title title) {
        for (Asset asset : title.getAllAssets(false)) {
            if (field.matches(asset)) {
                return true;
            }
        }
        return false;
    }
}
