package com.torravio.bpm.query.mail;

public class OFACMail extends AbstractMailTemplate{

    public String getMessage() throws Exception{
        return setDataInHTMLTable("PERSON SCORE|" + detail.findFieldByNameCreate("PERSON_SCORE").getValue(),
                          "TIPO IDENTIFICACION|" + detail.findFieldByNameCreate("TIPO_IDENTIFICACION").getValue(),
                          "IDENTIFICACION|" + detail.findFieldByNameCreate("IDENTIFICACION").getValue(),
                          "NOMBRE|" + detail.findFieldByNameCreate("APELLIDOS").getValue() + " " + detail.findFieldByNameCreate("NOMBRES").getValue(),
                          "TIPO_PERSONA|" + detail.findFieldByNameCreate("TIPO_PERSONA").getValue()); 
    }    
}
