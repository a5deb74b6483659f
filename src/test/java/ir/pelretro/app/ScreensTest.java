/*
 * Launches Main through TestHost, sends the app's own local "uiEvent" broadcasts to open each
 * screen or dialog, and checks that the expected fragment or dialog ends up showing a view its
 * code looks up. Each test starts from the launched and settled Main that setUp makes, and
 * tearDown throws it away so the next test gets a fresh one. All waiting is polling: idleUntil
 * calls settle again and again until a condition on the fragment tree holds or 15 seconds pass.
 * Screens are reached through the hub in Main's mainFrame and its child masterFrame, and dialogs
 * through the activity's own fragment manager.
 */
package ir.pelretro.app;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AdapterView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import ir.pelretro.app.dialogs.*;
import ir.pelretro.app.fragments.*;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Every screen and dialog opens from the app's own events with the views its code looks up
 * (no missing resource or wrong view class).
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private ActivityController<Main> controller;
    private Main main;

    @Before
    public void setUp() throws Exception {
        controller = TestHost.launchMain();
        main = controller.get();
        settle();
    }

    @After
    public void tearDown() {
        // Must run after every test, failing ones included, because the hub's and the login's
        // state is static and would otherwise carry into the next test's Main.
        TestHost.reset();
    }

    private MainMasterFragment hub() {
        // Every screen that an event opens sits in this hub's child masterFrame, which is where
        // shown() reads it.
        return (MainMasterFragment) main.getSupportFragmentManager().findFragmentById(R.id.mainFrame);
    }

    private Fragment shown() {
        return hub().getChildFragmentManager().findFragmentById(R.id.masterFrame);
    }

    private void send(Intent i) throws Exception {
        // LocalBroadcastManager delivers through the main looper, so the receivers only run during
        // the settle that follows.
        LocalBroadcastManager.getInstance(main).sendBroadcast(i);
        settle();
    }

    /** Like TestHost's, but moves the clock in steps so that frames run. */
    private static void idleUntil(Callable<Boolean> condition) throws Exception {
        // The condition is checked at least once before the deadline can fail the test, and each
        // failed check costs one settle.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            settle();
        }
    }

    private static void settle() throws InterruptedException {
        // Ten rounds of 20 ms looper time with 10 ms of real sleep in between give about 200 ms of
        // app time, and the sleeps give background work such as backend answers time to post back
        // to the looper.
        for (int i = 0; i < 10; i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
    }

    private static Intent open(int fragment) {
        // Callers chain the screen's own arguments onto this intent as further extras.
        return new Intent("uiEvent").putExtra("event", Constants.EVENT_OPEN_FRAGMENT).putExtra("fragment", fragment);
    }

    /** Waits until the fragment is of the type and shows the view, with rows when it is a list. */
    private View waitView(final Callable<Fragment> fragment, final Class<?> type, final int id) throws Exception {
        return waitView(fragment, type, id, true);
    }

    private View waitView(final Callable<Fragment> fragment, final Class<?> type, final int id,
                          final boolean rows) throws Exception {
        // A one-element array lets the anonymous Callable hand the found view out, since it can
        // only capture final locals.
        final View[] found = new View[1];
        idleUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                Fragment f = fragment.call();
                // The fragment may still be the previous screen or may not have a view yet, so
                // polling goes on.
                if (!type.isInstance(f) || f.getView() == null)
                    return false;
                found[0] = f.getView().findViewById(id);
                // With rows set, an AdapterView only counts once its adapter has an item, meaning
                // the data has arrived: an albumList with count 0 keeps the loop going. Any other
                // view counts as soon as it exists.
                return found[0] != null && (!rows || !(found[0] instanceof AdapterView)
                        || ((AdapterView<?>) found[0]).getCount() > 0);
            }
        });
        // A layout pass makes lists and pagers inflate their rows and pages.
        View root = main.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        settle();
        return found[0];
    }

    private View waitShown(Class<?> type, int id) throws Exception {
        // shown() is read again on every check because each open replaces the fragment in
        // masterFrame.
        return waitView(new Callable<Fragment>() {
            public Fragment call() {
                return shown();
            }
        }, type, id);
    }

    @Test
    public void onlineScreensOpenFromTheirEvents() throws Exception {
        // The home list must have rows first, so the first event reaches a hub that has finished
        // starting.
        waitShown(HomeTab.class, R.id.albumList);
        // Each case holds the intent to send, the fragment class expected in masterFrame and a
        // view id that must be found there. They run in this order, and the last one returns to
        // the home tab.
        Object[][] cases = {
                {open(Constants.FRAGMENT_LIST).putExtra("url", Constants.URLS_HOME[2])
                        .putExtra("contentType", Constants.HOME_TYPES[2])
                        .putExtra("title", "Albums").putExtra("color", 0xff336699),
                        AlbumListFragment.class, R.id.albumList},
                {open(Constants.FRAGMENT_ARTIST).putExtra("artistId", "5001"), ArtistFragment.class, R.id.artistAlbums},
                {open(Constants.FRAGMENT_SEARCH), SearchFragment.class, R.id.searchInput},
                {open(Constants.FRAGMENT_GENRE_LIST), GenreListFragment.class, R.id.genreList},
                {open(Constants.FRAGMENT_GENRE).putExtra("genreName", "Pop")
                        .putExtra("genreId", "598751"), GenreFragment.class, R.id.tabs},
                {open(Constants.FRAGMENT_ALBUMS_OF_GENRE).putExtra("genreId", 59871482)
                        .putExtra("title", "Podcasts"), GenreFragment.class, R.id.pager},
                {open(Constants.FRAGMENT_PREFERENCES), settingFragment.class, R.id.aboutUsLayout},
                {open(Constants.FRAGMENT_ABOUT_US), AboutFragment.class, R.id.aboutUs},
                {open(Constants.FRAGMENT_PROFILE), ProfileFragment.class, R.id.profileName},
                {open(Constants.FRAGMENT_MYMUSIC_GRID).putExtra("artistId", 1L)
                        .putExtra("artistName", "Local"), MyMusicGrid.class, R.id.myMusicHeaderPhoto},
                {open(Constants.FRAGMENT_HOME), HomeTab.class, R.id.albumList},
        };
        for (Object[] c : cases) {
            send((Intent) c[0]);
            waitShown((Class<?>) c[1], (Integer) c[2]);
        }
    }

    @Test
    public void albumDetailsOpensInPortraitAndItsPhotos() throws Exception {
        send(open(Constants.FRAGMENT_ALBUM_DETAILS).putExtra("id", "7001"));
        waitShown(AlbumDetails.class, R.id.albumTracks);
        View photo = shown().getView().findViewById(R.id.albumPhoto);
        assertNotNull(photo);
        // A ViewPager is not an AdapterView, so waitShown only waits for the pager to exist, and
        // the assertion then checks that its adapter has pages.
        photo.performClick();
        settle();
        assertTrue(((ViewPager) waitShown(AlbumPhotosFragment.class, R.id.pager)).getAdapter().getCount() > 0);
    }

    @Test
    @Config(qualifiers = "land")
    public void albumDetailsOpensInLandscape() throws Exception {
        send(open(Constants.FRAGMENT_ALBUM_DETAILS).putExtra("id", "7001"));
        waitShown(AlbumDetails.class, R.id.albumTracks);
        // The "land" qualifier selects the layout holding these two containers, and the portrait
        // test does not look for them.
        assertNotNull(shown().getView().findViewById(R.id.albumDetailsContainer));
        assertNotNull(shown().getView().findViewById(R.id.albumPhotoContainer));
    }

    @Test
    public void myMusicOpensAllFiveTabsFromDownloads() throws Exception {
        send(open(Constants.FRAGMENT_DOWNLOADS));
        // The cast assumes the settle inside send has already put MyMusicFragment in masterFrame,
        // while the pager may still be on its way.
        final MyMusicFragment myMusic = (MyMusicFragment) shown();
        final ViewPager pager = (ViewPager) waitShown(MyMusicFragment.class, R.id.pager);
        // Opening from downloads starts on tab 1, the download list.
        assertEquals(1, pager.getCurrentItem());
        // The tab classes and list ids are in pager order. Rows are not required, because these
        // lists may hold nothing.
        Object[][] tabs = {{MyMusicGrid.class, R.id.myMusicGrid}, {DownloadListFragment.class, R.id.myMusicList},
                {MyMusicList.class, R.id.myMusicList}, {MyMusicList.class, R.id.myMusicList},
                {MyMusicGrid.class, R.id.myMusicGrid}};
        for (int i = 0; i < tabs.length; i++) {
            myMusic.changeTab(i);
            final int tab = i;
            assertNotNull(waitView(new Callable<Fragment>() {
                public Fragment call() {
                    // FragmentPagerAdapter tags its page fragments "android:switcher:<pager
                    // id>:<position>", so this finds the fragment for the tab just selected.
                    return myMusic.getChildFragmentManager()
                            .findFragmentByTag("android:switcher:" + pager.getId() + ":" + tab);
                }
            }, (Class<?>) tabs[i][0], (Integer) tabs[i][1], false));
        }
    }

    private DialogFragment dialog(Class<?> type) {
        // Returns the first top-level fragment of the type, or null, which the polling below
        // treats as not yet shown.
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (type.isInstance(f))
                return (DialogFragment) f;
        return null;
    }

    @Test
    public void dialogsOpenFromTheirEvents() throws Exception {
        Object[][] cases = {
                {Constants.DIALOG_NOTICE, NoticeDialog.class, android.R.id.message},
                {Constants.DIALOG_REGISTER, RegisterDialog.class, R.id.registerEmailInput},
                {Constants.DIALOG_LOGIN, LoginDialog.class, R.id.loginEmailInput},
                {Constants.DIALOG_BUY, BuyDialog.class, R.id.buyDialogList},
                {Constants.LIST_OF_PLAYLISTS, playlistDialog.class, R.id.listOfPlaylists},
                {Constants.NEW_PLAYLIST, newPlaylistDialog.class, R.id.getPlaylistName},
        };
        for (final Object[] c : cases) {
            // Every case sends the same set of extras (mode, messageId, trackId), so each dialog
            // finds whatever it reads among them.
            send(new Intent("uiEvent").putExtra("event", Constants.EVENT_SHOW_DIALOG).putExtra("dialog", (Integer) c[0])
                    .putExtra("mode", Constants.NOTICE_TRYAGAIN).putExtra("messageId", R.string.errorGeneral)
                    .putExtra("trackId", 1L));
            idleUntil(new Callable<Boolean>() {
                public Boolean call() {
                    DialogFragment d = dialog((Class<?>) c[1]);
                    // The dialog must be created, showing and holding the view id in its window
                    // before the case passes.
                    return d != null && d.getDialog() != null && d.getDialog().isShowing()
                            && d.getDialog().findViewById((Integer) c[2]) != null;
                }
            });
            // Each case closes its dialog so the next one starts with none on screen.
            dialog((Class<?>) c[1]).dismiss();
            settle();
        }
    }
}
