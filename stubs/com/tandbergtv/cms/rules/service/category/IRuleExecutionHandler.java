/*
 * Stand-in for the rules engine's execution handler.
 */
package com.tandbergtv.cms.rules.service.category;

import java.util.List;
import java.util.Set;

import javax.ejb.Local;

import com.tandbergtv.marvin.udt.TreEvent;
import com.tandbergtv.marvin.udt.TrePackage;
import com.tandbergtv.watchpoint.pmm.entities.Title;

@Local
public interface IRuleExecutionHandler {

    /** The sites that the TARGETING rule sets name. */
    Set<Integer> getTargetedSites(Title title);

    void runRuler(Title title, TreEvent event, TrePackage rulePackage);

    /** The runs so far, each as "event package titleId". */
    List<String> getRuns();
}
