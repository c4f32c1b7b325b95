/*
 * Reads the language setting from the default shared preferences and applies the matching locale
 * twice: as the JVM default and on the context's resources.
 */
package app.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.preference.PreferenceManager;

import com.callavik.kehati.R;

import java.util.Locale;

/**
 * Puts contexts into the app language chosen in the settings ("0" Hebrew, "1" English).
 */
public class LocaleManager
{
    public LocaleManager(Context context) {
    }

    /**
     * Sets the app language on the context's resources and returns the context.
     */
    public Context applyLocale(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing setting reads as "0", so Hebrew is the default. Any value other than "1" also
        // gives Hebrew.
        String language = prefs.getString(context.getString(R.string.app_lang_key), "0");
        // "iw" is the code that java.util.Locale uses for Hebrew.
        Locale locale = new Locale("1".equals(language) ? "en" : "iw");
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        // Copying the current configuration keeps all its other settings while only the locale
        // changes.
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        // Changes the resources in place; the returned context is the same object that was passed
        // in.
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        return context;
    }

    public static boolean isAtLeastApi(int version) {
        // True when the device's API level is version or newer.
        return Build.VERSION.SDK_INT >= version;
    }
}
