/*
 * Saves the authorization row for each user to be notified once the detail is in "AUTORIZACION"
 * state (field "_AUT_ESTADO"); in any other state execute returns the detail unchanged. For each
 * non-empty "_USER_NOTIFY" field, registerUT applies the notification cap from
 * RegistryNotification.manageHistory, and marks earlier rows of the same process instance and rule
 * prefix with estatus 'C'. It then saves a new Tflowauthorization row whose detalle is the
 * "MESSAGE" field already present in the detail for that user. registerUT works on the session
 * from Helper.getSession() without opening a transaction of its own. save records each attempted
 * sequence in "SECAUTORIZACION", and registerUT moves to the next sequence when the session
 * already holds an object with the same key.
 */
package com.torravio.bpm.maintenance;

import com.torravio.common.ApplicationDates;
import com.torravio.common.BeanManager;
import com.torravio.common.Helper;
import com.torravio.common.conectivity.HbSession;
import com.torravio.common.exception.TorravioException;
import com.torravio.common.hb.UtilHB;
import com.torravio.common.logger.TorravioLogger;
import com.torravio.common.properties.PropertiesHandler;
import com.torravio.dto.management.Detail;
import com.torravio.dto.management.Field;
import com.torravio.hb.persistence.gene.Tflowauthorization;
import com.torravio.hb.persistence.gene.TflowauthorizationKey;
import com.torravio.processor.query.QueryCommand;

import java.math.BigDecimal;
import java.sql.Clob;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.LockOptions;
import org.hibernate.NonUniqueObjectException;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.Transaction;

/**
 * Salva la informacion para enviar un Email al usuario que debe verificar los datos ingresados
 */
public class SaveNotification extends QueryCommand {

    /**
     * Shared log4j logger obtained from TorravioLogger.
     */
    public static final Logger LOGGER = TorravioLogger.getLogger();

    private static final long serialVersionUID = 1L;

    /**
     * Same sequence rule as in RegistryNotification: 1 when the user has no rows, otherwise the
     * highest sequence plus 1.
     */
    private static final String HQL_SEC = "select coalesce(max(o.pk.sautorizacionflujo)+1,1)"
            + " from Tflowauthorization o where o.pk.cusuario_autoriza=:us";

    /**
     * Detail set by execute and returned from it.
     */
    private Detail detail;

