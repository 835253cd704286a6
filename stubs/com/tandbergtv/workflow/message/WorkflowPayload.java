/*
 * Stand-in for the workflow engine's message payload: string values by name.
 */
package com.tandbergtv.workflow.message;

import java.util.LinkedHashMap;
import java.util.Map;

public class WorkflowPayload {

    private final Map<String, String> values = new LinkedHashMap<String, String>();

    public void putValue(String name, String value) {
        values.put(name, value);
    }

    public Map<String, String> getValues() {
        return values;
    }
}
