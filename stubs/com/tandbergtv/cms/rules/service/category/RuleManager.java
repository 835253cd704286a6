/*
 * Stand-in for the rules module's rule set manager: rule sets held in memory.
 */
package com.tandbergtv.cms.rules.service.category;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.ejb.Singleton;

import com.tandbergtv.marvin.udt.ShallowRuleSet;

@Singleton
public class RuleManager implements IRuleManager {

    private final List<ShallowRuleSet> ruleSets = new ArrayList<ShallowRuleSet>();

    public void addRuleSet(ShallowRuleSet ruleSet) {
        ruleSets.add(ruleSet);
    }

    public Collection<ShallowRuleSet> getAllRuleSetsBySite(int siteId) {
        List<ShallowRuleSet> result = new ArrayList<ShallowRuleSet>();
        for (ShallowRuleSet ruleSet : ruleSets) {
            if (ruleSet.getSiteId() == siteId) {
                result.add(ruleSet);
            }
        }
        return result;
    }

    public Collection<ShallowRuleSet> getAllRuleSetsByPackage(String packageName) {
        List<ShallowRuleSet> result = new ArrayList<ShallowRuleSet>();
        for (ShallowRuleSet ruleSet : ruleSets) {
            if (ruleSet.packageName.equals(packageName)) {
                result.add(ruleSet);
            }
        }
        return result;
    }
}
