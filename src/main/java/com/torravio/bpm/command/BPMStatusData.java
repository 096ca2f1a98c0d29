/*
 * Builds a JSON description of a running BPM process instance and stores it in the BPMMeta field
 * of the Detail it receives, finding the instance through the BPMInstance field. executeNormal
 * resolves the instance into the client field, and every other helper reads that field, so they
 * only work once it has been set. The result combines the process definition id, a base64 diagram,
 * each activity's metadata, the flow variables (with Details split into header, tables and
 * fields), and a summary for each transaction. Each summary lists users, branch, office, area and
 * times, drawn from the Detail variables and from database lookups. Most nested objects are
 * wrapped in one-element arrays by single, and the reverse path returns the Detail unchanged.
 */
package com.torravio.bpm.command;

import com.torravio.bpm.client.ActivityMetaData;
import com.torravio.bpm.client.BPMProcessor;
import com.torravio.common.ApplicationDates;
import com.torravio.common.BeanManager;
import com.torravio.common.Helper;
import com.torravio.common.exception.TorravioException;
import com.torravio.common.logger.TorravioLogger;
import com.torravio.common.properties.PropertiesHandler;
import com.torravio.dto.GeneralResponse;
import com.torravio.dto.management.Detail;
import com.torravio.dto.management.Field;
import com.torravio.hb.persistence.gene.Tarea;
import com.torravio.hb.persistence.gene.TareaKey;
import com.torravio.hb.persistence.loc.Tbranch;
import com.torravio.hb.persistence.loc.TbranchKey;
import com.torravio.hb.persistence.loc.Toffice;
import com.torravio.hb.persistence.loc.TofficeKey;
import com.torravio.hb.persistence.person.Tperson;
import com.torravio.hb.persistence.person.TpersonKey;
import com.torravio.hb.persistence.safe.Tuser;
import com.torravio.hb.persistence.safe.TuserKey;
import com.torravio.hb.persistence.trans.Transaction;
import com.torravio.hb.persistence.trans.TransactionKey;
import com.torravio.processor.maintenance.MaintenanceCommand;

import java.sql.Date;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSON;
import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import net.sf.json.JSONSerializer;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Obtiene la metadata de la instancia de un proceso BPM. Se toma el id de la instancia
 * del campo BPMInstance del <code>Detail</code>, y se devuelve la metadata del proceso,
 * identificada como un
 * JSONObject en el campo BPMMeta del <code>Detail</code>
 */
public class BPMStatusData extends MaintenanceCommand
{

    private static final long serialVersionUID = 1L;

    private static final Logger LOGGER = TorravioLogger.getLogger();

    /**
     * The constants from here to WAIT_TIME are literal keys written into the JSON sent back, so
     * renaming one changes what consumers of BPMMeta receive.
     */
    private static final String REQUESTER_USER = "Usuario_Solicitante";

    private static final String MODIFIER_USER = "Último_Usuario_Autorizador";

    private static final String AUTHORIZER_USER = "Usuario_Autorizador";

    private static final String NOTIFIER_USER = "Último_Usuario_Notificado";

    private static final String TRN_DATE = "Fecha_Autorización";

    private static final String ORIGINAL_TRANSACTION = "Transacción_Original";

    private static final String CURRENT_INFORMATION = "Transacción_Actual";

    private static final String DONE_TRANSACTION = "Transacción_Realizada";

    private static final String START_TIME = "Fecha_Inicio";

    private static final String USED_TIME = "Tiempo_Duración";

    private static final String WAIT_TIME = "Tiempo_de_Espera";

    /**
     * These are the names of the process variables that hold the originating Detail and the
     * current Detail. Earlier authorization Details are looked up as "detail" plus an index, for
     * example "detail1".
     */
    private static final String ORIGIN_DET = "origin";

    private static final String CURRENT_DETAIL = "detail";

    /**
     * This is the prefix for the numbered entries of the user-information object: ar0 is the
     * original transaction, and later entries are ar1, ar2 and so on.
     */
    private static final String ARRAY_BASE = "ar";

    /**
     * Parses string date fields written as year-month-day in getDateValueFromField.
     */
    private final SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Holds the process instance resolved in executeNormal. It is the shared state behind every
     * helper below and is replaced on each call.
     */
    private BPMProcessor client;

