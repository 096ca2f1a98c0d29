/*
 * Models one request message and converts it to and from XML. Header values live in an
 * insertion-ordered map behind typed getters and setters, while fields, tables with criteria and
 * records, the response and the optional financial request hold the body. The XMLParser
 * constructor rebuilds what toErrorXml writes, but field and header values come back as Strings
 * unless null or map, so typed header getters convert on read. Lookup helpers find items by exact
 * name, and getTraceData flattens the message for logging.
 */
package com.torravio.dto.management;

import com.torravio.common.BeanManager;
import com.torravio.common.Clonador;
import com.torravio.common.helper.XMLParser;
import com.torravio.dto.GeneralResponse;
import com.torravio.dto.financial.FinancialRequest;
import com.torravio.dto.financial.ItemRequest;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONObject;

import org.w3c.dom.Element;

/**
 * Mensaje de una solicitud: valores de cabecera, campos en orden, tablas con registros y
 * criterios, la respuesta y, si la hay, la solicitud financiera. Se escribe como XML con
 * toErrorXml() y se lee con new Detail(new XMLParser(xml)); el formato esta en el README.
 */
public class Detail implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Values may be any object, and read from XML they are Strings; insertion order sets the order
     * of attributes written by toErrorXml.
     */
    private final Map<String, Object> header = new LinkedHashMap<String, Object>();

    /**
     * Top-level fields in insertion order; they are written before the tables and read back in
     * document order.
     */
    private final List<Field> fields = new ArrayList<Field>();

    private final List<Table> tables = new ArrayList<Table>();

    private GeneralResponse response;

    /**
     * Null means the message has none; hasFinancialRequest tests this.
     */
    private FinancialRequest financialRequest;

    public Detail() {
        super();
    }

    /**
     * Lee el mensaje del XML que escribe toErrorXml(); los valores leidos son textos, salvo los
     * campos map="true", que son mapas (escritos en JSON).
     */
    public Detail(XMLParser parser) {
        // Reads header, fields, tables, financial and response in that order; elements are matched
        // by tag among direct children, so their interleaving in the XML does not matter.
        Element root = parser.getRoot();
        // Every root attribute goes into the header as text, e.g. company="12" is stored as "12"
        // and getCompany converts it.
        for (int i = 0; i < root.getAttributes().getLength(); i++) {
            header.put(root.getAttributes().item(i).getNodeName(), root.getAttributes().item(i).getNodeValue());
        }
        for (Element e : XMLParser.children(root, "field")) {
            fields.add(readField(e));
        }
        for (Element t : XMLParser.children(root, "table")) {
            Table table = new Table(t.getAttribute("name"), XMLParser.attribute(t, "alias"));
            // page and requested are optional here though toErrorXml always writes them; a
            // non-numeric value throws NumberFormatException.
            if (t.hasAttribute("page")) {
                table.setPageNumber(Integer.parseInt(t.getAttribute("page")));
            }
            if (t.hasAttribute("requested")) {
                table.setRequestedRecords(Integer.parseInt(t.getAttribute("requested")));
            }
            for (Element c : XMLParser.children(t, "criterion")) {
                table.getCriteria().add(readField(c));
            }
            for (Element r : XMLParser.children(t, "record")) {
                // number is required: an absent attribute reads as an empty string and
                // Integer.valueOf then throws.
                Record record = new Record(Integer.valueOf(r.getAttribute("number")));
                for (Element f : XMLParser.children(r, "field")) {
                    record.getFields().add(readField(f));
                }
                table.getRecords().add(record);
            }
            tables.add(table);
        }
        // Each financial element replaces the previous request, so only the last one is kept, with
        // its items in order.
        for (Element fin : XMLParser.children(root, "financial")) {
            financialRequest = new FinancialRequest();
            for (Element item : XMLParser.children(fin, "item")) {
                financialRequest.getItems().add(new ItemRequest(XMLParser.attribute(item, "account"),
                        (BigDecimal) BeanManager.convertObject(XMLParser.attribute(item, "amount"), BigDecimal.class)));
            }
        }
        // As with financial, a later response element overrides an earlier one; message is null
        // when absent.
        for (Element r : XMLParser.children(root, "response")) {
            response = new GeneralResponse(r.getAttribute("code"), XMLParser.attribute(r, "message"));
        }
    }

    private static Field readField(Element e) {
        // A null attribute, whatever its value, makes the value null; otherwise a map attribute
        // parses the text as a JSON object, and plain text is kept as a String.
        Field f = new Field(e.getAttribute("name"), e.hasAttribute("null") ? null
                : e.hasAttribute("map") ? JSONObject.fromObject(e.getTextContent()) : e.getTextContent());
        f.setOldValue(XMLParser.attribute(e, "old"));
        return f;
    }

    /**
     * Linear scan returning the first field whose name equals the given one exactly, case
     * included, or null.
     */
    static Field find(List<Field> list, String name) {
        for (Field f : list) {
            if (f.getName().equals(name)) {
                return f;
            }
        }
        return null;
    }

    static Field findCreate(List<Field> list, String name) {
        Field f = find(list, name);
        if (f == null) {
            // A created field starts null and goes to the end, so unless set it is written with
            // null="true".
            f = new Field(name, null);
            list.add(f);
        }
        return f;
    }

    public Field findFieldByName(String name) {
        return find(fields, name);
    }

    public Field findFieldByNameCreate(String name) {
        return findCreate(fields, name);
    }

    public List<Field> getFields() {
        return fields;
    }

    public int getTablesCount() {
        return tables.size();
    }

    public Table findTableByName(String name) {
        for (Table t : tables) {
            if (t.getName().equals(name)) {
                return t;
            }
        }
        return null;
    }

    public Table findTableByAlias(String alias) {
        for (Table t : tables) {
            // A null alias never matches, not even a table without alias.
            if (alias != null && alias.equals(t.getAlias())) {
                return t;
            }
        }
        return null;
    }

    public GeneralResponse getResponse() {
        return response;
    }

    public void setResponse(GeneralResponse response) {
        this.response = response;
    }

    public boolean hasFinancialRequest() {
        return financialRequest != null;
    }

    public FinancialRequest toFinancialRequest() {
        return financialRequest;
    }

    public Detail cloneMe() {
        return (Detail) Clonador.clonar(this);
    }

    private String head(String key) {
        // Header values may be Strings read from XML or objects put by the setters, so each typed
        // read converts through BeanManager.
        return (String) BeanManager.convertObject(header.get(key), String.class);
    }

    private Integer headInt(String key) {
        return (Integer) BeanManager.convertObject(header.get(key), Integer.class);
    }

    public String getMessageId() { return head("messageId"); }
    public void setMessageId(String value) { header.put("messageId", value); }
    public void setType(String value) { header.put("type", value); }
    public String getUser() { return head("user"); }
    public void setUser(String value) { header.put("user", value); }
    public Integer getCompany() { return headInt("company"); }
    public void setCompany(Integer value) { header.put("company", value); }
    public String getSubsystem() { return head("subsystem"); }
    public void setSubsystem(String value) { header.put("subsystem", value); }
    public String getTransaction() { return head("transaction"); }
    public void setTransaction(String value) { header.put("transaction", value); }
    public String getVersion() { return head("version"); }
    public void setVersion(String value) { header.put("version", value); }
    public String getLanguage() { return head("language"); }
    public String getTerminal() { return head("terminal"); }
    public void setTerminal(String value) { header.put("terminal", value); }
    public String getSessionid() { return head("sessionid"); }
    public void setSessionid(String value) { header.put("sessionid", value); }
    public Integer getOriginBranch() { return headInt("originBranch"); }
    public void setOriginBranch(Integer value) { header.put("originBranch", value); }
    public Integer getOriginOffice() { return headInt("originOffice"); }
    public void setOriginOffice(Integer value) { header.put("originOffice", value); }
    public String getArea() { return head("area"); }
    public void setArea(String value) { header.put("area", value); }

    /**
     * Copia los valores de cabecera de otro mensaje.
     */
    public void copyHeader(Detail other) {
        // Keys present in both are overwritten in place, new keys are appended after the existing
        // order, and keys only in this message stay.
        header.putAll(other.header);
    }

    /**
     * Valores del mensaje para trazas: "H:" cabecera, "T:" tabla.registro.campo, "F:" campo.
     */
    public Map<String, Object> getTraceData() {
        // Order is header, then table records, then top-level fields; criteria, response and
        // financial items are left out. E.g. field A of record 0 in table T gives key T:T.0.A.
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        for (Map.Entry<String, Object> e : header.entrySet()) {
            m.put("H:" + e.getKey(), e.getValue());
        }
        for (Table t : tables) {
            for (Record r : t.getRecords()) {
                for (Field f : r.getFields()) {
                    m.put("T:" + t.getName() + "." + r.getNumber() + "." + f.getName(), f.getValue());
                }
            }
        }
        for (Field f : fields) {
            m.put("F:" + f.getName(), f.getValue());
        }
        return m;
    }

    /**
     * Escribe el mensaje como XML.
     */
    public String toErrorXml() {
        StringBuilder sb = new StringBuilder("<detail");
        for (Map.Entry<String, Object> e : header.entrySet()) {
            // A null header value is not written, so after reading back that key is absent from
            // the header.
            if (e.getValue() != null) {
                sb.append(' ').append(e.getKey()).append("=\"").append(XMLParser.escape(e.getValue())).append('"');
            }
        }
        sb.append(">\n");
        writeFields(sb, "field", fields, "  ");
        for (Table t : tables) {
            sb.append("  <table name=\"").append(XMLParser.escape(t.getName())).append('"');
            if (t.getAlias() != null) {
                sb.append(" alias=\"").append(XMLParser.escape(t.getAlias())).append('"');
            }
            sb.append(" page=\"").append(t.getPageNumber()).append("\" requested=\"").append(t.getRequestedRecords()).append("\">\n");
            writeFields(sb, "criterion", t.getCriteria(), "    ");
            // Records are written in list order with their own number; the reader takes the number
            // attribute, not the position.
            for (Record r : t.getRecords()) {
                sb.append("    <record number=\"").append(r.getNumber()).append("\">\n");
                writeFields(sb, "field", r.getFields(), "      ");
                sb.append("    </record>\n");
            }
            sb.append("  </table>\n");
        }
        if (financialRequest != null) {
            sb.append("  <financial>\n");
            for (ItemRequest i : financialRequest.getItems()) {
                // The amount is appended with BigDecimal's toString and read back by the
                // constructor through BeanManager.
                sb.append("    <item account=\"").append(XMLParser.escape(i.getAccount())).append("\" amount=\"")
                        .append(i.getAmount()).append("\"/>\n");
            }
            sb.append("  </financial>\n");
        }
        if (response != null) {
            sb.append("  <response code=\"").append(XMLParser.escape(response.getCode())).append("\" message=\"")
                    .append(XMLParser.escape(response.getUserMessage())).append("\"/>\n");
        }
        return sb.append("</detail>").toString();
    }

    private static void writeFields(StringBuilder sb, String tag, List<Field> list, String indent) {
        for (Field f : list) {
            sb.append(indent).append('<').append(tag).append(" name=\"").append(XMLParser.escape(f.getName())).append('"');
            if (f.getOldValue() != null) {
                sb.append(" old=\"").append(XMLParser.escape(f.getOldValue())).append('"');
            }
            // Three forms, matching readField: null gives a self-closing element with null="true",
            // a Map goes out as JSON text with map="true", and anything else as its String.valueOf
            // text, so an Integer 5 is read back as the String "5".
            if (f.getValue() == null) {
                sb.append(" null=\"true\"/>\n");
            } else if (f.getValue() instanceof Map) {
                sb.append(" map=\"true\">").append(XMLParser.escape(JSONObject.fromObject(f.getValue()))).append("</")
                        .append(tag).append(">\n");
            } else {
                sb.append('>').append(XMLParser.escape(f.getValue())).append("</").append(tag).append(">\n");
            }
        }
    }

    @Override
    public String toString() {
        // Yields the full XML, so logging a Detail prints the whole message.
        return toErrorXml();
    }
}
