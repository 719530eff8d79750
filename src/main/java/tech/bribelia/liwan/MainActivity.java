package tech.bribelia.liwan;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessaging;

/**
 * A full screen web view pointed at the server.
 *
 * The server is remembered rather than hardcoded. The first time the app opens
 * it asks for one, and the address screen can be reached again from the
 * offline notice or from the page.
 *
 * Navigation away from the server's host is handed to a real browser instead
 * of being shown here.
 */
public class MainActivity extends Activity {

    /** Preferences file shared by the app. */
    static final String PREFS = "liwan";
    static final String TOKEN_KEY = "device_token";

    /** Extra carrying the page a tapped notification should open. */
    static final String EXTRA_URL = "liwan.url";

    private WebView web;
    private FrameLayout root;
    private View offline;

    /** Built on first use and kept. */
    private SetupScreen setup;

    /** The remembered server's address and its host name. */
    private String home;
    private String host;
    private boolean loaded;

    /** The pending request from an &lt;input type="file"&gt;. Has to be
     *  answered exactly once, either with the file picked or null. */
    private ValueCallback<Uri[]> waitingForFile;

    private static final int ASKED_TO_NOTIFY = 1;
    private static final int PICKED_A_FILE = 2;
    private static final String ASKING = "asking";

    @Override
    protected void attachBaseContext(Context base) {
        // Every screen in the app is drawn in the chosen language. See Language.
        super.attachBaseContext(Language.wrap(base));
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);

        // First run may be arriving by QR rather than via the address screen.
        String scanned = SetupScreen.scanned(getIntent());
        if (!scanned.isEmpty()) Server.remember(this, scanned);
        rereadServer();

        root = new FrameLayout(this);
        root.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        web = new WebView(this);
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setSupportZoom(false);
        s.setBuiltInZoomControls(false);
        s.setMediaPlaybackRequiresUserGesture(true);
        s.setCacheMode(WebSettings.LOAD_DEFAULT);

        // What the page can ask of the app: version, change server, close.
        // See PageBridge below.
        web.addJavascriptInterface(new PageBridge(), "LiwanApp");

