/*
 * Data section for a legal department verification mail, with the same six request rows as the
 * other request mails.
 */
package com.torravio.bpm.query.mail;

public class LegalDepartmentVerifyingMail extends AbstractMailTemplate{

    /**
     * getTemplate chooses this class when the class name is LegalDepartmentVerifyingMail, and
     * copies the detail in before this method runs.
     */
    public String getMessage() throws Exception{
        return setDataInHTMLTable("NUMERO SOLICITUD|" + escapeHtml(detail.findFieldByNameCreate("CSOLICITUD").getValue()),
                          "TIPO IDENTIFICACION|" + escapeHtml(detail.findFieldByNameCreate("TIPO_IDENTIFICACION").getValue()),
                          "IDENTIFICACION|" + escapeHtml(detail.findFieldByNameCreate("IDENTIFICACION").getValue()),
                          "NOMBRE|" + escapeHtml(detail.findFieldByNameCreate("APELLIDOS").getValue()) + " " + escapeHtml(detail.findFieldByNameCreate("NOMBRES").getValue()),
                          "PRODUCTO|" + escapeHtml(detail.findFieldByNameCreate("PRODUCTO").getValue()),
                          "GRUPO PRODUCTO|" + escapeHtml(detail.findFieldByNameCreate("GRUPOPRODUCTO").getValue())); 
    }    
}
