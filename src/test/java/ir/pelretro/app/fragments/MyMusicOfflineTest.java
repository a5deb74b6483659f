/*
 * Robolectric tests that write small tagged MP3 files into a Music subfolder, index them with
 * `MediaScannerConnection`, and check the My Music tabs, album pages, playlists and playback.
 * `setUp` launches `Main` through `TestHost` and creates the folder. `openMyMusic` and
 * `newPlaylist` drive the app with local `uiEvent` broadcasts and then poll with
 * `TestHost.idleUntil` until the fragment or dialog appears. `find`, `list` and `rows` walk
 * fragment and view trees and poll adapters until the expected rows show. The fields and
 * package-private helpers are shared with `MyMusicOfflineJobsTest`, which calls `setUp` on its own
 * instance.
 */
package ir.pelretro.app.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import ir.pelretro.app.Constants;
import ir.pelretro.app.Main;
import ir.pelretro.app.MediaPlayer.MediaMasterControl;
import ir.pelretro.app.MediaPlayer.MusicService;
import ir.pelretro.app.R;
import ir.pelretro.app.TestHost;
import ir.pelretro.app.dialogs.newPlaylistDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * My Music offline: files indexed by the media scanner show in the tabs and play.
 */
@RunWith(RobolectricTestRunner.class)
public class MyMusicOfflineTest {
    /**
     * Package-private so that `MyMusicOfflineJobsTest` can use the launched activity and the
     * folder.
     */
    ActivityController<Main> controller;
    Main main;
    File dir;

