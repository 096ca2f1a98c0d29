/*
 * Records a user's authorization vote and then runs the parent command's executeNormal. It first
 * calls manageStatus, then loads the authorization row keyed by USUARIO and SECUENCIA, and
 * proceeds only if that row exists and has no status yet. It then locks the flow instance row
 * without waiting, stamps the instance name and status on the row and on every row sharing its
 * instance and rule, flushes, and calls the parent. A missing or already decided row, or an
 * ObjectNotFoundException from the parent, is reported as AUT001.
 */
package com.torravio.bpm.maintenance;

import com.torravio.common.ApplicationDates;
import com.torravio.common.Helper;
import com.torravio.common.exception.TorravioException;
import com.torravio.common.hb.UtilHB;
import com.torravio.common.logger.TorravioLogger;
import com.torravio.dto.management.Detail;
import com.torravio.dto.management.Record;
import com.torravio.hb.persistence.gene.Tflowauthorization;
import com.torravio.hb.persistence.gene.TflowauthorizationKey;

import java.util.List;

import org.hibernate.LockMode;
import org.hibernate.ObjectNotFoundException;
import org.hibernate.SQLQuery;

public class BpmSendMessageSaveData extends com.torravio.bpm.command.BPMSendMessageDet {

	/**
	 * Returns every authorization row of one instance under one rule, including the caller's own
	 * row.
	 */
	private static final String HQL_US = "select o from Tflowauthorization o where "
			+ "o.nombreinstancia=:inst and o.nombreregla=:reg";

	/**
	 * SQL_INIT and SQL_END are joined around a table name to count current rows of one request.
	 */
	private static final String SQL_INIT = "select count(*) from ";

	private static final String SQL_END = " where csolicitud =:sol and fhasta=:exp";

	/**
	 * The table names are padded with spaces so the concatenated SQL stays well formed.
	 */
	private static final String TORIGIN = " TSOLICITUDPARAPAGOS ";

	private static final String TEND = " TSOLICITUDPARADESEMBOLSO ";

	private static final long serialVersionUID = 1L;

	/**
	 * Actualiza el estatus del usuario en la lista de autorizadores y procesa la autorizacion @param pDetail @return
	 * @throws Exception
	 */
	@Override
	public Detail executeNormal(Detail pDetail) throws Exception {

		manageStatus(pDetail);

		String user = (String) pDetail.findFieldByName("USUARIO").getValue();
		// SECUENCIA arrives as text and must parse as a long.
		Long seq = Long.valueOf((String) pDetail.findFieldByName("SECUENCIA").getValue());

		String pid = pDetail.findFieldByNameCreate("BPMInstanceName").getStringValue();

		Tflowauthorization flow = getFlowAuthorization(user, seq);

		// A null status means the row is still undecided; a decided or missing row means the
		// authorization was reassigned.
		if ((flow != null) && (flow.getEstatus() == null)) {

			// se verifica a nivel de Hibernate si el recurso esta libre (controlar concurrencia)
			controlFlow(pid);

			// Storing the current instance name makes the rule query below match the sibling rows
			// of this instance.
			flow.setNombreinstancia(pid);
			updateFlowAuthorization(flow);

			if (flow.getNombreregla() != null) {
				// Every row of the same instance and rule gets the same status, including this row
				// a second time.
				for (Tflowauthorization fa : getUsers(flow.getNombreinstancia(), flow.getNombreregla())) {
					updateFlowAuthorization(fa);
				}

			}

			// Pending updates are flushed before the parent command runs.
			Helper.flushTransaction();

			try {
				// Only ObjectNotFoundException is translated to AUT001; other exceptions pass
				// through unchanged.
				pDetail = super.executeNormal(pDetail);
			} catch (ObjectNotFoundException e) {
				throw new TorravioException("AUT001", "LA AUTORIZACION HA SIDO REASIGNADA, POR FAVOR RECONSULTE SU"
						+ " BUZON", e);
			}

		} else {
			throw new TorravioException("AUT001", "LA AUTORIZACION HA SIDO REASIGNADA, POR FAVOR RECONSULTE SU"
					+ " BUZON");
		}

		return pDetail;

	}

