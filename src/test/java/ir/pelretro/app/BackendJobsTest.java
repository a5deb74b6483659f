/*
 * Drives Main through Robolectric against a local HTTP backend and checks what each screen shows.
 * Screens and dialogs are opened by broadcasting uiEvent intents. Every step waits with
 * TestHost.idleUntil or settle, because answers come back asynchronously. Helpers read rows from
 * list adapters, pick dialogs out of the fragment manager, type into their fields, and wait for
 * toasts or for the notice dialog found by its tag.
 */
package ir.pelretro.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import ir.pelretro.app.MediaPlayer.MediaMasterControl;
import ir.pelretro.app.MediaPlayer.MusicService;
import ir.pelretro.app.dialogs.LoginDialog;
import ir.pelretro.app.dialogs.NoticeDialog;
import ir.pelretro.app.dialogs.RegisterDialog;
import ir.pelretro.app.fragments.AlbumDetails;
import ir.pelretro.app.fragments.AlbumListFragment;
import ir.pelretro.app.fragments.ArtistFragment;
import ir.pelretro.app.fragments.GenreFragment;
import ir.pelretro.app.fragments.GenreListFragment;
import ir.pelretro.app.fragments.HomeTab;
import ir.pelretro.app.fragments.ProfileFragment;
import ir.pelretro.app.fragments.SearchFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The screens that show what the backend stand-in computes from its data file and from earlier
 * requests: home, search, album, genres, register and login, and a stale login that it refuses.
 */
@RunWith(RobolectricTestRunner.class)
public class BackendJobsTest {
    /**
     * Set by launch or directly by a test, and every helper reads screens and preferences through
     * it.
     */
    private Main main;

    @After
    public void tearDown() {
        // Runs after every test, failed ones included.
        TestHost.reset();
    }

    private void launch() {
        main = TestHost.launchMain().get();
        // Settling after launch lets the first screen's queued work run before a test acts.
        TestHost.settle();
    }

    private void broadcast(Intent i) {
        LocalBroadcastManager.getInstance(main).sendBroadcast(i);
        // Local broadcasts are delivered on the main looper, so the receiver's effects are only
        // visible after settling.
        TestHost.settle();
    }

    private void open(int fragment) {
        broadcast(new Intent("uiEvent").putExtra("event", Constants.EVENT_OPEN_FRAGMENT).putExtra("fragment", fragment));
    }

