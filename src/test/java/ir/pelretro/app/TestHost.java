package ir.pelretro.app;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import ir.pelretro.app.fragments.MainMasterFragment;
import ir.sollero.NetMan.NetMan;
import stubs.backend.BackendServer;
import stubs.host.HostStandIns;

/**
 * Does the host's part for tests and the start command: the backend stand-in on this machine,
 * NetMan pointed at it, the Android stand-ins registered, and Main launched as Android launches it.
 */
public final class TestHost {
    private static BackendServer backend;
    private static ActivityController<Main> launched;

    private TestHost() {
    }

    public static synchronized BackendServer backend() {
        if (backend == null) {
            try {
                backend = BackendServer.start(0);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        System.setProperty("netman.base", backend.baseUrl());
        return backend;
    }

    /** Posts a form to the backend stand-in directly, for what the app itself has no way to ask. */
    public static String post(String path, String form) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(backend().baseUrl() + path).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(form.getBytes("UTF-8"));
        try (InputStream in = c.getInputStream()) {
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    /** Starts the backend, registers the host stand-ins and launches Main past its splash. */
    public static ActivityController<Main> launchMain() {
        return launchMain(new Intent(Intent.ACTION_MAIN));
    }

    /** The same, with the intent Android would start Main with. */
    public static ActivityController<Main> launchMain(Intent intent) {
        backend();
        ShadowChoreographer.setPaused(true);
        HostStandIns.register();
        launched = Robolectric.buildActivity(Main.class, intent).setup();
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
        return launched;
    }

    /** Points NetMan at a server on this machine whose handler takes the requests under path. */
    public static HttpServer serve(String path, HttpHandler handler) throws IOException {
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        s.setExecutor(Executors.newCachedThreadPool());
        s.createContext(path, handler);
        s.start();
        System.setProperty("netman.base", "http://127.0.0.1:" + s.getAddress().getPort() + "/");
        return s;
    }

    /** Points NetMan at a server on this machine that takes every request and never answers it. */
    public static HttpServer stall() throws IOException {
        return serve("/", new HttpHandler() {
            public void handle(HttpExchange ex) {
            }
        });
    }

    /** The user leaves the app: Main pauses and stops. */
    public static void leave() {
        launched.pause().stop();
    }

    /** The user comes back: NetMan points at the backend again, Main starts and resumes. */
    public static void comeBack() {
        backend();
        launched.restart().resume();
    }

    /**
     * Call after each test: a phone runs one Main a process, Robolectric keeps each test's, so the
     * launched Main goes with its receivers, and the static state of the hub, the login and Picasso
     * (which holds that Main's context) with it.
     */
    public static void reset() {
        if (launched != null && !launched.get().isDestroyed())
            launched.pause().stop().destroy();
        launched = null;
        MainMasterFragment.getInstance().clearState();
        AppConfig.loggedIn = false;
        NetMan.defaultHeaders.clear();
        ReflectionHelpers.setStaticField(Picasso.class, "singleton", null);
    }

    /**
     * Runs the main looper until the condition holds (answers from the backend arrive on it). It
     * idles in bounded steps: an endless animation keeps frames due, so a full idle would not end.
     */
    public static void idleUntil(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 30000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end)
                    throw new AssertionError("timed out waiting");
                ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
                Thread.sleep(10);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Lets pending answers and posted work run for a while. */
    public static void settle() {
        for (int i = 0; i < 30; i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** The screen that the hub in Main's frame shows. */
    public static Fragment shown(FragmentActivity main) {
        Fragment hub = main.getSupportFragmentManager().findFragmentById(R.id.mainFrame);
        return hub.getChildFragmentManager().findFragmentById(R.id.masterFrame);
    }

    /** The texts of every row that a list's adapter gives. */
    public static List<String> rows(ListView list) {
        List<String> out = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++)
            out.addAll(texts(adapter.getView(i, null, list)));
        return out;
    }

    /** The texts of the visible TextViews under a view, in layout order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), out);
    }
}
