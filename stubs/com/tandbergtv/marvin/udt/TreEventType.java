/*
 * Stand-in for the rules engine's event types.
 */
package com.tandbergtv.marvin.udt;

public enum TreEventType {
    PURGE("purge");

    private final String key;

    TreEventType(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
