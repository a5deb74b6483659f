/*
 * Runs Main under Robolectric's native graphics mode so real bitmaps are drawn and compared, and
 * checks features built on outside libraries. These are the artist page's blurred background, the
 * album page's merged tracks and same-genre list, the moving equalizer bars in the player queue,
 * Google sign-in through the login dialog, and analytics hits. setUp returns static switches on
 * the Google Play Services and analytics classes to their success state, and tests flip them to
 * force sign-in failures. Each test calls launch itself, so work such as replacing Picasso's
 * singleton can happen before Main starts. Screens are found through hub and shown, and analytics
 * are read back through hit.
 */
package ir.pelretro.app.fragments;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;

import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import ir.pelretro.app.AppConfig;
import ir.pelretro.app.Constants;
import ir.pelretro.app.DataClasses.Artist;
import ir.pelretro.app.Main;
import ir.pelretro.app.MediaPlayer.MediaMasterControl;
import ir.pelretro.app.MediaPlayer.MusicService;
import ir.pelretro.app.R;
import ir.pelretro.app.TestHost;
import ir.pelretro.app.dialogs.LoginDialog;
import ir.pelretro.app.dialogs.NoticeDialog;
import stubs.host.MediaScannerStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The unserved libraries' stand-ins at work in the app: the artist page's blurred background,
 * the album page's merged list, the queue's equalizer, Google sign-in and analytics hits.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LibraryStandInsTest {
    /**
     * Kept so a test can hand a new intent to the running activity, as the queue test does.
     */
    private ActivityController<Main> controller;
    private Main main;

    @Before
    public void setUp() {
        // These static fields live for the whole JVM, so a failure set by one test would carry
        // into the next. Clearing sentHits means hit() sees only this test's hits.
        GooglePlayServicesUtil.availability = ConnectionResult.SUCCESS;
        GoogleApiClient.connectionFailure = null;
        GoogleAuthUtil.tokenFailure = null;
        Tracker.sentHits().clear();
    }

    @After
    public void tearDown() {
        TestHost.reset();
    }

    private void launch() {
        controller = TestHost.launchMain();
        main = controller.get();
        TestHost.settle();
    }

    private MainMasterFragment hub() {
        return (MainMasterFragment) main.getSupportFragmentManager().findFragmentById(R.id.mainFrame);
    }

    private Fragment shown() {
        return hub().getChildFragmentManager().findFragmentById(R.id.masterFrame);
    }

    private void broadcast(Intent i) {
        LocalBroadcastManager.getInstance(main).sendBroadcast(i);
        TestHost.settle();
    }

    /**
     * performItemClick is given a null view and the position as the id as well; the numbers the
     * tests pass follow the drawer's order.
     */
    private void clickDrawer(int position) {
        ((ListView) main.findViewById(R.id.drawerList)).performItemClick(null, position, position);
        TestHost.settle();
    }

    /** Artist photos come as vertical stripes, 5 px black and 5 px white, so a blur shows. */
    private static class StripedPhotos extends RequestHandler {
        @Override
        public boolean canHandleRequest(Request data) {
            // Only artist image paths are taken, so other images still load normally.
            // String.valueOf turns a null path into "null" instead of throwing.
            return data.uri != null && String.valueOf(data.uri.getPath()).startsWith("/img/artist/");
        }

        @Override
        public Result load(Request request, int networkPolicy) {
            // Column x is black when x / 5 is even, so columns 0 to 4 are black, 5 to 9 white, and
            // so on: twenty stripes, half of the 100 columns each colour.
            Bitmap b = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
            for (int x = 0; x < 100; x++)
                for (int y = 0; y < 100; y++)
                    b.setPixel(x, y, (x / 5) % 2 == 0 ? Color.BLACK : Color.WHITE);
            return new Result(b, Picasso.LoadedFrom.NETWORK);
        }
    }

    /** The largest step in one channel between side-by-side pixels. */
    private static int largestStep(Bitmap b) {
        // Only the red channel of horizontal neighbours is compared. The stripes give 255 at each
        // boundary, and a one-colour bitmap gives 0.
        int max = 0;
        for (int y = 0; y < b.getHeight(); y++)
            for (int x = 1; x < b.getWidth(); x++)
                max = Math.max(max, Math.abs(Color.red(b.getPixel(x, y)) - Color.red(b.getPixel(x - 1, y))));
        return max;
    }

    private static double meanRed(Bitmap b) {
        long sum = 0;
        for (int y = 0; y < b.getHeight(); y++)
            for (int x = 0; x < b.getWidth(); x++)
                sum += Color.red(b.getPixel(x, y));
        // For the striped photo 50 of 100 columns are white, so the mean is 127.5. The double cast
        // keeps the division from truncating.
        return sum / (double) (b.getWidth() * b.getHeight());
    }

    @Test
    public void artistBackgroundIsTheBlurredPhoto() throws Exception {
        // The backend's photos are one colour, which a blur leaves as it is: Picasso gets striped ones.
        Field singleton = Picasso.class.getDeclaredField("singleton");
        // Picasso's private static singleton is replaced by reflection before launch, so the app's
        // shared Picasso instance includes the striped handler.
        singleton.setAccessible(true);
        singleton.set(null, new Picasso.Builder(RuntimeEnvironment.getApplication())
                .addRequestHandler(new StripedPhotos()).build());
        launch();
        Artist artist = new Artist();
        artist.id = "5001";
        broadcast(artist.getContentIntent());
        // The blur is an AsyncTask on the serial executor: it runs only if Main's poll is not on it.
        TestHost.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return shown() instanceof ArtistFragment && ((ArtistFragment) shown()).blurredPhoto != null;
            }
        });
        ArtistFragment f = (ArtistFragment) shown();
        Bitmap photo = ((BitmapDrawable) f.artistImage.getDrawable()).getBitmap();
        Bitmap background = ((BitmapDrawable) f.background.getDrawable()).getBitmap();
        // The crop is the photo's middle half. For a 100 by 100 photo, w and h are 25 and the crop
        // spans 25 to 75, 50 by 50 pixels, which the background must match in size.
        int w = photo.getWidth() / 4, h = photo.getHeight() / 4;
        Bitmap middle = Bitmap.createBitmap(photo, w, h, 2 * w, 2 * h);
        assertEquals(middle.getWidth(), background.getWidth());
        assertEquals(middle.getHeight(), background.getHeight());
        // The crop still has sharp stripes, a step above 200, while the background steps under 40.
        // Together with a mean red within 12 of the crop's, this shows the background is the same
        // region blurred, not blanked.
        assertTrue(largestStep(middle) > 200);
        assertTrue("background is smooth", largestStep(background) < 40);
        assertEquals(meanRed(middle), meanRed(background), 12);
        // The artist page also reports a screen view named by the artist id.
        assertTrue(hit("screenview", "/artist/5001"));
    }

    @Test
    public void albumListsItsTracksThenTheSameGenreFooter() throws Exception {
        launch();
        broadcast(new Intent("uiEvent").putExtra("event", Constants.EVENT_OPEN_FRAGMENT)
                .putExtra("fragment", Constants.FRAGMENT_ALBUM_DETAILS).putExtra("id", "7001"));
        // The footer fills after the tracks show: the list's own count follows only if the merged
        // adapter passes the footer's change on.
        TestHost.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                // Polls until the same-genre data is in and the ListView's count agrees with its
                // adapter. When that agreement holds, the footer's change reached the list.
                if (!(shown() instanceof AlbumDetails) || ((AlbumDetails) shown()).sameGenre == null)
                    return false;
                ListView list = ((AlbumDetails) shown()).tracksList;
                return list.getAdapter() != null && list.getCount() == list.getAdapter().getCount();
            }
        });
        ListView list = ((AlbumDetails) shown()).tracksList;
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++)
            rows.addAll(TestHost.texts(list.getAdapter().getView(i, null, list)));
        String header = main.getString(R.string.sameGenreAlbums);
        // indexOf finds the first occurrence, and each track must come after the previous one, so
        // the four tracks appear in this order before the footer header.
        int last = -1;
        for (String track : new String[]{"Shab-e Tehran", "Baran", "Khiaban", "Cheragh"}) {
            assertTrue(track, rows.indexOf(track) > last);
            last = rows.indexOf(track);
        }
        assertTrue(rows.indexOf(header) > last);
        // The backend's same-genre reply is fetched directly. The footer's first title must appear
        // quoted in that JSON, and the given title must not appear among the footer's rows.
        String sameGenre = get("service/album/same-genre?album=7001&begin=0&total=50");
        List<String> footer = rows.subList(rows.indexOf(header) + 1, rows.size());
        assertTrue(sameGenre.contains("\"" + footer.get(0) + "\""));
        assertFalse(footer.contains("Tehran Nights"));
        assertTrue(hit("screenview", "/album/7001"));
    }

    @Test
    public void queueCurrentRowShowsMovingBars() throws Exception {
        launch();
        // A 256-byte file of zeros is named as an mp3, indexed in the content resolver by its
        // path, then opened through an ACTION_VIEW intent handed to the running activity.
        File file = new File(main.getCacheDir(), "Queue Song.mp3");
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[256]);
        out.close();
        MediaScannerStandIn.index(main.getContentResolver(), file.getAbsolutePath());
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("file://" + file.getAbsolutePath())));
        // Polls until the player reports PLAYING and the queue button is visible, so the click
        // below has something to open.
        TestHost.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return MediaMasterControl.getInstance(main).getPlayerState() == MusicService.State.PLAYING
                        && hub().getView().findViewById(R.id.playerQueue).getVisibility() == View.VISIBLE;
            }
        });
        hub().getView().findViewById(R.id.playerQueue).performClick();
        TestHost.settle();
        // Timed idles only: the bars post a frame every 80 ms for as long as they move.
        final RecyclerView queue = (RecyclerView) hub().getView().findViewById(R.id.queueList);
        // Up to 50 idles of 100 ms, five seconds of virtual time, stopping as soon as the first
        // row is laid out with a width. snapshot cannot build a bitmap for a zero-width view.
        for (int i = 0; i < 50 && (queue.getChildCount() == 0 || queue.getChildAt(0).getWidth() == 0); i++)
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        View bars = queue.getChildAt(0).findViewById(R.id.equalizer_view);
        assertEquals(View.VISIBLE, bars.getVisibility());
        // 250 ms covers more than three of the bars' 80 ms frames, so an unchanged bitmap would
        // mean the bars stood still.
        Bitmap before = snapshot(bars);
        ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
        assertFalse("the bars moved", before.sameAs(snapshot(bars)));
    }

    /**
     * Draws the view into a bitmap of its current size; the width and height must be above zero,
     * which is why the queue loop waits for layout.
     */
    private static Bitmap snapshot(View v) {
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b;
    }

    private LoginDialog openLoginAndTapGoogle() {
        // If the drawer does not produce a LoginDialog, login stays null and the click below
        // throws, which fails the test at this point.
        clickDrawer(7); // Login
        LoginDialog login = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof LoginDialog)
                login = (LoginDialog) f;
        login.getView().findViewById(R.id.loginGoogleSignIn).performClick();
        return login;
    }

    @Test
    public void googleSignInFromLoginDialogLogsInThroughTheBackend() {
        launch();
        final LoginDialog login = openLoginAndTapGoogle();
        TestHost.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                // Login is complete only when the app is logged in and the dialog's window is
                // gone. The stored loginEmail must then equal the Google account name.
                return AppConfig.loggedIn && login.getDialog() == null;
            }
        });
        assertEquals(Plus.accountName, AppConfig.prefs.getString("loginEmail", null));
        ListView drawer = (ListView) main.findViewById(R.id.drawerList);
        List<String> items = new ArrayList<>();
        // Each drawer row's texts are gathered so the check can look for the logout label shown
        // after login.
        for (int i = 0; i < drawer.getCount(); i++)
            items.addAll(TestHost.texts(drawer.getAdapter().getView(i, null, drawer)));
        assertTrue(items.contains(main.getString(R.string.logout)));
    }

    @Test
    public void googleSignInFailuresShowTheAppsNotice() {
        launch();
        // A failure carrying no resolution intent cannot be resolved, so the app shows
        // errorCantGSignIn.
        GoogleApiClient.connectionFailure = new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, null);
        openLoginAndTapGoogle();
        TestHost.settle();
        assertEquals(R.string.errorCantGSignIn, notice().getArguments().getInt("messageId"));

        // connectionFailure is still set here, yet the expected message is gmsUnavailable, so the
        // availability check comes before connecting.
        GooglePlayServicesUtil.availability = ConnectionResult.SERVICE_MISSING;
        openLoginAndTapGoogle();
        TestHost.settle();
        assertEquals(R.string.gmsUnavailable, notice().getArguments().getInt("messageId"));
        assertFalse(AppConfig.loggedIn);

        // No token (network down, consent needed): the login dialog gives way to the notice.
        GooglePlayServicesUtil.availability = ConnectionResult.SUCCESS;
        GoogleApiClient.connectionFailure = null;
        // With the service available and connecting succeeding, only the token request fails. The
        // login dialog must close and the notice take its place.
        GoogleAuthUtil.tokenFailure = new IOException("network down");
        final LoginDialog login = openLoginAndTapGoogle();
        TestHost.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return login.getDialog() == null && notice().getArguments().getInt("messageId") == R.string.errorCantGSignIn;
            }
        });
    }

    @Test
    public void googleSignInGoesOnAfterAResolutionAndACancelledOneShowsTheNotice() {
        launch();
        // This failure carries a PendingIntent, so the app starts it as an intent sender and waits
        // for the result under its sign-in request code.
        GoogleApiClient.connectionFailure = new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED,
                PendingIntent.getActivity(main, 0, new Intent("resolve"), 0));
        openLoginAndTapGoogle();
        TestHost.settle();
        assertEquals(0, shadowOf(main).getLastIntentSenderRequest().requestCode); // RC_SIGN_IN
        // Request code 0 matches the sender request checked above; a cancelled result ends with
        // the notice and no login.
        shadowOf(main).callOnActivityResult(0, Activity.RESULT_CANCELED, null);
        TestHost.settle();
        assertEquals(R.string.errorCantGSignIn, notice().getArguments().getInt("messageId"));
        assertFalse(AppConfig.loggedIn);

        final LoginDialog login = openLoginAndTapGoogle();
        TestHost.settle();
        GoogleApiClient.connectionFailure = null; // what the resolution resolved
        // With the failure cleared, a RESULT_OK under the same request code lets the app connect
        // again and finish logging in.
        shadowOf(main).callOnActivityResult(0, Activity.RESULT_OK, null);
        TestHost.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return AppConfig.loggedIn && login.getDialog() == null;
            }
        });
    }

    private NoticeDialog notice() {
        // Null when no notice is showing, so callers that read its arguments expect one to be
        // open.
        return (NoticeDialog) main.getSupportFragmentManager().findFragmentByTag("notice");
    }

    @Test
    public void analyticsRecordTheScreensOpened() {
        launch();
        // Search and then settings are opened through the drawer; each drawer click should also
        // send an event hit.
        clickDrawer(4); // Search
        clickDrawer(5); // Settings
        TestHost.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return shown() instanceof settingFragment;
            }
        });
        assertTrue(hit("screenview", "/search"));
        assertTrue(hit("screenview", "/prefs"));
        boolean drawerEvent = false;
        for (Map<String, String> m : Tracker.sentHits())
            drawerEvent |= "event".equals(m.get("hitType")) && "Drawer".equals(m.get("category"))
                    && main.getString(R.string.search).equals(m.get("action"));
        assertTrue(drawerEvent);
    }

    /**
     * A linear scan of all hits sent since setUp cleared them; the first match returns true.
     */
    private static boolean hit(String type, String screen) {
        for (Map<String, String> m : Tracker.sentHits())
            if (type.equals(m.get("hitType")) && screen.equals(m.get("screenName")))
                return true;
        return false;
    }

    /**
     * The backend is reached directly at its base URL, outside the app. The Scanner's \A delimiter
     * makes the whole stream one token, and next() throws on an empty body.
     */
    private static String get(String path) throws Exception {
        InputStream in = new URL(TestHost.backend().baseUrl() + path).openStream();
        String body = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        in.close();
        return body;
    }
}
