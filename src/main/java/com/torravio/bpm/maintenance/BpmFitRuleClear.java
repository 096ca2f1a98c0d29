/*
 * Clears the RuleHelper caches named mTrules, mTrulesSequences and mTrulesData on normal execution
 * and returns the detail unchanged; reverse does nothing.
 */
package com.torravio.bpm.maintenance;

import com.torravio.dto.management.Detail;
import com.torravio.processor.maintenance.MaintenanceCommand;
import com.torravio.drools.RuleHelper;

public class BpmFitRuleClear extends MaintenanceCommand {

	@Override
	public Detail executeNormal(Detail detail) throws Exception {
		
		RuleHelper.getInstance().clean("mTrules");
		RuleHelper.getInstance().clean("mTrulesSequences");
		RuleHelper.getInstance().clean("mTrulesData");

		return detail;
	}

	@Override
	public Detail executeReverse(Detail detail) throws Exception {
		return detail;
	}

}
