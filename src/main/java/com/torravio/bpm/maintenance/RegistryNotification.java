/*
 * Records, for each user who must authorize a flow step, a notification row and the mail data to
 * send them. execute picks the detail fields whose names begin with "_USER_NOTIFY" and hands each
 * non-empty one to register, with one random suffix shared by the whole run. register skips users
 * over the notification cap and deletes earlier rows for the same process instance and rule. It
 * then resolves the user's person, mail address and legal name, builds the message through the
 * mail template class named in "_MESSAGE", writes MAIL, MESSAGE and CLASSNAME fields back into the
 * detail and saves a Tflowauthorization row. The detail and className fields carry state between
 * these calls, so getMessage has to run before className is read for the CLASSNAME field and the
 * motivo.
 */
package com.torravio.bpm.maintenance;

import com.torravio.bpm.common.RuleTriggerVerify;
import com.torravio.bpm.query.mail.AbstractMailTemplate;
import com.torravio.common.ApplicationDates;
import com.torravio.common.BeanManager;
import com.torravio.common.Helper;
import com.torravio.common.exception.TorravioException;
import com.torravio.common.hb.UtilHB;
import com.torravio.common.logger.CallerFinder;
import com.torravio.common.logger.TorravioLogger;
import com.torravio.common.properties.PropertiesHandler;
import com.torravio.dto.management.Detail;
import com.torravio.dto.management.Field;
import com.torravio.hb.persistence.gene.Tflowauthorization;
import com.torravio.hb.persistence.gene.TflowauthorizationKey;
import com.torravio.hb.persistence.person.Tperson;
import com.torravio.hb.persistence.person.TpersonKey;
import com.torravio.hb.persistence.safe.Tuser;
import com.torravio.hb.persistence.safe.TuserKey;
import com.torravio.processor.query.QueryCommand;

import java.math.BigDecimal;
import java.sql.Clob;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.SQLQuery;

/**
 * Modulo para registrar en el flujo las notificaciones a los usuarios que deben autorizar
 *
 */
public class RegistryNotification extends QueryCommand {

    private static final long serialVersionUID = 1L;

    /**
     * Picks the address text of the person's record whose expiry equals the default expiry
     * timestamp, with the address type taken from the command parameter; getMailAddress uses only
     * the first row returned.
     */
    private static final String HQL_MAIL = "select o.direccion from Taddressperson o where o.pk.cpersona=:cperson "
            + "and o.pk.fhasta=:expDate and o.ctipodireccion= :type";

    /**
     * Next per-user sequence for the flow authorization key: with no rows for the user coalesce
     * yields 1, and with a highest sequence of 7 it yields 8.
     */
    private static final String HQL_SEC = "select coalesce(max(o.pk.sautorizacionflujo)+1,1)"
            + " from Tflowauthorization o where o.pk.cusuario_autoriza=:us";

    /**
     * Detail being processed; set by execute and read by register.
     */
    private Detail detail;

    /**
     * Mail template class name taken from "_MESSAGE"; set by getMessage and then used by register
     * as the CLASSNAME value and as the NotificationOrders key.
     */
    private String className;

    public Detail execute(Detail pDetail) throws Exception {
        this.detail = pDetail;
        // Text of a double in [0, 1000), e.g. "523.88...", appended to the rule name of every row
        // saved in this run, so they share one nombreregla such as "R1-523.88...".
        String ran = String.valueOf(Math.random() * 1000);
        List<Field> users = this.getUsersToNotify(pDetail);
        TorravioLogger.getLogger().info("Users -------------> " + users);
        // At least one notify field must exist; fields with null or empty values pass this check
        // but are skipped by the loop below.
        if (users.isEmpty())
            throw new TorravioException("BPM-04", "SIN USUARIOS PARA ENVIO DE E-MAIL", new Object[] {});
        for (Field u : users) {
            if (u.getValue() != null && u.getStringValue().compareTo("") != 0)
                this.register(u, ran);
        }

        return this.detail;
    }

    /**
     * Obtiene usuarios a los cuales se les va a enviar el mail de autorizacion
     * 
     * @param pDetail
     * @return
     * @throws Exception
     */
    private List<Field> getUsersToNotify(Detail pDetail) throws Exception {
        // Keeps fields whose name starts with "_USER_NOTIFY" (indexOf equal to 0), e.g.
        // "_USER_NOTIFY1" but not "X_USER_NOTIFY"; order follows pDetail.getFields().
        List<Field> l = new ArrayList<Field>();
        for (Field f : pDetail.getFields()) {
            if (f.getName().indexOf("_USER_NOTIFY") == 0)
                l.add(f);
        }
        return l;
    }

