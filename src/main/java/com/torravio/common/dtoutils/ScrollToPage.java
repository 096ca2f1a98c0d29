package com.torravio.common.dtoutils;

import com.torravio.dto.management.Record;
import com.torravio.dto.management.Table;

import org.hibernate.ScrollableResults;

/**
 * Llena la tabla con la pagina leida de la consulta: a lo mas los registros pedidos, cada fila
 * un registro con los campos de las columnas dadas, en orden.
 */
public class ScrollToPage {

    public ScrollToPage(ScrollableResults rs, Table table, String[] columns) {
        table.getRecords().clear();
        try {
            int number = 0;
            while (number < table.getRequestedRecords() && rs.next()) {
                Record record = new Record(number++);
                for (int i = 0; i < columns.length; i++) {
                    record.findFieldByNameCreate(columns[i]).setValue(rs.get(i));
                }
                table.getRecords().add(record);
            }
        } finally {
            rs.close();
        }
    }
}
