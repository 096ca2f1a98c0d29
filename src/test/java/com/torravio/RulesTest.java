/*
 * Tests the Drools-backed rule helpers and jobs against rows seeded once in rows. These are users
 * RU1 to RU3, an inactive RUX and requester RREQ, their roles, an account, pending authorizations,
 * company parameters naming default rules, and rules 901 to 904 stored as DRL text. FITHelper's
 * user and role lookups, RuleTriggerVerify's fallback rules and rule updates from spreadsheet
 * decision tables are each checked, along with their error codes. close ends the session and
 * clears the request session after every test, so no state carries over.
 */
package com.torravio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torravio.bpm.common.RuleTrigger;
import com.torravio.bpm.common.RuleTriggerVerify;
import com.torravio.common.Helper;
import com.torravio.common.RequestData;
import com.torravio.common.exception.TorravioException;
import com.torravio.drools.FITHelper;
import com.torravio.drools.RuleHelper;
import com.torravio.drools.RuleMaintenance;
import com.torravio.dto.management.Detail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RulesTest extends JobTestSupport {

    /**
     * Package and imports shared by every DRL here; the rules need Detail and FITHelper on their
     * import list.
     */
    static final String HEAD = "package rules; import com.torravio.dto.management.Detail; import com.torravio.drools.FITHelper; ";

    /** DRL text of a rule that sets the given fields on every detail. */
    static String drl(String name, String... fieldValues) {
        // fieldValues alternate field names and Java expressions, so string values must arrive
        // already quoted. For example, drl("x", "A", "\"B\"") gives
        // $d.findFieldByNameCreate("A").setValue("B"); as the then part. An odd count fails with
        // an index out of bounds.
        StringBuilder then = new StringBuilder();
        for (int i = 0; i < fieldValues.length; i += 2) {
            then.append("$d.findFieldByNameCreate(\"").append(fieldValues[i]).append("\").setValue(")
                    .append(fieldValues[i + 1]).append("); ");
        }
        // The rule matches any Detail fact and binds it as $d.
        return HEAD + "rule \"" + name + "\" when $d : Detail() then " + then + "end";
    }

    /** Rule number with its subrogate flag and current DRL. */
    static void rule(int number, String subrogado, String drl) {
        // treglasbpmid holds the rule number with its subrogate flag; the definition row stores
        // the DRL valid up to CURRENT.
        sql("insert into treglasbpmid values (?, ?)", number, subrogado);
        sql("insert into treglasbpmdefinicion (creglabpm, fhasta, pseudocodigo) values (?, " + CURRENT + ", ?)", number, drl);
    }

    /** Users, persons, mail addresses, roles, an account and the company's rule parameters. */
    @BeforeAll
    static void rows() {
        String[] users = { "RU1", "RU2", "RU3", "RUX", "RREQ" };
        // Persons 101 to 105 go to RU1, RU2, RU3, RUX and RREQ.
        users(101, users);
        for (int i = 0; i < users.length; i++) {
            sql("insert into tpersonadirecciones values (?, 1, " + CURRENT + ", 'CE', ?)", 101 + i, users[i] + "@banco.test");
            sql("insert into tcompaniausuarios values (1, ?, " + CURRENT + ", 1, 1)", users[i]);
        }
        // RUX is made inactive so that rule 904, which names it, exercises the inactive-user
        // fallback.
        sql("update tusuarios set cestatususuario = 'INA' where cusuario = 'RUX'");
        // Person 105 belongs to RREQ and gets RU1 as its officer, which the OFICIAL PERSONA lookup
        // returns.
        sql("update tpersona set cusuario_oficialpersona = 'RU1' where cpersona = 105");
        // Role 701 AUTORIZADOR holds RU1 and RU2, 702 and 703 share the name DUPLICADO, 704 VACIO
        // has no users, and 705 LIBRE holds RU1 to RU3. Pending rows give RU1 two, RU2 one and RU3
        // none. RULURESROL, BUZON_DEFAULT and DEFAULT_SUBROGADO point at rules 901, 902 and 903.
        for (String statement : new String[] {
                "insert into troles values (701, " + CURRENT + ", 'AUTORIZADOR')",
                "insert into troles values (702, " + CURRENT + ", 'DUPLICADO')",
                "insert into troles values (703, " + CURRENT + ", 'DUPLICADO')",
                "insert into troles values (704, " + CURRENT + ", 'VACIO')",
                "insert into troles values (705, " + CURRENT + ", 'LIBRE')",
                "insert into tcompaniausuariosroles values (1, 'RU1', 705, " + CURRENT + ")",
                "insert into tcompaniausuariosroles values (1, 'RU2', 705, " + CURRENT + ")",
                "insert into tcompaniausuariosroles values (1, 'RU3', 705, " + CURRENT + ")",
                "insert into tcompaniausuariosroles values (1, 'RU1', 701, " + CURRENT + ")",
                "insert into tcompaniausuariosroles values (1, 'RU2', 701, " + CURRENT + ")",
                "insert into tcuenta values ('C1', " + CURRENT + ", 'RU3')",
                "insert into tautorizacionflujo (cusuario_autoriza, sautorizacionflujo) values ('RU1', 901)",
                "insert into tautorizacionflujo (cusuario_autoriza, sautorizacionflujo) values ('RU1', 902)",
                "insert into tautorizacionflujo (cusuario_autoriza, sautorizacionflujo) values ('RU2', 901)",
                "insert into tcompaniaparametrossistema values (1, 'RULURESROL', " + CURRENT + ", 901)",
                "insert into tcompaniaparametrossistema values (1, 'BUZON_DEFAULT', " + CURRENT + ", 902)",
                "insert into tcompaniaparametrossistema values (1, 'DEFAULT_SUBROGADO', " + CURRENT + ", 903)",
                "insert into tcompaniaparametrossistema values (1, 'MAX_NOTIFICACIONES', " + CURRENT + ", 3)" }) {
            sql(statement);
        }
        // Rule 901 maps the empty role VACIO to AUTORIZADOR through the _ROL_ORI and _ROL_RES
        // fields.
        rule(901, "0", HEAD + "rule \"roles\" when $d : Detail(findFieldByNameCreate(\"_ROL_ORI\").stringValue == \"VACIO\")"
                + " then $d.findFieldByNameCreate(\"_ROL_RES\").setValue(\"AUTORIZADOR\"); end");
        // Rules 902 and 903 are flagged as subrogate; 904 is not, and it names the inactive RUX.
        rule(902, "1", drl("buzon", "_USER_NOTIFY", "\"RU1\"", "_AUT_ESTADO", "\"AUTORIZACION\""));
        rule(903, "1", drl("subrogado", "_USER_NOTIFY", "\"RU2\"", "_AUT_ESTADO", "\"AUTORIZACION\""));
        rule(904, "0", drl("inactivo", "_USER_NOTIFY", "\"RUX\"", "_AUT_ESTADO", "\"AUTORIZACION\""));
    }

    @AfterEach
    void close() {
        Helper.closeSession();
        // Clearing the request session keeps a Detail set by one test from reaching the next.
        RequestData.setSession(null);
    }

    /**
     * Gives a fresh detail from RREQ in company 1, branch 1 and office 1, matching the seeded
     * company users.
     */
    static Detail detail() {
        Detail d = new Detail();
        d.setUser("RREQ");
        d.setCompany(1);
        d.setOriginBranch(1);
        d.setOriginOffice(1);
        return d;
    }

    @Test
    void getUserResolvesEachKind() throws Exception {
        Detail d = detail();
        d.findFieldByNameCreate("CCUENTA").setValue("C1");
        d.findFieldByNameCreate("CPERSONA").setValue("105");
        // USER gives the requester itself, OFICIAL CUENTA gives the account owner RU3, and OFICIAL
        // PERSONA gives person 105's officer, RU1.
        assertEquals("RREQ", FITHelper.getUser("USER", d));
        assertEquals("RU3", FITHelper.getUser("OFICIAL CUENTA", d));
        assertEquals("RU1", FITHelper.getUser("OFICIAL PERSONA", d));
        // AUTORIZADOR is a role name here, so either of its two users may come back.
        assertTrue(FITHelper.getUser("AUTORIZADOR", d).matches("RU1|RU2"));
        // Person 101 has no officer set, which gives RDL-004.
        d.findFieldByNameCreate("CPERSONA").setValue("101");
        assertEquals("RDL-004", assertThrows(TorravioException.class, () -> FITHelper.getUser("OFICIAL PERSONA", d)).getCode());
    }

    @Test
    void rolePoliciesPickAUserOfTheRole() throws Exception {
        // Repeated ten times to show the pick is stable. RU2, with one pending row against RU1's
        // two, is the least busy AUTORIZADOR, and RU3 with none is the least busy LIBRE. Lookup by
        // role code 701 may give either member.
        for (int i = 0; i < 10; i++) {
            assertEquals("RU2", FITHelper.getUserFromRoleLessBussy("AUTORIZADOR", detail()));
            assertEquals("RU3", FITHelper.getUserFromRoleLessBussy("LIBRE", detail()));
            assertTrue(FITHelper.getUserFromRoleCode("701", detail()).matches("RU1|RU2"));
        }
        Detail d = detail();
        // VACIO has no users, so the default role rule 901 writes AUTORIZADOR into _ROL_RES, and a
        // user of that role is returned.
        assertTrue(FITHelper.getUserFromRoleDefault("VACIO", d).matches("RU1|RU2"));
        assertEquals("AUTORIZADOR", d.findFieldByName("_ROL_RES").getValue());
        // Moving the detail to office 9 makes getUserFromRole fail with RDL003, where office 1
        // found users above.
        d.setOriginOffice(9);
        assertEquals("RDL003", assertThrows(TorravioException.class, () -> FITHelper.getUserFromRole("AUTORIZADOR", d)).getCode());
    }

    @Test
    void roleAndRuleLookupErrors() {
        // 701 is the role code. An unknown name gives RDL001, and the duplicated name gives
        // RDL002.
        assertEquals(701, FITHelper.getRoleCodeByName("AUTORIZADOR"));
        assertEquals("RDL001", assertThrows(TorravioException.class, () -> FITHelper.getRoleCodeByName("NADA")).getCode());
        assertEquals("RDL002", assertThrows(TorravioException.class, () -> FITHelper.getRoleCodeByName("DUPLICADO")).getCode());
        // A missing rule 999 gives BPM-02, executeRule with a null rule gives BPM-03, and an
        // unknown company parameter gives GEN666.
        assertEquals("BPM-02", assertThrows(TorravioException.class, () -> FITHelper.findDrl(999)).getCode());
        assertEquals("BPM-03", assertThrows(TorravioException.class, () -> new RuleTrigger().executeRule(detail(), null)).getCode());
        assertEquals("GEN666", assertThrows(TorravioException.class,
                () -> new RuleTriggerVerify().getParameterValue(1, "NO_EXISTE")).getCode());
    }

    @Test
    void ruleTriggerVerifyHandlesSubrogateInactiveUserAndHistory() throws Exception {
        Detail origin = detail();
        // origin is installed as the request session, and the later check on it shows the notified
        // user is copied there as well as into d.
        RequestData.setSession(origin);
        Detail d = detail();
        // Rule -1 makes the default subrogate rule 903, named by DEFAULT_SUBROGADO, run and set
        // RU2.
        new RuleTriggerVerify().executeRule(d, "-1");
        assertEquals("RU2", d.findFieldByName("_USER_NOTIFY").getValue());
        assertEquals("RU2", origin.findFieldByName("_USER_NOTIFY").getValue());

        Detail inactive = detail();
        // Rule 904 names the inactive RUX, so the mailbox rule 902 from BUZON_DEFAULT gives RU1
        // instead, and _AUTH_HISTORY records one notification for RU1.
        new RuleTriggerVerify().executeRule(inactive, "904");
        assertEquals("RU1", inactive.findFieldByName("_USER_NOTIFY").getValue());
        Map<?, ?> history = (Map<?, ?>) inactive.findFieldByName("_AUTH_HISTORY").getValue();
        assertEquals(1, history.get("RU1"));
    }

    /** A decision table: MONTO over the limit asks for authorization. */
    static byte[] xls(int limit) throws Exception {
        HSSFWorkbook book = new HSSFWorkbook();
        Sheet sheet = book.createSheet("Reglas");
        // The rows follow the Drools decision-table layout: RuleSet and Import headers, a
        // RuleTable name, CONDITION and ACTION columns, the $d binding, the $param templates, a
        // label row and one data row. With limit 100 the table yields a rule that sets _AUT_ESTADO
        // to AUTORIZACION when MONTO is over 100.
        String[][] rows = { { "RuleSet", "rules" }, { "Import", "com.torravio.dto.management.Detail" }, {},
            { "RuleTable Montos" }, { "CONDITION", "ACTION" }, { "$d : Detail", "" },
            { "findFieldByNameCreate(\"MONTO\").integerValue > $param",
                "$d.findFieldByNameCreate(\"_AUT_ESTADO\").setValue(\"$param\");" },
            { "Monto", "Estado" }, { String.valueOf(limit), "AUTORIZACION" } };
        for (int r = 0; r < rows.length; r++) {
            org.apache.poi.ss.usermodel.Row row = sheet.createRow(r);
            for (int c = 0; c < rows[r].length; c++) {
                row.createCell(c).setCellValue(rows[r][c]);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        book.write(out);
        book.close();
        return out.toByteArray();
    }

    /**
     * Runs a stored rule on a fresh detail with the given MONTO and returns the _AUT_ESTADO it
     * ends with.
     */
    static String evaluate(int rule, String monto) throws Exception {
        Detail d = detail();
        d.findFieldByNameCreate("MONTO").setValue(monto);
        RuleHelper.getInstance().executeRuleToDetail(rule, d, false, false);
        return d.findFieldByNameCreate("_AUT_ESTADO").getStringValue();
    }

    @Test
    void updateRuleReplacesTheDrlWithTheDecisionTable() throws Exception {
        // Rule 910 starts with an empty rule, so there is a definition row for updateRule to
        // replace.
        rule(910, "0", drl("vacia"));
        RuleHelper.getInstance().updateRule(910, new ByteArrayInputStream(xls(100)));
        Helper.commitTransaction();
        assertTrue(FITHelper.findDrl(910).contains("RuleTable") || FITHelper.findDrl(910).contains("Montos"));
        // 500 is over the limit of 100, so the table rule fires.
        assertEquals("AUTORIZACION", evaluate(910, "500"));
        // Rule 911 has no row, so updateRule fails with RUL-0001.
        assertEquals("RUL-0001", assertThrows(TorravioException.class,
                () -> RuleHelper.getInstance().updateRule(911, new ByteArrayInputStream(xls(1)))).getCode());
    }

    @Test
    void ruleMaintenanceStoresChangedTemplatesAndSkipsUnchanged() throws Exception {
        // The spreadsheet is Base64-encoded to travel as a field value. Its limit of 10 makes
        // MONTO 11 fire.
        String data = Base64.encodeBase64String(xls(10));
        String record = "<detail><table name=\"TREGLASBPMDEFINICION\"><record number=\"0\">"
                + "<field name=\"CREGLABPM\">%d</field><field name=\"PLANTILLA\" old=\"%s\">%s</field>"
                + "<field name=\"PLANTILLACONDATOS\" old=\"%s\">%s</field></record></table></detail>";
        // For 920 both templates differ from the old x, so it is stored. For 921 old equals new,
        // so nothing is written. For 922, PLANTILLA is sent as null and only PLANTILLACONDATOS
        // changes, yet its rule still evaluates.
        run(RuleMaintenance.class, String.format(record, 920, "x", data, "x", data), null);
        run(RuleMaintenance.class, String.format(record, 921, data, data, data, data), null);
        run(RuleMaintenance.class, String.format(record, 922, "", "", "x", data)
                .replace("<field name=\"PLANTILLA\" old=\"\"></field>", "<field name=\"PLANTILLA\" null=\"true\"/>"), null);
        assertEquals("AUTORIZACION", evaluate(922, "11"));
        assertTrue(FITHelper.findDrl(920).contains("rule \""));
        assertEquals("AUTORIZACION", evaluate(920, "11"));
        // The zero count for 921 shows unchanged templates are skipped rather than written.
        assertEquals(0L, ((Number) value("select count(*) from treglasbpmdefinicion where creglabpm = 921")).longValue());
    }
}
