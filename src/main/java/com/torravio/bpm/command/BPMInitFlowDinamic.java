/*
 * Runs the flow start of BPMInitFlow only when _INIT_FLOW, converted to text, equals "true" in any
 * letter case; otherwise, including when the field has no value, the detail is returned untouched.
 */
package com.torravio.bpm.command;

import com.torravio.common.BeanManager;
import com.torravio.common.logger.TorravioLogger;
import com.torravio.dto.management.Detail;

public class BPMInitFlowDinamic extends BPMInitFlow{
	
	private static final long serialVersionUID = 1L;

	@Override
	public Detail executeNormal(Detail pDetail) throws Exception {
		Object objInitFlow = pDetail.findFieldByNameCreate("_INIT_FLOW").getValue();
		TorravioLogger.getLogger().debug("objInitFlow"+objInitFlow);
		if (objInitFlow != null) {
			String iniciar = (String) BeanManager.convertObject(objInitFlow,
					String.class);
			if ("TRUE".compareTo(iniciar.toUpperCase()) == 0)
				pDetail = super.executeNormal(pDetail);
		}
		return pDetail;
	}

	
}
