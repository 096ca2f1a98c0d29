package com.torravio.bpm.query.mail;

public class DataVerigyingMail extends AbstractMailTemplate{

    public String getMessage() throws Exception{
        return setDataInHTMLTable("NUMERO SOLICITUD|" + detail.findFieldByNameCreate("CSOLICITUD").getValue(),
                          "TIPO IDENTIFICACION|" + detail.findFieldByNameCreate("TIPO_IDENTIFICACION").getValue(),
                          "IDENTIFICACION|" + detail.findFieldByNameCreate("IDENTIFICACION").getValue(),
				          "NOMBRE|" + detail.findFieldByNameCreate("APELLIDOS").getValue() + " " + detail.findFieldByNameCreate("NOMBRES").getValue(),
				          "PRODUCTO|" + detail.findFieldByNameCreate("PRODUCTO").getValue(),
                          "GRUPO PRODUCTO|" + detail.findFieldByNameCreate("GRUPOPRODUCTO").getValue());
     }
}
