/*
 * Stand-in for the workflow engine's message: a code, a command and string values.
 */
package com.tandbergtv.workflow.message;

public class WorkflowMessage {

    private final String code;

    private WPCLCommand command;

    private final WorkflowPayload payload = new WorkflowPayload();

    public WorkflowMessage(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public WPCLCommand getCommand() {
        return command;
    }

    public void setCommand(WPCLCommand command) {
        this.command = command;
    }

    public WorkflowPayload getPayload() {
        return payload;
    }
}
