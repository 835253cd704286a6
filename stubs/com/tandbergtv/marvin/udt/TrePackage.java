/*
 * Stand-in for the rules engine's rule package.
 */
package com.tandbergtv.marvin.udt;

public class TrePackage {

    private final String name;

    public TrePackage(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
