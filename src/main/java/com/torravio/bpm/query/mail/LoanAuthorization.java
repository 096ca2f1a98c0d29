/*
 * Builds the loan authorization mail body by passing seven "label|value" strings to the parent's
 * setDataInHTMLTable. Each value comes from a detail field and is passed through escapeHtml.
 */
package com.torravio.bpm.query.mail;

public class LoanAuthorization extends AbstractMailTemplate {

	@Override
	public String getMessage() throws Exception {

		return setDataInHTMLTable("NUMERO SOLICITUD|"+escapeHtml(detail.findFieldByNameCreate("CSOLICITUD").getValue()), 
								  "TIPO IDENTIFICACION|"+escapeHtml(detail.findFieldByNameCreate("TIPO_IDENTIFICACION").getValue()), 
								  "IDENTIFICACION|"+escapeHtml(detail.findFieldByNameCreate("IDENTIFICACION").getValue()), 
								  "NOMBRE|"+escapeHtml(detail.findFieldByNameCreate("NOMBRES").getValue()), 
								  "PRODUCTO|"+escapeHtml(detail.findFieldByNameCreate("_PRODUCTO").getValue()), 
								  "GRUPO PRODUCTO|"+escapeHtml(detail.findFieldByNameCreate("_GRUPO_PRODUCTO").getValue()), 
								  "VALOR PRESTAMO|"+escapeHtml(detail.findFieldByNameCreate("_MONTO").getValue()));
	}

}
