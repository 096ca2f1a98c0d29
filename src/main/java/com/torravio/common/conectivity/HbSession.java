/*
 * Builds the Hibernate session factory for the H2 database named in the database properties, at
 * most once at a time through the synchronized getInstance. The constructor first runs every
 * statement of schema.sql over a plain JDBC connection, then registers the fixed list of entity
 * classes and builds the factory. close drops the instance, so the next getInstance repeats both
 * steps. Sessions are created new on each call and are not tracked here.
 */
package com.torravio.common.conectivity;

import com.torravio.common.FileHelper;
import com.torravio.common.exception.TorravioException;
import com.torravio.common.properties.PropertiesHandler;
import com.torravio.hb.persistence.acco.Taccount;
import com.torravio.hb.persistence.gene.Tarea;
import com.torravio.hb.persistence.gene.Tflowauthorization;
import com.torravio.hb.persistence.gene.Tflowinstance;
import com.torravio.hb.persistence.gene.Tsystemparametercompany;
import com.torravio.hb.persistence.loc.Tbranch;
import com.torravio.hb.persistence.loc.Toffice;
import com.torravio.hb.persistence.person.Taddressperson;
import com.torravio.hb.persistence.person.Tperson;
import com.torravio.hb.persistence.rule.Trulesbpmdefinitions;
import com.torravio.hb.persistence.rule.Trulesbpmid;
import com.torravio.hb.persistence.safe.Trole;
import com.torravio.hb.persistence.safe.Tuser;
import com.torravio.hb.persistence.soli.Tsolicitude;
import com.torravio.hb.persistence.trans.Transaction;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;

/**
 * Fabrica de sesiones Hibernate sobre la base de datos de la configuracion "database"
 * (db.url, db.user, db.password). Al construirse crea el esquema (schema.sql) donde falte.
 */
public final class HbSession {

    private static HbSession instance;

    private final SessionFactory factory;

    /**
     * Field initializers run before the constructor body, so the properties are loaded before
     * getUrl, getUser and getPassword are first used.
     */
    private final PropertiesHandler config = new PropertiesHandler("database");

    private HbSession() {
        try (Connection c = DriverManager.getConnection(getUrl(), getUser(), getPassword());
                Statement st = c.createStatement()) {
            // The script is split on every semicolon, so statements must not contain semicolons of
            // their own. Blank pieces, such as the one after the last semicolon, are skipped.
            for (String sql : FileHelper.readFile("schema.sql").split(";")) {
                if (!sql.trim().isEmpty()) {
                    st.execute(sql);
                }
            }
        } catch (Exception e) {
            // A failure while reading or running the script aborts construction. The instance
            // field then stays null, and the next getInstance tries again from the start.
            throw new TorravioException("DB001", "NO SE PUDO PREPARAR LA BASE DE DATOS {0}", e, getUrl());
        }
        Configuration cfg = new Configuration();
        cfg.setProperty("hibernate.connection.url", getUrl());
        cfg.setProperty("hibernate.connection.username", getUser());
        cfg.setProperty("hibernate.connection.password", getPassword());
        cfg.setProperty("hibernate.dialect", "org.hibernate.dialect.H2Dialect");
        // Only these classes are mapped, so an entity outside this list is unknown to the sessions
        // this factory opens.
        for (Class<?> c : new Class<?>[] { Taccount.class, Tarea.class, Tflowauthorization.class, Tflowinstance.class,
                Tsystemparametercompany.class, Tbranch.class, Toffice.class, Taddressperson.class, Tperson.class,
                Trulesbpmdefinitions.class, Trulesbpmid.class, Trole.class, Tuser.class, Tsolicitude.class,
                Transaction.class }) {
            cfg.addAnnotatedClass(c);
        }
        factory = cfg.buildSessionFactory();
    }

    public static synchronized HbSession getInstance() {
        if (instance == null) {
            instance = new HbSession();
        }
        return instance;
    }

    /**
     * Cierra la fabrica de sesiones y sus conexiones, si se creo.
     */
    public static synchronized void close() {
        if (instance != null) {
            instance.factory.close();
            // Clearing the field lets a later getInstance build a new factory, which runs
            // schema.sql again.
            instance = null;
        }
    }

    /**
     * Una sesion nueva; quien la abre la cierra.
     */
    public Session getSession() {
        return factory.openSession();
    }

    private String getUrl() {
        return config.getStringValue("db.url");
    }

    private String getUser() {
        return config.getStringValue("db.user");
    }

    private String getPassword() {
        return config.getStringValue("db.password");
    }
}
