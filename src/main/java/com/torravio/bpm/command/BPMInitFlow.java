/*
 * Starts a BPM process instance from a Detail and records it. executeNormal stamps an origin time
 * and copies financial-request items into plain fields. It passes three clones of the detail and
 * an "autorizado" flag as process variables and starts the process named by _FLOWNAME. When a pid
 * comes back, it is written into the stored details and the caller's detail. registerFlow then
 * saves a Tflowinstance row and moves TAUTORIZACIONFLUJO rows from the message id to the pid. The
 * detail field holds the current result, which manageEnd may replace.
 */
package com.torravio.bpm.command;

import com.torravio.bpm.client.BPMProcessor;
import com.torravio.common.ApplicationDates;
import com.torravio.common.Helper;
import com.torravio.common.logger.TorravioLogger;
import com.torravio.dto.financial.FinancialRequest;
import com.torravio.dto.financial.ItemRequest;
import com.torravio.dto.management.Detail;
import com.torravio.hb.persistence.gene.Tflowinstance;
import com.torravio.processor.maintenance.MaintenanceCommand;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.hibernate.SQLQuery;
import org.hibernate.Session;

/**
 * Inicializa un flujo BPM
 * <b>Parameters:</b> Identificador de flujo
 */
public class BPMInitFlow extends MaintenanceCommand {

	/**
	 * Name of both the process variable and the detail field that carry the process instance id.
	 */
	public static final String BPM_INSTANCE = "BPMInstanceName";

	/**
	 * Key of the process variable holding the detail clone that registerFlow reads back.
	 */
	public static final String DETAIL = "detail";
	
	private static final long serialVersionUID = 1L;

	/**
	 * Set at the start of executeNormal and possibly replaced by manageEnd, so the returned detail
	 * can differ from the one passed in.
	 */
	private Detail detail;
	
	/**
	 * Reads only the first two items. The first gives MONTO and CUENTA_ORIGEN, and a second, if
	 * present, gives CUENTA_DESTINO; further items are ignored. items.next() needs at least one
	 * item. A CC field is copied into NOMBRES, with APELLIDOS left empty.
	 */
	private void manageFields(Detail pDetail) throws Exception{
		FinancialRequest fr = pDetail.toFinancialRequest();
		Iterator<ItemRequest> items = fr.getItems().iterator();
		ItemRequest ireq = items.next();
		if(pDetail.findFieldByName("CC")!=null){
			pDetail.findFieldByNameCreate("NOMBRES").setValue(pDetail.findFieldByName("CC").getValue());
			pDetail.findFieldByNameCreate("APELLIDOS").setValue("");
		}
		pDetail.findFieldByNameCreate("MONTO").setValue(ireq.getAmount());
		pDetail.findFieldByNameCreate("CUENTA_ORIGEN").setValue(ireq.getAccount());
		if(items.hasNext()){
			ItemRequest ireq1 = items.next();
			pDetail.findFieldByNameCreate("CUENTA_DESTINO").setValue(ireq1.getAccount());
		}
	}
	
	/**
	 * En finalizar el llamado normal del comando se inicia el flujo
	 */
	public Detail executeNormal(Detail pDetail) throws Exception {
		detail = pDetail;
		TorravioLogger.getLogger().debug("Antes de Detail ");
		TorravioLogger.getLogger().debug(detail.toErrorXml());
		Map<String, Object> parameters = new HashMap<String, Object>();
		detail.findFieldByNameCreate("_ORIGIN_TIME").setValue(ApplicationDates.getDBTimestamp());
		if(pDetail.hasFinancialRequest()){
			manageFields(pDetail);
		}
		// Three separate clones are stored under three keys; they are taken after the origin time
		// and financial fields are set, so all of them carry those fields.
		parameters.put(DETAIL, detail.cloneMe());
		parameters.put("autorizado", "false");
		parameters.put("det", detail.cloneMe());
		parameters.put("origin", detail.cloneMe());

		TorravioLogger.getLogger().debug("Creando el flujo " + getParameter()
				+ "...");
		
		BPMProcessor client = BPMProcessor.startProcessInstanceByKey(pDetail.findFieldByNameCreate("_FLOWNAME").getStringValue(), parameters);

		String pid = client.getPid();
		TorravioLogger.getLogger().debug(
				"Flujo " + pid + " creado satisfactoriamente");
		// Without a pid, nothing is stamped or registered and the detail is returned as it is.
		if (pid != null) {
			// Failures while stamping the pid into the stored variables are logged and do not stop
			// registration.
			try {
				client.setVariable(BPM_INSTANCE, pid);	
				Detail det = (Detail) client.getVariable("det");
				TorravioLogger.getLogger().debug("InitFlow Message: " + det.toErrorXml());
				if(det!=null){
					det.findFieldByNameCreate(BPM_INSTANCE).setValue(pid);
					client.setVariable("det", det);	
				}
				det = (Detail) client.getVariable("origin");
				if(det!=null){
					det.findFieldByNameCreate(BPM_INSTANCE).setValue(pid);
					client.setVariable("origin", det);
				}
				det = (Detail) client.getVariable("detail");
				if(det!=null){
					det.findFieldByNameCreate(BPM_INSTANCE).setValue(pid);
					client.setVariable("detail", det);
				}
			} catch (Exception e) {
				TorravioLogger.getLogger().error(e, e);
			}
			
			// Runs after the variables are updated, so the detail that registerFlow reads back
			// already carries the pid.
			registerFlow(detail, pid);
		}
		TorravioLogger.getLogger().debug(pDetail.toErrorXml());
		return detail;
	}

