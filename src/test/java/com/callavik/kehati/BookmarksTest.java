/*
 * Checks the bookmarks drawer and its links on a running MainActivity. It covers saving into,
 * opening and clearing slot 1 with their confirm dialogs; hakdama bookmarks; the daily mishna and
 * perek cycles at fixed dates; the share, about, rate, search, leilui nishmat and full-perek
 * links; and the analytics consent asked on first launch. The helpers click a drawer view or a
 * dialog button and then settle the looper so the result is visible. saveAt shows a mishna first
 * so that slot 1 takes that mishna.
 */
package com.callavik.kehati;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.TextView;

import app.common.core.BookmarkDialog;
import app.database.MishnaDatabase;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BookmarksTest
{
    /** Clicks a view of the bookmarks drawer. */
    static void click(MainActivity main, int id) {
        main.bookmarksDrawer.getView().findViewById(id).performClick();
        // Settles so that queued work, such as a page change, has run before the test reads the
        // screen.
        Launcher.settle();
    }

    /** Presses a dialog button; its listener runs from the main looper. */
    static void press(android.app.Dialog dialog, int button) {
        (dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(button)
                : ((androidx.appcompat.app.AlertDialog) dialog).getButton(button)).performClick();
        Launcher.settle();
    }

    static String slot1(MainActivity main) {
        // Slot 1's text: the saved place's title, or the not-assigned text when the slot is empty.
        return ((TextView) main.bookmarksDrawer.getView().findViewById(R.id.bookmark1_text)).getText().toString();
    }

    static MishnaDatabase db(MainActivity main) {
        return (MishnaDatabase) main.getDatabase();
    }

    /** Opens the mishna with this id as the app does, then saves it into slot 1. */
    static void saveAt(MainActivity main, int mishnaId) {
        main.showMishna(db(main).loadMishnaById(mishnaId), false);
        click(main, R.id.bookmark1_icon);
    }

    static String titleOf(MainActivity main, int mishnaId) {
        com.callavik.kehati.model.MishnaContainer m = db(main).loadMishnaById(mishnaId);
        // The title is built from the mishna's massechet, perek and mishna numbers, the form that
        // slot texts are compared with.
        return db(main).getLocationTitle(m.getMassechet().getId(), m.getPerekNumber(), m.getMishnaNumber());
    }

    @Test
    public void savingIntoAnEmptySlotShowsItsTitle() throws Exception {
        MainActivity main = Launcher.start();
        saveAt(main, 200);
        assertEquals(titleOf(main, 200), slot1(main));
        assertEquals(main.getString(R.string.bookmark_added), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tappingASlotOpensItsMishna() throws Exception {
        MainActivity main = Launcher.start();
        saveAt(main, 200);
        main.showMishna(db(main).loadMishnaById(3000), false);
        click(main, R.id.bookmark1_text);
        assertEquals(200, main.getMishna().getId());
        // The pager must also be on that mishna's page, not only the model.
        assertEquals(main.mishnaIds.indexOf(200), main.pager.getCurrentItem());
    }

    @Test
    public void clearingAsksFirst() throws Exception {
        MainActivity main = Launcher.start();
        saveAt(main, 200);
        click(main, R.id.bookmark1_clear);
        // Negative keeps the bookmark; positive clears it and removes the bookmark1 preference.
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(titleOf(main, 200), slot1(main));
        click(main, R.id.bookmark1_clear);
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(main.getString(R.string.bookmark_slot_is_not_assigned), slot1(main));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(main).contains("bookmark1"));
    }

    @Test
    public void savingIntoAFullSlotAsksBeforeReplacing() throws Exception {
        MainActivity main = Launcher.start();
        saveAt(main, 200);
        saveAt(main, 3000);
        BookmarkDialog dialog = (BookmarkDialog) ShadowDialog.getLatestDialog();
        // A second save into a full slot shows the replace question instead of saving.
        assertEquals(main.getString(R.string.bookmarks_are_you_sure_dialog), shadowOf(dialog).getMessage().toString());
        press(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(titleOf(main, 200), slot1(main));
        // Declining leaves slot 1 as it was and tells the user nothing was added.
        assertEquals(main.getString(R.string.bookmark_was_not_added), ShadowToast.getTextOfLatestToast());
        click(main, R.id.bookmark1_icon);
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(titleOf(main, 3000), slot1(main));
    }

    @Test
    public void hakdamaBookmarksEmptySlotsAndRestart() throws Exception {
        MainActivity main = Launcher.start();
        // a hakdama is saved as mishna 0 and titled and reopened as that massechet's hakdama
        main.onRangeChanged(3, 0, 0);
        Launcher.settle();
        click(main, R.id.bookmark1_icon);
        // A hakdama is titled as perek 1, mishna 0.
        assertEquals(db(main).getLocationTitle(3, 1, 0), slot1(main));
        main.showMishna(db(main).loadMishnaById(3000), false);
        click(main, R.id.bookmark1_text);
        assertEquals(0, main.getMishna().getId());
        assertEquals(3, main.getMishna().getMassechet().getId());
        // clearing or tapping an empty slot asks nothing and goes nowhere
        int shown = ShadowDialog.getShownDialogs().size();
        click(main, R.id.bookmark2_clear);
        click(main, R.id.bookmark2_text);
        // No dialog opened, and the page did not change.
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        assertEquals(0, main.getMishna().getId());
        // the saved slot keeps its title on the next launch
        main = Launcher.start();
        assertEquals(db(main).getLocationTitle(3, 1, 0), slot1(main));
    }

    /** Runs the drawer link with the clock fixed at the given day, at noon. */
    static void clickOn(MainActivity main, int id, DateTime day) {
        // Fixes Joda's clock at noon of that day; the finally restores the system clock so a
        // failing click does not leave later tests on a fixed time.
        DateTimeUtils.setCurrentMillisFixed(day.withHourOfDay(12).getMillis());
        try {
            click(main, id);
        } finally {
            DateTimeUtils.setCurrentMillisSystem();
        }
    }

    @Test
    public void mishnaYomitShowsTodaysMishna() throws Exception {
        MainActivity main = Launcher.start();
        // 1000 days after the cycle's first day: mishna 1000 * 2 + 1
        clickOn(main, R.id.mishna_yomit_layout, new DateTime(2010, 7, 4, 0, 0).plusDays(1000));
        assertEquals(2001, main.getMishna().getId());
        assertEquals(main.mishnaIds.indexOf(2001), main.pager.getCurrentItem());
    }

    @Test
    public void perekYomiShowsTheFirstMishnaOfTodaysPerek() throws Exception {
        MainActivity main = Launcher.start();
        // day 75 of the cycle is perek 75, Bikkurim (massechet 11) perek 4
        clickOn(main, R.id.perek_yomi_layout, new DateTime(2015, 1, 17, 0, 0).plusDays(74));
        assertEquals(db(main).loadMishna(11, 4, 1).getId(), main.getMishna().getId());
        assertEquals(main.mishnaIds.indexOf(main.getMishna().getId()), main.pager.getCurrentItem());
    }

    @Test
    public void dailyCyclesWrapAround() throws Exception {
        MainActivity main = Launcher.start();
        DateTime perekStart = new DateTime(2015, 1, 17, 0, 0);
        // the last day of the perek cycle is the last perek, Uktzin 3; the next day starts again
        clickOn(main, R.id.perek_yomi_layout, perekStart.plusDays(524));
        // Day 524 is the 525th day of the cycle and the last perek; day 525 wraps to perek 1,
        // whose first mishna has id 1.
        assertEquals(db(main).loadMishna(63, 3, 1).getId(), main.getMishna().getId());
        clickOn(main, R.id.perek_yomi_layout, perekStart.plusDays(525));
        assertEquals(1, main.getMishna().getId());
        // 2096 days after its start the mishna cycle is back at mishna 1
        main.showMishna(db(main).loadMishnaById(3000), false);
        // 2096 days at two mishnayot a day cover all 4192, so the cycle restarts at mishna 1.
        clickOn(main, R.id.mishna_yomit_layout, new DateTime(2010, 7, 4, 0, 0).plusDays(2096));
        assertEquals(1, main.getMishna().getId());
    }

    @Test
    public void shareSendsALinkToTheMishna() throws Exception {
        MainActivity main = Launcher.start();
        main.showMishna(db(main).loadMishnaById(200), false);
        click(main, R.id.share_mishna_layout);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        // The shared text holds a link ending in the massechet id, an underscore and the mishna
        // id, the same form the deep links use.
        assertTrue(text, text.contains("/" + main.getMishna().getMassechet().getId() + "_200\n"));
    }

    @Test
    public void aboutOpensTheAboutPage() throws Exception {
        MainActivity main = Launcher.start();
        click(main, R.id.action_about_layout);
        Intent intent = shadowOf(main).getNextStartedActivity();
        SimpleWebViewActivity about = org.robolectric.Robolectric.buildActivity(SimpleWebViewActivity.class, intent).setup().get();
        SimpleWebViewActivity.AboutFragment page = (SimpleWebViewActivity.AboutFragment)
                about.getSupportFragmentManager().findFragmentById(R.id.container);
        // The about fragment's web view must load the bundled about page asset.
        assertEquals("file:///android_asset/about.html", shadowOf(page.webView).getLastLoadedUrl());
    }

    @Test
    public void rateUsOpensTheStore() throws Exception {
        MainActivity main = Launcher.start();
        click(main, R.id.rate_us_layout);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The rate link opens a view intent at the store listing.
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://store.example/listing", intent.getDataString());
    }

    @Test
    public void linksOpenSearchLeiluiNishmatAndFullPerek() throws Exception {
        MainActivity main = Launcher.start();
        click(main, R.id.search_layout);
        assertEquals(SearchActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        click(main, R.id.leiliu_nishmat_layout);
        assertEquals(LeiluiNishmatActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.showMishna(db(main).loadMishnaById(200), false);
        click(main, R.id.full_perek_layout);
        Intent perek = shadowOf(main).getNextStartedActivity();
        assertEquals(PerekActivity.class.getName(), perek.getComponent().getClassName());
        // The full-perek screen receives the shown mishna's Shas-wide perek id in PEREK_ID.
        assertEquals(db(main).getPerekByMishna(200).getChapterNumber(), perek.getIntExtra("PEREK_ID", 0));
    }

    /** Starts the app for the first time, answers the consent dialog, and starts it once more. */
    static void answerConsent(int button, boolean stats) throws Exception {
        // Collection starts at the opposite of the expected answer, so the later checks prove that
        // the answer set it.
        FirebaseAnalytics.getInstance(null).collectionEnabled = !stats;
        MainActivity main = Launcher.start();
        // On the first launch only the consent dialog is shown.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        press(ShadowDialog.getLatestDialog(), button);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
        assertEquals(stats, FirebaseAnalytics.getInstance(main).collectionEnabled);
        // The default passed here is also the opposite, so the stored preference must really have
        // been written.
        assertEquals(stats, prefs.getBoolean(main.getString(R.string.send_stats_key), !stats));
        // a later launch (a new process: collection starts off) asks nothing and follows the answer
        FirebaseAnalytics.getInstance(main).collectionEnabled = false;
        int shown = ShadowDialog.getShownDialogs().size();
        Launcher.start();
        // No new dialog appears, and collection is turned on or left off according to the saved
        // answer.
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        assertEquals(stats, FirebaseAnalytics.getInstance(main).collectionEnabled);
    }

    @Test
    public void consentAgreeTurnsStatisticsOnAndAsksOnce() throws Exception {
        answerConsent(DialogInterface.BUTTON_POSITIVE, true);
    }

    @Test
    public void consentNoThanksTurnsStatisticsOffAndAsksOnce() throws Exception {
        answerConsent(DialogInterface.BUTTON_NEGATIVE, false);
    }
}
