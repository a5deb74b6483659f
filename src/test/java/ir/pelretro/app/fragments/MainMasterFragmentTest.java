/*
 * Tests Main's hub, MainMasterFragment, which shows screens in its child fragment manager's
 * masterFrame while dialogs live in the activity's own fragment manager. Screens are opened by
 * drawer clicks, in-screen links, "uiEvent" broadcasts and launch intents. The tests check Back
 * navigation down to finishing, the arguments a screen gets, dialogs closed through
 * sendDialogDismissBroadcast, update notices when no app can open the link, a buy list that cannot
 * reach the backend, and launches that name a fragment or ask for the player panel. Each test
 * launches Main itself because some need their own launch intent.
 */
package ir.pelretro.app.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import ir.pelretro.app.Constants;
import ir.pelretro.app.Main;
import ir.pelretro.app.R;
import ir.pelretro.app.TestHost;
import ir.pelretro.app.dialogs.BuyDialog;
import ir.pelretro.app.dialogs.LoginDialog;
import ir.pelretro.app.dialogs.NoticeDialog;
import ir.pelretro.app.dialogs.RegisterDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The hub: screens open from "uiEvent" 5 and Back steps back, dialogs open from event 6 and
 * close on event 4, a push opens its screen once instead of home.
 */
@RunWith(RobolectricTestRunner.class)
public class MainMasterFragmentTest {
    /**
     * Kept so a test can drive the activity's lifecycle, as the player panel test does with pause
     * and resume.
     */
    private ActivityController<Main> controller;
    private Main main;

    private void launch() {
        controller = TestHost.launchMain();
        main = controller.get();
        TestHost.settle();
    }

    @After
    public void tearDown() {
        TestHost.reset();
        // stickyFragmentIntent is static, so a value left by one test would open a screen in the
        // next.
        Main.stickyFragmentIntent = null;
    }

    private MainMasterFragment hub() {
        return (MainMasterFragment) main.getSupportFragmentManager().findFragmentById(R.id.mainFrame);
    }

    private Fragment shown() {
        return hub().getChildFragmentManager().findFragmentById(R.id.masterFrame);
    }

