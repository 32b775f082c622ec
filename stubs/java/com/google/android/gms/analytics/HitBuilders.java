/*
 * Stand-in for Google Analytics (com.google.android.gms:play-services-analytics), which no registry
 * here serves in a usable form. It only lets the app's code run: builders make the parameter maps that Tracker.send keeps.
 */
package com.google.android.gms.analytics;

import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds hit parameter maps: set and setAll store keys, each subclass constructor presets "&t",
 * and build returns a fresh copy that adds every product under "&pr" plus its one-based position,
 * then the product action's values.
 */
public class HitBuilders {

    public static class HitBuilder<T extends HitBuilder> {

        private final Map<String, String> map = new HashMap<>();
        private final List<Product> products = new ArrayList<>();
        private ProductAction productAction;

        protected HitBuilder() {
        }

        public final T set(String paramName, String paramValue) {
            map.put(paramName, paramValue);
            return (T) this;
        }

        public final T setAll(Map<String, String> params) {
            map.putAll(params);
            return (T) this;
        }

        public T addProduct(Product product) {
            products.add(product);
            return (T) this;
        }

        public T setProductAction(ProductAction action) {
            productAction = action;
            return (T) this;
        }

        public Map<String, String> build() {
            Map<String, String> result = new HashMap<>(map);
            for (int i = 0; i < products.size(); i++) {
                products.get(i).putParams("&pr" + (i + 1), result);
            }
            if (productAction != null) {
                productAction.putParams(result);
            }
            return result;
        }
    }

    public static class EventBuilder extends HitBuilder<EventBuilder> {

        public EventBuilder() {
            set("&t", "event");
        }

        public EventBuilder setCategory(String category) {
            return set("&ec", category);
        }

        public EventBuilder setAction(String action) {
            return set("&ea", action);
        }
    }

    public static class ScreenViewBuilder extends HitBuilder<ScreenViewBuilder> {

        public ScreenViewBuilder() {
            set("&t", "screenview");
        }
    }
}
