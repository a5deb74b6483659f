/*
 * Runs the purchase as a chain of asynchronous steps, each started from the callback of the one
 * before: purchaseItem asks the backend for a proforma, askStore hands it to the billing client,
 * and submitInvoice sends the store's token. The three pending fields are the shared state that
 * links these steps and records how far a purchase got. Failures that end the purchase (store
 * missing, proforma refused) clear that state, while failures that can be retried keep it for
 * resumeUnresolvedPurchase. Every outcome first broadcasts a dismiss uiEvent and then, when
 * needed, a notice uiEvent, so the screen never shows two notices at once.
 */
package ir.pelretro.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.farsitel.bazaar.billing.BillingClient;

import ir.pelretro.app.DataClasses.Proforma;
import ir.pelretro.app.DataClasses.Success;
import ir.sollero.NetMan.MyGson;
import ir.sollero.NetMan.NetMan;

/**
 * Buys a membership plan through Bazaar: the backend writes a proforma invoice for the plan, the
 * store is asked to buy it with the proforma's payload, and the store's purchase token is
 * submitted with the invoice. A purchase the store did not confirm, or whose invoice was not
 * accepted, stays pending until it is resumed (mainEvent 7) or cancelled (mainEvent 8).
 */
public class InApp {
    /**
     * Sent as the notice's "uri" when the store app is not installed.
     */
    public static final String BAZAAR_DOWNLOAD_URL = "https://cafebazaar.ir/";

    /**
     * Created lazily by initIfNeeded and set back to null by letItEnd, so each path that uses it
     * goes through initIfNeeded first.
     */
    private BillingClient billing;
    /**
     * Progress of the current purchase, filled in this order: plan id at the start, proforma once
     * the backend accepts, purchase once the store confirms. A later field is non-null only when
     * the earlier ones are.
     */
    private String pendingPlanId;
    private Proforma pendingProforma;
    private BillingClient.Purchase pendingPurchase;

    /**
     * Wraps the application context, not the activity, and builds a client only when none exists,
     * so repeated calls reuse the same one.
     */
    public void initIfNeeded(Context context) {
        if (billing == null)
            billing = new BillingClient(context.getApplicationContext());
    }

