/*
 * Runs the BPM commands end to end against a seeded database. Each test builds detail XML, runs a
 * command class on it, then checks the returned Detail, rows in TINSTANCIAFLUJO and
 * TAUTORIZACIONFLUJO, and process variables read through BPMProcessor. The fixture registers rule
 * 800, which sends amounts over 100 to authorizers FA1 and FA2, along with users, a transaction, a
 * branch and an office. Requests come from FREQ with a fresh message id each, so flows from
 * different tests never share a message row. Most signal tests start a flow with start() and then
 * answer it as FA1 or FA2 through by().
 */
package com.torravio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torravio.bpm.client.BPMProcessor;
import com.torravio.bpm.command.BPMFinishFlow;
import com.torravio.bpm.command.BPMInitFlow;
import com.torravio.bpm.command.BPMInitFlowDinamic;
import com.torravio.bpm.command.BPMInitFlowMultirecord;
import com.torravio.bpm.command.BPMInitFlowNewOnly;
import com.torravio.bpm.command.BPMInitFlowWait;
import com.torravio.bpm.command.BPMInitTransactionFlow;
import com.torravio.bpm.command.BPMSendMessage;
import com.torravio.bpm.command.BPMSendNO;
import com.torravio.bpm.command.BPMSendOK;
import com.torravio.bpm.command.BPMSendTransaction;
import com.torravio.bpm.command.BPMStatusData;
import com.torravio.bpm.maintenance.BpmSendMessageSaveData;
import com.torravio.dto.management.Detail;

import java.util.concurrent.atomic.AtomicInteger;

