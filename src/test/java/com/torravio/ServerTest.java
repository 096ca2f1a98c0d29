/*
 * Runs BPM commands against a BPMServer started in this JVM on a free port, with a CoreStandIn
 * listener on another port answering the transactions that BPM events send to the core. start()
 * redirects System.out into CORE_OUTPUT and seeds rule 860, users and the company 3 branch data.
 * It then launches both servers on daemon threads and sleeps so they can start. Tests check flow
 * state through BPMProcessor and the "TRANSACCION RECIBIDA" lines captured in CORE_OUTPUT. Some
 * tests change fitbpmserver.port or close core to force connection errors; all static fields are
 * shared, so a test that closes core restarts it.
 */
package com.torravio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torravio.bpm.client.BPMProcessor;
import com.torravio.bpm.command.BPMInitFlowFinish;
import com.torravio.bpm.command.BPMStatus;
import com.torravio.bpm.maintenance.SendBpmClearData;
import com.torravio.bpm.maintenance.SendMessageToFlow;
import com.torravio.bpm.server.BPMServer;
import com.torravio.core.CoreStandIn;
import com.torravio.dto.management.Detail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ServerTest extends JobTestSupport {

    /**
     * Every println in the JVM lands here while the tests run, so assertions search it with
     * contains rather than comparing it whole.
     */
    static final ByteArrayOutputStream CORE_OUTPUT = new ByteArrayOutputStream();

    /**
     * Keeps the real stdout so stop() can restore it.
     */
    static final PrintStream OUT = System.out;

    /**
     * Replaced by each startCore() call; closing it makes CoreStandIn.listen's accept throw, which
     * ends that listener thread.
     */
    static ServerSocket core;

    /**
     * Daemon threads let the JVM exit while the servers are still blocked waiting for connections.
     */
    static void background(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
    }

    static void startCore() throws Exception {
        // Port 0 gets any free port, and the property is set before the listener starts so that
        // code reading fitserver.port finds it.
        core = new ServerSocket(0);
        System.setProperty("fitserver.port", String.valueOf(core.getLocalPort()));
        background(() -> {
            try {
                CoreStandIn.listen(core);
            } catch (Exception e) {
                // closed by the test
            }
        });
    }

    @BeforeAll
    static void start() throws Exception {
        // Autoflush pushes each line into CORE_OUTPUT as soon as it is printed.
        System.setOut(new PrintStream(CORE_OUTPUT, true));
        // Rule 860 reuses FlowTest's rule, with its approvers renamed to SA1 and SA2, the users
        // created next.
        RulesTest.rule(860, "0", FlowTest.RULE.replace("FA1", "SA1").replace("FA2", "SA2"));
        users(401, "SA1", "SA2", "SREQ");
        // These rows match the attributes request() sends: subsystem 03, transaction 0003, version
        // 01, company, branch and office 3.
        sql("insert into tsubsistematransacciones values ('ES', '03', '0003', '01', " + CURRENT + ", 'GIRO')");
        sql("insert into tsucursales values (3, 3, " + CURRENT + ", 'SUR')");
        sql("insert into toficinas values (3, 3, " + CURRENT + ", 'PUERTO')");
        System.setProperty("fitbpmserver.port", String.valueOf(freePort()));
        background(() -> {
            try {
                // Any startup failure is rethrown on the daemon thread, not in the test thread.
                BPMServer.main(new String[0]);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        startCore();
        Thread.sleep(1500);
    }

    @AfterAll
    static void stop() throws Exception {
        System.setOut(OUT);
        core.close();
    }

    /**
     * The messageId is "SM" + amount + fields.length(), so request(500, "") gives SM5000, which
     * the query after its use looks up.
     */
    static String request(int amount, String fields) {
        return "<detail messageId=\"SM" + amount + fields.length() + "\" user=\"SREQ\" company=\"3\" language=\"ES\""
                + " subsystem=\"03\" transaction=\"0003\" version=\"01\" originBranch=\"3\" originOffice=\"3\">"
                + "<field name=\"APPLYRULE\">860</field><field name=\"MONTO\">" + amount + "</field>" + fields + "</detail>";
    }

    @Test
    void initFlowFinishThroughTheServer() throws Exception {
        assertEquals("ERROR BPM-1000: SE HA INICIADO EL PROCESO DE AUTORIZACION",
                error(BPMInitFlowFinish.class, request(500, ""), "autorizacion"));
        String pid = (String) value("select nombreinstancia from tinstanciaflujo where numeromensaje = 'SM5000'");
        assertEquals("revision", new BPMProcessor(pid).findActualStates().get(0));

        Detail status = run(BPMStatus.class, "<detail><field name=\"BPMInstance\">" + pid + "</field></detail>", null);
        assertTrue(status.findFieldByName("BPMMeta").getStringValue().contains("\"revision\""));

        run(SendMessageToFlow.class, "<detail user=\"SA1\" company=\"3\" language=\"ES\" subsystem=\"03\" transaction=\"0003\""
                + " version=\"01\" originBranch=\"3\" originOffice=\"3\"><field name=\"_BPM_CLASSNAME\">"
                + "com.torravio.bpm.command.BPMSendMessageDet</field><field name=\"BPMInstanceName\">" + pid + "</field>"
                + "<field name=\"_TRNSTATUS\">3</field></detail>", null);
        assertTrue(new BPMProcessor(pid).getProcessInstance().isEnded());

        // Pointing the server port at an unused one must make the command fail with CON001;
        // finally restores the port so later tests reach the server.
        String saved = System.getProperty("fitbpmserver.port");
        System.setProperty("fitbpmserver.port", String.valueOf(freePort()));
        try {
            assertTrue(error(BPMInitFlowFinish.class, request(50, ""), "autorizacion").startsWith("ERROR CON001"));
        } finally {
            System.setProperty("fitbpmserver.port", saved);
        }
    }

    @Test
    void clearDataEmptiesTheServersRuleCaches() throws Exception {
        RulesTest.rule(861, "0", RulesTest.drl("antes", "_AUT_ESTADO", "\"ANTES\""));
        assertEquals("ANTES", RulesTest.evaluate(861, "1"));
        // Rule 861's code is changed in the database after it has been evaluated once, so DESPUES
        // only shows up if SendBpmClearData dropped the cached rule.
        sql("update treglasbpmdefinicion set pseudocodigo = ? where creglabpm = 861",
                RulesTest.drl("despues", "_AUT_ESTADO", "\"DESPUES\""));
        run(SendBpmClearData.class, "<detail/>", null);
        assertEquals("DESPUES", RulesTest.evaluate(861, "1"));
    }

    /**
     * The event sends 04-0099-01 to the core, and the Notify post event is expected to reach it
     * too, as 01-8005-01 below.
     */
    static final String EVENTS = "<field name=\"__EVENT__\">com.torravio.bpm.common.ExecuteTransaction</field>"
            + "<field name=\"__EVENT_SUBSYSTEM__\">04</field><field name=\"__EVENT_TRANSACTION__\">0099</field>"
            + "<field name=\"__EVENT_VERSION__\">01</field><field name=\"__POSTEVENT__\">com.torravio.bpm.common.Notify</field>";

    @Test
    void eventsReachTheCore() {
        Detail d = run(BPMInitFlowFinish.class, request(60, EVENTS), "autorizacion");
        assertEquals("0099", d.getTransaction());
        assertNull(d.findFieldByName("_BPMEND").getValue());
        String pid = (String) value("select nombreinstancia from tinstanciaflujo where numeromensaje = ?", "SM60" + EVENTS.length());
        Detail flow = (Detail) new BPMProcessor(pid).getVariable("detail");
        assertEquals("APROBADO", flow.findFieldByName("_AUT_ESTADO").getValue());
        String received = CORE_OUTPUT.toString();
        assertTrue(received.contains("TRANSACCION RECIBIDA 04-0099-01") && received.contains("TRANSACCION RECIBIDA 01-8005-01"));
        assertEquals("0099", run(BPMInitFlowFinish.class, request(62, EVENTS + "<table name=\"TAUTORIZACIONFLUJO\"/>"),
                "autorizacion").getTransaction());

        // ExecuteOriginTransaction sends the request's own 03-0003-01 to the core.
        run(BPMInitFlowFinish.class, request(61, "<field name=\"__EVENT__\">com.torravio.bpm.common.ExecuteOriginTransaction"
                + "</field>"), "autorizacion");
        assertTrue(CORE_OUTPUT.toString().contains("TRANSACCION RECIBIDA 03-0003-01"));
    }

    @Test
    void aFailedEventMarksTheRowAndIsRunAgain() throws Exception {
        // This seeded row SA1/500 is tied to the flow through the __BPM_USUARIO__ and
        // __BPM_SECUENCIA__ fields below.
        sql("insert into tautorizacionflujo (cusuario_autoriza, sautorizacionflujo, detalle) values ('SA1', 500,"
                + " '<detail><field name=\"__TEMPLATE__HTML_BPM\">plantilla</field></detail>')");
        String xml = request(70, EVENTS + "<field name=\"__BPM_USUARIO__\">SA1</field>"
                + "<field name=\"__BPM_SECUENCIA__\">500</field>");
        // With the core socket closed the event cannot be delivered, so the row is marked B and
        // its detail gains _BPM_FIT_RES.
        core.close();
        assertTrue(error(BPMInitFlowFinish.class, xml, "autorizacion").startsWith("ERROR CON001"));
        assertEquals("B", value("select estatus from tautorizacionflujo where cusuario_autoriza = 'SA1' and sautorizacionflujo = 500"));
        assertTrue(((String) com.torravio.common.BeanManager.convertObject(value("select detalle from tautorizacionflujo"
                + " where cusuario_autoriza = 'SA1' and sautorizacionflujo = 500"), String.class)).contains("_BPM_FIT_RES"));

        // The core restarts on a new port, and the output is cleared so only what arrives when the
        // same XML is sent again is checked.
        startCore();
        CORE_OUTPUT.reset();
        run(BPMInitFlowFinish.class, xml, "autorizacion");
        assertTrue(CORE_OUTPUT.toString().contains("TRANSACCION RECIBIDA 04-0099-01"));
    }
}
