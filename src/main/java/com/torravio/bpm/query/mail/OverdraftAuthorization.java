/*
 * Data section for an overdraft authorization mail, with the same seven rows as the hired
 * overdraft mail: client code, identification, full name, source and destination accounts, and
 * amount.
 */
package com.torravio.bpm.query.mail;

public class OverdraftAuthorization extends AbstractMailTemplate{

    /**
     * Each detail value is HTML-escaped here because setDataInHTMLTable writes labels and values
     * unescaped.
     */
    public String getMessage() throws Exception{
        return setDataInHTMLTable("CODIGO CLIENTE|" + escapeHtml(detail.findFieldByNameCreate("CPERSONA_CLIENTE").getValue()),
                          "TIPO IDENTIFICACION|" + escapeHtml(detail.findFieldByNameCreate("TIPO_IDENTIFICACION").getValue()),
                          "IDENTIFICACION|" + escapeHtml(detail.findFieldByNameCreate("IDENTIFICACION").getValue()),
                          "NOMBRE|" + escapeHtml(detail.findFieldByNameCreate("APELLIDOS").getValue()) + " " + escapeHtml(detail.findFieldByNameCreate("NOMBRES").getValue()),
                          "CUENTA ORIGEN|" + escapeHtml(detail.findFieldByNameCreate("CUENTA_ORIGEN").getValue()),
                          "CUENTA DESTINO|" + escapeHtml(detail.findFieldByNameCreate("CUENTA_DESTINO").getValue()),
                          "MONTO|" + escapeHtml(detail.findFieldByNameCreate("MONTO").getValue()));
     }
}