    public void purchaseItem(final Activity activity, final String planId) {
        initIfNeeded(activity);
        final Context context = activity.getApplicationContext();
        // Checked before any pending state is set; storeAbsent clears whatever was pending from an
        // earlier attempt.
        if (!BillingClient.isStoreInstalled(context)) {
            storeAbsent(context);
            return;
        }
        // A new plan starts from scratch, so the proforma and purchase of an earlier attempt are
        // dropped.
        pendingPlanId = planId;
        pendingProforma = null;
        pendingPurchase = null;
        NetMan.with(context).load(Constants.URL_PROFORMA)
                .addParameter("membershipId", planId)
                .setListener(new Response.Listener<String>() {
                    @Override
                    public void onResponse(String res) {
                        Proforma p = MyGson.parse(res, Proforma.class);
                        // A body that does not parse and one with success false are handled alike:
                        // the purchase ends and pending state is cleared.
                        if (p == null || !p.success) {
                            buyNotAvailable(context);
                        } else {
                            pendingProforma = p;
                            askStore(activity);
                        }
                    }
                })
                .setErrorListener(new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        buyNotAvailable(context);
                    }
                })
                .commit();
    }

    private void askStore(final Activity activity) {
        initIfNeeded(activity);
        final Context context = activity.getApplicationContext();
        // Needs pendingProforma to be set; its payload is passed to the store so the store
        // purchase can be matched to this invoice.
        billing.purchase(activity, pendingPlanId, pendingProforma.payload, new BillingClient.PurchaseListener() {
            @Override
            public void onPurchaseFinished(int result, BillingClient.Purchase purchase) {
                // Only a confirmed payment moves on; a cancelled or failed payment keeps the
                // proforma, so a retry asks the store again without a new proforma.
                if (result == BillingClient.RESULT_OK) {
                    pendingPurchase = purchase;
                    submitInvoice(context);
                } else if (result == BillingClient.RESULT_STORE_ABSENT) {
                    storeAbsent(context);
                } else {
                    showTryAgain(context, R.string.purchaseNotPaid);
                }
            }
        });
    }

    private void submitInvoice(final Context context) {
        // Needs both pendingProforma and pendingPurchase; the invoice number and the store's token
        // and payload are sent together.
        NetMan.with(context).load(Constants.URL_PURCHASE)
                .addParameter("invoiceNumber", pendingProforma.invoiceNumber)
                .addParameter("purchaseToken", pendingPurchase.purchaseToken)
                .addParameter("payload", pendingPurchase.payload)
                .setListener(new Response.Listener<String>() {
                    @Override
                    public void onResponse(String res) {
                        Success s = MyGson.parse(res, Success.class);
                        if (s != null && s.success) {
                            // Pending state is cleared before the broadcasts, so a later resume
                            // finds nothing to do.
                            dropPending();
                            Intent i = new Intent("mainEvent");
                            i.putExtra("event", 13);
                            LocalBroadcastManager.getInstance(context).sendBroadcast(i);
                            sendDismiss(context);
                        } else
                            showTryAgain(context, R.string.purchaseNotRegistered);
                    }
                })
                .setErrorListener(new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The confirmed purchase is kept, so a retry only submits the invoice
                        // again instead of charging again.
                        showTryAgain(context, R.string.purchaseNotRegistered);
                    }
                })
                .commit();
    }

    /**
     * Try again: a payment the store confirmed is only submitted again; otherwise the store is
     * asked again (for a new proforma if there is none yet).
     */
    public void resumeUnresolvedPurchase(Activity activity) {
        // Checks the furthest step first: a confirmed payment is resubmitted, a proforma goes back
        // to the store, and a bare plan id starts over; with nothing pending it does nothing.
        if (pendingPurchase != null)
            submitInvoice(activity.getApplicationContext());
        else if (pendingProforma != null)
            askStore(activity);
        else if (pendingPlanId != null)
            purchaseItem(activity, pendingPlanId);
    }

    public void cancelPurchase() {
        dropPending();
    }

    /**
     * Lets go of the store; the pending purchase is forgotten too when dropPending is set.
     */
    public void letItEnd(boolean dropPending) {
        // Releases the store connection; the next purchase step creates a new client through
        // initIfNeeded.
        if (billing != null)
            billing.dispose();
        billing = null;
        if (dropPending)
            dropPending();
    }

    private void dropPending() {
        pendingPlanId = null;
        pendingProforma = null;
        pendingPurchase = null;
    }

    /**
     * Keeps pending state, so the user can retry; the notice is cancelable and carries the given
     * message.
     */
    private void showTryAgain(Context context, int messageId) {
        sendDismiss(context);
        Intent i = new Intent("uiEvent");
        i.putExtra("event", 6).putExtra("dialog", 1).putExtra("mode", 3)
                .putExtra("messageId", messageId).putExtra("cancelable", true);
        LocalBroadcastManager.getInstance(context).sendBroadcast(i);
    }

    /**
     * Ends the purchase and sends a notice with the store's download address as its uri.
     */
    private void storeAbsent(Context context) {
        dropPending();
        sendDismiss(context);
        Intent i = new Intent("uiEvent");
        i.putExtra("event", 6).putExtra("dialog", 1).putExtra("mode", 2)
                .putExtra("messageId", R.string.bazaarNotInstalled).putExtra("uri", BAZAAR_DOWNLOAD_URL);
        LocalBroadcastManager.getInstance(context).sendBroadcast(i);
    }

    /**
     * Ends the purchase; used when the backend will not write a proforma for the plan.
     */
    private void buyNotAvailable(Context context) {
        dropPending();
        sendDismiss(context);
        Intent i = new Intent("uiEvent");
        i.putExtra("event", 6).putExtra("dialog", 1).putExtra("messageId", R.string.buyNotAvailable);
        LocalBroadcastManager.getInstance(context).sendBroadcast(i);
    }

    /**
     * Sent before every notice so any notice already shown is closed first.
     */
    private void sendDismiss(Context context) {
        Intent i = new Intent("uiEvent");
        i.putExtra("event", 4);
        LocalBroadcastManager.getInstance(context).sendBroadcast(i);
    }
}
