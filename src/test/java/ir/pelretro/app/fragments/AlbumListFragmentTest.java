package ir.pelretro.app.fragments;

import android.view.View;
import android.widget.ListView;

import com.google.gson.JsonElement;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import ir.pelretro.app.Main;
import ir.pelretro.app.R;
import ir.pelretro.app.TestHost;
import ir.pelretro.app.ui.EndlessListView;

import static org.junit.Assert.assertEquals;

/** A home section's "more": the list pages through the backend's long list and stops at a short page. */
@RunWith(RobolectricTestRunner.class)
public class AlbumListFragmentTest {
    private Main main;

    @After
    public void tearDown() {
        TestHost.reset();
    }

    /** Each track's name and its album's first owner, as the backend lists them from begin on. */
    private static List<String> bestSelling(int begin, int total) throws Exception {
        InputStream in = new URL(TestHost.backend().baseUrl() + "service/track/best-sell?begin=" + begin
                + "&total=" + total).openStream();
        String body = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        in.close();
        List<String> out = new ArrayList<>();
        // Two strings per track, in the order a row shows them: track name, then the first owner's
        // artistic name.
        for (JsonElement t : JsonParser.parseString(body).getAsJsonArray()) {
            out.add(t.getAsJsonObject().get("name").getAsString());
            out.add(t.getAsJsonObject().getAsJsonObject("album").getAsJsonArray("owners").get(0)
                    .getAsJsonObject().get("artisticName").getAsString());
        }
        return out;
    }