    /**
     * {@inheritDoc}
     */
    @Override
    public Detail executeNormal(Detail pDetail) throws Exception
    {
        // A null or empty instance id aborts with BPM029 before any lookup is attempted.
        String processInstanceID = pDetail.findFieldByNameCreate("BPMInstance")
                .getStringValue();
        if (StringUtils.isEmpty(processInstanceID))
            throw new TorravioException("BPM029",
                    "NOMBRE DE LA INSTANCIA NO ESPECIFICADO", new Object[] {});

        // An unknown id comes back as null and is reported as BPM-0001 with the id substituted
        // into the message.
        client = BPMProcessor.findProcessInstanceById(processInstanceID);
        if (client == null)
            throw new TorravioException("BPM-0001", "INSTANCIA {0} NO ENCONTRADA",
                    new Object[] { processInstanceID });

        List<ActivityMetaData> meta = client.getActualMetadata();
        // The assembled metadata replaces whatever BPMMeta held, and the same Detail is returned.
        pDetail.findFieldByNameCreate("BPMMeta").setValue(formatMetadata(
                client.getProcessInstance().getProcessDefinitionId(), meta));
        return pDetail;
    }

    /**
     * Serializes every process variable by name. Detail values are flattened through detailToJson
     * and all other values are stored as they are, with the whole object wrapped by single.
     */
    private JSON processFlowVariables()
    {
        JSONObject json = new JSONObject();

        for (String key : client.getVariableNames())
        {
            Object value = client.getVariable(key);
            if (value instanceof Detail)
                json.element(key, detailToJson((Detail) value));
            else
                json.element(key, value);
        }

        return single(json);
    }

    /**
     * Produces the top-level object with five keys. The activities array keeps the order of the
     * metadata list it is given.
     */
    private JSON formatMetadata(String processId,
            List<ActivityMetaData> activitiesMetaData)
    {
        JSONArray activities = new JSONArray();

        for (ActivityMetaData activityMetaData : activitiesMetaData)
            activities.add(activityMetaData.toJSON());

        JSONObject json = new JSONObject();
        json.element("processId", processId);
        json.element("image", client.createImageBase64());
        json.element("activities", activities);
        json.element("properties", processFlowVariables());
        json.element("userinfo", single(getUserInformation()));

        return json;
    }

    /**
     * Trace-data keys are read as a one-letter section, a separator and a name. H goes to header,
     * T to tables and F to fields, and any other first letter is dropped. For example, "F:amount"
     * ends up in fields under "amount".
     */
    private JSON detailToJson(Detail pDetail)
    {
        JSONObject header = new JSONObject();
        JSONObject tables = new JSONObject();
        JSONObject fields = new JSONObject();

        Map<String, Object> m = pDetail.getTraceData();

        for (String key : m.keySet())
        {
            String type = key.substring(0, 1);
            if (type.equals("H"))
                setKeyValue(header, m, key);
            else
                if (type.equals("T"))
                    setKeyValue(tables, m, key);
                else
                    if (type.equals("F"))
                        setKeyValue(fields, m, key);
        }

        JSONObject object = new JSONObject();
        object.element("header", single(header));
        object.element("tables", single(tables));
        object.element("fields", single(fields));

        return object;
    }

    private void setKeyValue(JSONObject object, Map<String, Object> map, String key)
    {
        // The password and session id entries never reach the JSON.
        if (!key.equals("H:password") && !key.equals("H:sessionid"))
        {
            Object value = map.get(key);
            // Any value whose text contains a closing table-row tag, in any letter case, is left
            // out entirely rather than emptied.
            if (String.valueOf(value).toUpperCase().contains("</TR>"))
                return;

            // A java.sql.Date is turned into a java.util.Date, so its toString gives the longer
            // date-and-time form instead of year-month-day.
            if (value instanceof Date)
                value = new java.util.Date(((Date) value).getTime());

            // The first two characters of the key (letter and separator) are stripped, and a null
            // value becomes an empty string.
            object.element(key.substring(2), value != null ? value.toString() : "");
        }
    }

