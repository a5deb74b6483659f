/*
 * Drives the artist page of Main under Robolectric by broadcasting an Artist's content intent on
 * the local broadcast manager, then inspecting the ArtistFragment that Main shows. openArtist is
 * the shared path: it sends the intent and polls until a new ArtistFragment with its artist loaded
 * is on screen. The tests cover the biography toggle, the creations list grouped by role on narrow
 * and wide screens, and the like button, which needs a login and whose count is checked against
 * the backend. The last test covers an artist request made while the backend stalls and the app is
 * left, which must be made again on return.
 */
package ir.pelretro.app.fragments;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import ir.pelretro.app.AppConfig;
import ir.pelretro.app.Constants;
import ir.pelretro.app.DataClasses.Artist;
import ir.pelretro.app.DataClasses.LoginData;
import ir.pelretro.app.Main;
import ir.pelretro.app.R;
import ir.pelretro.app.TestHost;
import ir.pelretro.app.dialogs.NoticeDialog;
import ir.pelretro.app.utils.Prefs;
import ir.sollero.NetMan.MyGson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The artist page opened as an artist's content intent opens it: name, photo (blurred into the
 * background by an AsyncTask), biography that expands and collapses, creations by role, and likes.
 */
@RunWith(RobolectricTestRunner.class)
public class ArtistFragmentTest {
    /**
     * Set afresh in setUp for every test; tearDown resets the shared TestHost state after each
     * one.
     */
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
     * Only the id is set on the Artist, so the page has to fetch the rest. That is why the poll
     * also waits for the fragment's artist field and not only for the fragment type.
     */
    private ArtistFragment openArtist(String id) {
        final Fragment before = TestHost.shown(main);
        Artist artist = new Artist();
        artist.id = id;
        LocalBroadcastManager.getInstance(main).sendBroadcast(artist.getContentIntent());
        TestHost.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                // The comparison with the fragment shown before matters when an ArtistFragment is
                // already on screen, as when the like test opens 5003 a second time. Without it
                // the poll would succeed at once on the old page.
                return TestHost.shown(main) != before && TestHost.shown(main) instanceof ArtistFragment
                        && ((ArtistFragment) TestHost.shown(main)).artist != null;
            }
        });
        TestHost.settle();
        return (ArtistFragment) TestHost.shown(main);
    }

    @Test
    public void showsArtistWithBiographyThatExpandsAndCreationsByRole() throws Exception {
        final ArtistFragment f = openArtist("5001");
        assertEquals("Sara Navaei", ((TextView) f.header.findViewById(R.id.artistName)).getText().toString());
        // The count is compared as text; 41 is the backend's like count for artist 5001.
        assertEquals("41", f.likeCount.getText().toString());
        assertEquals(View.VISIBLE, f.biographyRoot.getVisibility());
        TextView bio = (TextView) f.header.findViewById(R.id.artistBiography);
        assertTrue(bio.getText().toString().startsWith("Pop singer from Tehran."));
        // The expand and collapse control has no lookup by id here; it is taken as the Button
        // among biographyRoot's children. If there are several, the last one wins. If there are
        // none, handle stays null and the click below throws.
        Button handle = null;
        for (int i = 0; i < f.biographyRoot.getChildCount(); i++)
            if (f.biographyRoot.getChildAt(i) instanceof Button)
                handle = (Button) f.biographyRoot.getChildAt(i);
        // The biography text is already set while the view is GONE. Each click flips its
        // visibility and swaps the handle's label between the less and more strings.
        assertEquals(View.GONE, bio.getVisibility());
        handle.performClick();
        assertEquals(View.VISIBLE, bio.getVisibility());
        assertEquals(main.getString(R.string.less), handle.getText().toString());
        handle.performClick();
        assertEquals(View.GONE, bio.getVisibility());
        assertEquals(main.getString(R.string.more), handle.getText().toString());

        // Creations: first section is the owned albums, then the track roles.
        TestHost.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return f.adapter != null;
            }
        });
        // headerIds[0] being the owner role means owned albums come first. A length above 1 means
        // at least one track role follows them.
        assertEquals(R.string.roleOwner, f.creations.headerIds[0]);
        assertTrue(f.creations.headerIds.length > 1);
        ListView list = f.albumsList;
        // Asking for position getHeaderViewsCount() skips the list's own header views, so this is
        // the first adapter row: the section header reading the albums string.
        View header = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
        assertEquals(main.getString(R.string.albums),
                ((TextView) header.findViewById(R.id.gridHeader)).getText().toString());
    }

    @Test
    @Config(qualifiers = "w480dp")
    public void aWideScreenPacksEachRolesCreationsUnderItsOwnHeader() {
        final ArtistFragment f = openArtist("5005");
        TestHost.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return f.adapter != null;
            }
        });
        ListAdapter creations = f.adapter;
        List<String> rows = new ArrayList<>();
        // Each row is built with a null convertView and flattened to its texts by TestHost.texts,
        // so the check reads content, not views.
        for (int i = 0; i < creations.getCount(); i++)
            rows.add(TestHost.texts(creations.getView(i, null, f.albumsList)).toString());
        // Under w480dp a role's header is its own row and its titles are packed into shared rows.
        // The five singer titles take rows of two, two and one; the single composer title takes
        // one row.
        assertEquals("[[Albums], [Caspian Waves], [Tracks - As singer], [Moj, Jadeh], [Toofan, Sahel], [Bandar], "
                + "[Tracks - As composer], [Moj]]", rows.toString());
    }

    @Test
    public void likeAsksLoginThenChangesTheBackendAndTheCount() throws Exception {
        ArtistFragment f = openArtist("5003");
        final ToggleButton like = f.btnLike;
        // The starting count is read from the page, so the test does not depend on the backend's
        // stored value for 5003.
        int before = Integer.parseInt(f.likeCount.getText().toString());
        like.performClick();
        TestHost.settle();
        // While logged out the click does not stick: the toggle stays unchecked, and the "notice"
        // dialog carries functionNeedsLogin as its messageId.
        assertFalse(like.isChecked());
        NoticeDialog notice = (NoticeDialog) main.getSupportFragmentManager().findFragmentByTag("notice");
        assertEquals(R.string.functionNeedsLogin, notice.getArguments().getInt("messageId"));

        // Logs in straight against the backend, stores the reply with Prefs.saveLoginData, then
        // broadcasts EVENT_LOGIN_SUCCESS on "mainEvent" so the app takes up the login as it would
        // after its own login dialog.
        LoginData login = MyGson.parse(TestHost.post("service/user/login", "email=demo@example.com&password=demo1234"), LoginData.class);
        Prefs.saveLoginData(AppConfig.prefs, login);
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("mainEvent")
                .putExtra("event", Constants.EVENT_LOGIN_SUCCESS));
        TestHost.settle();

        like.performClick();
        final TextView count = f.likeCount;
        final String liked = String.valueOf(before + 1);
        // The poll needs both the raised count and the button enabled again, so the checks below
        // run only after the page has finished handling the click.
        TestHost.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return liked.equals(count.getText().toString()) && like.isEnabled();
            }
        });
        assertTrue(like.isChecked());
        // Reading service/artist/info shows the like was stored by the backend and not only shown
        // on the page.
        assertEquals(before + 1, MyGson.parse(TestHost.post("service/artist/info", "id=5003"), Artist.class).likeCount);

        // Shown again, the page asks the backend for the like state.
        final ArtistFragment again = openArtist("5003");
        // This is a fresh fragment for the same id. It learns the like state from the backend, so
        // the toggle turning checked shows that request happened.
        TestHost.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return again.btnLike.isChecked() && again.btnLike.isEnabled();
            }
        });
        assertEquals(liked, again.likeCount.getText().toString());
        again.btnLike.performClick();
        // Unliking takes the count back to exactly the starting value, both on the page and in the
        // backend's reply below.
        final String unliked = String.valueOf(before);
        TestHost.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return unliked.equals(again.likeCount.getText().toString());
            }
        });
        assertFalse(again.btnLike.isChecked());
        assertEquals(before, MyGson.parse(TestHost.post("service/artist/info", "id=5003"), Artist.class).likeCount);
    }

    @Test
    public void anArtistAskedWhenTheAppIsLeftIsAskedAgainOnReturn() throws Exception {
        // While the returned server is running, requests to the backend hang. The intent is sent,
        // the app is left with the artist request still pending, and the stalled server is stopped
        // with stop(0), which does not wait for open exchanges. After returning, the page can only
        // get its artist if it asks again.
        HttpServer stalled = TestHost.stall();
        Artist artist = new Artist();
        artist.id = "5001";
        LocalBroadcastManager.getInstance(main).sendBroadcast(artist.getContentIntent());
        TestHost.settle();
        // Taken right after settling: the backend is stalled, so this fragment has no artist yet,
        // and the later poll on f.artist waits for the request made after comeBack.
        final ArtistFragment f = (ArtistFragment) TestHost.shown(main);
        TestHost.leave();
        stalled.stop(0);
        TestHost.comeBack();
        TestHost.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return f.artist != null;
            }
        });
        assertEquals("Sara Navaei", ((TextView) f.header.findViewById(R.id.artistName)).getText().toString());
    }

}
