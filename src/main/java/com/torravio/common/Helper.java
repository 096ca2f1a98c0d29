/*
 * Keeps one Hibernate session per thread in a ThreadLocal. getSession opens the session lazily,
 * with its transaction already begun, and every other method goes through getSession, so any of
 * them starts a session. Commit and rollback act only on an active transaction and leave the
 * session open. closeSession detaches and closes the session.
 */
package com.torravio.common;

import com.torravio.common.conectivity.HbSession;

import java.io.Serializable;

import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.resource.transaction.spi.TransactionStatus;

/**
 * Una sesion Hibernate y su transaccion por hilo. La sesion se abre, con su transaccion
 * iniciada, en el primer uso del hilo y se cierra con closeSession().
 */
public final class Helper {

    private static final ThreadLocal<Session> SESSION = new ThreadLocal<Session>();

    private Helper() {
    }

    public static Session getSession() {
        Session s = SESSION.get();
        // A session closed elsewhere is replaced here, so callers never get a closed one.
        if (s == null || !s.isOpen()) {
            s = HbSession.getInstance().getSession();
            SESSION.set(s);
            // The transaction is begun only on a new session. After a commit or rollback, more
            // transactional work in the same session needs beginTransaction.
            s.beginTransaction();
        }
        return s;
    }

    public static void beginTransaction() {
        Transaction t = getSession().getTransaction();
        if (!t.isActive()) {
            t.begin();
        }
    }

    public static void commitTransaction() {
        Transaction t = getSession().getTransaction();
        if (t.isActive()) {
            t.commit();
        }
    }

    public static void rollbackTransaction() {
        Transaction t = getSession().getTransaction();
        if (t.isActive()) {
            t.rollback();
        }
    }

    public static boolean isCommitted() {
        return getSession().getTransaction().getStatus() == TransactionStatus.COMMITTED;
    }

    public static boolean isRolledBack() {
        return getSession().getTransaction().getStatus() == TransactionStatus.ROLLED_BACK;
    }

    public static void flushTransaction() {
        getSession().flush();
    }

    /**
     * Cierra la sesion del hilo, deshaciendo lo que no se confirmo.
     */
    public static void closeSession() {
        Session s = SESSION.get();
        // The session is removed before closing, so the next getSession on this thread opens a
        // fresh session even if the close throws.
        SESSION.remove();
        if (s != null && s.isOpen()) {
            // Anything not committed by now is rolled back, which is how errors undo their work.
            if (s.getTransaction().isActive()) {
                s.getTransaction().rollback();
            }
            s.close();
        }
    }

    @SuppressWarnings("deprecation")
    public static SQLQuery createSQLQuery(String sql) {
        return getSession().createSQLQuery(sql);
    }

    public static Object getBean(Class<?> type, Serializable key) {
        return getSession().get(type, key);
    }

    public static void update(Object bean) {
        getSession().update(bean);
    }

    public static void saveOrUpdate(Object bean) {
        getSession().saveOrUpdate(bean);
    }
}