    private JSON getUserInformation()
    {
        JSONObject json = new JSONObject();

        int con = 0;

        // //////////////////////////////////////////////////////////////////////
        // //////////// TRANSACCION ORIGINAL ///////////////
        // //////////////////////////////////////////////////////////////////////
        if (client.getVariable(ORIGIN_DET) == null)
            json.element(ARRAY_BASE + con, getTransactionInformation(ORIGIN_DET,
                    (Detail) client.getVariable(CURRENT_DETAIL)));
        else
            json.element(ARRAY_BASE + con, getTransactionInformation(ORIGIN_DET,
                    (Detail) client.getVariable(ORIGIN_DET)));
        // //////////////////////////////////////////////////////////////////////
        // //////////// TRANSACCIONES AUTORIZADAS ///////////////
        // //////////////////////////////////////////////////////////////////////
        for (String key : client.getVariableNames())
        {
            Object obj = client.getVariable(key);
            if (!(obj instanceof Detail))
                continue;
            Detail det = (Detail) obj;
            // A Detail counts as automatic whenever its _AUTO_ field has a non-null string value.
            boolean auto = det.findFieldByNameCreate("_AUTO_").getStringValue() != null;

            // Only Detail variables whose key starts with AUTH, equals "detail", or carry the
            // automatic marker take part. Automatic ones also get their MOTIVO overwritten before
            // they are summarized.
            if (key.startsWith("AUTH") || key.equals(CURRENT_DETAIL) || auto)
            {
                if (auto)
                    det.findFieldByNameCreate("MOTIVO").setValue(
                            "TAREA AUTORIZADA AUTOMATICAMENTE");
                // Once the current Detail carries a _BPMEND value, no current-transaction entry is
                // produced for it.
                if (key.equals(CURRENT_DETAIL)
                        && det.findFieldByNameCreate("_BPMEND").getValue() != null)
                    continue;
                // The counter rises before the entry is written, so authorized and current entries
                // start at ar1 after the original at ar0.
                con++;
                // Authorization keys get a completed-transaction summary, while the current key is
                // described from the instance's sub-variables instead.
                if (!key.equals(CURRENT_DETAIL) && !key.equals(ORIGIN_DET))
                    json.element(ARRAY_BASE + con, getTransactionInformation(key, det));
                else
                    if (key.equals(CURRENT_DETAIL))
                        // //////////////////////////////////////////////////////////////
                        // //////////// TRANSACCIONES ACTUALES ///////////////
                        // //////////////////////////////////////////////////////////////
                        json.element(ARRAY_BASE + con,
                                getCurrentTransactionInformation(client.getSubVariables()));
            }
        }
        return json;
    }

    /**
     * Each sub-variable map is checked for its "detail" entry. Spaces are removed from the map
     * key, so "Revisar Pago" becomes "Transacción_Actual_RevisarPago".
     */
    private JSON getCurrentTransactionInformation(Map<String, Map<String, Object>> map)
    {
        JSONObject json = new JSONObject();

        for (String key : map.keySet())
        {
            Detail det = (Detail) map.get(key).get(CURRENT_DETAIL);
            if (det != null)
                json.element(CURRENT_INFORMATION + "_" + key.replaceAll(" ", ""),
                        getInvolvedUsers(det, true));
        }

        return single(json);
    }

