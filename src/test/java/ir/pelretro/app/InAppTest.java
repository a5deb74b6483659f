/*
 * Runs the purchase flow against a local backend and a billing client whose store presence and
 * purchase confirmation each test sets. Each test signs in a new user with no days and reaches the
 * plan list in one of three ways: from the profile, from a needs-premium notice in settings, or
 * from a direct broadcast. It then follows the notice dialogs that result. The billing flags, the
 * backend's purchase verifier and AppConfig's quality settings are static, so tearDown puts each
 * back after every test.
 */
package ir.pelretro.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListView;
import android.widget.TextView;

import com.farsitel.bazaar.billing.BillingClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.URL;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import ir.pelretro.app.DataClasses.LoginData;
import ir.pelretro.app.dialogs.BuyDialog;
import ir.pelretro.app.dialogs.NoticeDialog;
import ir.pelretro.app.fragments.MainMasterFragment;
import ir.pelretro.app.fragments.ProfileFragment;
import ir.pelretro.app.fragments.settingFragment;
import ir.pelretro.app.utils.Prefs;
import ir.sollero.NetMan.MyGson;
import ir.sollero.NetMan.NetMan;
import stubs.backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Buying a plan: proforma, the store stand-in's answer, invoice submit, and the membership checks
 * that follow the backend's days.
 */
@RunWith(RobolectricTestRunner.class)
public class InAppTest {
    /**
     * Counts sign-ins across all tests of the class, and together with the nanosecond time it
     * keeps each new user's address unique.
     */
    private static int users;
    /**
     * Captured when the test instance is made, before any test replaces the static verifier, so
     * tearDown can put it back.
     */
    private final Predicate<String> verifier = BackendServer.purchaseVerifier;
    private Main main;

    @After
    public void tearDown() {
        BillingClient.confirmPurchases(false);
        BillingClient.setStoreInstalled(true);
        BackendServer.purchaseVerifier = verifier;
        AppConfig.qualitiesSet = false;
        AppConfig.playQuality = "128";
        AppConfig.downloadQuality = "64";
        TestHost.reset();
    }

