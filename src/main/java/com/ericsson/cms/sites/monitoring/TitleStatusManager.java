/*
 * Receives JMS messages from a queue, each carrying a batch of title status results, and applies
 * each result to the local sites. For each indexed entry, onMessage resolves the sites for the
 * entry's external id through the site manager. It then finds the local title with a search on
 * asset id and provider id, scoped to those sites. Finally it writes either a distribution status
 * or a tracking status, depending on the message's plugin type property. Most per-entry failures
 * are logged and skipped, while an exception outside the inner handlers ends processing of the
 * rest of the batch.
 */
package com.ericsson.cms.sites.monitoring;

import com.ericsson.cms.sites.core.ISiteManager;
import com.ericsson.cms.sites.core.entities.DistributionStatus;
import com.ericsson.cms.sites.core.entities.Site;
import com.ericsson.cms.sites.core.entities.TrackingStatus;
import com.ericsson.cms.sites.monitoring.plugins.StatusPluginType;
import com.tandbergtv.cms.title.search.ITitleSearchService;
import com.tandbergtv.cms.title.search.entities.AssetSearchField;
import com.tandbergtv.cms.title.search.entities.ParamType;
import com.tandbergtv.cms.title.search.entities.SearchFieldNode;
import com.tandbergtv.cms.title.search.entities.SiteType;
import com.tandbergtv.neptune.util.InjectionUtil;
import com.tandbergtv.workflow.core.service.ServiceRegistry;
import com.tandbergtv.workflow.driver.search.SearchOperator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.ejb.ActivationConfigProperty;
import javax.ejb.MessageDriven;
import javax.ejb.TransactionManagement;
import javax.ejb.TransactionManagementType;
import javax.jms.Message;
import javax.jms.MessageListener;

import org.apache.log4j.Logger;
import org.jboss.ejb3.annotation.Depends;

/**
 * Monitors the status of title deployment and distribution.
 *
 */

@MessageDriven(name = "TitleStatusManager", activationConfig = {
	@ActivationConfigProperty(propertyName = "destinationType", propertyValue = "javax.jms.Queue"),
	@ActivationConfigProperty(propertyName = "destination", propertyValue = "queue/TitleStatusQueue"),
	@ActivationConfigProperty(propertyName = "acknowledgeMode", propertyValue = "Auto-acknowledge") })
@TransactionManagement(value = TransactionManagementType.BEAN)
@Depends("ContentManagement:service=com.tandbergtv.cms.contentmgmt.activation.IServiceActivator")
public class TitleStatusManager implements MessageListener {

	private static final Logger logger = Logger.getLogger(TitleStatusManager.class.getName());


	// Obtained through InjectionUtil when the instance is built; setSiteManager can replace it,
	// and onMessage always reads it through getSiteManager so a replacement takes effect.
	private ISiteManager siteManager = (ISiteManager) InjectionUtil.injectInstance("cms/SiteManager/local", ISiteManager.class);
	
	// Looked up from the service registry at construction and used only by getTitleId.
	ITitleSearchService titleSearchService = (ITitleSearchService)ServiceRegistry.getDefault().lookup(ITitleSearchService.class);


