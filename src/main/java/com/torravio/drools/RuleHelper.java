package com.torravio.drools;

import com.torravio.common.ApplicationDates;
import com.torravio.common.BeanManager;
import com.torravio.common.Helper;
import com.torravio.common.exception.TorravioException;
import com.torravio.hb.persistence.rule.Trulesbpmdefinitions;
import com.torravio.hb.persistence.rule.TrulesbpmdefinitionsKey;

import java.io.InputStream;
import java.sql.Clob;

public final class RuleHelper {

    private static RuleHelper instance = null;

    private RuleHelper () {
        super();
    }

    /**
     * The instance is created lazily under the class lock, so concurrent callers all get the same
     * one.
     */
    public static RuleHelper getInstance () {
        synchronized (RuleHelper.class) {
            if (instance == null) {
                instance = new RuleHelper();
            }
        }
        return instance;
    }

    /**
     * Replaces the DRL of an existing current rule with one generated from a spreadsheet; findDrl
     * reads this same field.
     */
    public void updateRule (Integer pCreglabpm, InputStream pFile) throws Exception {
        TrulesbpmdefinitionsKey k = new TrulesbpmdefinitionsKey(pCreglabpm, ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
        Trulesbpmdefinitions p = (Trulesbpmdefinitions) Helper.getBean(Trulesbpmdefinitions.class, k);
        // Only the current definition is updated; a missing rule throws instead of creating one.
        if (p == null) {
            throw new TorravioException("RUL-0001", "REGLA {0} NO ENCONTRADA", new Object[]{pCreglabpm});
        }
        String drl = RuleManager.xlsToRule(pFile);
        p.setPseudocodigo((Clob) BeanManager.convertObject(drl, Clob.class));
        Helper.update(p);
    }
}