    public Detail execute(Detail pDetail) throws Exception {
        this.detail = pDetail;
        // Matches only the exact text "AUTORIZACION".
        if ("AUTORIZACION".compareTo(pDetail.findFieldByNameCreate("_AUT_ESTADO").getStringValue()) == 0) {
            // One random suffix per run, the text of a double below 1000, shared by all rows saved
            // in this call so they end up with the same nombreregla.
            String ran = String.valueOf(Math.random() * 1000);
            List<Field> users = this.getUsersToNotify(pDetail);
            LOGGER.info("Users -------------> " + users);
            // At least one notify field must exist; fields with null or empty values pass this
            // check but are skipped in the loop.
            if (users.isEmpty())
                throw new TorravioException("BPM-04", "SIN USUARIOS PARA NOTIFICAR", new Object[] {});
            for (Field u : users) {
                if (u.getValue() != null && u.getStringValue().compareTo("") != 0) {
                    // The template class name is read from "_MESSAGE" for each user; it keys the
                    // motivo lookup and is copied into the CLASSNAME field for that user.
                    String className = (String) pDetail.findFieldByNameCreate("_MESSAGE").getValue();
                    this.registerUT(pDetail, u, ran, className);
                }
            }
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
        // Same selection as in RegistryNotification: names beginning with "_USER_NOTIFY".
        List<Field> l = new ArrayList<Field>();
        for (Field f : pDetail.getFields()) {
            if (f.getName().indexOf("_USER_NOTIFY") == 0)
                l.add(f);
        }
        return l;
    }

    /**
     * Registra el mail
     * 
     * @param f
     * @throws Exception
     */
    private void register(Detail detail, Field f, String random, String className) throws Exception {
		Session s = HbSession.getInstance().getSession();
        Transaction t = null;
        try {
            t = s.beginTransaction();
            String pid = detail.findFieldByNameCreate("BPMInstanceName").getStringValue();
            String rule = detail.findFieldByNameCreate("APPLYRULE").getStringValue();
            String user = (String) f.getValue();
            if (user == null || user.compareTo("") == 0)
                throw new TorravioException("BPM-02", "USUARIO {0} NO EXISTE", new Object[] { user });
            UtilHB util = new UtilHB(
                    " from com.torravio.hb.persistence.gene.Tflowauthorization a where a.nombreinstancia=:pid and a.nombreregla like :rule",
                    s, LockOptions.READ, "a");
            util.setString("pid", pid);
            util.setString("rule", rule + "%");
            util.getList(false);
            SQLQuery qry = s
                    .createSQLQuery("delete from TAUTORIZACIONFLUJO where nombreinstancia=:pid and nombreregla like :rule");
            qry.setString("pid", pid);
            qry.setString("rule", rule + "%");
            int count = qry.executeUpdate();
            LOGGER.info("Notificaciones Eliminadas " + count + " " + pid + " " + rule);
            String subsystem = (String) detail.findFieldByNameCreate("_ORIGIN_SUBSYSTEM").getValue();
            String transaction = (String) detail.findFieldByNameCreate("_ORIGIN_TRANSACTION").getValue();
            String version = (String) detail.findFieldByNameCreate("_ORIGIN_VERSION").getValue();
            long secuencia = this.getSequence(s, user);
            TflowauthorizationKey key = new TflowauthorizationKey(user, secuencia);
            Tflowauthorization flow = new Tflowauthorization(key);
            flow.setCsubsistema(subsystem);
            flow.setCsubsistema_autoriza((String) detail.findFieldByNameCreate("CSUBSISTEMA_AUTORIZA").getValue());
            flow.setCtransaccion(transaction);
            flow.setCtransaccion_autoriza((String) detail.findFieldByNameCreate("CTRANSACCION_AUTORIZA").getValue());
            flow.setCoficina(detail.findFieldByNameCreate("_ORIGIN_OFFICE").getIntegerValue());
            flow.setCpersona_compania(detail.getCompany());
            flow.setCsucursal(detail.findFieldByNameCreate("_ORIGIN_BRANCH").getIntegerValue());
            flow.setCusuario_ingreso(detail.findFieldByNameCreate("_ORIGIN_USER").getStringValue());
            flow.setVersiontransaccion(version);
            flow.setVersiontransaccion_autoriza((String) detail.findFieldByNameCreate("VERSIONTRANSACCION_AUTORIZA")
                    .getValue());
            flow.setNombreregla(rule + "-" + random);
            flow.setNombreinstancia(pid);
            flow
                    .setDetalle((Clob) BeanManager.convertObject(detail.findFieldByNameCreate("MESSAGE" + f.getName())
                            .getValue(), Clob.class));
            flow.setCterminal(detail.findFieldByNameCreate("_ORIGIN_TERMINAL").getStringValue());
            flow.setFreal(ApplicationDates.getInstance().getDataBaseTimestamp());
            if (detail.findFieldByNameCreate("MONTO").getValue() != null) {
                flow.setMontoautorizacion((BigDecimal) BeanManager.convertObject(detail
                        .findFieldByNameCreate("MONTO").getValue(),
                        BigDecimal.class));
            }
            if (detail.findFieldByNameCreate("CUENTA_ORIGEN").getValue() != null) {
                flow.setCcuenta((String) detail.findFieldByNameCreate("CUENTA_ORIGEN").getValue());
            }
            Integer cpersona = detail.findFieldByNameCreate("CPERSONAVERIFICACION").getIntegerValue() != null ? detail
                    .findFieldByNameCreate("CPERSONAVERIFICACION").getIntegerValue() : detail.findFieldByNameCreate(
                    "CPERSONA_ORIGEN").getIntegerValue();
            if (cpersona != null) {
                flow.setCpersona(cpersona);
            }
            PropertiesHandler properties = new PropertiesHandler("NotificationOrders");
            flow.setMotivo(properties.getStringValue(className));
            detail.findFieldByNameCreate("CLASSNAME" + f.getName()).setValue(className);

            LOGGER.debug("Actualizando del Flujo " + flow.getNombreinstancia());
            while (true) {
                try {
                    secuencia = this.save(detail, flow, secuencia, s);
                    break;
                } catch (NonUniqueObjectException e) {
                    LOGGER.debug("Error al intentar actualizar el flujo", e);
                    if (secuencia >= 20) {break;}
                    flow.setPk(new TflowauthorizationKey(user, ++secuencia));
                }
            }
            t.commit();
            LOGGER.debug("COMMIT EN SaveNotification.register");
        } catch (Exception e) {
            LOGGER.debug("Ejecutando rollback debido a una excepcion", e);
            if (t != null) {
                t.rollback();
                LOGGER.debug("ROLLBACK EN SaveNotification.register");
            }
            throw e;
        } finally {
            s.close();
        }
    }

    /**
     * Records the notification row for one user inside the caller's session. Unlike
     * RegistryNotification.register, it does not look up person or mail data and does not delete
     * old rows: it closes them by setting estatus to 'C', then reuses the message already stored
     * under "MESSAGE" plus the field name.
     */
    private void registerUT(Detail detail, Field f, String random, String className) throws Exception {
        Session s = Helper.getSession();
        String pid = detail.findFieldByNameCreate("BPMInstanceName").getStringValue();
        String rule = detail.findFieldByNameCreate("APPLYRULE").getStringValue();
        String user = (String) f.getValue();
        if (user == null || user.compareTo("") == 0)
            throw new TorravioException("BPM-02", "USUARIO {0} NO EXISTE", new Object[] { user });

        // A fresh RegistryNotification is used only for its cap check on this detail; a user over
        // MAX_NOTIFICACIONES gets no update and no new row.
        if (!new RegistryNotification().manageHistory(user, detail))
            return;

        // Earlier rows of this instance whose rule name starts with rule, including those saved as
        // rule plus "-" plus an earlier suffix, are set to 'C' rather than deleted; the logged
        // count is the number of rows updated.
        SQLQuery qry = s
                .createSQLQuery("update TAUTORIZACIONFLUJO set estatus='C' where nombreinstancia=:pid and nombreregla like :rule");
        qry.setString("pid", pid);
        qry.setString("rule", rule + "%");
        int count = qry.executeUpdate();
        LOGGER.info("Notificaciones Eliminadas " + count + " " + pid + " " + rule);

        String subsystem = (String) detail.findFieldByNameCreate("_ORIGIN_SUBSYSTEM").getValue();
        String transaction = (String) detail.findFieldByNameCreate("_ORIGIN_TRANSACTION").getValue();
        String version = (String) detail.findFieldByNameCreate("_ORIGIN_VERSION").getValue();

        // The sequence is queried on the same session that later saves the row; with a highest
        // sequence of 7 for the user, the first attempt uses 8.
        long secuencia = this.getSequence(s, user);
        TflowauthorizationKey key = new TflowauthorizationKey(user, secuencia);
        Tflowauthorization flow = new Tflowauthorization(key);
        flow.setCsubsistema(subsystem);
        flow.setCsubsistema_autoriza((String) detail.findFieldByNameCreate("CSUBSISTEMA_AUTORIZA").getValue());
        flow.setCtransaccion(transaction);
        flow.setCtransaccion_autoriza((String) detail.findFieldByNameCreate("CTRANSACCION_AUTORIZA").getValue());
        flow.setCoficina(detail.findFieldByNameCreate("_ORIGIN_OFFICE").getIntegerValue());
        flow.setCpersona_compania(detail.getCompany());
        flow.setCsucursal(detail.findFieldByNameCreate("_ORIGIN_BRANCH").getIntegerValue());
        flow.setCusuario_ingreso(detail.findFieldByNameCreate("_ORIGIN_USER").getStringValue());
        flow.setVersiontransaccion(version);
        flow.setVersiontransaccion_autoriza((String) detail.findFieldByNameCreate("VERSIONTRANSACCION_AUTORIZA")
                .getValue());
        flow.setNombreregla(rule + "-" + random);
        flow.setNombreinstancia(pid);
        // The detalle text is the "MESSAGE" field for this notify field, e.g.
        // "MESSAGE_USER_NOTIFY1", converted to a Clob; it is not built here.
        flow.setDetalle((Clob) BeanManager.convertObject(detail.findFieldByNameCreate("MESSAGE" + f.getName())
                .getValue(), Clob.class));
        flow.setCterminal(detail.findFieldByNameCreate("_ORIGIN_TERMINAL").getStringValue());
        flow.setFreal(ApplicationDates.getInstance().getDataBaseTimestamp());
        if (detail.findFieldByNameCreate("MONTO").getValue() != null) {
            flow.setMontoautorizacion((BigDecimal) BeanManager.convertObject(detail.findFieldByNameCreate("MONTO")
                    .getValue(), BigDecimal.class));
        }
        if (detail.findFieldByNameCreate("CUENTA_ORIGEN").getValue() != null) {
            flow.setCcuenta((String) detail.findFieldByNameCreate("CUENTA_ORIGEN").getValue());
        }
        // The person on the row is the one in "CPERSONAVERIFICACION" when that holds a value,
        // otherwise "CPERSONA_ORIGEN"; when both are null setCpersona is not called.
        Integer cpersona = detail.findFieldByNameCreate("CPERSONAVERIFICACION").getIntegerValue() != null ? detail
                .findFieldByNameCreate("CPERSONAVERIFICACION").getIntegerValue() : detail.findFieldByNameCreate(
                "CPERSONA_ORIGEN").getIntegerValue();
        if (cpersona != null) {
            flow.setCpersona(cpersona);
        }
        // The reason comes from the NotificationOrders properties under the template class name.
        PropertiesHandler properties = new PropertiesHandler("NotificationOrders");
        flow.setMotivo(properties.getStringValue(className));
        detail.findFieldByNameCreate("CLASSNAME" + f.getName()).setValue(className);

        LOGGER.debug("Actualizando del Flujo " + flow.getNombreinstancia());
        // On success the loop ends. A NonUniqueObjectException is logged and the save is attempted
        // again with the next sequence. The loop stops without saving only when the sequence is 20
        // or more.
        while (true) {
            try {
                secuencia = this.save(detail, flow, secuencia, s);
                break;
            } catch (NonUniqueObjectException e) {
                LOGGER.debug("Error al intentar actualizar el flujo", e);
                // Example: a first attempt at 18 that keeps colliding is tried again at 19 and 20,
                // and the loop ends after the failure at 20; a first sequence of 25 gets no second
                // attempt.
                if (secuencia >= 20) {break;}
                // The same flow object receives the new key, so every other column stays as built
                // above.
                flow.setPk(new TflowauthorizationKey(user, ++secuencia));
            }
        }
    }

    /**
     * Guarda el flujo
     * 
     * @param detail
     * @param flow
     * @param secuencia Secuencia del flujo
     * @param s Sesion
     * @return Devuelve la secuencia siguiente a la guardada
     * @throws Exception En caso de error
     */
    private long save(Detail detail, Tflowauthorization flow, long secuencia, Session s) throws Exception {
        LOGGER.debug("Ejecutando save en " + flow.getNombreinstancia() + "...");
        detail.findFieldByNameCreate("SECAUTORIZACION").setValue(secuencia);
        s.saveOrUpdate(flow);
        LOGGER.debug("Save efecutado satisfactoriamente");
        return secuencia + 1L;
    }

    /**
     * Obtiene el siguiente numero de secuencia por codigo de usuario
     * 
     * @param s Sesion
     * @param user codigo de usuario
     * @return Secuencia siguiente
     * @throws Exception
     */
    private Long getSequence(Session s, String user) throws Exception {
        // Runs HQL_SEC on the given session and returns its single Long result.
        UtilHB util = new UtilHB(s);
        util.setSentence(HQL_SEC);
        util.setString("us", user);
        return (Long) util.getObject();
    }

}
