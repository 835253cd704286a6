/*
 * Stand-in for the title module's container type: something that owns a context (with its jobs).
 */
package com.tandbergtv.watchpoint.pmm.entities;

public interface IContainer {

    Long getContainerContextId();
}
