/*
 * Builds the HTML body of a workflow notification mail from a file template and a transaction
 * detail. getMailData reads the template and fills three placeholders: {0} with a timestamp, {1}
 * with a header table (user, branch, office, area, transaction) followed by earlier comments, and
 * {2} with the data section from getMessage. The data section comes from a subclass in this
 * package chosen by the class name when one exists; otherwise it is built from the class's DATA
 * and control settings in NotificationOrders. getMailData must run first on an instance, since it
 * sets the detail, settings and class name that the other instance methods read.
 */
package com.torravio.bpm.query.mail;

import com.torravio.common.ApplicationDates;
import com.torravio.common.BeanManager;
import com.torravio.common.FileHelper;
import com.torravio.common.Helper;
import com.torravio.common.exception.TorravioException;
import com.torravio.common.hb.UtilHB;
import com.torravio.common.logger.TorravioLogger;
import com.torravio.common.properties.PropertiesHandler;
import com.torravio.dto.management.Detail;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Matcher;

/**
 * Subclasses override getMessage to lay out their own rows from the detail, and inherit all table
 * building and escaping.
 */
public class AbstractMailTemplate {
    
    /**
     * Transaction detail whose fields fill the mail; set by getMailData and copied into the
     * template that getTemplate builds.
     */
    protected Detail detail;
    private PropertiesHandler ph;
    private String className;
    
    /**
     * Legal name of the person linked to a user code, where both the person row and the user row
     * are at the given expiry date.
     */
    private static final String HQL_NOMBREUSUARIO = "select a.nombrelegal from Tperson a, Tuser b where a.pk.cpersona=b.cpersona and a.pk.fhasta=:fhasta and b.pk.fhasta=:fhasta and b.pk.cusuario=:user";
    
    /**
     * Placeholder that a control format uses for the field's value.
     */
    private static final String CONS_FIELD = "$FIELD$";

    /**
     * Returns the filled template; className selects the NotificationOrders keys (subject, HEADER,
     * DATA) and the subclass that writes the data section.
     */
    public String getMailData(Detail pDetail, String user, String legalName, String email, String subsystem, String transaction, String version, String className) throws Exception {
        detail = pDetail;
        this.className = className;
        ph = new PropertiesHandler("NotificationOrders");
        boolean mostrarCabecera = true;
        try {
            // A missing or unreadable HEADER setting leaves the header shown.
            mostrarCabecera = ph.getBooleanValue(className + "." + "HEADER");
        } catch (Exception e) {
            mostrarCabecera = true;
        }
        String data = readTemplate();
        // _BPM_OBS holds the earlier comments in the format that setCommentsInHTMLTable reads.
        String comments = (String) pDetail.findFieldByNameCreate("_BPM_OBS").getValue();
        String area = getAreaDescription(pDetail.getLanguage(), pDetail.getCompany(), pDetail.getArea());

        // When the detail has no area, " | " adds a row with a blank label and a blank value.
        String header = setDataInHTMLTable("Asunto|" + getNotificationOrder(className),
                "Usuario|" + escapeHtml(user),
                "Nombre Usuario|" + escapeHtml(legalName),
                "E-mail|" + escapeHtml(email),
                "Sucursal|" + getBranchDescription(pDetail.getOriginBranch(), pDetail.getCompany()),
                "Oficina|" + getOfficeDescription(pDetail.getOriginOffice(), pDetail.getCompany()),
                area != null ? "Area|" + area : " | ",
                "Transaccion|" + getTransactionDescription(pDetail.getLanguage(), subsystem, transaction, version))
                + "\n" + setCommentsInHTMLTable(comments);
        SimpleDateFormat sdf = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z");
        data = data.replaceAll("\\{0\\}", sdf.format(ApplicationDates.getInstance().getDataBaseTimestamp()));
        // quoteReplacement stops a $ or backslash in the HTML from being read by replaceAll as a
        // group reference.
        data = data.replaceAll("\\{1\\}", Matcher.quoteReplacement((mostrarCabecera) ? header : ""));
        try{
            // If building the data section throws, a warning is logged and {2} is left in the text
            // unchanged.
            data = data.replaceAll("\\{2\\}", Matcher.quoteReplacement(getTemplate().getMessage()));
        }
        catch (Exception e){
            TorravioLogger.getLogger().warn(e, e);
        }
        return data;
    }

