package br.com.pelriren.app.util;

/**
 * A product that the store says the user owns.
 */
public class Purchase {

    private final String sku;

    public Purchase(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
