/*
 * The steps follow the order they depend on: register the resource, create a logical site, a
 * distribution site under it and a tracking site under that, then create the master title. After
 * that, activate, make a site copy, and distribute it. A JMS status message is then sent, and the
 * copy's status is polled until it shows DISTRIBUTED or the attempts run out. Each create call's
 * returned object is kept, since the generated ids used by later calls come from it.
 */
package com.ericsson.cms.sites.example;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Message;
import javax.jms.Session;
import javax.naming.InitialContext;

import com.ericsson.cms.sites.core.ISiteManager;
import com.ericsson.cms.sites.core.entities.DistributionOption;
import com.ericsson.cms.sites.core.entities.DistributionSite;
import com.ericsson.cms.sites.core.entities.DistributionStatus;
import com.ericsson.cms.sites.core.entities.LogicalSite;
import com.ericsson.cms.sites.core.entities.TrackingSite;
import com.tandbergtv.metadatamanager.model.Asset;
import com.tandbergtv.watchpoint.pmm.entities.Title;
import com.tandbergtv.watchpoint.pmm.entities.TitleActionSource;
import com.tandbergtv.watchpoint.pmm.entities.TitleStatus;
import com.tandbergtv.watchpoint.pmm.title.ITitleManager;
import com.tandbergtv.workflow.core.service.ServiceRegistry;
import com.tandbergtv.workflow.resourcemanager.ResourceManagement;
import com.tandbergtv.workflow.resourcemanager.entities.Resource;

/**
 * Boots the embedded container with the module, sets up sites, distributes a site copy of a
 * master title and reports its distribution through the title status queue.
 */
public class SitesExample {

    public static void main(String[] args) throws Exception {
        InitialContext context = new InitialContext();
        // The local interfaces are found by their JNDI names in the embedded container.
        ISiteManager siteManager = (ISiteManager) context.lookup("cms/SiteManager/local");
        ITitleManager titleManager = (ITitleManager) context.lookup("cms/TitleManager/local");
        ((ResourceManagement) ServiceRegistry.getDefault().lookup(ResourceManagement.class))
                .addResource(new Resource(1L, "ftp://vod.example.org/incoming"));

        LogicalSite europe = new LogicalSite();
        europe.setName("Europe");
        // Reassigned so the generated id is available for the child site.
        europe = siteManager.createLogicalSite(europe);

        DistributionSite vod = new DistributionSite();
        vod.setName("Europe VOD");
        vod.setExternalId("EU-VOD");
        // IMMEDIATE means titles are sent at once instead of waiting for the site's timer job.
        vod.setDistributionOption(DistributionOption.IMMEDIATE);
        vod.setDistTemplateName("FTP_PUSH");
        vod.setAssociatedResourceId(1L);
        // 300 seconds: a distribution still IN_PROGRESS after 300000 ms would be failed by the
        // timeout check. The polling below lasts about 10 seconds, so it ends well before that.
        vod.setAlertDelayPeriod(300);
        vod = siteManager.createDistributionSite(vod, europe.getId());

        TrackingSite headend = new TrackingSite();
        headend.setName("Europe headend");
        // The parent id passed is the distribution site's, not the logical site's.
        siteManager.createTrackingSite(headend, vod.getId());

        Title master = new Title();
        master.setStatus(TitleStatus.ACTIVE);
        Asset pkg = new Asset("PACKAGE");
        // The status message below carries these same identifier and provider values.
        pkg.getFields().put("/tns:Fields/tns:Identifier/tns:Id", "MOVIE-0001");
        pkg.getFields().put("/tns:Fields/tns:ProviderInfo/tns:Identifier/tns:Id", "studio.example.org");
        master.addAsset(pkg);
        // The master title must exist before createSiteCopy, which needs its id.
        titleManager.create(master, false, new TitleActionSource("Example", "", ""));

        // New sites start inactive, and this call activates the logical site.
        siteManager.activate(europe.getId());
        Title copy = siteManager.createSiteCopy(master.getId(), vod.getId());
        siteManager.distribute(copy.getId());
        System.out.println("Site copy " + copy.getId() + " before the status message: "
                + siteManager.getDistributionSiteTitle(copy.getId()).getStatus());

        ConnectionFactory factory = (ConnectionFactory) context.lookup("java:openejb/Resource/cmsJms");
        Connection connection = factory.createConnection();
        try {
            Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            Message message = session.createMessage();
            // Result properties are indexed from _0 to results_count minus 1; here there is one
            // result.
            message.setStringProperty("status_plugin_type", "DISTRIBUTION_STATUS");
            message.setIntProperty("results_count", 1);
            // Matches the external id given to the distribution site.
            message.setStringProperty("ext_id_0", "EU-VOD");
            message.setStringProperty("asset_id_0", "MOVIE-0001");
            message.setStringProperty("provider_id_0", "studio.example.org");
            // Written as the name of a DistributionStatus constant.
            message.setStringProperty("status_0", "DISTRIBUTED");
            // A non-transacted session, so the message is sent at once. Sending does not require
            // connection.start, which only matters for receiving.
            session.createProducer(session.createQueue("queue/TitleStatusQueue")).send(message);
        } finally {
            // Closing the connection also closes its session and producer.
            connection.close();
        }

        DistributionStatus status = null;
        // Polls every 100 ms, at most 100 times (about 10 seconds), and stops early at
        // DISTRIBUTED. Otherwise the last status read is printed.
        for (int i = 0; i < 100 && status != DistributionStatus.DISTRIBUTED; i++) {
            Thread.sleep(100);
            status = siteManager.getDistributionSiteTitle(copy.getId()).getStatus();
        }
        System.out.println("Site copy " + copy.getId() + " after the status message: " + status);
        context.close();
        // Ends the JVM even if container threads are still running.
        System.exit(0);
    }
}
