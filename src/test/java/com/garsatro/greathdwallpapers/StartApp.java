/*
 * Holds the start-up steps shared with GreatHDWallpapersTest. serve starts the server and routes
 * HTTP to it, start builds the activity and waits for its background work, and settle drains the
 * executor and the main looper. run chains them by hand and prints what the app loaded and shows.
 */
package com.garsatro.greathdwallpapers;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import wallpapersserver.WallpapersServer;

/**
 * Starts the app in its host, Robolectric, with the wallpapers server stand-in on this machine:
 * mvn test -Dtest=StartApp -Dnewest=1.97 -Dwallpapers=folder
 * Surefire's default patterns skip this class, so the test run doesn't start it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /** Starts the server stand-in and points Java's HTTP proxy settings at it. */
    static WallpapersServer serve(String newestVersion, File folder) throws Exception {
        WallpapersServer server = new WallpapersServer(newestVersion, folder);
        // These are system properties, so every plain HTTP connection in this JVM goes to the
        // local server. server.stop leaves them set.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + server.port());
        return server;
    }

    /** Starts the activity and lets its rate check, its AsyncTasks and its looper run. */
    static GreatHDWallpapers start(PausedExecutorService executor) throws Exception {
        // This must come before the activity is built, so the AsyncTasks it starts queue on this
        // executor instead of running at once.
        ShadowPausedAsyncTask.overrideExecutor(executor);
        GreatHDWallpapers activity = Robolectric.buildActivity(GreatHDWallpapers.class).setup().get();
        // checkRate is a private Thread of the activity, read by reflection. Joining it waits for
        // the rate check that setup() started, so its dialog exists before settle().
        Field checkRate = GreatHDWallpapers.class.getDeclaredField("checkRate");
        checkRate.setAccessible(true);
        ((Thread) checkRate.get(activity)).join();
        settle(executor);
        return activity;
    }

    static void settle(PausedExecutorService executor) {
        // Runs the queued tasks first, then idles the main looper so that what they posted runs as
        // well.
        executor.runAll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void run() throws Exception {
        WallpapersServer server = serve(System.getProperty("newest", "1.97"),
                new File(System.getProperty("wallpapers", ".")));
        GreatHDWallpapers activity = start(new PausedExecutorService());
        System.out.println("WebView: " + shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl());
        // Only dialogs still showing are printed. One without a message view, such as MyDialog,
        // prints an empty message.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                TextView message = (TextView) dialog.findViewById(android.R.id.message);
                System.out.println("Dialog: " + shadowOf(dialog).getTitle() + " | "
                        + (message == null ? "" : message.getText()));
            }
        }
        server.stop();
    }
}
