/*
 * Wraps the device's billing service for one app package. startSetup asks whether billing is
 * supported and records the answer; the inventory query and the purchase flow refuse with
 * BILLING_UNAVAILABLE until that answer was yes. Each call builds an IabResult and hands it to the
 * listener before the method returns, together with an Inventory or Purchase when there is one.
 * dispose clears the flag, so any later call fails the same way until setup runs again.
 */
package br.com.pelriren.app.util;

import android.app.Activity;
import android.content.Context;

import com.android.vending.billing.InAppBillingService;

import java.util.List;

/**
 * The app's client of the store's in-app billing service. Every call ends in its listener.
 */
public class IabHelper {

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    private final String packageName;
    private final String publicKey;
    /**
     * Set only by startSetup and dispose; it stays false until a setup finds billing supported.
     */
    private boolean setupDone;

    public IabHelper(Context context, String base64PublicKey) {
        packageName = context.getPackageName();
        publicKey = base64PublicKey;
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        setupDone = InAppBillingService.isBillingSupported(packageName);
        listener.onIabSetupFinished(setupDone
                ? new IabResult(IabResult.OK, "Setup successful.")
                : new IabResult(IabResult.BILLING_UNAVAILABLE, "Billing service unavailable on device."));
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
                                    QueryInventoryFinishedListener listener) {
        if (!setupDone) {
            listener.onQueryInventoryFinished(new IabResult(IabResult.BILLING_UNAVAILABLE, "Billing not set up."), null);
            return;
        }
        Inventory inventory = new Inventory();
        // Each SKU the service reports becomes one Purchase; Inventory keys them by SKU, so a
        // repeated SKU keeps a single entry.
        for (String sku : InAppBillingService.getPurchases(packageName)) {
            inventory.addPurchase(new Purchase(sku));
        }
        listener.onQueryInventoryFinished(new IabResult(IabResult.OK, "Inventory refresh successful."), inventory);
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        if (!setupDone) {
            listener.onIabPurchaseFinished(new IabResult(IabResult.BILLING_UNAVAILABLE, "Billing not set up."), null);
            return;
        }
        // Any false answer from buy is reported as USER_CANCELED with no Purchase, whatever the
        // reason behind it.
        if (!InAppBillingService.buy(packageName, publicKey, sku, extraData)) {
            listener.onIabPurchaseFinished(new IabResult(IabResult.USER_CANCELED, "Purchase not completed."), null);
            return;
        }
        listener.onIabPurchaseFinished(new IabResult(IabResult.OK, "Success"), new Purchase(sku));
    }

    public void dispose() {
        setupDone = false;
    }
}