	/**
	 * When the process detail has _BPMEND equal to "1", it becomes the result of executeNormal but
	 * keeps the original message id; otherwise the current detail stays.
	 */
	private void manageEnd(Detail d) throws Exception {
		if(d!=null){
			String end = d.findFieldByNameCreate("_BPMEND").getStringValue();
			if(end!= null && end.compareTo("1")==0){
				d.setMessageId(detail.getMessageId());
				this.detail = d;
			}
		}
	}


	/**
	 * The row is keyed by the message id, with state "1" if the process has ended and "0"
	 * otherwise. Each state gets a leading bar: for states A and B the loop gives "|A" then
	 * "|A|B", and with none the activity is "". Without a key, the thread name becomes both the
	 * row key and the detail's message id.
	 */
	private Tflowinstance createInstance(String pid, Detail pDetail, BPMProcessor client) throws Exception {
		Tflowinstance fi = new Tflowinstance(pDetail.getMessageId(), pid, client.getProcessInstance().isEnded()?"1":"0");
		List<String> states = client.findActualStates();
		String actual="";
		boolean first=true;
		for(String state: states){
			actual = (first?"|":actual + "|") + state;
			TorravioLogger.getLogger().debug("Estado actual --> "+actual);
			first=false;
		}
		fi.setActividadactual(actual);
		if(fi.getPk()==null){
			fi.setPk(Thread.currentThread().getName());
			pDetail.setMessageId(Thread.currentThread().getName());
		}
		TorravioLogger.getLogger().debug(pDetail.toErrorXml());
		TorravioLogger.getLogger().debug(fi);
		return fi;
	}
	/**
	 * Flushes pending work first, stamps the pid, and returns quietly if the client cannot be
	 * built or the row cannot be saved. The authorization update uses the message id that
	 * createInstance may have replaced.
	 */
	private void registerFlow(Detail pDetail, String pid) throws Exception {
		Session	s = Helper.getSession();
		Helper.flushTransaction();
		//Se agrega al detail el codigo del BPM
		pDetail.findFieldByNameCreate(BPM_INSTANCE).setValue(pid);
		BPMProcessor client = null;
		try{
			client = new BPMProcessor(pid);
		}catch (Exception ex) {
			TorravioLogger.getLogger().error("Error al instanciar el cliente BPM",ex);
			return;
		}
		if (client.getPid() != null) {
			Detail d = (Detail) client.getVariable(DETAIL);
			manageEnd(d);
			try {
				Tflowinstance fi = createInstance(pid, pDetail, client);
				s.saveOrUpdate(fi);
				TorravioLogger.getLogger().debug("Flujo guardado exitaosamente en TINSTANCIAFLUJO" + fi);
			} catch (Exception e) {
				TorravioLogger.getLogger().error("Erro al intentar guardar el flujo en TINSTANCIAFLUJO", e);
				return;
			}
			// Rows whose nombreinstancia holds the message id get the pid instead; the update
			// count is only logged.
			String sql="update TAUTORIZACIONFLUJO set nombreinstancia=:flow where nombreinstancia=:msg";
			SQLQuery q = s.createSQLQuery(sql);
			q.setString("flow", pid);
			q.setString("msg", pDetail.getMessageId());
			TorravioLogger.getLogger().debug("Autorizaciones actualizadas "+ pDetail.getMessageId()+":"+pid+"----"+q.executeUpdate());
		}
	}


	@Override
	public Detail executeReverse(Detail pDetail) throws Exception {
		return pDetail;
	}

}