    /**
     * The data section of the mail, built from the class's DATA setting in NotificationOrders.
     */
    public String getMessage() throws Exception {
        return getData(className);
    }

    /**
     * The mail template class of this package that the class name names, given the same detail;
     * this template when there is no such class.
     */
    private AbstractMailTemplate getTemplate() throws Exception {
        Class<?> type;
        try {
            type = Class.forName(AbstractMailTemplate.class.getPackage().getName() + "." + className);
        } catch (ClassNotFoundException e) {
            return this;
        }
        // A class of that name that is not a mail template is ignored.
        if (!AbstractMailTemplate.class.isAssignableFrom(type)) {
            return this;
        }
        // The subclass is built through its no-argument constructor, so the state that getMailData
        // set on this instance is copied across before its getMessage reads it.
        AbstractMailTemplate template = (AbstractMailTemplate) type.getDeclaredConstructor().newInstance();
        template.detail = detail;
        template.ph = ph;
        template.className = className;
        return template;
    }

    /**
     * Person code of a user; throws BPM-02 when no user row exists at the default expiry
     * timestamp.
     */
    private Integer getPerson(String user) throws Exception {
        TuserKey userKey = new TuserKey(user, ApplicationDates.getDefaultExpiryTimestamp());
        Tuser tuser = Helper.getSession().get(Tuser.class, userKey);
        if (tuser == null) {
            throw new TorravioException("BPM-02", "USUARIO {0} NO EXISTE", new Object[]{user});
        }
        return tuser.getCpersona();
    }

    /**
     * Shows a user as the code followed by the legal name, e.g. u1(LEGAL NAME), or just the code
     * when there is no person row; errors from getPerson propagate.
     */
    private String getLegalName(String user) throws Exception {
        TpersonKey key = new TpersonKey(getPerson(user), ApplicationDates.getDefaultExpiryTimestamp());
        Tperson person = Helper.getSession().get(Tperson.class, key);
        if (person==null){
            return user;
        }
        return user + "(" + person.getNombrelegal() + ")";
    }

    /**
     * The template path comes from torravio.bpm.mailTemplate.path in the fitbpm settings, and the
     * file is read for every mail.
     */
    private String readTemplate() throws Exception {
        return FileHelper.readFile(new PropertiesHandler("fitbpm").getStringValue("torravio.bpm.mailTemplate.path"));
    }

    /**
     * A DATA value with no '|' is taken as a single field name, and that field's escaped value is
     * the whole section; otherwise DATA is read as a list of Label|keys rows.
     */
    private String getData(String className) throws Exception {
        String mensaje=ph.getStringValue(className + ".DATA");
        if(mensaje.indexOf('|')<0){
            String value = detail.findFieldByNameCreate(mensaje).getStringValue();
            return value == null ? null : escapeHtml(value);
        }
        List<String> data = ph.getList(className + ".DATA");
        if (data == null){
            throw new TorravioException("BPM-13", "SIN DATA PARA EL ENVIO DE MAIL {0}",new Object[] {getNotificationOrder(className)});
        }
        // The authorization history row is added at the end unless the list already contains it.
        if(data.indexOf("HISTORIAL|_AUTH_HISTORY")<0){
            data.add("HISTORIAL|_AUTH_HISTORY");
        }
        List<String> values = new ArrayList<String>();
        TorravioLogger.getLogger().debug(data);
        StringTokenizer token = null;
        // A row with no second token, or whose value lookup throws, is logged and left out; the
        // remaining rows are still processed.
        for (String s: data) {
            try{
                token = new StringTokenizer(s, "|");
                values.add(token.nextToken() + "|" + getValue(token.nextToken()));
            }
            catch(Exception e){
                TorravioLogger.getLogger().error(e, e);
            }
        }
        return setDataInHTMLTable(values.toArray(new String[values.size()]));
    }

