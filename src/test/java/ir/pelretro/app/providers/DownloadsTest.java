/*
 * Checks downloads end to end under Robolectric: a download started from the player or enqueued
 * through DownloadManager, its row in the My Music downloads list, and that row's tap and
 * long-press actions. For tests that control the transfer, serve starts a local HttpServer that
 * records each Range header, fails a set number of requests, and holds the second half of the body
 * until the gate latch opens. Rows are read by binding the adapter's first view and provider
 * values through column, which reads the first row, so each test expects exactly one download.
 */
package ir.pelretro.app.providers;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import ir.pelretro.app.Constants;
import ir.pelretro.app.DataClasses.Album;
import ir.pelretro.app.DataClasses.Track;
import ir.pelretro.app.Main;
import ir.pelretro.app.MediaPlayer.MediaMasterControl;
import ir.pelretro.app.MediaPlayer.MusicService;
import ir.pelretro.app.R;
import ir.pelretro.app.TestHost;
import ir.pelretro.app.fragments.DownloadListFragment;
import ir.pelretro.app.providers.downloads.Downloads;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Downloads: the player's download, the list in My Music, and its tap and long-press actions.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
    private ActivityController<Main> controller;
    private Main main;
    private HttpServer server;
    /**
     * 96 KiB (98304 bytes), filled with seeded random bytes by serve, so any misplaced byte shows
     * up in assertArrayEquals.
     */
    private final byte[] body = new byte[96 * 1024];
    /**
     * Appended from server threads and read by the test only after the download has finished.
     */
    private final List<String> ranges = new ArrayList<>();
    /**
     * Volatile because the test sets it and the server's handler threads decrement it.
     */
    private volatile int failures;
    /**
     * Counted down once to let the server send the body's second half; before that, the transfer
     * stops at the halfway mark.
     */
    private final CountDownLatch gate = new CountDownLatch(1);

    @Before
    public void setUp() {
        controller = TestHost.launchMain();
        main = controller.get();
    }

    @After
    public void tearDown() {
        TestHost.reset();
        // Only tests that call serve start a server; stop(0) closes it without waiting for open
        // exchanges.
        if (server != null)
            server.stop(0);
    }

    @Test
    public void playerDownloadIsListedUntilDoneThenPlaysFromTheList() throws Exception {
        final MediaMasterControl control = MediaMasterControl.getInstance(main);
        Track track = new Track();
        track.id = "9001";
        track.name = "Tehran Night";
        track.album = new Album();
        // A one-track list at index 0 makes it the player's current track, and the poll waits for
        // its download info before the download event is sent.
        control.setTracksList(new ArrayList<>(Arrays.asList(track)));
        control.setTrackIndex(0);
        TestHost.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return control.getCurrentTrack() != null && control.getCurrentTrack().download != null;
            }
        });
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("playerEvent").putExtra("message", "download"));
        final ListView list = openList();
        waitForStatus(list, R.string.download_success);

        assertEquals("Tehran Night", text(row(list), R.id.downloadItemTitle));
        // _data holds the path of the downloaded file.
        final File file = new File(column("_data"));
        assertTrue(file.getName().endsWith(".wav") && file.length() > 0);
        // the scanner indexed it and its album id became the description
        TestHost.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return column("description").startsWith("a:");
            }
        });
        // Looks up the album id the media store gave the file, which must match the description
        // written as a: plus that id.
        Cursor c = main.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media.ALBUM_ID}, "_data=?", new String[]{file.getPath()}, null);
        assertTrue(c.moveToFirst());
        assertEquals("a:" + c.getLong(0), column("description"));
        c.close();

        // Tapping a finished row must play the stored file offline, not stream it.
        row(list).performClick();
        TestHost.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                MusicService.LocalTrack t = control.getCurrentTrack();
                return t != null && t.offline && file.getPath().equals(t.data)
                        && control.getPlayerState() == MusicService.State.PLAYING;
            }
        });
    }

    @Test
    public void tapPausesAndResumesFromTheFileEndAndLongPressRemovesTheFile() throws Exception {
        // The gate is still closed, so the server sends half the body and waits, keeping the row
        // in the running state long enough to tap.
        serve();
        final ListView list = openList();
        enqueue();
        waitForStatus(list, R.string.download_running);
        row(list).performClick();
        // Opens the gate after the pause tap, so the server resumes writing only to a client that
        // should already be stopping.
        gate.countDown();
        waitForStatus(list, R.string.download_paused);
        // Real time rather than looper time, because the transfer runs on other threads.
        Thread.sleep(600); // the worker stops at its next progress update
        final File file = new File(column("_data"));
        long partial = file.length();
        // The partial file must lie strictly between empty and complete, and match current_bytes,
        // so the resume offset agrees with the file.
        assertTrue(partial > 0 && partial < body.length);
        assertEquals(partial, Long.parseLong(column("current_bytes")));

        row(list).performClick();
        waitForStatus(list, R.string.download_success);
        // The last request must ask for bytes from the partial length on, and the finished file
        // must equal the body, proving the rest was appended.
        assertEquals("bytes=" + partial + "-", ranges.get(ranges.size() - 1));
        assertArrayEquals(body, read(file));

        // Long press asks for confirmation; the positive button must remove the row and delete the
        // file.
        row(list).performLongClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getCount() == 0;
            }
        });
        assertFalse(file.exists());
    }

    @Test
    public void failedDownloadShowsErrorAndRestartsOnTap() throws Exception {
        // With one failure and the gate already open, the first request gets a 500 and the retry
        // after the tap streams without pausing.
        failures = 1;
        gate.countDown();
        serve();
        ListView list = openList();
        enqueue();
        waitForStatus(list, R.string.download_error);
        // The status column stores the HTTP code of the failed request.
        assertEquals("500", column("status"));
        row(list).performClick();
        waitForStatus(list, R.string.download_success);
        assertArrayEquals(body, read(new File(column("_data"))));
    }

    /**
     * A server that fails `failures` times, then sends the body from a Range start if asked: the first
     * half at once, the rest slowly once the gate opens.
     */
    private void serve() throws IOException {
        new Random(7).nextBytes(body);
        // Port 0 lets the system pick a free port, read back in enqueue.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool keeps a request held at the gate from blocking a later one.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                String range = ex.getRequestHeaders().getFirst("Range");
                // String.valueOf records a missing header as "null", so the list keeps one entry
                // per request.
                ranges.add(String.valueOf(range));
                if (failures > 0) {
                    failures--;
                    ex.sendResponseHeaders(500, -1);
                    ex.close();
                    return;
                }
                // Takes the first digits before the dash: "bytes=49152-" gives 49152.
                int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D*(\\d+)-.*", "$1"));
                if (range != null)
                    ex.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
                // A ranged request gets 206 with Content-Range and only the remaining bytes: from
                // 49152 that is 98304 - 49152 = 49152.
                ex.sendResponseHeaders(range == null ? 200 : 206, body.length - from);
                OutputStream out = ex.getResponseBody();
                try {
                    // Chunks of 2048 bytes; half the body is 49152 = 24 × 2048, so the gate wait
                    // follows the chunk at 47104, just as the first half is sent. A start off a
                    // 2048 boundary never meets that test.
                    for (int i = from; i < body.length; i += 2048) {
                        out.write(body, i, Math.min(2048, body.length - i));
                        out.flush();
                        if (i + 2048 == body.length / 2)
                            gate.await(20, TimeUnit.SECONDS);
                        // Each second-half chunk waits 30 ms, so the remaining 24 chunks take
                        // about 0.7 s, leaving time to pause the download.
                        if (i >= body.length / 2)
                            Thread.sleep(30);
                    }
                } catch (InterruptedException | IOException e) {
                    // the client went away
                }
                ex.close();
            }
        });
        server.start();
    }

    private void enqueue() {
        // Enqueued directly, without the player, as a one-row download pointing at the local
        // server.
        new DownloadManager(main.getContentResolver(), main.getPackageName()).enqueue(
                new DownloadManager.Request(android.net.Uri.parse("http://127.0.0.1:" + server.getAddress().getPort() + "/s/1.wav"))
                        .setTitle("Slow song").setDescription("u:http://127.0.0.1/img/1"));
    }

    /** Opens the downloads tab of My Music the way the drawer does, and returns its list. */
    private ListView openList() {
        // Opens the downloads screen through the same broadcast the drawer sends, then polls until
        // the fragment exists and has a view.
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("uiEvent")
                .putExtra("event", Constants.EVENT_OPEN_FRAGMENT).putExtra("fragment", Constants.FRAGMENT_DOWNLOADS));
        final DownloadListFragment[] found = new DownloadListFragment[1];
        TestHost.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                found[0] = find(main.getSupportFragmentManager());
                return found[0] != null && found[0].getView() != null;
            }
        });
        return (ListView) found[0].getView().findViewById(R.id.myMusicList);
    }

    private static DownloadListFragment find(FragmentManager fm) {
        for (Fragment f : fm.getFragments()) {
            if (f instanceof DownloadListFragment)
                return (DownloadListFragment) f;
            // Searches child managers recursively because the list can sit inside a nested
            // fragment; null entries in getFragments are skipped.
            DownloadListFragment inner = f == null ? null : find(f.getChildFragmentManager());
            if (inner != null)
                return inner;
        }
        return null;
    }

    /** The list's first row, bound as the list binds it. */
    private static View row(ListView list) {
        // Binds position 0 with no convert view, giving a fresh row; it fails if the list is
        // empty.
        return list.getAdapter().getView(0, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private void waitForStatus(final ListView list, final int status) {
        TestHost.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                // Requires exactly one row whose status text equals the given string resource.
                return list.getAdapter() != null && list.getAdapter().getCount() == 1
                        && main.getString(status).equals(text(row(list), R.id.downloadItemStatus));
            }
        });
    }

    private String column(String name) {
        // Reads the first row with no selection; moveToFirst's result is ignored, so an empty
        // table fails at getString.
        Cursor c = main.getContentResolver().query(Downloads.CONTENT_URI, new String[]{name}, null, null, null);
        try {
            c.moveToFirst();
            return c.getString(0);
        } finally {
            c.close();
        }
    }

    private static byte[] read(File file) throws IOException {
        RandomAccessFile f = new RandomAccessFile(file, "r");
        // The int cast holds for these files, which are at most 96 KiB.
        byte[] b = new byte[(int) f.length()];
        f.readFully(b);
        f.close();
        return b;
    }
}
