/*
 * Stand-in for the rules engine's execution handler: the sites of the TARGETING rule sets are the
 * targeted ones; a run of the rules is recorded, not executed.
 */
package com.tandbergtv.cms.rules.service.category;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.ejb.EJB;
import javax.ejb.Singleton;

import org.apache.log4j.Logger;

import com.tandbergtv.marvin.udt.ShallowRuleSet;
import com.tandbergtv.marvin.udt.TreEvent;
import com.tandbergtv.marvin.udt.TrePackage;
import com.tandbergtv.watchpoint.pmm.entities.Title;

@Singleton
public class RuleExecutionHandler implements IRuleExecutionHandler {

    private static final Logger logger = Logger.getLogger(RuleExecutionHandler.class);

    @EJB
    private IRuleManager ruleManager;

    private final List<String> runs = new ArrayList<String>();

    public Set<Integer> getTargetedSites(Title title) {
        Set<Integer> siteIds = new HashSet<Integer>();
        for (ShallowRuleSet ruleSet : ruleManager.getAllRuleSetsByPackage("TARGETING")) {
            siteIds.add(ruleSet.getSiteId());
        }
        return siteIds;
    }

    public void runRuler(Title title, TreEvent event, TrePackage rulePackage) {
        String run = event.getKey() + " " + rulePackage.getName() + " " + title.getId();
        logger.info("Rules run: " + run);
        runs.add(run);
    }

    public List<String> getRuns() {
        return runs;
    }
}
