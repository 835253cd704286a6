/*
 * Stand-in for the title module's action source: who asks for a change to a title.
 */
package com.tandbergtv.watchpoint.pmm.entities;

public interface ITitleActionSource {

    String getName();

    String getSourceId();
}
