/*
 * A single activity hosts the wallpaper catalogue as a web page in a WebView and adds native
 * dialogs, menus and downloads around it. onCreate builds the page address from the screen size
 * and a per-install id, then starts a background thread that counts launches for the rating prompt
 * and an AsyncTask that creates the install id and checks for a newer version. The page's scripts
 * reach the activity through the object registered as AndroidApp. A chosen image goes through the
 * context menu to startDownload, and DownloadFileAsync saves it, sets it as wallpaper or shares
 * it. The field pd always holds the most recently shown progress dialog.
 */
package com.garsatro.greathdwallpapers;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CacheManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdView;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.util.ByteArrayBuffer;

/**
 * The activity enables JavaScript on its WebView, so this annotation silences that lint warning
 * for the whole class.
 */
@SuppressLint("SetJavaScriptEnabled")
public class GreatHDWallpapers extends Activity {

    private WebView webView;
    private String appname = "Great HD Wallpapers";
    private String appid = "greathdwallpapers";

    /**
     * Sent with the first page load and compared character for character with the server's reply
     * in checkUpdateAsyncTask, so any difference, including trailing whitespace in the reply,
     * counts as a new version.
     */
    private String appversion = "1.97";
    /**
     * Address prefix that separates pages kept inside the WebView from links handed to other apps
     * in shouldOverrideUrlLoading.
     */
    private String downlink = "http://wallpapers-app.example/wallpapers/";
    public Bitmap bmImg;
    private static final String TAG = "WallpapersAPP";
    /**
     * Directory relative to external storage. DownloadFileAsync and shareImage both join it with
     * imgname, so they always refer to the same file.
     */
    private final String PATH = "/GreatHDWallpapers/";
    /**
     * Set by startDownload before each download and read later by the task and by shareImage. A
     * newer download therefore replaces the name the older one will use.
     */
    private String imgname;
    /**
     * Holds the image the context menu acts on. It must be set through setImglink before
     * openMyContextMenu, because every menu choice downloads whatever this holds.
     */
    private String imglink;
    private String rateWallpaperURL;
    private TextView tv;
    private String ref = "mobvo";
    /**
     * Counts back presses that find no WebView history. It is only ever incremented, never reset.
     */
    private int ecount = 0;
    /**
     * Hands the menu choice (0 save, 1 set wallpaper, 2 share) to the next DownloadFileAsync,
     * which copies it when the task is constructed.
     */
    private int pdType;
    private int startAppCounter;

    private AdView adView;
    private String newversion;
    private String wxh;
    /**
     * Replaced each time a progress dialog is shown, so only the latest one can be dismissed
     * through this field.
     */
    private ProgressDialog pd;
    public static final int DIALOG_DOWNLOAD_PROGRESS = 0;
    /**
     * Created on the main thread in onCreate, so runnables posted to it from checkRate run on the
     * UI thread, where dialogs may be shown.
     */
    private Handler mHandler;
    /**
     * Runs once, started from onCreate, and keeps the rating-prompt launch count in default shared
     * preferences. Any exception is swallowed, so a preferences failure only means no prompt
     * appears.
     */
    private Thread checkRate = new Thread() {
        @Override
        public void run() {
            try {
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

                startAppCounter = settings.getInt("numStartsApp", 0);
                Boolean showRateDialogOnStart = settings.getBoolean("showRateDialogOnStart", true);

                // The counter grows only while the prompt is still enabled. Choosing "Rate Now" or
                // "Don't Remind Me" therefore freezes it at its last value.
                if (showRateDialogOnStart) {
                    SharedPreferences.Editor editor = settings.edit();
                    startAppCounter = startAppCounter + 1;
                    editor.putInt("numStartsApp", startAppCounter);
                    editor.commit();
                }

                // The prompt appears on every fifth launch after the fifth. For example, a stored
                // 9 becomes 10, and 10 % 5 == 0 with 10 > 5, so it shows; launch 5 itself does not
                // qualify.
                if (showRateDialogOnStart && startAppCounter % 5 == 0 && startAppCounter > 5) {
                    mHandler.post(showRateOnStart);
                }

                Log.i(TAG, "showRateDialogOnStart: " + showRateDialogOnStart
                        + ", startAppCounter: " + startAppCounter);

            } catch (Exception e) {

            }
        }
    };

