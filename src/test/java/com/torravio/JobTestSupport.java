package com.torravio;

import static org.junit.jupiter.api.Assertions.assertFalse;

import com.torravio.common.Helper;
import com.torravio.common.helper.XMLParser;
import com.torravio.core.CoreStandIn;
import com.torravio.dto.management.Detail;

import java.net.ServerSocket;

import org.hibernate.SQLQuery;

/**
 * Runs jobs the way the core platform does, through the core stand-in, on the in-memory database
 * that the build points db.url at.
 */
public abstract class JobTestSupport {

    protected static final String CURRENT = "TIMESTAMP '2999-12-31 00:00:00'";

    private static SQLQuery query(String sql, Object... params) {
        SQLQuery q = Helper.createSQLQuery(sql);
        for (int i = 0; i < params.length; i++) {
            q.setParameter(i + 1, params[i]);
        }
        return q;
    }

    /** Runs the statement with the parameters bound to its ? placeholders, and commits it. */
    protected static void sql(String statement, Object... params) {
        try {
            query(statement, params).executeUpdate();
            Helper.commitTransaction();
        } finally {
            Helper.closeSession();
        }
    }

    /** The single value the query selects, with the parameters bound to its ? placeholders. */
    protected static Object value(String query, Object... params) {
        try {
            return query(query, params).uniqueResult();
        } finally {
            Helper.closeSession();
        }
    }

    /** Active users, each with its person "PERSONA user", numbered from the first person on. */
    protected static void users(int firstPerson, String... users) {
        for (int i = 0; i < users.length; i++) {
            sql("insert into tusuarios values (?, " + CURRENT + ", ?, 'ACT')", users[i], firstPerson + i);
            sql("insert into tpersona values (?, " + CURRENT + ", ?, null)", firstPerson + i, "PERSONA " + users[i]);
        }
    }

    protected static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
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
