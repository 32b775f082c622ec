/*
 * Stand-in for Fabric Answers (com.crashlytics.sdk.android:answers), which no registry here
 * serves. It only lets the app's code run: the event holds the attributes it is given.
 */
package com.crashlytics.android.answers;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.LinkedHashMap;
import java.util.Map;

public class PurchaseEvent {

    private final Map<String, Object> attributes = new LinkedHashMap<>();

    public PurchaseEvent putItemPrice(BigDecimal itemPrice) {
        attributes.put("itemPrice", itemPrice);
        return this;
    }

    public PurchaseEvent putCurrency(Currency currency) {
        attributes.put("currency", currency == null ? null : currency.getCurrencyCode());
        return this;
    }

    @Override
    public String toString() {
        return "purchase" + attributes;
    }
}
