/*
 * Data section for a debit note mail on an overdrawn checking account: client code,
 * identification, full name, account balance and amount from the detail.
 */
package com.torravio.bpm.query.mail;

public class DebitNoteOverdraftingCheckingAccountMail extends AbstractMailTemplate{

    /**
     * Each value is HTML-escaped here because setDataInHTMLTable writes values as given; the
     * NOMBRE row joins APELLIDOS and NOMBRES with a space.
     */
    public String getMessage() throws Exception{
        return setDataInHTMLTable("CODIGO CLIENTE|" + escapeHtml(detail.findFieldByNameCreate("CPERSONA_CLIENTE").getValue()),
                            "TIPO IDENTIFICACION|" + escapeHtml(detail.findFieldByNameCreate("TIPO_IDENTIFICACION").getValue()),
                          "IDENTIFICACION|" + escapeHtml(detail.findFieldByNameCreate("IDENTIFICACION").getValue()),
                          "NOMBRE|" + escapeHtml(detail.findFieldByNameCreate("APELLIDOS").getValue()) + " " + escapeHtml(detail.findFieldByNameCreate("NOMBRES").getValue()),
                          "SALDO CUENTA|" + escapeHtml(detail.findFieldByNameCreate("SALDO_CUENTA").getValue()),
                          "MONTO|" + escapeHtml(detail.findFieldByNameCreate("MONTO").getValue())); 
    }    
}
