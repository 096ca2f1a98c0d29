/*
 * Data section for an OFAC mail: person score, identification type and number, full name and
 * person type.
 */
package com.torravio.bpm.query.mail;

public class OFACMail extends AbstractMailTemplate{

    /**
     * The TIPO_PERSONA row keeps its underscore label; NOMBRE joins APELLIDOS and NOMBRES with a
     * space.
     */
    public String getMessage() throws Exception{
        return setDataInHTMLTable("PERSON SCORE|" + escapeHtml(detail.findFieldByNameCreate("PERSON_SCORE").getValue()),
                          "TIPO IDENTIFICACION|" + escapeHtml(detail.findFieldByNameCreate("TIPO_IDENTIFICACION").getValue()),
                          "IDENTIFICACION|" + escapeHtml(detail.findFieldByNameCreate("IDENTIFICACION").getValue()),
                          "NOMBRE|" + escapeHtml(detail.findFieldByNameCreate("APELLIDOS").getValue()) + " " + escapeHtml(detail.findFieldByNameCreate("NOMBRES").getValue()),
                          "TIPO_PERSONA|" + escapeHtml(detail.findFieldByNameCreate("TIPO_PERSONA").getValue())); 
    }    
}
