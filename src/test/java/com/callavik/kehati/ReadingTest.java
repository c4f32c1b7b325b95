/*
 * Tests the main reading screen through the real startup in Launcher. The helpers work on the page
 * that the pager currently shows. tapLink finds a link in the page's HTML and passes it to the
 * page's WebViewClient, as a tap would, while swipeTo and tap move the pager or a list. Each
 * helper ends with Launcher.settle(), so delayed page rebuilds have run before a test asserts.
 * Several tests destroy the main screen and call Launcher.start() again to check what survives a
 * restart.
 */
package com.callavik.kehati;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.fragment.app.Fragment;

import app.database.MishnaDatabase;
import app.database.ScrollBridge;
import app.dialogs.ChoosePerekMishnaDialog;
import app.dialogs.ItemPickerFragment;

import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The main reading screen: pages, drawer, choosers, in-page links and the saved place. */
@RunWith(RobolectricTestRunner.class)
public class ReadingTest
{
    static WebView page(MainActivity main) {
        // The WebView of the fragment at the pager's current position.
        Fragment page = (Fragment) main.pagerAdapter.instantiateItem(main.pager, main.pager.getCurrentItem());
        return page.getView().findViewById(android.R.id.text1);
    }

    /** Follows the page's link whose address starts with the given text, as a tap on it does. */
    static void tapLink(MainActivity main, String start) {
        Matcher link = Pattern.compile("href=\"(" + Pattern.quote(start) + "[^\"]*)\"").matcher(Launcher.pageHtml(main));
        // The prefix is the failure message, so a failed test names the link that was missing.
        assertTrue(start, link.find());
        WebView view = page(main);
        // A result of true means the app handled the address itself instead of letting the WebView
        // load it.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, link.group(1)));
        Launcher.settle();
    }

    static void swipeTo(MainActivity main, int item) {
        main.pager.setCurrentItem(item);
        Launcher.settle();
    }

    static void tap(ListView list, int position) {
        // getChildAt counts only the rows on screen, so this expects the row to be visible with
        // the first row at the top.
        list.performItemClick(list.getChildAt(position), position, position);
        Launcher.settle();
    }

    static String title(MainActivity main) {
        return main.titleView.getText().toString();
    }

    static MishnaDatabase db(MainActivity main) {
        return (MishnaDatabase) main.getDatabase();
    }

    @Test
    public void theMainScreenOpensAtTheSavedPlace() throws Exception {
        MainActivity main = Launcher.start();
        // Moves four items lower; after the restart the screen must open at mishna id 5, Berakhot
        // 1, 5.
        swipeTo(main, main.pager.getCurrentItem() - 4);
        // A full destroy, so the place has to come from what was saved rather than from the live
        // screen.
        Launcher.main.pause().stop().destroy();
        main = Launcher.start();
        assertEquals(5, main.getMishna().getId());
        assertTrue(title(main).startsWith("ברכות א, ה"));
    }

    @Test
    public void swipingChangesTitleAndMishnaAndTheLastPageIsTheHakdama() throws Exception {
        MainActivity main = Launcher.start();
        swipeTo(main, main.pager.getCurrentItem() - 1);
        assertEquals(2, main.getMishna().getId());
        assertTrue(title(main).startsWith("ברכות א, ב"));
        // The last item is the hakdama, which has mishna id 0.
        swipeTo(main, main.pagerAdapter.getCount() - 1);
        assertEquals(0, main.getMishna().getId());
        assertTrue(title(main).startsWith("הקדמה ברכות"));
        assertTrue(Launcher.pageHtml(main).contains("הקדמה למסכת ברכות"));
    }