    private JSON getTransactionInformation(String key, Detail pDetail)
    {
        // Each lookup below queries the session by key, so one summary costs several database
        // reads.
        String tran = getTransactionDescription(pDetail.getLanguage(),
                pDetail.getSubsystem(), pDetail.getTransaction(), pDetail.getVersion());
        String response = (String) getValueFromField("RESPONSE", pDetail);
        String endTime = formatTransactionDate(getDateValueFromField("_AUTH_TIME",
                pDetail));
        String nodeName = (String) getValueFromField("_BPMNODE", pDetail);
        String comment = pDetail.findFieldByNameCreate("_BPM_OBS").getStringValue();
        String reason = pDetail.findFieldByNameCreate("MOTIVO").getStringValue();
        String task = pDetail.findFieldByNameCreate("_TAREA_").getStringValue();
        // A task code is translated through the NotificationOrders configuration. If that throws,
        // the raw code is kept and the error is only logged at debug level.
        if (task != null)
        {
            Configuration ph = PropertiesHandler.getConfig("NotificationOrders");
            try
            {
                task = ph.getString(task);
            }
            catch (Exception ex)
            {
                LOGGER.debug("Error desconocido ignorado!!", ex);
            }
        }

        Timestamp t = (Timestamp) BeanManager.convertObject(pDetail
                .findFieldByNameCreate("_ORIGIN_TIME").getValue(), Timestamp.class);
        String startTime = formatTransactionDate(t);

        // For the "origin" key the last character is not a digit, so reckonTime returns null and
        // no usedTime is added.
        String usedTime = reckonTime(key, getDateValueFromField("_AUTH_TIME", pDetail));
        JSONObject json = new JSONObject();
        Configuration ph = PropertiesHandler.getConfig("fitbpm");
        // The property holds a JSON object that maps value names to display labels. Its key order
        // decides the order of the labelled entries in the output.
        String etiquetas = ph.getString("fit.bpm.transactionInformationFields");
        // creo el mapa de valores en json
        Map<String, Object> valores = new HashMap<String, Object>();
        // The origin's user is exposed as requestUser, and every other transaction's user as
        // lastAuthorizer.
        String requestUser = key.equals(ORIGIN_DET) ? "requestUser" : "lastAuthorizer";
        valores.put(requestUser, pDetail.getUser());
        valores.put("legalName", getLegalName(getPerson(pDetail.getUser())));
        valores.put(
                "transaction",
                pDetail.getSubsystem() + " " + pDetail.getTransaction() + " "
                        + pDetail.getVersion() + " " + tran);
        valores.put("branch", getBranchDescription(pDetail.getOriginBranch(),
                pDetail.getCompany()));
        valores.put("office", getOfficeDescription(pDetail.getOriginOffice(),
                pDetail.getCompany()));
        valores.put("area", getAreaDescription(pDetail.getLanguage(),
                pDetail.getCompany(), pDetail.getArea()));
        if (startTime != null && key.equals(ORIGIN_DET))
            valores.put("startDate", startTime);
        if (usedTime != null)
            valores.put("usedTime", usedTime);
        if (response != null)
            valores.put("response", response);
        if (endTime != null)
            valores.put("authorizationDate", endTime);

        valores.put("comment", comment != null ? comment : "");
        valores.put("reason", reason != null ? reason : "");
        valores.put("task", task != null ? task : "");
        // utilizo el mapa de etiquetas a json para generar el orden de
        // esas etiquetas
        Map<String, Object> orden = (JSONObject) JSONSerializer.toJSON(etiquetas);
        // Each configured value name is looked up in valores and written under its label. Names
        // absent from valores yield null values.
        for (String keyetiquetas : orden.keySet())
            json.put(orden.get(keyetiquetas), valores.get(keyetiquetas));
        json.putAll(getInvolvedUsers(pDetail, false));
        JSONObject res = new JSONObject();
        // For key "AUTH2" with node name "Revisar Pago", the entry is named
        // "Transacción_Realizada2_RevisarPago". Without a node name, the transaction description
        // is used instead.
        String nameOrig = ORIGINAL_TRANSACTION + "_" + tran.replaceAll(" ", "");
        String nameCurr = DONE_TRANSACTION + key.substring(key.length() - 1) + "_"
                + StringUtils.defaultIfEmpty(nodeName, tran).replaceAll(" ", "");

        String name1 = (key.equals(ORIGIN_DET) ? nameOrig : nameCurr);
        String auto = (String) getValueFromField("_BPM_AUTO", pDetail);
        // Any non-null _BPM_AUTO value replaces the computed name with a fixed label.
        String name = (auto == null ? name1 : "Actividad Procesada Automaticamente");
        res.element(name, json);
        return single(res);
    }

    /**
     * Takes the last character of the key as a step number. For "AUTH3" the start is the
     * _AUTH_TIME of "detail2", while step 1 starts from the origin's _ORIGIN_TIME. A non-digit
     * last character returns null.
     */
    private String reckonTime(String key, Date end)
    {
        try
        {
            int actualIndex = Integer.parseInt(key.substring(key.length() - 1,
                    key.length()));
            int index = actualIndex - 1;

            if (index == 0)
                return getUsedTime(validateDetailGetDate(ORIGIN_DET, "_ORIGIN_TIME"),
                        end);
            else
                return getUsedTime(validateDetailGetDate(CURRENT_DETAIL + index,
                        "_AUTH_TIME"), end);
        }
        catch (NumberFormatException ex)
        {
            LOGGER.debug("Error en el número", ex);
            return null;
        }
    }

    /**
     * Returns null when the named variable does not exist, which in turn makes getUsedTime return
     * null.
     */
    private Date validateDetailGetDate(String detailName, String fieldName)
    {
        Detail det = (Detail) client.getVariable(detailName);

        return det == null ? null : getDateValueFromField(fieldName, det);
    }

