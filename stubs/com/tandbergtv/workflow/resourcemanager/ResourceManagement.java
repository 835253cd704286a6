/*
 * Stand-in for the resource manager: resources held in memory by id.
 */
package com.tandbergtv.workflow.resourcemanager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.tandbergtv.workflow.resourcemanager.entities.Resource;

public class ResourceManagement {

    private final Map<Long, Resource> resources = new ConcurrentHashMap<Long, Resource>();

    public void addResource(Resource resource) {
        resources.put(resource.getId(), resource);
    }

    public Resource getResource(Long resourceId) {
        Resource resource = resources.get(resourceId);
        if (resource == null) {
            throw new IllegalArgumentException("No resource with id: " + resourceId);
        }
        return resource;
    }
}
