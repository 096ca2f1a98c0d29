package com.torravio.bpm.query.mail;

public class LoanAuthorization extends AbstractMailTemplate {

	@Override
	public String getMessage() throws Exception {

		// Each argument is a "label|value" pair. A null field value is concatenated as the text
		// "null".
		return setDataInHTMLTable("NUMERO SOLICITUD|"+detail.findFieldByNameCreate("CSOLICITUD").getValue(), 
								  "TIPO IDENTIFICACION|"+detail.findFieldByNameCreate("TIPO_IDENTIFICACION").getValue(), 
								  "IDENTIFICACION|"+detail.findFieldByNameCreate("IDENTIFICACION").getValue(), 
								  "NOMBRE|"+detail.findFieldByNameCreate("NOMBRES").getValue(), 
								  "PRODUCTO|"+detail.findFieldByNameCreate("_PRODUCTO").getValue(), 
								  "GRUPO PRODUCTO|"+detail.findFieldByNameCreate("_GRUPO_PRODUCTO").getValue(), 
								  "VALOR PRESTAMO|"+detail.findFieldByNameCreate("_MONTO").getValue());
	}

}
