/*
 * Robolectric tests that drive GreatHDWallpapers end to end against the local WallpapersServer.
 * Each test starts the server and the activity through StartApp, then acts as the user or the page
 * would: menu items, the back key, JavaScriptInterface calls and dialog buttons. It then checks
 * the resulting dialogs, toasts, intents, WebView loads, preferences and files. AsyncTasks run on
 * a PausedExecutorService, so background work and posted page calls happen only when settle() runs
 * the executor and idles the main looper. Checks must therefore come after settle(). The server is
 * made at most once per test and stopped after it, and its wallpaper folder is JUnit's temporary
 * folder.
 */
package com.garsatro.greathdwallpapers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.WallpaperManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.graphics.drawable.ColorDrawable;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import wallpapersserver.WallpapersServer;

@RunWith(RobolectricTestRunner.class)
public class GreatHDWallpapersTest {

    /**
     * Every wallpaper URL uses this prefix. The proxy properties send any host to the local
     * server, which maps the path /wallpapers/ onto the temporary folder.
     */
    private static final String WALLPAPERS = "http://wallpapers-app.example/wallpapers/";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * One executor for the whole test, so a second start() queues its tasks where the first
     * start's tasks went.
     */
    private final PausedExecutorService executor = new PausedExecutorService();
    private WallpapersServer server;
    private GreatHDWallpapers activity;
    private WebView webView;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /** Starts the server stand-in with the given newest version (once a test), then the activity. */
    private void start(String newestVersion) throws Exception {
        // A second start() in the same test reuses the running server, so its newestVersion
        // argument is ignored. The version given to the first call stays in force.
        if (server == null) {
            server = StartApp.serve(newestVersion, folder.getRoot());
        }
        activity = StartApp.start(executor);
        webView = (WebView) activity.findViewById(R.id.webview);
    }

    private void settle() {
        StartApp.settle(executor);
    }

    private void clickMenu(int id) {
        // A fresh RoboMenu is filled by the activity's own onCreateOptionsMenu on every call, so
        // findItem(id) returns the item the activity really adds. Any task the selection starts
        // then needs settle().
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onOptionsItemSelected(menu.findItem(id));
        settle();
    }

    private JavaScriptInterface page() {
        // The name must match the one the activity registers the bridge under. The cast throws if
        // another object was registered.
        return (JavaScriptInterface) shadowOf(webView).getJavascriptInterface("AndroidApp");
    }

    private static CharSequence message(Dialog dialog) {
        // AlertDialog and ProgressDialog show their message in a TextView with
        // android.R.id.message. A dialog without one, such as MyDialog, makes this throw a
        // NullPointerException.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText();
    }

    private void clickButton(int which) {
        // Clicks a button of the newest AlertDialog only, so the dialog under test must be the
        // last one created.
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        settle();
    }

    private String installId() {
        // Reads the id the activity keeps in its private preferences. The "0" default stands for
        // an id that has not been made.
        return activity.getSharedPreferences("MyAppPreferences", Context.MODE_PRIVATE).getString("installid", "0");
    }

    private File wallpaperOnServer(String name) throws IOException {
        File file = new File(folder.getRoot(), name);
        // Writes a 40x30 black JPEG. The file name becomes the path after /wallpapers/ on the
        // server, and setAsWallpaperSetsDownloadedImage checks these dimensions.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return file;
    }

    private static List<String> titles(AlertDialog menu) {
        List<String> titles = new ArrayList<String>();
        // Reads the titles in adapter order, so indexOf in pickImageOption gives the position that
        // clickOnItem expects. A title that is absent gives -1.
        for (int i = 0; i < shadowOf(menu).getAdapter().getCount(); i++) {
            titles.add(((MenuItem) shadowOf(menu).getAdapter().getItem(i)).getTitle().toString());
        }
        return titles;
    }

    /** The ACTION_SEND intent of the chooser that the activity started last. */
    private Intent sentThroughChooser() {
        // Takes the next started activity off Robolectric's queue, so each call consumes one
        // intent. The asserts stop the test unless that intent is a chooser wrapping ACTION_SEND.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send;
    }

