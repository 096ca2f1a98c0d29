/*
 * Exercises five BPM jobs one at a time through the shared run and error helpers. Each test seeds
 * its own rows with sql, then reads fields of the returned Detail. The tests cover copying a
 * metadata field into every record, filtered and paged flow queries, and unwrapping an escaped
 * HTML template envelope. They also cover counting a user's open authorizations and finding the
 * process id for a request record, including the error codes returned when data is missing.
 */
package com.torravio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torravio.bpm.command.BPMPendingAuth;
import com.torravio.bpm.command.BPMPidGetter;
import com.torravio.bpm.query.BPMStatusLov;
import com.torravio.bpm.query.FlowsQuery;
import com.torravio.bpm.query.ReadTemplateHtml;
import com.torravio.common.helper.XMLParser;
import com.torravio.dto.management.Detail;
import com.torravio.dto.management.Record;
import com.torravio.dto.management.Table;

import org.junit.jupiter.api.Test;

class FoundationTest extends JobTestSupport {

    @Test
    void statusLovWrapsMetaInHtml() {
        // The single BPMMeta value must reach every record of the table, so records 0 and 1 are
        // both checked. Each should hold the value inside html tags, under the upper-case name
        // BPMMETA.
        Detail d = run(BPMStatusLov.class, "<detail><field name=\"BPMMeta\">m</field><table name=\"TINSTANCIAFLUJO\">"
                + "<record number=\"0\"/><record number=\"1\"/></table></detail>", null);
        for (Record r : d.findTableByName("TINSTANCIAFLUJO").getRecords()) {
            assertEquals("<html>m</html>", r.findFieldByName("BPMMETA").getValue());
        }
    }

    @Test
    void flowsQueryFiltersAndPages() {
        // Four flows, FQ1 to FQ4, are seeded on days 1 to 4. Only the fourth gets subsystem 08, so
        // the CSUBSISTEMA 07 criterion leaves three matching rows. Each flow also gets an
        // authorization row keyed by its instance name, P1 to P4.
        for (int i = 1; i <= 4; i++) {
            sql("insert into tlogmensajes values (?, ?, 'T1', 'X', ?, '0001', '01')", "FQ" + i,
                    java.sql.Timestamp.valueOf("2026-01-0" + i + " 10:00:00"), i == 4 ? "08" : "07");
            // The current activity is stored as rev|paso plus the index, and the page 1 assertion
            // expects the pipe to come back as a space.
            sql("insert into tinstanciaflujo values (?, ?, '0', ?)", "FQ" + i, "P" + i, "rev|paso" + i);
            sql("insert into tautorizacionflujo (cusuario_autoriza, sautorizacionflujo, nombreinstancia, motivo, cusuario_ingreso)"
                    + " values ('FQU', ?, ?, 'M', 'ANA')", i, "P" + i);
        }
        // String.format fills in the page number. With two rows requested, the three matching
        // flows split into two on page 1 and one on page 2.
        String xml = "<detail><table name=\"TINSTANCIAFLUJO\" page=\"%d\" requested=\"2\">"
                + "<criterion name=\"CSUBSISTEMA\">07</criterion></table></detail>";

        Table page1 = run(FlowsQuery.class, String.format(xml, 1), null).findTableByName("TINSTANCIAFLUJO");
        Table page2 = run(FlowsQuery.class, String.format(xml, 2), null).findTableByName("TINSTANCIAFLUJO");

        assertEquals(2, page1.getRecordCount());
        assertEquals("P1", page1.findRecordByNumber(0).findFieldByName("NOMBREINSTANCIA").getValue());
        assertEquals("rev paso1", page1.findRecordByNumber(0).findFieldByName("ACTIVIDADACTUAL").getValue());
        // Page 2 holding P3 shows the rows come back as P1, P2, P3, which matches both insertion
        // order and message dates.
        assertEquals(1, page2.getRecordCount());
        assertEquals("P3", page2.findRecordByNumber(0).findFieldByName("NOMBREINSTANCIA").getValue());
        // Every seeded row uses terminal T1, so adding a CTERMINAL T0 criterion must empty page 1.
        // This shows the criteria combine with the subsystem filter rather than replace it.
        assertEquals(0, run(FlowsQuery.class, String.format(xml, 1).replace("</table>", "<criterion name=\"CTERMINAL\">T0</criterion>"
                + "</table>"), null).findTableByName("TINSTANCIAFLUJO").getRecordCount());
    }

