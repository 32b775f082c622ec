/*
 * Stand-in for Google Analytics (com.google.android.gms:play-services-analytics), which no registry
 * here serves in a usable form. It only lets the app's code run: a product action holds the values it is given.
 */
package com.google.android.gms.analytics.ecommerce;

import java.util.HashMap;
import java.util.Map;

public class ProductAction {

    private final Map<String, String> params = new HashMap<>();

    public ProductAction(String action) {
        params.put("&pa", action);
    }

    public ProductAction setTransactionId(String value) {
        params.put("&ti", value);
        return this;
    }

    public ProductAction setTransactionRevenue(double value) {
        params.put("&tr", String.valueOf(value));
        return this;
    }

    public ProductAction setTransactionCouponCode(String value) {
        params.put("&tcc", value);
        return this;
    }

    /** Adds this action's values to a hit. */
    public void putParams(Map<String, String> hit) {
        hit.putAll(params);
    }
}
