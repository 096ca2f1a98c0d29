/*
 * Holds one table of a message: its name and alias, the query criteria as fields, the paging
 * request and the records. Both lists are final and the getters return the lists themselves, so
 * callers fill them in place. A criterion is looked up by name through Detail.find, and a record
 * by its number with a linear scan.
 */
package com.torravio.dto.management;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Tabla del mensaje: registros, criterios de consulta, pagina pedida y registros por pagina.
 */
public class Table implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;

    private final String alias;

    /**
     * Defaults to page 1, with requestedRecords defaulting to 10 rows per page.
     */
    private int pageNumber = 1;

    private int requestedRecords = 10;

    /**
     * Both lists start empty and are never replaced, so getCriteria and getRecords always return
     * these same instances.
     */
    private final List<Field> criteria = new ArrayList<Field>();

    private final List<Record> records = new ArrayList<Record>();

    public Table(String name, String alias) {
        this.name = name;
        this.alias = alias;
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
    }

    public int getRequestedRecords() {
        return requestedRecords;
    }

    public void setRequestedRecords(int requestedRecords) {
        this.requestedRecords = requestedRecords;
    }

    public List<Field> getCriteria() {
        return criteria;
    }

    public Field findCriterionByName(String criterion) {
        return Detail.find(criteria, criterion);
    }

    public List<Record> getRecords() {
        return records;
    }

    public int getRecordCount() {
        return records.size();
    }

    /**
     * Returns the first record whose number matches in list order, or null when none does; with
     * duplicate numbers the earlier record wins.
     */
    public Record findRecordByNumber(int number) {
        for (Record r : records) {
            if (r.getNumber() == number) {
                return r;
            }
        }
        return null;
    }
}
