/*
 * Immutable account and amount of one financial request item; Detail builds it from an item
 * element's attributes and writes it back as one.
 */
package com.torravio.dto.financial;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * Un rubro de la solicitud financiera: cuenta y monto.
 */
public class ItemRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String account;

    private final BigDecimal amount;

    public ItemRequest(String account, BigDecimal amount) {
        this.account = account;
        this.amount = amount;
    }

    public String getAccount() {
        return account;
    }

    public BigDecimal getAmount() {
        return amount;
    }
}