    @Test
    public void theDrawerListsTheSedarimAndOpensAMassechet() throws Exception {
        MainActivity main = Launcher.start();
        ExpandableListView list = main.navigationDrawer.booksList;
        int massechtot = 0;
        for (int i = 0; i < list.getExpandableListAdapter().getGroupCount(); i++)
            massechtot += list.getExpandableListAdapter().getChildrenCount(i);
        // Six groups hold 63 children in total.
        assertEquals(6, list.getExpandableListAdapter().getGroupCount());
        assertEquals(63, massechtot);
        // the menu is the global one while the drawer is open
        main.drawerLayout.closeDrawer(GravityCompat.START, false);
        Launcher.settle();
        main.drawerLayout.openDrawer(GravityCompat.START, false);
        Launcher.settle();
        assertEquals(1, shadowOf(main).getOptionsMenu().size());
        // Moed's third massechet
        list.expandGroup(1);
        Launcher.settle();
        // Turns group 1, child 2 into its row in the flat list; subtracting the first visible
        // position gives the index of that row's view.
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 2));
        list.performItemClick(list.getChildAt(flat - list.getFirstVisiblePosition()), flat, flat);
        Launcher.settle();
        // loadMishna takes massechet, perek and mishna numbers, as the titles in these tests show,
        // so the first mishna of massechet 14 must be current.
        assertEquals(db(main).loadMishna(14, 1, 1).getId(), main.getMishna().getId());
        assertTrue(title(main).startsWith("פסחים א, א"));
    }

    @Test
    public void theTitleOpensThePerekMishnaChooser() throws Exception {
        MainActivity main = Launcher.start();
        main.titleView.performClick();
        Launcher.settle();
        ChoosePerekMishnaDialog chooser = (ChoosePerekMishnaDialog) main.getFragmentManager().findFragmentByTag("dialog");
        // Perek row 2 and mishna row 3 select Berakhot 2, 3, which the chooser's title and sample
        // text show before OK.
        tap(chooser.perekListView, 2);
        tap(chooser.mishnaListView, 3);
        assertEquals("ברכות ב, ג", chooser.selectedTitleView.getText().toString());
        assertTrue(chooser.sampleTextView.getText().toString().contains("מסכת ברכות"));
        chooser.okButton.performClick();
        Launcher.settle();
        assertEquals(db(main).loadMishna(1, 2, 3).getId(), main.getMishna().getId());
        assertTrue(title(main).startsWith("ברכות ב, ג"));
        // perek 0 is the hakdama
        main.titleView.performClick();
        Launcher.settle();
        chooser = (ChoosePerekMishnaDialog) main.getFragmentManager().findFragmentByTag("dialog");
        // Row 0 of the perek list selects the hakdama, which leads to mishna id 0.
        tap(chooser.perekListView, 0);
        assertEquals("הקדמה ברכות", chooser.selectedTitleView.getText().toString());
        chooser.okButton.performClick();
        Launcher.settle();
        assertEquals(0, main.getMishna().getId());
        // opened at Negaim 4, 11: the mishna list scrolls to row 11, and that row is marked
        main = Launcher.start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://deeplink.example/54_3607")));
        main.titleView.performClick();
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        chooser = (ChoosePerekMishnaDialog) main.getFragmentManager().findFragmentByTag("dialog");
        // Scrolling the mishna list to row 11 marks that row's number, יא, as the selected mishna.
        chooser.mishnaListView.setSelection(11);
        Launcher.settle();
        assertEquals("יא", chooser.selectedMishnaView.getText().toString());
    }

    @Test
    public void theMenuListsOpenTheChosenPerekAndMishna() throws Exception {
        MainActivity main = Launcher.start();
        shadowOf(main).clickMenuItem(R.id.choose_perek);
        Launcher.settle();
        ListView prakim = ((ItemPickerFragment) main.getFragmentManager().findFragmentByTag("dialog")).listView;
        // Row 0 is the hakdama and row 3 shows ג, so perek n is at row n.
        assertEquals("הקדמה", ((TextView) prakim.getChildAt(0)).getText().toString());
        assertEquals("ג", ((TextView) prakim.getChildAt(3)).getText().toString());
        tap(prakim, 3);
        // Picking a perek opens its first mishna.
        assertEquals(db(main).loadMishna(1, 3, 1).getId(), main.getMishna().getId());
        shadowOf(main).clickMenuItem(R.id.choose_mishna);
        Launcher.settle();
        // Row 2 of the mishna picker opens mishna 2 of the perek already chosen.
        tap(((ItemPickerFragment) main.getFragmentManager().findFragmentByTag("dialog")).listView, 2);
        assertEquals(db(main).loadMishna(1, 3, 2).getId(), main.getMishna().getId());
        assertTrue(title(main).startsWith("ברכות ג, ב"));
    }

    @Test
    public void theLanguageFlagAndTheMishnaSduraIconChangeThePage() throws Exception {
        MainActivity main = Launcher.start();
        // The language link switches the page to the eu.css sheet and its English sample text.
        tapLink(main, "mishnaapp:///lang.");
        String html = Launcher.pageHtml(main);
        assertTrue(html.contains("href=\"eu.css\"") && html.contains("Sample text of Berakhot"));
        // The icon's state is read first because the saved setting may have either value. One tap
        // must flip both the icon and the plain "משנה א" heading span.
        boolean sdura = html.contains("mishna_sdura_sel.png");
        tapLink(main, "mishnaapp:///mishna_sdura.");
        assertEquals(!sdura, Launcher.pageHtml(main).contains("mishna_sdura_sel.png"));
        assertEquals(sdura, Launcher.pageHtml(main).contains("<span class=\"b\">משנה א</span>"));
    }

    @Test
    public void theMikdashPictureAndTheHadranOpenInTheirOwnScreen() throws Exception {
        MainActivity main = Launcher.start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://deeplink.example/50_3141")));
        // The picture link opens SimpleWebViewActivity, with the asset address passed in its
        // ASSET_URL extra.
        tapLink(main, "file:///android_asset/pics/");
        Intent shown = shadowOf(main).getNextStartedActivity();
        assertEquals(SimpleWebViewActivity.class.getName(), shown.getComponent().getClassName());
        assertEquals("file:///android_asset/pics/Mikdash.png", shown.getStringExtra("ASSET_URL"));
        // the last mishna of Zeraim
        main = Launcher.start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://deeplink.example/11_655")));
        // From the last mishna of a seder, the hadran link opens hadran.html the same way.
        tapLink(main, "file:///android_asset/hadran");
        assertEquals("file:///android_asset/hadran.html", shadowOf(main).getNextStartedActivity().getStringExtra("ASSET_URL"));
    }

    @Test
    public void thePageRecordsItsPlaceThroughTheBridgeAndARestartRestoresIt() throws Exception {
        MainActivity main = Launcher.start();
        ((ScrollBridge) shadowOf(page(main)).getJavascriptInterface("JSInterface")).setPosition(350);
        Launcher.main.pause().stop().destroy();
        main = Launcher.start();
        ScrollBridge bridge = (ScrollBridge) shadowOf(page(main)).getJavascriptInterface("JSInterface");
        // After the restart, the bridge of the restored page reports the saved position.
        assertEquals(350, bridge.getPosition());
        // another page starts at its top
        swipeTo(main, main.pager.getCurrentItem() - 1);
        // Reading the same bridge after the swipe gives 0.
        assertEquals(0, bridge.getPosition());
    }
}
