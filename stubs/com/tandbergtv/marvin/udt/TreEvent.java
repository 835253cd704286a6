/*
 * Stand-in for the rules engine's event.
 */
package com.tandbergtv.marvin.udt;

public class TreEvent {

    private final String key;

    public TreEvent(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
