/*
 * Prepares mail data for each recipient on the detail. execute collects every field whose name
 * starts with _USER_NOTIFY. For each non-empty field it resolves a person code, looks up the mail
 * address of the type given by the command parameter, and builds the message from the template
 * class named in _MESSAGE. It then writes MAIL, MESSAGE and CLASSNAME fields suffixed with that
 * field's name. When _PERSON_NOTIFY is "1", the person in CPERSONA and NOMBREPERSONA replaces each
 * user as the recipient. The detail and the template class name are instance state shared by the
 * helper methods.
 */
package com.torravio.bpm.maintenance;

import com.torravio.bpm.query.mail.AbstractMailTemplate;
import com.torravio.common.ApplicationDates;
import com.torravio.common.BeanManager;
import com.torravio.common.Helper;
import com.torravio.common.exception.TorravioException;
import com.torravio.common.hb.UtilHB;
import com.torravio.common.logger.TorravioLogger;
import com.torravio.dto.management.Detail;
import com.torravio.dto.management.Field;
import com.torravio.hb.persistence.person.Tperson;
import com.torravio.hb.persistence.person.TpersonKey;
import com.torravio.hb.persistence.safe.Tuser;
import com.torravio.hb.persistence.safe.TuserKey;
import com.torravio.processor.query.QueryCommand;

import java.util.ArrayList;
import java.util.List;

/**
 * Inicia la notificacion
 */
public class PrepareNotification extends QueryCommand {

    private static final long serialVersionUID = 1L;

    /**
     * Selects a person's current addresses of a given address type.
     */
    private static final String HQL_MAIL = "select o.direccion from Taddressperson o " +
            "where o.pk.cpersona=:cperson and o.pk.fhasta=:expDate " +
            "and o.ctipodireccion= :type";

    /**
     * Set at the start of execute and read by register for the origin fields and the outputs.
     */
    private Detail detail;

    /**
     * Set by getMessage and copied into each CLASSNAME field.
     */
    private String className;

    @Override
    public Detail execute(Detail pDetail) throws Exception {

        this.detail = pDetail;

        //Si se desea enviar el mail a la persona principal en vez del usuario
        boolean verifyPerson = pDetail.findFieldByNameCreate("_PERSON_NOTIFY") != null ?
                "1".equals(pDetail.findFieldByNameCreate("_PERSON_NOTIFY").getValue()) : false;

        // CPERSONA is converted to Integer. When not in person mode, 0 is passed along but
        // getPerson ignores it.
        Integer cpersona = verifyPerson ? ((Integer) BeanManager.convertObject(
                pDetail.findFieldByName("CPERSONA").getValue(), Integer.class)).intValue() : 0;

        String personName = verifyPerson ? (String) pDetail.findFieldByName("NOMBREPERSONA").getValue() : "";

        //Se consulta de entre todos los campos que comienzan con la cadena _USER_NOTIFY
        List<Field> users = getUsersToNotify(pDetail);

        TorravioLogger.getLogger().info("Users -------------> " + users);

        // No matching fields at all stops the command with BPM-04.
        if (users.isEmpty()) {
            throw new TorravioException("BPM-04", "SIN USUARIOS PARA ENVIO DE E-MAIL");
        }

        //Para cada usuario se consulte el codigo de la persona, la dirrecion de email
        //y se llamada al servicil que muestra el mensaje personalizado
        for (Field u : users) {
            // Null or empty user fields are skipped without error.
            if (u.getValue() != null && u.getStringValue().compareTo("") != 0) {
                this.register(u, verifyPerson, cpersona, personName);
            }
        }

        return detail;

    }

    private List<Field> getUsersToNotify(Detail pDetail) throws Exception {
        List<Field> l = new ArrayList<>();
        for (Field f : pDetail.getFields()) {
            // indexOf == 0 is a prefix test, so _USER_NOTIFY1 and _USER_NOTIFY_B both match.
            if (f.getName().indexOf("_USER_NOTIFY") == 0) {
                l.add(f);
            }
        }
        return l;
    }