    /**
     * Posted through mHandler so that showRateDialog runs on the UI thread. Type 2 adds the "Don't
     * Remind Me" button.
     */
    private Runnable showRateOnStart = new Runnable() {
        public void run() {
            showRateDialog(2, GreatHDWallpapers.this);
        }
    };
    private Float wallUserRating;
    /**
     * Sends the star rating for rateWallpaperURL together with the install id. It is invoked
     * directly from the rating dialog's Ok handler. Any failure is swallowed silently.
     */
    private Runnable sendRating = new Runnable() {
        public void run() {
            try {
                SharedPreferences settings = getSharedPreferences("MyAppPreferences", MODE_PRIVATE);
                String installid = settings.getString("installid", "0");

                String myrate_url = "http://wallpapers-app.example/wallpapers/wpstats.php?action=setrating&rating=" + wallUserRating + "&sid=" + installid + "&rateimg=" + rateWallpaperURL;

                URL getURL = new URL(myrate_url);
                URLConnection conn = getURL.openConnection();
                // Opening the input stream sends the request. The response body is never read.
                conn.getInputStream();

                // Calls the page's reloadRate script function so the page can show the updated
                // rating.
                webView.loadUrl("javascript:(function() { reloadRate();})()");

            } catch (Exception e) {
            }
        }
    };

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        // Look up the AdView as a resource and load a request.
        adView = (AdView) this.findViewById(R.id.adView);
        // Colour keys are passed as hex strings in the request extras to style the ad.
        AdRequest request = new AdRequest();

        Map<String, Object> extras = new HashMap<String, Object>();
        extras.put("color_bg", "000000");
        extras.put("color_bg_top", "000000");
        extras.put("color_border", "000000");
        extras.put("color_link", "FFFFFF");
        extras.put("color_text", "FFFFFF");
        extras.put("color_url", "FFFFFF");

        request.setExtras(extras);
        adView.loadAd(request);

        tv = (TextView) findViewById(R.id.tvnointernet);