	public void onMessage(Message message) {
		try {
			String strStatusPluginType = message.getStringProperty("status_plugin_type");
			// Enum.valueOf rejects an unknown or null name; the exception reaches the outer catch,
			// so the whole message is dropped without processing any entry.
			StatusPluginType statusPluginType = StatusPluginType.valueOf(strStatusPluginType);

			// sites are looked up again only when the ext id changes
			String lastExtId = null;
			Collection<Site> sites = null;
			// Entry properties are suffixed with indexes 0 to results_count - 1; for example, a
			// count of 2 reads ext_id_0 and ext_id_1, asset_id_0 and asset_id_1, and so on.
			int resultsCount = message.getIntProperty("results_count");
			for (int i=0; i<resultsCount; i++) {
				String extId = message.getStringProperty("ext_id_"+Integer.toString(i));
				// Only adjacent repeats reuse the previous lookup; the external id sequence A, A,
				// B, A performs three site lookups.
				if (!extId.equals(lastExtId)) {
					sites = getSiteManager().getSitesByExternalId(extId);
					lastExtId = extId;
				}

				List<Integer> siteIds = getSiteIds(sites);

				String assetId = message.getStringProperty("asset_id_"+Integer.toString(i));
				String providerId = message.getStringProperty("provider_id_"+Integer.toString(i));

				String statusString = message.getStringProperty("status_"+Integer.toString(i));
				Long localTitleId = null;
				try {
					// With no matching sites, no search is made, the title id stays null, and the
					// entry falls through to the warning branch.
					localTitleId = siteIds.size() == 0 ? null : getTitleId(siteIds, assetId, providerId, statusPluginType);
				}
				catch (Exception ex) {
					logger.error("TitleStatusManager.onMessage() [calling getTitleId()] error" ,ex);
					// A search failure, including the multiple-match exception from getTitleId,
					// skips only this entry.
					continue;
				}
				if (localTitleId != null) {
					for (int siteId : siteIds) {
						if (statusPluginType == StatusPluginType.DISTRIBUTION_STATUS) {
							// This conversion sits outside the inner try, so an unknown status
							// name goes to the outer catch and abandons the remaining entries.
							DistributionStatus status = DistributionStatus.valueOf(statusString);
							try {
								// This update takes no site id, so it runs with the same title and
								// status once for each site in the list.
								getSiteManager().updateDistributionStatus(localTitleId, status);
							}
							catch (Exception e) {
								logger.error("TitleStatusManager.onMessage() [calling getSiteManager().updateDistributionStatus()] error" , e);
							}
						}
						if (statusPluginType == StatusPluginType.DEPLOYMENT_STATUS) {
							TrackingStatus status = TrackingStatus.valueOf(statusString);
							try {
								// Tracking status is recorded per site, keyed by site id and title
								// id.
								getSiteManager().updateTrackingStatus(siteId, localTitleId, status);
							}
							catch (Exception e) {
								logger.error("TitleStatusManager.onMessage() [calling getSiteManager().updateTrackingStatus()] error" , e);												
							}
						}
					}
				}
				else {
					// An empty site list is rendered as an empty string in the warning.
					String strSitesIds = siteIds == null || siteIds.size() == 0 ? "" : Arrays.toString(siteIds.toArray());
					String msg = String.format("No titleId for: AssetId: %s, ProviderId: %s, Sites: %s", assetId, providerId, strSitesIds);
					logger.warn(msg);
				}
			}
		}
		catch (Exception e) {
			logger.error("TitleStatusManager.onMessage() error" , e);
		}
	}


	// Combines two AND-ed equality conditions on the PACKAGE section, one on asset id and one on
	// provider id, and searches only within the given sites. Returns null when nothing matches,
	// the single id when one title matches, and throws when more than one matches.
	private Long getTitleId(List<Integer> siteIds, String assetId, String providerId, StatusPluginType statusPluginType) {

		// build the search fields
		List<SearchFieldNode> searchFields = new ArrayList<SearchFieldNode>();

		// asset id
		AssetSearchField assetIdField = new AssetSearchField();
		assetIdField.setSectionName("PACKAGE");
		assetIdField.setParamType(ParamType.VALUE);
		assetIdField.setName("/tns:Fields/tns:Identifier/tns:Id");
		List<String> assetIdValues = new ArrayList<String>();
		assetIdValues.add(assetId);
		assetIdField.setValues(assetIdValues);
		assetIdField.setSearchOperator(SearchOperator.EQUAL);
		assetIdField.setConjunction(true);
		searchFields.add(assetIdField);

		// provider id
		AssetSearchField providerIdField = new AssetSearchField();
		providerIdField.setSectionName("PACKAGE");
		providerIdField.setParamType(ParamType.VALUE);
		providerIdField.setName("/tns:Fields/tns:ProviderInfo/tns:Identifier/tns:Id");
		List<String> providerIdValues = new ArrayList<String>();
		providerIdValues.add(providerId);
		providerIdField.setValues(providerIdValues);
		providerIdField.setSearchOperator(SearchOperator.EQUAL);
		providerIdField.setConjunction(true);
		searchFields.add(providerIdField);

		// Any plugin type other than DISTRIBUTION_STATUS searches tracking sites.
		SiteType type = (statusPluginType == StatusPluginType.DISTRIBUTION_STATUS ? SiteType.DISTRIBUTION_SITE : SiteType.TRACKING_SITE);
		
		List<Long> titleIds = titleSearchService.getTitleSiteIds(searchFields, siteIds, type, null, null);

		// shouldn't happen
		if (titleIds.size() > 1)
			throw new RuntimeException("Site cannot have multiple titles with the same keys.");

		return titleIds.size() == 0 ? null : titleIds.get(0);
	}

	// Copies the site ids in the collection's iteration order; an empty collection yields an empty
	// list.
	private List<Integer> getSiteIds(Collection<Site> sites) {
		List<Integer> siteIds = new ArrayList<Integer>(sites.size());
		for (Site site : sites) {
			siteIds.add(site.getId());
		}
		return siteIds;
	}

	// The lifecycle hooks only log and hold no state.
	@PostConstruct
	public void init() {
		logger.debug("In init()");
	}

	@PreDestroy
	public void destroy() {
		logger.info("In destroy()");
	}

	// Replaces the injected site manager, for example to supply a different implementation.
	public void setSiteManager(ISiteManager siteManager) {
		this.siteManager = siteManager;
	}

	public ISiteManager getSiteManager() {
		return this.siteManager;
	}

}
