package tech.bribelia.liwan;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Locale;

/**
 * Setup codes: a server address written as base32 text behind an "LW-" tag,
 * so it can be typed in by hand instead of scanned.
 */
final class SetupCode {
    /** The tag that starts a setup code. */
    static final String PREFIX = "LW-";

    private SetupCode() {}

    private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";

    /**
     * The server address read off a setup code, or empty string when the code is no good to us.
     *
     * Forgiving about lower case, spaces, hyphens, and a missing hyphen after
     * the tag.
     */
    static String address(String typed) {
        if (typed == null) return "";
        String s = typed.trim().toUpperCase(Locale.ROOT).replace(" ", "");
        if (s.startsWith(PREFIX)) s = s.substring(PREFIX.length());
        else if (s.startsWith("LW")) s = s.substring(2);   // tag typed without the hyphen
        else return "";                                    // not a setup code.

        // Hyphens are for humans. The alphabet has none, so they mean nothing.
        s = s.replace("-", "");
        if (s.isEmpty()) return "";

        byte[] raw = decode(s);
        if (raw == null || raw.length == 0) return "";

        String host;
        try { host = new String(raw, "UTF-8"); } catch (UnsupportedEncodingException e) { return ""; }
        if (!host.matches("[A-Za-z0-9.:/_-]{3,120}")) return "";
        if (!host.contains(".")) return "";      // a bare name without a domain is refused.
        return "https://" + host;
    }

    /** Null, rather than getting it wrong quietly, when given anything outside
     *  the alphabet. */
    private static byte[] decode(String s) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int bits = 0, value = 0;
        for (int i = 0; i < s.length(); i++) {
            int idx = ALPHABET.indexOf(s.charAt(i));
            if (idx < 0) return null;
            value = (value << 5) | idx;
            bits += 5;
            if (bits >= 8) {
                out.write((value >> (bits -= 8)) & 0xFF);
            }
        }
        // Leftover bits are padding; they are ignored rather than treated as data.
        return out.toByteArray();
    }
}
