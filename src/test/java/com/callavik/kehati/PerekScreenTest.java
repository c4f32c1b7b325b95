/*
 * Tests the full-perek screen that the main screen opens from an in-page link or from the
 * bookmarks drawer. open() takes the intent the main screen recorded, builds the perek screen from
 * it and stores that intent in request. A test can then hand the screen's result back to the main
 * screen, as the system would. html() reads the HTML last loaded into the WebView of the pager's
 * current page.
 */
package com.callavik.kehati;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import androidx.fragment.app.Fragment;

import app.database.MishnaDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The full-perek screen, opened from the main screen. */
@RunWith(RobolectricTestRunner.class)
public class PerekScreenTest
{
    /**
     * The request from the most recent open(); it is needed when the result is delivered back to
     * the main screen.
     */
    static Intent request;

    /** Starts the screen that the main screen asked for. */
    static PerekActivity open(MainActivity main) {
        // Reads the intent that the main screen recorded; this is null if nothing was started.
        request = shadowOf(main).getNextStartedActivity();
        PerekActivity perek = Robolectric.buildActivity(PerekActivity.class, request).setup().get();
        Launcher.settle();
        return perek;
    }

    static String html(PerekActivity perek) {
        Fragment page = (Fragment) perek.pager.getAdapter().instantiateItem(perek.pager, perek.pager.getCurrentItem());
        WebView view = page.getView().findViewById(android.R.id.text1);
        return shadowOf(view).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void itOpensAtTheCurrentMishnasPerekWithAllItsMishnayot() throws Exception {
        // Berakhot 2, 3
        MainActivity main = Launcher.start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://deeplink.example/1_8")));
        ReadingTest.tapLink(main, "mishnaapp:///full_perek");
        PerekActivity perek = open(main);
        assertEquals("ברכות פרק ב", perek.titleView.getText().toString());
        int mishnayot = ((MishnaDatabase) main.getDatabase()).getMishnaCount(1, 2);
        // split gives one more piece than there are matches, so a count of mishnayot+1 means the
        // heading text appears once for each mishna of perek 2.
        assertEquals(mishnayot + 1, html(perek).split("מסכת ברכות פרק 2 משנה").length);
        // from the hakdama the drawer's full-perek entry opens perek 1
        ReadingTest.swipeTo(main, main.pagerAdapter.getCount() - 1);
        main.bookmarksDrawer.getView().findViewById(R.id.full_perek_layout).performClick();
        assertEquals("ברכות פרק א", open(main).titleView.getText().toString());
    }

    @Test
    public void swipingChangesThePerekAndBackReturnsToItsFirstMishna() throws Exception {
        MainActivity main = Launcher.start();
        ReadingTest.tapLink(main, "mishnaapp:///full_perek");
        PerekActivity perek = open(main);
        // The main screen is paused and stopped, as it would be when covered by the perek screen,
        // so that restart() below is a valid next step.
        Launcher.main.pause().stop();
        // One item lower in the pager shows perek 2 of Berakhot, and the page's HTML holds its
        // first mishna.
        perek.pager.setCurrentItem(perek.pager.getCurrentItem() - 1);
        Launcher.settle();
        assertEquals("ברכות פרק ב", perek.titleView.getText().toString());
        assertTrue(html(perek).contains("מסכת ברכות פרק 2 משנה 1"));
        perek.onBackPressed();
        // the main screen comes back and receives the result, as Android does
        Launcher.main.restart();
        ShadowActivity result = shadowOf(perek);
        shadowOf(main).receiveResult(request, result.getResultCode(), result.getResultIntent());
        Launcher.main.resume();
        Launcher.settle();
        assertFalse(main.isFinishing());
        // After the result arrives, the main screen shows the first mishna of that perek, the one
        // that loadMishna(1, 2, 1) returns.
        assertEquals(((MishnaDatabase) main.getDatabase()).loadMishna(1, 2, 1).getId(), main.getMishna().getId());
    }

    @Test
    public void nightModeGivesTheNightStyleSheetWithCommentariesAndEveryScriptIsInTheAssets() throws Exception {
        MainActivity main = Launcher.start();
        // commit() writes at once, so the perek screen opened next reads night mode on and
        // mishna_sdura off.
        PreferenceManager.getDefaultSharedPreferences(main).edit()
                .putBoolean("night_mode", true).putBoolean("mishna_sdura", false).commit();
        ReadingTest.tapLink(main, "mishnaapp:///full_perek");
        String html = html(open(main));
        // In night mode the page links the nu.css style sheet.
        assertTrue(html.contains("href=\"nu.css\""));
        // jQuery and jQuery Mobile, which fold the commentaries, come from the web jars
        Matcher asset = Pattern.compile("file:///android_asset/([^\"]+)").matcher(html);
        int found = 0;
        for (; asset.find(); found++) {
            // open() throws if the asset is not packaged; the stream is closed at once because
            // only its presence matters.
            main.getAssets().open(asset.group(1)).close();
        }
        // The page refers to exactly six asset files.
        assertEquals(6, found);
    }
}
