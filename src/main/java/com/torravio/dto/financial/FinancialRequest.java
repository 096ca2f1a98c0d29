package com.torravio.dto.financial;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Solicitud financiera que acompana a un mensaje: sus rubros en orden.
 */
public class FinancialRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<ItemRequest> items = new ArrayList<ItemRequest>();

    public List<ItemRequest> getItems() {
        return items;
    }
}
