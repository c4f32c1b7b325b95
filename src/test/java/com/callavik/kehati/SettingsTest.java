/*
 * Robolectric tests that open the settings screen from the main screen's menu and change
 * preferences through the real preference fragment. They then go back and check the main screen's
 * page HTML, views and window. openSettings records the request and stops the main screen, and
 * show builds PreferencesActivity and returns its PrefFragment. back() replays Android's return
 * sequence: back press, settings destroyed, main restarted, result delivered, main resumed, and a
 * replacement main built if one was started. The static settings controller and Launcher.main are
 * shared by these helpers, so openSettings or show must run before click, choose or back.
 */
package com.callavik.kehati;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.recyclerview.widget.RecyclerView;

import com.callavik.kehati.utils.App;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** The settings screen, opened from the main screen's menu, and what its changes do there. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest
{
    /**
     * Controller of the settings screen that show() built last; back() and the language test
     * destroy it through this field.
     */
    static ActivityController<PreferencesActivity> settings;

    static SharedPreferences prefs() {
        // Tests seed this file before Launcher.start so that the values are in place when the main
        // screen launches.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Taps the menu's settings item and shows the screen it starts over the main screen. */
    static PrefFragment openSettings(MainActivity main) {
        MenuItem item = ((Toolbar) main.findViewById(R.id.app_toolbar)).getMenu().findItem(R.id.action_settings);
        assertTrue(main.onOptionsItemSelected(item));
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // back() later passes this same request code to onActivityResult, so the two values must
        // stay equal.
        assertEquals(0xF001, started.requestCode);
        // The main screen is stopped, as happens when another screen covers it, so back() can
        // restart it.
        Launcher.main.pause().stop();
        return show(started.intent);
    }

    static PrefFragment show(Intent intent) {
        settings = Robolectric.buildActivity(PreferencesActivity.class, intent).setup();
        Launcher.settle();
        return (PrefFragment) settings.get().getSupportFragmentManager().findFragmentById(R.id.pref_fragment);
    }

    /** Back from settings: Android restarts the main screen and hands it the result. */
    static MainActivity back() {
        settings.get().onBackPressed();
        settings.pause().stop().destroy();
        MainActivity main = Launcher.main.get();
        Launcher.main.restart();
        // A back press yields RESULT_CANCELED with no data, so this call passes exactly that.
        main.onActivityResult(0xF001, Activity.RESULT_CANCELED, null);
        Launcher.main.resume();
        Launcher.settle();
        // a change that set the App flag replaces the main screen by a new one
        Intent next = shadowOf(main).getNextStartedActivity();
        // A replacement screen is built only when the old one finished and started another;
        // otherwise the same instance is returned. Toggling night mode takes the first path.
        if (main.isFinishing() && next != null) {
            Launcher.main = Robolectric.buildActivity(MainActivity.class, next).setup();
            Launcher.settle();
        }
        return Launcher.main.get();
    }

    static <T extends Preference> T pref(PrefFragment f, String key) {
        // The generic return type lets callers assign the result to any Preference subtype without
        // a cast; a wrong subtype fails with ClassCastException at the caller.
        return f.findPreference(key);
    }

    static String summary(PrefFragment f, String key) {
        // Throws NullPointerException if the key is not on the screen or the preference has no
        // summary.
        return pref(f, key).getSummary().toString();
    }

    static void click(PrefFragment f, String key) {
        pref(f, key).performClick();
    }

    /** Opens a list preference's dialog and taps the row at the given place. */
    static void choose(PrefFragment f, String key, int row) {
        click(f, key);
        Launcher.settle();
        // The preference fragment adds its list dialog to the parent fragment manager under this
        // tag.
        DialogFragment dialog = (DialogFragment) f.getParentFragmentManager().findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG");
        ListView list = ((AlertDialog) dialog.getDialog()).getListView();
        // Passes a newly built row view with the row as both position and id, so the dialog's
        // listener picks that entry.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        Launcher.settle();
    }

    static SeekBar seekBar(PrefFragment f) {
        RecyclerView list = f.getListView();
        // Only rows currently laid out are searched, so the seek bar's row must be on screen or
        // the AssertionError is thrown.
        for (int i = 0; i < list.getChildCount(); i++) {
            SeekBar bar = list.getChildAt(i).findViewById(R.id.seekbar);
            if (bar != null) return bar;
        }
        throw new AssertionError("no seek bar");
    }

    static void drag(SeekBar bar, int to) {
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        // The start-touch and stop-touch callbacks wrap setProgress, so the preference's listener
        // handles the change as a finished user drag.
        listener.onStartTrackingTouch(bar);
        bar.setProgress(to);
        listener.onStopTrackingTouch(bar);
    }

    @Test
    public void theScreenOpensWithEveryPreferenceShowingItsCurrentValue() throws Exception {
        // chosen earlier: a 30 / 70 split, English text, size 24, night mode
        prefs().edit().putString("split_screen", "split_30").putString("text_lang", "1")
                .putInt("font_size", 24).putBoolean("night_mode", true).apply();
        PrefFragment f = openSettings(Launcher.start());
        // in the screen's order; check boxes show their state, lists their summary
        String shown = "";
        for (int i = 0; i < f.getPreferenceScreen().getPreferenceCount(); i++) {
            Preference p = f.getPreferenceScreen().getPreference(i);
            shown += (p instanceof CheckBoxPreference ? ((CheckBoxPreference) p).isChecked() : p.getSummary()) + ",";
        }
        // The stored "1" text language shows as אנגלית, and split_30 shows as "30 / 70".
        assertEquals("עברית,אנגלית,Guttman Keren-Normal,null,false,true,30 / 70,null,true,false,false,true,true,false,false,", shown);
        SeekBar bar = seekBar(f);
        assertEquals(24, bar.getProgress());
        assertEquals("24", ((TextView) ((View) bar.getParent()).findViewById(R.id.seekbar_summary)).getText().toString());
    }

    @Test
    public void theAppLanguageRelaunchesTheSettingsAndTheMainScreenInIt() throws Exception {
        PrefFragment f = openSettings(Launcher.start());
        choose(f, "app_lang", 1);
        // Choosing an app language finishes the settings screen and starts a relaunch. The test
        // shows that intent in a new settings screen, whose title and summary are now in English.
        assertTrue(settings.get().isFinishing());
        Intent relaunch = shadowOf(settings.get()).getNextStartedActivity();
        settings.pause().stop().destroy();
        f = show(relaunch);
        assertEquals("App language", pref(f, "app_lang").getTitle().toString());
        assertEquals("English", summary(f, "app_lang"));
        // Going back from the relaunched settings must give a main screen titled in English.
        assertTrue(back().titleView.getText().toString().startsWith("Berakhot 1, 1"));
    }

    @Test
    public void theTextLanguageSwitchesThePageToEnglish() throws Exception {
        choose(openSettings(Launcher.start()), "text_lang", 1);
        String html = Launcher.pageHtml(back());
        // After the text language changes, the page links eu.css and holds the English sample
        // text.
        assertTrue(html.contains("href=\"eu.css\"") && html.contains("Sample text of Berakhot"));
    }

    @Test
    public void fontSizeNightSplitAndShortCommentaryChangeThePage() throws Exception {
        PrefFragment f = openSettings(Launcher.start());
        choose(f, "font", 0);
        SeekBar bar = seekBar(f);
        // the seek bar keeps the size within 8 to 40
        drag(bar, 3);
        assertEquals(8, bar.getProgress());
        assertEquals(8, App.instance.getFontSize());
        drag(bar, 99);
        assertEquals(40, App.instance.getFontSize());
        click(f, "big_font");
        click(f, "night_mode");
        choose(f, "split_screen", 1);
        choose(f, "show_bartenura", 1);
        // The page assertions below check the font, big_font, night mode, split and
        // short-commentary choices made above.
        String html = Launcher.pageHtml(back());
        assertTrue(html.contains("href=\"nu.css\""));
        assertTrue(html.contains("android_asset/TIMES.ttf") && html.contains("font-size:80px"));
        assertTrue(html.contains(".upper {height: 30%;} .lower {height: 70%;}"));
        int shortCommentary = html.indexOf("רבי עובדיה מברטנורא");
        // With this choice, the "רבי עובדיה מברטנורא" text sits inside the lower div and before
        // "ביאור קהתי". By default it comes after it.
        assertTrue(html.indexOf("<div class=\"lower\">") < shortCommentary && shortCommentary < html.indexOf("ביאור קהתי"));
    }

    @Test
    public void mishnaSduraHideIconsAndHidePlayerChangeWhatTheScreenShows() throws Exception {
        PrefFragment f = openSettings(Launcher.start());
        click(f, "mishna_sdura");
        click(f, "hide_icons");
        click(f, "hide_player");
        MainActivity main = back();
        String html = Launcher.pageHtml(main);
        assertTrue(html.contains("<span class=\"b\">משנה א</span>"));
        assertFalse(html.contains("mishnaapp:///"));
        assertEquals(View.INVISIBLE, main.findViewById(R.id.player_fragment).getVisibility());
    }

    @Test
    public void portraitScreenOnAndReadingAudioTakeEffectOnTheNextScreen() throws Exception {
        MainActivity main = Launcher.start();
        int keepOn = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        // The keep-screen-on flag is set at the first launch; after it is unticked, the next
        // screen clears it.
        assertEquals(keepOn, main.getWindow().getAttributes().flags & keepOn);
        PrefFragment f = openSettings(main);
        click(f, "portrait");
        click(f, "screen_on");
        click(f, "reading_audio");
        main = back();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, main.getRequestedOrientation());
        assertEquals(0, main.getWindow().getAttributes().flags & keepOn);
        View player = main.findViewById(R.id.player_fragment);
        assertEquals(View.INVISIBLE, player.getVisibility());
        // With reading audio changed, the player is both invisible and collapsed to zero height.
        assertEquals(0, player.getLayoutParams().height);
    }

    @Test
    public void sendStatisticsTurnsCollectionOnAndOff() throws Exception {
        MainActivity main = Launcher.start();
        PrefFragment f = openSettings(main);
        click(f, "send_stats");
        // The first click turns collection on and the second turns it off; the value is read from
        // the stub's flag.
        assertTrue(FirebaseAnalytics.getInstance(main).collectionEnabled);
        click(f, "send_stats");
        assertFalse(FirebaseAnalytics.getInstance(main).collectionEnabled);
    }

    @Test
    public void returningRebuildsTheMainScreenAtTheSamePlaceWithTheNewValues() throws Exception {
        MainActivity main = Launcher.start();
        // The screen moves two pages back, and the rebuilt screen must open on that same mishna,
        // id 3.
        main.pager.setCurrentItem(main.pager.getCurrentItem() - 2);
        Launcher.settle();
        click(openSettings(main), "night_mode");
        MainActivity rebuilt = back();
        // Toggling night mode replaces the main screen with a new instance rather than updating
        // the old one.
        assertNotSame(main, rebuilt);
        assertEquals(3, rebuilt.getMishna().getId());
        assertTrue(rebuilt.titleView.getText().toString().startsWith("ברכות א, ג"));
        assertEquals(Color.WHITE, rebuilt.titleView.getCurrentTextColor());
        assertEquals(rebuilt.getColor(R.color.bookmark_marine_blue), ((ColorDrawable) rebuilt.titleView.getBackground()).getColor());
    }

    @Test
    public void unknownStoredValuesFallBackToTheDefaults() throws Exception {
        // These stored values match no list entry, so the page must use the defaults: no split,
        // the default font, and Kehati's explanation before the short commentary.
        prefs().edit().putString("split_screen", "split_99").putString("font", "OTHER")
                .putString("show_bartenura", "other").apply();
        MainActivity main = Launcher.start();
        String html = Launcher.pageHtml(main);
        assertFalse(html.contains("class=\"upper\""));
        assertTrue(html.contains("android_asset/Guttman Keren-Normal.ttf"));
        assertTrue(html.indexOf("ביאור קהתי") < html.indexOf("רבי עובדיה מברטנורא"));
        PrefFragment f = openSettings(main);
        // The settings summaries also show the defaults, not the unknown stored values.
        assertEquals("ללא פיצול", summary(f, "split_screen"));
        assertEquals("Guttman Keren-Normal", summary(f, "font"));
    }
}