    @Test
    void readTemplateHtmlUnwrapsTheEnvelope() {
        // The envelope is itself a detail whose __TEMPLATE__HTML_BPM field holds escaped markup.
        // It is escaped once more to sit inside DETALLE, so the job must parse the envelope and
        // return the inner markup unescaped.
        String envelope = "<detail><field name=\"__TEMPLATE__HTML_BPM\">&lt;b&gt;hola&lt;/b&gt;</field></detail>";
        Detail d = run(ReadTemplateHtml.class, "<detail><table name=\"TAUTORIZACIONFLUJO\"><record number=\"0\">"
                + "<field name=\"DETALLE\">" + XMLParser.escape(envelope) + "</field></record></table></detail>", null);
        assertEquals("<b>hola</b>", d.findTableByName("TAUTORIZACIONFLUJO").findRecordByNumber(0)
                .findFieldByName("DETALLE").getValue());
    }

    @Test
    void pendingAuthCountsOnlyOpenRows() {
        // User PEN gets two rows with a null estatus and one with 'A'. The expected count of 2
        // shows only rows without a status are counted, and the count comes back as the string
        // field _BPM_PENDING.
        sql("insert into tautorizacionflujo (cusuario_autoriza, sautorizacionflujo, estatus) values ('PEN', 1, null)");
        sql("insert into tautorizacionflujo (cusuario_autoriza, sautorizacionflujo, estatus) values ('PEN', 2, null)");
        sql("insert into tautorizacionflujo (cusuario_autoriza, sautorizacionflujo, estatus) values ('PEN', 3, 'A')");
        Detail d = run(BPMPendingAuth.class, "<detail user=\"PEN\"/>", null);
        assertEquals("2", d.findFieldByName("_BPM_PENDING").getValue());
    }

    @Test
    void pidGetterFindsTheFlowOfTheSolicitude() {
        // Requests 55 and 56 both exist, but only message MSG55 has a flow instance. This gives
        // one success case and one missing-flow case.
        sql("insert into tsolicitud values (55, 1, " + CURRENT + ", 1, 'MSG55')");
        sql("insert into tsolicitud values (56, 1, " + CURRENT + ", 1, 'MSG56')");
        sql("insert into tinstanciaflujo values ('MSG55', 'PID55', '0', 'revision')");
        String xml = "<detail company=\"1\"><table name=\"TSOLICITUD\"><record number=\"0\">"
                + "<field name=\"CSOLICITUD\">%d</field><field name=\"SECUENCIA\">1</field>%s</record></table></detail>";

        // The record carries CESTATUSSOLICITUD 2, which the job returns as _TRNSTATUS alongside
        // the process id it found.
        Detail d = run(BPMPidGetter.class, String.format(xml, 55, "<field name=\"CESTATUSSOLICITUD\">2</field>"), null);

        assertEquals("PID55", d.findFieldByName("BPMInstanceName").getValue());
        assertEquals("2", d.findFieldByName("_TRNSTATUS").getValue());
        // Request 56 has a request row but no flow, so the job fails with BPM-07 naming its
        // message id.
        assertTrue(error(BPMPidGetter.class, String.format(xml, 56, "<field name=\"CESTATUSSOLICITUD\">2</field>"), null)
                .startsWith("ERROR BPM-07: SIN FLUJO PARA LA SOLICITUD MSG56"));
        // Leaving out CESTATUSSOLICITUD makes the job fail with BPM-06, even for request 55, whose
        // flow exists.
        assertTrue(error(BPMPidGetter.class, String.format(xml, 55, ""), null).startsWith("ERROR BPM-06"));
    }
}
