/*
 * Stand-in for the title module's action source.
 */
package com.tandbergtv.watchpoint.pmm.entities;

public class TitleActionSource implements ITitleActionSource {

    private final String name;

    private final String user;

    private final String sourceId;

    public TitleActionSource(String name, String user, String sourceId) {
        this.name = name;
        this.user = user;
        this.sourceId = sourceId;
    }

    public String getName() {
        return name;
    }

    public String getUser() {
        return user;
    }

    public String getSourceId() {
        return sourceId;
    }
}