        webView = (WebView) findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);

        // Covers the first page load. onPageFinished or showErrorMsg dismisses it.
        pd = ProgressDialog.show(GreatHDWallpapers.this, "", "Loading. Please wait...", true);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // Each navigation tries to turn off the WebView cache through a hidden
                // CacheManager method found by reflection. If the method is missing, the failure
                // is only logged and loading continues.
                try {
                    // 1. Getting the method
                    Method method = CacheManager.class.getDeclaredMethod("setCacheDisabled", boolean.class);
                    // 2. Make accessible
                    method.setAccessible(true);
                    // 3. Invoke the method
                    method.invoke(null, true);

                } catch (Throwable t) {
                    Log.i("TAG", "Reflection failed", t);
                }


                // Any address outside downlink opens in whatever app handles ACTION_VIEW.
                // Addresses inside it load in this WebView behind a new progress dialog.
                if (!url.startsWith(downlink)) {

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);

                } else {
                    Log.i("TAG", "webView1");
                    pd = ProgressDialog.show(GreatHDWallpapers.this, "", "Loading. Please wait...", true);
                    view.loadUrl(url);
                }

                // Returning true in both branches means the WebView never follows a link by
                // itself: the external intent or the explicit loadUrl does it.
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                try {
                    // pd may already have been dismissed by the back key or another page, so the
                    // state is checked first, and errors are only logged.
                    if (pd.isShowing()) {
                        pd.dismiss();
                    }
                } catch (Exception e) {
                    Log.e(TAG, "pd.dismiss() error " + e);
                }

            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.e(TAG, "Error loading page! " + description);
                // On a load error both the ad and the page are hidden, leaving only the text view
                // filled in by showErrorMsg.
                adView.setVisibility(View.INVISIBLE);
                webView.setVisibility(View.INVISIBLE);
                showErrorMsg();
            }
        });

        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);

        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);

        // Exposes this activity's helper object to page scripts under the name AndroidApp.
        webView.addJavascriptInterface(new JavaScriptInterface(this), "AndroidApp");

        SharedPreferences settings = getSharedPreferences("MyAppPreferences", MODE_PRIVATE);
        // On the very first launch checkUpdateAsyncTask has not yet stored an id, so this first
        // request carries the default "0".
        String installid = settings.getString("installid", "0");

        Display display = getWindowManager().getDefaultDisplay();
        int width = display.getWidth();
        int height = display.getHeight();

        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        float density = metrics.density;
        int dpi = metrics.densityDpi;
        // Screen descriptor sent with every page request. For example, 720 by 1280 pixels at 320
        // dpi and density 2.0 gives "720x1280x320x2.0".
        wxh = width + "x" + height + "x" + dpi + "x" + density;
        Log.d(TAG, wxh);
        webView.loadUrl("http://wallpapers-app.example/wallpapers/index.php?ref=" + ref + "&a=1&appversion=" + appversion + "&sid=" + installid + "&wxh=" + wxh);

        // The handler must exist before checkRate starts, because that thread may post
        // showRateOnStart to it.
        mHandler = new Handler();

        checkRate.start();

        new checkUpdateAsyncTask().execute();
    }

    public void setImglink(String imgl) {
        imglink = imgl;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle("Options");
        // onContextItemSelected tells these items apart only by their titles, so the two places
        // must use the same texts.
        menu.add(0, v.getId(), 0, "Save Wallpaper");
        menu.add(0, v.getId(), 0, "Set as Wallpaper");
        menu.add(0, v.getId(), 0, "Share Wallpaper");
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Each title maps to a download mode: 0 save, 1 set as wallpaper, 2 share.
        if (item.getTitle() == "Save Wallpaper") {
            startDownload(imglink, 0);
        } else if (item.getTitle() == "Set as Wallpaper") {
            startDownload(imglink, 1);
        } else if (item.getTitle() == "Share Wallpaper") {
            startDownload(imglink, 2);
        } else {
            return false;
        }
        return true;
    }

    /**
     * Reveals the text view that the layout keeps hidden, and also dismisses pd, because
     * onPageFinished may not arrive after an error.
     */
    public void showErrorMsg() {
        tv.setVisibility(View.VISIBLE);
        tv.setGravity(Gravity.CENTER);
        String tvmsg = "Connection to the server is not possible. Please restart application and try again.";
        tv.setTextColor(getResources().getColor(R.color.white));
        tv.setTypeface(null, Typeface.BOLD);
        tv.setText(tvmsg);
        try {
            if (pd.isShowing()) {
                pd.dismiss();
            }
        } catch (Exception e) {
            Log.e(TAG, "pd.dismiss() error " + e);
        }
    }

    /**
     * Invoked by checkUpdateAsyncTask only when the server's version differs. "Yes" opens the
     * store listing for this app id through a market: URI.
     */
    public void showdialog() {
        AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
        alt_bld.setMessage("Do you want download new version ?").setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent browserIntent = new Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=com.garsatro." + appid));
                        startActivity(browserIntent);
                    }
                }).setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog alert = alt_bld.create();
        alert.setTitle("New version " + newversion + " available");
        alert.show();
    }

    /**
     * Type 2 is the automatic launch prompt and gets the extra "Don't Remind Me" button. The
     * options menu uses type 1, so its dialog has only "Rate Now" and "Not Now".
     */
    public void showRateDialog(int type, Context context) {

        AlertDialog.Builder alt_bld = new AlertDialog.Builder(context);
        alt_bld.setMessage("If you love this application please rate on google play!");
        alt_bld.setCancelable(false);
        alt_bld.setPositiveButton("Rate Now", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                SharedPreferences.Editor editor = settings.edit();
                // Turning this flag off stops both the launch counting and the automatic prompt in
                // checkRate. "Not Now" leaves it on.
                editor.putBoolean("showRateDialogOnStart", false);
                editor.commit();

                dialog.cancel();
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("market://details?id=com.garsatro." + appid));
                startActivity(i);
            }

        });
        alt_bld.setNeutralButton("Not Now", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        if (type == 2) {
            alt_bld.setNegativeButton("Don't Remind Me", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putBoolean("showRateDialogOnStart", false);
                    editor.commit();
                    dialog.cancel();
                }
            });
        }

        AlertDialog alert = alt_bld.create();
        alert.setTitle("Rate " + appname + " app");
        alert.show();


    }

    /**
     * This, reportProblem and showFavorites show a new pd before loading, and onPageFinished
     * dismisses it. All three depend on wxh, which onCreate sets.
     */
    public void showCategories() {
        pd = ProgressDialog.show(this, "", "Please wait...", true);
        pd.show();
        SharedPreferences settings = getSharedPreferences("MyAppPreferences", MODE_PRIVATE);
        String installid = settings.getString("installid", "0");
        webView.loadUrl("http://wallpapers-app.example/wallpapers/index.php?ref=" + ref + "&source=android&a=1&app=" + appid + "&sid=" + installid + "&wxh=" + wxh);
    }

    public void reportProblem() {
        pd = ProgressDialog.show(this, "", "Please wait...", true);
        pd.show();
        SharedPreferences settings = getSharedPreferences("MyAppPreferences", MODE_PRIVATE);
        String installid = settings.getString("installid", "0");
        webView.loadUrl("http://wallpapers-app.example/wallpapers/feedback.php?ref=" + ref + "&source=android&a=1&app=" + appid + "&sid=" + installid + "&wxh=" + wxh);
    }

    public void showFavorites() {
        pd = ProgressDialog.show(this, "", "Please wait...", true);
        pd.show();
        SharedPreferences settings = getSharedPreferences("MyAppPreferences", MODE_PRIVATE);
        String installid = settings.getString("installid", "0");
        webView.loadUrl("http://wallpapers-app.example/wallpapers/index.php?cat=Favorites&ref=" + ref + "&source=android&a=1&app=" + appid + "&sid=" + installid + "&wxh=" + wxh);
    }

    public void showRateWallpaperDialog(String imglink) {

        // Stored for sendRating, which reads it when Ok is pressed.
        rateWallpaperURL = imglink;
        AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);

        LayoutInflater li = (LayoutInflater) getBaseContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View view = li.inflate(R.layout.ratingdialog, null);
        alt_bld.setView(view);

        final RatingBar rB = (RatingBar) view.findViewById(R.id.ratingbarstars);

        final TextView ratingdefinition = (TextView) view.findViewById(R.id.ratingdefinition);

        rB.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {

                // The cast truncates toward zero, so half stars fall to the lower label; for
                // example, 3.5 stars shows "Average". A zero rating matches no case and leaves the
                // label unchanged.
                int rate = (int) rating;
                Log.v("number of stars", " " + rate);

                switch (rate) {

                    case 1: //when one star is selected
                        //set text to text view
                        ratingdefinition.setText("Poor");
                        break;

                    case 2: //when two stars are selected
                        //set text to text view
                        ratingdefinition.setText("Below average");
                        break;

                    case 3: //when three stars are selected
                        //set text to text view
                        ratingdefinition.setText("Average");
                        break;

                    case 4: //when four stars are selected
                        //set text to text view
                        ratingdefinition.setText("Above average");
                        break;

                    case 5: //when 5 stars are selected
                        //set text to text view
                        ratingdefinition.setText("Excellent!");
                        break;

                    default:
                        break;

                }
            }
        });

        alt_bld.setCancelable(false)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        // The rating is stored even when it is zero, but only a non-zero rating
                        // thanks the user and is sent.
                        wallUserRating = rB.getRating();

                        if (rB.getRating() != 0) {
                            Toast msg = Toast.makeText(GreatHDWallpapers.this, "Thank you for your rating.", Toast.LENGTH_LONG);
                            msg.setGravity(Gravity.CENTER, msg.getXOffset() / 2, msg.getYOffset() / 2);
                            msg.show();

                            sendRating.run();
                        }
                    }
                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        AlertDialog alert = alt_bld.create();

        alert.setTitle("Rate wallpaper");
        alert.show();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean keyReturn = true;
        // Back first walks the WebView history. It counts toward exiting only when there is no
        // earlier page.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            pd.dismiss();
            Log.i("TAG", "Back1");
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {

            // Because ecount is never reset, the second back press that finds no history finishes
            // the activity, however far apart the two presses are.
            ecount = ecount + 1;
            pd.dismiss();
            Log.i(TAG, "Back2");
            //exit from application call when back button is pressed twice on main screen
            if (ecount == 2) {
                Log.i(TAG, "terminated!!");
                super.onDestroy();
                finish();
            }
        } else {
            keyReturn = super.onKeyDown(keyCode, event);
        }
        return keyReturn;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.layout.menu, menu);
        return true;
    }

    /**
     * Reads the whole response into memory through an 8 KB buffered stream in 1 KB chunks, then
     * decodes it. BitmapFactory returns null when the bytes are not a decodable image.
     */
    public Bitmap getBitmap(String src) {
        ByteArrayOutputStream out = null;
        try {
            URL url = new URL(src);
            InputStream is = (InputStream) url.getContent();

            BufferedInputStream bis = new BufferedInputStream(is,
                    8192);
            out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n = 0;
            while (-1 != (n = bis.read(buf))) {
                out.write(buf, 0, n);
            }
            out.close();
            bis.close();

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        byte[] response = out.toByteArray();
        Bitmap bitmap = BitmapFactory.decodeByteArray(response, 0,
                response.length);
        return bitmap;
    }

    public void share() {

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT,
                "A great android " + appname + " app");
        intent.putExtra(
                Intent.EXTRA_TEXT,
                "Hey, I just found a great android application " + appname
                        + " it's worth your while! Just visit: http://wallpapers-app.example/" + appid);
        startActivity(Intent.createChooser(intent, "Select an action for sharing"));
    }

    /**
     * The argument is not used. The file URI is rebuilt from PATH and the current imgname, which
     * is the same file DownloadFileAsync wrote to imagePath.
     */
    public void shareImage(String locationToSaveImage) {

        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("image/jpeg");
        File sdImageMainDirectory = new File(
                Environment.getExternalStorageDirectory(), PATH);
        Uri screenshotUri = Uri.fromFile(new File(sdImageMainDirectory + "/"
                + imgname));

        sharingIntent.putExtra(Intent.EXTRA_STREAM, screenshotUri);
        startActivity(Intent.createChooser(sharingIntent,
                "Select an action for sharing"));
    }

    /**
     * Registering only for the duration of this call opens the menu on demand while keeping a long
     * press on the WebView from opening it.
     */
    public void openMyContextMenu() {
        registerForContextMenu(webView);
        openContextMenu(webView);
        unregisterForContextMenu(webView);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // When the activity is finishing, the whole process is ended rather than left cached.
        if (isFinishing()) {
            System.runFinalizersOnExit(true);
            System.exit(0);
        }
    }

    /**
     * Event Handling for Individual menu item selected
     * Identify single menu item by it's id
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.ic_menu_share:
                share();
                break;
            case R.id.ic_menu_rate:
                // Type 1 shows the rating dialog without the "Don't Remind Me" option.
                showRateDialog(1, GreatHDWallpapers.this);
                break;
            case R.id.ic_menu_more:
                Intent im = new Intent(Intent.ACTION_VIEW);
                im.setData(Uri.parse("http://wallpapers-app.example/moreapps-" + appid));
                startActivity(im);
                break;
            case R.id.ic_menu_categories:
                showCategories();
                break;
            case R.id.ic_menu_favorite:
                showFavorites();
                break;
            case R.id.ic_menu_report:
                reportProblem();
                break;
            case R.id.ic_menu_help:
                MyDialog helpDialog = new MyDialog(this, "dialog");
                helpDialog.show();
                break;
            case R.id.ic_menu_info_details:
                MyDialog myDialog = new MyDialog(this, "about");
                myDialog.show();
                break;
            case R.id.ic_menu_exit:
                Log.i(TAG, "terminated!!");
                // Handles Exit like the second back press at the root: finish, after which
                // onDestroy ends the process.
                super.onDestroy();
                finish();
                break;
        }

        return true;
    }

    /**
     * Lets callers dismiss the current page-loading dialog. pd is never null after onCreate.
     */
    public void checkProgressDialog() {
        if (pd.isShowing()) {
            pd.dismiss();
        }
    }

    public void startDownload(String url, int idType) {

        // pdType must be set before the task is constructed, because DownloadFileAsync copies it
        // into idType in a field initializer.
        this.pdType = idType;

        // Takes the last path segment and keeps the part before ".jpg". For example,
        // ".../sunset_1080.jpg?x=1" gives "sunset_1080.jpg"; a name without ".jpg" simply gets the
        // suffix appended.
        String imgArray[] = url.split("/");
        String imgArraySep[] = imgArray[imgArray.length - 1].split(".jpg");
        this.imgname = imgArraySep[0] + ".jpg";
        Log.i(TAG, imgname);
        Log.i(TAG, url);
        new DownloadFileAsync().execute(url);
    }

    /**
     * Downloads one image on a worker thread. onPreExecute shows a dialog, doInBackground fetches
     * and writes the file, onProgressUpdate moves the save bar, and onPostExecute reports the
     * outcome or starts sharing.
     */
    class DownloadFileAsync extends AsyncTask<String, String, String> {
        public String imagePath, imageURL;

        public Integer idType = pdType;
        /**
         * Two dialogs are kept. The horizontal one with percentages is used only for saving (mode
         * 0); the indeterminate one covers set wallpaper and share.
         */
        private final ProgressDialog wProgressDialog = new ProgressDialog(GreatHDWallpapers.this);
        private final ProgressDialog dProgressDialog = new ProgressDialog(GreatHDWallpapers.this);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (idType == 0) {
                dProgressDialog.setMessage("Downloading...");
                dProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                dProgressDialog.setCancelable(false);
                dProgressDialog.show();
            } else {
                wProgressDialog.setMessage("Please wait..");
                wProgressDialog.show();
            }
        }

        @Override
        protected String doInBackground(String... aurl) {
            int count;

            imageURL = aurl[0];

            try {

                // Setting the wallpaper decodes the image from its own download first. The code
                // below then downloads the image again to store it on disk like the other modes.
                if (idType == 1) {//set wallpaper

                    Log.v(TAG, "Set wallpaper");

                    Bitmap bm = getBitmap(imageURL);
                    try {

                        WallpaperManager myWallpaperManager = WallpaperManager.getInstance(getApplicationContext());

                        myWallpaperManager.setBitmap(bm);

                    } catch (Exception e) {
                        Log.e(TAG, "WallpaperManager set wallpaper error " + e);
                        // If WallpaperManager throws, the older Context.setWallpaper call is
                        // tried. If that also throws, the outer catch reports failure.
                        getApplicationContext().setWallpaper(bm);
                    }
                }

                // The content length is taken from a separate connection, while the data itself is
                // read through url.openStream.
                URL url = new URL(aurl[0]);
                URLConnection conexion = url.openConnection();
                conexion.connect();

                int lenghtOfFile = conexion.getContentLength();

                Log.d("ANDRO_ASYNC", "Lenght of file: " + lenghtOfFile);

                File sdImageMainDirectory = new File(
                        Environment.getExternalStorageDirectory(), PATH);
                sdImageMainDirectory.mkdirs();

                InputStream input = new BufferedInputStream(url.openStream());
                imagePath = sdImageMainDirectory + "/" + imgname;

                OutputStream output = new FileOutputStream(imagePath);

                byte data[] = new byte[1024];

                long total = 0;

                while ((count = input.read(data)) != -1) {

                    // A percentage is published only for saving, and only when the server reports
                    // a length. For example, 51200 of 204800 bytes gives "25"; an unknown length
                    // (-1) shows no progress.
                    total += count;
                    //publishing the progress....

                    if (idType == 0 && lenghtOfFile > 0) {
                        publishProgress("" + (int) ((total * 100) / lenghtOfFile));
                    }

                    output.write(data, 0, count);
                }

                output.flush();
                output.close();
                input.close();

                //Tell the media scanner about the new file so that it is immediately available to the user.
                new MediaScannerNotifier(GreatHDWallpapers.this, imagePath, "jpg");

                // Besides the notifier above, the file's URI is also broadcast with
                // ACTION_MEDIA_SCANNER_SCAN_FILE.
                File image = new File(imagePath);
                Uri uri = Uri.fromFile(image);
                Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                scanFileIntent.setData(uri);
                sendBroadcast(scanFileIntent);


            } catch (Exception e) {
                // An exception returns its text, and onPostExecute treats any non-null result as
                // failure. Success returns null.
                return e.toString();
            }
            return null;

        }

        protected void onProgressUpdate(String... progress) {
            Log.d("ANDRO_ASYNC", progress[0]);

            // Only the save mode configured the horizontal dialog, so other modes ignore progress.
            if (idType == 0) {
                dProgressDialog.setProgress(Integer.parseInt(progress[0]));
            }

        }

        @Override
        protected void onPostExecute(String error) {

            // The indeterminate dialog is dismissed on success and on failure alike.
            if (idType != 0 && wProgressDialog.isShowing()) {
                wProgressDialog.dismiss();
            }

            // On failure no wallpaper or share step runs. The dismiss call is harmless when the
            // dialog was never shown.
            if (error != null) {
                dProgressDialog.dismiss();
                Toast msg = Toast.makeText(GreatHDWallpapers.this, "Download failed. Please try again.", Toast.LENGTH_LONG);
                msg.setGravity(Gravity.CENTER, msg.getXOffset() / 2, msg.getYOffset() / 2);
                msg.show();
            } else if (idType == 0) {
                dProgressDialog.dismiss();
                Toast msg = Toast.makeText(GreatHDWallpapers.this, "Wallpaper saved success in " + imagePath, Toast.LENGTH_LONG);
                msg.setGravity(Gravity.CENTER, msg.getXOffset() / 2, msg.getYOffset() / 2);
                msg.show();
            } else if (idType == 1) {
                Toast msg = Toast.makeText(GreatHDWallpapers.this, "The wallpaper has been set success!", Toast.LENGTH_LONG);
                msg.setGravity(Gravity.CENTER, msg.getXOffset() / 2, msg.getYOffset() / 2);
                msg.show();
            } else if (idType == 2) {
                shareImage(imagePath);
            }

        }

    }

    /**
     * Runs once per onCreate. On the worker thread it creates the install id on first launch and
     * fetches the current version text; onPostExecute then shows the update dialog on the UI
     * thread.
     */
    class checkUpdateAsyncTask extends AsyncTask<String, String, String> {

        private Boolean updateMsg = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... aurl) {
            int current;

            try {

                SharedPreferences prefs = getSharedPreferences("MyAppPreferences", MODE_PRIVATE);
                // FirstTimeStartup records whether an install id exists, so the id is generated
                // only once and afterwards stays fixed.
                boolean FirstTimeStartup = prefs.getBoolean("FirstTimeStartup", false);
                SharedPreferences.Editor editor = prefs.edit();
                if (!FirstTimeStartup) {
                    // The seed joins a random double and the current time. Its MD5 digest becomes
                    // the id.
                    String installid = "" + Math.random() + System.currentTimeMillis();
                    MessageDigest md = MessageDigest.getInstance("MD5");
                    md.update(installid.getBytes());
                    installid = new BigInteger(1, md.digest()).toString(16);
                    // BigInteger drops leading zero nibbles, and one "0" is prepended when the
                    // length is odd. For example, a digest starting 0x0a gives 31 hex digits,
                    // which become 32; a leading 0x00 byte gives an even 30 and is left unpadded.
                    if ((installid.length() % 2) != 0) {
                        installid = "0" + installid;
                    }
                    editor.putString("installid", installid);
                    editor.putBoolean("FirstTimeStartup", true);
                    editor.commit();
                } else {
                    prefs.getString("installid", "0");
                }

                String checkurl = "http://wallpapers-app.example/android/download/checkupdate.php?appversion=" + appversion + "&app=" + appid + "&ref=" + ref;

                URL updateURL = new URL(checkurl);
                URLConnection conn = updateURL.openConnection();
                InputStream is = conn.getInputStream();
                BufferedInputStream bis = new BufferedInputStream(is);
                ByteArrayBuffer baf = new ByteArrayBuffer(50);
                while ((current = bis.read()) != -1) {
                    baf.append((byte) current);
                }
                // The whole reply body becomes newversion, which the update dialog's title shows.
                newversion = new String(baf.toByteArray());

                if (appversion.equals(newversion) == false) {
                    updateMsg = true;
                }

            } catch (Exception e) {

            }

            return null;

        }

        protected void onProgressUpdate(String... progress) {

        }

        @Override
        protected void onPostExecute(String unused) {

            // updateMsg is set only on a successful exchange with a differing version, so network
            // errors never show the dialog.
            if (updateMsg == true) {
                showdialog();
            }
        }

    }
}
