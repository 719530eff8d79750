package tech.bribelia.liwan;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * The server this phone is attached to.
 *
 * The address is a setting kept on the phone, set by typing it in or by
 * scanning a QR such as liwan://connect?url=...
 */
final class Server {
    private static final String REMEMBERED = "server_url";

    private Server() {}

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(MainActivity.PREFS, Context.MODE_PRIVATE);
    }

    /** Where the app opens. Empty means no server has been chosen yet. */
    static String base(Context c) {
        return prefs(c).getString(REMEMBERED, "");
    }

    static boolean known(Context c) {
        return !base(c).isEmpty();
    }

    /** Stores the address, tidied, replacing any earlier one. */
    static void remember(Context c, String url) {
        prefs(c).edit().putString(REMEMBERED, tidy(url)).apply();
    }

    /** Drops the remembered address. */
    static void forget(Context c) {
        prefs(c).edit().remove(REMEMBERED).apply();
    }

    /** Returns the hostname within the remembered one. */
    static String host(Context c) {
        String h = Uri.parse(base(c)).getHost();
        return h == null ? "" : h;
    }

    /** Normalizes a typed address: https is assumed when no scheme is given,
     *  and the address always ends in /m/. */
    static String tidy(String typed) {
        String u = typed == null ? "" : typed.trim();
        if (u.isEmpty()) return "";
        if (!u.contains("://")) u = "https://" + u;     // no scheme given: assume https.
        while (u.endsWith("/")) u = u.substring(0, u.length() - 1);
        if (!u.endsWith("/m")) u = u + "/m";
        return u + "/";
    }

    /** Tests whether an address is acceptable as a server — a plausibility
     *  check, not a security check. */
    static boolean looksRight(String u) {
        if (u == null || !u.startsWith("https://")) return false;
        String host = Uri.parse(u).getHost();
        return host != null && host.contains(".") && !host.endsWith(".");
    }

    /** Extract server address from a liwan://connect?url=... QR or empty. */
    static String fromScan(Uri uri) {
        if (uri == null || !"liwan".equals(uri.getScheme())) return "";
        if (!"connect".equals(uri.getHost())) return "";
        String u = tidy(uri.getQueryParameter("url"));
        return looksRight(u) ? u : "";
    }
}
