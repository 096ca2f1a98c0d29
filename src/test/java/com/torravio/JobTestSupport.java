package com.torravio;

import static org.junit.jupiter.api.Assertions.assertFalse;

import com.torravio.common.Helper;
import com.torravio.common.helper.XMLParser;
import com.torravio.core.CoreStandIn;
import com.torravio.dto.management.Detail;

/**
 * Runs jobs the way the core platform does, through the core stand-in, on the in-memory database
 * that the build points db.url at.
 */
public abstract class JobTestSupport {

    protected static final String CURRENT = "TIMESTAMP '2999-12-31 00:00:00'";

    /** Runs the statements and commits them. */
    protected static void sql(String... statements) {
        try {
            for (String s : statements) {
                Helper.createSQLQuery(s).executeUpdate();
            }
            Helper.commitTransaction();
        } finally {
            Helper.closeSession();
        }
    }

    /** The single value the query selects. */
    protected static Object value(String query) {
        try {
            return Helper.createSQLQuery(query).uniqueResult();
        } finally {
            Helper.closeSession();
        }
    }

    /** Runs the command on the detail XML and gives the resulting detail; an error fails the test. */
    protected static Detail run(Class<?> command, String xml, String parameter) {
        String out = CoreStandIn.run(command.getName(), xml, parameter);
        assertFalse(out.startsWith("ERROR"), out);
        return new Detail(new XMLParser(out));
    }

    /** Runs the command and gives the error line it prints ("ERROR code: message"). */
    protected static String error(Class<?> command, String xml, String parameter) {
        return CoreStandIn.run(command.getName(), xml, parameter);
    }
}
