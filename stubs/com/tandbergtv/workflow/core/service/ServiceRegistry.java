/*
 * Stand-in for the workflow's service registry: the "Container Cache" and the resource manager
 * held here; a service interface IXxx deployed as a bean is found at cms/Xxx/local.
 */
package com.tandbergtv.workflow.core.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.tandbergtv.neptune.util.InjectionUtil;
import com.tandbergtv.workflow.core.service.cache.MapCacheService;
import com.tandbergtv.workflow.resourcemanager.ResourceManagement;

public class ServiceRegistry {

    private static final ServiceRegistry instance = new ServiceRegistry();

    private final Map<String, Object> services = new ConcurrentHashMap<String, Object>();

    private ServiceRegistry() {
        services.put("Container Cache", new MapCacheService<Object>());
        services.put(ResourceManagement.class.getName(), new ResourceManagement());
    }

    public static ServiceRegistry getDefault() {
        return instance;
    }

    public Object lookup(String name) {
        return services.get(name);
    }

    public Object lookup(Class<?> type) {
        Object service = services.get(type.getName());
        return service != null ? service
                : InjectionUtil.injectInstance("cms/" + type.getSimpleName().substring(1) + "/local", type);
    }
}