    /** Main, logged in (as the sign-in flow does) as a new user with no days. */
    private void launchAsNewUser() throws Exception {
        main = TestHost.launchMain().get();
        // The access token carries the new user's address after a prefix, and the response body is
        // parsed as that user's login data.
        String body = TestHost.post("service/user/google-signin", "accessToken=gtoken:buyer" + (++users) + System.nanoTime() + "@example.com");
        // The login is saved into the app's preferences before the broadcast below is sent.
        Prefs.saveLoginData(AppConfig.prefs, MyGson.parse(body, LoginData.class));
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("mainEvent").putExtra("event", 2));
        TestHost.settle();
    }


    private <T extends Fragment> T find(Class<T> type) {
        // Fragments attached to the activity are checked first, then the one shown in masterFrame
        // inside the MainMasterFragment that fills mainFrame; the result is null if neither
        // matches.
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (type.isInstance(f))
                return type.cast(f);
        MainMasterFragment hub = (MainMasterFragment) main.getSupportFragmentManager().findFragmentById(R.id.mainFrame);
        Fragment shown = hub.getChildFragmentManager().findFragmentById(R.id.masterFrame);
        return type.isInstance(shown) ? type.cast(shown) : null;
    }

    private <T extends Fragment> T waitFor(final Class<T> type) {
        TestHost.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                // A fragment can be attached before its view exists, so both are required.
                return find(type) != null && find(type).getView() != null;
            }
        });
        return find(type);
    }

    private NoticeDialog notice() {
        return (NoticeDialog) main.getSupportFragmentManager().findFragmentByTag("notice");
    }

    private NoticeDialog waitNotice(final NoticeDialog other) {
        TestHost.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                // Passing the previous notice waits for a different instance, while passing null
                // accepts any notice whose Dialog has been created.
                return notice() != null && notice() != other && notice().getDialog() != null;
            }
        });
        return notice();
    }

    /**
     * Performing the item click with a null view and the position as id runs the drawer's click
     * listener without a touch.
     */
    private void clickDrawer(int position) {
        ((ListView) main.findViewById(R.id.drawerList)).performItemClick(null, position, position);
        TestHost.settle();
    }

    /** The profile's buy button opens the plans. */
    private void buyFromProfile() {
        // Drawer row 7 is the profile while logged in.
        clickDrawer(7);
        waitFor(ProfileFragment.class).getView().findViewById(R.id.profileBuy).performClick();
        chooseFirstPlan();
    }

    /** The first plan (30 days) in the open buy dialog. */
    private void chooseFirstPlan() {
        final BuyDialog buy = waitFor(BuyDialog.class);
        final ListView plans = (ListView) buy.getView().findViewById(R.id.buyDialogList);
        TestHost.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                // The list has no adapter until the plans are in, so rows are read only after it
                // is set.
                return plans.getAdapter() != null;
            }
        });
        // The catalogue's first plan costs 5000 rials: 500 toman in Persian digits.
        TextView price = (TextView) plans.getAdapter().getView(0, null, plans).findViewById(R.id.buyListItemPrice);
        assertEquals("\u06F5\u06F0\u06F0 " + main.getString(R.string.toman), price.getText().toString());
        plans.performItemClick(null, 0, 0);
    }

    private static void click(NoticeDialog notice, int button) {
        ((AlertDialog) notice.getDialog()).getButton(button).performClick();
        // Settling lets the button's handler, and anything it starts, run before the test checks
        // the result.
        TestHost.settle();
    }

    @Test
    public void unpaidPurchaseShowsTryAgainWhichAsksAgainAndCancelDropsIt() throws Exception {
        launchAsNewUser();
        buyFromProfile();
        NoticeDialog first = waitNotice(null);
        // Mode 3 and the not-paid message identify this notice, and by now the buy dialog is gone.
        assertEquals(3, first.getArguments().getInt("mode"));
        assertEquals(R.string.purchaseNotPaid, first.getArguments().getInt("messageId"));
        assertNull(find(BuyDialog.class));

        click(first, AlertDialog.BUTTON_POSITIVE); // try again: the store is asked again
        NoticeDialog second = waitNotice(first);
        // A new notice instance shows the store was asked again, rather than the old notice
        // staying up.
        assertNotSame(first, second);
        assertEquals(R.string.purchaseNotPaid, second.getArguments().getInt("messageId"));

        click(second, AlertDialog.BUTTON_NEGATIVE); // cancel: nothing is left to resume
        assertNull(notice());
        // Event 7 is broadcast afterwards to check that it brings no notice back once the purchase
        // is dropped.
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("mainEvent").putExtra("event", 7));
        TestHost.settle();
        assertNull(notice());
    }

    @Test
    public void confirmedPurchaseIsSubmittedOnlyWhenTheBackendVerifiesItThenMembershipApplies() throws Exception {
        launchAsNewUser();
        // Quality settings are set by hand so the settings screen starts from 64 for both.
        AppConfig.qualitiesSet = true;
        AppConfig.playQuality = "64";
        AppConfig.downloadQuality = "64";
        clickDrawer(5); // settings: 320 needs a membership
        waitFor(settingFragment.class).getView().findViewById(R.id.downloadQuality320off).performClick();
        NoticeDialog needsPremium = waitNotice(null);
        assertEquals(R.string.needsPremium, needsPremium.getArguments().getInt("messageId"));
        // Without a membership, the 320 choice leaves the download quality at 64.
        assertEquals("64", AppConfig.downloadQuality);

        // Its "buy subscription" opens the plans. The store confirms, but the backend cannot
        // verify the token yet: the invoice is refused.
        BillingClient.confirmPurchases(true);
        click(needsPremium, AlertDialog.BUTTON_POSITIVE);
        chooseFirstPlan();
        NoticeDialog refused = waitNotice(null);
        assertEquals(R.string.purchaseNotRegistered, refused.getArguments().getInt("messageId"));
        // Play quality is still 64, so no membership was applied.
        assertEquals("64", AppConfig.playQuality);

        // Try again submits the same confirmed purchase; the store is not asked to charge again.
        BillingClient.confirmPurchases(false);
        // The backend now verifies exactly the tokens the billing client reports as confirmed.
        // Since confirmPurchases(false) above keeps any new purchase from being confirmed, success
        // can only come from the earlier purchase.
        BackendServer.purchaseVerifier = new Predicate<String>() {
            public boolean test(String token) {
                return BillingClient.isConfirmed(token);
            }
        };
        click(refused, AlertDialog.BUTTON_POSITIVE);
        TestHost.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                // A membership raises both qualities to 128, which marks the moment the invoice
                // was accepted.
                return "128".equals(AppConfig.playQuality);
            }
        });
        assertEquals("128", AppConfig.downloadQuality);
        // The success message comes in a plain AlertDialog, not the tagged notice, which is
        // checked to be gone.
        assertEquals(main.getString(R.string.purchaseSuccessful), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertNull(notice());

        clickDrawer(7);
        final TextView days = (TextView) waitFor(ProfileFragment.class).getView().findViewById(R.id.profileDaysRemaining);
        TestHost.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                // Only the suffix is checked, so the number of days is not fixed here.
                return days.getText().toString().endsWith(main.getString(R.string.daysRemaining));
            }
        });
        clickDrawer(5);
        waitFor(settingFragment.class).getView().findViewById(R.id.downloadQuality320off).performClick();
        TestHost.settle();
        // With the membership, choosing 320 is accepted and no notice appears.
        assertEquals("320", AppConfig.downloadQuality);
        assertNull(notice());
    }

    @Test
    public void absentStoreOffersItsDownload() throws Exception {
        launchAsNewUser();
        // With the store absent, even a billing client that confirms purchases leads to the
        // download offer.
        BillingClient.setStoreInstalled(false);
        BillingClient.confirmPurchases(true);
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("mainEvent").putExtra("event", 1)
                .putExtra("id", Constants.PRODUCT_MONTHLY_SUBSCRIPTION_ID));
        NoticeDialog notice = waitNotice(null);
        // Mode 2 carries the store's download address as its uri argument.
        assertEquals(2, notice.getArguments().getInt("mode"));
        assertEquals(InApp.BAZAAR_DOWNLOAD_URL, notice.getArguments().getString("uri"));
    }
}
