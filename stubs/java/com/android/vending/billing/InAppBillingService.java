/*
 * Stand-in for the app store's in-app billing service (billing is not rebuilt here). It answers
 * unpaid: it reports no purchase and declines to sell, unless a test's own call to setSelling
 * lets it sell.
 */
package com.android.vending.billing;

import java.util.ArrayList;
import java.util.List;

public final class InAppBillingService {

    private static boolean selling;
    private static final List<String> owned = new ArrayList<String>();

    /** For tests only. */
    public static void setSelling(boolean sell) {
        selling = sell;
        if (!sell) {
            owned.clear();
        }
    }

    public static boolean isBillingSupported(String packageName) {
        return true;
    }

    public static List<String> getPurchases(String packageName) {
        return new ArrayList<String>(owned);
    }

    public static boolean buy(String packageName, String publicKey, String sku, String payload) {
        if (!selling) {
            return false;
        }
        owned.add(sku);
        return true;
    }
}
