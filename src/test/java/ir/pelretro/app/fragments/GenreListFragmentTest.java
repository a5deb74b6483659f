/*
 * Checks the genre list screen, opened by a "uiEvent" broadcast carrying EVENT_OPEN_FRAGMENT and
 * FRAGMENT_GENRE_LIST. The one test gives the first genre a child by hand, then expands and
 * collapses that group through its row's click handler, checking the child row's fade animation
 * and advancing the main looper so the collapse can finish. It then opens a GenreFragment from the
 * child row and, after Back, from the second group, checking the genreId and genreName arguments
 * each time.
 */
package ir.pelretro.app.fragments;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.BaseExpandableListAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.concurrent.Callable;

import ir.pelretro.app.Constants;
import ir.pelretro.app.DataClasses.Genre;
import ir.pelretro.app.Main;
import ir.pelretro.app.TestHost;
import ir.pelretro.app.ui.AnimatedExpandableListView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The genres screen: a genre with children expands (children fading in) and collapses after its
 * fade; a child, or a genre without children, opens that genre.
 */
@RunWith(RobolectricTestRunner.class)
public class GenreListFragmentTest {
    private Main main;

    @Before
    public void setUp() {
        main = TestHost.launchMain().get();
        TestHost.settle();
    }

    @After
    public void tearDown() {
        TestHost.reset();
    }

    /**
     * Matching by class rather than by instance lets the poll succeed on whatever new fragment
     * Main shows, for example after Back.
     */
    private void waitShown(final Class<?> type) {
        TestHost.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return type.isInstance(TestHost.shown(main));
            }
        });
    }

    @Test
    public void genreWithChildrenExpandsAndCollapsesWithItsFade() {
        LocalBroadcastManager.getInstance(main).sendBroadcast(
                new Intent("uiEvent").putExtra("event", Constants.EVENT_OPEN_FRAGMENT)
                        .putExtra("fragment", Constants.FRAGMENT_GENRE_LIST));
        waitShown(GenreListFragment.class);
        GenreListFragment f = (GenreListFragment) TestHost.shown(main);
        AnimatedExpandableListView list = f.list;
        Genre child = new Genre();
        child.id = "6010001";
        child.name = "Pop Rock";
        // The child is put into the loaded data, and notifyDataSetChanged makes the adapter report
        // it. Its id and name come back later as the opened screen's arguments.
        f.genreList[0].children = new Genre[]{child};
        BaseExpandableListAdapter adapter = (BaseExpandableListAdapter) list.getExpandableListAdapter();
        adapter.notifyDataSetChanged();

        // The group view is built straight from the adapter with no convertView; clicking it runs
        // the row's own handler, which drives the expansion.
        View group = adapter.getGroupView(0, false, null, list);
        group.performClick();
        assertTrue(list.isGroupExpanded(0));
        assertEquals(1, adapter.getChildrenCount(0));
        View childRow = adapter.getChildView(0, 0, true, null, list);
        assertNotNull(childRow.getAnimation());

        // The second click starts the collapse, yet the group stays expanded until its fade ends.
        // Idling the main looper for 250 ms lets the fade run out, after which the group reads as
        // collapsed.
        group.performClick();
        assertTrue(list.isGroupExpanded(0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        assertFalse(list.isGroupExpanded(0));
        // A reused row no longer carries the fade.
        assertNull(adapter.getChildView(0, 0, true, childRow, list).getAnimation());

        // A child opens its own genre; so does a genre without children.
        childRow.performClick();
        waitShown(GenreFragment.class);
        assertEquals("6010001", TestHost.shown(main).getArguments().getString("genreId"));
        assertEquals("Pop Rock", TestHost.shown(main).getArguments().getString("genreName"));
        // Back returns to the genre list, and f is fetched again because the shown fragment may be
        // a new instance.
        main.onBackPressed();
        waitShown(GenreListFragment.class);
        f = (GenreListFragment) TestHost.shown(main);
        ((BaseExpandableListAdapter) f.list.getExpandableListAdapter()).getGroupView(1, false, null, f.list).performClick();
        waitShown(GenreFragment.class);
        // Only group 0 was given children. Group 1 is expected to have none, so its click opens
        // its genre directly, with the genre's own id as genreId.
        assertEquals(f.genreList[1].genre.id, TestHost.shown(main).getArguments().getString("genreId"));
    }
}