    /**
     * Matching by class lets the poll succeed on a fresh instance, for example the one shown after
     * Back.
     */
    private void waitShown(final Class<?> type) {
        TestHost.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return type.isInstance(shown());
            }
        });
    }

    private void clickDrawer(int position) {
        ListView list = (ListView) main.findViewById(R.id.drawerList);
        list.performItemClick(null, position, position);
        TestHost.settle();
    }

    private void broadcast(Intent i) {
        LocalBroadcastManager.getInstance(main).sendBroadcast(i);
        TestHost.settle();
    }

    /**
     * Dialogs are looked up in the activity's fragment manager, not in the hub's child manager
     * that holds screens.
     */
    private Fragment dialog(String tag) {
        return main.getSupportFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void screensOpenFromDrawerAndLinksAndBackStepsBack() {
        launch();
        waitShown(HomeTab.class);
        clickDrawer(5); // settings
        waitShown(settingFragment.class);
        shown().getView().findViewById(R.id.aboutUsLayout).performClick();
        waitShown(AboutFragment.class);

        // Each Back pops one screen: About, then settings. Only once home is reached does a
        // further Back finish the activity.
        main.onBackPressed();
        waitShown(settingFragment.class);
        main.onBackPressed();
        waitShown(HomeTab.class);
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void podcastsOpenGenreWithItsNumericIdAsText() {
        launch();
        clickDrawer(2); // podcasts: genreId comes as an int
        waitShown(GenreFragment.class);
        Bundle args = shown().getArguments();
        // The drawer's id is an int but reaches the screen as a String. Bundle.getString returns
        // null for an int value, so this check fails if the conversion is missing.
        assertEquals("59871482", args.getString("genreId"));
        assertEquals(main.getString(R.string.podcasts), args.getString("genreName"));

        // Downloads while My Music shows switch its tab instead of opening another screen.
        clickDrawer(3);
        waitShown(MyMusicFragment.class);
        Fragment myMusic = shown();
        broadcast(new Intent("uiEvent").putExtra("event", Constants.EVENT_OPEN_FRAGMENT)
                .putExtra("fragment", Constants.FRAGMENT_DOWNLOADS));
        assertTrue(shown() == myMusic);
        // Podcasts and My Music made two back stack entries, and the downloads request added none.
        assertEquals(2, hub().getChildFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void dialogsOpenFromTheirEventsAndCloseOnEvent4() {
        launch();
        clickDrawer(8); // purchase while logged out: notice mode 4
        NoticeDialog notice = (NoticeDialog) dialog("notice");
        assertEquals(R.string.buyNeedsLogin, notice.getArguments().getInt("messageId"));
        // Mode 4 is the notice mode the purchase item uses while logged out.
        assertEquals(4, notice.getArguments().getInt("mode"));
        main.sendDialogDismissBroadcast();
        TestHost.settle();
        assertNull(dialog("notice"));

        clickDrawer(7); // login
        boolean login = false;
        // Any LoginDialog among the activity's fragments counts; it carries no fixed tag here.
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            login |= f instanceof LoginDialog;
        assertTrue(login);
        // Event 4 closes the login and register dialogs for good, not their windows alone.
        main.sendDialogDismissBroadcast();
        TestHost.settle();
        // Searching the manager by class shows the dialog fragment was removed, not just its
        // window hidden.
        assertNull(MyMusicOfflineTest.find(main.getSupportFragmentManager(), LoginDialog.class));
        broadcast(new Intent("uiEvent").putExtra("event", Constants.EVENT_SHOW_DIALOG)
                .putExtra("dialog", Constants.DIALOG_REGISTER));
        main.sendDialogDismissBroadcast();
        TestHost.settle();
        assertNull(MyMusicOfflineTest.find(main.getSupportFragmentManager(), RegisterDialog.class));
    }

    @Test
    public void updateNoticeThatNoAppCanOpenSaysSoAndCloses() {
        launch();
        // With checkActivities on, Robolectric throws ActivityNotFoundException when no activity
        // resolves an intent. Opening the update link therefore fails and the app must toast
        // cantInstall.
        shadowOf(main.getApplication()).checkActivities(true);
        // Modes 9 and 10 both toast. Only mode 9 is required to close the notice; whether mode 10
        // keeps it open is left unchecked.
        for (int mode = 9; mode <= 10; mode++) {
            // Here messageId is passed as a String, unlike the int ids the other notices carry.
            broadcast(new Intent("uiEvent").putExtra("event", Constants.EVENT_SHOW_DIALOG)
                    .putExtra("dialog", Constants.DIALOG_NOTICE).putExtra("mode", mode)
                    .putExtra("messageId", "Update").putExtra("uri", "https://example.com/app.apk"));
            ((AlertDialog) ((NoticeDialog) dialog("notice")).getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            TestHost.settle();
            assertEquals(main.getString(R.string.cantInstall), ShadowToast.getTextOfLatestToast());
            if (mode == 9)
                assertNull(dialog("notice"));
        }
    }

    @Test
    public void buyListFailureShowsBuyNotAvailableNotice() {
        launch();
        // The netman.base system property sets the backend address. Port 1 on localhost refuses
        // connections, so the buy list request fails, and finally restores the old value even if
        // the wait fails.
        String base = System.getProperty("netman.base");
        System.setProperty("netman.base", "http://127.0.0.1:1/");
        try {
            broadcast(new Intent("uiEvent").putExtra("event", Constants.EVENT_SHOW_DIALOG)
                    .putExtra("dialog", Constants.DIALOG_BUY));
            TestHost.idleUntil(new Callable<Boolean>() {
                public Boolean call() {
                    return dialog("notice") != null;
                }
            });
        } finally {
            System.setProperty("netman.base", base);
        }
        // The BuyDialog stays in the manager, with the notice shown next to it.
        boolean buy = false;
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            buy |= f instanceof BuyDialog;
        assertTrue(buy);
        assertEquals(R.string.buyNotAvailable, dialog("notice").getArguments().getInt("messageId"));
    }

    @Test
    public void pushOpensItsScreenOnceInsteadOfHome() {
        // Main keeps a launch intent that names a fragment (CustomParsePushBroadcastReceiver's).
        Intent push = new Intent(RuntimeEnvironment.getApplication(), Main.class)
                .putExtra("event", Constants.EVENT_OPEN_FRAGMENT)
                        .putExtra("fragment", Constants.FRAGMENT_ALBUM_DETAILS).putExtra("id", "7001");
        // The launch intent itself names AlbumDetails and its id, as a push would.
        controller = TestHost.launchMain(push);
        main = controller.get();
        waitShown(AlbumDetails.class);
        assertEquals("7001", shown().getArguments().getString("id"));
        // The sticky intent is cleared once used, so the screen opens only once. With no back
        // stack entries, the album replaces home instead of stacking on it.
        assertNull(Main.stickyFragmentIntent);
        assertEquals(0, hub().getChildFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void theNotificationsLaunchOpensThePanelOnceAndAResumeLeavesItClosed() {
        // openPlayer in the launch intent asks for the player panel open at start.
        controller = TestHost.launchMain(new Intent(RuntimeEnvironment.getApplication(), Main.class)
                .putExtra("openPlayer", true));
        main = controller.get();
        View panel = hub().getView().findViewById(R.id.playerPanel);
        assertEquals(View.VISIBLE, panel.getVisibility());
        // Back closes the panel. After pause and resume the panel stays GONE, so the launch
        // intent's flag is not acted on again.
        main.onBackPressed();
        controller.pause().resume();
        TestHost.settle();
        assertEquals(View.GONE, panel.getVisibility());
    }
}
