/*
 * Stand-in for Google Analytics (com.google.android.gms:play-services-analytics), which no registry
 * here serves in a usable form. It only lets the app's code run: a product holds the values it is given.
 */
package com.google.android.gms.analytics.ecommerce;

import java.util.HashMap;
import java.util.Map;

public class Product {

    private final Map<String, String> params = new HashMap<>();

    public Product setId(String value) {
        params.put("id", value);
        return this;
    }

    public Product setName(String value) {
        params.put("nm", value);
        return this;
    }

    public Product setPrice(double value) {
        params.put("pr", String.valueOf(value));
        return this;
    }

    public Product setQuantity(int value) {
        params.put("qt", String.valueOf(value));
        return this;
    }

    /** Adds this product's values to a hit under the given prefix, such as "&pr1". */
    public void putParams(String prefix, Map<String, String> hit) {
        for (Map.Entry<String, String> e : params.entrySet()) {
            hit.put(prefix + e.getKey(), e.getValue());
        }
    }
}
