/*
 * Stand-in for the app store's billing service, which can't be had here: the items the store
 * knows for this user. It is always empty.
 */
package com.lanrevo.vorsorgemedizin.billing;

public class Inventory {
    /** Returns null: the empty inventory holds no item. */
    public Purchase getPurchase(String sku) {
        return null;
    }
}