        // First-party cookies keep the login; third-party cookies stay off.
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);

        web.setWebChromeClient(new WebChromeClient() {
            // Lets an <input type="file"> on the page pick a file.
            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback,
                                             FileChooserParams params) {
                // Answer a request the page has given up on before taking this one.
                if (waitingForFile != null) waitingForFile.onReceiveValue(null);
                waitingForFile = callback;
                try {
                    startActivityForResult(params.createIntent(), PICKED_A_FILE);
                    return true;
                } catch (Exception e) {
                    // Nothing on the phone can pick a file.
                    waitingForFile = null;
                    return false;
                }
            }
        });

        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
                String to = req.getUrl().getHost();
                if (host.equals(to)) return false;   // it is the server's own host. stay connected.
                // Anything else is somebody else's website, or a telephone link.
                try { startActivity(new Intent(Intent.ACTION_VIEW, req.getUrl())); }
                catch (Exception ignored) { }
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap icon) {
                offline.setVisibility(View.GONE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                loaded = true;
                handOverToken();
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError error) {
                // Only the page failing matters — a missing image or a blocked
                // sub-request should not replace the app with an error.
                if (req.isForMainFrame()) offline.setVisibility(View.VISIBLE);
            }
        });

        offline = new OfflineNotice(this);
        offline.setVisibility(View.GONE);

        root.addView(web, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        root.addView(offline, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);

        if (state != null) web.restoreState(state);   // keeps it through screen rotations.
        else if (Server.known(this)) web.loadUrl(opening(getIntent()));
        if (!Server.known(this) || state != null && state.getBoolean(ASKING)) askWhichServer();

        askToNotify();
        fetchToken();
    }

    /** Picks up the remembered server as the home page and allowed host. */
    private void rereadServer() {
        home = Server.base(this);     // "" when there is no server chosen yet
        host = Server.host(this);     // "" too
    }

    /** Shows the address screen, filled in with the remembered server. */
    private void askWhichServer() {
        if (setup == null) {
            setup = new SetupScreen(this, this::connectTo);
            root.addView(setup, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        setup.showing(Server.base(this));   // default to the last site if there is one.
        setup.setVisibility(View.VISIBLE);
        setup.bringToFront();

        // Get the camera ready in advance.
        setup.warmUpScanner();
    }

    /** Somebody has given us an address. Remember it, and forget whatever the
     *  last place gave us — cookies and cached pages belong to the old server. */
    private void connectTo(String raw) {
        Server.remember(this, raw);
        rereadServer();
        if (setup != null) setup.setVisibility(View.GONE);
        offline.setVisibility(View.GONE);

        CookieManager.getInstance().removeAllCookies(null);
        web.clearCache(true);
        web.loadUrl(home);
    }

    /** Which page a launch should open. Everything falls back to home unless it
     *  is an https address on the server's own host. */
    private String opening(Intent intent) {
        String asked = intent == null ? null : intent.getStringExtra(EXTRA_URL);
        if (asked == null || asked.isEmpty()) return home;
        if (asked.startsWith("/")) asked = "https://" + host + asked;
        return asked.startsWith("https://") && host.equals(Uri.parse(asked).getHost()) ? asked : home;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        String scanned = SetupScreen.scanned(intent);
        if (!scanned.isEmpty()) { connectTo(scanned); return; }
        String to = opening(intent);
        if (!home.equals(to)) web.loadUrl(to);   // do not disturb a page which is already there
    }

    private void askToNotify() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{ Manifest.permission.POST_NOTIFICATIONS }, ASKED_TO_NOTIFY);
        }
    }

    /** The token is what lets the office send this phone notifications.
     *  Without Google's services they simply do not arrive, and the app is
     *  otherwise unaffected. */
    private void fetchToken() {
        try {
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(task -> {
                        if (!task.isSuccessful() || task.getResult() == null) return;
                        getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                                .putString(TOKEN_KEY, task.getResult()).apply();
                        handOverToken();
                    });
        } catch (Exception ignored) { /* No Firebase on this phone. */ }
    }

    /** Offer the token to the page. Called from two places because there is no
     *  guarantee about which finishes first: the page loading, or the token
     *  arriving. */
    private void handOverToken() {
        if (!loaded) return;
        String token = getSharedPreferences(PREFS, MODE_PRIVATE).getString(TOKEN_KEY, "");
        if (token.isEmpty()) return;
        String esc = token.replace("\\", "\\\\").replace("'", "\\'");
        String script = "window.liwanDeviceToken && window.liwanDeviceToken('" + esc + "')";
        runOnUiThread(() -> web.evaluateJavascript(script, null));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != PICKED_A_FILE) { super.onActivityResult(requestCode, resultCode, data); return; }
        if (waitingForFile == null) return;
        Uri[] picked = resultCode == RESULT_OK
                ? WebChromeClient.FileChooserParams.parseResult(resultCode, data)
                : null;
        waitingForFile.onReceiveValue(picked);
        waitingForFile = null;
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        web.saveState(out);
        // A redrawn screen (rotation, language switch) keeps the address screen up.
        out.putBoolean(ASKING, setup != null && setup.getVisibility() == View.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        // Go back through the page history before leaving the app.
        if (web.canGoBack()) web.goBack(); else super.onBackPressed();
    }

    /** Interface between the page and the app, exposed as "LiwanApp":
     *
     *  {@code version()} returns the app's version name, or "" if unknown.
     *  {@code changeServer()} opens the address screen.
     *  {@code close()} closes the app and removes its task. */
    public class PageBridge {
        @JavascriptInterface
        public String version() {
            try { return getPackageManager().getPackageInfo(getPackageName(), 0).versionName; }
            catch (Exception e) { return ""; }
        }

        @JavascriptInterface
        public void changeServer() {
            runOnUiThread(MainActivity.this::askWhichServer);
        }

        @JavascriptInterface
        public void close() {
            runOnUiThread(MainActivity.this::finishAndRemoveTask);
        }
    }

    /** Shown in place of the page when it cannot be loaded, with buttons to
     *  retry or to pick another server. */
    private class OfflineNotice extends FrameLayout {
        OfflineNotice(Activity a) {
            super(a);
            setBackgroundColor(a.getColor(R.color.page));
            setClickable(true);   // swallows touches so the page underneath cannot be acted on

            LinearLayout box = new LinearLayout(a);
            box.setOrientation(LinearLayout.VERTICAL);
            box.setGravity(Gravity.CENTER);
            box.setPadding(64, 0, 64, 0);

            TextView msg = new TextView(a);
            msg.setText("لا يوجد اتصال بالإنترنت\nNo internet connection");
            msg.setTextSize(17);
            msg.setTextColor(0xFF334155);
            msg.setGravity(Gravity.CENTER);
            box.addView(msg);

            Button retry = new Button(a);
            retry.setText("جرّب تاني · Try again");
            retry.setOnClickListener(v -> { offline.setVisibility(View.GONE); web.loadUrl(home); });

            // Changing the server is offered right here, not behind a menu.
            Button change = new Button(a);
            change.setText("غيّر السيرفر · Change server");
            change.setOnClickListener(v -> { offline.setVisibility(View.GONE); askWhichServer(); });

            LinearLayout.LayoutParams gap = new LinearLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            gap.topMargin = 16;
            box.addView(change, gap);

            LinearLayout.LayoutParams top = new LinearLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            top.topMargin = 48;
            box.addView(retry, top);

            addView(box, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
    }
}
