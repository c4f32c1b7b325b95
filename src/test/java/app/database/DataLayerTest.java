/*
 * Runs the data layer under Robolectric against the bundled database. It covers the copy on first
 * start and on a new version, loading mishnayot and hakdamot in both languages, titles with Hebrew
 * or Latin numbers, the sedarim tree and perek lookups, and keys, search and recovery from a
 * closed or deleted database. Each test starts the app through Launcher and reaches MishnaDatabase
 * through MainActivity. Language choices go through the default SharedPreferences, and the @After
 * step returns both languages to Hebrew so every test starts from the same locale.
 */
package app.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.preference.PreferenceManager;

import app.core.time.zone.ZoneInfoState;
import app.data.query.RangeQuery;
import app.data.query.ReverseRangeQuery;

import com.callavik.kehati.JniHelper;
import com.callavik.kehati.Launcher;
import com.callavik.kehati.MainActivity;
import com.callavik.kehati.R;
import com.callavik.kehati.model.Massechet;
import com.callavik.kehati.model.MishnaContainer;
import com.callavik.kehati.model.Perek;
import com.callavik.kehati.model.ShasStructure;
import com.callavik.kehati.utils.App;

import net.danlew.android.joda.ResourceZoneInfoProvider;

import org.joda.time.DateTimeZone;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DataLayerTest
{
    /**
     * Default preferences of the running App, where the language, sdura and database-version keys
     * are stored.
     */
    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(App.instance);
    }

    /**
     * The activity exposes its database through a wider type, so it is cast to reach the query
     * methods.
     */
    static MishnaDatabase db(MainActivity main) {
        return (MishnaDatabase) main.getDatabase();
    }

    /** Puts the app and text back into Hebrew (Locale's default is global to the JVM). */
    @After
    public void hebrew() {
        // commit writes synchronously, so applyLocale reads the new value at once.
        prefs().edit().putString(App.instance.getString(R.string.app_lang_key), "0").commit();
        App.localeHelper.applyLocale(App.instance);
    }

    @Test
    public void firstStartCopiesTheDatabaseAndANewerVersionCopiesItAgain() throws Exception {
        // The database file sits under the app's database path and does not exist before the first
        // splash.
        File file = App.instance.getDatabasePath("m.sqlite");
        String version = App.instance.getString(R.string.current_db_version);
        assertFalse(file.exists());
        Launcher.splash(new Intent(Intent.ACTION_MAIN));
        long size = file.length();
        assertTrue(size > 100000);
        // The preference named by the current version string holds 1 once that version has been
        // copied.
        assertEquals(1, prefs().getInt(version, 0));
        // a stale file stays while the recorded version is that of version.txt
        FileOutputStream out = new FileOutputStream(file);
        out.write("stale".getBytes());
        out.close();
        Launcher.splash(new Intent(Intent.ACTION_MAIN));
        // A length of 5 is the stale text itself, so the file was left alone.
        assertEquals(5, file.length());
        // an older recorded version makes the next start copy it again
        prefs().edit().putInt(version, 0).commit();
        Launcher.splash(new Intent(Intent.ACTION_MAIN));
        // The original length again means a fresh copy replaced the stale bytes, and the version
        // is recorded anew.
        assertEquals(size, file.length());
        assertEquals(1, prefs().getInt(version, 0));
        // a missing file is copied whatever the version
        assertTrue(file.delete());
        Launcher.splash(new Intent(Intent.ACTION_MAIN));
        assertEquals(size, file.length());
    }

    @Test
    public void mishnaOneLoadsInBothLanguagesPlainAndSdura() throws Exception {
        MainActivity main = Launcher.start();
        assertEquals(1, main.getMishna().getId());
        assertTrue(Launcher.pageHtml(main).contains("(משנה סדורה לדוגמה, מסכת ברכות פרק 1 משנה 1)"));
        MishnaDatabase db = db(main);
        // Every combination of text language and sdura must give the same ids and titles, both
        // from the by-id lookup and from the by-place lookup.
        for (String lang : new String[]{"0", "1"}) {
            for (boolean sdura : new boolean[]{false, true}) {
                prefs().edit().putString(main.getString(R.string.text_lang_key), lang)
                        .putBoolean(main.getString(R.string.mishna_sdura_key), sdura).commit();
                for (MishnaContainer m : Arrays.asList(db.loadMishnaById(1), db.loadMishna(1, 1, 1))) {
                    assertEquals(1, m.getId());
                    assertEquals("Berakhot", m.getMassechet().getEnglishName());
                    assertEquals(sdura, m.getTitle().contains("משנה סדורה לדוגמה"));
                    assertTrue(m.getTitle().contains("מסכת ברכות פרק 1 משנה 1"));
                    // Only the Hebrew text has a subtitle; in the other language the subtitle is
                    // null and the reference carries the sample text.
                    if (lang.equals("0")) {
                        assertEquals("פירוש ברטנורא לדוגמה על מסכת ברכות פרק 1 משנה 1.", m.getSubtitle());
                        assertEquals("ביאור לדוגמה (הפירוש השני) על מסכת ברכות פרק 1 משנה 1.", m.getReference());
                    } else {
                        assertNull(m.getSubtitle());
                        assertEquals("Sample text of Berakhot, chapter 1, mishna 1; not the real mishna.", m.getReference());
                    }
                    assertEquals(67000, m.getEnd());
                    // the audio file name: "m1" under the sample key and IV
                    assertEquals("fa1981b465c1e559ad0bc481505d3f5a", m.getName());
                }
            }
        }
    }

    @Test
    public void aHakdamaAndTheNoHakdamaMessage() throws Exception {
        // The deep link path names massechet 1 and mishna 0, which opens that massechet's hakdama
        // with id 0.
        MainActivity main = Launcher.start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://deeplink.example/1_0")));
        assertEquals(0, main.getMishna().getId());
        assertTrue(main.titleView.getText().toString().startsWith("הקדמה ברכות"));
        assertTrue(Launcher.pageHtml(main).contains("הקדמה למסכת ברכות: טקסט לדוגמה בלבד."));
        // massechet 5 stores the empty_hakdama marker: choosing it with mishna 0 shows the message
        main.onRangeChanged(5, 0, 0);
        // Lets the page load queued by onRangeChanged finish before the html is read.
        Launcher.settle();
        assertTrue(Launcher.pageHtml(main).contains("אין הקדמה למסכת שביעית"));
        assertEquals("אין הקדמה למסכת תענית", db(main).loadHakdama(db(main).getMassechet(20)).getTitle());
        assertEquals("אין הקדמה למסכת הוריות", db(main).loadHakdama(db(main).getMassechet(40)).getTitle());
    }

    @Test
    public void titlesInBothLanguagesWithHebrewNumerals() throws Exception {
        MainActivity main = Launcher.start();
        MishnaDatabase db = db(main);
        assertTrue(main.titleView.getText().toString().startsWith("ברכות א, א"));
        // Mishna 2539 is Avot 4:16 and 2504 is Avot 2:15, and in Hebrew the numbers come out as
        // letters.
        assertEquals("אבות ד, טז", db.getReferenceTitle(2539));
        assertEquals("אבות ב, טו", db.getReferenceTitle(2504));
        assertEquals("שבת פרק טו", db.getPerekTitle(90));
        assertEquals("שבת פרק טז", db.getPerekTitle(91));
        assertEquals("הקדמה אבות", db.getLocationTitle(39, 1, 0));
        assertEquals("אבות ד, טז", db.getLocationTitle(39, 4, 16));
        // Id -1 is not a mishna and gets its own fixed title instead of a place.
        assertEquals("אל מלא רחמים", db.getReferenceTitle(-1));
        // 526 has no perek, so the title is empty rather than an error.
        assertEquals("", db.getPerekTitle(526));
        // the app language (not the text language) names the massechet and writes the numbers
        prefs().edit().putString(main.getString(R.string.app_lang_key), "1").commit();
        App.localeHelper.applyLocale(App.instance);
        assertEquals("Avot 4, 16", db.getReferenceTitle(2539));
        assertEquals("Introduction Avot", db.getLocationTitle(39, 1, 0));
        assertEquals("Avot 2, 15", db.getLocationTitle(39, 2, 15));
    }

    @Test
    public void sedarimTreeAndPerekLookups() throws Exception {
        MainActivity main = Launcher.start();
        MishnaDatabase db = db(main);
        ShasStructure shas = db.getShasStructure();
        int next = 1;
        // Walks the six sedarim in order; massechet ids must run from 1 to 63 with no gap, so next
        // ends at 64.
        for (int s = 0; s < 6; s++) {
            for (Massechet m : shas.getItems().get(s).getItems()) {
                assertEquals(next++, m.getId());
            }
        }
        assertEquals(64, next);
        assertEquals("טהרות", shas.getItems().get(5).getHebrewName());
        assertEquals("Oktzin", shas.getItems().get(5).getItems().get(11).getEnglishName());
        // perek 75 is Bikkurim 4 (mishnayot 651-655), the last of its massechet
        Perek bikkurim4 = db.getPerekById(75);
        assertEquals(651, bikkurim4.getFromMishna());
        assertEquals(655, bikkurim4.getToMishna());
        assertEquals("671a148f72be6f857b4370960726f4de", bikkurim4.getName());
        assertTrue(db.isLastPerek(bikkurim4));
        assertFalse(db.isLastPerek(db.getPerekById(74)));
        // getChapterNumber gives the perek's id across the whole Shas, not its number within the
        // massechet: mishna 651 lies in perek 75, mishna 650 in perek 74.
        assertEquals(75, db.getPerekByMishna(651).getChapterNumber());
        assertEquals(74, db.getPerekByMishna(650).getChapterNumber());
        assertTrue(db.isLastPerek(db.getPerekByMishna(2579)));
        assertEquals("Avot", db.getMassechetByPerek(305).getEnglishName());
        // Ids past the last perek or mishna give an empty Perek numbered 0, which isLastPerek
        // treats as not last.
        assertEquals(0, db.getPerekById(526).getChapterNumber());
        assertEquals(0, db.getPerekByMishna(4193).getChapterNumber());
        assertFalse(db.isLastPerek(new Perek(0, 0, 0)));
        // a massechet's pages (mishnayot from the last, then the hakdama) and its prakim
        List<Integer> pages = new RangeQuery(db, 1).findIds();
        assertEquals(58, pages.size());
        assertEquals(Arrays.asList(57, 56), pages.subList(0, 2));
        assertEquals(Arrays.asList(1, 0), pages.subList(56, 58));
        assertEquals(Arrays.asList(9, 8, 7, 6, 5, 4, 3, 2, 1), new ReverseRangeQuery(db, 1).findIds());
    }

    @Test
    public void zoneProviderAndTimeZoneReceiverAreSetUpOnce() throws Exception {
        Launcher.start();
        assertTrue(DateTimeZone.getProvider() instanceof ResourceZoneInfoProvider);
        int before = zoneReceivers();
        // Clearing the flag lets the next onCreate set up again; the second onCreate must then add
        // nothing, so exactly one receiver appears.
        ZoneInfoState.initialized = false;
        App.instance.onCreate();
        App.instance.onCreate();
        assertEquals(before + 1, zoneReceivers());
    }

    static int zoneReceivers() {
        // Counts the app's registered receivers whose filter listens for time zone changes.
        int count = 0;
        for (ShadowApplication.Wrapper w : shadowOf(App.instance).getRegisteredReceivers()) {
            IntentFilter filter = w.getIntentFilter();
            if (filter.hasAction(Intent.ACTION_TIMEZONE_CHANGED)) count++;
        }
        return count;
    }

    @Test
    public void keysSearchAndAClosedOrMissingDatabase() throws Exception {
        MishnaDatabase db = db(Launcher.start());
        // The same hex as mishna 1's audio name, in the upper case that encrypt returns.
        assertEquals("FAA5D897E56957620FE1136367BB7E5B", JniHelper.encrypt("m1", db.getAesKey(), db.getAesIv()));
        assertNull(JniHelper.encrypt("m1", null, db.getAesIv()));
        // A null key, or a key of invalid AES length, makes encrypt return null instead of
        // throwing.
        assertNull(JniHelper.encrypt("m1", new byte[5], db.getAesIv()));
        // The flag changes matching: with true the three-letter word finds 20 and 40 but not 1;
        // with false the shorter two-letter prefix still finds 20.
        assertTrue(db.searchWords("אור", true).containsAll(Arrays.asList(20, 40)));
        assertFalse(db.searchWords("אור", true).contains(1));
        assertTrue(db.searchWords("או", false).contains(20));
        assertEquals(Arrays.asList(1, 160), db.getPerekIdsByLetter("אב").subList(0, 2));
        // a closed handle is reopened on the next query
        db.database.close();
        assertEquals(1, db.loadMishnaById(1).getId());
        // with the file gone, queries give their placeholders
        db.close();
        assertTrue(App.instance.getDatabasePath("m.sqlite").delete());
        assertEquals("Text not available", db.loadMishnaById(1).getTitle());
        assertFalse(db.ready);
        assertEquals(0, db.getMassechet(1).getId());
    }
}
