/*
 * Forwards four page calls to the same-named methods of the GreatHDWallpapers activity. Each call
 * is posted with runOnUiThread, so when it comes from the page's thread the JavaScript call
 * returns before the activity acts.
 */
package com.garsatro.greathdwallpapers;

import android.webkit.JavascriptInterface;

/**
 * Registered on the WebView as "AndroidApp": how the wallpapers page calls the app.
 * The page calls from another thread, so each call is handed to the activity on the UI thread.
 */
public class JavaScriptInterface {

    /**
     * This is the only state. Every bridge method reaches the activity through it, so the bridge
     * holds the activity for as long as the WebView holds the bridge.
     */
    private final GreatHDWallpapers activity;

    public JavaScriptInterface(GreatHDWallpapers activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public void setImglink(final String imgl) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                activity.setImglink(imgl);
            }
        });
    }

    @JavascriptInterface
    public void openMyContextMenu() {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                activity.openMyContextMenu();
            }
        });
    }

    @JavascriptInterface
    public void showRateWallpaperDialog(final String imglink) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                activity.showRateWallpaperDialog(imglink);
            }
        });
    }

    @JavascriptInterface
    public void checkProgressDialog() {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                activity.checkProgressDialog();
            }
        });
    }
}