    /**
     * Decides whether a user may still be notified by comparing the count stored for them in the
     * "_AUTH_HISTORY" map with the company parameter MAX_NOTIFICACIONES. Example: with a max of 3,
     * a user with 4 in the map gets false, while a user missing from the map is counted as 1 and
     * gets true. SaveNotification calls it with its own detail.
     */
    public boolean manageHistory(String userNotify, Detail pDetail) throws Exception {
        Integer max = new RuleTriggerVerify().getParameterValue(pDetail.getCompany(), "MAX_NOTIFICACIONES");

        @SuppressWarnings("unchecked")
        Map<String, Integer> history = (Map<String, Integer>) pDetail.findFieldByNameCreate("_AUTH_HISTORY")
                .getValue();
        Map<String, Integer> ohistory = history;
        // When the detail has no history yet, an empty insertion-ordered map is created and stored
        // in "_AUTH_HISTORY", so later calls on the same detail find it.
        if (ohistory == null) {
            history = new LinkedHashMap<String, Integer>();
            pDetail.findFieldByNameCreate("_AUTH_HISTORY").setValue(history);
        } else {
            if (ohistory instanceof Map) {
                history = (Map<String, Integer>) ohistory;
            } else
                throw new TorravioException("BPM-02", "No se recibio un mapa como parametro", new Object[] {});
        }

        Integer count = history.get(userNotify);

        count = count == null ? 1 : count;
        TorravioLogger.getLogger().debug(
                "usuario a notificar:" + userNotify + " veces: " + count + " el max es: " + max + "clase que llama"
                        + CallerFinder.getCallerName());
        if (count > max) {

            return false;
        }

        return true;
    }

    /**
     * Registra el mail
     * 
     * @param f
     * @throws Exception
     */
    private void register(Field f, String random) throws Exception {
        // pid and rule select this instance's rows; the delete below removes those whose rule name
        // starts with rule, which includes rows saved by earlier runs as rule plus "-" plus their
        // random suffix.
        String pid = this.detail.findFieldByNameCreate("BPMInstanceName").getStringValue();
        String rule = this.detail.findFieldByNameCreate("APPLYRULE").getStringValue();
        String user = (String) f.getValue();
        if (user == null || user.compareTo("") == 0)
            throw new TorravioException("BPM-02", "USUARIO {0} NO EXISTE", new Object[] { user });

        // The cap check comes before the delete, so a user over the limit leaves the existing rows
        // in place and gets no new row and no MAIL or MESSAGE fields.
        if (!this.manageHistory(user, this.detail))
            return;

        SQLQuery qry = Helper
                .createSQLQuery("delete from TAUTORIZACIONFLUJO where nombreinstancia=:pid and nombreregla like :rule");
        qry.setString("pid", pid);
        qry.setString("rule", rule + "%");
        int count = qry.executeUpdate();
        TorravioLogger.getLogger().info("Notificaciones Eliminadas " + count + " " + pid + " " + rule);

        // Each lookup throws a TorravioException when the user or the mail address is missing, and
        // execute does not catch it, so the remaining users are not processed.
        Integer cperson = this.getPerson(user);
        String email = this.getMailAddress(cperson, user);

        String subsystem = (String) this.detail.findFieldByNameCreate("_ORIGIN_SUBSYSTEM").getValue();

        String transaction = (String) this.detail.findFieldByNameCreate("_ORIGIN_TRANSACTION").getValue();

        String version = (String) this.detail.findFieldByNameCreate("_ORIGIN_VERSION").getValue();

        String message = this.getMessage(this.detail, user, this.getLegalName(cperson), email, subsystem, transaction,
                version);

        // Field names append the notify field's own name, e.g. "_USER_NOTIFY1" gives
        // "MAIL_USER_NOTIFY1" and "MESSAGE_USER_NOTIFY1"; SaveNotification reads the MESSAGE field
        // back under the same name.
        this.detail.findFieldByNameCreate("MAIL" + f.getName()).setValue(email);
        this.detail.findFieldByNameCreate("MESSAGE" + f.getName()).setValue(message);
        this.detail.findFieldByNameCreate("CLASSNAME" + f.getName()).setValue(className);

        // The key is the user code plus the next sequence from HQL_SEC.
        TflowauthorizationKey key = new TflowauthorizationKey(user, this.getSequence(user));

        Tflowauthorization flow = new Tflowauthorization(key);

        flow.setCsubsistema(subsystem);
        flow
                .setCsubsistema_autoriza((String) this.detail.findFieldByNameCreate("CSUBSISTEMA_AUTORIZA")
                        .getValue());
        flow.setCtransaccion(transaction);
        flow.setCtransaccion_autoriza((String) this.detail.findFieldByNameCreate("CTRANSACCION_AUTORIZA").getValue());
        flow.setCoficina(this.detail.findFieldByNameCreate("_ORIGIN_OFFICE").getIntegerValue());
        flow.setCpersona_compania(detail.getCompany());
        flow.setCsucursal(this.detail.findFieldByNameCreate("_ORIGIN_BRANCH").getIntegerValue());
        flow.setCusuario_ingreso(this.detail.findFieldByNameCreate("_ORIGIN_USER").getStringValue());
        flow.setVersiontransaccion(version);
        flow.setVersiontransaccion_autoriza((String) this.detail.findFieldByNameCreate("VERSIONTRANSACCION_AUTORIZA")
                .getValue());
        flow.setNombreregla(rule + "-" + random);
        flow.setNombreinstancia(pid);
        // The message text is converted to a Clob for the detalle column.
        flow.setDetalle((Clob) BeanManager.convertObject(message, Clob.class));
        flow.setCterminal(this.detail.findFieldByNameCreate("_ORIGIN_TERMINAL").getStringValue());
        flow.setFreal(ApplicationDates.getInstance().getDataBaseTimestamp());
        // Amount and source account are set only when present in the detail; MONTO goes through
        // BeanManager conversion to BigDecimal.
        if (this.detail.findFieldByNameCreate("MONTO").getValue() != null) {
            flow.setMontoautorizacion((BigDecimal) BeanManager.convertObject(this.detail
                    .findFieldByNameCreate("MONTO").getValue(),
                    BigDecimal.class));
        }
        if (this.detail.findFieldByNameCreate("CUENTA_ORIGEN").getValue() != null) {
            flow.setCcuenta((String) this.detail.findFieldByNameCreate("CUENTA_ORIGEN").getValue());
        }
        // The reason text is looked up in the NotificationOrders properties under the template
        // class name set by getMessage.
        PropertiesHandler properties = new PropertiesHandler("NotificationOrders");
        flow.setMotivo(properties.getStringValue(className));
        Helper.saveOrUpdate(flow);
    }