	/**
	 * Verifica la concurrencia a nivel del workflow
	 * 
	 * @param pID
	 *            El PID de la instancia del workflow
	 * 
	 */
	private void controlFlow(String pID) throws Exception {
		try {
			// UPGRADE_NOWAIT asks the database for a row lock that fails at once instead of
			// waiting. Any failure becomes AUT018.
			UtilHB util = new UtilHB("from com.torravio.hb.persistence.gene.Tflowinstance o where o.nombreinstancia="
					+ ":pid", LockMode.UPGRADE_NOWAIT, "o");
			util.setString("pid", pID);
			// Esta llamada falla si el recurso esta ocupado
			util.getObject();

		} catch (Exception e) {
			throw new TorravioException("AUT018", "EL FLUJO ESTA SIENDO UTILIZADO POR FAVOR RECONSULTE", e);
		}

	}

	/**
	 * Actualizar el estatus de un usuario en la tabla de autorizacion @param flow @throws Exception
	 */
	private void updateFlowAuthorization(Tflowauthorization flow) throws Exception {
		// "OK" maps to status A; any other response maps to N.
		flow.setEstatus(response.compareTo("OK") == 0 ? "A" : "N");
		Helper.update(flow);
	}

	private Tflowauthorization getFlowAuthorization(String user, Long sequence) throws Exception {
		TflowauthorizationKey key = new TflowauthorizationKey(user, sequence);
		// Session.get returns null when no row has this user and sequence.
		return Helper.getSession().get(Tflowauthorization.class, key);
	}

	@SuppressWarnings("unchecked")
	private List<Tflowauthorization> getUsers(String instanceName, String ruleName) throws Exception {
		UtilHB util = new UtilHB();
		util.setSentence(BpmSendMessageSaveData.HQL_US);
		util.setString("inst", instanceName);
		util.setString("reg", ruleName);
		return util.getList();
	}

	private Integer getNumberOfRegisters(Double solicitudCode, String tableName) throws Exception {
		// The count is bound to the request code and the default expiry timestamp, so only current
		// rows are counted.
		SQLQuery sql = Helper.getSession().createSQLQuery(BpmSendMessageSaveData.SQL_INIT + tableName
				+ BpmSendMessageSaveData.SQL_END);
		sql.setDouble("sol", solicitudCode);
		sql.setTimestamp("exp", ApplicationDates.getDefaultExpiryTimestamp());
		return (Integer) sql.uniqueResult();
	}

	private boolean isTermFullfilled(Double solicitudCode) throws Exception {

		// Both the payments table and the disbursement table must hold at least one current row
		// for the request.
		if (this.getNumberOfRegisters(solicitudCode, BpmSendMessageSaveData.TORIGIN).intValue() < 1) {
			return false;
		}

		if (this.getNumberOfRegisters(solicitudCode, BpmSendMessageSaveData.TEND).intValue() < 1) {
			return false;
		}

		return true;

	}

	/**
	 * Applies only to subsystem 05 with transaction 2000 or 3012, and requires fund origin and
	 * payment rows for the request.
	 */
	@SuppressWarnings("unused")
	private void valTerms(Detail pDetail) throws Exception {

		String subsystem = (String) this.getFieldFromRecord(pDetail, "TSUBSISTEMATRANSACCIONES+CSUBSISTEMA");
		String transaction = (String) this.getFieldFromRecord(pDetail, "TSUBSISTEMATRANSACCIONES+CTRANSACCION");

		if ((subsystem.compareTo("05") == 0)
				&& ((transaction.compareTo("2000") == 0) || (transaction.compareTo("3012") == 0))) {

			TorravioLogger.getLogger().info("Validando que la solicitud de plazo contenga Origen de Fondos y Pagos ...");

			// The request code arrives as text and is parsed. Non-numeric text throws
			// NumberFormatException.
			Double solicitudCode = new Double((String) this.getFieldFromRecord(pDetail, "TSOLICITUD+CSOLICITUD"));
			if (solicitudCode == null) {
				throw new TorravioException("BPM-05", "SIN CODIGO DE SOLICITUD PARA VALIDACION DE DATOS");
			}

			if (!this.isTermFullfilled(solicitudCode)) {
				throw new TorravioException("BPM-TERM",
						"SIN INFORMACION DE ORIGEN DE FONDOS O PAGOS PARA ESTA SOLICITUD");
			}

		}

	}

	private Object getFieldFromRecord(Detail pDetail, String fieldName) throws Exception {
		// Fields are read from the first record of the TAUTORIZACIONFLUJO table.
		Record record = pDetail.findTableByName("TAUTORIZACIONFLUJO").getRecords().iterator().next();
		return record.findFieldByNameCreate(fieldName).getValue();

	}

}
