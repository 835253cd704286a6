/*
 * Stand-in for the workflow engine's message factory.
 */
package com.tandbergtv.workflow.message;

public class WorkflowMessageFactory {

    public static WorkflowMessage createControlMessage(String code) {
        return new WorkflowMessage(code);
    }
}