    /**
     * Obtiene la persona vinculada al usuario
     * 
     * @param user
     * @return
     * @throws Exception
     */
    private Integer getPerson(String user) throws Exception {
        // The key pairs the user code with the default expiry timestamp; no match raises BPM-02
        // naming the user.
        TuserKey userKey = new TuserKey(user, ApplicationDates.getDefaultExpiryTimestamp());
        Tuser tuser = Helper.getSession().get(Tuser.class, userKey);
        if (tuser == null)
            throw new TorravioException("BPM-02", "USUARIO {0} NO EXISTE", new Object[] { user });
        return tuser.getCpersona();
    }

    /**
     * Obtiene el nombre del destino
     * 
     * @param cperson
     * @return
     * @throws Exception
     */
    private String getLegalName(Integer cperson) throws Exception {
        // Same key pattern for the person; the legal name is passed into the mail text.
        TpersonKey key = new TpersonKey(cperson, ApplicationDates.getDefaultExpiryTimestamp());

        Tperson person = Helper.getSession().get(Tperson.class, key);

        return person.getNombrelegal();
    }

    /**
     * Recoge la direccion de la persona
     * 
     * @param person
     * @param user
     * @return
     * @throws Exception
     */
    private String getMailAddress(Integer person, String user) throws Exception {
        UtilHB utilHB = new UtilHB();
        utilHB.setSentence(HQL_MAIL);
        utilHB.setInteger("cperson", person);
        utilHB.setString("type", this.getParameter());
        utilHB.setTimestamp("expDate", ApplicationDates.getDefaultExpiryTimestamp());
        // Any failure in the lookup, including an empty result (next() on an empty iterator) or a
        // null address, is rethrown as BPM-01 naming the user.
        try {
            String mail = (String) utilHB.getList().iterator().next();
            if (mail == null)

                throw new TorravioException("BPM-01", "SIN E-MAIL REGISTRADO PARA EL USUARIO {0}", new Object[] { user
                });
            return mail;
        } catch (Exception e) {
            throw new TorravioException("BPM-01", "SIN E-MAIL REGISTRADO PARA EL USUARIO {0}", e, new Object[] { user
            });
        }
    }

    /**
     * Obtiene el mensaje del e-mail
     * 
     * @param pDetail
     * @param user
     * @param legalName
     * @param email
     * @param subsystem
     * @param transaction
     * @param version
     * @return
     * @throws Exception
     */
    private String getMessage(Detail pDetail, String user, String legalName, String email, String subsystem,
            String transaction, String version) throws Exception {

        // Without a "_MESSAGE" value BPM-08 is thrown; otherwise the class name is passed to
        // AbstractMailTemplate.getMailData, which returns the message text.
        this.className = (String) pDetail.findFieldByNameCreate("_MESSAGE").getValue();
        if (this.className == null)
            throw new TorravioException("BPM-08", "SIN DEFINICION DE CLASE MODELO DE ENVIO DE E-MAIL", new Object[] {});
        AbstractMailTemplate template = new AbstractMailTemplate();
        return template.getMailData(pDetail, user, legalName, email, subsystem, transaction, version, this.className);
    }

    /**
     * Obtiene el siguiente numero de secuencia por codigo de usuario
     * 
     * @param user
     * @return
     * @throws Exception
     */
    private Long getSequence(String user) throws Exception {
        // Runs HQL_SEC for the user and returns its single Long result.
        UtilHB util = new UtilHB();
        util.setSentence(HQL_SEC);
        util.setString("us", user);
        return (Long) util.getObject();
    }
}
