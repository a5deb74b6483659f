/*
 * Robolectric tests of the My Music tabs, the playlist dialog and the player's queue, run on a
 * `MyMusicOfflineTest` instance whose activity, music folder and helpers they share. Each test
 * opens a screen through the app's own broadcasts, waits with `TestHost.idleUntil` until lists or
 * fragments have content, and then taps rows, overflow menu items or queue rows. It then waits
 * until `MediaMasterControl` reports a given title as PLAYING. Queue order is checked by mapping
 * `control.getQueueTrackIndex()` onto the title list in `control.data().get(0)`. Helpers lay views
 * out at fixed sizes so that row children and view holders exist before they are pressed or read.
 */
package ir.pelretro.app.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupMenu;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import ir.pelretro.app.MediaPlayer.MediaMasterControl;
import ir.pelretro.app.MediaPlayer.MusicService;
import ir.pelretro.app.R;
import ir.pelretro.app.TestHost;
import ir.pelretro.app.dialogs.playlistDialog;
import ir.pelretro.app.ui.DragNDrop.ItemTouchHelperAdapter;
import ir.pelretro.app.ui.DragNDrop.MyItemTouchHelperCallback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * My Music offline: shuffle, artist and album pages, the playlist dialog, removing a
 * playlist song, and the play queue. Uses MyMusicOfflineTest's setup and helpers.
 */
@RunWith(RobolectricTestRunner.class)
public class MyMusicOfflineJobsTest {
    private final MyMusicOfflineTest host = new MyMusicOfflineTest();
    private MediaMasterControl control;

    @Before
    public void setUp() throws Exception {
        // Must run first: it assigns `host.main` and `host.dir`, which `control` and every
        // `host.mp3` call need.
        host.setUp();
        control = MediaMasterControl.getInstance(host.main);
        // Three files: Beta (track 2) and alpha (track 1) on Ava's album Road, and Gamma on Ben's
        // album Sea. The scan has no callback, so tests wait on list rows instead.
        MediaScannerConnection.scanFile(host.main, new String[]{host.mp3("a.mp3", "Beta", "Ava", "Road", 2),
                host.mp3("b.mp3", "alpha", "Ava", "Road", 1), host.mp3("c.mp3", "Gamma", "Ben", "Sea", 1)}, null, null);
    }

    @After
    public void tearDown() {
        TestHost.reset();
    }

    @Test
    public void shuffleRowPlaysAllShuffledAndAnArtistOpensAlbumsWhosePagePlays() throws Exception {
        // A fourth file on a second Ava album (Hills), so that the artist page has two albums to
        // show.
        MediaScannerConnection.scanFile(host.main, new String[]{host.mp3("d.mp3", "Delta", "Ava", "Hills", 1)}, null, null);
        MyMusicFragment myMusic = host.openMyMusic();
        // Tab 3 is the tracks tab, whose list fragment carries page 2.
        myMusic.changeTab(3);
        AdapterView<?> tracks = MyMusicOfflineTest.list(myMusic, MyMusicList.class, 2);
        // Waits for the four tracks, one text each; the shuffle header row has a negative view
        // type and is not counted.
        MyMusicOfflineTest.rows(tracks, 4, 1);
        List<Integer> queue = Arrays.asList(0, 1, 2, 3);
        // A shuffle can return the plain order 0, 1, 2, 3 by chance, so the shuffle row is tapped
        // again, up to ten times, until the order differs.
        for (int i = 0; i < 10 && queue.equals(Arrays.asList(0, 1, 2, 3)); i++) {
            // The cursor from the previous round is kept so that the wait below only ends once the
            // tap has loaded a new cursor. It is null before the service exists.
            final Cursor before = control.getMusicService() == null ? null : control.getCursor();
            // Position 0 is the shuffle header row.
            tracks.getAdapter().getView(0, null, tracks).performClick();
            TestHost.idleUntil(new Callable<Boolean>() {
                public Boolean call() {
                    return control.getMusicService() != null && control.getCursor() != null && control.getCursor() != before
                            && control.getPlayerState() == MusicService.State.PLAYING;
                }
            });
            // Copied so that later changes to the service's list cannot alter the value checked.
            queue = new ArrayList<>(control.getQueueTrackIndex());
        }
        // A sorted copy equal to 0..3 shows that the queue is a permutation of all four tracks;
        // the next assertion shows it is not the plain order.
        List<Integer> sorted = new ArrayList<>(queue);
        Collections.sort(sorted);
        assertEquals(Arrays.asList(0, 1, 2, 3), sorted);
        assertNotEquals(sorted, queue);
        // The queue holds indexes into this title list, so `names.get(queue.get(0))` is the title
        // that should be playing first.
        List<String> names = control.data().get(0);
        assertEquals(names.get(queue.get(0)), control.getCurrentTrack().name);
        control.next();
        waitPlaying(names.get(queue.get(1)));

        // Tab 2 lists artists in the list fragment of page 1; Ava and Ben give two rows.
        myMusic.changeTab(2);
        AdapterView<?> artists = MyMusicOfflineTest.list(myMusic, MyMusicList.class, 1);
        MyMusicOfflineTest.rows(artists, 2, 1);
        artists.getAdapter().getView(at(artists, "Ava"), null, artists).performClick();
        // The albums of the tapped artist appear in a grid fragment with page 4; id 0 takes its
        // first AdapterView.
        AdapterView<?> albums = shown(MyMusicGrid.class, 4, 0);
        // The album order is not part of the check, so the titles are sorted before comparing.
        List<String> titles = MyMusicOfflineTest.rows(albums, 2, 1);
        Collections.sort(titles);
        assertEquals("[Hills, Road]", titles.toString());
        albums.getAdapter().getView(at(albums, "Road"), null, albums).performClick();

        // The album page lists track number and title per row, ordered by track number: alpha is
        // 1, Beta is 2.
        AdapterView<?> page = shown(AlbumDetails.class, 0, R.id.albumTracks);
        assertEquals("[1, alpha, 2, Beta]", MyMusicOfflineTest.rows(page, 2, 2).toString());
        // An album page has no playlist member to remove.
        longPress(page, "alpha");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        page.getAdapter().getView(at(page, "Beta"), null, page).performClick();
        // Tapping an album row plays only that album: the cursor holds Road's two tracks, not all
        // four files.
        waitPlaying("Beta");
        assertEquals(2, control.getCursor().getCount());
        assertEquals("Road", control.getCurrentTrack().album);
    }

