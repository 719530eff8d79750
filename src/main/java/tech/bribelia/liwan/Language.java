package tech.bribelia.liwan;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * The one Arabic / English switch for the whole app.
 *
 * The chosen language is kept here, and every screen of the app is re-drawn in
 * it (see {@link #wrap}). The layout direction follows the language as well.
 */
final class Language {
    private static final String CHOSEN = "app_language";

    private Language() {}

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(MainActivity.PREFS, Context.MODE_PRIVATE);
    }

    /** "ar" or "en". Remembers what was last picked, otherwise follows the
     *  phone's own language, and falls back to English. */
    static String current(Context c) {
        String saved = prefs(c).getString(CHOSEN, "");
        if (!saved.isEmpty()) return saved;
        String sys = Locale.getDefault().getLanguage();
        return sys.startsWith("ar") ? "ar" : "en";
    }

    /** Re-draw a screen in the chosen language. */
    static Context wrap(Context context) {
        String code = current(context);
        Locale locale = new Locale(code);
        Locale.setDefault(locale);

        Configuration cfg =
                new Configuration(context.getResources().getConfiguration());
        cfg.setLocale(locale);
        cfg.setLayoutDirection(locale);
        return context.createConfigurationContext(cfg);
    }

    /** Flip the language and redraw the screen that asked for it. */
    static void toggle(Activity activity) {
        String next = current(activity).equals("ar") ? "en" : "ar";
        prefs(activity).edit().putString(CHOSEN, next).apply();
        activity.recreate();
    }
}
