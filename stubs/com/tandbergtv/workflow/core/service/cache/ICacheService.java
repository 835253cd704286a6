/*
 * Stand-in for the workflow's cache service.
 */
package com.tandbergtv.workflow.core.service.cache;

public interface ICacheService<T> {

    void add(Object key, T value);

    T get(Object key);

    void remove(Object key);
}
