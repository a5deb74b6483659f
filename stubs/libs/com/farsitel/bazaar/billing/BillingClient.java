// Stand-in for the Bazaar app store's in-app billing client (a billing service): the store answers "not paid" unless a test says otherwise.
package com.farsitel.bazaar.billing;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class BillingClient {

    public static final int RESULT_OK = 0, RESULT_NOT_PAID = 1, RESULT_STORE_ABSENT = 2;

    private static boolean storeInstalled = true;
    private static boolean confirming = false;
    private static final Set<String> confirmedTokens = Collections.synchronizedSet(new HashSet<String>());

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean disposed = false;

    public interface PurchaseListener {
        /**
         * purchase is null unless result is RESULT_OK.
         */
        void onPurchaseFinished(int result, Purchase purchase);
    }

    public static class Purchase {
        public final String sku;
        public final String payload;
        public final String purchaseToken;

        Purchase(String sku, String payload, String purchaseToken) {
            this.sku = sku;
            this.payload = payload;
            this.purchaseToken = purchaseToken;
        }
    }

    public BillingClient(Context context) {
    }

    public static boolean isStoreInstalled(Context context) {
        return storeInstalled;
    }

    /**
     * The store's answer comes later on the main thread, as it would after the store's own screen.
     */
    public void purchase(Activity activity, final String sku, final String payload, final PurchaseListener listener) {
        final int result;
        final Purchase purchase;
        if (disposed)
            return;
        if (!storeInstalled) {
            result = RESULT_STORE_ABSENT;
            purchase = null;
        } else if (confirming) {
            purchase = new Purchase(sku, payload, UUID.randomUUID().toString());
            confirmedTokens.add(purchase.purchaseToken);
            result = RESULT_OK;
        } else {
            result = RESULT_NOT_PAID;
            purchase = null;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!disposed)
                    listener.onPurchaseFinished(result, purchase);
            }
        });
    }

    public void dispose() {
        disposed = true;
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Whether the store confirmed a purchase with this token (asked by the backend).
     */
    public static boolean isConfirmed(String purchaseToken) {
        return purchaseToken != null && confirmedTokens.contains(purchaseToken);
    }

    /**
     * For tests only: make the store confirm (true) or refuse as unpaid (false, the default) later purchases.
     */
    public static void confirmPurchases(boolean confirm) {
        confirming = confirm;
    }

    /**
     * For tests only: whether the store app is on the device (default true).
     */
    public static void setStoreInstalled(boolean installed) {
        storeInstalled = installed;
    }
}