    /** The page taps a wallpaper, then the user picks an entry of the "Options" context menu. */
    private void pickImageOption(String link, String title) {
        // Both bridge calls are queued on the main looper and settle() runs them in order, so the
        // link is set before the menu opens.
        page().setImglink(link);
        page().openMyContextMenu();
        settle();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(menu).clickOnItem(titles(menu).indexOf(title));
        // This second settle() lets the option's download task and its toast finish.
        settle();
    }

    @Test
    public void mainScreenLoadsStartPageWithAdAndLoadingDialog() throws Exception {
        start("1.97");
        TextView ad = (TextView) activity.findViewById(R.id.adView);
        assertEquals(Color.BLACK, ((ColorDrawable) ad.getBackground()).getColor());
        assertEquals(Color.WHITE, ad.getCurrentTextColor());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        // Pattern.quote makes the fixed prefix literal. The rest accepts any word-character sid
        // and four x-separated numbers whose last may contain a dot, for example
        // wxh=320x470x160x1.0.
        assertTrue(shadowOf(webView).getLastLoadedUrl().matches(java.util.regex.Pattern.quote(WALLPAPERS
                + "index.php?ref=mobvo&a=1&appversion=1.97&sid=") + "\\w+&wxh=\\d+x\\d+x\\d+x[\\d.]+"));
        Dialog latest = ShadowDialog.getLatestDialog();
        // With newest version 1.97 and a first start, neither an update dialog nor a rate dialog
        // is made, so the latest dialog is still the loading one.
        assertTrue(latest instanceof ProgressDialog && latest.isShowing());
        assertEquals("Loading. Please wait...", message(latest).toString());
    }

    @Test
    public void firstStartMakesInstallIdAndOffersNewerVersion() throws Exception {
        start("2.00");
        String installId = installId();
        // An even number of lowercase hex digits, so the id is written as whole bytes.
        assertTrue(installId.matches("([0-9a-f]{2})+"));
        // The server reports 2.00 while the app reports 1.97 (the version the About text shows),
        // so an update is offered. The positive button opens the store page.
        AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("New version 2.00 available", shadowOf(update).getTitle().toString());
        clickButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Uri.parse("market://details?id=com.garsatro.greathdwallpapers"),
                shadowOf(activity).getNextStartedActivity().getData());

