/*
 * Stand-in for the workflow's cache service: a map in memory.
 */
package com.tandbergtv.workflow.core.service.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MapCacheService<T> implements ICacheService<T> {

    private final Map<Object, T> entries = new ConcurrentHashMap<Object, T>();

    public void add(Object key, T value) {
        entries.put(key, value);
    }

    public T get(Object key) {
        return entries.get(key);
    }

    public void remove(Object key) {
        entries.remove(key);
    }
}
