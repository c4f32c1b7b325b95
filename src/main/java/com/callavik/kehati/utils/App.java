/*
 * Application subclass that owns process-wide setup and the app's reader settings.
 * attachBaseContext wraps the base context with the LocaleManager's locale before anything else
 * runs, and onConfigurationChanged applies that locale again. onCreate publishes the static
 * instance and, once per process, installs Joda-Time's zone data and a time zone change receiver.
 * The remaining methods read the default SharedPreferences through that instance and turn stored
 * strings into the enums below, or turn enum values into preference keys, display labels and font
 * file names. Until onCreate has run, getPreferences returns null, and most getters then return
 * their built-in defaults.
 */
package com.callavik.kehati.utils;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.preference.PreferenceManager;
import android.webkit.JavascriptInterface;

import net.danlew.android.joda.TimeZoneChangedReceiver;
import net.danlew.android.joda.ResourceZoneInfoProvider;
import app.core.time.zone.ZoneInfoState;
import app.database.LocaleManager;

import com.callavik.kehati.R;

import java.io.IOException;
import java.util.Locale;

import org.joda.time.DateTimeZone;

public class App extends Application {

    /**
     * Created in attachBaseContext and used again in onConfigurationChanged. It is static, so
     * later code reaches it without holding the App object.
     */
    public static LocaleManager localeHelper;

    /**
     * Set in onCreate and read by getPreferences. It stays null until then, so settings read
     * earlier fall back to defaults.
     */
    public static App instance;

    /**
     * Exposed to WebView JavaScript. It reflects the chosen text language, not the device locale
     * that isHebrew checks.
     */
    @JavascriptInterface
    public boolean isTextHebrew(){
        return getTextLanguage() == Language.HEBREW;
    }

    /**
     * Returns the default preferences of the static instance rather than of this object. It
     * returns null before onCreate, and every caller that checks for null uses its default in that
     * case.
     */
    public SharedPreferences getPreferences() {
        if (instance != null) {
            return PreferenceManager
                    .getDefaultSharedPreferences(instance);
        }
        return null;
    }

    /**
     * Exposed to WebView JavaScript. On Android N and later the first entry of the configuration's
     * locale list is used; older versions only have the single config.locale.
     */
    @JavascriptInterface
    public boolean isHebrew() {
        Configuration config = getResources().getConfiguration();
        Locale current;
        if (LocaleManager.isAtLeastApi(Build.VERSION_CODES.N)) {
            current = config.getLocales().get(0);
        } else {
            current = config.locale;
        }
        // Both codes are tested because Java's Locale has long reported Hebrew as the legacy "iw"
        // as well as "he".
        return current.getLanguage().equals("iw") || current.getLanguage().equals("he");
    }