    /** Waits until the list under the view with that id shows all the texts, and returns its rows. */
    private List<String> waitRows(final Callable<View> root, final int listId, final String... texts) {
        // A one-element array lets the anonymous Callable hand its last read of the rows back out,
        // and the value returned is the first read that contained every text.
        final List<String>[] seen = new List[1];
        TestHost.idleUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                View v = root.call();
                // A missing view yields no rows rather than failing, so the wait keeps polling
                // while the fragment is still being created.
                seen[0] = v == null ? new ArrayList<String>() : TestHost.rows((ListView) v.findViewById(listId));
                return seen[0].containsAll(Arrays.asList(texts));
            }
        });
        return seen[0];
    }

    private Callable<View> shownView(final Class<? extends Fragment> type) {
        return new Callable<View>() {
            public View call() {
                // Returns null while another fragment is shown, which waitRows treats as no rows
                // yet.
                return type.isInstance(TestHost.shown(main)) ? TestHost.shown(main).getView() : null;
            }
        };
    }

    private <T extends DialogFragment> T dialog(final Class<T> type) {
        // Only LoginDialog maps to the login dialog, and any other type asks for the register
        // dialog.
        broadcast(new Intent("uiEvent").putExtra("event", Constants.EVENT_SHOW_DIALOG)
                .putExtra("dialog", type == LoginDialog.class ? Constants.DIALOG_LOGIN : Constants.DIALOG_REGISTER));
        T last = null;
        // The last matching fragment in the list is returned, or null if none is attached.
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (type.isInstance(f))
                last = type.cast(f);
        return last;
    }

    private static void type(DialogFragment d, int id, String text) {
        ((EditText) d.getView().findViewById(id)).setText(text);
    }

    private void register(String name, String email, String password) {
        RegisterDialog d = dialog(RegisterDialog.class);
        type(d, R.id.registerNameInput, name);
        type(d, R.id.registerEmailInput, email);
        type(d, R.id.registerPasswordInput, password);
        // Clearing toasts first means any toast seen afterwards came from this click.
        ShadowToast.reset();
        d.getView().findViewById(R.id.registerRegister).performClick();
    }

    private LoginDialog login(LoginDialog d, String email, String password) {
        type(d, R.id.loginEmailInput, email);
        type(d, R.id.loginPasswordInput, password);
        ShadowToast.reset();
        d.getView().findViewById(R.id.loginLogin).performClick();
        // Returning the same dialog lets a test submit it again with other values.
        return d;
    }

    /** Waits for the toast with that text. */
    private void waitToast(final int stringId) {
        TestHost.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                // Only the latest toast is compared, so a toast followed by another before the
                // check is missed.
                return main.getString(stringId).equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    private NoticeDialog notice() {
        // The notice is looked up by its tag on every call, since a new notice is a new fragment.
        return (NoticeDialog) main.getSupportFragmentManager().findFragmentByTag("notice");
    }

    private String waitNotice(final int stringId) {
        TestHost.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                // Both the fragment and its Dialog must exist before the message can be read, and
                // the wait ends only on the expected text.
                return notice() != null && notice().getDialog() != null
                        && main.getString(stringId).equals(shadowOf((AlertDialog) notice().getDialog()).getMessage().toString());
            }
        });
        String shown = shadowOf((AlertDialog) notice().getDialog()).getMessage().toString();
        // Dismissing and settling removes the tagged fragment, so the next waitNotice cannot match
        // this one.
        notice().dismiss();
        TestHost.settle();
        return shown;
    }

    private String drawerTitle(int position) {
        ListView drawer = (ListView) main.findViewById(R.id.drawerList);
        // Builds a fresh row view from the drawer's adapter instead of reading an on-screen child,
        // so rows scrolled out of view can be read too.
        return ((TextView) drawer.getAdapter().getView(position, null, drawer).findViewById(R.id.drawerItemTitle)).getText().toString();
    }

    @Test
    public void homeShowsMostListenedBestSellingAndLatestPlaylists() {
        launch();
        // The wait ends once the section title and every named album and playlist title are among
        // the home rows.
        List<String> home = waitRows(shownView(HomeTab.class), R.id.albumList,
                main.getString(R.string.mostTracks), "Shab-e Tehran", "Moj", "Tehran Nights", "Caspian Waves",
                "Fresh This Week", "Calm Evening");
        // Most listened first, then the albums by sales, then the newest playlists.
        assertTrue(home.indexOf("Shab-e Tehran") < home.indexOf("Moj"));
        assertTrue(home.indexOf("Moj") < home.indexOf("Tehran Nights"));
        assertTrue(home.indexOf("Caspian Waves") < home.indexOf("Fresh This Week"));
        assertTrue(home.contains("Sara Navaei"));
        assertFalse(home.contains("Preludes"));
    }

    @Test
    public void homeAskedWhenTheAppIsLeftIsAskedAgainOnReturn() throws Exception {
        launch();
        // The stalled server is stopped only while the app is away, so rows that appear after
        // coming back come from a request made after the return.
        HttpServer stalled = TestHost.stall();
        open(Constants.FRAGMENT_HOME);
        TestHost.leave();
        stalled.stop(0);
        TestHost.comeBack();
        waitRows(shownView(HomeTab.class), R.id.albumList, main.getString(R.string.mostTracks), "Calm Evening");
    }

    @Test
    public void eachHomeGridTilePlaysItsFreeTrackAndNextFollowsTheFreeList() throws Exception {
        launch();
        final GridView[] grid = new GridView[1];
        TestHost.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                ListView home = (ListView) TestHost.shown(main).getView().findViewById(R.id.albumList);
                // Scans home rows until one is a GridView or holds one; the adapter may still be
                // unset on early polls.
                for (int i = 0; home.getAdapter() != null && i < home.getAdapter().getCount() && grid[0] == null; i++) {
                    View v = home.getAdapter().getView(i, null, home);
                    grid[0] = (GridView) (v instanceof GridView ? v : v.findViewById(R.id.gridViewItem));
                }
                return grid[0] != null;
            }
        });
        // Reads the free tracks straight from the backend's JSON, in its order, to know which
        // track each tile should play.
        InputStream in = new URL(TestHost.backend().baseUrl() + "service/track/free?begin=0&total=100").openStream();
        List<String> free = new ArrayList<>();
        for (JsonElement t : JsonParser.parseReader(new InputStreamReader(in, "UTF-8")).getAsJsonArray())
            free.add(t.getAsJsonObject().get("name").getAsString());
        in.close();
        int tiles = grid[0].getAdapter().getCount();
        // Tile i must play free track i. For example, with six tiles, tiles 0 to 5 play free
        // tracks 0 to 5 and next() then plays track 6, so the list needs at least one more track
        // than the grid has tiles.
        for (int i = 0; i < tiles; i++) {
            grid[0].getAdapter().getView(i, null, grid[0]).performClick();
            waitPlaying(free.get(i));
        }
        // The last tile's track is followed by the free list's next one, which the grid leaves out.
        MediaMasterControl.getInstance(main).next();
        waitPlaying(free.get(tiles));
    }

    private void waitPlaying(final String name) {
        TestHost.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                MediaMasterControl control = MediaMasterControl.getInstance(main);
                // Both the playing state and the current track's name must match, so a track that
                // is loaded but not yet playing keeps the wait going.
                return control.getPlayerState() == MusicService.State.PLAYING && name.equals(control.getCurrentTrack().name);
            }
        });
    }

    @Test
    public void searchGroupsArtistsAndTracksAndMoreListsTheTracks() {
        launch();
        open(Constants.FRAGMENT_SEARCH);
        SearchFragment search = (SearchFragment) TestHost.shown(main);
        EditText input = (EditText) search.getView().findViewById(R.id.searchInput);
        input.setText("sara");
        // Advances the main looper's clock by 800 ms so that work the search box posts with a
        // delay up to that long runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        List<String> found = waitRows(shownView(SearchFragment.class), R.id.searchList, "Goftegu ba Sara");
        // The exact list fixes the order: the artists header, its one artist, the tracks header,
        // then its one track.
        assertEquals(Arrays.asList(main.getString(R.string.artists), "Sara Navaei",
                main.getString(R.string.tracks), "Goftegu ba Sara"), found);

        // A group's "more" lists that group alone, a page from search/track.
        ListView list = (ListView) search.getView().findViewById(R.id.searchList);
        // Row 2 is the tracks header, and its clickable part opens the track list.
        list.getAdapter().getView(2, null, list).findViewById(R.id.gridHeaderClickie).performClick();
        TestHost.settle();
        List<String> tracks = waitRows(shownView(AlbumListFragment.class), R.id.albumList, "Goftegu ba Sara");
        assertFalse(tracks.contains("Sara Navaei"));

        // No hits in any group: the notice says so.
        main.onBackPressed();
        // The shown fragment is looked up again after going back, rather than reusing the earlier
        // reference.
        TestHost.settle();
        search = (SearchFragment) TestHost.shown(main);
        ((EditText) search.getView().findViewById(R.id.searchInput)).setText("zzzz");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        final TextView notice = (TextView) search.getView().findViewById(R.id.searchNotice);
        TestHost.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                // The notice must be visible and carry the no-results text, so a notice shown for
                // another reason keeps the wait going.
                return notice.getVisibility() == View.VISIBLE
                        && main.getString(R.string.noSearchResults).equals(notice.getText().toString());
            }
        });
    }

    @Test
    public void aSearchDueWhenTheAppIsLeftIsSentOnReturnAndALetterTakenBackShowsItsQueryAgain() {
        launch();
        open(Constants.FRAGMENT_SEARCH);
        SearchFragment search = (SearchFragment) TestHost.shown(main);
        EditText input = (EditText) search.getView().findViewById(R.id.searchInput);
        ListView list = (ListView) search.getView().findViewById(R.id.searchList);
        input.setText("sara");
        // Leaving before the clock passes the delay means the search falls due while the app is
        // away.
        TestHost.leave();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        TestHost.settle();
        // No rows may appear while the app is away, even after the clock has passed the delay.
        assertEquals(0, TestHost.rows(list).size());
        TestHost.comeBack();
        // The clock is advanced again after returning, so delayed work scheduled on return can
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        List<String> found = waitRows(shownView(SearchFragment.class), R.id.searchList, "Goftegu ba Sara");

        // A letter typed, its search sent, then taken back before the answer: "sara" again.
        input.setText("sarax");
        // Only 700 ms pass before the added letter is removed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        input.setText("sara");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        waitRows(shownView(SearchFragment.class), R.id.searchList, "Goftegu ba Sara");
        TestHost.settle();
        // Comparing the whole row list with the first answer fails if any rows from the longer
        // query remain or are mixed in.
        assertEquals(found, TestHost.rows(list));
    }

    @Test
    public void anAlbumAskedWhenTheAppIsLeftIsAskedAgainOnReturn() throws Exception {
        launch();
        HttpServer stalled = TestHost.stall();
        // Opens album 7004 through the same stalled-server path as the home test above.
        broadcast(new Intent("uiEvent").putExtra("event", Constants.EVENT_OPEN_FRAGMENT)
                .putExtra("fragment", Constants.FRAGMENT_ALBUM_DETAILS).putExtra("id", "7004"));
        TestHost.leave();
        stalled.stop(0);
        TestHost.comeBack();
        waitRows(shownView(AlbumDetails.class), R.id.albumTracks, "Mina Azar", "Kuh", "Dorna");
    }

    @Test
    public void albumPageShowsItsOwnersGenreAndTracksAndLinksToTheArtist() {
        launch();
        broadcast(new Intent("uiEvent").putExtra("event", Constants.EVENT_OPEN_FRAGMENT)
                .putExtra("fragment", Constants.FRAGMENT_ALBUM_DETAILS).putExtra("id", "7004"));
        // The rows list the album's owner, a second artist and its genre, then each track with the
        // text beside it.
        List<String> album = waitRows(shownView(AlbumDetails.class), R.id.albumTracks, "Mina Azar", "Dariush Tar",
                "محلی", "Kuh", "720", "Cheshmeh", "390", "Dorna", "280");
        // Tracks keep their order: the first listed comes before the third.
        assertTrue(album.indexOf("Kuh") < album.indexOf("Dorna"));

        ListView list = (ListView) TestHost.shown(main).getView().findViewById(R.id.albumTracks);
        // Row 0 holds the header with the second artist's link, and clicking it must open an
        // ArtistFragment that shows that name.
        list.getAdapter().getView(0, null, list).findViewById(R.id.albumSecondArtist).performClick();
        TestHost.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return TestHost.shown(main) instanceof ArtistFragment && TestHost.shown(main).getView() != null
                        && TestHost.texts(TestHost.shown(main).getView()).contains("Dariush Tar");
            }
        });
    }

    @Test
    public void genreShowsItsBestSellingAndFeaturedAlbums() {
        launch();
        open(Constants.FRAGMENT_GENRE_LIST);
        GenreListFragment genres = (GenreListFragment) TestHost.shown(main);
        ListView list = (ListView) genres.getView().findViewById(R.id.genreList);
        View pop = list.getAdapter().getView(0, null, list);
        // Row 0 of the genre list must be the genre this test opens.
        assertEquals("پاپ", ((TextView) pop.findViewById(R.id.genreName)).getText().toString());
        pop.performClick();
        TestHost.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                // Both tabs' fragments need views before their lists can be read, and tab returns
                // null until then.
                return TestHost.shown(main) instanceof GenreFragment && tab(0) != null && tab(1) != null;
            }
        });
        // Pop with its sub-genres (Golden Hour is in one alone), playlists left out: the albums by
        // sales, and the featured ones newest first.
        assertEquals(Arrays.asList("Tehran Nights", "Sara Navaei", "Summer Streets", "Arman Rostami",
                "Neon City", "Shirin Moradi", "Blue Window", "Sara Navaei", "Paper Boats", "Arman Rostami",
                "Second Chance", "Babak Amini", "Golden Hour", "Shirin Moradi", "Old Letters", "Babak Amini"),
                waitRows(tabView(0), R.id.albumList, "Old Letters"));
        // Rows come in title and artist pairs, so this tab holds two albums.
        assertEquals(Arrays.asList("Neon City", "Shirin Moradi", "Tehran Nights", "Sara Navaei"),
                waitRows(tabView(1), R.id.albumList, "Tehran Nights", "Neon City"));
        // A short page is the last one.
        assertEquals(0, ((ListView) tab(1).getView().findViewById(R.id.albumList)).getFooterViewsCount());
    }

    private Fragment tab(int position) {
        // Tabs are matched by a tag ending in a colon and the page position, the form
        // FragmentPagerAdapter uses for its pages.
        for (Fragment f : TestHost.shown(main).getChildFragmentManager().getFragments())
            if (f instanceof AlbumListFragment && f.getTag() != null && f.getTag().endsWith(":" + position))
                return f.getView() == null ? null : f;
        // Null when no tab at that position exists yet.
        return null;
    }

    private Callable<View> tabView(final int position) {
        return new Callable<View>() {
            public View call() {
                // Assumes the tab exists, which holds here because this is only called after the
                // wait for both tabs has passed.
                return tab(position).getView();
            }
        };
    }

    @Test
    public void registeredUserLogsInOnceVerifiedAndTheProfileShowsTheirName() throws Exception {
        launch();
        // The nanosecond time makes a fresh address on each run, so registration never meets an
        // address that is already registered.
        String email = "neda" + System.nanoTime() + "@example.com";
        register("Neda", email, "secret12");
        waitNotice(R.string.registerSuccessful);

        LoginDialog login = login(dialog(LoginDialog.class), email, "secret12");
        // Logging in before the mailed link is opened is refused, and the form stays on screen.
        waitToast(R.string.errorUnverifiedUser);
        assertEquals(View.VISIBLE, login.getView().findViewById(R.id.loginFrame).getVisibility());

        // The link in the verification mail, which the user opens outside the app.
        HttpURLConnection c = (HttpURLConnection) new URL(TestHost.backend().mailedLink(email)).openConnection();
        // Once the link has been opened, the same filled-in form is submitted again.
        assertEquals(200, c.getResponseCode());
        login.getView().findViewById(R.id.loginLogin).performClick();
        waitToast(R.string.loginSuccessful);
        assertTrue(AppConfig.loggedIn);
        // Drawer rows 7 and 8 switch to profile and logout once logged in; the stale-login test
        // expects row 7 to read login when logged out.
        assertEquals(main.getString(R.string.profile), drawerTitle(7));
        assertEquals(main.getString(R.string.logout), drawerTitle(8));

        open(Constants.FRAGMENT_PROFILE);
        TestHost.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return TestHost.shown(main) instanceof ProfileFragment
                        && TestHost.texts(TestHost.shown(main).getView()).contains(main.getString(R.string.noSubscription));
            }
        });
        List<String> profile = TestHost.texts(TestHost.shown(main).getView());
        // The profile shows the name followed by a space.
        assertTrue(profile.contains("Neda "));
        assertTrue(profile.contains(email));
    }

    @Test
    public void wrongPasswordExistingEmailBadEmailAndEmptyNameAreRefused() {
        launch();
        // The first address belongs to an account the backend knows, and only the password is
        // wrong.
        LoginDialog login = login(dialog(LoginDialog.class), "demo@example.com", "wrong-pass");
        waitToast(R.string.errorLogin);
        assertFalse(AppConfig.loggedIn);
        // No answer, and an answer that is no login data, bring the form back as well.
        for (String base : new String[]{"http://127.0.0.1:1/", TestHost.backend().baseUrl() + "img/"}) {
            System.setProperty("netman.base", base);
            login(login, "demo@example.com", "wrong-pass");
            waitToast(R.string.connectionError);
            // After a connection error the form is shown again, so the same dialog can be
            // resubmitted on the next pass.
            assertEquals(View.VISIBLE, login.getView().findViewById(R.id.loginFrame).getVisibility());
        }
        TestHost.backend();
        // Closing the login dialog leaves only register dialogs for the steps below.
        login.dismiss();
        TestHost.settle();

        // The server knows the address already: a notice, not a toast.
        register("Someone", "DEMO@example.com", "secret12");
        // The address was given in capitals, so the server's match on known addresses ignores
        // case.
        waitNotice(R.string.errorEmailExists);
        // The app lets a numeric top-level domain through; the server refuses it (2008).
        register("Someone", "someone@mail.9", "secret12");
        // This one is a toast, unlike the notice shown for a known address.
        waitToast(R.string.errorInvalidEmail);
        // An empty name is refused by the app before any request.
        register("", "someone@example.com", "secret12");
        // The toast text is the message followed by a newline, and since register cleared toasts
        // first, it came from this click.
        assertEquals(main.getString(R.string.errorEmptyName) + "\n", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void staleLoginIsRefusedAndTheAppLogsOut() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // A saved email and token make the app count as logged in before Main starts.
        prefs.edit().putString("loginEmail", "demo@example.com").putString("loginToken", "from-an-old-session").commit();
        // Reloading the config picks up the preferences written just above.
        AppConfig.loadConfig(RuntimeEnvironment.getApplication());
        assertTrue(AppConfig.loggedIn);
        main = TestHost.launchMain().get();
        // The launch's membership check is answered 401.
        waitNotice(R.string.unauthorized);
        assertFalse(AppConfig.loggedIn);
        // Logging out removes the saved token as well.
        assertNull(prefs.getString("loginToken", null));
        // Row 7 of the drawer is back to login.
        assertEquals(main.getString(R.string.login), drawerTitle(7));
    }
}
