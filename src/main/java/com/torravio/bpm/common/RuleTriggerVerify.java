/*
 * Runs a BPM authorization rule against a request Detail and then decides who is notified.
 * executeRule gets the rule id from validateRule, which swaps a negative id for the substitute
 * rule, and evaluates it through RuleHelper. When the rule sets a notified user or a status, it
 * may also run the company's default mailbox rule, record the user in _AUTH_HISTORY and copy
 * status and user to the origin request. getParameterValue supplies the company numbers both
 * fallbacks use, and getDrl and findDrl read a rule's stored definition.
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
import com.torravio.hb.persistence.gene.Tsystemparametercompany;
import com.torravio.hb.persistence.gene.TsystemparametercompanyKey;
import com.torravio.hb.persistence.rule.Trulesbpmdefinitions;
import com.torravio.hb.persistence.rule.TrulesbpmdefinitionsKey;
import com.torravio.hb.persistence.rule.Trulesbpmid;
import com.torravio.hb.persistence.safe.Tuser;
import com.torravio.hb.persistence.safe.TuserKey;
import com.torravio.drools.RuleHelper;

import java.sql.Clob;

import net.sf.json.JSONObject;
import net.sf.json.JSONSerializer;

import org.hibernate.ScrollableResults;

public class RuleTriggerVerify {

	/**
	 * Returns pRule unchanged unless it converts to a negative integer. In that case the
	 * substitute comes from the _AUT_SUBROGADO field, or from the DEFAULT_SUBROGADO company
	 * parameter when that field is null, so "-1" with no _AUT_SUBROGADO yields the parameter's
	 * number. A null rule throws BPM-03.
	 */
	private Object validateRule(Detail pDetail,String pRule)throws Exception
	{
		
		Object ruleBpm = pRule;
		if (ruleBpm == null){
			throw new TorravioException("BPM-03","SE ESPERABA UNA DEFINICION DE REGLA ",new Object[]{});
		}
		if  ( ( (Integer) BeanManager.convertObject(ruleBpm, Integer.class)) < 0 ) {
			ruleBpm = pDetail. findFieldByNameCreate("_AUT_SUBROGADO").getValue();
			if (ruleBpm==null)//es nulo, se toma el parametro DEFAULT_SUBROGADO
			ruleBpm = getParameterValue(pDetail.getCompany(),"DEFAULT_SUBROGADO");
		}
		return ruleBpm;
	}
	
	/**
	 * Adds the notified user to the JSON object in _AUTH_HISTORY with count 1, only on first
	 * notification. For example, "{}" with user U1 becomes {"U1":1}, and a user already present
	 * keeps their value. Missing history starts as an empty object, and the field is always
	 * written back as the map (JSONObject) that its readers cast it to.
	 */
	private void timeoutHistory(final Detail pDetail) throws Exception {
		String dataToJSON;
		JSONObject jsonHistoryTree;
		final int count = 1;

		dataToJSON = pDetail.findFieldByNameCreate("_AUTH_HISTORY").getStringValue();
		final String userNotify = pDetail.findFieldByNameCreate("_USER_NOTIFY").getStringValue();
		
		jsonHistoryTree = new JSONObject();

		if (dataToJSON!=null) 
			jsonHistoryTree = (JSONObject) JSONSerializer.toJSON(dataToJSON);
		
		
		if (userNotify!=null&&jsonHistoryTree.get(userNotify)==null)
		{
			jsonHistoryTree.put(userNotify, count);
		}
		pDetail.findFieldByNameCreate("_AUTH_HISTORY").setValue(jsonHistoryTree);
	}
	
	
	 
	public Detail executeRule(Detail pDetail,String pRule)throws Exception
	{ 
		TorravioLogger.getLogger().debug("Regla a evaluar --> " + pRule);
		Object ruleBpm = validateRule(pDetail, pRule);
		//verificando si el usuario creador tiene atribuciones para autorizar
		boolean endOK = false;
		// The value is converted to Integer again because it may have come from a field; an id
		// with no Trulesbpmid row throws BPM=009.
		Trulesbpmid rbpm = (Trulesbpmid) Helper.getBean(Trulesbpmid.class, ((Integer) BeanManager.convertObject(ruleBpm, Integer.class)).intValue());
		if (rbpm == null)
			throw new TorravioException("BPM=009", "LA REGLA {0} NO ESTA PARAMETRIZADO EN TREGLASBPMID", new Object[]{ ruleBpm});
		// A subrogado flag of "0" clears the status before evaluation, so the check below sees
		// only a status this rule sets.
		if ("0".equals(rbpm.getSubrogado()))
			pDetail.findFieldByNameCreate("_AUT_ESTADO").setValue(null);
		
		

		evalRule( (Integer) BeanManager.convertObject(ruleBpm, Integer.class), pDetail);
		endOK = true;
		// If the rule set neither a notified user nor a status, the detail is returned without
		// touching the history or the origin request.
		if (pDetail.findFieldByNameCreate("_USER_NOTIFY").getValue() == null &&
			pDetail.findFieldByNameCreate("_AUT_ESTADO").getValue() == null) {
			return pDetail;
		}
		if (pDetail.findFieldByNameCreate("_USER_NOTIFY").getValue() != null &&
			pDetail.findFieldByNameCreate("_USER_NOTIFY").getStringValue().compareTo(pDetail.getUser()) != 0) {
		}
		boolean validateUser  = true;
		//Verifica si el usuario existe y esta activo
		String user = pDetail.findFieldByNameCreate("_USER_NOTIFY").getStringValue();
		// A null notified user becomes "" so verifyUser and the compareTo calls below get a
		// non-null string.
		user = user==null ? "":user;
		boolean resultado = verifyUser(user);
		if(resultado) 
			validateUser  = resultado;
		if (validateUser) {
			String val = pDetail.findFieldByNameCreate("_AUT_ESTADO").getStringValue();
			val= val==null ? "": val;
			// endOK is already true here, so this reduces to a status other than "NOTIFICAR" and a
			// notified user equal to the detail's user. A true verifyUser result then overrides it
			// to true, so the default mailbox rule also runs for a missing or inactive notified
			// user.
			validateUser = !("NOTIFICAR".compareTo(val) == 0) && ((!endOK) || (user.compareTo(pDetail.getUser()) == 0));
			if(resultado) 
                validateUser  = resultado;
			if (validateUser) {
				evalRule(getParameterValue(pDetail.getCompany(),"BUZON_DEFAULT"), pDetail);
			}
		}
		
		//registrar el usuario notificado en el historial
		timeoutHistory(pDetail);
		
		// propagar el estado y el usuario notificado a la solicitud origen
		if (RequestData.getOrigin()!=null)
		{
 			RequestData.getOrigin().findFieldByNameCreate("_AUT_ESTADO").setValue(pDetail.findFieldByNameCreate("_AUT_ESTADO").getStringValue());
			RequestData.getOrigin().findFieldByNameCreate("_USER_NOTIFY").setValue(pDetail.findFieldByNameCreate("_USER_NOTIFY").getStringValue());
		}
		return pDetail;
	}
	/**
	 * Returns true when no user row exists for this id at the default expiry timestamp, or when
	 * its status is anything but "ACT"; it returns false only for an active user.
	 */
	public boolean verifyUser(String user) throws Exception {
		
			TuserKey uid = new TuserKey(user, ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
			Tuser us = (Tuser) Helper.getBean(Tuser.class, uid);
			if (us == null) {
				return true;
			} else {
				if (!us.getCestatususuario().equals("ACT")) {
					return true;
				}
			}
			return false;

	}

	/**
	 * Keys the lookup by company, name and the default expiry timestamp and returns the numeric
	 * value as an Integer; a missing row throws GEN666 naming the parameter.
	 */
	public Integer getParameterValue(Integer pCompany,String pName)throws Exception
	{
		
		TsystemparametercompanyKey tspck = new TsystemparametercompanyKey( pCompany, pName, ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP );
		Tsystemparametercompany tspc = (Tsystemparametercompany) Helper.getBean( Tsystemparametercompany.class, tspck );
		if ( tspc == null ) {
			throw new TorravioException( "GEN666",
										"NO SE ENCUENTRA PARAMETRIZADO {0} EN LA BASE DE DATOS",
										new Object[]{ pName } );
		}
		return (Integer)BeanManager.convertObject(tspc.getValornumerico(), Integer.class);
		

	}
	
	public void evalRule(Integer pRule, Detail pDetail) throws Exception {
		RuleHelper.getInstance().executeRuleToDetail(pRule, pDetail, false, false);
	}
 
	/**
	 * Loads the definition row straight from the session and returns its pseudocode Clob; a
	 * missing row throws BPM-02.
	 */
	protected Clob getDrl(Integer bpmRule) throws Exception {
		TrulesbpmdefinitionsKey key = new TrulesbpmdefinitionsKey(bpmRule,
				ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
		Trulesbpmdefinitions rule = Helper.getSession().get(
				Trulesbpmdefinitions.class, key);
		if (rule == null) {
			throw new TorravioException(
					"BPM-02",
					"SIN ARCHIVO DE DEFINICION PARA LA REGLA {0}",
					new Object[] { bpmRule });
		} else {
			return rule.getPseudocodigo();
		}
	}
	

	
	

	/**
	 * Reads each matching definition's Clob into a string and keeps the last one. The scroll is
	 * closed in finally even when reading fails, and no row or an empty text throws BPM-02.
	 */
	public String findDrl(Integer bpmRule) throws Exception {
		
		
		String hql = " from com.torravio.hb.persistence.rule.Trulesbpmdefinitions tr " +
				" where tr.pk.creglabpm= :rule " +
				" and tr.pk.fhasta= :expireDate ";
		
		
		UtilHB util =new UtilHB(hql);
		util.setInteger("rule", bpmRule);
		util.setTimestamp("expireDate", ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
		ScrollableResults  rst  = null;
		String data ="";
		try {
			rst = util.getScroll();
			while (rst.next()) {
				Trulesbpmdefinitions definition = (Trulesbpmdefinitions) rst.get(0);
				Clob clob = definition.getPseudocodigo();
				
				data = BeanManager.readClob(clob);
			}
		}
		 finally {
			 
			 if (rst!=null)
				 rst.close();
		}

		if ("".equals(data)) {
			throw new TorravioException(
					"BPM-02",
					"SIN ARCHIVO DE DEFINICION PARA LA REGLA {0}",
					new Object[] { bpmRule });
		} else {
			return data;
		}
		
		
	}

}