    private List<String> waitRows(final ListView list, final int size) {
        TestHost.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                // The size counts texts, not rows: a first page of 30 tracks means 60 texts.
                return TestHost.rows(list).size() >= size;
            }
        });
        return TestHost.rows(list);
    }

    /** Opens the home list's "more" of the best-selling tracks section. */
    private EndlessListView openBestSelling() {
        main = TestHost.launchMain().get();
        TestHost.settle();
        final String title = main.getString(R.string.mostTracks);
        final ListView home = (ListView) TestHost.shown(main).getView().findViewById(R.id.albumList);
        final View[] header = new View[1];
        TestHost.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                // Row views are rebuilt from the adapter on every check because the home sections
                // arrive asynchronously. A later matching row replaces an earlier one.
                for (int i = 0; home.getAdapter() != null && i < home.getAdapter().getCount(); i++) {
                    View v = home.getAdapter().getView(i, null, home);
                    if (v.findViewById(R.id.gridHeaderClickie) != null && TestHost.texts(v).contains(title))
                        header[0] = v;
                }
                return header[0] != null;
            }
        });
        // The click opens AlbumListFragment in masterFrame, and the cast assumes it is shown once
        // settle returns.
        header[0].findViewById(R.id.gridHeaderClickie).performClick();
        TestHost.settle();
        return ((AlbumListFragment) TestHost.shown(main)).albumList;
    }

    @Test
    public void bestSellingTracksPageThroughAndStopAtAShortPage() throws Exception {
        EndlessListView list = openBestSelling();
        // Asking for 100 tracks from 0 goes past the end of the backend's list, so all holds every
        // track.
        List<String> first = bestSelling(0, 30), all = bestSelling(0, 100);
        assertEquals(first, waitRows(list, first.size()));
        // The footer stays while more pages may follow.
        assertEquals(1, list.getFooterViewsCount());

        // Scrolled to its last row (the footer itself is not selectable), the list asks for the
        // next page: 18 more, a short page, the last.
        list.setSelection(list.getCount() - 2);
        assertEquals(all, waitRows(list, all.size()));
        // Shows that the backend list is exactly the first page plus one page from begin 30.
        assertEquals(first.size() + bestSelling(30, 30).size(), all.size());
        // After the short page the footer is gone, and with it any further request.
        assertEquals(0, list.getFooterViewsCount());
        // Scrolling away and back to the end must not add rows or repeat a page.
        list.setSelection(0);
        TestHost.settle();
        list.setSelection(list.getCount() - 1);
        TestHost.settle();
        assertEquals(all, TestHost.rows(list));
    }

    @Test
    public void aFailedLaterPageAsksOnceAndTryAgainShowsEachPageOnce() throws Exception {
        EndlessListView list = openBestSelling();
        waitRows(list, bestSelling(0, 30).size());
        // A server on this machine that fails every request.
        final AtomicInteger asked = new AtomicInteger();
        // With the context on "/", this server takes every path, and asked counts the requests.
        HttpServer failing = TestHost.serve("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                asked.incrementAndGet();
                ex.sendResponseHeaders(503, -1);
                ex.close();
            }
        });
        list.setSelection(list.getCount() - 2);
        // At the last position the list's adapter gives the footer view itself, so this holds the
        // footer's live try-again button.
        final View tryAgain = list.getAdapter().getView(list.getCount() - 1, null, list).findViewById(R.id.listFooterTryAgain);
        TestHost.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return tryAgain.getVisibility() == View.VISIBLE;
            }
        });
        // About 1.8 s more of looper time gives any automatic retry a chance to show up in asked.
        for (int i = 0; i < 3; i++)
            TestHost.settle();
        failing.stop(0);
        assertEquals(1, asked.get());

        TestHost.backend();
        tryAgain.performClick();
        List<String> all = bestSelling(0, 100);
        assertEquals(all, waitRows(list, all.size()));
        TestHost.settle();
        assertEquals(all, TestHost.rows(list));
    }

    @Test
    public void aPageAskedWhenTheAppIsLeftIsAskedAgainOnReturn() throws Exception {
        EndlessListView list = openBestSelling();
        waitRows(list, bestSelling(0, 30).size());
        // The stalled server accepts the page request and never answers it, so the request is
        // still pending when the app is left.
        HttpServer stalled = TestHost.stall();
        list.setSelection(list.getCount() - 2);
        TestHost.settle();
        TestHost.leave();
        stalled.stop(0);
        // comeBack points NetMan at the backend again and restarts Main, and the list must then
        // ask for the page anew.
        TestHost.comeBack();
        List<String> all = bestSelling(0, 100);
        assertEquals(all, waitRows(list, all.size()));
        TestHost.settle();
        assertEquals(all, TestHost.rows(list));
    }

    private static void answer(HttpExchange ex, byte[] body) throws IOException {
        ex.sendResponseHeaders(200, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    @Test
    public void aTrackWithoutAlbumIsListedWithItsName() throws Exception {
        EndlessListView list = openBestSelling();
        int first = waitRows(list, bestSelling(0, 30).size()).size();
        HttpServer server = TestHost.serve("/service/track/best-sell", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                // A one-track page is short, and its track has no album field.
                answer(ex, "[{\"id\": \"9999\", \"name\": \"Single\"}]".getBytes("UTF-8"));
            }
        });
        list.setSelection(list.getCount() - 2);
        // The text at index first is the first one after the first page, and it must be the
        // track's name.
        assertEquals("Single", waitRows(list, first + 1).get(first));
        server.stop(0);
    }

    @Test
    public void aTimedOutRequestLeavesTheNextItsOwnRetry() throws Exception {
        EndlessListView list = openBestSelling();
        int first = waitRows(list, bestSelling(0, 30).size()).size();
        // Copies the first page's body so that every answer is a full 30-track page and paging
        // keeps going.
        final byte[] page = TestHost.post("service/track/best-sell", "begin=0&total=30").getBytes("UTF-8");
        // Every odd request is held past the 5 s timeout, every even one answered at once, each
        // with a full page.
        final AtomicInteger asked = new AtomicInteger();
        HttpServer server = TestHost.serve("/service/track/best-sell", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                if (asked.incrementAndGet() % 2 == 1)
                    try {
                        Thread.sleep(8000);
                    } catch (InterruptedException e) {
                        return;
                    }
                answer(ex, page);
            }
        });
        // Each of two later pages times out once and is answered on its retry.
        list.setSelection(list.getCount() - 2);
        waitRows(list, 2 * first);
        list.setSelection(list.getCount() - 2);
        waitRows(list, 3 * first);
        // Two pages, each asked once and timed out, then asked again, make four requests.
        assertEquals(4, asked.get());
        server.stop(0);
    }
}