    @Test
    public void playlistDialogAddsATrackToAPlaylistAndLongPressRemovesIt() {
        // Gamma's media id is needed to create the playlist Trip with Gamma as its only member.
        Cursor c = host.main.getContentResolver().query(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{"_id"}, "title=?", new String[]{"Gamma"}, null);
        c.moveToFirst();
        // Page 2 makes the id be taken as a single track.
        host.newPlaylist("Trip", c.getLong(0), 2);
        c.close();
        MyMusicFragment myMusic = host.openMyMusic();
        myMusic.changeTab(3);
        AdapterView<?> tracks = MyMusicOfflineTest.list(myMusic, MyMusicList.class, 2);
        // Only the setup's three files exist in this test.
        MyMusicOfflineTest.rows(tracks, 3, 1);
        // The overflow menu's playlist item opens `playlistDialog`; the wait below lasts until its
        // view exists.
        menu(tracks, "alpha", R.id.menu_playlist);
        TestHost.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                playlistDialog d = MyMusicOfflineTest.find(host.main.getSupportFragmentManager(), playlistDialog.class);
                return d != null && d.getView() != null;
            }
        });
        ListView lists = (ListView) MyMusicOfflineTest.find(host.main.getSupportFragmentManager(), playlistDialog.class)
                .getView().findViewById(R.id.listOfPlaylists);
        // A tap on the header row is no choice.
        lists.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        // A fixed layout gives the list real child rows, so the touch at y = 10 lands on the first
        // row, the header.
        lists.layout(0, 0, 1080, 2000);
        long t = SystemClock.uptimeMillis();
        lists.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
        lists.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 50, 10, 0));
        TestHost.settle();
        // Picks the Trip row and clicks it the way the list would, with its position and item id.
        int trip = at(lists, "Trip");
        lists.performItemClick(lists.getAdapter().getView(trip, null, lists), trip, lists.getItemIdAtPosition(trip));
        // `members` sorts by title ignoring case, so this shows membership, not order; the play
        // order is checked next.
        assertEquals("[alpha, Gamma]", host.members("Trip").toString());
        // Ordered by `_id`, the last row is the member just added. A `play_order` of 1 puts alpha
        // after Gamma.
        Cursor m = host.main.getContentResolver().query(MediaStore.Audio.Playlists.Members.getContentUri("external",
                MyMusicGrid.getPlaylist(host.main.getContentResolver(), "Trip")), new String[]{"play_order"}, null, null, "_id");
        m.moveToLast();
        assertEquals("1", m.getString(0)); // alpha follows Gamma
        m.close();

        // Tab 0 shows playlists in the grid fragment of page 5: the built-in car playlist and
        // Trip.
        myMusic.changeTab(0);
        AdapterView<?> playlists = MyMusicOfflineTest.list(myMusic, MyMusicGrid.class, 5);
        MyMusicOfflineTest.rows(playlists, 2, 1);
        playlists.getAdapter().getView(at(playlists, "Trip"), null, playlists).performClick();
        // A playlist opens the same `AlbumDetails` page type, here with page 5, where a long press
        // offers removal.
        AdapterView<?> page = shown(AlbumDetails.class, 5, R.id.albumTracks);
        MyMusicOfflineTest.rows(page, 2, 1);
        longPress(page, "alpha");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The row list is renumbered after the removal, and the store no longer holds alpha in
        // Trip.
        assertEquals("[1, Gamma]", MyMusicOfflineTest.rows(page, 1, 2).toString());
        assertEquals("[Gamma]", host.members("Trip").toString());
    }

    @Test
    public void addToQueueAndPlayNextThenTheQueueScreenReordersAndDismisses() {
        AdapterView<?> tracks = tracksTab();
        // A tap on a track row queues the whole list, alpha, Beta, Gamma, and starts alpha.
        tracks.getAdapter().getView(at(tracks, "alpha"), null, tracks).performClick();
        waitPlaying("alpha");
        menu(tracks, "Beta", R.id.menu_add_to_queue);
        menu(tracks, "Gamma", R.id.menu_playNext);
        // Trace: appending Beta gives [alpha, Beta, Gamma, Beta]; play-next inserts Gamma after
        // the playing alpha, giving [alpha, Gamma, Beta, Gamma, Beta].
        assertEquals("[alpha, Gamma, Beta, Gamma, Beta]", queue().toString());
        control.next();
        waitPlaying("Gamma");

        RecyclerView rv = openQueue();
        // Each queue row shows title and album, so the five queued tracks give ten texts.
        assertEquals("[alpha, Road, Gamma, Sea, Beta, Road, Gamma, Sea, Beta, Road]", rows(rv).toString());

        // The callback is built directly so that `onMove` and `onSwiped` can be called without
        // touch gestures.
        MyItemTouchHelperCallback drag = new MyItemTouchHelperCallback((ItemTouchHelperAdapter) rv.getAdapter());
        drag.onMove(rv, rv.findViewHolderForAdapterPosition(0), rv.findViewHolderForAdapterPosition(1));
        drag.onSwiped(rv.findViewHolderForAdapterPosition(4), ItemTouchHelper.END);
        // Trace: moving row 0 to 1 gives [Gamma, alpha, Beta, Gamma, Beta]; the swipe removes row
        // 4, the last Beta.
        assertEquals("[Gamma, alpha, Beta, Gamma]", queue().toString());
        rv.getAdapter().notifyDataSetChanged();
        assertEquals("[Gamma, Sea, alpha, Road, Beta, Road, Gamma, Sea]", rows(rv).toString());
        // The playing Gamma moved from index 1 to 0, and next plays alpha at index 1, so the play
        // position followed the dragged row.
        control.next();
        waitPlaying("alpha");
    }

    @Test
    public void aFileIndexedDuringPlaybackChangesNeitherTheTrackNorTheQueue() throws Exception {
        AdapterView<?> tracks = tracksTab();
        tracks.getAdapter().getView(at(tracks, "Gamma"), null, tracks).performClick();
        waitPlaying("Gamma");
        menu(tracks, "Beta", R.id.menu_add_to_queue);
        // Delta lands on album Road while Gamma plays. The queue [alpha, Beta, Gamma, Beta] must
        // keep its indexes and the current track.
        MediaScannerConnection.scanFile(host.main, new String[]{host.mp3("d.mp3", "Delta", "Ava", "Road", 3)}, null, null);
        TestHost.settle();
        assertEquals("Gamma", control.getCurrentTrack().name);
        assertEquals("[alpha, Beta, Gamma, Beta]", queue().toString());
        control.next();
        waitPlaying("Beta");
    }

    @Test
    public void addToQueueAndPlayNextAfterADragAndASwipeGoWhereTheQueueScreenShows() {
        AdapterView<?> tracks = tracksTab();
        tracks.getAdapter().getView(at(tracks, "alpha"), null, tracks).performClick();
        waitPlaying("alpha");
        RecyclerView rv = openQueue();
        MyItemTouchHelperCallback drag = new MyItemTouchHelperCallback((ItemTouchHelperAdapter) rv.getAdapter());
        drag.onMove(rv, rv.findViewHolderForAdapterPosition(0), rv.findViewHolderForAdapterPosition(1));
        // Trace: the move gives [Beta, alpha, Gamma]; the swipe removes Gamma, leaving [Beta,
        // alpha] with alpha playing at index 1.
        drag.onSwiped(rv.findViewHolderForAdapterPosition(2), ItemTouchHelper.END);
        MainMasterFragment.getInstance().getView().findViewById(R.id.playerQueue).performClick(); // closes it
        TestHost.settle();
        menu(tracks, "Beta", R.id.menu_add_to_queue);
        menu(tracks, "Gamma", R.id.menu_playNext);
        // Trace: appending Beta gives [Beta, alpha, Beta]; play-next puts Gamma after alpha,
        // giving [Beta, alpha, Gamma, Beta].
        assertEquals("[Beta, Road, alpha, Road, Gamma, Sea, Beta, Road]", rows(openQueue()).toString());
        control.next();
        waitPlaying("Gamma");
        control.next();
        waitPlaying("Beta");
    }

    @Test
    public void openingAMissingFileScansOnceAndWhatPlayedGoesOn() throws Exception {
        // Rewrites the setup's a.mp3 with the same tags, only to get its path; the file was
        // already scanned in setUp.
        String playing = host.mp3("a.mp3", "Beta", "Ava", "Road", 2);
        host.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("file://" + playing)));
        waitPlaying("Beta");
        File missing = new File(host.dir, "e.mp3");
        // e.mp3 does not exist yet when this intent arrives.
        host.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("file://" + missing.getPath())));
        TestHost.settle();
        // Had the scan been repeated, the file would now be indexed and played.
        host.mp3(missing.getName(), "Echo", "Ava", "Road", 5);
        TestHost.settle();
        Cursor indexed = host.main.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                null, "_data=?", new String[]{missing.getPath()}, null);
        assertEquals(0, indexed.getCount());
        indexed.close();
        assertEquals(MusicService.State.PLAYING, control.getPlayerState());
        // The player still holds the first file as its data source, so the intent for the missing
        // file did not replace it.
        assertEquals(DataSource.toDataSource(playing), shadowOf(control.getMusicService().getMediaPlayer()).getDataSource());
    }

    @Test
    public void nextGoesOnFromATappedQueueRow() throws Exception {
        // Fanoos is at index 2 of a seven-track queue.
        fanoosPlayingOfSeven();
        RecyclerView rv = openQueue();
        // Row 5 is Mahoor; next must go on from there to Namak at index 6, not from Fanoos.
        rv.findViewHolderForAdapterPosition(5).itemView.performClick();
        waitPlaying("Mahoor");
        control.next();
        waitPlaying("Namak");
    }

    @Test
    public void nextPastTheEndUnderRepeatAllPlaysTheQueuesFirstRow() throws Exception {
        fanoosPlayingOfSeven();
        RecyclerView rv = openQueue();
        // Dragging the last row, Namak, to the top gives [Namak, Baran-e Shab, Chahargah, Fanoos,
        // Jaddeh, Kaghaz, Mahoor].
        new MyItemTouchHelperCallback((ItemTouchHelperAdapter) rv.getAdapter())
                .onMove(rv, rv.findViewHolderForAdapterPosition(6), rv.findViewHolderForAdapterPosition(0));
        MainMasterFragment.getInstance().getView().findViewById(R.id.playerRepeat).performClick(); // all
        // From Fanoos at index 3, next plays Jaddeh, Kaghaz and Mahoor, then wraps under
        // repeat-all to index 0, Namak.
        for (String title : new String[]{"Jaddeh", "Kaghaz", "Mahoor", "Namak"}) {
            control.next();
            waitPlaying(title);
        }
    }

    /** Seven songs (the setup's three files retagged) with Fanoos played from the Tracks tab. */
    private void fanoosPlayingOfSeven() throws Exception {
        // Titles are in alphabetical order, so the tracks list shows them in this order and Fanoos
        // is queue index 2.
        String[] titles = {"Baran-e Shab", "Chahargah", "Fanoos", "Jaddeh", "Kaghaz", "Mahoor", "Namak"};
        String[] paths = new String[titles.length];
        for (int i = 0; i < titles.length; i++)
            paths[i] = host.mp3((char) ('a' + i) + ".mp3", titles[i], "Ava", "Road", i + 1);
        MediaScannerConnection.scanFile(host.main, paths, null, null);
        AdapterView<?> tracks = tracksTab(7);
        tracks.getAdapter().getView(at(tracks, "Fanoos"), null, tracks).performClick();
        waitPlaying("Fanoos");
    }

    private AdapterView<?> tracksTab() {
        // The setup's three files.
        return tracksTab(3);
    }

    /**
     * Opens My Music on the tracks tab and waits until it lists `count` rows of one text each.
     */
    private AdapterView<?> tracksTab(int count) {
        MyMusicFragment myMusic = host.openMyMusic();
        myMusic.changeTab(3);
        AdapterView<?> tracks = MyMusicOfflineTest.list(myMusic, MyMusicList.class, 2);
        MyMusicOfflineTest.rows(tracks, count, 1);
        return tracks;
    }

    /** Opens the player's queue screen and returns its list. */
    private RecyclerView openQueue() {
        // The player's queue button toggles the queue screen; the wait lasts until `queueDialog`'s
        // list has an adapter.
        MainMasterFragment.getInstance().getView().findViewById(R.id.playerQueue).performClick();
        TestHost.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                queueDialog q = MyMusicOfflineTest.find(host.main.getSupportFragmentManager(), queueDialog.class);
                return q != null && q.getView() != null && q.getRecyclerView().getAdapter() != null;
            }
        });
        return laidOut(MyMusicOfflineTest.find(host.main.getSupportFragmentManager(), queueDialog.class).getRecyclerView());
    }

    /**
     * `findViewHolderForAdapterPosition` gives null for rows that are not laid out. A 6000-pixel
     * height leaves room for every queue row used here.
     */
    private static RecyclerView laidOut(RecyclerView rv) {
        rv.requestLayout(); // the update runnable of a fixed-size list waits for a frame
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 6000);
        return rv;
    }

    /**
     * Ends only when both the title matches and the state is PLAYING, so a track still preparing
     * does not count.
     */
    private void waitPlaying(final String title) {
        TestHost.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                MusicService.LocalTrack t = control.getCurrentTrack();
                return t != null && title.equals(t.name) && control.getPlayerState() == MusicService.State.PLAYING;
            }
        });
    }

    /** Titles in the service's queue order. */
    private List<String> queue() {
        // Each queue entry is an index into the title list of `data().get(0)`.
        List<String> names = control.data().get(0), out = new ArrayList<>();
        for (int i : control.getQueueTrackIndex())
            out.add(names.get(i));
        return out;
    }

    /** Opens the row's overflow menu and picks the item through the row's listener. */
    private void menu(AdapterView<?> list, String title, int item) {
        // The row view comes from the adapter. The popup it shows is fetched through Robolectric's
        // latest-popup record.
        list.getAdapter().getView(at(list, title), null, list).findViewById(R.id.btnMenu).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The listener is called directly with the menu item. `settle` then lets the queue or
        // dialog work finish before callers assert.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        TestHost.settle();
    }

    /** Long-presses the row that shows the title, laid out as the screen lays it out. */
    private static void longPress(AdapterView<?> list, String title) {
        // Rows become child views only after a layout. The child index is the adapter position
        // minus the first visible position.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 6000);
        list.getChildAt(at(list, title) - list.getFirstVisiblePosition()).performLongClick();
    }

    /** The adapter position of the row that shows the title. */
    private static int at(AdapterView<?> list, String title) {
        // Header rows have a negative view type and are skipped. Every other row is built and its
        // texts searched; a missing title fails the test by name.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItemViewType(i) >= 0
                    && TestHost.texts(list.getAdapter().getView(i, null, list)).contains(title))
                return i;
        throw new AssertionError(title + " not listed");
    }

    /** The list of the shown fragment of that type and page (the first list when id is 0). */
    private AdapterView<?> shown(final Class<? extends Fragment> type, final int page, final int id) {
        final Fragment[] found = new Fragment[1];
        TestHost.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                found[0] = paged(host.main.getSupportFragmentManager(), type, page);
                return found[0] != null && found[0].getView() != null;
            }
        });
        View v = found[0].getView();
        return (AdapterView<?>) (id == 0 ? MyMusicOfflineTest.find(v) : v.findViewById(id));
    }

    /**
     * Depth-first over the manager and its child managers. A fragment with no arguments, or no
     * page key (read as -1), never matches; null entries are skipped.
     */
    private static Fragment paged(FragmentManager fm, Class<? extends Fragment> type, int page) {
        for (Fragment f : fm.getFragments()) {
            if (type.isInstance(f) && f.getArguments() != null && f.getArguments().getInt("page", -1) == page)
                return f;
            Fragment inner = f == null ? null : paged(f.getChildFragmentManager(), type, page);
            if (inner != null)
                return inner;
        }
        return null;
    }

    /** Track and album names of the queue rows, laid out as the screen lays them out. */
    private static List<String> rows(RecyclerView rv) {
        laidOut(rv);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++)
            out.addAll(TestHost.texts(rv.findViewHolderForAdapterPosition(i).itemView));
        return out;
    }
}
