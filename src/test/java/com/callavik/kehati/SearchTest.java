/*
 * Robolectric tests that drive the search screen the way a user would. search() launches the main
 * screen, taps search in the bookmarks drawer, builds the started activity from the captured
 * intent, then types the words and presses the search button. Each test then reads the result
 * adapter, taps rows through tap(), and checks the highlighted preview, the Go button and the
 * result handed back. The field main keeps the main screen from the last search() call, so the Go
 * test can deliver the search screen's result to it.
 */
package com.callavik.kehati;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.widget.ListAdapter;
import android.widget.TextView;

import app.database.MishnaDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchTest
{
    /**
     * Main screen started by the most recent search() call; a later search() replaces it.
     */
    MainActivity main;

    /** Starts the app, taps "search" in the bookmarks drawer and searches for the words. */
    SearchActivity search(String words) throws Exception {
        main = Launcher.start();
        main.bookmarksDrawer.getView().findViewById(R.id.search_layout).performClick();
        // Peeking leaves the started entry in the shadow's queue rather than removing it.
        Intent intent = shadowOf(main).peekNextStartedActivityForResult().intent;
        assertEquals(SearchActivity.class.getName(), intent.getComponent().getClassName());
        // setup() takes the activity through create, start and resume, so its views are ready
        // before the text is set.
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        activity.searchEditText.setText(words);
        activity.searchButton.performClick();
        return activity;
    }

    /** Taps the row at the position of the result list. */
    void tap(SearchActivity activity, int position) {
        // Passes no row view and id 0, so the test depends only on the position reaching the
        // list's click listener.
        activity.resultsListView.performItemClick(null, position, 0);
    }

    @Test
    public void twoWordsFindTheMishnayotHoldingBothSortedAndTitled() throws Exception {
        SearchActivity activity = search("שלום נהר");
        ListAdapter rows = activity.resultsListView.getAdapter();
        // Both words occur in 11 mishnayot, with ids 1, 401, 801 … up to 1 + 400 × 10 = 4001, in
        // ascending order; each row's text must equal that id's reference title.
        assertEquals(11, rows.getCount());
        for (int i = 0; i < 11; i++) {
            assertEquals(1 + 400 * i, rows.getItem(i));
            String title = ((TextView) rows.getView(i, null, activity.resultsListView)).getText().toString();
            assertEquals(((MishnaDatabase) activity.database()).getReferenceTitle(1 + 400 * i), title);
        }
    }

    @Test
    public void tappingAResultPreviewsItsTextWithTheWordsHighlighted() throws Exception {
        SearchActivity activity = search("כרם ענב");
        tap(activity, 1);
        // Row 1 of this search holds mishna 526, and the title view shows that mishna's reference.
        assertEquals(526, activity.selectedMishnaId);
        assertEquals(((MishnaDatabase) activity.database()).getReferenceTitle(526), activity.titleTextView.getText().toString());
        // Each of the two words is highlighted once, in the order the spans come back.
        assertEquals("כרם ענב ", bold(activity));
    }

    /** The bold words of the preview, each followed by a space. */
    String bold(SearchActivity activity) {
        // The cast fails if the preview was set as plain text without spans.
        Spanned text = (Spanned) activity.sampleTextView.getText();
        StringBuilder bold = new StringBuilder();
        // The expected string depends on the order in which getSpans returns the spans.
        for (StyleSpan span : text.getSpans(0, text.length(), StyleSpan.class)) {
            bold.append(text.subSequence(text.getSpanStart(span), text.getSpanEnd(span))).append(' ');
        }
        return bold.toString();
    }

    @Test
    public void marksAndExtraSpacesAreIgnoredAndANewSearchClearsTheSelection() throws Exception {
        // Vowel marks, a comma, an exclamation mark and extra spaces must give the same 11 results
        // as the plain two words.
        SearchActivity activity = search("  שָׁלוֹם,   נהר! ");
        assertEquals(11, activity.resultsListView.getAdapter().getCount());
        tap(activity, 0);
        assertEquals("שלום נהר ", bold(activity));
        // Go after a new search returns no id from the old list
        activity.searchButton.performClick();
        // The new search empties the preview, so no mishna is selected.
        assertEquals("", activity.sampleTextView.getText().toString());
        activity.goButton.performClick();
        // With nothing selected, Go must not finish the screen.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void goReturnsToTheMainScreenOnThatMishna() throws Exception {
        SearchActivity activity = search("שלום נהר");
        // Row 2 holds id 1 + 400 × 2 = 801.
        tap(activity, 2);
        activity.goButton.performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        // Hands the result to the main screen as Android would, paired with the intent that main
        // started.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK, result);
        Launcher.settle();
        // The main screen's current mishna and its pager's current page must both be 801.
        assertEquals(801, main.getMishna().getId());
        assertEquals(801, (int) main.mishnaIds.get(main.pager.getCurrentItem()));
    }

    @Test
    public void aWordInNoTextOrNoHebrewWordShowsNotFound() throws Exception {
        // The inputs are a word found in no text, an empty string, spaces only, and Latin letters
        // only; each runs through a fresh search() and main screen.
        for (String words : new String[] {"ירושלים", "", "   ", "abc"}) {
            SearchActivity activity = search(words);
            assertEquals(0, activity.resultsListView.getAdapter().getCount());
            assertEquals(activity.getString(R.string.search_not_found), activity.titleTextView.getText().toString());
            assertFalse(activity.goButton.isEnabled());
        }
    }
}