    @Before
    public void setUp() {
        controller = TestHost.launchMain();
        main = controller.get();
        // Every test file is written into this folder; `mp3` depends on it existing.
        dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "Road");
        dir.mkdirs();
    }

    @After
    public void tearDown() {
        TestHost.reset();
    }

    @Test
    public void scannedFilesShowInTheTabsAndATapPlaysThatTrack() throws Exception {
        String[] paths = {mp3("a.mp3", "Beta", "Ava", "Road", 2), mp3("b.mp3", "alpha", "Ava", "Road", 1),
                mp3("c.mp3", "Gamma", "Ben", "Sea", 1)};
        MediaScannerConnection.scanFile(main, paths, null, null);
        MyMusicFragment myMusic = openMyMusic();

        myMusic.changeTab(3);
        final AdapterView<?> tracks = list(myMusic, MyMusicList.class, 2);
        // The tracks list sorts by title ignoring case, with each row showing title and artist.
        assertEquals("[alpha, Ava, Beta, Ava, Gamma, Ben]", rows(tracks, 3).toString());
        myMusic.changeTab(2);
        // Artist rows show the artist and an album count.
        assertEquals("[Ava, 1 Album, Ben, 1 Album]", rows(list(myMusic, MyMusicList.class, 1), 2).toString());
        myMusic.changeTab(4);
        // The album grid is the page-0 fragment; each cell shows the album and its artist.
        assertEquals("[Road, Ava, Sea, Ben]", rows(list(myMusic, MyMusicGrid.class, 0), 2).toString());

        // the tracks list has the shuffle row as its header: the second track is row 2
        tracks.getAdapter().getView(2, null, tracks).performClick();
        // The same singleton instance is returned for the activity, as in the other test class.
        final MediaMasterControl control = MediaMasterControl.getInstance(main);
        TestHost.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                MusicService.LocalTrack t = control.getCurrentTrack();
                return t != null && "Beta".equals(t.name) && control.getPlayerState() == MusicService.State.PLAYING;
            }
        });
        assertEquals("Road", control.getCurrentTrack().album);

        // The list page's own Picasso (artist photos) ends its threads with the page.
        Thread dispatcher = ReflectionHelpers.getField(ReflectionHelpers.getField(ReflectionHelpers.getField(
                find(myMusic.getChildFragmentManager(), MyMusicList.class), "picasso"), "dispatcher"), "dispatcherThread");
        // Destroying the activity must end the dispatcher thread. `join` waits up to 5 seconds
        // before the liveness check.
        controller.pause().stop().destroy();
        dispatcher.join(5000);
        assertFalse(dispatcher.isAlive());
    }

    @Test
    public void anAlbumOfTheAlbumsTabShowsItsArtistAndSongCount() throws Exception {
        MediaScannerConnection.scanFile(main, new String[]{mp3("a.mp3", "Beta", "Ava", "Road", 2),
                mp3("b.mp3", "alpha", "Ava", "Road", 1)}, null, null);
        MyMusicFragment myMusic = openMyMusic();
        myMusic.changeTab(4);
        AdapterView<?> albums = list(myMusic, MyMusicGrid.class, 0);
        rows(albums, 1);
        albums.getAdapter().getView(0, null, albums).performClick();
        // The album page fills its text fields after it appears, so the wait lasts until `year`
        // holds text.
        TestHost.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                AlbumDetails page = find(main.getSupportFragmentManager(), AlbumDetails.class);
                return page != null && page.year != null && page.year.getText().length() > 0;
            }
        });
        AlbumDetails page = find(main.getSupportFragmentManager(), AlbumDetails.class);
        assertEquals("Ava", page.artist.getText().toString());
        // `year` shows the album's track count here: Road has two tracks.
        assertEquals("2 Tracks", page.year.getText().toString());
    }

    @Test
    public void openingALocalFileIndexesAndPlaysIt() throws Exception {
        // This file is never scanned beforehand. The intent alone has to add it to the media store
        // and play it.
        final String path = mp3("d.mp3", "Delta", "Dana", "Road", 4);
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("file://" + path)));
        final MediaMasterControl control = MediaMasterControl.getInstance(main);
        TestHost.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                MusicService.LocalTrack t = control.getCurrentTrack();
                // The match is by file path, since no title from the store exists before the
                // intent is handled.
                return t != null && path.equals(t.data) && control.getPlayerState() == MusicService.State.PLAYING;
            }
        });
        assertEquals("Delta", control.getCurrentTrack().name);
        assertEquals("Dana", control.getCurrentTrack().artist);
        // Exactly one store row for the path shows that the file was indexed once.
        assertTrue(main.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
                "_data=?", new String[]{path}, null).getCount() == 1);
    }

    @Test
    public void newPlaylistDialogAddsATrackThenAnAlbumAndLongPressDeletesIt() throws Exception {
        String[] paths = {mp3("a.mp3", "Beta", "Ava", "Road", 2), mp3("b.mp3", "alpha", "Ava", "Road", 1),
                mp3("c.mp3", "Gamma", "Ben", "Sea", 1)};
        MediaScannerConnection.scanFile(main, paths, null, null);
        // Gamma's media id and album id come from the store. Road's album id is read from a.mp3
        // below.
        Cursor c = main.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{"_id", "album_id"}, "_data=?", new String[]{paths[2]}, null);
        c.moveToFirst();
        long gamma = c.getLong(0), sea = c.getLong(1);
        c.close();
        c = main.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{"album_id"}, "_data=?", new String[]{paths[0]}, null);
        c.moveToFirst();
        long road = c.getLong(0);
        c.close();

        // Page 2 passes the id as a single track.
        newPlaylist("Trip", gamma, 2);
        assertEquals("[Gamma]", members("Trip").toString());
        // the same name again empties it and takes a whole album
        newPlaylist("Trip", road, 0);
        assertEquals("[alpha, Beta]", members("Trip").toString());

        MyMusicFragment myMusic = openMyMusic();
        myMusic.changeTab(0);
        AdapterView<?> playlists = list(myMusic, MyMusicGrid.class, 5);
        // Grid cells are read with one text each.
        List<String> names = rows(playlists, 2, 1);
        assertEquals("[" + main.getString(R.string.carPlaylist) + ", Trip]", names.toString());
        playlists.getAdapter().getView(0, null, playlists).performLongClick();
        // The built-in car playlist gives no delete dialog on a long press. No dialog has been
        // shown earlier in this test, so null proves it.
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
        playlists.getAdapter().getView(1, null, playlists).performLongClick();
        (ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("[" + main.getString(R.string.carPlaylist) + "]", rows(playlists, 1, 1).toString());
        // `getPlaylist` returns -1 when no playlist has that name, so Trip is gone from the store,
        // not just from the grid.
        assertEquals(-1, MyMusicGrid.getPlaylist(main.getContentResolver(), "Trip"));
    }

    MyMusicFragment openMyMusic() {
        // Asks `Main` to show My Music the way the app's own screens do, then waits until the
        // fragment is anywhere in the tree.
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("uiEvent")
                .putExtra("event", Constants.EVENT_OPEN_FRAGMENT).putExtra("fragment", Constants.FRAGMENT_MYMUSIC));
        TestHost.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return find(main.getSupportFragmentManager(), MyMusicFragment.class) != null;
            }
        });
        return find(main.getSupportFragmentManager(), MyMusicFragment.class);
    }

    /**
     * The dialog takes `trackId` as a track or an album id depending on `page`. The name is typed
     * and created, and `settle` lets the store writes finish.
     */
    void newPlaylist(String name, long id, int page) {
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("uiEvent")
                .putExtra("event", Constants.EVENT_SHOW_DIALOG)
                .putExtra("dialog", Constants.NEW_PLAYLIST).putExtra("trackId", id).putExtra("page", page));
        TestHost.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                newPlaylistDialog d = find(main.getSupportFragmentManager(), newPlaylistDialog.class);
                return d != null && d.getView() != null;
            }
        });
        View v = find(main.getSupportFragmentManager(), newPlaylistDialog.class).getView();
        ((EditText) v.findViewById(R.id.getPlaylistName)).setText(name);
        v.findViewById(R.id.createPlaylistBtn).performClick();
        TestHost.settle();
    }

    List<String> members(String playlist) {
        // Members are read in title order ignoring case, not in play order, so callers compare
        // sets of titles.
        long id = MyMusicGrid.getPlaylist(main.getContentResolver(), playlist);
        Cursor c = main.getContentResolver().query(MediaStore.Audio.Playlists.Members.getContentUri("external", id),
                MusicService.playlistTrackProjection, null, null, "title COLLATE NOCASE");
        List<String> titles = new ArrayList<>();
        while (c.moveToNext())
            titles.add(c.getString(c.getColumnIndex("title")));
        c.close();
        return titles;
    }

    /** A 1 s, 128 kbps MPEG-1 Layer III frame run with an ID3v1.1 tag. */
    String mp3(String name, String title, String artist, String album, int track) throws IOException {
        // The audio part is a fixed run of frame headers, with the bytes between them left zero.
        byte[] audio = new byte[16000];
        for (int i = 0; i < audio.length; i += 418) {
            audio[i] = (byte) 0xff;
            audio[i + 1] = (byte) 0xfb;
            audio[i + 2] = (byte) 0x90;
        }
        // An ID3v1 tag is 128 bytes at the end of the file: "TAG", then 30-byte title, artist and
        // album fields at offsets 3, 33 and 63. Byte 125 stays zero, so byte 126 is read as the
        // track number.
        byte[] tag = new byte[128];
        put(tag, 0, "TAG");
        put(tag, 3, title);
        put(tag, 33, artist);
        put(tag, 63, album);
        tag[126] = (byte) track;
        File file = new File(dir, name);
        // `FileOutputStream` truncates an existing file, so calling again with the same name
        // replaces that file's tags.
        FileOutputStream out = new FileOutputStream(file);
        out.write(audio);
        out.write(tag);
        out.close();
        return file.getPath();
    }

    /**
     * The tag array starts zeroed, so the rest of each field after the copied text stays zero.
     */
    private static void put(byte[] tag, int at, String text) {
        System.arraycopy(text.getBytes(), 0, tag, at, text.length());
    }

    @SuppressWarnings("unchecked")
    static <T extends Fragment> T find(FragmentManager fm, Class<T> type) {
        for (Fragment f : fm.getFragments()) {
            if (type.isInstance(f))
                return (T) f;
            T inner = f == null ? null : find(f.getChildFragmentManager(), type);
            if (inner != null)
                return inner;
        }
        return null;
    }

    /** The list or grid of the tab's fragment with that page. */
    static AdapterView<?> list(final MyMusicFragment myMusic, final Class<? extends Fragment> type, final int page) {
        final AdapterView<?>[] found = new AdapterView<?>[1];
        TestHost.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                for (Fragment f : myMusic.getChildFragmentManager().getFragments())
                    if (type.isInstance(f) && f.getArguments().getInt("page") == page && f.getView() != null)
                        found[0] = (AdapterView<?>) find(f.getView());
                return found[0] != null;
            }
        });
        return found[0];
    }

    /**
     * Depth-first in child order; a view that is itself an AdapterView is returned without looking
     * inside it.
     */
    static View find(View v) {
        if (v instanceof AdapterView)
            return v;
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                View inner = find(((android.view.ViewGroup) v).getChildAt(i));
                if (inner != null)
                    return inner;
            }
        return null;
    }

    /** Title and subtitle of each row once the list holds that many, without header rows. */
    private static List<String> rows(AdapterView<?> list, int count) {
        // Two texts per row, e.g. title and artist for a track.
        return rows(list, count, 2);
    }

    /**
     * Each poll rebuilds the list from scratch and skips rows with a negative view type, such as
     * headers. It takes at most `texts` strings per row and ends when the total is exactly `texts
     * * count`. For example, 3 rows of 2 texts need 6 strings; an extra or short row keeps it
     * waiting.
     */
    static List<String> rows(final AdapterView<?> list, final int count, final int texts) {
        final List<String> out = new ArrayList<>();
        TestHost.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                out.clear();
                Adapter a = list.getAdapter();
                if (a == null)
                    return false;
                for (int i = 0; i < a.getCount(); i++)
                    if (a.getItemViewType(i) >= 0) {
                        List<String> row = TestHost.texts(a.getView(i, null, list));
                        out.addAll(row.subList(0, Math.min(texts, row.size())));
                    }
                return out.size() == texts * count;
            }
        });
        return out;
    }
}
