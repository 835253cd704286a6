/*
 * A name and description pair built from one template entry, carried back to the site manager's
 * callers.
 */
package com.ericsson.cms.sites.distribution;

import java.io.Serializable;

/**
 * A distribution template that a distribution site can use.
 */
public class TemplateInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;

    private final String description;

    /**
     * equals and hashCode are not overridden. Names are unique only because they come from
     * distinct property keys.
     */
    public TemplateInfo(String name, String description) {
        this.name = name;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }
}
