/*
 * Numbered row of a message table holding its fields in order; lookup and creation by name use
 * Detail's shared list helpers.
 */
package com.torravio.dto.management;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Registro de una tabla del mensaje, con su numero y sus campos en orden.
 */
public class Record implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer number;

    private final List<Field> fields = new ArrayList<Field>();

    public Record() {
        // Defaults the number to 0.
        this(0);
    }

    public Record(Integer number) {
        this.number = number;
    }

    public Integer getNumber() {
        return number;
    }

    public List<Field> getFields() {
        return fields;
    }

    public Field findFieldByName(String name) {
        return Detail.find(fields, name);
    }

    /**
     * Returns the first field with that exact name, or appends a new one with a null value.
     */
    public Field findFieldByNameCreate(String name) {
        return Detail.findCreate(fields, name);
    }
}
