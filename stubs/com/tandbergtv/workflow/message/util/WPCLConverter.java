/*
 * Stand-in for the workflow engine's message converter: writes a message as text, the code and
 * command on the first line, then one name=value line a value.
 */
package com.tandbergtv.workflow.message.util;

import java.util.Map;

import com.tandbergtv.workflow.message.WorkflowMessage;

public class WPCLConverter {

    public String convert(WorkflowMessage message) {
        StringBuilder text = new StringBuilder(message.getCode()).append(' ')
                .append(message.getCommand().getName());
        for (Map.Entry<String, String> value : message.getPayload().getValues().entrySet()) {
            text.append('\n').append(value.getKey()).append('=').append(value.getValue());
        }
        return text.toString();
    }
}
