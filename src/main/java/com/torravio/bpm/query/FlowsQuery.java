/*
 * Pages through open flow instances joined with their pending authorizations and message log,
 * filtered by criteria set on the TINSTANCIAFLUJO table, and then tidies the current-activity text
 * of the returned records. getStructureField reads and converts the criteria. armarSentencia
 * appends one SQL condition per non-null criterion, and the same non-null checks decide which
 * named parameters get bound, so placeholders and bindings always match. ScrollToPage fills the
 * table from the scrolled result, after which pipes in ACTIVIDADACTUAL become spaces.
 */
package com.torravio.bpm.query;

import com.torravio.common.BeanManager;
import com.torravio.common.Helper;
import com.torravio.common.dtoutils.ScrollToPage;
import com.torravio.common.logger.TorravioLogger;
import com.torravio.dto.management.Detail;
import com.torravio.dto.management.Record;
import com.torravio.dto.management.Table;
import com.torravio.processor.query.QueryCommand;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.hibernate.SQLQuery;
import org.hibernate.ScrollableResults;

/** 
 * Consulta los flujos abiertos por cada actividad. El query esta utilizando paginación.
 */

public class FlowsQuery extends QueryCommand {

	private static final long serialVersionUID = 1L;

	/**
	 * Selects only unfinished instances ('0') whose authorization has a null estatus, and a
	 * missing motivo shows as 'PROCESO FINALIZADO'. The trailing space lets conditions be appended
	 * directly.
	 */
	private static final String SQL_FLOWS = 
		"select c.freal, coalesce(b.motivo, 'PROCESO FINALIZADO'), b.cusuario_ingreso, c.cterminal, a.nombreinstancia, a.actividadactual, c.informacionadicional from tinstanciaflujo a, tautorizacionflujo b, tlogmensajes c "+
		"where c.numeromensaje = a.numeromensaje and a.nombreinstancia = b.nombreinstancia and a.finalizado = '0' and b.estatus IS NULL ";
	
	/**
	 * Groups by every selected column, which collapses identical rows, and orders by the log
	 * timestamp that paging follows.
	 */
	private static final String SQL_GROUP = 
		" group by c.freal, coalesce(b.motivo, 'PROCESO FINALIZADO'), b.cusuario_ingreso, c.cterminal, a.nombreinstancia, a.actividadactual, c.informacionadicional order by c.freal"; 
	
	private static final String CACTIVIDADACTUAL ="ACTIVIDADACTUAL";

	/**
	 * Main Query
	 */
	public Detail execute(Detail pDetail) throws Exception {
		Table structurefield = pDetail.findTableByName("TINSTANCIAFLUJO");
		
		if (structurefield != null) {
			ScrollableResults rs = getStructureField(structurefield);
			// Listed in the same order as the select columns.
			String[] pColumns = { "FREAL", "MOTIVO", "CUSUARIO_INGRESO", "CTERMINAL", "NOMBREINSTANCIA", "ACTIVIDADACTUAL", "INFORMACIONADICIONAL" };
	   	    
			new ScrollToPage(rs, structurefield, pColumns);
		}

		// The table is looked up again, and when it is absent the detail is returned unchanged.
		Table tbl = pDetail.findTableByName("TINSTANCIAFLUJO");
		if (tbl == null) {return pDetail;}
		for(Record rec: tbl.getRecords()){
			TorravioLogger.getLogger().debug("entra en el replace");
			// The value is converted to String first. A null value skips the replace but is still
			// logged.
			String actividadactual = (String) BeanManager.convertObject(rec.findFieldByName(CACTIVIDADACTUAL).getValue(), String.class);
			
			if (actividadactual != null) { 
				rec.findFieldByName(CACTIVIDADACTUAL).setValue(reemplazarCadena(actividadactual));
			}
			TorravioLogger.getLogger().debug("replace "+rec.findFieldByName(CACTIVIDADACTUAL).getValue());
		}
		
		return pDetail;
	}
/**
 * Sustituye el string
 */
	private String reemplazarCadena(final String actividadactual) {
		
		// replaceAll takes a regex, so the pipe is escaped. For example, "REVISION|APROBACION"
		// becomes "REVISION APROBACION".
		return actividadactual.replaceAll("\\|", " "); 
	}

	/**
	 * The reverse direction does nothing and returns the detail as received.
	 */
	public Detail executeReverse(Detail pDetail) throws Exception {
			return pDetail;
	}

