/*
 * Evaluates BPM rules against a Detail and caches the compiled rule managers by rule number.
 * executeRuleToDetail reads a rule's DRL once through FITHelper.findDrl and keeps the text in one
 * cache. It keeps the compiled manager in one of two caches chosen by evaluation mode, so later
 * calls skip both the read and the compile. updateRule replaces a rule's stored DRL with text
 * built from a spreadsheet but leaves the caches as they are. Running code keeps the old rule
 * until a refresh call or clean empties them.
 */
package com.torravio.drools;

import com.torravio.common.ApplicationDates;
import com.torravio.common.BeanManager;
import com.torravio.common.Helper;
import com.torravio.common.exception.TorravioException;
import com.torravio.hb.persistence.rule.Trulesbpmdefinitions;
import com.torravio.hb.persistence.rule.TrulesbpmdefinitionsKey;

import com.torravio.dto.management.Detail;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.sql.Clob;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class RuleHelper {

    /**
     * Shared instance that owns the caches; getInstance creates it lazily under the class lock.
     */
    private static RuleHelper instance = null;

    /**
     * Caches by rule number: the DRL text read (mTrulesData), the rules compiled from it
     * (mTrules), and the rules compiled for sequential evaluation (mTrulesSequences).
     */
    private final Map<String, Map<Integer, Object>> caches = new ConcurrentHashMap<String, Map<Integer, Object>>();

    private RuleHelper () {
        super();
    }

    public static RuleHelper getInstance () {
        synchronized (RuleHelper.class) {
            if (instance == null) {
                instance = new RuleHelper();
            }
        }
        return instance;
    }

    /**
     * Requires a current definition row for the rule number, else it throws RUL-0001. The
     * converted text replaces the stored CLOB.
     */
    public void updateRule (Integer pCreglabpm, InputStream pFile) throws Exception {
        TrulesbpmdefinitionsKey k = new TrulesbpmdefinitionsKey(pCreglabpm, ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
        Trulesbpmdefinitions p = (Trulesbpmdefinitions) Helper.getBean(Trulesbpmdefinitions.class, k);
        if (p == null) {
            throw new TorravioException("RUL-0001", "REGLA {0} NO ENCONTRADA", new Object[]{pCreglabpm});
        }
        String drl = RuleManager.xlsToRule(pFile);
        p.setPseudocodigo((Clob) BeanManager.convertObject(drl, Clob.class));
        Helper.update(p);
    }

    /**
     * Evaluates the current DRL of the BPM rule on the detail. pSequential evaluates it in sequential
     * mode; pRefresh reads the rule again instead of using the caches.
     */
    public void executeRuleToDetail (Integer pRule, Detail pDetail, boolean pSequential, boolean pRefresh) throws Exception {
        // The text cache is shared by both modes, but each mode keeps its own compiled manager.
        Map<Integer, Object> rules = cache(pSequential ? "mTrulesSequences" : "mTrules");
        // A refresh drops both the compiled manager and the cached text, so the rule is read and
        // compiled again from the database.
        if (pRefresh) {
            rules.remove(pRule);
            cache("mTrulesData").remove(pRule);
        }
        RuleManager manager = (RuleManager) rules.get(pRule);
        // The check and the put are separate steps, so concurrent first calls may each compile the
        // rule; the last put is the one kept.
        if (manager == null) {
            String drl = (String) cache("mTrulesData").get(pRule);
            if (drl == null) {
                drl = FITHelper.findDrl(pRule);
                cache("mTrulesData").put(pRule, drl);
            }
            manager = new RuleManager(new ByteArrayInputStream(drl.getBytes()), RuleTypes.DRL, pSequential);
            rules.put(pRule, manager);
        }
        manager.evalRules(pDetail);
    }

    /**
     * Empties the named cache.
     */
    public void clean (String pName) {
        // Only mTrulesData, mTrules and mTrulesSequences are read by executeRuleToDetail. Any
        // other name just creates and clears an unused map.
        cache(pName).clear();
    }

    private Map<Integer, Object> cache (String pName) {
        // Creates a named cache on first use, so callers never get null.
        return caches.computeIfAbsent(pName, k -> new ConcurrentHashMap<Integer, Object>());
    }
}
