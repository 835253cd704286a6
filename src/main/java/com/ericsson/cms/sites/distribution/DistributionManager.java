/*
 * The single instance is built when the class is first used, and its constructor loads the
 * template properties from the classpath root. The template getters derive fresh sets from those
 * properties on each call. distribute builds a control message with a fixed command and payload,
 * converts it and sends it through a newly created routing service. Nothing here records what was
 * sent or waits for a reply.
 */
package com.ericsson.cms.sites.distribution;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Logger;

import com.tandbergtv.workflow.comm.routing.RoutingServiceFactory;
import com.tandbergtv.workflow.message.WPCLCommand;
import com.tandbergtv.workflow.message.WorkflowMessage;
import com.tandbergtv.workflow.message.WorkflowMessageFactory;
import com.tandbergtv.workflow.message.util.WPCLConverter;

/**
 * Knows the distribution templates, read from distribution-templates.properties (name =
 * description), and asks the workflow to run a template for a title on a site.
 */
public class DistributionManager {

    private static final Logger logger = Logger.getLogger(DistributionManager.class);

    private static final String TEMPLATES_FILE = "/distribution-templates.properties";

    /**
     * Attached to every distribute control message; used as given.
     */
    private static final String DISTRIBUTE_MESSAGE_CODE = "SM0104";

    /**
     * Created eagerly. An IllegalStateException from the constructor surfaces as
     * ExceptionInInitializerError on first use of the class.
     */
    private static final DistributionManager instance = new DistributionManager();

    private final Properties templates = new Properties();

    private DistributionManager() {
        // The leading slash makes the path absolute from the classpath root. The stream is closed
        // by try-with-resources.
        try (InputStream in = DistributionManager.class.getResourceAsStream(TEMPLATES_FILE)) {
            templates.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + TEMPLATES_FILE, e);
        }
    }

    public static DistributionManager getInstance() {
        return instance;
    }

    public Set<TemplateInfo> getDistributionTemplatesInfo() {
        Set<TemplateInfo> infos = new HashSet<TemplateInfo>();
        // Each key is a template name and its value the description, giving one TemplateInfo per
        // entry.
        for (String name : templates.stringPropertyNames()) {
            infos.add(new TemplateInfo(name, templates.getProperty(name)));
        }
        return infos;
    }

    public Set<String> getDistributionTemplateNames() {
        // A sorted copy, so names come back in alphabetical order.
        return new TreeSet<String>(templates.stringPropertyNames());
    }

    /**
     * Sends one workflow message asking the named template to run for the title on the site.
     */
    public void distribute(int siteId, long titleId, String templateName, String resourceConnectionString,
            Map<String, String> distConfParams) {
        WorkflowMessage message = WorkflowMessageFactory.createControlMessage(DISTRIBUTE_MESSAGE_CODE);
        message.setCommand(new WPCLCommand("distribute"));
        message.getPayload().putValue("templateName", templateName);
        // Ids travel as strings in the payload.
        message.getPayload().putValue("titleId", String.valueOf(titleId));
        message.getPayload().putValue("siteId", String.valueOf(siteId));
        // The connection string key is present only when a value is given.
        if (resourceConnectionString != null) {
            message.getPayload().putValue("connectionString", resourceConnectionString);
        }
        if (distConfParams != null) {
            // A null map adds nothing. Parameters go in after the fixed keys.
            for (Map.Entry<String, String> param : distConfParams.entrySet()) {
                message.getPayload().putValue(param.getKey(), param.getValue());
            }
        }
        logger.info("Distributing title " + titleId + " to site " + siteId + " with template " + templateName);
        // The message is converted to WPCL form before sending, and a routing service is created
        // on each call.
        RoutingServiceFactory.newInstance().createRoutingService().send(new WPCLConverter().convert(message));
    }
}