    /**
     * Joins the values of the '@'-separated field keys; e.g. A@B with values x and y gives "x y ",
     * since each plain value is followed by a space.
     */
    private String getValue(String valueKey) throws Exception {
        StringTokenizer token = new StringTokenizer(valueKey, "@");
        String values = "";
        while(token.hasMoreTokens()){
            String field = token.nextToken();
            String format = null;
            try{
                // A control.<field> setting turns the field into a javascript link; when there is
                // none, the lookup exception is ignored and format stays null.
                format = ph.getStringValue("control." + field);
            }
            catch(Exception e){
                //no requiere
            }
            Object value = "";
            if (format == null){
                value = detail.findFieldByNameCreate(field).getValue();
                // A map value is read as user codes: each key becomes a line holding the code, its
                // legal name from HQL_NOMBREUSUARIO, and <br>.
                if(value instanceof Map){
                    @SuppressWarnings("unchecked")
                    Map<Object,Object> valor = (Map<Object,Object>)value;
                    value = "";
                    for (Object v : valor.keySet()){
                        UtilHB util = new UtilHB(HQL_NOMBREUSUARIO);
                        util.setString("user",(String)BeanManager.convertObject(v, String.class));
                        util.setDate("fhasta", ApplicationDates.getDefaultExpiryDate());
                        util.setReadonly(true);
                        // With no matching person, the name is null and prints as "null", which
                        // setDataInHTMLTable later strips.
                        String persona = (String)util.getObject();
                        value = "" + value +""+escapeHtml(v)+" "+escapeHtml(persona)+"<br>";
                    }
                }
                else{
                    value = escapeHtml(value) + " ";
                }
            }
            else{
                String val = detail.findFieldByNameCreate(field).getStringValue();
                String jsVal = escapeJs(val);
                do {
                    if(format.indexOf(CONS_FIELD)>-1){
                        format = format.substring(0, format.indexOf(CONS_FIELD)) + jsVal + format.substring(format.indexOf(CONS_FIELD)+CONS_FIELD.length());
                    }
                }
                while(format.indexOf(CONS_FIELD)>-1);
                // The format is HTML-escaped into the href attribute, and the link text is the raw
                // value, HTML-escaped.
                value = "<a href=\"javascript:" + escapeHtml(format) + "\">"+escapeHtml(val)+"</a>";
            }
            values += value;
        }
        return values;
    }

    /**
     * Null becomes the text "null"; the characters & < > " ' become entities, so a<b gives a&lt;b.
     */
    protected static String escapeHtml(Object value) {
        String s = String.valueOf(value);
        StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    private static String escapeJs(String value) {
        String s = String.valueOf(value);
        StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            if (Character.isLetterOrDigit(c) || c == ' ' || c == '.' || c == '-' || c == '_') {
                sb.append(c);
            } else {
                sb.append(String.format("\\u%04x", (int) c));
            }
        }
        return sb.toString();
    }

    /**
     * Comments are '|'-separated entries, each made of '@'-separated triples label@user@text; each
     * triple gives two rows, the label with the user's name and then COMENTARIOS with the text.
     * Null comments give an empty string.
     */
    public String setCommentsInHTMLTable(String comments) throws Exception {
        if (comments != null) {
            String tableHeader = "<table width=\"95%\" cellpadding=\"0\" align=\"center\">";
            tableHeader += "<tr><td colspan=\"2\" style=\"font-weight:bold;\">Comentarios Anteriores</td></tr>";
            StringTokenizer st = new StringTokenizer(comments, "|");
            String tableData = "";
            StringTokenizer st2 = null;
            while (st.hasMoreTokens()) {
                try {
                    st2 = new StringTokenizer(st.nextToken(),"@");
                    while (st2.hasMoreTokens()) {
                    // An entry with a missing part or an unknown user stops where it fails: rows
                    // it already added stay, the rest of that entry is skipped, and later entries
                    // continue.
                    tableData += "<tr><td class=\"border\" style=\"font-weight: bold\">" + escapeHtml(st2.nextToken()) + "</td><td class=\"border\">" + escapeHtml(getLegalName(st2.nextToken().trim())) + "</td></tr>";
                    tableData += "<tr><td class=\"border\" style=\"font-weight: bold\">COMENTARIOS"  + "</td><td class=\"border\">" + escapeHtml(st2.nextToken()) + "</td></tr>";
                    }
                }
                catch (Exception e) {
                    TorravioLogger.getLogger().debug(e);
                }
            }
            String tableFooter = "</table>";
            return tableHeader + tableData + tableFooter;
        } else {
            return "";
        }

    }