    /**
     * The elapsed milliseconds are split into whole days, hours, minutes and seconds by truncating
     * each fraction. For example, 216000000 ms gives 2.5 days, which becomes "2 Dias 12 Horas 0
     * Minutos 0 Segundos". Either date being null gives null.
     */
    private String getUsedTime(Date start, Date end)
    {
        if (start == null || end == null)
            return null;

        double time = end.getTime() - start.getTime();
        // Dias
        double days = time / 86400000;
        long formatedDays = (long) days;
        // Horas
        double daysLeft = days - formatedDays;
        double hours = daysLeft * 24;
        long formatedHours = (long) hours;
        // Minutos
        double hoursLeft = hours - formatedHours;
        double minutes = hoursLeft * 60;
        long formatedMinutes = (long) minutes;
        // Segundos
        double minutesLeft = minutes - formatedMinutes;
        double seconds = minutesLeft * 60;
        long formatedSeconds = (long) seconds;

        return formatedDays + " Dias " + formatedHours + " Horas " + formatedMinutes
                + " Minutos " + formatedSeconds + " Segundos";
    }

    /**
     * A Date value is converted through BeanManager, and a String is parsed as year-month-day. A
     * parse failure is wrapped in TorravioException, and any other type or a missing field gives
     * null.
     */
    private Date getDateValueFromField(String fieldName, Detail pDetail)
    {
        if (pDetail.findFieldByName(fieldName) != null)
        {
            Object obj = pDetail.findFieldByName(fieldName).getValue();

            if (obj instanceof Date)
                return (Date) BeanManager.convertObject(pDetail.findFieldByName(
                        fieldName).getValue(), Date.class);
            else
                if (obj instanceof String)
                {
                    try
                    {
                        return new Date(SDF.parse((String) obj).getTime());
                    }
                    catch (ParseException ex)
                    {
                        throw new TorravioException(ex);
                    }
                }
        }
        return null;
    }

    /**
     * Formats with the default locale's day and month names and hours, minutes and seconds
     * separated by spaces. A new formatter is created on each call.
     */
    private String formatTransactionDate(java.util.Date date)
    {
        if (date != null)
        {
            SimpleDateFormat sdf = new SimpleDateFormat("EEE d MMM yyyy HH mm ss");
            return sdf.format(date);
        }
        else
            return null;
    }

    private Object getValueFromField(String fieldName, Detail pDetail)
    {
        Field field = pDetail.findFieldByName(fieldName);
        return field == null ? null : field.getValue();
    }

    /**
     * With full set, it adds the last modifier, the last notified user, the waiting time and the
     * core message. Numbered authorizers are added in both modes.
     */
    private JSONObject getInvolvedUsers(Detail pDetail, boolean full)
    {
        JSONObject json = new JSONObject();

        if (full)
        {
            // The last modifier is shown only when more than one Detail variable exists in the
            // instance.
            if (getDetailVariablesSize() > 1)
            {
                json.element(MODIFIER_USER, pDetail.getUser() + " "
                        + getLegalName(getPerson(pDetail.getUser())));
            }

            String notifiedUser = (String) getValueFromField("_LASTUSER_NOTIFY", pDetail);
            if (notifiedUser != null)
                json.element(NOTIFIER_USER, notifiedUser + " "
                        + getLegalName(getPerson(notifiedUser)));

            String waitingTime = reckonWaitingTime();
            if (waitingTime != null)
                json.element(WAIT_TIME, waitingTime);

            String coreMessage = getUserMessage();
            if (coreMessage != null)
                json.element("Mensaje_Fit", coreMessage);
        }

        // Numbering counts only non-null notify fields, so with two filled fields the keys are
        // Usuario_Autorizador1 and Usuario_Autorizador2.
        int con = 1;
        for (Field f : getUsersToNotify(pDetail))
            if (f.getValue() != null)
                json.element(AUTHORIZER_USER + con++, f.getValue() + " "
                        + getLegalName(getPerson((String) f.getValue())));

        return json;
    }

    /**
     * Reads _BPM_FIT_RES from the current Detail. A GeneralResponse yields its user message, a
     * String is trimmed by formatUserMessage, and anything else gives null.
     */
    private String getUserMessage()
    {
        Detail det = (Detail) client.getVariable(CURRENT_DETAIL);
        Object obj = det == null ? null : getValueFromField("_BPM_FIT_RES", det);

        if (obj instanceof GeneralResponse)
            return ((GeneralResponse) obj).getUserMessage();
        else
            if (obj instanceof String)
                return formatUserMessage((String) obj);

        return null;
    }

