// Stand-in for the Play Billing client's purchase, made only by a test's own call.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

/**
 * A purchase of one product in a fixed state, never acknowledged until something sets the package
 * field.
 */
public class Purchase {

    public @interface PurchaseState {
        int PURCHASED = 1;
        int PENDING = 2;
    }

    public static class PurchasesResult {
        private final List<Purchase> purchases;

        PurchasesResult(List<Purchase> purchases) {
            this.purchases = purchases;
        }

        public List<Purchase> getPurchasesList() {
            return purchases;
        }
    }

    private final String sku;
    private final int state;
    boolean acknowledged = false;

    public Purchase(String sku, int state) {
        this.sku = sku;
        this.state = state;
    }

    public ArrayList<String> getSkus() {
        ArrayList<String> skus = new ArrayList<>();
        skus.add(sku);
        return skus;
    }

    public int getPurchaseState() {
        return state;
    }

    public String getPurchaseToken() {
        return "token-" + sku;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    /**
     * Always true here, for any product; the real purchase reads auto-renewal from its JSON.
     */
    public boolean isAutoRenewing() {
        return true;
    }

    public String getOriginalJson() {
        return "{\"productId\":\"" + sku + "\",\"purchaseState\":" + state + "}";
    }
}
