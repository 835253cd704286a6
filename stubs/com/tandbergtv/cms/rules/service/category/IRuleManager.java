/*
 * Stand-in for the rules module's rule set manager.
 */
package com.tandbergtv.cms.rules.service.category;

import java.util.Collection;

import javax.ejb.Local;

import com.tandbergtv.marvin.udt.ShallowRuleSet;

@Local
public interface IRuleManager {

    void addRuleSet(ShallowRuleSet ruleSet);

    Collection<ShallowRuleSet> getAllRuleSetsBySite(int siteId);

    Collection<ShallowRuleSet> getAllRuleSetsByPackage(String packageName);
}
