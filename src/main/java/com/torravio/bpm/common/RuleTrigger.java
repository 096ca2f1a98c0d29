/*
 * Evaluates a BPM rule, given by its number as a string, against a message. It then publishes the
 * resulting authorization state and notify users on the request's origin message. getDrl and
 * findDrl read the rule's definition text for the entry stored with the default expiry timestamp,
 * and each fails with BPM-02 when there is none.
 */
package com.torravio.bpm.common;

import com.torravio.common.ApplicationDates;
import com.torravio.common.BeanManager;
import com.torravio.common.Helper;
import com.torravio.common.RequestData;
import com.torravio.common.exception.TorravioException;
import com.torravio.common.hb.UtilHB;
import com.torravio.common.logger.TorravioLogger;
import com.torravio.dto.management.Detail;
import com.torravio.hb.persistence.rule.Trulesbpmdefinitions;
import com.torravio.hb.persistence.rule.TrulesbpmdefinitionsKey;
import com.torravio.hb.persistence.rule.Trulesbpmid;
import com.torravio.drools.RuleHelper;

import java.sql.Clob;

import org.hibernate.ScrollableResults;

public class RuleTrigger {

	private static final long serialVersionUID = 1L;

	public Detail executeRule(Detail pDetail, String pRule) throws Exception {
                TorravioLogger.getLogger().debug("Regla a evaluar --> "+pRule);
                TorravioLogger.getLogger().info("\n\n\n\nRegla a evaluar --> "+pRule);
		// A missing rule raises BPM-03, and a number with no Trulesbpmid entry raises BPM=009 with
		// the rule in the message.
		if (pRule == null) {
			throw new TorravioException("BPM-03",
					"SE ESPERABA UNA DEFINICION DE REGLA ", new Object[] {});
		}
		Trulesbpmid rbpm=(Trulesbpmid)Helper.getBean(Trulesbpmid.class, ((Integer)BeanManager.convertObject(pRule, Integer.class)).intValue());
			if(rbpm==null)
					throw new TorravioException("BPM=009",
					"LA REGLA {0} NO ESTA PARAMETRIZADO EN TREGLASBPMID", new Object[]{ pRule});
			// A null subrogado counts as "0", and only then is _AUT_ESTADO cleared before
			// evaluation; otherwise the rule sees the state already on the message.
			String subrogado = (rbpm.getSubrogado()==null ? "0" : rbpm.getSubrogado());
                TorravioLogger.getLogger().debug("SUBROGADO"+subrogado+"resultadoif"+"0".equals(subrogado));
                if("0".equals(subrogado))
                    pDetail.findFieldByNameCreate("_AUT_ESTADO").setValue(null);
                this.evalRule((Integer)BeanManager.convertObject(pRule, Integer.class), pDetail);

		String usernotify = pDetail.findFieldByNameCreate("_USER_NOTIFY")
				.getStringValue();
		// When the rule leaves no notify user, the requesting user is notified.
		usernotify = (usernotify == null ? pDetail.getUser() : usernotify);
		pDetail.findFieldByNameCreate("_USER_NOTIFY").setValue(usernotify);
                // Both results are copied as strings to the request's origin message.
                RequestData.getOrigin().findFieldByNameCreate("_AUT_ESTADO").setValue(pDetail.findFieldByNameCreate("_AUT_ESTADO").getStringValue());
                RequestData.getOrigin().findFieldByNameCreate("_USER_NOTIFY").setValue(pDetail.findFieldByNameCreate("_USER_NOTIFY").getStringValue());

		return pDetail;
	}

        public void evalRule(Integer pRule,Detail pDetail) throws Exception{
            RuleHelper.getInstance().executeRuleToDetail(pRule, pDetail,false, false );
        }

	protected Clob getDrl(Integer bpmRule) throws Exception {
            // Keyed by rule number and the default expiry timestamp, so only the definition stored
            // with that timestamp is found.
            TrulesbpmdefinitionsKey key = new TrulesbpmdefinitionsKey(bpmRule,
                            ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
            Trulesbpmdefinitions rule = Helper.getSession().get(
                                Trulesbpmdefinitions.class, key);
            if (rule == null)
                    throw new TorravioException("BPM-02",
                                    "SIN ARCHIVO DE DEFINICION PARA LA REGLA {0}",
                                    new Object[] { bpmRule });

            return rule.getPseudocodigo();
	}

	public String findDrl(Integer bpmRule) throws Exception {
            String hql = " from com.torravio.hb.persistence.rule.Trulesbpmdefinitions tr "
                            + " where tr.pk.creglabpm= :rule "
                            + " and tr.pk.fhasta= :expireDate ";

            UtilHB util = new UtilHB(hql);
            util.setInteger("rule", bpmRule);
            util.setTimestamp("expireDate",
                            ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);

            ScrollableResults rst = null;
            String data = "";
            try {
                    rst = util.getScroll();
                    // If several rows match, the last one read wins.
                    while (rst.next()) {
                            Trulesbpmdefinitions definition = (Trulesbpmdefinitions) rst.get(0);
                            Clob clob = definition.getPseudocodigo();
                            data = BeanManager.readClob(clob);
                    }
            } finally {

                    // The scroll is closed even when reading a definition fails.
                    if (rst != null)
                            rst.close();
            }

            // An empty string means that no row matched or that the definition text was empty, and
            // both cases raise BPM-02.
            if ("".equals(data)) {
                    throw new TorravioException("BPM-02",
                                    "SIN ARCHIVO DE DEFINICION PARA LA REGLA {0}",
                                    new Object[] { bpmRule });
            }

            return data;

	}

}
