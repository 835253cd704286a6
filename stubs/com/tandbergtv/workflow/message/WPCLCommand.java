/*
 * Stand-in for the workflow engine's message command.
 */
package com.tandbergtv.workflow.message;

public class WPCLCommand {

    private final String name;

    public WPCLCommand(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
