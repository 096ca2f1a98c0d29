/*
 * Stores BPM rule templates sent in a maintenance request. For each row of TREGLASBPMDEFINICION
 * whose PLANTILLA or PLANTILLACONDATOS changed, executeNormal turns both values into bytes through
 * verifyNull and getRulBytes, builds rule text from the data template with getRule, and passes
 * everything to saveUpdate. saveUpdate writes a Trulesbpmdefinitions entity keyed by CREGLABPM and
 * the default expiry timestamp, and creates that entity when it is absent. setValues needs an open
 * Hibernate session, because it builds the blobs through that session's LobCreator.
 */
package com.torravio.drools;

import com.torravio.common.ApplicationDates;
import com.torravio.common.BeanManager;
import com.torravio.common.Clonador;
import com.torravio.common.Helper;
import com.torravio.common.dtoutils.RecordUtil;
import com.torravio.common.logger.TorravioLogger;
import com.torravio.dto.management.Detail;
import com.torravio.dto.management.Record;
import com.torravio.dto.management.Table;
import com.torravio.hb.persistence.rule.Trulesbpmdefinitions;
import com.torravio.hb.persistence.rule.TrulesbpmdefinitionsKey;
import com.torravio.processor.maintenance.MaintenanceCommand;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.sql.Clob;
import java.util.Objects;

import org.apache.commons.codec.binary.Base64;
import org.hibernate.Hibernate;

public class RuleMaintenance extends MaintenanceCommand {
    
    @Override
    public Detail executeNormal(Detail detail) throws Exception {
        Table tbl = detail.findTableByName("TREGLASBPMDEFINICION");
        
        for (Record record : tbl.getRecords()) {

            Object template = record.findFieldByName("PLANTILLA").getValue();
            Object templateData = record.findFieldByName("PLANTILLACONDATOS").getValue();
            Object templateOld = record.findFieldByName("PLANTILLA").getOldValue();
            Object templateDataOld = record.findFieldByName("PLANTILLACONDATOS").getOldValue();
            // Records whose templates did not change are skipped
            if (Objects.equals(template, templateOld) && Objects.equals(templateData, templateDataOld)) {
                continue;
            }
            
            // saveUpdate receives this copy, not the record that stays in the returned detail.
            Record clonedRecord = (Record) Clonador.clonar(record);
            byte[] ruleEmpty = verifyNull(template);
            TorravioLogger.getLogger().warn("OBJ1" + templateData);
            byte[] ruleData = verifyNull(templateData);
            TorravioLogger.getLogger().warn("OBJ1" + ruleData);
            // Rule text is built only from the template with data; the plain template is stored
            // without producing any.
            Object result = (ruleData != null) ? this.getRule(ruleData) : null;
            this.saveUpdate(clonedRecord, ruleEmpty, ruleData, result);
        }
        return detail;
    }
    
    /**
     * Turns a field value into bytes, or returns null when it is treated as empty. A byte array
     * needs a length of 2 or more, so a 1-byte array gives null. Any String counts as present and
     * is Base64-decoded. Other types give null.
     */
    public byte[] verifyNull(Object objeto) throws Exception {
        byte[] ruleBytes = null;
        Integer size = 0;
        if (objeto instanceof byte[]) {
            size = ((byte[]) objeto).length;
        } else if (objeto instanceof String) {
            size = objeto != null ? 2 : 0;
        }
        
        if (size > 1) {
            TorravioLogger.getLogger().warn("ZICE" + size);
            ruleBytes = getRulBytes(objeto);
        }
        
        return ruleBytes;
    }
    
    public void saveUpdate(Record record, byte[] rulEmpty, byte[] ruleData, Object pResult) throws Exception {
        Clob pPseudocode = (Clob) BeanManager.convertObject(pResult, Clob.class);
        Integer ruleDefId = record.findFieldByName("CREGLABPM").getIntegerValue();
        // The expiry part of the key is always the default expiry timestamp, so each CREGLABPM
        // maps to exactly one current definition.
        TrulesbpmdefinitionsKey trulesDefid = new TrulesbpmdefinitionsKey(ruleDefId, ApplicationDates.getDefaultExpiryTimestamp());
        Trulesbpmdefinitions trulesDef = (Trulesbpmdefinitions) Helper.getBean(Trulesbpmdefinitions.class, trulesDefid);
        RecordUtil recordUtil;
        if (trulesDef == null) {
            // A new definition is created with the database's current timestamp alongside the key.
            trulesDef = new Trulesbpmdefinitions(trulesDefid, ApplicationDates.getInstance().getDataBaseTimestamp());
            this.setValues(trulesDef, rulEmpty, ruleData, pPseudocode);
            recordUtil = new RecordUtil(record, trulesDef, false);
            Helper.saveOrUpdate(recordUtil.getBean());
        } else {
            this.setValues(trulesDef, rulEmpty, ruleData, pPseudocode);
            recordUtil = new RecordUtil(record, trulesDef, false);
            Helper.saveOrUpdate(recordUtil.getBean());
        }
    }
    
    public void setValues(Trulesbpmdefinitions trulesDef, byte[] rulEmpty, byte[] ruleData, Clob pPseudocode) throws Exception {
        // Each non-null byte array becomes a new Blob. Null bytes clear the stored column instead
        // of keeping its old content.
        trulesDef.setPlantilla((rulEmpty != null) ? Hibernate.getLobCreator(Helper.getSession()).createBlob(rulEmpty) : null);
        trulesDef.setPlantillacondatos((ruleData != null) ? Hibernate.getLobCreator(Helper.getSession()).createBlob(ruleData) : null);
        trulesDef.setPseudocodigo(pPseudocode);
    }
    
    public byte[] getRulBytes(Object ruleObject) throws Exception {
        byte[] ruleBytes = null;
        if (ruleObject instanceof byte[]) {
            ruleBytes = (byte[]) ruleObject;
        } else if (ruleObject instanceof String) {
            // Strings are taken as Base64 text. An empty string decodes to an empty array.
            ruleBytes = Base64.decodeBase64((String) ruleObject);
        }
        
        return ruleBytes;
    }
    
    public Object getRule(byte[] ruleData) throws Exception {
        String quotes = "\"";
        InputStream in = new ByteArrayInputStream(ruleData);
        try {            
            // RuleManager.xlsToRule reads the bytes as a spreadsheet. The stream is closed in
            // finally even when parsing fails.
            String rule = RuleManager.xlsToRule(in);
            
            // Typographic quotes are replaced by plain double quotes
            rule = rule.replaceAll("‘", quotes);
            rule = rule.replaceAll("’", quotes);
            rule = rule.replaceAll("“", quotes);
            rule = rule.replaceAll("”", quotes);
            
            return rule;
        } finally {
            in.close();
        }
    }
    
    /**
     * Returns the detail unchanged; stored definitions are not rolled back here.
     */
    public Detail executeReverse(Detail detail) throws Exception {

        return detail;
    }
}