    /**
     * Keeps the text after the last colon and deletes every "<*>" marker, so "COD:12:Fondos <*>"
     * becomes "Fondos ".
     */
    private String formatUserMessage(String message)
    {
        message = message.indexOf(':') != -1 ? message.substring(message
                .lastIndexOf(':') + 1) : message;

        return message.replaceAll("\\<\\*\\>", "");
    }

    /**
     * Measures from the most recent step up to the database date. With one Detail variable it uses
     * the current Detail's _ORIGIN_TIME; with three it uses "detail1"'s _AUTH_TIME.
     */
    private String reckonWaitingTime()
    {
        int size = getDetailVariablesSize();
        Date currentDate = ApplicationDates.getDBDate();
        if (size == 1)
            return getUsedTime(validateDetailGetDate(CURRENT_DETAIL, "_ORIGIN_TIME"),
                    currentDate);
        else
            if (size > 1)
                return getUsedTime(validateDetailGetDate(CURRENT_DETAIL + (size - 2),
                        "_AUTH_TIME"), currentDate);
        return null;
    }

    /**
     * Counts every process variable holding a Detail, including origin and detail themselves.
     */
    private int getDetailVariablesSize()
    {
        int con = 0;
        for (String key : client.getVariableNames())
            if (client.getVariable(key) instanceof Detail)
                con++;

        return con;
    }

    /**
     * Collects fields whose names begin with _USER_NOTIFY, in the Detail's own field order.
     */
    private List<Field> getUsersToNotify(Detail pDetail)
    {
        List<Field> l = new ArrayList<Field>();
        for (Field f : pDetail.getFields())
            if (f.getName().indexOf("_USER_NOTIFY") == 0)
                l.add(f);
        return l;
    }

    /**
     * Maps a user code to a person code through the user record keyed with the default expiry
     * timestamp. A missing user raises BPM-2000.
     */
    private Integer getPerson(String user)
    {
        TuserKey userKey = new TuserKey(user, ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
        Tuser tuser = Helper.getSession().get(Tuser.class, userKey);
        if (tuser == null)
            throw new TorravioException("BPM-2000", "USUARIO {0} NO ENCONTRADO",
                    new Object[] { user });
        return tuser.getCpersona();
    }

    /**
     * Returns an empty string when no area code is given or no matching area row exists; otherwise
     * it returns the code followed by the name.
     */
    private String getAreaDescription(String language, Integer company, String carea)
    {
        String area = "";
        if (carea != null)
        {
            TareaKey key = new TareaKey(language, company, carea,
                    ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
            Tarea tarea = Helper.getSession().get(Tarea.class, key);
            if (tarea != null)
                area = carea + " " + tarea.getNombre();
        }
        return area;
    }

    /**
     * A missing person row raises BPM-12 instead of returning an empty name.
     */
    private String getLegalName(Integer cperson)
    {
        TpersonKey key = new TpersonKey(cperson,
                ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
        Tperson person = Helper.getSession().get(Tperson.class, key);
        if (person == null)
            throw new TorravioException("BPM-12", "PERSONA {0} NO REGISTRADA EN EL SISTEMA",
                    new Object[] { cperson });
        return person.getNombrelegal();
    }

    private String getTransactionDescription(String lan, String subsystem,
            String transaction, String version)
    {
        TransactionKey key = new TransactionKey(lan, subsystem, transaction, version,
                ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
        Transaction trn = Helper.getSession().get(Transaction.class, key);
        return trn.getDescripcion();
    }

    private String getBranchDescription(Integer branch, Integer company)
    {
        TbranchKey key = new TbranchKey(branch, company,
                ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
        Tbranch tbranch = Helper.getSession().get(Tbranch.class, key);
        return branch + " " + tbranch.getNombre();
    }

    private String getOfficeDescription(Integer office, Integer company)
    {
        TofficeKey key = new TofficeKey(office, company,
                ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
        Toffice toffice = Helper.getSession().get(Toffice.class, key);
        return office + " " + toffice.getNombre();
    }

    /**
     * Wraps any JSON value in a one-element array, which is the shape most nested entries take in
     * the output.
     */
    private JSON single(JSON json)
    {
        JSONArray array = new JSONArray();
        array.add(json);
        return array;
    }

    /**
     * Reading metadata changes nothing, so the reverse path returns the Detail untouched.
     */
    @Override
    public Detail executeReverse(Detail detail) throws Exception
    {
        return detail;
    }
}