    /**
     * Each argument is Label|value and becomes one row; labels and values are written as given, so
     * callers must escape them. Anything after a second '|' is dropped, and a missing value leaves
     * the cell empty.
     */
    public String setDataInHTMLTable(String ... data) throws Exception {
        String tableHeader = "<table width=\"95%\" cellpadding=\"0\" align=\"center\">";
        String tableData = "";
        StringTokenizer token = null;
        // The try wraps the whole loop, so an argument with no tokens, such as "", ends the rows
        // there and the table closes with the rows built before it.
        try {
            for (String s: data) {
                // Removes the whole word null, so a null value printed as "null" shows as an empty
                // cell.
                s=s.replaceAll("\\bnull\\b", "");
                token = new StringTokenizer(s,"|");
                tableData += "<tr><td class=\"border\" style=\"font-weight: bold\">" + token.nextToken() + "</td><td class=\"border\">" + (token.hasMoreTokens() ? token.nextToken() : "") + "</td></tr>";
            }
        }
        catch (Exception e) {
            TorravioLogger.getLogger().debug(e);
        }
        String tableFooter = "</table>";
        return tableHeader + tableData + tableFooter;
    }

    /**
     * Splits on '|' into list items, e.g. a|b gives <ul><li>a<li>b</ul>; items are not escaped.
     */
    public String parseInHTML(String documents) throws Exception {
        String ul = "";
        StringTokenizer token = new StringTokenizer(documents, "|");
        ul += "<ul>";
        while (token.hasMoreTokens()) {
            ul += "<li>" + token.nextToken();
        }
        ul += "</ul>";
        return ul;
    }

    /**
     * Gives "subsystem transaction version description", keyed by language at the default expiry
     * timestamp.
     */
    private String getTransactionDescription(String lan, String subsystem, String transaction, String version) throws Exception {
        TransactionKey key = new TransactionKey(lan, subsystem, transaction, version, ApplicationDates.getDefaultExpiryTimestamp());
        Transaction trn = Helper.getSession().get(Transaction.class, key);
        return subsystem + " " + transaction + " " + version + " " + trn.getDescripcion();
    }

    /**
     * A null area code gives null, which getMailData turns into a blank row.
     */
    private String getAreaDescription(String language, Integer company, String carea) throws Exception {
        if (carea != null) {
            TareaKey key = new TareaKey(language, company, carea, ApplicationDates.getDefaultExpiryTimestamp());
            Tarea tarea = Helper.getSession().get(Tarea.class, key);
            return carea + " " + tarea.getNombre();
        }
        return null;
    }

    /**
     * Gives "code name" for the branch, as getOfficeDescription does for the office.
     */
    private String getBranchDescription(Integer branch, Integer company) throws Exception {
        TbranchKey key = new TbranchKey(branch, company, ApplicationDates.getDefaultExpiryTimestamp());
        Tbranch tbranch = Helper.getSession().get(Tbranch.class, key);
        return branch + " " + tbranch.getNombre();
    }

    private String getOfficeDescription(Integer office, Integer company) throws Exception {
        TofficeKey key = new TofficeKey(office, company, ApplicationDates.getDefaultExpiryTimestamp());
        Toffice toffice = Helper.getSession().get(Toffice.class, key);
        return office + " " + toffice.getNombre();
    }

    /**
     * The class name's value in NotificationOrders is used as the mail subject; a new handler is
     * created here, so the method also works from a static call.
     */
    public static String getNotificationOrder(String className) throws Exception {
        PropertiesHandler pr = new PropertiesHandler("NotificationOrders");
        return pr.getStringValue(className);
    }
}