    private void register(Field f, boolean verifyPerson, Integer cpersona,
                          String personName) throws Exception {

        // In person mode every field resolves to the same person and address; the field then only
        // supplies the output name suffix.
        String user = verifyPerson ? personName : (String) f.getValue();

        // An empty person name in person mode ends here with BPM-02.
        if (user != null && user.compareTo("") != 0) {

            Integer cperson = this.getPerson(user, verifyPerson, cpersona);
            String email = this.getMailAddress(cperson, user);

            // The origin user falls back to the detail's user. It is always resolved through the
            // user table, even in person mode.
            String subsystem = (String) detail.findFieldByNameCreate("_ORIGIN_SUBSYSTEM").getValue();
            String transaction = (String) detail.findFieldByNameCreate("_ORIGIN_TRANSACTION").getValue();
            String version = (String) detail.findFieldByNameCreate("_ORIGIN_VERSION").getValue();
            String user_origin = (String) detail.findFieldByNameCreate("_ORIGIN_USER").getValue();
            if (user_origin == null || user_origin.compareTo("") == 0) {
                user_origin = detail.getUser();
            }
            Integer cperson_origin = this.getPerson(user_origin, false, cpersona);
            String email_origin = this.getMailAddress(cperson_origin, user_origin);

            String message = this.getMessage(detail, user_origin, this.getLegalName(cperson_origin),
                    email_origin, subsystem, transaction, version);

            // Example: field _USER_NOTIFY1 yields MAIL_USER_NOTIFY1, MESSAGE_USER_NOTIFY1 and
            // CLASSNAME_USER_NOTIFY1.
            detail.findFieldByNameCreate("MAIL" + f.getName()).setValue(email);
            detail.findFieldByNameCreate("MESSAGE" + f.getName()).setValue(message);
            detail.findFieldByNameCreate("CLASSNAME" + f.getName()).setValue(className);

        } else {
            throw new TorravioException("BPM-02", "USUARIO {0} NO EXISTE", user);
        }
    }

    private Integer getPerson(String user, boolean verifyPerson, Integer cpersona) throws Exception {

        if (verifyPerson) {
            return cpersona;
        }

        // Only the user record valid at the default expiry timestamp is read; if none exists, the
        // lookup fails with BPM-02.
        TuserKey userKey = new TuserKey(user, ApplicationDates.getDefaultExpiryTimestamp());
        Tuser tuser = Helper.getSession().get(Tuser.class, userKey);
        if (tuser == null) {
            throw new TorravioException("BPM-02", "USUARIO {0} NO EXISTE", user);
        }

        return tuser.getCpersona();

    }

    private String getLegalName(Integer cperson) throws Exception {
        // Reads the legal name from the person record valid at the default expiry timestamp.
        TpersonKey key = new TpersonKey(cperson, ApplicationDates.getDefaultExpiryTimestamp());
        Tperson person = Helper.getSession().get(Tperson.class, key);
        return person.getNombrelegal();
    }

    @SuppressWarnings("unchecked")
    private String getMailAddress(Integer person, String user) throws Exception {

        UtilHB utilHB = new UtilHB();

        utilHB.setSentence(PrepareNotification.HQL_MAIL);
        utilHB.setInteger("cperson", person);
        // The address type is taken from the command parameter.
        utilHB.setString("type", this.getParameter());
        utilHB.setTimestamp("expDate", ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);

        try {
            // Only the first address is used. An empty result and a null address both end as
            // BPM-01, because the catch wraps every exception, including the one thrown inside.
            String mail = (String) utilHB.getList().iterator().next();
            //Se levanta una excepcion si el mail es nulo
            if (mail == null) {
                throw new TorravioException("BPM-01", "SIN E-MAIL REGISTRADO PARA EL USUARIO O PERSONA {0}", user);
            }

            return mail;

        } catch (Exception e) {
            throw new TorravioException("BPM-01", "SIN E-MAIL REGISTRADO PARA EL USUARIO O PERSONA {0}", e, user);
        }

    }

    private String getMessage(Detail pDetail, String user, String legalName, String email,
                              String subsystem, String transaction, String version) throws Exception {
        // The template class name must be present; without it the command fails with BPM-08.
        className = (String) pDetail.findFieldByNameCreate("_MESSAGE").getValue();
        if (className == null) {
            throw new TorravioException("BPM-08", "SIN DEFINICION DE CLASE MODELO DE ENVIO DE E-MAIL");
        }
        AbstractMailTemplate template = new AbstractMailTemplate();
        return template.getMailData(pDetail, user, legalName, email, subsystem, transaction, version, className);
    }

}
