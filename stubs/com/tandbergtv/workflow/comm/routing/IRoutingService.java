/*
 * Stand-in for the workflow engine's routing service.
 */
package com.tandbergtv.workflow.comm.routing;

public interface IRoutingService {

    void send(String message);
}
