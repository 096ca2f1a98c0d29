/*
 * Holds the data of one active activity of a flow instance and turns it into a JSON object, where
 * a null name or assignee becomes an empty string.
 */
package com.torravio.bpm.client;

import java.util.Date;

import net.sf.json.JSONObject;

/**
 * Una actividad activa de una instancia de flujo.
 */
public class ActivityMetaData {

    private final String id;

    private final String name;

    private final String type;

    private final Date start;

    private final String assignee;

    public ActivityMetaData(String id, String name, String type, Date start, String assignee) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.start = start;
        this.assignee = assignee;
    }

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        json.element("id", id);
        json.element("name", name == null ? "" : name);
        json.element("type", type);
        // String.valueOf gives the Date's own toString text, or the four-letter string "null" when
        // start is null, never a JSON null.
        json.element("start", String.valueOf(start));
        json.element("assignee", assignee == null ? "" : assignee);
        return json;
    }
}
