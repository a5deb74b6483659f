/*
 * Drives the Main activity under Robolectric and checks the player panel against the music service
 * reached through the MediaMasterControl singleton. Each test starts from a launched Main and
 * TestHost.reset runs after it. Most tests start playback with playAlbumTrack, which broadcasts an
 * open-fragment event, polls until the album's track row is bound and clicks it. Assertions then
 * read views inside the hub fragment and the service's current track and state. Service intents
 * that Robolectric only records are handed to onStartCommand by runStartedServiceIntents and
 * clickRemote, so a test calls one of them after anything that starts the service.
 */
package ir.pelretro.app.fragments;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;


import ir.pelretro.app.AppConfig;
import ir.pelretro.app.Constants;
import ir.pelretro.app.DataClasses.LoginData;
import ir.pelretro.app.Main;
import ir.pelretro.app.R;
import ir.pelretro.app.TestHost;
import ir.pelretro.app.MediaPlayer.MediaMasterControl;
import ir.pelretro.app.MediaPlayer.MusicIntentReceiver;
import ir.pelretro.app.MediaPlayer.MusicService;
import ir.pelretro.app.MediaPlayer.PlayerAppWidgetProvider;
import ir.pelretro.app.dialogs.NoticeDialog;
import ir.pelretro.app.providers.downloads.Downloads;
import ir.pelretro.app.utils.Prefs;
import ir.sollero.NetMan.MyGson;
import stubs.host.MediaScannerStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The player panel over a real MusicService: plays what a screen starts, its controls act on the
 * service, likes and downloads reach the backend and the downloads provider, media buttons and a
 * local file play.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerPanelTest {
    /**
     * Kept so tests can pause, resume and deliver new intents to the same Main.
     */
    private ActivityController<Main> controller;
    private Main main;

    @Before
    public void setUp() {
        controller = TestHost.launchMain();
        main = controller.get();
        // Settled once after launch, as click does after each tap, so the first view read sees
        // launch work done.
        TestHost.settle();
    }

    @After
    public void tearDown() {
        TestHost.reset();
    }

    /**
     * Every view helper looks inside this fragment's view, so they all fail if the fragment in
     * mainFrame has no view yet.
     */
    private MainMasterFragment hub() {
        return (MainMasterFragment) main.getSupportFragmentManager().findFragmentById(R.id.mainFrame);
    }

    private View view(int id) {
        return hub().getView().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private int image(int id) {
        // Returns the resource id the drawable was inflated from, through its Robolectric shadow,
        // so tests can compare against constants such as R.drawable.btn_pause.
        return shadowOf(((ImageView) view(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Read from the singleton on every call rather than cached, so polling loops see each change.
     */
    private MusicService.LocalTrack current() {
        return MediaMasterControl.getInstance(main).getCurrentTrack();
    }

    private MusicService.State state() {
        return MediaMasterControl.getInstance(main).getPlayerState();
    }

    /**
     * Settling after the tap lets work posted by the click handler run before the next assertion.
     */
    private void click(int id) {
        view(id).performClick();
        TestHost.settle();
    }

    /**
     * Both conditions are needed: the service can report PLAYING before the bar title shows the
     * new track, so this waits for the UI as well.
     */
    private void waitPlaying(final String name) {
        TestHost.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return state() == MusicService.State.PLAYING && name.equals(text(R.id.playerBarTitle));
            }
        });
    }

    /** Opens album 7001 as its content intent does and taps the track row with that name. */
    private void playAlbumTrack(final String name) {
        LocalBroadcastManager.getInstance(main).sendBroadcast(
                new Intent("uiEvent").putExtra("event", Constants.EVENT_OPEN_FRAGMENT)
                        .putExtra("fragment", Constants.FRAGMENT_ALBUM_DETAILS).putExtra("id", "7001"));
        // A one-element array lets the anonymous Callable hand back the row it found, since locals
        // it captures must be final.
        final View[] row = new View[1];
        TestHost.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                Fragment f = hub().getChildFragmentManager().findFragmentById(R.id.masterFrame);
                // Returning false keeps the poll idling until the album screen is attached and has
                // a view.
                if (!(f instanceof AlbumDetails) || f.getView() == null)
                    return false;
                ListView list = (ListView) f.getView().findViewById(R.id.albumTracks);
                ListAdapter a = list.getAdapter();
                // The adapter is null while the album loads; each row is freshly bound with a null
                // convert view, and if two rows share the name the last one wins.
                for (int i = 0; a != null && i < a.getCount(); i++) {
                    View v = a.getView(i, null, list);
                    TextView n = (TextView) v.findViewById(R.id.trackName);
                    if (n != null && name.equals(n.getText().toString()))
                        row[0] = v;
                }
                return row[0] != null;
            }
        });
        // Clicks the bound row view itself, then blocks until the panel shows that track playing.
        row[0].performClick();
        waitPlaying(name);
    }

    /** The service's started intents, run as Android would run them. */
    private void runStartedServiceIntents() {
        Intent i;
        // Drains every recorded start in the order it was made, passing flags 0 and start id 1,
        // since Robolectric records started services without running them.
        while ((i = shadowOf(main.getApplication()).getNextStartedService()) != null)
            MediaMasterControl.getInstance(main).getMusicService().onStartCommand(i, 0, 1);
        TestHost.settle();
    }

    private void pressMediaButton(int keyCode) {
        // A key press arrives as a down event then an up event, so both are sent, each through a
        // new receiver instance.
        new MusicIntentReceiver().onReceive(main, new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode)));
        new MusicIntentReceiver().onReceive(main, new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, keyCode)));
    }

    @Test
    public void albumTrackPlaysInThePanelAndItsControlsWork() {
        playAlbumTrack("Baran");
        assertEquals(View.VISIBLE, view(R.id.playerBar).getVisibility());
        assertEquals("Sara Navaei", text(R.id.playerArtist));
        assertEquals(R.drawable.btn_pause, image(R.id.playerPlay));

        // Tapping the bar opens the full panel; back must close the panel rather than finish the
        // activity.
        click(R.id.playerBar);
        assertEquals(View.VISIBLE, view(R.id.playerPanel).getVisibility());
        main.onBackPressed();
        assertEquals(View.GONE, view(R.id.playerPanel).getVisibility());
        assertFalse(main.isFinishing());

        // Next then previous must return to the starting track, with Khiaban following Baran in
        // album order.
        click(R.id.playerNext);
        waitPlaying("Khiaban");
        click(R.id.playerPrevious);
        waitPlaying("Baran");
        // Pausing from the panel must also switch the bar's own play button image to btn_play.
        click(R.id.playerPlay);
        assertEquals(MusicService.State.PAUSED, state());
        assertEquals(R.drawable.btn_play, image(R.id.playerBarPlay));

        // A link to a track the backend does not know.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/track/404404"))
                .putExtra("id", "404404"));
        // The unknown id must end in the errorCantPlay toast rather than a crash or silence.
        TestHost.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return main.getString(R.string.errorCantPlay).equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    @Test
    public void repeatShuffleAndSeekActOnTheService() {
        playAlbumTrack("Cheragh"); // the album's last track
        click(R.id.playerRepeat);
        // Repeat cycles 0, 1, 2, then back to 0 with each click, as the asserts below follow.
        assertEquals(1, current().repeat); // all
        SeekBar seek = (SeekBar) view(R.id.playerSeekBar);
        assertEquals("3:00", text(R.id.playerDuration)); // the media info stand-in's three minutes
        // With 3:00 as duration and 2:59 as position, the bar counts milliseconds: 180000 - 500 =
        // 179500, shown truncated to whole seconds.
        seek.setProgress(seek.getMax() - 500);
        // Calls the listener directly with fromUser true, since setProgress reports fromUser false
        // and would not count as a drag.
        shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, seek.getProgress(), true);
        assertEquals("2:59", text(R.id.playerPosition));
        // Stopping the drag commits the seek; two seconds of looper time let the last half second
        // play out, and repeat-all wraps to the first track.
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        waitPlaying("Shab-e Tehran"); // the end wrapped to the first track

        click(R.id.playerRepeat);
        assertEquals(2, current().repeat); // one
        click(R.id.playerRepeat);
        assertEquals(0, current().repeat);
        assertFalse(current().shuffle);
        click(R.id.playerShuffle);
        assertTrue(current().shuffle);
    }

    @Test
    public void likeAsksLoginThenReachesTheBackend() throws Exception {
        playAlbumTrack("Baran");
        ToggleButton like = (ToggleButton) view(R.id.playerLike);
        // Logged out, the click must leave the toggle unchecked and show the notice tagged
        // "notice" asking for login.
        click(R.id.playerLike);
        assertFalse(like.isChecked());
        NoticeDialog notice = (NoticeDialog) main.getSupportFragmentManager().findFragmentByTag("notice");
        assertEquals(R.string.functionNeedsLogin, notice.getArguments().getInt("messageId"));

        // Log in as the login dialog does: the saved login, then mainEvent 2 (Main.login).
        LoginData login = MyGson.parse(post("service/user/login", "email=demo@example.com&password=demo1234"), LoginData.class);
        Prefs.saveLoginData(AppConfig.prefs, login);
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("mainEvent")
                .putExtra("event", Constants.EVENT_LOGIN_SUCCESS));
        TestHost.settle();
        // The baseline is taken after login, so the like and unlike below are compared against it.
        final int likes = current().likes;
        final ToggleButton likeButton = like;
        TestHost.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return likeButton.isEnabled(); // the like state has arrived
            }
        });

        // Liking raises the count by one and the label is formatted from playerLikes with the new
        // count.
        click(R.id.playerLike);
        TestHost.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return current().likes == likes + 1;
            }
        });
        assertTrue(like.isChecked());
        assertEquals(main.getString(R.string.playerLikes, likes + 1), text(R.id.playerLikes));
        // Unchecking only the view, then asking checkLikeState to reload, proves the checked state
        // comes back from the backend.
        like.setChecked(false);
        hub().checkLikeState(null);
        TestHost.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return ((ToggleButton) view(R.id.playerLike)).isChecked();
            }
        });

        // A second click unlikes and the count returns to the baseline.
        click(R.id.playerLike);
        TestHost.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return current().likes == likes;
            }
        });
        assertFalse(like.isChecked());
    }

    @Test
    public void downloadAsksNonMembersAndStartsForMembers() {
        playAlbumTrack("Baran");
        // Sets the login flags directly instead of logging in, to reach the non-member branch.
        AppConfig.loggedIn = true;
        AppConfig.isPremiumUSer = false;
        click(R.id.playerDownload);
        assertEquals(0, downloads("Baran"));
        NoticeDialog notice = (NoticeDialog) main.getSupportFragmentManager().findFragmentByTag("notice");
        // A logged-in non-member gets notice mode 11 and no download row until its neutral button
        // is pressed.
        assertEquals(11, notice.getArguments().getInt("mode"));
        ((AlertDialog) notice.getDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        TestHost.settle();
        assertEquals(1, downloads("Baran"));

        // A member's click starts a download with no dialog; the count reaches 2 because rows are
        // counted by title and the earlier one stays.
        AppConfig.isPremiumUSer = true;
        click(R.id.playerDownload);
        assertEquals(2, downloads("Baran"));
    }

    /**
     * Counts downloads provider rows with exactly this title, using a bound selection argument.
     */
    private int downloads(String title) {
        Cursor c = main.getContentResolver().query(Downloads.CONTENT_URI, null,
                Downloads.COLUMN_TITLE + "=?", new String[]{title}, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void mediaButtonsReachTheService() {
        playAlbumTrack("Baran");
        // Drains the intents from starting playback first, so the presses below act on a known
        // state.
        runStartedServiceIntents();
        pressMediaButton(KeyEvent.KEYCODE_HEADSETHOOK);
        pressMediaButton(KeyEvent.KEYCODE_HEADSETHOOK); // a double press toggles, then skips
        // The intents the double press produced only take effect once replayed here.
        runStartedServiceIntents();
        waitPlaying("Khiaban");

        // The audio-becoming-noisy broadcast must pause playback, as when headphones are
        // unplugged.
        new MusicIntentReceiver().onReceive(main, new Intent("android.media.AUDIO_BECOMING_NOISY"));
        runStartedServiceIntents();
        assertEquals(MusicService.State.PAUSED, state());
        pressMediaButton(KeyEvent.KEYCODE_MEDIA_NEXT);
        runStartedServiceIntents();
        waitPlaying("Cheragh");
    }

    @Test
    public void thePlayKeyKeepsAPlayingTrackPlayingAndPlaysAPausedOne() {
        playAlbumTrack("Baran");
        runStartedServiceIntents();
        // Play on a track already playing must leave it playing; play after pause must resume it.
        pressMediaButton(KeyEvent.KEYCODE_MEDIA_PLAY);
        runStartedServiceIntents();
        assertEquals(MusicService.State.PLAYING, state());
        pressMediaButton(KeyEvent.KEYCODE_MEDIA_PAUSE);
        runStartedServiceIntents();
        assertEquals(MusicService.State.PAUSED, state());
        pressMediaButton(KeyEvent.KEYCODE_MEDIA_PLAY);
        runStartedServiceIntents();
        assertEquals(MusicService.State.PLAYING, state());
    }

    /**
     * Clicks a notification or widget button, then hands its PendingIntent's intent to the service
     * the manifest resolves it to, as Android does (Robolectric's own send rejects implicit service intents).
     */
    private void clickRemote(View button) {
        // Any View can be passed to onClick; the click sends the PendingIntent, which Robolectric
        // records as an intent sender request on Main.
        shadowOf(button).getOnClickListener().onClick(new View(main));
        PendingIntent sent = ((RoboIntentSender) shadowOf(main).getLastIntentSenderRequest().intentSender).getPendingIntent();
        Intent intent = shadowOf(sent).getSavedIntent();
        // Checks the manifest resolves the implicit intent to MusicService before delivering it,
        // so a wrongly targeted intent fails here.
        assertEquals(MusicService.class.getName(), main.getPackageManager().resolveService(intent, 0).serviceInfo.name);
        MediaMasterControl.getInstance(main).getMusicService().onStartCommand(intent, 0, 1);
        TestHost.settle();
    }

    private View applied(RemoteViews remote) {
        // Inflates the RemoteViews into a new FrameLayout parent, then checks its title against
        // the current track, so each notification or widget view is fresh before it is clicked.
        View v = remote.apply(main, new FrameLayout(main));
        assertEquals(current().name, ((TextView) v.findViewById(R.id.playerNotificationTitle)).getText().toString());
        return v;
    }

    @Test
    public void notificationAndWidgetButtonsReachTheService() {
        // A widget added while nothing is loaded plays the best sellers.
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(main));
        int widget = widgets.createWidget(PlayerAppWidgetProvider.class, R.layout.player_appwidget);
        widgets.getViewFor(widget).findViewById(R.id.notificationPlay).performClick();
        TestHost.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return state() == MusicService.State.PLAYING;
            }
        });
        // Kept to check that previous returns here later.
        String first = current().name;
        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 1 carries both layouts; the big one is inflated only to check its title.
        applied(shadowOf(nm).getNotification(1).bigContentView);
        // Next from the compact layout must change the track as soon as onStartCommand returns.
        clickRemote(applied(shadowOf(nm).getNotification(1).contentView).findViewById(R.id.notificationNext));
        assertFalse(first.equals(current().name));
        waitPlaying(current().name);
        // Play in the big layout pauses the playing track.
        clickRemote(applied(shadowOf(nm).getNotification(1).bigContentView).findViewById(R.id.notificationPlay));
        assertEquals(MusicService.State.PAUSED, state());

        // The service keeps the widget showing the track, with its buttons.
        View w = widgets.getViewFor(widget);
        assertEquals(current().name, ((TextView) w.findViewById(R.id.playerNotificationTitle)).getText().toString());
        clickRemote(w.findViewById(R.id.notificationPlay));
        assertEquals(MusicService.State.PLAYING, state());
        // Read afresh after play, since the earlier view is stale; previous must return to the
        // first track.
        clickRemote(widgets.getViewFor(widget).findViewById(R.id.notificationPrevious));
        waitPlaying(first);
    }

    @Test
    public void aSecondUnbindAfterPauseLeavesTheConnectionAlone() {
        // Pausing makes Main unbind once; the extra unBindService must not add a second unbind, so
        // exactly one connection is recorded.
        controller.pause(); // Main unbinds
        MediaMasterControl.getInstance(main).unBindService(); // as a second lifecycle callback would
        assertEquals(1, shadowOf(main.getApplication()).getUnboundServiceConnections().size());
        // Resumed so the activity is back in its normal state for teardown.
        controller.resume();
    }

    @Test
    public void localFilePlaysWithQueueAndPlaylist() throws Exception {
        // 256 zero bytes under a name with a space; the title shown is the file name without its
        // extension.
        File file = new File(main.getCacheDir(), "Local Song.mp3");
        OutputStream out = new FileOutputStream(file);
        out.write(new byte[256]);
        out.close();
        MediaScannerStandIn.index(main.getContentResolver(), file.getAbsolutePath());
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file))); // file:///...Local%20Song.mp3
        waitPlaying("Local Song");
        assertEquals(View.VISIBLE, view(R.id.playerPanel).getVisibility());
        // Local files hide the like button, since they have no backend id to like.
        assertEquals(View.GONE, view(R.id.playerLike).getVisibility());

        click(R.id.playerQueue);
        // The queue opens as a queueDialog inside the panel's own child frame.
        assertTrue(hub().getChildFragmentManager().findFragmentById(R.id.playerQueueFrame) instanceof queueDialog);
        click(R.id.playerAddToPlaylist);
        Fragment dialog = null;
        // Scans every fragment for the playlist dialog; if none is found, dialog stays null and
        // the next line fails.
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof ir.pelretro.app.dialogs.playlistDialog)
                dialog = f;
        // The dialog is passed the current track's id parsed as a long, and page 2.
        assertEquals(Long.parseLong(current().id), dialog.getArguments().getLong("id"));
        assertEquals(2, dialog.getArguments().getInt("page"));
    }

    private static String post(String path, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(TestHost.backend().baseUrl() + path).openConnection();
        // Setting doOutput makes the request a POST with the form as its body.
        c.setDoOutput(true);
        c.getOutputStream().write(form.getBytes("UTF-8"));
        InputStream in = c.getInputStream();
        // The \A delimiter makes the whole stream one token, so next() returns the full body; an
        // empty body throws NoSuchElementException.
        String body = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        in.close();
        return body;
    }
}
