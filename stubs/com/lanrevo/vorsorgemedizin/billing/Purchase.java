/*
 * Stand-in for the app store's billing service, which can't be had here: a purchased item.
 * The stand-in BillingHelper never makes one, since nothing can be bought here.
 */
package com.lanrevo.vorsorgemedizin.billing;

public class Purchase {
    private final String sku;
    private final String price;

    public Purchase(String sku, String price) {
        this.sku = sku;
        this.price = price;
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }
}