        // This second start shares the server and preferences of the first, so the same id must be
        // kept and sent as sid.
        start("2.00");
        assertEquals(installId, installId());
        assertTrue(shadowOf(webView).getLastLoadedUrl().contains("&sid=" + installId + "&"));
    }

    @Test
    public void tenthStartRemindsToRateAndRateNowStopsIt() throws Exception {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Stored before start because starting raises the count. 9 becomes 10, and the tenth start
        // shows the reminder.
        settings.edit().putInt("numStartsApp", 9).commit();
        start("1.97");
        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Rate Great HD Wallpapers app", shadowOf(rate).getTitle().toString());
        assertEquals("Don't Remind Me", rate.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        clickButton(DialogInterface.BUTTON_POSITIVE);
        assertFalse(settings.getBoolean("showRateDialogOnStart", true));
        assertEquals(Uri.parse("market://details?id=com.garsatro.greathdwallpapers"),
                shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void rateReminderSkipsFifthStartAndDontRemindMeStopsCounting() throws Exception {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        settings.edit().putInt("numStartsApp", 4).commit();
        start("1.97");
        // One start adds one, so 4 becomes 5. The fifth start shows no reminder, and
        // ProgressDialog, being an AlertDialog, is still the latest.
        assertEquals(5, settings.getInt("numStartsApp", 0));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);

        // 14 becomes 15, a start that shows the reminder. Its negative button turns reminders off
        // and opens nothing.
        settings.edit().putInt("numStartsApp", 14).commit();
        start("1.97");
        clickButton(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(settings.getBoolean("showRateDialogOnStart", true));
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        // With reminders off the count is no longer raised: 19 stays 19, and no reminder appears.
        settings.edit().putInt("numStartsApp", 19).commit();
        start("1.97");
        assertEquals(19, settings.getInt("numStartsApp", 0));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
    }

    @Test
    public void rotationRecreatesActivity() throws Exception {
        start("1.97");
        // activity still refers to the old instance. recreate() leaves it destroyed but not
        // finishing, as a configuration change does.
        activity.recreate();
        settle();
        assertTrue(activity.isDestroyed());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void wallpaperLinksLoadInWebViewOtherLinksOpenOutside() throws Exception {
        start("1.97");
        WebViewClient client = shadowOf(webView).getWebViewClient();
        Dialog loading = ShadowDialog.getLatestDialog();
        // The shadow WebView loads nothing, so the end of the page load is fed to the client by
        // hand. It must hide the loading dialog.
        client.onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
        assertFalse(loading.isShowing());

        // true means the activity handled the URL itself. A WALLPAPERS link is loaded into the
        // same WebView with a new loading dialog, while any other address becomes an ACTION_VIEW
        // intent and leaves the WebView on its page.
        assertTrue(client.shouldOverrideUrlLoading(webView, WALLPAPERS + "index.php?cat=Nature"));
        assertEquals(WALLPAPERS + "index.php?cat=Nature", shadowOf(webView).getLastLoadedUrl());
        assertEquals("Loading. Please wait...", message(ShadowDialog.getLatestDialog()).toString());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        assertTrue(client.shouldOverrideUrlLoading(webView, "http://example.org/page"));
        Intent outside = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals(Uri.parse("http://example.org/page"), outside.getData());
        assertEquals(WALLPAPERS + "index.php?cat=Nature", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void connectionErrorHidesPageAndShowsMessage() throws Exception {
        start("1.97");
        Dialog loading = ShadowDialog.getLatestDialog();
        // -2 is WebViewClient.ERROR_HOST_LOOKUP. The error must hide both the ad and the page,
        // show the bold white message, and close the loading dialog.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "net::ERR_NAME_NOT_RESOLVED", WALLPAPERS);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.adView).getVisibility());
        assertEquals(View.INVISIBLE, webView.getVisibility());
        TextView tv = (TextView) activity.findViewById(R.id.tvnointernet);
        assertEquals(View.VISIBLE, tv.getVisibility());
        assertTrue(tv.getText().toString().startsWith("Connection to the server is not possible."));
        assertEquals(Gravity.CENTER, tv.getGravity());
        assertEquals(Typeface.BOLD, tv.getTypeface().getStyle());
        assertEquals(Color.WHITE, tv.getCurrentTextColor());
        assertFalse(loading.isShowing());
    }

    @Test
    public void shareMenuOffersTextMessage() throws Exception {
        start("1.97");
        clickMenu(R.id.ic_menu_share);
        Intent send = sentThroughChooser();
        assertEquals("text/plain", send.getType());
        // The shared text ends with the app's address, so only its ending is checked.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("http://wallpapers-app.example/greathdwallpapers"));
    }

    @Test
    public void rateMenuShowsRateDialogWithoutDontRemindMe() throws Exception {
        start("1.97");
        clickMenu(R.id.ic_menu_rate);
        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Rate Great HD Wallpapers app", shadowOf(rate).getTitle().toString());
        assertTrue(rate.isShowing());
        // Opened from the menu, the rate dialog hides its negative button, unlike the start
        // reminder checked in tenthStartRemindsToRateAndRateNowStopsIt.
        assertEquals(View.GONE, rate.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
    }

    @Test
    public void moreAppsMenuOpensMoreAppsAddress() throws Exception {
        start("1.97");
        clickMenu(R.id.ic_menu_more);
        Intent more = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, more.getAction());
        assertEquals(Uri.parse("http://wallpapers-app.example/moreapps-greathdwallpapers"), more.getData());
    }

    @Test
    public void categoriesFavoritesAndReportLoadTheirPages() throws Exception {
        start("1.97");
        // The query the three menu pages share. The sid is read after start, and the values after
        // wxh= are left out of the match.
        String query = "ref=mobvo&source=android&a=1&app=greathdwallpapers&sid=" + installId() + "&wxh=";
        clickMenu(R.id.ic_menu_categories);
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith(WALLPAPERS + "index.php?" + query));
        clickMenu(R.id.ic_menu_favorite);
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith(WALLPAPERS + "index.php?cat=Favorites&" + query));
        clickMenu(R.id.ic_menu_report);
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith(WALLPAPERS + "feedback.php?" + query));
        // The report page's loading dialog has a message different from the start page's "Loading.
        // Please wait...".
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        assertEquals("Please wait...", message(loading).toString());
    }

    @Test
    public void helpAndAboutShowMyDialog() throws Exception {
        start("1.97");
        clickMenu(R.id.ic_menu_help);
        Dialog help = ShadowDialog.getLatestDialog();
        // The help text is read through dialogText, because MyDialog shows its text in a
        // ScrollView rather than in android.R.id.message.
        assertTrue(help instanceof MyDialog && help.isShowing());
        assertTrue(dialogText(help).contains("Save Wallpaper"));
        clickMenu(R.id.ic_menu_info_details);
        Dialog about = ShadowDialog.getLatestDialog();
        assertNotSame(help, about);
        assertEquals("About", shadowOf(about).getTitle().toString());
        // The About text must carry 1.97, the same version the start URL sends as appversion.
        assertTrue(dialogText(about).contains("Great HD Wallpapers") && dialogText(about).contains("1.97"));
    }

    @Test
    public void exitMenuFinishes() throws Exception {
        start("1.97");
        clickMenu(R.id.ic_menu_exit);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backTwiceOnFirstPageFinishes() throws Exception {
        start("1.97");
        // No history is set, so the first back press does not finish. Only the second press on the
        // first page does.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(activity.isFinishing());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backGoesBackInWebView() throws Exception {
        start("1.97");
        // The shadow now reports history, so back must call goBack once instead of counting toward
        // exit.
        shadowOf(webView).setCanGoBack(true);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void pageOpensImageOptions() throws Exception {
        start("1.97");
        page().setImglink(WALLPAPERS + "sunset.jpg");
        page().openMyContextMenu();
        settle();
        AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(options.isShowing());
        assertEquals("Options", shadowOf(options).getTitle().toString());
        // pickImageOption finds entries by title, but this also fixes the order in which the menu
        // lists them.
        assertEquals(Arrays.asList("Save Wallpaper", "Set as Wallpaper", "Share Wallpaper"), titles(options));
    }

    @Test
    public void saveWallpaperStoresImageAndTellsMediaScanner() throws Exception {
        // Registers the provider double under the "media" authority before start, so the media
        // scanner's scan_file call during the save reaches MediaStoreDouble.
        Robolectric.setupContentProvider(MediaStoreDouble.class, "media");
        File served = wallpaperOnServer("sunset.jpg");
        start("1.97");
        pickImageOption(WALLPAPERS + "sunset.jpg", "Save Wallpaper");
        File saved = new File(Environment.getExternalStorageDirectory(), "GreatHDWallpapers/sunset.jpg");
        assertArrayEquals(Files.readAllBytes(served.toPath()), Files.readAllBytes(saved.toPath()));
        assertEquals("Wallpaper saved success in " + saved.getPath(), ShadowToast.getTextOfLatestToast());
        // The scan is reported from another thread, so poll waits up to 10 seconds. The provider
        // receives the canonical path, while the broadcast carries the file URI as saved.
        assertEquals(saved.getCanonicalPath(), MediaStoreDouble.scanned.poll(10, TimeUnit.SECONDS));
        // get(0) expects the scan request to be the first broadcast the application sent in this
        // test.
        Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(saved), scan.getData());
    }

    @Test
    public void failedDownloadIsReportedAndNothingIsShared() throws Exception {
        start("1.97");
        for (String option : Arrays.asList("Save Wallpaper", "Set as Wallpaper", "Share Wallpaper")) {
            // missing.jpg is never written, so the server answers 404 and each of the three
            // options must show the failure toast. No chooser may follow.
            pickImageOption(WALLPAPERS + "missing.jpg", option);
            assertEquals("Download failed. Please try again.", ShadowToast.getTextOfLatestToast());
        }
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void setAsWallpaperSetsDownloadedImage() throws Exception {
        wallpaperOnServer("lake.jpg");
        start("1.97");
        pickImageOption(WALLPAPERS + "lake.jpg", "Set as Wallpaper");
        // Robolectric's WallpaperManager shadow keeps the bitmap it was given. The 40x30 size
        // shows that the downloaded file was decoded and set.
        Bitmap wallpaper = shadowOf(WallpaperManager.getInstance(activity)).getBitmap(WallpaperManager.FLAG_SYSTEM);
        assertEquals(40, wallpaper.getWidth());
        assertEquals(30, wallpaper.getHeight());
        assertEquals("The wallpaper has been set success!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareWallpaperSavesImageAndSharesIt() throws Exception {
        File served = wallpaperOnServer("forest.jpg");
        start("1.97");
        pickImageOption(WALLPAPERS + "forest.jpg", "Share Wallpaper");
        File saved = new File(Environment.getExternalStorageDirectory(), "GreatHDWallpapers/forest.jpg");
        assertArrayEquals(Files.readAllBytes(served.toPath()), Files.readAllBytes(saved.toPath()));
        Intent send = sentThroughChooser();
        assertEquals("image/jpeg", send.getType());
        // Sharing saves the image first and then shares a file URI to the saved copy, not the web
        // link.
        assertEquals(Uri.fromFile(saved), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void pageRatesWallpaperAndServerRecordsIt() throws Exception {
        start("1.97");
        page().showRateWallpaperDialog(WALLPAPERS + "sunset.jpg");
        settle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Rate wallpaper", shadowOf(dialog).getTitle().toString());
        ((RatingBar) dialog.findViewById(R.id.ratingbarstars)).setRating(4);
        // Setting 4 stars fires the bar's listener, which writes the matching label right away.
        assertEquals("Above average", ((TextView) dialog.findViewById(R.id.ratingdefinition)).getText().toString());
        clickButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Thank you for your rating.", ShadowToast.getTextOfLatestToast());
        // The server records "image rating sid", and the rating arrives as float text: 4 becomes
        // "4.0". The page's reloadRate function is then run through a javascript: URL.
        assertEquals(Collections.singletonList(WALLPAPERS + "sunset.jpg 4.0 " + installId()), server.ratings());
        assertEquals("javascript:(function() { reloadRate();})()", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void okWithoutStarsSendsNoRating() throws Exception {
        start("1.97");
        page().showRateWallpaperDialog(WALLPAPERS + "sunset.jpg");
        settle();
        clickButton(DialogInterface.BUTTON_POSITIVE);
        // With no stars set, OK does nothing: no toast, no request and no JavaScript call.
        assertEquals(0, ShadowToast.shownToastCount());
        assertTrue(server.ratings().isEmpty());
        assertFalse(shadowOf(webView).getLastLoadedUrl().startsWith("javascript:"));
    }

    @Test
    public void pageClosesLoadingDialog() throws Exception {
        start("1.97");
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        // The page can close the loading dialog itself. The call is queued on the UI thread, so it
        // takes effect only after settle().
        page().checkProgressDialog();
        settle();
        assertFalse(loading.isShowing());
    }

    private static String dialogText(Dialog dialog) {
        // MyDialog's ScrollView is the first child of the content frame, and its only child is the
        // TextView.
        ScrollView scroll = (ScrollView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        return ((TextView) scroll.getChildAt(0)).getText().toString();
    }

    /** The device's media provider, as far as the media scanner uses it: records each file it is asked to scan. */
    public static class MediaStoreDouble extends ContentProvider {
        /**
         * Static because Robolectric makes the provider instance itself. The blocking queue lets
         * the test wait for a scan reported from another thread.
         */
        static final BlockingQueue<String> scanned = new LinkedBlockingQueue<String>();

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // Only scan_file calls are recorded, and every call is answered with an empty Bundle.
            if ("scan_file".equals(method)) {
                scanned.add(arg);
            }
            return new Bundle();
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // The remaining provider methods answer null or 0, because only call() is needed on
            // this path.
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
