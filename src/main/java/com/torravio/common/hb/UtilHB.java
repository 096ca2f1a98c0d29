/*
 * Wraps one Hibernate HQL query on a session, by default the one from Helper.getSession(). A
 * constructor or setSentence creates the query, then the set methods bind named parameters and
 * getList, getObject or getScroll run it. Lock mode and alias are kept in fields and applied each
 * time setSentence builds a query.
 */
package com.torravio.common.hb;

import com.torravio.common.Helper;

import java.util.Collection;
import java.util.List;

import org.hibernate.LockMode;
import org.hibernate.LockOptions;
import org.hibernate.ScrollableResults;
import org.hibernate.Session;
import org.hibernate.query.Query;

/**
 * Consulta HQL sobre la sesion del hilo (o la sesion dada), con sus parametros y bloqueo.
 */
public class UtilHB {

    private final Session session;

    /**
     * Null until setSentence runs; every setter and getter below needs it.
     */
    private Query<?> query;

    private String lockAlias;

    private LockMode lockMode;

    public UtilHB() {
        this(Helper.getSession());
    }

    public UtilHB(Session session) {
        this.session = session;
    }

    public UtilHB(String hql) {
        this();
        setSentence(hql);
    }

    /**
     * The lock alias and mode are stored before setSentence so the new query gets the lock; lock
     * must not be null.
     */
    public UtilHB(String hql, Session session, LockOptions lock, String alias) {
        this(session);
        lockAlias = alias;
        lockMode = lock.getLockMode();
        setSentence(hql);
    }

    public UtilHB(String hql, LockMode lock, String alias) {
        this();
        lockAlias = alias;
        lockMode = lock;
        setSentence(hql);
    }

    /**
     * Each call replaces the query, dropping earlier bound parameters and flags but reapplying any
     * stored lock.
     */
    public void setSentence(String hql) {
        query = session.createQuery(hql);
        if (lockMode != null) {
            query.setLockMode(lockAlias, lockMode);
        }
    }

    public void setString(String name, String value) {
        query.setParameter(name, value);
    }

    public void setInteger(String name, Integer value) {
        query.setParameter(name, value);
    }

    public void setTimestamp(String name, java.util.Date value) {
        query.setParameter(name, value);
    }

    public void setDate(String name, java.util.Date value) {
        query.setParameter(name, value);
    }

    public void setParameterList(String name, Collection<?> values) {
        query.setParameterList(name, values);
    }

    public void setReadonly(boolean readonly) {
        query.setReadOnly(readonly);
    }

    /**
     * Los resultados de la consulta; pCacheable la deja en la cache de consultas.
     */
    @SuppressWarnings("unchecked")
    public <T> List<T> getList(boolean pCacheable) {
        // The cache flag is set on the query on every run; getList() passes false.
        query.setCacheable(pCacheable);
        return (List<T>) query.list();
    }

    public <T> List<T> getList() {
        return getList(false);
    }

    /**
     * El unico resultado, o null.
     */
    public Object getObject() {
        return query.uniqueResult();
    }

    public ScrollableResults getScroll() {
        // The caller owns the returned cursor and must close it, as ScrollToPage does in its
        // finally block.
        return query.scroll();
    }
}