	/**
	 * Obtiene la estructura de campo de la consulta. 
	 */
	private ScrollableResults getStructureField(final Table structurefield) throws Exception {
		String subsistema = null;
		String ctransaccion = null;
		String version = null;
		Timestamp fecha = null;
		String motivo = null;
		String campo = null;
		String usuario = null;
		String terminal = null;
		// Will hold the day after fecha, the upper bound of the date range.
		GregorianCalendar fecha2 = new GregorianCalendar();
		try {
			subsistema = (String) BeanManager.convertObject(obtainCriterionValue(structurefield, "CSUBSISTEMA"), String.class);
			ctransaccion = (String) BeanManager.convertObject(obtainCriterionValue(structurefield, "CTRANSACCION"), String.class);
			motivo = (String) BeanManager.convertObject(obtainCriterionValue(structurefield, "MOTIVO"), String.class);
			usuario = (String) BeanManager.convertObject(obtainCriterionValue(structurefield, "CUSUARIO_INGRESO"), String.class);
			fecha = (Timestamp) BeanManager.convertObject(obtainCriterionValue(structurefield, "FREAL"), Timestamp.class);
			terminal = (String) BeanManager.convertObject(obtainCriterionValue(structurefield, "CTERMINAL"), String.class);
			version = (String) BeanManager.convertObject(obtainCriterionValue(structurefield, "VERSIONTRANSACCION"), String.class);
			campo = (String) BeanManager.convertObject(obtainCriterionValue(structurefield, "INFORMACIONADICIONAL"), String.class);
		} catch (Exception e) {
			throw e;
		}
		// Builds the SQL with only the conditions whose criterion is non-null, then binds exactly
		// those names.
		SQLQuery query = Helper.createSQLQuery(armarSentencia(subsistema, ctransaccion, motivo, usuario, fecha, terminal, version, campo));
		setParameter(query, "subsistema", subsistema);
		setParameter(query, "ctransaccion", ctransaccion);
		setParameter(query, "motivo", motivo);
		setParameter(query, "campo", campo);
		setParameter(query, "usuario", usuario);
		setParameter(query, "terminal", terminal);
		setParameter(query, "version", version);

		// Both bounds go through setDate, so the range runs from fecha's day to the following day.
		if (fecha != null) {
			query.setDate("fecha", fecha);
			fecha2.setTime(fecha);
			fecha2.add(Calendar.DATE, 1);
			query.setDate("fecha1", fecha2.getTime());
		}
		query.setReadOnly(true);
		// Page numbers start at 1. For example, page 3 with 20 requested records skips 40 rows,
		// and page 1 skips none.
		if (structurefield.getPageNumber() > 1) {
			query.setFirstResult((structurefield.getPageNumber() - 1) * structurefield.getRequestedRecords());
		}
		// Fetches one row past the page size, e.g. 21 rows when 20 are requested.
		query.setMaxResults(structurefield.getRequestedRecords() + 1);
		return query.scroll();

	}
/**
 * Obtiene los datos de la seccion de Criterios  
 */
	private Object obtainCriterionValue(final Table structurefield, final String field) {
		Object value = null;
		// A criterion absent from the table yields null, which later drops its condition from the
		// SQL.
		if (structurefield.findCriterionByName(field) != null) {
			value = structurefield.findCriterionByName(field).getValue();
		}
		return value;
	}
/**
 * Agrega los parametros al sql para consultar.
 */
	private void setParameter(final SQLQuery query, final String pName, final String pValue) throws Exception {
		// Null values stay unbound, which matches armarSentencia leaving their placeholders out.
		if (pValue != null) {query.setString(pName, pValue);}
	}
/**
 * Concatena una cadena de condicion al String de la consulta sql.
 */
	private String addCondition(String sql, final String condicion, final String param) {
		if (param != null) {sql += condicion;}
		return sql;
	}
/**
 * Agrega los condiciones a cada parametro que ha ingreso.
 */
	private String armarSentencia(final String subsistema, final String ctransaccion, final String motivo, final String usuario, final Timestamp fecha, final String terminal, final String version, final String campo) {
		final String condicion = " and c.csubsistema = :subsistema ";
		final String condicion2 = " and c.ctransaccion = :ctransaccion ";
		// motivo and usuario are matched with like, so wildcards in those criterion values act as
		// patterns. The other criteria compare by equality.
		final String condicion3 = " and b.motivo like :motivo ";
		final String condicion4 = " and b.cusuario_ingreso like :usuario ";
		final String condicion5 = " and c.freal between :fecha and :fecha1 ";
		final String condicion6 = " and c.cterminal = :terminal ";
		final String condicion7 = " and c.versiontransaccion = :version ";
		final String condicion8 = " and c.informacionadicional = :campo ";

		String sql_final = SQL_FLOWS;
		sql_final = addCondition(sql_final, condicion, subsistema);
		sql_final = addCondition(sql_final, condicion2, ctransaccion);
		sql_final = addCondition(sql_final, condicion3, motivo);
		sql_final = addCondition(sql_final, condicion4, usuario);
		sql_final = addCondition(sql_final, condicion6, terminal);
		sql_final = addCondition(sql_final, condicion7, version);
		sql_final = addCondition(sql_final, condicion8, campo);
		// The date range comes after the other conditions. Because all conditions are joined with
		// and, their order does not change the filter.
		if (fecha != null) {sql_final += condicion5;}
		sql_final += SQL_GROUP;
		return sql_final;
	}
}
