/*
 * Holds purchases in a map keyed by SKU, filled only from inside the package; adding a second
 * purchase with the same SKU replaces the first.
 */
package br.com.pelriren.app.util;

import java.util.HashMap;
import java.util.Map;

/**
 * The user's purchases, by product.
 */
public class Inventory {

    private final Map<String, Purchase> purchases = new HashMap<String, Purchase>();

    public boolean hasPurchase(String sku) {
        return purchases.containsKey(sku);
    }

    void addPurchase(Purchase purchase) {
        purchases.put(purchase.getSku(), purchase);
    }
}
