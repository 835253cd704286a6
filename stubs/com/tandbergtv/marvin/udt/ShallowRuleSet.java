/*
 * Stand-in for the rules engine's rule set summary: its id, its site and its package.
 */
package com.tandbergtv.marvin.udt;

import java.io.Serializable;

public class ShallowRuleSet implements Serializable {

    private static final long serialVersionUID = 1L;

    public String packageName;

    private final long ruleSetId;

    private final int siteId;

    public ShallowRuleSet(long ruleSetId, int siteId, String packageName) {
        this.ruleSetId = ruleSetId;
        this.siteId = siteId;
        this.packageName = packageName;
    }

    public long getRuleSetId() {
        return ruleSetId;
    }

    public int getSiteId() {
        return siteId;
    }
}
