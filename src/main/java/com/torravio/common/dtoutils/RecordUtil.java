package com.torravio.common.dtoutils;

import com.torravio.common.BeanManager;
import com.torravio.dto.management.Field;
import com.torravio.dto.management.Record;

import java.math.BigDecimal;
import java.sql.Timestamp;

/**
 * Pasa los campos de un registro del mensaje a las propiedades de igual nombre de una entidad.
 * Solo se copian propiedades de texto, numero y fecha; con pCopyKey tambien las de la clave.
 */
public class RecordUtil {

    private final Object bean;

    public RecordUtil(Record record, Object bean, boolean pCopyKey) throws Exception {
        this.bean = bean;
        copy(record, bean);
        if (pCopyKey) {
            java.lang.reflect.Field pk = bean.getClass().getDeclaredField("pk");
            pk.setAccessible(true);
            copy(record, pk.get(bean));
        }
    }

    private static void copy(Record record, Object target) throws Exception {
        for (java.lang.reflect.Field p : target.getClass().getDeclaredFields()) {
            Class<?> type = p.getType();
            Field f = record.findFieldByName(p.getName().toUpperCase());
            if (f != null && (type == String.class || type == Integer.class || type == Long.class
                    || type == BigDecimal.class || type == Timestamp.class)) {
                p.setAccessible(true);
                p.set(target, BeanManager.convertObject(f.getValue(), type));
            }
        }
    }

    public Object getBean() {
        return bean;
    }
}
