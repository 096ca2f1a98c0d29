package com.torravio.bpm.query.mail;

public class DebitNoteOverdraftingCheckingAccountMail extends AbstractMailTemplate{

    public String getMessage() throws Exception{
        return setDataInHTMLTable("CODIGO CLIENTE|" + detail.findFieldByNameCreate("CPERSONA_CLIENTE").getValue(),
                            "TIPO IDENTIFICACION|" + detail.findFieldByNameCreate("TIPO_IDENTIFICACION").getValue(),
                          "IDENTIFICACION|" + detail.findFieldByNameCreate("IDENTIFICACION").getValue(),
                          "NOMBRE|" + detail.findFieldByNameCreate("APELLIDOS").getValue() + " " + detail.findFieldByNameCreate("NOMBRES").getValue(),
                          "SALDO CUENTA|" + detail.findFieldByNameCreate("SALDO_CUENTA").getValue(),
                          "MONTO|" + detail.findFieldByNameCreate("MONTO").getValue()); 
    }    
}
