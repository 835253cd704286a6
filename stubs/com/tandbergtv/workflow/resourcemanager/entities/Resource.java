/*
 * Stand-in for the resource manager's resource: a machine the workflow reaches by its connection
 * string.
 */
package com.tandbergtv.workflow.resourcemanager.entities;

public class Resource {

    private final Long id;

    private final String connectionString;

    public Resource(Long id, String connectionString) {
        this.id = id;
        this.connectionString = connectionString;
    }

    public Long getId() {
        return id;
    }

    public String getConnectionString() {
        return connectionString;
    }
}
