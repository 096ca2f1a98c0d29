package com.torravio.common.properties;

import com.torravio.common.exception.TorravioException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.configuration.CompositeConfiguration;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.configuration.SystemConfiguration;

/**
 * Lee la configuracion &lt;name&gt;.properties del classpath; una propiedad de sistema con la
 * misma clave tiene precedencia, con sus comas. Una clave que falta da null en getStringValue y
 * getList, y un error en la Configuration de getConfig.
 */
public class PropertiesHandler {

    private final Configuration config;

    public PropertiesHandler(String name) {
        this.config = getConfig(name);
    }

    public static Configuration getConfig(String name) {
        try {
            PropertiesConfiguration file = new PropertiesConfiguration();
            file.setDelimiterParsingDisabled(true);
            file.setEncoding("UTF-8");
            file.load(PropertiesHandler.class.getResource("/" + name + ".properties"));
            SystemConfiguration system = new SystemConfiguration();
            system.setDelimiterParsingDisabled(true);
            CompositeConfiguration c = new CompositeConfiguration();
            c.addConfiguration(system);
            c.addConfiguration(file);
            c.setThrowExceptionOnMissing(true);
            return c;
        } catch (Exception e) {
            throw new TorravioException("GEN001", "NO SE PUDO LEER LA CONFIGURACION {0}", e, name);
        }
    }

    public String getStringValue(String key) {
        return config.getString(key, null);
    }

    public boolean getBooleanValue(String key) {
        return config.getBoolean(key);
    }

    /**
     * El valor separado por comas, o null cuando la clave no esta.
     */
    public List<String> getList(String key) {
        String value = config.getString(key, null);
        return value == null ? null : new ArrayList<String>(Arrays.asList(value.split(",")));
    }
}
