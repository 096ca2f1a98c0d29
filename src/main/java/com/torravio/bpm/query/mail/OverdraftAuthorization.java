package com.torravio.bpm.query.mail;

public class OverdraftAuthorization extends AbstractMailTemplate{

    public String getMessage() throws Exception{
        return setDataInHTMLTable("CODIGO CLIENTE|" + detail.findFieldByNameCreate("CPERSONA_CLIENTE").getValue(),
                          "TIPO IDENTIFICACION|" + detail.findFieldByNameCreate("TIPO_IDENTIFICACION").getValue(),
                          "IDENTIFICACION|" + detail.findFieldByNameCreate("IDENTIFICACION").getValue(),
                          "NOMBRE|" + detail.findFieldByNameCreate("APELLIDOS").getValue() + " " + detail.findFieldByNameCreate("NOMBRES").getValue(),
                          "CUENTA ORIGEN|" + detail.findFieldByNameCreate("CUENTA_ORIGEN").getValue(),
                          "CUENTA DESTINO|" + detail.findFieldByNameCreate("CUENTA_DESTINO").getValue(),
                          "MONTO|" + detail.findFieldByNameCreate("MONTO").getValue());
     }
}
