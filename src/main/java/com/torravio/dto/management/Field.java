/*
 * Holds a named message value plus its previous value; the typed getters convert the stored value
 * through BeanManager on each call without changing it.
 */
package com.torravio.dto.management;

import com.torravio.common.BeanManager;

import java.io.Serializable;

/**
 * Campo de un mensaje o de un registro: nombre, valor y el valor anterior a la modificacion.
 */
public class Field implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;

    private Object value;

    /**
     * Null unless set; Detail writes it as the old attribute only when not null and reads it back
     * as a String.
     */
    private Object oldValue;

    /**
     * The value may be any object, including null or a Map, and Detail writes each of these
     * differently.
     */
    public Field(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public Object getOldValue() {
        return oldValue;
    }

    public void setOldValue(Object oldValue) {
        this.oldValue = oldValue;
    }

    public String getStringValue() {
        return (String) BeanManager.convertObject(value, String.class);
    }

    public Integer getIntegerValue() {
        return (Integer) BeanManager.convertObject(value, Integer.class);
    }

    public Long getLongValue() {
        return (Long) BeanManager.convertObject(value, Long.class);
    }

    @Override
    public String toString() {
        return name + "=" + value;
    }
}