import net.sf.json.JSONObject;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class FlowTest extends JobTestSupport {

    /**
     * One counter for the whole class, so each request gets a distinct messageId (FM1, FM2 and so
     * on) whatever order the tests run in. An AtomicInteger keeps the ids distinct even if tests
     * run concurrently.
     */
    private static final AtomicInteger MESSAGES = new AtomicInteger();

    /** Authorizers FA1 then FA2 for amounts over 100; an authorization by FA2 approves. */
    static final String RULE = RulesTest.HEAD + "rule \"montos\" when $d : Detail() then "
            + "if (new java.math.BigDecimal($d.findFieldByNameCreate(\"MONTO\").getStringValue()).intValue() <= 100"
            + " || \"FA2\".equals($d.getUser())) { $d.findFieldByNameCreate(\"_AUT_ESTADO\").setValue(\"APROBADO\"); }"
            + " else { $d.findFieldByNameCreate(\"_AUT_ESTADO\").setValue(\"AUTORIZACION\");"
            + " $d.findFieldByNameCreate(\"_USER_NOTIFY\").setValue(\"FA1\");"
            + " $d.findFieldByNameCreate(\"_USER_NOTIFY2\").setValue(\"FA2\"); } end";

    /**
     * Shared by requests and answers. Language ES, subsystem 01, transaction 0001 and version 01
     * match the transaction row inserted in rows(), and branch 1 and office 1 match the branch and
     * office rows.
     */
    static final String HEADER = "company=\"1\" language=\"ES\" subsystem=\"01\" transaction=\"0001\" version=\"01\""
            + " originBranch=\"1\" originOffice=\"1\" terminal=\"T1\"";

    @BeforeAll
    static void rows() {
        // Stores RULE under code 800, the value each request puts in APPLYRULE.
        RulesTest.rule(800, "0", RULE);
        // Creates the two authorizers FA1 and FA2 and the requester FREQ named throughout the
        // tests.
        users(201, "FA1", "FA2", "FREQ");
        sql("insert into tsubsistematransacciones values ('ES', '01', '0001', '01', " + CURRENT + ", 'CREDITO')");
        sql("insert into tsucursales values (1, 1, " + CURRENT + ", 'MATRIZ')");
        sql("insert into toficinas values (1, 1, " + CURRENT + ", 'CENTRO')");
    }

    /** A request of FREQ for the amount, with its own message id, and extra fields. */
    static String request(String flow, int amount, String fields) {
        // Pre-increments the counter, so the first request built is FM1. For example, flow
        // autorizacion, amount 500 and no fields give a detail with _FLOWNAME autorizacion,
        // APPLYRULE 800 and two financial items: account 001 with 500 and account 002 with 0.
        return "<detail messageId=\"FM" + MESSAGES.incrementAndGet() + "\" user=\"FREQ\" " + HEADER + ">"
                + "<field name=\"_FLOWNAME\">" + flow + "</field><field name=\"APPLYRULE\">800</field>" + fields
                + "<financial><item account=\"001\" amount=\"" + amount + "\"/><item account=\"002\" amount=\"0\"/></financial>"
                + "</detail>";
    }

    /**
     * Starts the flow with BPMInitFlow and returns the process id it writes to BPMInstanceName.
     * Amounts over 100 make the rule ask for authorization, so the flow stays open for later
     * signals.
     */
    static String start(String flow, int amount) {
        return run(BPMInitFlow.class, request(flow, amount, ""), null).findFieldByName("BPMInstanceName").getStringValue();
    }

    /**
     * Builds an answer as the given user for the process named in BPMInstanceName. It uses the
     * same header as requests, appends the extra fields and carries no messageId.
     */
    static String by(String user, String pid, String fields) {
        return "<detail user=\"" + user + "\" " + HEADER + "><field name=\"BPMInstanceName\">" + pid + "</field>" + fields
                + "</detail>";
    }

    /**
     * Looks the flag up by instance name, not by message id. Tests expect "0" while the flow is
     * open and "1" once it has ended.
     */
    static String finished(String pid) {
        return (String) value("select finalizado from tinstanciaflujo where nombreinstancia = ?", pid);
    }

    @Test
    void initFlowStartsTheFlowAndRegistersIt() {
        String xml = request("autorizacion", 500, "");
        // Cuts the messageId out of the XML, from the FM prefix up to the quote before user, for
        // example FM7.
        String message = xml.substring(xml.indexOf("FM"), xml.indexOf("\" user"));
        // Seeds an authorization row for FA9 that names the message instead of a process, so the
        // test can check that starting the flow rewrites it to the process id.
        sql("insert into tautorizacionflujo (cusuario_autoriza, sautorizacionflujo, nombreinstancia) values ('FA9', 1, ?)",
                message);

        Detail d = run(BPMInitFlow.class, xml, null);

        String pid = d.findFieldByName("BPMInstanceName").getStringValue();
        // 500 is over 100 and the requester is FREQ, not FA2, so the rule takes its else branch:
        // state AUTORIZACION, with FA1 as the first user to notify.
        assertEquals("AUTORIZACION", d.findFieldByName("_AUT_ESTADO").getValue());
        assertEquals("FA1", d.findFieldByName("_USER_NOTIFY").getValue());
        // These fields were never sent; they match the financial items, with amount 500 from the
        // first item and account 002 from the second.
        assertEquals("500", d.findFieldByName("MONTO").getValue());
        assertEquals("002", d.findFieldByName("CUENTA_DESTINO").getValue());
        assertEquals("0", finished(pid));
        // The current activity is stored with a leading bar, here |revision.
        assertEquals("|revision", value("select actividadactual from tinstanciaflujo where numeromensaje = ?", message));
        assertEquals(pid, value("select nombreinstancia from tautorizacionflujo where cusuario_autoriza = 'FA9'"));
        // The origin variable keeps a Detail whose BPMInstanceName equals the new process id.
        assertEquals(pid, ((Detail) new BPMProcessor(pid).getVariable("origin")).findFieldByName("BPMInstanceName").getValue());
    }

    @Test
    void initFlowKindsStartOnlyWhenAsked() {
        // BPMInitFlowDinamic starts no flow unless _INIT_FLOW is true, and BPMInitFlowNewOnly
        // starts one only when NUEVA is SI, not NO. Without a flow, BPMInstanceName stays absent.
        assertNull(run(BPMInitFlowDinamic.class, request("autorizacion", 500, ""), null).findFieldByName("BPMInstanceName"));
        assertNotNull(run(BPMInitFlowDinamic.class, request("autorizacion", 500,
                "<field name=\"_INIT_FLOW\">true</field>"), null).findFieldByName("BPMInstanceName"));
        assertNull(run(BPMInitFlowNewOnly.class, request("autorizacion", 500, "<field name=\"NUEVA\">NO</field>"), null)
                .findFieldByName("BPMInstanceName"));
        assertNotNull(run(BPMInitFlowNewOnly.class, request("autorizacion", 500, "<field name=\"NUEVA\">SI</field>"), null)
                .findFieldByName("BPMInstanceName"));
    }

    @Test
    void aRuleErrorInTheFlowKeepsItsCode() {
        // Dropping the APPLYRULE field makes the flow fail with BPM-03, and the test expects that
        // code at the very start of the error text.
        assertTrue(error(BPMInitFlow.class, request("autorizacion", 500, "").replace("<field name=\"APPLYRULE\">800</field>", ""),
                null).startsWith("ERROR BPM-03: SE ESPERABA UNA DEFINICION DE REGLA"));
    }

    @Test
    void verificacionKeepsTheUserOfTheSubrogateRule() {
        // APPLYRULE becomes -1 while _AUT_SUBROGADO names rule 800 for the verification flow. FA1
        // as the notified user shows that rule 800 still decided the users.
        Detail d = run(BPMInitFlow.class, request("verificacion", 500, "<field name=\"_AUT_SUBROGADO\">800</field>")
                .replace("\"APPLYRULE\">800", "\"APPLYRULE\">-1"), null);
        assertEquals("FA1", d.findFieldByName("_USER_NOTIFY").getValue());
        BPMProcessor parent = new BPMProcessor(d.findFieldByName("BPMInstanceName").getStringValue());
        // The verification flow runs a child execution at autorizar, and that child's first
        // current state is revision.
        assertEquals("revision", new BPMProcessor(parent.findExecutionId("autorizar")).findActualStates().get(0));
    }

    @Test
    void multirecordFlowsOneRecordOnly() {
        // Template for one table aliased t and named in _TABLE; each record carries VERSIONCONTROL
        // 0.
        String table = "<field name=\"_TABLE\">t</field><table name=\"TCUENTA\" alias=\"t\">%s</table>";
        String record = "<record number=\"%d\"><field name=\"VERSIONCONTROL\">0</field></record>";
        String one = request("autorizacion", 500, String.format(table, String.format(record, 3)));
        // With exactly one record, numbered 3, the command starts the flow and then reports
        // BPM-1000 as an error. The message's TINSTANCIAFLUJO row still exists with finalizado 0.
        assertEquals("ERROR BPM-1000: SE HA INICIADO EL PROCESO DE VERIFICACION-AUTORIZACION",
                error(BPMInitFlowMultirecord.class, one, null));
        String message = one.substring(one.indexOf("FM"), one.indexOf("\" user"));
        assertEquals("0", value("select finalizado from tinstanciaflujo where numeromensaje = ?", message));
        // Two records, numbered 0 and 1, are rejected with DVI237.
        assertTrue(error(BPMInitFlowMultirecord.class, request("autorizacion", 500,
                String.format(table, String.format(record, 0) + String.format(record, 1))), null).startsWith("ERROR DVI237"));
    }

    @Test
    void initFlowWaitCopiesTheEndedFlowsDetail() {
        // Amount 50 is at most 100, so rule 800 approves at once and the flow ends. The command
        // returns _BPMEND 1 with the approved state, and the instance row reads finished.
        Detail d = run(BPMInitFlowWait.class, request("autorizacion", 50, ""), null);
        assertEquals("1", d.findFieldByName("_BPMEND").getValue());
        assertEquals("APROBADO", d.findFieldByName("_AUT_ESTADO").getValue());
        assertEquals("1", finished(d.findFieldByName("BPMInstanceName").getStringValue()));
    }

    @Test
    void transactionFlowStartsModifiesAndMoves() {
        // Passes transaccion as the extra run argument and sends key K1 with values v1 but no
        // _BPM_ID. A new flow starts, and confirmacion is reported as the next step.
        Detail d = run(BPMInitTransactionFlow.class, "<detail " + HEADER + "><field name=\"_BPM_KEY\">K1</field>"
                + "<field name=\"_BPM_VALUES\">v1</field></detail>", "transaccion");
        String pid = d.findFieldByName("_BPM_ID").getStringValue();
        assertEquals("confirmacion", d.findFieldByName("_BPM_NEXT").getValue());

        // Sending K1 again with the returned _BPM_ID updates that flow's _BPM_VALUES to v2 instead
        // of starting another flow.
        run(BPMInitTransactionFlow.class, "<detail " + HEADER + "><field name=\"_BPM_KEY\">K1</field><field name=\"_BPM_ID\">"
                + pid + "</field><field name=\"_BPM_VALUES\">v2</field></detail>", "transaccion");
        assertEquals("v2", new BPMProcessor(pid).getVariable("_BPM_VALUES"));
        // An empty detail fails with a BPM-020 code.
        assertTrue(error(BPMInitTransactionFlow.class, "<detail/>", "transaccion").startsWith("ERROR BPM-020"));

        // SIGUIENTE advances the flow one step and stores _BPM_NEXT_VALUES as a variable. Sent
        // twice, it first moves from confirmacion to fin, then ends the process with no next step.
        String action = "<detail><field name=\"_BPM_ID\">" + pid + "</field><field name=\"_BPM_ACTION\">"
                + "SIGUIENTE</field><field name=\"_BPM_NEXT_VALUES\">n</field></detail>";
        d = run(BPMSendTransaction.class, action, null);
        assertEquals("fin", d.findFieldByName("_BPM_NEXT").getValue());
        assertEquals("n", new BPMProcessor(pid).getVariable("_BPM_NEXT_VALUES"));

        d = run(BPMSendTransaction.class, action, null);
        assertNull(d.findFieldByName("_BPM_NEXT").getValue());
        assertTrue(new BPMProcessor(pid).getProcessInstance().isEnded());

        // Starts a second flow for K2, ends it as FA1 through BPMFinishFlow, then sends K2 with
        // that ended id. The row whose numeromensaje equals that id must still read finalizado 1.
        String deleted = run(BPMInitTransactionFlow.class, "<detail " + HEADER + "><field name=\"_BPM_KEY\">K2</field></detail>",
                "transaccion").findFieldByName("_BPM_ID").getStringValue();
        run(BPMFinishFlow.class, by("FA1", deleted, ""), null);
        run(BPMInitTransactionFlow.class, "<detail " + HEADER + "><field name=\"_BPM_KEY\">K2</field><field name=\"_BPM_ID\">"
                + deleted + "</field></detail>", "transaccion");
        assertEquals("1", value("select finalizado from tinstanciaflujo where numeromensaje = ?", deleted));
    }

    @Test
    void signalsMoveOrEndTheFlow() {
        // Each case starts its own flow for 500, so one signal never acts on another case's flow.
        String ok = start("autorizacion", 500);
        // OK from FA1 at revision ends the flow, and the detail variable gains _BPMEND 1.
        run(BPMSendOK.class, by("FA1", ok, ""), "revision");
        assertEquals("1", finished(ok));
        assertEquals("1", ((Detail) new BPMProcessor(ok).getVariable("detail")).findFieldByName("_BPMEND").getValue());

        String no = start("autorizacion", 500);
        // NO also ends the flow but leaves _BPMEND unset in the detail variable.
        run(BPMSendNO.class, by("FA1", no, ""), null);
        assertEquals("1", finished(no));
        assertNull(((Detail) new BPMProcessor(no).getVariable("detail")).findFieldByName("_BPMEND"));

        String message = start("autorizacion", 500);
        // A _TRNSTATUS of 5 is refused with BPM-07, while 3 is accepted and ends the process.
        assertTrue(error(BPMSendMessage.class, by("FA1", message, "<field name=\"_TRNSTATUS\">5</field>"), null)
                .startsWith("ERROR BPM-07"));
        run(BPMSendMessage.class, by("FA1", message, "<field name=\"_TRNSTATUS\">3</field>"), null);
        assertTrue(new BPMProcessor(message).getProcessInstance().isEnded());

        String finish = start("autorizacion", 500);
        // BPMFinishFlow ends the flow directly, with no authorization signal.
        run(BPMFinishFlow.class, by("FA1", finish, ""), null);
        assertEquals("1", finished(finish));
        // A detail without BPMInstanceName fails with BPM-10.
        assertTrue(error(BPMSendOK.class, "<detail/>", null).startsWith("ERROR BPM-10"));
    }

    @Test
    void twoAuthorizersAnswerInTurn() {
        String pid = start("autorizacion", 500);
        // FX is neither FA1 nor FA2 and is refused with BPM-12. An answer with no process id fails
        // with BPM-10 before any user check matters.
        assertTrue(error(com.torravio.bpm.command.BPMSendMessageDet.class, by("FX", pid, ""), null).startsWith("ERROR BPM-12"));
        assertTrue(error(com.torravio.bpm.command.BPMSendMessageDet.class, "<detail user=\"FA1\"/>", null)
                .startsWith("ERROR BPM-10"));

        // FA1 answers first with PASAR and an observation, and the flow stays at revision awaiting
        // the second authorizer.
        run(com.torravio.bpm.command.BPMSendMessageDet.class, by("FA1", pid,
                "<field name=\"_TRNSTATUS\">PASAR</field><field name=\"_BPM_OBS\">revisado</field>"), null);
        // BPMStatusData returns the flow's metadata as JSON in BPMMeta. After FA1's answer the
        // first activity is revision, the image is non-empty, the first properties entry holds
        // AUTH1, and userinfo contains PERSONA FREQ.
        Detail meta = run(BPMStatusData.class, "<detail><field name=\"BPMInstance\">" + pid + "</field></detail>", null);
        JSONObject json = JSONObject.fromObject(meta.findFieldByName("BPMMeta").getValue());
        assertEquals("revision", json.getJSONArray("activities").getJSONObject(0).getString("id"));
        assertFalse(json.getString("image").isEmpty());
        assertTrue(json.getJSONArray("properties").getJSONObject(0).containsKey("AUTH1"));
        assertTrue(json.getString("userinfo").contains("PERSONA FREQ"));

        // The second answer, from FA2 with status 2, ends the flow.
        run(com.torravio.bpm.command.BPMSendMessageDet.class, by("FA2", pid,
                "<field name=\"_TRNSTATUS\">2</field><field name=\"_BPM_OBS\">aprobado</field>"), null);
        BPMProcessor flow = new BPMProcessor(pid);
        assertTrue(flow.getProcessInstance().isEnded());
        // Each answer is kept in its own variable: AUTH1 for FA1 and AUTH2 for FA2, whose RESPONSE
        // is OK. The final observation is prefixed with USUARIO: and the user between @ signs, for
        // example @FA2@aprobado.
        assertEquals("FA1", ((Detail) flow.getVariable("AUTH1")).getUser());
        assertEquals("OK", ((Detail) flow.getVariable("AUTH2")).findFieldByName("RESPONSE").getValue());
        String obs = ((Detail) flow.getVariable("detail")).findFieldByName("_BPM_OBS").getStringValue();
        assertTrue(obs.startsWith("USUARIO: @FA2@aprobado"), obs);
        assertTrue(((Detail) flow.getVariable("AUTH1")).findFieldByName("_BPM_OBS").getStringValue().contains("@FA1@revisado"));

        // Without BPMInstance the command fails with BPM029, a code with no dash; an unknown id
        // such as nada fails with BPM-0001.
        assertTrue(error(BPMStatusData.class, "<detail/>", null).startsWith("ERROR BPM029"));
        assertTrue(error(BPMStatusData.class, "<detail><field name=\"BPMInstance\">nada</field></detail>", null)
                .startsWith("ERROR BPM-0001"));
    }

    @Test
    void statusDataTakesSettingsWithCommasAndKeepsAnUnknownTask() {
        // _TAREA_ T9 travels as a request field, so the status metadata can show it as the task.
        String pid = run(BPMInitFlow.class, request("autorizacion", 500, "<field name=\"_TAREA_\">T9</field>"), null)
                .findFieldByName("BPMInstanceName").getStringValue();
        // The setting is a JSON object with two entries separated by a comma. It maps requestUser
        // to the label Solicitante, shown with FREQ, and task to Tarea, shown with T9.
        System.setProperty("fit.bpm.transactionInformationFields", "{\"requestUser\":\"Solicitante\",\"task\":\"Tarea\"}");
        try {
            String meta = run(BPMStatusData.class, "<detail><field name=\"BPMInstance\">" + pid + "</field></detail>", null)
                    .findFieldByName("BPMMeta").getStringValue();
            assertTrue(meta.contains("\"Solicitante\":\"FREQ\"") && meta.contains("\"Tarea\":\"T9\""), meta);
        } finally {
            // Cleared in finally because system properties are JVM-wide and would otherwise leak
            // into later tests.
            System.clearProperty("fit.bpm.transactionInformationFields");
        }
    }

    @Test
    void maintenanceSendMessageDetAdvancesRecommendationOnTheSubFlow() {
        // A verificacion flow for 500 waits in autorizar, which has its own child execution.
        String pid = start("verificacion", 500);
        BPMProcessor parent = new BPMProcessor(pid);
        assertEquals("autorizar", parent.findActualStates().get(0));
        assertNotNull(parent.findExecutionId("autorizar"));

        // The maintenance variant, sent with status 2 and recommendation N1, returns N2 as the
        // next recommendation and ends the parent flow.
        Detail d = run(com.torravio.bpm.maintenance.BPMSendMessageDet.class, by("FA1", pid,
                "<field name=\"_TRNSTATUS\">2</field><field name=\"_RECOM\">N1</field><field name=\"_BPM_OBS\">ok</field>"), null);

        assertEquals("N2", d.findFieldByName("_RECOM").getValue());
        assertTrue(new BPMProcessor(pid).getProcessInstance().isEnded());
        // As with the other answer commands, a detail without a process id fails with BPM-10.
        assertTrue(error(com.torravio.bpm.maintenance.BPMSendMessageDet.class, "<detail/>", null).startsWith("ERROR BPM-10"));
        String other = start("autorizacion", 500);
        // A null _TRNSTATUS, sent with null="true", is refused with BPM-11.
        assertTrue(error(com.torravio.bpm.maintenance.BPMSendMessageDet.class, by("FA1", other,
                "<field name=\"_TRNSTATUS\" null=\"true\"/>"), null)
                .startsWith("ERROR BPM-11"));
    }

    @Test
    void saveDataMarksTheRowThenSignals() {
        String pid = start("autorizacion", 500);
        // Seeds one pending row per authorizer under sequence 77, with rule name 800-1, tied to
        // the process id.
        for (String user : new String[] { "FA1", "FA2" }) {
            sql("insert into tautorizacionflujo (cusuario_autoriza, sautorizacionflujo, nombreinstancia, nombreregla) values"
                    + " (?, 77, ?, '800-1')", user, pid);
        }
        // FA1 answers sequence 77 with status 3, naming itself in USUARIO.
        String xml = by("FA1", pid, "<field name=\"USUARIO\">FA1</field><field name=\"SECUENCIA\">77</field>"
                + "<field name=\"_TRNSTATUS\">3</field>");

        run(BpmSendMessageSaveData.class, xml, null);

        // After FA1's answer the other authorizer's row is marked N and the flow has ended.
        assertEquals("N", value("select estatus from tautorizacionflujo where cusuario_autoriza = 'FA2' and sautorizacionflujo = 77"));
        assertTrue(new BPMProcessor(pid).getProcessInstance().isEnded());
        // Sending the same answer again fails with AUT001.
        assertTrue(error(BpmSendMessageSaveData.class, xml, null).startsWith("ERROR AUT001"));
    }
}
