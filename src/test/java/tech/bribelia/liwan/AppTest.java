/*
 * Drives MainActivity under Robolectric through each job a person does with the app, from
 * first-run setup to notifications, file upload, language and rotation. The helpers find views by
 * walking the decor view tree or by their exact text, so each test taps buttons by label as a user
 * would and never reaches into the activity's fields. `start` builds the activity up to resumed
 * and keeps its controller, which later `newIntent` and `recreate` calls act on. `startAt` stores
 * a server first, so the app opens the page instead of the address screen. WebView state is read
 * through Robolectric's ShadowWebView.
 */
package tech.bribelia.liwan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewFactory;
import android.webkit.WebViewFactoryProvider;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

/** The app's jobs, each from MainActivity's start as a person would use it. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * What Server.tidy makes of "shop.example.com": https is assumed and the path ends in /m/.
     * Most assertions compare loaded URLs against it.
     */
    private static final String HOME = "https://shop.example.com/m/";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Overwritten by every call to start, so newIntent and recreate always reach the most recently
     * started activity.
     */
    private ActivityController<MainActivity> controller;

    private MainActivity start(Intent intent) {
        // setup() runs the lifecycle through resume, so the first screen is laid out before the
        // test looks for views.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        shadowOf(controller.get()).clearNextStartedActivities();   // the ask to notify
        return controller.get();
    }

    private MainActivity startAt(String server) {
        // Saved before the activity is built, so MainActivity finds a known server and skips the
        // address screen.
        Server.remember(app, server);
        return start(new Intent(app, MainActivity.class));
    }

    /**
     * Depth-first search in child order that checks the view itself first; for example,
     * first(decor, EditText.class) returns the address field on the setup screen. Returns null
     * when nothing matches.
     */
    private static <T> T first(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = first(((ViewGroup) v).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    private static WebView page(Activity a) {
        return first(a.getWindow().getDecorView(), WebView.class);
    }

    private static ShadowWebView web(Activity a) {
        return shadowOf(page(a));
    }

    /** The shown views whose text is exactly this. */
    private static List<View> shown(Activity a, String text) {
        // findViewsWithText matches any TextView that contains the text, ignoring case, so a
        // search for HOME would also catch longer URLs. The removeIf keeps only exact matches.
        ArrayList<View> out = new ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(out, text, View.FIND_VIEWS_WITH_TEXT);
        out.removeIf(v -> !((TextView) v).getText().toString().equals(text));
        return out;
    }

    private static void tap(Activity a, String text) {
        // Taps the first exact match. If the text is not on screen, get(0) throws and the test
        // fails there.
        shown(a, text).get(0).performClick();
    }

    private static void connect(Activity a, String typed) {
        // Fills the first EditText, which is the address field, and then presses Connect. That
        // runs SetupScreen's listener: the text is tried as a setup code first, then tidied and
        // checked with looksRight.
        first(a.getWindow().getDecorView(), EditText.class).setText(typed);
        tap(a, a.getString(R.string.setup_connect));
    }

    private static boolean asking(Activity a) {
        // The setup screen counts as showing exactly when its title text is on screen.
        return !shown(a, a.getString(R.string.setup_title)).isEmpty();
    }

    /**
     * Only the URL and the main-frame flag vary. The tests use the flag to tell a page load from a
     * subresource load.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test
    public void firstRunAsksForTheServer() {
        MainActivity a = start(new Intent(app, MainActivity.class));
        assertTrue(asking(a));
        // Each text must appear exactly once, so a duplicated label or a missing one fails.
        for (int text : new int[]{ R.string.setup_why, R.string.setup_connect,
                R.string.setup_scan, R.string.setup_ask_the_office })
            assertEquals(1, shown(a, a.getString(text)).size());
        assertEquals(1, shown(a, "عربي · English").size());
        EditText field = first(a.getWindow().getDecorView(), EditText.class);
        assertEquals(a.getString(R.string.setup_hint), field.getHint().toString());
        assertEquals("", field.getText().toString());
        // No page is loaded until a server is known.
        assertNull(web(a).getLastLoadedUrl());
    }

    @Test
    public void typedAddressConnectsAndWrongOneChangesNothing() {
        MainActivity a = start(new Intent(app, MainActivity.class));
        connect(a, "http://shop.example.com");
        assertEquals(1, shown(a, a.getString(R.string.setup_wrong)).size());
        assertFalse(Server.known(a));

        // A cookie for another site is set first. The assertions below show that connecting drops
        // old cookies and clears the WebView cache.
        CookieManager.getInstance().setCookie("https://old.example.org", "session=1");
        // Surrounding spaces are trimmed and https is assumed, which gives HOME.
        connect(a, " shop.example.com ");
        assertEquals(HOME, Server.base(a));
        assertEquals(HOME, web(a).getLastLoadedUrl());
        assertFalse(asking(a));
        assertNull(CookieManager.getInstance().getCookie("https://old.example.org"));
        assertTrue(web(a).wasClearCacheCalled());
    }

    @Test
    public void setupCodeConnectsAndBadCodeIsWrong() {
        MainActivity a = start(new Intent(app, MainActivity.class));
        // SetupCode.address refuses the text, so the listener falls back to treating "LW-1234" as
        // an address, and that fails looksRight.
        connect(a, "LW-1234");   // 1 is not base32
        assertEquals(1, shown(a, a.getString(R.string.setup_wrong)).size());
        assertFalse(Server.known(a));

        // Per RulesTest, this code stands for the same address as SHOP, which tidies to HOME.
        connect(a, "LW-ONUG64BOMV4GC3LQNRSS4Y3PNU");
        assertEquals(HOME, Server.base(a));
        assertEquals(HOME, web(a).getLastLoadedUrl());
    }

    @Test
    public void qrLinkConnectsAtLaunchAndWhileOpen() {
        // The QR link arrives as the launch intent, and its url parameter is tidied like typed
        // text.
        Intent qr = new Intent(Intent.ACTION_VIEW, Uri.parse("liwan://connect?url=shop.example.com"));
        MainActivity a = start(qr);
        assertEquals(HOME, Server.base(a));
        assertEquals(HOME, web(a).getLastLoadedUrl());
        assertFalse(asking(a));

        // Delivered to the already-running activity. The percent-encoded https address is decoded
        // from the query before it is tidied.
        controller.newIntent(new Intent(Intent.ACTION_VIEW,
                Uri.parse("liwan://connect?url=https%3A%2F%2Fother.example.org")));
        assertEquals("https://other.example.org/m/", Server.base(a));
        assertEquals("https://other.example.org/m/", web(a).getLastLoadedUrl());
    }

    @Test
    public void scanShowsNoCameraWithoutACameraApp() {
        // Robolectric's package manager resolves no still-camera activity by default, so
        // warmUpScanner leaves camera null and the tap only shows setup_no_camera.
        MainActivity a = start(new Intent(app, MainActivity.class));
        tap(a, a.getString(R.string.setup_scan));
        assertEquals(1, shown(a, a.getString(R.string.setup_no_camera)).size());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void scanOpensTheCamera() {
        // A fake camera activity is registered before the activity starts, because the lookup
        // happens ahead of the tap.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA), camera);
        MainActivity a = start(new Intent(app, MainActivity.class));
        tap(a, a.getString(R.string.setup_scan));
        assertEquals(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA,
                shadowOf(a).getNextStartedActivity().getAction());
        assertTrue(shown(a, a.getString(R.string.setup_no_camera)).isEmpty());
    }

    @Test
    public void laterLaunchOpensTheRememberedServerOrTheNotificationsPage() {
        assertEquals(HOME, web(startAt(HOME)).getLastLoadedUrl());
        assertFalse(asking(controller.get()));

        // Each row pairs a tapped notification URL with the expected load. A relative path
        // resolves against the server's origin, not /m/. A same-server absolute URL is kept.
        // Another host, or http in place of https, falls back to HOME.
        String[][] asked = {
                { "/jobs/7", "https://shop.example.com/jobs/7" },
                { "https://shop.example.com/jobs/8", "https://shop.example.com/jobs/8" },
                { "https://elsewhere.example.org/jobs/8", HOME },
                { "http://shop.example.com/jobs/8", HOME },
        };
        for (String[] c : asked) {
            Intent tapped = new Intent(app, MainActivity.class).putExtra(MainActivity.EXTRA_URL, c[0]);
            // c[0] is the failure message, so a failing row names itself.
            assertEquals(c[0], c[1], web(start(tapped)).getLastLoadedUrl());
        }
        // A notification tapped while the app is open arrives through newIntent, and its path
        // still resolves against the server.
        controller.newIntent(new Intent().putExtra(MainActivity.EXTRA_URL, "/jobs/9"));
        assertEquals("https://shop.example.com/jobs/9", web(controller.get()).getLastLoadedUrl());
    }

    @Test
    public void linksOffTheServerGoToThePhone() {
        MainActivity a = startAt(HOME);
        WebViewClient client = web(a).getWebViewClient();
        // A link on the server returns false, which lets the WebView load it itself, and no
        // outside activity starts.
        assertFalse(client.shouldOverrideUrlLoading(page(a), request("https://shop.example.com/x", true)));
        assertNull(shadowOf(a).getNextStartedActivity());

        // Another host and a non-web scheme both return true and are handed to the phone as
        // ACTION_VIEW with the exact URL.
        for (String away : new String[]{ "https://maps.example.org/", "tel:+201000000000" }) {
            assertTrue(client.shouldOverrideUrlLoading(page(a), request(away, true)));
            Intent sent = shadowOf(a).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, sent.getAction());
            assertEquals(away, sent.getDataString());
        }
    }

    @Test
    public void offlineNoticeRetriesOrChangesServer() {
        MainActivity a = startAt(HOME);
        WebViewClient client = web(a).getWebViewClient();
        // A failed subresource (mainFrame false) must not bring up the offline notice.
        client.onReceivedError(page(a), request("https://shop.example.com/logo.png", false), null);
        assertTrue(shown(a, "جرّب تاني · Try again").isEmpty());

        client.onReceivedError(page(a), request(HOME + "jobs", true), null);
        // Makes HOME + "jobs" the last load. After Try again, the last load is HOME, and the
        // notice is gone.
        page(a).loadUrl(HOME + "jobs");
        tap(a, "جرّب تاني · Try again");
        assertEquals(HOME, web(a).getLastLoadedUrl());
        assertTrue(shown(a, "جرّب تاني · Try again").isEmpty());

        client.onReceivedError(page(a), request(HOME, true), null);
        tap(a, "غيّر السيرفر · Change server");
        assertTrue(asking(a));
        // The field shows HOME, the current server. An EditText is a TextView, so shown finds it.
        assertEquals(1, shown(a, HOME).size());   // the field, filled in
    }

    @Test
    public void pageBridgeGivesVersionChangesServerAndCloses() {
        MainActivity a = startAt(HOME);
        // The bridge is registered on the page under the name "LiwanApp".
        MainActivity.PageBridge bridge = (MainActivity.PageBridge) web(a).getJavascriptInterface("LiwanApp");
        assertEquals("1.0", bridge.version());
        bridge.changeServer();
        assertTrue(asking(a));
        bridge.close();
        assertTrue(a.isFinishing());
    }

    /** The phone's WebView part: reading the picked file out of the picker's answer. */
    private static void webViewReadsPickedFiles() throws Exception {
        // Replaces WebViewFactory's static provider by reflection. Every provider call returns the
        // statics proxy, and every statics call returns the picked Intent's data as a one-element
        // array, or null when args[1], the result Intent, is null. That lets
        // FileChooserParams.parseResult work without a real WebView.
        Object statics = Proxy.newProxyInstance(AppTest.class.getClassLoader(),
                new Class<?>[]{ WebViewFactoryProvider.Statics.class }, (p, m, args) ->
                        args[1] == null ? null : new Uri[]{ ((Intent) args[1]).getData() });
        Object provider = Proxy.newProxyInstance(AppTest.class.getClassLoader(),
                new Class<?>[]{ WebViewFactoryProvider.class }, (p, m, args) -> statics);
        Field instance = WebViewFactory.class.getDeclaredField("sProviderInstance");
        instance.setAccessible(true);
        instance.set(null, provider);
    }

    @Test
    public void fileUploadAnswersPickedCancelledAndAbandoned() throws Exception {
        // Must run before any picker result is parsed.
        webViewReadsPickedFiles();
        MainActivity a = startAt(HOME);
        WebChromeClient chrome = web(a).getWebChromeClient();
        List<Uri[]> answers = new ArrayList<>();
        ValueCallback<Uri[]> page = answers::add;
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{ "*/*" }; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
        };
        ShadowActivity shadow = shadowOf(a);

        assertTrue(chrome.onShowFileChooser(page(a), page, params));
        // A second chooser opens while the first is still waiting. The first page callback is
        // answered with null, and only the second stays open.
        assertTrue(chrome.onShowFileChooser(page(a), page, params));
        assertEquals(1, answers.size());
        assertNull(answers.get(0));   // the abandoned one

        Uri file = Uri.parse("content://files/1");
        // An OK result carrying a file answers the open callback with that one Uri.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(file));
        assertArrayEquals(new Uri[]{ file }, answers.get(1));

        chrome.onShowFileChooser(page(a), page, params);
        // A cancel with no result Intent answers null.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        assertNull(answers.get(2));
    }

    @Test
    public void deviceTokenGoesToThePageOnceLoaded() {
        // The token arrives before the activity exists. Its quote character tests escaping.
        Robolectric.buildService(LiwanMessages.class).create().get().onNewToken("tok'1");
        MainActivity a = startAt(HOME);
        // Nothing is sent to the page until it has finished loading.
        assertNull(web(a).getLastEvaluatedJavascript());
        web(a).getWebViewClient().onPageFinished(page(a), HOME);
        // The quote is backslash-escaped inside the JavaScript string. The leading
        // window.liwanDeviceToken && check keeps a page without that function from throwing.
        assertEquals("window.liwanDeviceToken && window.liwanDeviceToken('tok\\'1')",
                web(a).getLastEvaluatedJavascript());
    }

    @Test
    @Config(qualifiers = "ar")
    public void firstRunFollowsThePhonesArabicAndTheSwitchFlipsIt() {
        MainActivity a = start(new Intent(app, MainActivity.class));
        // A literal rather than a resource lookup, so the check covers the translated title
        // itself.
        assertEquals(1, shown(a, "اتصل بمكتبك").size());
        assertEquals(View.LAYOUT_DIRECTION_RTL, a.getWindow().getDecorView().getLayoutDirection());

        tap(a, "عربي · English");
        // Idling the main looper lets the switch's queued work run. The activity is then read
        // again from the controller.
        shadowOf(Looper.getMainLooper()).idle();
        a = controller.get();
        assertEquals("en", Language.current(a));
        assertEquals(1, shown(a, "Connect to your office").size());
        assertEquals(View.LAYOUT_DIRECTION_LTR, a.getWindow().getDecorView().getLayoutDirection());

        connect(a, "shop.example.com");
        ((MainActivity.PageBridge) web(a).getJavascriptInterface("LiwanApp")).changeServer();
        tap(a, "عربي · English");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(asking(controller.get()));   // redrawn, the switch's own screen stays up
    }

    @Test
    public void backWalksHistoryRotationKeepsThePageAndNotifyIsAskedOnce() {
        MainActivity a = startAt(HOME);
        // The notification permission is asked for on launch while it is not granted.
        assertArrayEquals(new String[]{ Manifest.permission.POST_NOTIFICATIONS },
                shadowOf(a).getLastRequestedPermission().requestedPermissions);
        // Two history entries; HOME + "jobs" is the current one.
        web(a).pushEntryToHistory(HOME);
        web(a).pushEntryToHistory(HOME + "jobs");

        // Stands in for a rotation: the activity is rebuilt, and the page must come back at the
        // same URL.
        controller.recreate();
        a = controller.get();
        assertEquals(HOME + "jobs", page(a).getUrl());

        // Back first walks the WebView history. Once none is left, it finishes the activity.
        a.onBackPressed();
        assertEquals(HOME, page(a).getUrl());
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());

        // Once the permission is granted, a new launch does not ask again.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertNull(shadowOf(startAt(HOME)).getLastRequestedPermission());
    }
}
