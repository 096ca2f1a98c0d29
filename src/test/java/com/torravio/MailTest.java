/*
 * Drives the notification jobs against a GreenMail SMTP server, started once on a free port that
 * is also published through the mail.smtp.port system property. rows seeds the users, mail
 * addresses and company-2 data the jobs read. Every test builds its input with request and uses
 * its own flow instance name, so the authorization rows it writes are counted apart from other
 * tests. The tests check which users get prepared mail fields and authorization rows, how
 * notification limits and template classes shape the message, that mails actually arrive, and how
 * saving closes rows left by older rules.
 */
package com.torravio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.torravio.bpm.maintenance.MailNotificationSender;
import com.torravio.bpm.maintenance.PrepareNotification;
import com.torravio.bpm.maintenance.RegistryNotification;
import com.torravio.bpm.maintenance.SaveNotification;
import com.torravio.bpm.query.BlackBerryInterface;
import com.torravio.bpm.query.MailNotification;
import com.torravio.dto.management.Detail;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MailTest extends JobTestSupport {

    /**
     * Shared by every test of the class: started in rows and stopped in stop.
     */
    static GreenMail smtp;

    @BeforeAll
    static void rows() throws Exception {
        // freePort closes its probe socket before returning, so the port is only likely to be free
        // when GreenMail binds it right after.
        int port = freePort();
        // Set before any job runs, so whatever reads mail.smtp.port sees the test server's port.
        System.setProperty("mail.smtp.port", String.valueOf(port));
        smtp = new GreenMail(new ServerSetup(port, "127.0.0.1", "smtp"));
        smtp.start();
        // users gives persons 301 to 304 to MU1, MU2, MREQ and MNOMAIL, in that order.
        String[] users = { "MU1", "MU2", "MREQ", "MNOMAIL" };
        users(301, users);
        // Only the first three users get a CE mail address. MNOMAIL is left without one so that it
        // provokes BPM-01 later. The domain is stored in mixed case, while the mailbox lookup
        // further down uses lower case.
        for (int i = 0; i < 3; i++) {
            sql("insert into tpersonadirecciones values (?, 1, " + CURRENT + ", 'CE', ?)", 301 + i, users[i] + "@Banco.test");
        }
        sql("insert into tsubsistematransacciones values ('ES', '02', '0002', '01', " + CURRENT + ", 'PRESTAMO')");
        sql("insert into tsucursales values (2, 2, " + CURRENT + ", 'NORTE')");
        sql("insert into toficinas values (2, 2, " + CURRENT + ", 'PLAZA')");
        sql("insert into tareas values ('ES', 2, 'A1', " + CURRENT + ", 'CREDITOS')");
        // Sets a limit of 3 notifications per user for company 2. The history test relies on it:
        // MU1 at 4 exceeds it and MU2 at 3 does not.
        sql("insert into tcompaniaparametrossistema values (2, 'MAX_NOTIFICACIONES', " + CURRENT + ", 3)");
    }

    @AfterAll
    static void stop() {
        smtp.stop();
    }

    /** A request of MREQ for the users, rule 850 of flow pid, with the template class. */
    static String request(String pid, String message, String fields) {
        // Builds a detail for company 2, branch 2, office 2 and area A1, matching the rows seeded
        // in rows, with rule 850 and state AUTORIZACION. The _BPM_OBS line names MU1 and the
        // comment conforme, which later show up in the message. A null message omits _MESSAGE so
        // the BPM-08 case can be reached, and fields appends the users or other extras.
        return "<detail user=\"MREQ\" company=\"2\" language=\"ES\" originBranch=\"2\" originOffice=\"2\" area=\"A1\">"
                + "<field name=\"_ORIGIN_SUBSYSTEM\">02</field><field name=\"_ORIGIN_TRANSACTION\">0002</field>"
                + "<field name=\"_ORIGIN_VERSION\">01</field><field name=\"_ORIGIN_USER\">MREQ</field>"
                + "<field name=\"BPMInstanceName\">" + pid + "</field><field name=\"APPLYRULE\">850</field>"
                + "<field name=\"_AUT_ESTADO\">AUTORIZACION</field><field name=\"CSOLICITUD\">9</field>"
                + "<field name=\"NOMBRES\">LUIS</field><field name=\"APELLIDOS\">PAZ</field><field name=\"MONTO\">700</field>"
                + "<field name=\"_BPM_OBS\">|revision @ MU1 @ conforme</field>"
                + (message == null ? "" : "<field name=\"_MESSAGE\">" + message + "</field>") + fields + "</detail>";
    }

    /**
     * Names two users to notify, under the base field and the one with suffix 2. Results come back
     * in fields carrying the same suffix, such as MAIL_USER_NOTIFY2.
     */
    static final String USERS = "<field name=\"_USER_NOTIFY\">MU1</field><field name=\"_USER_NOTIFY2\">MU2</field>";

    /**
     * Counts the authorization rows of one flow instance. The condition is appended raw to the
     * where clause, so it must be empty or start with " and".
     */
    static long rows(String pid, String condition) {
        return ((Number) value("select count(*) from tautorizacionflujo where nombreinstancia = ?" + condition, pid)).longValue();
    }

    @Test
    void registryNotificationPreparesEachUserAndItsRow() {
        // Seeds a row from an older version of rule 850 for the same instance. After the job its
        // count must be 0.
        sql("insert into tautorizacionflujo (cusuario_autoriza, sautorizacionflujo, nombreinstancia, nombreregla)"
                + " values ('MU1', 9001, 'PM1', '850-viejo')");
        Detail d = run(RegistryNotification.class, request("PM1", "LoanAuthorization", USERS), "CE");

        // Each prepared user gets MAIL_, CLASSNAME_ and MESSAGE_ fields, suffixed with the name of
        // its notify field.
        assertEquals("MU2@Banco.test", d.findFieldByName("MAIL_USER_NOTIFY2").getValue());
        assertEquals("LoanAuthorization", d.findFieldByName("CLASSNAME_USER_NOTIFY").getValue());
        String message = d.findFieldByName("MESSAGE_USER_NOTIFY").getStringValue();
        assertTrue(message.contains("NUMERO SOLICITUD") && message.contains("PERSONA MU1") && message.contains("conforme"), message);
        // The job writes one row per notified user, two here, each with a rule name starting with
        // 850- and the loan template's motive text.
        assertEquals(2, rows("PM1", " and nombreregla like '850-%' and motivo = 'Autorizacion de prestamo'"));
        assertEquals(0, rows("PM1", " and nombreregla = '850-viejo'"));

        // No users to notify gives BPM-04, a missing _MESSAGE gives BPM-08, and a user without a
        // CE address gives BPM-01.
        assertTrue(error(RegistryNotification.class, request("PM1", "LoanAuthorization", ""), "CE").startsWith("ERROR BPM-04"));
        assertTrue(error(RegistryNotification.class, request("PM1", null, USERS), "CE").startsWith("ERROR BPM-08"));
        assertTrue(error(RegistryNotification.class, request("PM1", "LoanAuthorization",
                "<field name=\"_USER_NOTIFY\">MNOMAIL</field>"), "CE").startsWith("ERROR BPM-01"));
    }

    @Test
    void aUserNotifiedMoreThanTheLimitIsSkipped() {
        // _AUTH_HISTORY is a map field of notifications already sent. MU1 at 4 is over the limit
        // of 3 and is skipped, while MU2 at 3 is still notified, so only one row is written for
        // PM7.
        Detail d = run(RegistryNotification.class, request("PM7", "LoanAuthorization", USERS
                + "<field name=\"_AUTH_HISTORY\" map=\"true\">{\"MU1\":4,\"MU2\":3}</field>"), "CE");
        assertNull(d.findFieldByName("MAIL_USER_NOTIFY"));
        assertEquals("MU2@Banco.test", d.findFieldByName("MAIL_USER_NOTIFY2").getValue());
        assertEquals(1, rows("PM7", ""));
    }

    @Test
    void mailTemplateDataComesFromTheTemplateClassOrTheSettings() {
        // With SolicitudGeneral the message comes from a configured template. It carries a
        // verSolicitud( link and the joined names, but not the loan template's NUMERO SOLICITUD
        // label.
        String configured = run(RegistryNotification.class, request("PM2", "SolicitudGeneral", USERS), "CE")
                .findFieldByName("MESSAGE_USER_NOTIFY").getStringValue();
        assertTrue(configured.contains("verSolicitud(") && configured.contains("LUIS PAZ"), configured);
        assertFalse(configured.contains("NUMERO SOLICITUD"));

        // The surname is given markup in escaped form. Every later assertion expects it to stay
        // escaped, so field values are not turned back into live markup inside the message.
        String markup = request("PM8", "DataVerigyingMail", USERS).replace(">PAZ<", ">&lt;b&gt;PAZ&lt;/b&gt;<");
        String template = run(RegistryNotification.class, markup, "CE").findFieldByName("MESSAGE_USER_NOTIFY").getStringValue();
        assertTrue(template.contains("&lt;b&gt;PAZ") && !template.contains("<b>PAZ") && template.contains("GRUPO PRODUCTO"), template);
        // NotaSimple exists only through these two system properties, the template value and a
        // .DATA entry naming APELLIDOS. The finally block clears them so other tests never see
        // them.
        System.setProperty("NotaSimple", "Nota");
        System.setProperty("NotaSimple.DATA", "APELLIDOS");
        try {
            String field = run(RegistryNotification.class, markup.replace("DataVerigyingMail", "NotaSimple"), "CE")
                    .findFieldByName("MESSAGE_USER_NOTIFY").getStringValue();
            assertTrue(field.contains("&lt;b&gt;PAZ") && !field.contains("<b>PAZ"), field);
        } finally {
            System.clearProperty("NotaSimple");
            System.clearProperty("NotaSimple.DATA");
        }
    }

    @Test
    void mailsArriveAtTheSmtpServerWithTheBlackBerryLink() throws Exception {
        // Each job's resulting detail is fed back as XML into the next job, so the prepared fields
        // flow through the chain.
        Detail d = run(RegistryNotification.class, request("PM3", "LoanAuthorization", USERS), "CE");
        d = run(BlackBerryInterface.class, d.toErrorXml(), null);
        // The BlackBerry job adds a link carrying usuario and secuencia parameters to each
        // message.
        assertTrue(d.findFieldByName("MESSAGE_USER_NOTIFY").getStringValue().contains("usuario=MU1&secuencia="));

        // Purging first makes the wait for two incoming mails count only this sending.
        smtp.purgeEmailFromAllMailboxes();
        run(MailNotification.class, d.toErrorXml(), null);
        assertTrue(smtp.waitForIncomingEmail(10000, 2));
        // The mailbox is looked up in lower case, although the address was seeded as @Banco.test.
        MimeMessage mail = smtp.getReceivedMessagesForDomain("mu1@banco.test")[0];
        assertEquals("Autorizacion de prestamo", mail.getSubject());
        assertTrue(GreenMailUtil.getBody(mail).contains("usuario=MU1"));

        smtp.purgeEmailFromAllMailboxes();
        // From the same prepared detail, MailNotificationSender must also deliver two mails.
        run(MailNotificationSender.class, d.toErrorXml(), null);
        assertTrue(smtp.waitForIncomingEmail(10000, 2));
    }

    @Test
    void prepareNotificationUsesTheUserOrThePerson() {
        // Without _PERSON_NOTIFY the user's own address is used. No authorization rows are written
        // for PM4, unlike with RegistryNotification.
        Detail d = run(PrepareNotification.class, request("PM4", "LoanAuthorization", USERS), "CE");
        assertEquals("MU1@Banco.test", d.findFieldByName("MAIL_USER_NOTIFY").getValue());
        assertEquals(0, rows("PM4", ""));
        // With _PERSON_NOTIFY and CPERSONA 302, the address of that person (MU2) is used for every
        // notified user, MU1 included.
        d = run(PrepareNotification.class, request("PM4", "LoanAuthorization", USERS + "<field name=\"_PERSON_NOTIFY\">1</field>"
                + "<field name=\"CPERSONA\">302</field><field name=\"NOMBREPERSONA\">PERSONA MU2</field>"), "CE");
        assertEquals("MU2@Banco.test", d.findFieldByName("MAIL_USER_NOTIFY").getValue());
        assertEquals("MU2@Banco.test", d.findFieldByName("MAIL_USER_NOTIFY2").getValue());
        assertTrue(error(PrepareNotification.class, request("PM4", "LoanAuthorization", ""), "CE").startsWith("ERROR BPM-04"));
    }

    @Test
    void saveNotificationWritesRowsOnlyForAuthorization() {
        // Seeds an older-rule row for PM5, which the job must mark with status C rather than
        // delete.
        sql("insert into tautorizacionflujo (cusuario_autoriza, sautorizacionflujo, nombreinstancia, nombreregla)"
                + " values ('MU2', 9005, 'PM5', '850-viejo')");
        run(SaveNotification.class, request("PM5", "LoanAuthorization", USERS), null);
        // The two new rows, one per notified user, are left with a null status.
        assertEquals(2, rows("PM5", " and estatus is null"));
        assertEquals("C", value("select estatus from tautorizacionflujo where nombreregla = '850-viejo' and nombreinstancia = 'PM5'"));

        // With state APROBADO instead of AUTORIZACION, nothing is written for PM6, so max(estatus)
        // is null because no row exists at all.
        run(SaveNotification.class, request("PM6", "LoanAuthorization", USERS).replace(">AUTORIZACION<", ">APROBADO<"), null);
        assertEquals(0, rows("PM6", ""));
        assertNull(value("select max(estatus) from tautorizacionflujo where nombreinstancia = 'PM6'"));
    }
}
