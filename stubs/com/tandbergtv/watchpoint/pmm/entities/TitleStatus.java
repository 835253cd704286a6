/*
 * Stand-in for the title module's title status.
 */
package com.tandbergtv.watchpoint.pmm.entities;

public enum TitleStatus {
    DRAFT, ACTIVE
}