    /**
     * The preference is stored as a string holding the enum's index. For example, "1" gives
     * Language.values()[1] = ENGLISH. A missing key reads as "0" (HEBREW), and with no preferences
     * the index is 0.
     */
    public Language getTextLanguage() {
        Language lang = Language.HEBREW;
        SharedPreferences prefs = getPreferences();
        int lang_num = prefs != null ? Integer.parseInt(prefs.getString(getString(R.string.text_lang_key), "" + Language.HEBREW.code)) : 0;
        try {
            lang = Language.values()[lang_num];
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return lang;
    }


    /**
     * Stored as the string resource keys handled by getBartenuraModeKey and parseBartenuraMode.
     */
    public enum BartenuraMode {
        NO,
        BEFORE_K,
        AFTER_K
    }

    /**
     * code matches each constant's ordinal, so getTextLanguage can use the stored number directly
     * as an index into values().
     */
    public enum Language {
        HEBREW(0),
        ENGLISH(1);

        public final int code;

        Language(int code) {
            this.code = code;
        }
    }

    public enum FontType {
        TIMES,
        GUTTMAN,
        NARKIS,
        ALEF,
        KETER,
        FRANK;
    }

    /**
     * splitValue numbers the modes in declaration order. getPercent turns that number into the
     * share of the screen.
     */
    public enum SplitMode{
        NO(0),
        _30(1),
        _40(2),
        _50(3),
        _60(4);

        public final int splitValue;

        SplitMode(int splitVal){
            splitValue = splitVal;
        }

        /**
         * For example, _40 has splitValue 2, which maps to 40. NO, and any value outside 0 to 4,
         * give 0.
         */
        public int getPercent(){
            switch (splitValue){
                case 0: return 0;
                case 1: return 30;
                case 2: return 40;
                case 3: return 50;
                case 4: return 60;
            }
            return 0;
        }

    }

    /**
     * A null mode passes every check and gets the "after" label, which is the same default
     * parseBartenuraMode uses.
     */
    public String getBartenuraModeText(BartenuraMode mode) {
        if (mode == BartenuraMode.NO) {
            return getString(R.string.show_bartenura_no);
        } else if (mode == BartenuraMode.BEFORE_K) {
            return getString(R.string.show_bartenura_before);
        } else if (mode == BartenuraMode.AFTER_K) {
            return getString(R.string.show_bartenura_after);
        }
        return getString(R.string.show_bartenura_after);
    }

    public String getBartenuraModeKey(BartenuraMode mode) {
        if (mode == BartenuraMode.NO) {
            return getString(R.string.show_bartenura_no_key);
        } else if (mode == BartenuraMode.BEFORE_K) {
            return getString(R.string.show_bartenura_before_key);
        } else if (mode == BartenuraMode.AFTER_K) {
            return getString(R.string.show_bartenura_after_key);
        }
        return getString(R.string.show_bartenura_after);

    }

    /**
     * Compares the stored string with each resource key. Any unrecognised string becomes AFTER_K,
     * matching the default in getBartenuraMode.
     */
    public BartenuraMode parseBartenuraMode(String code) {
        if (code.equals(getString(R.string.show_bartenura_no_key))) {
            return BartenuraMode.NO;
        } else if (code.equals(getString(R.string.show_bartenura_before_key))) {
            return BartenuraMode.BEFORE_K;
        } else if (code.equals(getString(R.string.show_bartenura_after_key))) {
            return BartenuraMode.AFTER_K;
        }
        return BartenuraMode.AFTER_K;
    }

    /**
     * The reverse of getSplitModeKey. Any string that matches none of the five keys becomes NO.
     */
    public SplitMode parseSplitMode(String mode){
        if(mode.equals(getString(R.string.split_no_key))){
            return SplitMode.NO;
        } else if(mode.equals(getString(R.string.split_30_key))){
            return SplitMode._30;
        } else if(mode.equals(getString(R.string.split_40_key))){
            return SplitMode._40;
        } else if(mode.equals(getString(R.string.split_50_key))){
            return SplitMode._50;
        } else if(mode.equals(getString(R.string.split_60_key))){
            return SplitMode._60;
        }
        return SplitMode.NO;
    }


    /**
     * A null mode passes every check and gets the "no split" key.
     */
    public String getSplitModeKey(SplitMode mode){
        if(mode == SplitMode.NO){
            return getString(R.string.split_no_key);
        } else if(mode == SplitMode._30){
            return getString(R.string.split_30_key);
        } else if(mode == SplitMode._40){
            return getString(R.string.split_40_key);
        } else if(mode == SplitMode._50){
            return getString(R.string.split_50_key);
        } else if(mode == SplitMode._60){
            return getString(R.string.split_60_key);
        }
        return getString(R.string.split_no_key);
    }

    public String getSplitModeText(SplitMode mode){
        if(mode == SplitMode.NO){
            return getString(R.string.split_no);
        } else if(mode == SplitMode._30){
            return getString(R.string.split_30);
        } else if(mode == SplitMode._40){
            return getString(R.string.split_40);
        } else if(mode == SplitMode._50){
            return getString(R.string.split_50);
        } else if(mode == SplitMode._60){
            return getString(R.string.split_60);
        }
        return getString(R.string.split_no);
    }




    public boolean flag = false;

    public void setFlag(boolean flag){
        this.flag = flag;
    }

    public Context getAppContext() {
        return getApplicationContext();
    }


    /**
     * Runs before onCreate. The base context is wrapped with the manager's locale before it
     * reaches super, so resources resolved later through this Application use that locale.
     */
    @Override
    public void attachBaseContext(Context base) {
        localeHelper = new LocaleManager(base);

        super.attachBaseContext(localeHelper.applyLocale(base));

    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set right after super.onCreate so getPreferences and every settings getter work from
        // this point on.
        instance = this;
        // Time zone data is set up only once per process
        if (!ZoneInfoState.initialized) {
            ZoneInfoState.initialized = true;
            try {
                // Points Joda-Time at zone data loaded from the app's resources. An IOException
                // here is fatal and ends startup with a RuntimeException.
                DateTimeZone.setProvider(new ResourceZoneInfoProvider(this));
            } catch (IOException e) {
                throw new RuntimeException(
                        "Could not read ZoneInfoMap. You are probably using Proguard wrong.", e);
            }

            // Registered on the application context for the whole process, so Joda-Time's receiver
            // is notified when the system time zone changes.
            getApplicationContext().registerReceiver(new TimeZoneChangedReceiver(), new IntentFilter(
                    Intent.ACTION_TIMEZONE_CHANGED));
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A system configuration change can replace the locale in the app's resources, so the
        // manager's locale is applied to this context again.
        localeHelper.applyLocale(this);
    }


    public boolean isMishnaSdura() {
        boolean sdura = false;
        try {
            SharedPreferences prefs = getPreferences();
            // If the key is absent this reads true; with no preferences it is false.
            sdura = prefs != null && prefs.getBoolean(getString(R.string.mishna_sdura_key), true);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return sdura;
    }


    /**
     * The stored string must equal an enum constant's name exactly. Any other value makes valueOf
     * throw IllegalArgumentException, which is caught, so the default GUTTMAN is kept. For
     * example, "keter" in lower case gives GUTTMAN.
     */
    public FontType getFontType() {
        FontType font_type = FontType.GUTTMAN;
        try {
            SharedPreferences prefs = getPreferences();
            if (prefs != null)
                font_type = FontType.valueOf(prefs.getString(getString(R.string.font_key), FontType.GUTTMAN.name()));
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return font_type;
    }

    /**
     * The stored value is a resource key, not an enum name. An absent key reads as the "after"
     * key, which gives AFTER_K.
     */
    public BartenuraMode getBartenuraMode() {
        BartenuraMode bartenura = BartenuraMode.AFTER_K;
        try {
            SharedPreferences prefs = getPreferences();
            if (prefs != null)
                bartenura = parseBartenuraMode(prefs.getString(getString(R.string.showbartenura_key), getString(R.string.show_bartenura_after_key)));
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return bartenura;
    }

    /**
     * An absent key reads as the "no split" key, giving NO, and any unknown value also gives NO.
     */
    public SplitMode getSplitMode(){
        SplitMode splitMode = SplitMode.NO;
        try{
            SharedPreferences prefs = getPreferences();
            // The preference key resource here is split_screen_key1, so keys must stay consistent
            // wherever this setting is written.
            if(prefs != null) splitMode = parseSplitMode(prefs.getString(getString(R.string.split_screen_key1), getString(R.string.split_no_key)));
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return splitMode;
    }


    /**
     * The size is stored as an int, not a string, and is 18 when the key is absent or there are no
     * preferences.
     */
    public int getFontSize() {
        int size = 18;
        try {
            SharedPreferences prefs = getPreferences();
            if (prefs != null)
                size = prefs.getInt(getString(R.string.font_size_key1), 18);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return size;
    }
    public boolean isNightMode() {
       boolean isNight = false;
        try {
            SharedPreferences prefs = getPreferences();
            if (prefs != null)
                isNight = prefs.getBoolean(getString(R.string.night_mode_key), false);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
      return isNight;
    }

    public boolean isBigFont() {
        boolean bigFont = false;
        try {
            SharedPreferences prefs = getPreferences();
            if (prefs != null)
                bigFont = prefs.getBoolean(getString(R.string.big_font_key), false);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return bigFont;
    }

    public boolean isPortrait(){
        boolean isPortrait = false;
        try{
            SharedPreferences prefs = getPreferences();
            if(prefs != null) isPortrait = prefs.getBoolean(getString(R.string.portrait_key), false);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return isPortrait;
    }

    public boolean isHidePlayer() {
        boolean hide = false;
        try {
            SharedPreferences prefs = getPreferences();
            hide = prefs.getBoolean(getString(R.string.hide_player_key), false);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return  hide;
    }

    public boolean isHideIcons(){
        boolean hide = false;
        try {
            SharedPreferences prefs = getPreferences();
            hide = prefs.getBoolean(getString(R.string.hide_icons_key), false);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return  hide;
    }

    /**
     * getPreferences is evaluated twice, but both calls return the same default preferences. The
     * result is true when the key is absent and false before onCreate.
     */
    public boolean isScreenOn(){
        return getPreferences() !=null && getPreferences().getBoolean(getString(R.string.screen_on_key), true);
    }
    /**
     * Unlike most getters, this one defaults to true even when there are no preferences.
     */
    public boolean isReadingAudio(){
        boolean isPlayer = true;
        try{
            SharedPreferences prefs = getPreferences();
            if(prefs != null)isPlayer = prefs.getBoolean(getString(R.string.reading_audio_key), true);
        } catch (IllegalArgumentException e){
            e.printStackTrace();
        }
        return isPlayer;
    };


    /**
     * Maps the current font setting to a font file name, where each file name comes from one of
     * the get...FontFile methods below. getFontType never returns null, so each case here returns
     * a name.
     */
    public String getFontFileName() {
        FontType type = getFontType();
        switch (type) {
            case TIMES:
                return getTimesFontFile();
            case GUTTMAN:
                return getGuttmanFontFile();
            case NARKIS:
                return getNarkisFontFile();
            case ALEF:
                return getAlefFontFile();
            case KETER:
                return getKeterFontFile();
            case FRANK:
                return getFrankFontFile();


        }
        return null;
    }

    public boolean getFlag(){
        return flag;
    }

    /**
     * These names are matched exactly, including spaces and case, so each must equal the font file
     * bundled with the app.
     */
    public String getTimesFontFile() {
        return "TIMES.ttf";
    }
    public String getGuttmanFontFile() {
        return "Guttman Keren-Normal.ttf";
    }
    public String getNarkisFontFile() {
        return "NRKIS.ttf";
    }
    public String getAlefFontFile() {
        return "Alef-Regular.ttf";
    }
    public String getKeterFontFile() {
        return "KeterYG-Medium.ttf";
    }
    public String getFrankFontFile() {
        return "frankruehlclm-medium-webfont.ttf";
    }

}
