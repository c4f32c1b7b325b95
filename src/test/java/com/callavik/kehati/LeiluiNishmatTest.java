/*
 * Tests the leilui nishmat screen, which turns a typed name into one mishna for each letter, and
 * the read screen that it opens. open() starts the whole app through Launcher and follows the
 * bookmarks drawer entry, keeping the controller in screen so that tests can destroy or recreate
 * it. search(), choose() and read() build on open() to fill in the form, swap a row's mishna
 * through the chooser dialog, and follow OK into the read screen. The tests check the ids in
 * mishnaIds against the database.
 */
package com.callavik.kehati;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import app.database.MishnaDatabase;
import app.dialogs.ChooseMishnaDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LeiluiNishmatTest
{
    /**
     * Controller of the screen that open() built most recently; recreate and destroy act on it.
     */
    ActivityController<LeiluiNishmatActivity> screen;

    /** Starts the app and taps "leilui nishmat" in the bookmarks drawer. */
    LeiluiNishmatActivity open() throws Exception {
        MainActivity main = Launcher.start();
        main.bookmarksDrawer.getView().findViewById(R.id.leiliu_nishmat_layout).performClick();
        // The drawer tap only records the request, so the test builds the screen itself from the
        // intent that was recorded.
        Intent intent = shadowOf(main).getNextStartedActivity();
        screen = Robolectric.buildActivity(LeiluiNishmatActivity.class, intent).setup();
        return screen.get();
    }

    /** Opens the screen and searches for the name. */
    LeiluiNishmatActivity search(String name, boolean audioOnly) throws Exception {
        LeiluiNishmatActivity activity = open();
        // The box is set before the search runs, so the search already sees the audio-only choice.
        activity.audioOnlyBox.setChecked(audioOnly);
        activity.nameInput.setText(name);
        activity.searchButton.performClick();
        return activity;
    }

    MishnaDatabase db(LeiluiNishmatActivity activity) {
        // database() is cast to MishnaDatabase for the letter, title and perek queries.
        return (MishnaDatabase) activity.database();
    }

    /** Taps OK and starts the read screen that it asks for. */
    ActivityController<LeiluiNishmatReadActivity> read(LeiluiNishmatActivity activity) {
        activity.okButton.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return Robolectric.buildActivity(LeiluiNishmatReadActivity.class, intent).setup();
    }

    @Test
    public void aNameGivesOneMishnaForEachLetterFinalLettersAsPlainOnes() throws Exception {
        // The vowel points and the trailing digit add no rows: five letters give five rows, and
        // the final mem is looked up as a plain mem.
        LeiluiNishmatActivity activity = search("אַבְרָהָם 2", false);
        assertEquals(5, activity.listView.getAdapter().getCount());
        StringBuilder letters = new StringBuilder();
        // The letters of the found ids, read in order, must spell the name, so mishnaIds keeps the
        // order of the name.
        for (int id : activity.mishnaIds) letters.append(db(activity).getLetter(id));
        assertEquals("אברהמ", letters.toString());
        assertTrue(activity.okButton.isEnabled());
    }

    @Test
    public void audioOnlyTakesThemFromTheAudioList() throws Exception {
        LeiluiNishmatActivity activity = search("אב", true);
        assertFalse(activity.fullPerekBox.isEnabled());
        // With audio-only set, the first letter's id only has to be one of the listed audio ids,
        // because any of them is a valid pick.
        assertTrue(Arrays.asList(1, 1439, 2904).contains(activity.mishnaIds.get(0)));
        assertTrue(Arrays.asList(6, 1448, 2916).contains(activity.mishnaIds.get(1)));
        // a tapped row offers the audio list of its letter
        activity.listView.performItemClick(null, 1, 0);
        // The dialog is added through the fragment manager, so the looper is idled before the
        // dialog is looked up by its tag.
        ShadowLooper.idleMainLooper();
        ChooseMishnaDialog dialog = (ChooseMishnaDialog) activity.getFragmentManager().findFragmentByTag("dialog");
        assertEquals(Arrays.asList(6, 1448, 2916), dialog.mishnaIds);
    }

    /** Taps the row, picks the id in the dialog that it opens and taps OK there. */
    ChooseMishnaDialog choose(LeiluiNishmatActivity activity, int row, int id) {
        activity.listView.performItemClick(null, row, 0);
        ShadowLooper.idleMainLooper();
        ChooseMishnaDialog dialog = (ChooseMishnaDialog) activity.getFragmentManager().findFragmentByTag("dialog");
        ListView list = dialog.getView().findViewById(R.id.cm_searchListView);
        // indexOf turns the wanted id into the dialog row that shows it.
        list.performItemClick(null, dialog.mishnaIds.indexOf(id), 0);
        // Picking a row shows that mishna's reference title before OK is tapped.
        assertEquals(db(activity).getReferenceTitle(id), dialog.selectedTitleView.getText().toString());
        dialog.okButton.performClick();
        return dialog;
    }

    @Test
    public void tappingARowOffersTheOtherMishnayotOfItsLetterAndOkPutsTheChosenOneInItsPlace() throws Exception {
        LeiluiNishmatActivity activity = search("דוד", false);
        // For this name, rows 0 and 2 are both dalet and row 1 is vav.
        int vav = activity.mishnaIds.get(1), dalet = activity.mishnaIds.get(2);
        List<Integer> daletIds = db(activity).getPerekIdsByLetter("ד");
        // The dialog for a dalet row offers exactly the ids that getPerekIdsByLetter gives for
        // that letter.
        assertEquals(daletIds, choose(activity, 0, dalet).mishnaIds);
        // the same mishna now stands in two rows; the second one is replaced, not the first
        int other = daletIds.get(daletIds.get(0) == dalet ? 1 : 0);
        choose(activity, 2, other);
        // Row 0 keeps its choice, vav stays in place, and only row 2 takes the new id.
        assertEquals(Arrays.asList(dalet, vav, other), activity.mishnaIds);
    }

    @Test
    public void okWithNoSearchAsksToSearchFirst() throws Exception {
        LeiluiNishmatActivity activity = open();
        activity.okButton.performClick();
        // OK without a search only shows the search_first toast and starts nothing.
        assertEquals(activity.getString(R.string.search_first), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void okOpensTheReadScreenThatMarksEachLetterAndEndsWithTheClosingPages() throws Exception {
        LeiluiNishmatActivity activity = search("אב", false);
        int a = activity.mishnaIds.get(0), b = activity.mishnaIds.get(1);
        LeiluiNishmatReadActivity read = read(activity).get();
        // The read list opens with -1 and four fixed ids, then lists the name's mishnayot in
        // reverse. The pager starts at index 6, which is the first letter, and lower indexes lead
        // toward the closing pages.
        assertEquals(Arrays.asList(-1, 3931, 3930, 3929, 3928, b, a), read.mishnaIds);
        assertEquals(6, read.pager.getCurrentItem());
        // The title brackets the current letter within the name and adds that mishna's reference
        // title. At index 0 (-1), the name part is empty and the el_male_rachamim text is shown.
        assertEquals("[א]ב (" + db(activity).getReferenceTitle(a) + ")", read.titleView.getText().toString());
        read.pager.setCurrentItem(5);
        assertEquals("א[ב] (" + db(activity).getReferenceTitle(b) + ")", read.titleView.getText().toString());
        read.pager.setCurrentItem(0);
        assertEquals(" (" + read.getString(R.string.el_male_rachamim) + ")", read.titleView.getText().toString());

        // whole perek: each mishna is followed by the rest of its perek
        activity.fullPerekBox.setChecked(true);
        List<Integer> all = read(activity).get().mishnaIds;
        int endA = lastOfPerek(db(activity), a), endB = lastOfPerek(db(activity), b), n = all.size();
        // Each letter now gives a run from its id through the end of its perek, that is
        // (endA-a+1)+(endB-b+1) entries, plus the 5 fixed ones. For example, with a the first of a
        // 5-mishna perek, endA-a is 4, and the letter a adds 5 entries.
        assertEquals(endA - a + endB - b + 7, n);
        // Runs are reversed as well. b's run starts at index 5 with endB and ends with b. a's run
        // fills the last endA-a+1 places, from endA at n-endA+a-1 down to a at n-1.
        assertEquals(Arrays.asList(endB, b, endA, a), Arrays.asList(all.get(5), all.get(n - endA + a - 2), all.get(n - endA + a - 1), all.get(n - 1)));
    }

    /** The last id of the perek that the id opens. */
    int lastOfPerek(MishnaDatabase db, int id) {
        while (db.getMishnaLocation(id + 1).mishnaNum > 1) id++;
        return id;
    }

    @Test
    public void theNameAndTheFoundIdsAreKeptAfterARestart() throws Exception {
        LeiluiNishmatActivity activity = search("דוד", false);
        List<Integer> ids = activity.mishnaIds;
        // The screen is fully destroyed, so the name and ids have to come back from what the
        // screen stored, not from the old instance.
        screen.pause().stop().destroy();
        activity = open();
        // Lets the reopened screen's delayed restore run before the checks.
        Launcher.settle();
        assertEquals("דוד", activity.nameInput.getText().toString());
        assertEquals(ids, activity.mishnaIds);
        // Three letters give three rows.
        assertEquals(3, activity.listView.getAdapter().getCount());
    }

    @Test
    public void recreatedScreensKeepTheirStateAndTogglingAudioOnlyEmptiesTheList() throws Exception {
        LeiluiNishmatActivity activity = search("אב", true);
        List<Integer> ids = activity.mishnaIds;
        ActivityController<LeiluiNishmatReadActivity> read = read(activity);
        read.get().pager.setCurrentItem(5);
        String title = read.get().titleView.getText().toString();
        // recreate() goes through saved instance state, and the pager position and the bracketed
        // title must survive it.
        read.recreate();
        assertEquals(5, read.get().pager.getCurrentItem());
        assertEquals(title, read.get().titleView.getText().toString());

        // The form screen is recreated with audio-only still checked, so whole perek must stay
        // disabled.
        screen.recreate();
        Launcher.settle();
        activity = screen.get();
        assertEquals(ids, activity.mishnaIds);
        assertTrue(activity.audioOnlyBox.isChecked());
        assertFalse(activity.fullPerekBox.isEnabled());
        // Unchecking audio-only clears the found list and disables OK until the next search.
        activity.audioOnlyBox.setChecked(false);
        assertEquals(0, activity.listView.getAdapter().getCount());
        assertFalse(activity.okButton.isEnabled());
    }
}
