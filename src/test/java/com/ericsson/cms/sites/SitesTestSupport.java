/*
 * Base class for integration tests that run against deployed beans. The @BeforeClass method fills
 * the static context and manager fields, so every helper below depends on it having run first. The
 * factory helpers create sites and titles through those managers and give each one a name from a
 * shared counter. inTransaction wraps a unit of work in a container UserTransaction. sendStatus
 * posts a status message to the title status queue, and waitFor polls until the effect of such an
 * asynchronous message can be seen.
 */
package com.ericsson.cms.sites;

import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Message;
import javax.jms.Session;
import javax.naming.InitialContext;
import javax.transaction.UserTransaction;

import org.junit.BeforeClass;

import com.ericsson.cms.sites.core.ISiteManager;
import com.ericsson.cms.sites.core.entities.DistributionOption;
import com.ericsson.cms.sites.core.entities.DistributionSite;
import com.ericsson.cms.sites.core.entities.LogicalSite;
import com.ericsson.cms.sites.core.entities.TrackingSite;
import com.tandbergtv.metadatamanager.model.Asset;
import com.tandbergtv.watchpoint.pmm.entities.Title;
import com.tandbergtv.watchpoint.pmm.entities.TitleActionSource;
import com.tandbergtv.watchpoint.pmm.entities.TitleStatus;
import com.tandbergtv.watchpoint.pmm.title.ITitleManager;

/**
 * Boots the embedded container once (jndi.properties) and builds sites and titles through the
 * deployed beans. The database is shared by all tests, so each test makes its own sites and titles.
 */
public abstract class SitesTestSupport {

    protected static final String ASSET_ID_FIELD = "/tns:Fields/tns:Identifier/tns:Id";

    protected static final String PROVIDER_ID_FIELD = "/tns:Fields/tns:ProviderInfo/tns:Identifier/tns:Id";

    /**
     * Static, so it is shared by every subclass in the same JVM and names never repeat within one
     * run.
     */
    private static final AtomicInteger counter = new AtomicInteger();

    protected static InitialContext context;

    protected static ISiteManager siteManager;

    protected static ITitleManager titleManager;

    @BeforeClass
    public static void deploy() throws Exception {
        context = new InitialContext();
        siteManager = (ISiteManager) context.lookup("cms/SiteManager/local");
        titleManager = (ITitleManager) context.lookup("cms/TitleManager/local");
    }

    /**
     * Calls share one counter across all prefixes. For example, unique("logical") then
     * unique("ext") gives "logical-1" and then "ext-2".
     */
    protected static String unique(String prefix) {
        return prefix + "-" + counter.incrementAndGet();
    }

    protected static LogicalSite logicalSite() {
        LogicalSite site = new LogicalSite();
        site.setName(unique("logical"));
        // Hands back the object that createLogicalSite returns rather than the local one, so
        // callers get whatever the manager produced.
        return siteManager.createLogicalSite(site);
    }

    /**
     * parentId may be null, and activeSite relies on that. The option is passed through unchanged.
     */
    protected static DistributionSite distributionSite(Integer parentId, DistributionOption option) {
        DistributionSite site = new DistributionSite();
        site.setName(unique("distribution"));
        site.setExternalId(unique("ext"));
        site.setDistributionOption(option);
        site.setDistTemplateName("FTP_PUSH");
        return siteManager.createDistributionSite(site, parentId);
    }

    protected static DistributionSite activeSite(DistributionOption option) {
        DistributionSite site = distributionSite(null, option);
        // Activation goes by the id of the created site. The returned object is the one from
        // creation and is not fetched again.
        siteManager.activate(site.getId());
        return site;
    }

    /**
     * Takes a primitive int, so unlike distributionSite a parent is always required.
     */
    protected static TrackingSite trackingSite(int parentId) {
        TrackingSite site = new TrackingSite();
        site.setName(unique("tracking"));
        site.setExternalId(unique("ext"));
        return siteManager.createTrackingSite(site, parentId);
    }

    /** A saved master title with a PACKAGE asset carrying the asset id and provider id. */
    protected static Title masterTitle(String assetId, String providerId) throws Exception {
        Title title = new Title();
        title.setStatus(TitleStatus.ACTIVE);
        Asset pkg = new Asset("PACKAGE");
        pkg.getFields().put(ASSET_ID_FIELD, assetId);
        pkg.getFields().put(PROVIDER_ID_FIELD, providerId);
        title.addAsset(pkg);
        // The local title is returned after create, and siteCopy reads getId() from it, so this
        // relies on create giving this same instance its id.
        titleManager.create(title, false, new TitleActionSource("Test", "", ""));
        return title;
    }

    /** A site copy of a new master title in the (active) distribution site. */
    protected static Title siteCopy(int distSiteId) throws Exception {
        // Each call makes a fresh master title with a unique asset id and the fixed provider id
        // "provider".
        return siteManager.createSiteCopy(masterTitle(unique("asset"), "provider").getId(), distSiteId);
    }

    protected static <T> T inTransaction(Callable<T> work) throws Exception {
        // Looked up on every call. The commit happens only if work.call() returns normally. Any
        // Exception from the work, or from the commit itself, leads to a rollback, and the same
        // exception is rethrown.
        UserTransaction tx = (UserTransaction) context.lookup("java:comp/UserTransaction");
        tx.begin();
        try {
            T result = work.call();
            tx.commit();
            return result;
        } catch (Exception e) {
            tx.rollback();
            throw e;
        }
    }

    /** Sends one status message; each result is {extId, assetId, providerId, status}. */
    protected static void sendStatus(String pluginType, String[]... results) throws Exception {
        ConnectionFactory factory = (ConnectionFactory) context.lookup("java:openejb/Resource/cmsJms");
        Connection connection = factory.createConnection();
        try {
            // The session is not transacted and uses auto-acknowledge, so the send takes effect
            // without a commit.
            Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            Message message = session.createMessage();
            message.setStringProperty("status_plugin_type", pluginType);
            // Each result array must hold at least four entries, or indexing throws. With two
            // results the count is 2, and the properties are ext_id_0 through status_1. With no
            // results the message carries only a count of 0.
            message.setIntProperty("results_count", results.length);
            for (int i = 0; i < results.length; i++) {
                message.setStringProperty("ext_id_" + i, results[i][0]);
                message.setStringProperty("asset_id_" + i, results[i][1]);
                message.setStringProperty("provider_id_" + i, results[i][2]);
                message.setStringProperty("status_" + i, results[i][3]);
            }
            session.createProducer(session.createQueue("queue/TitleStatusQueue")).send(message);
        } finally {
            // In finally, so the connection is closed even when the lookup of the queue or the
            // send fails. Under JMS, closing the connection also closes its session and producer.
            connection.close();
        }
    }

    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Checks at most 100 times with a 100 ms sleep between them, so the wait lasts about 10
        // seconds.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        // Checks the condition once more, so it is evaluated up to 101 times in all and should
        // have no side effects.
        assertTrue(condition.getAsBoolean());
    }
}
