/*
 * Stand-in for the workflow engine's routing: there is no workflow engine here, so a sent message
 * is logged and kept in memory.
 */
package com.tandbergtv.workflow.comm.routing;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

public class RoutingServiceFactory {

    private static final Logger logger = Logger.getLogger(RoutingServiceFactory.class);

    private static final List<String> sentMessages = new CopyOnWriteArrayList<String>();

    public static RoutingServiceFactory newInstance() {
        return new RoutingServiceFactory();
    }

    public IRoutingService createRoutingService() {
        return new IRoutingService() {
            public void send(String message) {
                logger.info("Workflow message sent:\n" + message);
                sentMessages.add(message);
            }
        };
    }

    public static List<String> getSentMessages() {
        return sentMessages;
    }
}
