/*
 * Gives the app read access to an encrypted SQLCipher file holding Mishna text, commentaries,
 * tractate, chapter and order tables, and a word-search index. The constructor fills a map from
 * QueryKey to SQL and opens the file. Most query methods then check the connection, let
 * AppUtil.prepareDatabase reopen it when it is null or closed, and return a placeholder when ready
 * is false. Text columns are stored zlib-compressed and pass through decompress before they go
 * into MishnaContainer objects. Loaded tractates, mishnayot and chapters get a token from
 * JniHelper.encrypt, built from a one-letter prefix and an id. It uses a key and IV read once from
 * the keys table and kept in static fields shared by all instances.
 */
package app.database;

import android.content.Context;
import android.database.Cursor;

import com.callavik.kehati.JniHelper;
import com.callavik.kehati.R;
import com.callavik.kehati.model.Item;
import com.callavik.kehati.model.Massechet;
import com.callavik.kehati.model.MishnaContainer;
import com.callavik.kehati.model.Perek;
import com.callavik.kehati.model.Seder;
import com.callavik.kehati.model.ShasStructure;
import com.callavik.kehati.utils.App;

import app.data.DataException;
import app.data.Location;
import common.util.AppUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.InflaterInputStream;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;
import net.sqlcipher.database.SQLiteException;

import org.joda.time.DateTime;
import org.joda.time.Days;

/**
 * Each query method turns the caller's numbers into string bind arguments for rawQuery, reads the
 * first row or walks all rows, and closes the cursor only on the paths shown. Range checks against
 * fixed upper bounds (63 for massechet ids, 525 for perek ids, 4192 for mishna ids) reject input
 * before any SQL runs.
 */
public class MishnaDatabase implements AppConstants {

    /* Queries syntax:
     * qMishna SELECT <column> FROM m WHERE massechet_id=? AND perek=? AND mishna_num=?;
     * qMassechetList SELECT <column> FROM massechet;
     * qMassechetListBySeder SELECT <column> FROM massechet WHERE seder_id=?;
     * qSederList SELECT <column> FROM seder;
     * qMishnaTxtById SELECT <column> FROM m WHERE id=?
     * qMishnaTxt SELECT <column> FROM m WHERE massechet_id=? AND perek=? AND mishna_num=?;
     * qMishnaById SELECT <column> FROM m WHERE id=?;
     * qLastId SELECT <column> FROM m;
     * qMinIdByMassechet SELECT <column> FROM m WHERE massechet_id=?;
     * qMaxIdByMassechet SELECT <column> FROM m WHERE massechet_id=?;
     * qMishnaNumbersById SELECT <column> FROM m WHERE id=?;
     * qPrakimNumInMassechet SELECT <column> FROM m WHERE massechet_id=?;
     * qAllPrakimInShas SELECT <column> FROM m group by massechet_id;
     * qMishnaNumInPerek SELECT <column> FROM m WHERE massechet_id=? AND perek=?;
     * qMassechetById SELECT <column> FROM massechet WHERE id=?;
     * qSederById SELECT <column> FROM seder WHERE id=?;
     * qHakdamaById SELECT <column> FROM massechet WHERE id=?;
     * qPerekLetterIds SELECT <column> FROM m WHERE mishna_num=1 AND letter=?;
     * qLetterById SELECT <column> FROM m WHERE id=?;
     * qSearchSingleWholeWord SELECT <column> FROM wordsearch WHERE word=?;
     * qSearchSingleNotWholeWord SELECT <column> FROM wordsearch WHERE word like ?;
     * qMishnaInRange SELECT <column> FROM m WHERE id BETWEEN ? AND ?;
     * qMinMaxIdByPerek SELECT <column> FROM perek WHERE massechet_id=? AND perek_num=?;
     * qMinMaxIdByPerekId SELECT <column> FROM perek WHERE id=?;
     * qPerekByMishnaID SELECT <column> FROM perek WHERE from_mishna <= ? AND to_mishna >= ? ORDER BY from_mishna LIMIT 1;
     * qMishna_en SELECT <column> FROM m WHERE massechet_id=? AND perek=? AND mishna_num=?;
     * qMishnaById_en SELECT <column> FROM m WHERE id=?;
     * qMishnaInRange_en SELECT <column> FROM m WHERE id BETWEEN ? AND ?;
     * qMishna_msdura SELECT <column> FROM m WHERE massechet_id=? AND perek=? AND mishna_num=?;
     * qMishna_en_msdura SELECT <column> FROM m WHERE massechet_id=? AND perek=? AND mishna_num=?;
     * qMishnaById_msdura SELECT <column> FROM m WHERE id=?;
     * qMishnaById_en_msdura SELECT <column> FROM m WHERE id=?;
     * qMishnaInRange_msdura SELECT <column> FROM m WHERE id BETWEEN ? AND ?;
     * qMishnaInRange_en_msdura SELECT <column> FROM m WHERE id BETWEEN ? AND ?;
     * qPerekNumByPerekId SELECT <column> FROM perek WHERE id=?;
     * qSederNameByMassechetID SELECT <column> FROM seder inner join massechet on seder.id=massechet.seder_id WHERE massechet.id = ?
     * qMassechetByMishnaID SELECT <column> FROM m WHERE id=?;
     * qAudioKey SELECT <column> FROM keys WHERE word='AES_KEY_128';
     * qAudioIV SELECT <column> FROM keys WHERE word='AES_IV';
     */
    public enum QueryKey {
        /**
         * Each constant is a key into the queries map filled by the constructor. The _msdura
         * variants select mishna_sdura where the plain ones select mishna_txt, at the same column
         * index, so one reading path serves both. The _en variants put english_txt where the
         * Hebrew ones have bartenura_txt and kehati_txt, which shifts every later column down by
         * one.
         */
        qMishna, qMassechetList, qMassechetListBySeder, qSederList,
        qMishnaTxtById, qMishnaTxt, qMishnaById, qLastId,qMinIdByMassechet, qMaxIdByMassechet,
        qMishnaNumbersById, qPrakimNumInMassechet, qAllPrakimInShas, qMishnaNumInPerek, qMassechetById,
        qSederById, qHakdamaById, qPerekLetterIds, qLetterById, qSearchSingleWholeWord, qSearchSingleNotWholeWord,
        qMishnaInRange, qMinMaxIdByPerek, qPerekByMishnaID, qMishna_en, qMishnaById_en, qMishnaInRange_en,
        qMishna_msdura, qMishna_en_msdura, qMishnaById_msdura, qMishnaById_en_msdura, qMishnaInRange_msdura,
        qMishnaInRange_en_msdura, qMinMaxIdByPerekId, qMassechetByPerekID, qPerekNumByPerekId, qSederNameByMassechetID,
        qMassechetByMishnaID, qAudioKey, qAudioIV
    }

    /**
     * Static cache filled lazily by getAesKey from the keys table and shared by every instance.
     * While it is still null, each call queries the table again.
     */
    public static byte[] aesKey;
    /**
     * Static cache filled lazily by getAesIv, with the same retry-while-null behavior as aesKey.
     */
    public static byte[] aesIv;
    /**
     * False until openDatabase or AppUtil.prepareDatabase succeeds. Each query method reads it
     * after its reconnect check and returns a fallback value when it is false.
     */
    public boolean ready = false;
    public JniHelper jni;
    /**
     * Null before a successful open and again after close(). openDatabase treats any non-null
     * value as already open, even when the handle has been closed.
     */
    public SQLiteDatabase database = null;
    public Context context;
    public Map<QueryKey, String> queries;

    public MishnaDatabase(Context context) {
        this.context = context;
        // jni has to exist before openDatabase runs at the end of the constructor, because the
        // passphrase is fetched through it.
        jni = new JniHelper(context);
        queries = new HashMap<QueryKey, String>();
        queries.put(QueryKey.qMishna, "SELECT id, mishna_txt, bartenura_txt, kehati_txt, duration FROM m WHERE massechet_id=? AND perek=? AND mishna_num=?;");
        queries.put(QueryKey.qMishna_msdura, "SELECT id, mishna_sdura, bartenura_txt, kehati_txt, duration FROM m WHERE massechet_id=? AND perek=? AND mishna_num=?;");
        queries.put(QueryKey.qMishna_en, "SELECT id, mishna_txt, english_txt, duration FROM m WHERE massechet_id=? AND perek=? AND mishna_num=?;");
        queries.put(QueryKey.qMishna_en_msdura, "SELECT id, mishna_sdura, english_txt, duration FROM m WHERE massechet_id=? AND perek=? AND mishna_num=?;");
        queries.put(QueryKey.qMishnaTxtById, "SELECT mishna_txt FROM m WHERE id=?;");
        queries.put(QueryKey.qMishnaTxt, "SELECT mishna_txt FROM m WHERE massechet_id=? AND perek=? AND mishna_num=?;");
        queries.put(QueryKey.qMishnaById, "SELECT id, massechet_id, perek, mishna_num, mishna_txt, bartenura_txt, kehati_txt, duration FROM m WHERE id=?;");
        queries.put(QueryKey.qMishnaById_msdura, "SELECT id, massechet_id, perek, mishna_num, mishna_sdura, bartenura_txt, kehati_txt, duration FROM m WHERE id=?;");
        queries.put(QueryKey.qMishnaById_en, "SELECT id, massechet_id, perek, mishna_num, mishna_txt, english_txt, duration FROM m WHERE id=?;");
        queries.put(QueryKey.qMishnaById_en_msdura, "SELECT id, massechet_id, perek, mishna_num, mishna_sdura, english_txt, duration FROM m WHERE id=?;");
        queries.put(QueryKey.qMishnaNumbersById, "SELECT massechet_id, perek, mishna_num FROM m WHERE id=?;");
        queries.put(QueryKey.qMassechetList, "SELECT id, en_name, he_name, seder_id FROM massechet;");
        queries.put(QueryKey.qMassechetListBySeder, "SELECT id, en_name, he_name, duration FROM massechet WHERE seder_id=?;");
        queries.put(QueryKey.qSederList, "SELECT id, en_name, he_name FROM seder;");
        queries.put(QueryKey.qLastId, "SELECT max(id) FROM m;");
        queries.put(QueryKey.qMinIdByMassechet, "SELECT min(id) FROM m WHERE massechet_id=?;");
        queries.put(QueryKey.qMaxIdByMassechet, "SELECT max(id) FROM m WHERE massechet_id=?;");
        queries.put(QueryKey.qPrakimNumInMassechet, "SELECT max(perek) FROM m WHERE massechet_id=?;");
        queries.put(QueryKey.qAllPrakimInShas, "SELECT max(perek) FROM m group by massechet_id;");
        queries.put(QueryKey.qMishnaNumInPerek, "SELECT max(mishna_num) FROM m WHERE massechet_id=? AND perek=?;");
        queries.put(QueryKey.qMassechetById, "SELECT id, en_name, he_name, duration FROM massechet WHERE id=?;");
        queries.put(QueryKey.qSederById, "SELECT id, en_name, he_name, seder_id FROM seder WHERE id=?;");
        queries.put(QueryKey.qHakdamaById, "SELECT hakdama_txt FROM massechet WHERE id=?;");
        queries.put(QueryKey.qPerekLetterIds, "SELECT id FROM m WHERE mishna_num=1 AND letter=?;");
        queries.put(QueryKey.qLetterById, "SELECT letter FROM m WHERE id=?;");
        queries.put(QueryKey.qSearchSingleWholeWord, "SELECT cnt FROM wordsearch WHERE word=?;");
        queries.put(QueryKey.qSearchSingleNotWholeWord, "SELECT cnt FROM wordsearch WHERE word like ?;");
        queries.put(QueryKey.qMishnaInRange, "SELECT id, massechet_id, perek, mishna_num, mishna_txt, kehati_txt FROM m WHERE id BETWEEN ? AND ?;");
        queries.put(QueryKey.qMishnaInRange_msdura, "SELECT id, massechet_id, perek, mishna_num, mishna_sdura FROM m WHERE id BETWEEN ? AND ?;");
        queries.put(QueryKey.qMishnaInRange_en, "SELECT id, massechet_id, perek, mishna_num, mishna_txt, english_txt FROM m WHERE id BETWEEN ? AND ?;");
        queries.put(QueryKey.qMishnaInRange_en_msdura, "SELECT id, massechet_id, perek, mishna_num, mishna_sdura FROM m WHERE id BETWEEN ? AND ?;");
        queries.put(QueryKey.qMinMaxIdByPerek, "SELECT id, from_mishna, to_mishna, duration FROM perek WHERE massechet_id = ? AND perek_num=?;");
        queries.put(QueryKey.qMinMaxIdByPerekId, "SELECT id, from_mishna, to_mishna, duration FROM perek WHERE id = ?;");
        queries.put(QueryKey.qPerekNumByPerekId, "SELECT perek_num FROM perek WHERE id = ?;");
        queries.put(QueryKey.qPerekByMishnaID, "SELECT id, massechet_id, perek_num, from_mishna, to_mishna, duration FROM perek WHERE from_mishna <= ? AND to_mishna >= ? ORDER BY from_mishna ASC LIMIT 1;");
        queries.put(QueryKey.qMassechetByPerekID, "SELECT massechet_id FROM perek WHERE id = ?;");
        queries.put(QueryKey.qMassechetByMishnaID, "SELECT massechet_id FROM m WHERE id = ?;");
        queries.put(QueryKey.qSederNameByMassechetID, "SELECT seder.he_name FROM seder INNER JOIN massechet ON seder.id=massechet.seder_id WHERE massechet.id=?;");
        queries.put(QueryKey.qAudioKey, "SELECT val FROM keys WHERE word = 'AES_KEY_128';");
        queries.put(QueryKey.qAudioIV, "SELECT val FROM keys WHERE word = 'AES_IV';");
        // The query map is complete before this point, so anything that runs after a successful
        // open can look up any QueryKey.
        ready = openDatabase();

        // Display labels are registered twice for the same two entries, once keyed by global
        // mishna id and once by perek id, so either kind of id finds the label.
        perekLabelsByMishna.put(2579, "קנין תורה");
        perekLabelsByMishna.put(655, "אנדרוגינוס");
        perekLabelsByPerek.put(305, "קנין תורה");
        perekLabelsByPerek.put(75, "אנדרוגינוס");
    }

    /**
     * Looks up one mishna by tractate, chapter and number. A massechetId of 0 or a failed open
     * gives a "Text not available" container, and mishnaNum 0 is routed to the tractate
     * introduction. Returns null when no row matches.
     */
    public MishnaContainer loadMishna(int massechetId, int perekNum, int mishnaNum) {
        if (database == null || !database.isOpen()) {
            ready = AppUtil.prepareDatabase(this);
        }
        if (!ready || massechetId == 0 )
            return new MishnaContainer(0, null, 0, 0, "Text not available", "", "");
        //Hakdama case
        if (mishnaNum == 0)
             return loadHakdama(getMassechet(massechetId));

        MishnaContainer   mishnaObj = null;
        Cursor cursor = null;
        boolean hebrew = App.instance.isTextHebrew();
        boolean mishnaSdura = App.instance.isMishnaSdura();
        // Two settings pick one of four queries. The Hebrew ones return five columns (id, text,
        // bartenura, kehati, duration) and the English ones return four (id, text, english,
        // duration). The branches below read them by those positions.
        QueryKey qk = (hebrew ? (mishnaSdura ? QueryKey.qMishna_msdura : QueryKey.qMishna) :
                (mishnaSdura ? QueryKey.qMishna_en_msdura : QueryKey.qMishna_en));

        cursor  = database.rawQuery(queries.get(qk), new String[] {Integer.toString(massechetId),
                                                                   Integer.toString(perekNum),
                                                                   Integer.toString(mishnaNum)});
        if (cursor != null ) {
            if (cursor.moveToFirst()) {
                int id = cursor.getInt(0);
                Massechet mas = getMassechet(massechetId);
                if (hebrew)
                    mishnaObj = new MishnaContainer(id, mas, perekNum, mishnaNum, decompress(cursor.getBlob(1)), decompress(cursor.getBlob(2)), decompress(cursor.getBlob(3)), cursor.getInt(4));
                else //default is English
                    mishnaObj = new MishnaContainer(id, mas, perekNum, mishnaNum, decompress(cursor.getBlob(1)), null, decompress(cursor.getBlob(2)), cursor.getInt(3));
                // The token is stored as the container's source. getMassechet above has already
                // tagged the tractate the same way.
                applyMishnaKey(mishnaObj);
            }
            cursor.close();
        }
        return mishnaObj;
    }

    /**
     * Builds an introduction pseudo-mishna with id 0, perek 1 and mishna 0. If getHakdama fails
     * once, the tractate is linked to this database and asked again. If that also fails, text
     * stays "" and a container is still returned.
     */
    public MishnaContainer loadHakdama(Massechet mas) {
        String text = "";
        try {
            text = mas.getHakdama();
        } catch (DataException e1) {
            //Retry after attaching this database to the massechet
            mas.setDatabase(this);
            try {
                text = mas.getHakdama();
            } catch (DataException e) {
                e.printStackTrace();
            }
        }
        // The database marks a missing introduction with the same text as the empty_hakdama
        // resource. That text is replaced by a localized notice followed by the tractate name.
        if (text.equals(context.getResources().getString(R.string.empty_hakdama))) {
            boolean hebrew = App.instance.isTextHebrew();
            text = context.getResources().getString(R.string.no_hakdama_available) +
                    " " + (hebrew ? mas.getHebrewName() : mas.getEnglishName());
        }
        MishnaContainer mishObj = new MishnaContainer(0, mas, 1, 0, text, "", "", mas.getDuration());
        // The source is the tractate's note, which applyMassechetKey filled with the "h"-prefixed
        // token.
        mishObj.setSource(mas.getNote());
        return mishObj;
    }

    /**
     * Picks a mishna from the whole days between a fixed start day and today, stepping two ids a
     * day and wrapping at 4192. Example: day 10 gives 10*2%4192+1 = 21, day 2095 gives 4191, and
     * day 2096 gives 4192%4192+1 = 1. Because 2*days is even and 4192 is even, only odd ids ever
     * come up, and the cycle repeats every 2096 days.
     */
    public MishnaContainer getDailyMishna() {
        //Get daily mishna according to the days elapsed from first date to today
        DateTime date = new DateTime(2010, 7, 4, 0, 0);
        DateTime currentDate = new DateTime();
        // If the device clock is before the start day the result is negative. For day -1 the id
        // becomes -1, and loadMishnaById answers it with the "Text not available" container.
        long daysElapsed = daysBetween(date, currentDate);
        int mishnaOffset = (int) (daysElapsed * 2 % 4192 + 1);
         return loadMishnaById(mishnaOffset);
    }

    /**
     * Same as loadMishna but keyed by the global id. Here the tractate, chapter and number are
     * read from the row itself, so every column index is one or more higher than in loadMishna.
     */
    public MishnaContainer loadMishnaById(int globalMishnaNumber) {
        if (database == null || !database.isOpen())
            ready = AppUtil.prepareDatabase(this);

        if (!ready || globalMishnaNumber <= 0 || globalMishnaNumber > 4192)
            return new MishnaContainer(0, null, 0, 0, "Text not available", "", "");
        MishnaContainer   mishnaObj = null;
        Cursor cursor = null;
        boolean hebrew = App.instance.isTextHebrew();
        boolean mishnaSdura = App.instance.isMishnaSdura();
        QueryKey qk = (hebrew ? (mishnaSdura ? QueryKey.qMishnaById_msdura : QueryKey.qMishnaById) :
                (mishnaSdura ? QueryKey.qMishnaById_en_msdura : QueryKey.qMishnaById_en));
        // The same four-way choice of query as in loadMishna. Hebrew rows have eight columns and
        // English rows seven.
        cursor  = database.rawQuery(queries.get(qk), new String[]{Integer.toString(globalMishnaNumber)});
        if (cursor != null && cursor.moveToFirst()) {
            Massechet mas = getMassechet(cursor.getInt(1));
            int perek = cursor.getInt(2);
            int mishna = cursor.getInt(3);
            if (hebrew)
                mishnaObj = new MishnaContainer(globalMishnaNumber, mas, perek, mishna, decompress(cursor.getBlob(4)), decompress(cursor.getBlob(5)), decompress(cursor.getBlob(6)), cursor.getInt(7));
            else //assume English is requested
                mishnaObj = new MishnaContainer(globalMishnaNumber, mas, perek, mishna, decompress(cursor.getBlob(4)), null, decompress(cursor.getBlob(5)), cursor.getInt(6));
            applyMishnaKey(mishnaObj);
            cursor.close();
        }
	    return mishnaObj;
    }

    /**
     * Formats a mishna id as "name chapter, mishna", using Hebrew numerals when isHebrew is true.
     * Example in English: a mishna in chapter 3, number 5 gives "<name> 3, 5". The values -1 and
     * -2 are answered before any lookup, and both give the el_male_rachamim string.
     */
    public String getReferenceTitle(int mishnaId) {
        if (mishnaId == -1)
            return context.getResources().getString(R.string.el_male_rachamim);
        if (mishnaId == -2)
            return context.getResources().getString(R.string.el_male_rachamim);

        Location ref = getMishnaLocation(mishnaId);
        Item mss = getMassechet(ref.massechetId);
        if (mss == null) return "";

        boolean hebrew = App.instance.isHebrew();
        String massechetName = (hebrew ? mss.getHebrewName() :
                                         mss.getEnglishName());
        // Only reached with id 0. getMishnaLocation returns zeros for it without querying, and the
        // result is the hakdama word followed by the tractate name.
        if (mishnaId == 0) //Hakdama
            return context.getResources().getString(R.string.hakdama) + " " + massechetName;

        return massechetName + " " +
               (hebrew ? HebrewNumbers.toHebrewNumeral(ref.perekNum) :
                        String.valueOf(ref.perekNum)) + ", " +
               (hebrew ? HebrewNumbers.toHebrewNumeral(ref.mishnaNum) :
                    String.valueOf(ref.mishnaNum));
    }

    /**
     * Always builds a Hebrew title ("<name> פרק <numeral>") whatever the language setting.
     * perekNum stays 0 if the perek row is missing, and an out-of-range id gives "".
     */
    public String getPerekTitle(int perekId) {
        if (perekId <= 0 || perekId > 525)
            return "";

        Massechet mss = getMassechetByPerek(perekId);
        int perekNum = 0;
        if (database == null || !database.isOpen())
            ready = AppUtil.prepareDatabase(this);

        if (ready && (perekId >= 1 && perekId <= 525)) {
            Cursor cursor  = database.rawQuery(queries.get(QueryKey.qPerekNumByPerekId), new String[] {Integer.toString(perekId)});
            if (cursor != null && cursor.moveToFirst()) {
                perekNum = cursor.getInt(0);
                cursor.close();
            }
        }
        if (mss != null)
            return mss.getHebrewName() + " פרק " + HebrewNumbers.toHebrewNumeral(perekNum);
        else
            return "";
    }

    /**
     * Works from numbers the caller already has, with no mishna row lookup. A non-positive
     * massechetId gives just the hakdama word. A chapter and mishna both above 0 give "name
     * chapter, mishna". Anything else gives "hakdama name".
     */
    public String getLocationTitle(int massechetId, int perekNum, int mishnaNum) {
        String hakdama = context.getResources().getString(R.string.hakdama);
        if (massechetId <= 0) {
            return hakdama;
        }
        Item mss = getMassechet(massechetId);
        if (mss == null) return "";

        boolean hebrew = App.instance.isHebrew();
        String massechetName = (hebrew ? mss.getHebrewName() :
                                         mss.getEnglishName());
        if (perekNum > 0 && mishnaNum > 0) {
            return massechetName + " " +
                (hebrew ? HebrewNumbers.toHebrewNumeral(perekNum) :
                        String.valueOf(perekNum)) + ", " +
                (hebrew ? HebrewNumbers.toHebrewNumeral(mishnaNum) :
                    String.valueOf(mishnaNum));
        }
        return hakdama + " " + massechetName;
    }

    /**
     * Compares calendar days through LocalDate, so the time of day and partial days do not change
     * the count.
     */
    public static long daysBetween(DateTime start, DateTime end) {
        return Days.daysBetween(start.toLocalDate(), end.toLocalDate()).getDays();
    }

    public static DateTime now() {
        return new DateTime();
    }

    /**
     * Returns the highest mishna_num in the given chapter, which is the chapter's length when
     * numbering starts at 1. Gives 0 when the database is not ready or the tractate id is outside
     * 1..63. perekNum is not range-checked.
     */
    public int getMishnaCount(int massechetId, int perekNum) {
        int num = 0;
        if (database == null || !database.isOpen())
            ready = AppUtil.prepareDatabase(this);
        if (!ready)
            return 0;
        if (massechetId >= 1 && massechetId <= 63) {
	        Cursor cursor  = database.rawQuery(queries.get(QueryKey.qMishnaNumInPerek), new String[]{Integer.toString(massechetId), Integer.toString(perekNum)});
		    if (cursor != null && cursor.moveToFirst()) {
			   num = cursor.getInt(0);
			   cursor.close();
		    }
    	}
	    return num;
    }

    /**
     * Encrypts "h" plus the tractate id and stores the lower-cased result as the tractate's note.
     * The key and IV come from the static caches, so the first call may query the keys table. A
     * null token leaves the note unchanged.
     */
    public final Massechet applyMassechetKey(Massechet massechet) {
        byte[] key = getAesKey();
        byte[] iv = getAesIv();
        String token = JniHelper.encrypt("h" + Integer.toString(massechet.getId()), key, iv);
        if (token != null)
            massechet.setNote(token.toLowerCase());
        return massechet;
    }

    /**
     * Same scheme as applyMassechetKey with prefix "m" and the mishna's id. The result goes into
     * the container's source.
     */
    public final MishnaContainer applyMishnaKey(MishnaContainer mishna) {
        byte[] key = getAesKey();
        byte[] iv = getAesIv();
        String token = JniHelper.encrypt("m" + Integer.toString(mishna.getId()), key, iv);
        if (token != null)
            mishna.setSource(token.toLowerCase());
        return mishna;
    }

    /**
     * Same scheme with prefix "p" and the chapter number returned by getChapterNumber. The result
     * goes into the chapter's title.
     */
    public final Perek applyPerekKey(Perek perek) {
        byte[] key = getAesKey();
        byte[] iv = getAesIv();
        String token = JniHelper.encrypt("p" + Integer.toString(perek.getChapterNumber()), key, iv);
        if (token != null)
            perek.setTitle(token.toLowerCase());
        return perek;
    }

    /**
     * Returns the letter column for a mishna id, or "" when the database is not ready, the id is
     * outside 1..4192 or no row matches.
     */
    public String getLetter(int id) {
        String letter = "";
	    if (database == null || !database.isOpen())
            ready = AppUtil.prepareDatabase(this);
        if (!ready || id < 1 || id > 4192)
            return letter;
	    Cursor cursor  = database.rawQuery(queries.get(QueryKey.qLetterById), new String[]{Integer.toString(id)});
		if (cursor != null && cursor.moveToFirst()) {
			letter = cursor.getString(0);
			cursor.close();
		}
		return letter;
    }

    /**
     * Decompresses compressed text (mainly from database)
     */
    public final String decompress(byte[] bytes) {
        // A null blob, such as a NULL column, yields this placeholder instead of throwing.
        String text = "Text not available";
        if (bytes != null) {
            // InflaterInputStream reads the zlib format. The loop copies 8 KB chunks until read
            // returns -1 at the end of the stream.
            InputStream is = new InflaterInputStream(new ByteArrayInputStream(bytes));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[8192];
                int len;
                while((len = is.read(buffer))>0) {
                    out.write(buffer, 0, len);
                }
                is.close();
                text = new String(out.toByteArray(),"UTF-8");
            } catch (IOException e) {
                // A corrupt or truncated blob surfaces as an unchecked AssertionError, so callers
                // do not have to catch IOException.
                throw new AssertionError(e);
            }
        }
        return text;
    }

    /**
     * Returns the ids of every mishna numbered 1 whose letter column matches, in the order the
     * cursor yields them. Gives an empty list when the database is not ready.
     */
    public List<Integer> getPerekIdsByLetter(String letter) {
        //Only the first character is looked up
        if (letter.length() > 1)
            letter = letter.substring(0, 1);
        List<Integer> multiResults = new ArrayList<Integer>();
        if (database == null || !database.isOpen())
            ready = AppUtil.prepareDatabase(this);

        if (!ready)
        	return multiResults;
	    Cursor cursor  = database.rawQuery(queries.get(QueryKey.qPerekLetterIds), new String[]{letter});
	    if (cursor != null && cursor.moveToFirst()) {
		  while (!cursor.isAfterLast()) {
		      multiResults.add(cursor.getInt(0));
		      cursor.moveToNext();
		  }
		}
	    if (cursor != null)
	        cursor.close();
	    return multiResults;
    }

    /**
     * Each wordsearch row's cnt column holds a comma-separated list of mishna ids, for example
     * "12,40,41", which becomes 12, 40 and 41. With wholeWord false the word is wrapped in % for
     * LIKE, so several rows can match, and the set merges ids they share. A "%" or "_" inside word
     * also acts as a LIKE wildcard.
     */
    public final Set<Integer> searchWords(String word, Boolean wholeWord) {
        Set<Integer> mishnaIdsForWord = new HashSet<Integer>();
        if (database == null || !database.isOpen())
            ready = AppUtil.prepareDatabase(this);

        if (!ready)
            return mishnaIdsForWord;
        Cursor cursor = null;
        if (wholeWord)
            cursor = database.rawQuery(queries.get(QueryKey.qSearchSingleWholeWord), new String[] {word});
        else
            cursor = database.rawQuery(queries.get(QueryKey.qSearchSingleNotWholeWord), new String[] {"%" + word + "%"});
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    String idString = cursor.getString(0);
                    String[] ids = idString.split(",");
                    for (String id : ids) {
                        // parseInt throws NumberFormatException if an entry is not a plain
                        // integer, for example one with surrounding spaces.
                        mishnaIdsForWord.add(Integer.parseInt(id));
                    }
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
        return mishnaIdsForWord;
    }
    
    /**
     * Nulling the field makes the next query method's check see a missing connection and trigger a
     * reopen.
     */
    public void close() {
        if (database == null)
            return;
		database.close();
		database = null;
    }
    
    /**
     * Returns a placeholder tractate with id 0 for invalid ids or an unready database, but null
     * when a valid id has no row. Callers such as getReferenceTitle check for both.
     */
    public Massechet getMassechet(int massechetId) {
        if (database == null || !database.isOpen())     
            ready = AppUtil.prepareDatabase(this);

        if (!ready || massechetId < 1 || massechetId > 63)
             return new Massechet(0, "Not available", "", this);
        Cursor cursor = database.rawQuery(queries.get(QueryKey.qMassechetById), new String[]{Integer.toString(massechetId)});
        Massechet mss = null;
		if (cursor != null && cursor.moveToFirst()) {
            // qMassechetById's fourth column is duration, which goes into the five-argument
            // constructor.
            mss = new Massechet(cursor.getInt(0), cursor.getString(1),
                                cursor.getString(2), this, cursor.getInt(3));
            applyMassechetKey(mss);
            cursor.close();
		}
		return mss;
    }

    public String stripNonHebrew(String str) {
        // Keeps only the Unicode letters U+05D0 (alef) to U+05EA (tav) and whitespace. Vowel
        // points, cantillation marks, punctuation and Latin text are removed, so "שָׁלוֹם, עוֹלָם"
        // becomes "שלום עולם".
        Pattern p = Pattern.compile("[^\\u05D0-\\u05EA\\s]");
        Matcher m = p.matcher(str);
        return m.replaceAll("");
    }

    /* isLastPerek returns true if the perek's to_mishna equals
     * the last mishna id of the massechet that contains the perek
     */
    public boolean isLastPerek(Perek perek) {
        // A chapter number of 0 marks the empty Perek(0, 0, 0) that the lookup methods return on
        // failure.
        if (perek.getChapterNumber() == 0)
            return false;
        // getChapterNumber is passed where getMassechetByPerek expects a perek table id, and the
        // result is compared against getLastMishnaId for that tractate.
        Item mss = getMassechetByPerek(perek.getChapterNumber());
        if (mss == null) return false;
        // A perek is last when its to_mishna equals the highest mishna id of its massechet.
        return perek.getToMishna() == getLastMishnaId(mss.getId());
    }

    /**
     * Reads the IV blob once and caches it in the static aesIv. Returns null when the database is
     * not ready or the row is missing, and in that case the next call queries again.
     */
    public byte[] getAesIv() {
        if (aesIv != null)
            return aesIv;
        byte[] iv = null;
        if (database == null || !database.isOpen())
            ready = AppUtil.prepareDatabase(this);

        if (!ready) return null;
        Cursor cursor = database.rawQuery(queries.get(QueryKey.qAudioIV), null);
        if (cursor != null ) {
            if (cursor.moveToFirst())
                iv = cursor.getBlob(0);
            cursor.close();
        }
        aesIv = iv;
        return iv;
    }

    /**
     * Maps a global mishna id to its tractate in two steps: the tractate id from table m, then
     * getMassechet. Gives the id-0 placeholder for out-of-range input and null when there is no
     * row.
     */
    public Massechet getMassechetByMishna(int mishnaNumber) {
        if (database == null || !database.isOpen())
            ready = AppUtil.prepareDatabase(this);
        if (!ready || mishnaNumber < 1 || mishnaNumber > 4192)
            return new Massechet(0, "Not available", "", this);

	    Cursor cursor  = database.rawQuery(queries.get(QueryKey.qMassechetByMishnaID), new String[] {Integer.toString(mishnaNumber)});
	    Massechet mss = null;
		if (cursor != null && cursor.moveToFirst()) {
			mss = getMassechet(cursor.getInt(0));
			cursor.close();
		}
        return mss;
    }

    /**
     * Same lazy, static caching as getAesIv, for the AES_KEY_128 row.
     */
    public byte[] getAesKey() {
        if (aesKey != null)
            return aesKey;
        byte[] key = null;
        if (database == null || !database.isOpen())
            ready = AppUtil.prepareDatabase(this);

        if (!ready) return null;
        Cursor cursor = database.rawQuery(queries.get(QueryKey.qAudioKey), null);
        if (cursor != null) {
            if (cursor.moveToFirst())
                key = cursor.getBlob(0);
            cursor.close();
        }
        aesKey = key;
        return key;
    }

	/**
	 * Like getMassechetByMishna, but reads massechet_id from the perek table, so the argument is a
	 * perek id in 1..525.
	 */
	public Massechet getMassechetByPerek(int perekNumber) {
        if (database == null || !database.isOpen())
            ready = AppUtil.prepareDatabase(this);
        if (!ready || perekNumber < 1 || perekNumber > 525)
            return new Massechet(0, "Not available", "", this);

	    Cursor cursor  = database.rawQuery(queries.get(QueryKey.qMassechetByPerekID), new String[] {Integer.toString(perekNumber)});
	    Massechet mss = null;
		if (cursor != null && cursor.moveToFirst()) {
			mss = getMassechet(cursor.getInt(0));
			cursor.close();
		}
        return mss;
    }

    /**
     * Highest id in table m for the tractate. Gives 0 for ids outside 1..63, an unready database
     * or no row.
     */
    public int getLastMishnaId(int masechetId) {
        int id = 0;
        if (masechetId < 1 || masechetId > 63) return id;
	    if (database == null || !database.isOpen())
            ready = AppUtil.prepareDatabase(this);
            
        if (!ready) return id;

	    Cursor cursor  = database.rawQuery(queries.get(QueryKey.qMaxIdByMassechet), new String[]{Integer.toString(masechetId)});
		if (cursor != null && cursor.moveToFirst()) {
			id = cursor.getInt(0);
			cursor.close();
		}
		return id;
	}
    
    /**
     * Builds the tree in two levels: one query for all orders, and for each order a second query
     * for its tractates. Each tractate gets its token before it is added. Neither query has ORDER
     * BY, so the children keep the order SQLite returns.
     */
    public ShasStructure getShasStructure() {        
        ShasStructure container = new ShasStructure("Shas", "שס");
        if (database == null || !database.isOpen())
            ready = AppUtil.prepareDatabase(this);

        if (!ready) return container;

        Cursor cursor = database.rawQuery(queries.get(QueryKey.qSederList), null);
        if (cursor != null && cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
            	Seder seder = new Seder(cursor.getInt(0), cursor.getString(1), cursor.getString(2));
            	// The inner cursor is opened and closed inside each outer iteration, so only two
            	// cursors are open at once.
            	Cursor subcursor = database.rawQuery(queries.get(QueryKey.qMassechetListBySeder), new String[]{Integer.toString(seder.getId())});
            	if (subcursor != null && subcursor.moveToFirst()) {
            		while (!subcursor.isAfterLast()) {
            			Massechet mss = new Massechet(subcursor.getInt(0),
	                                                  subcursor.getString(1),
                                                      subcursor.getString(2), this,
                                                      subcursor.getInt(3));
                        applyMassechetKey(mss);
            			seder.addItem(mss);
						subcursor.moveToNext();
					}
            		subcursor.close();
            	}
            	container.addItem(seder);
            	cursor.moveToNext();
            }
            cursor.close();
        }
        return container;
    }
        
	/**
	 * Lowest id in table m for the tractate. It pairs with getLastMishnaId to give the tractate's
	 * id range. Returns 0 on invalid input.
	 */
	public int getFirstMishnaId(int masechetId) {
	    int id = 0;
        if (masechetId < 1 || masechetId > 63) return id;
	    if (database == null || !database.isOpen())
            ready = AppUtil.prepareDatabase(this);
        if (!ready) return id;

	    Cursor cursor  = database.rawQuery(queries.get(QueryKey.qMinIdByMassechet), new String[]{Integer.toString(masechetId)});
		if (cursor != null && cursor.moveToFirst()) {
			id = cursor.getInt(0);
			cursor.close();
		}
		return id;

	}

    /**
     * Returns false without touching the field when the file is missing from the app's database
     * directory. A wrong passphrase or unreadable file surfaces as SQLiteException and is turned
     * into false.
     */
    public Boolean openDatabase() {
        if (database != null)
            return true;
        File databaseFile = context.getDatabasePath("m.sqlite");
        if (databaseFile == null || !databaseFile.exists())
            return false;
        // SQLCipher's native libraries must be loaded before any SQLiteDatabase call.
        SQLiteDatabase.loadLibs(context);

        SQLiteDatabaseHook hook = new SQLiteDatabaseHook() {
            @Override
            public void preKey(SQLiteDatabase database) {
                database.rawExecSQL("PRAGMA cipher_default_compatibility = 3;");
            }
            @Override
            public void postKey(SQLiteDatabase database) {
                database.rawExecSQL("PRAGMA cipher_compatibility = 3;");
            }
        };

        //The database password comes from native code
        try {
            database = SQLiteDatabase.openOrCreateDatabase(databaseFile, jni.GetStringFromNative(context), null, hook);
        } catch (SQLiteException e) {
            database = null;
        }

        return (database != null);
    }

    /**
     * Returns the mishna's main text with everything but Hebrew letters and whitespace stripped.
     * An invalid id or unready database gives "", and a NULL blob ends up as the stripped
     * placeholder "  ", since the Latin letters are removed.
     */
    public String getMishnaText(int globalMishnaNumber) {
        String text = "";
        if (database == null || !database.isOpen())
            ready = AppUtil.prepareDatabase(this);
        if (!ready || globalMishnaNumber < 1 || globalMishnaNumber > 4192) {
            return text;
        }

	    Cursor cursor  = database.rawQuery(queries.get(QueryKey.qMishnaTxtById), new String[]{Integer.toString(globalMishnaNumber)});
		if (cursor != null && cursor.moveToFirst()) {
			text = decompress(cursor.getBlob(0));
			cursor.close();
		}
        return stripNonHebrew(text);
	}

    /**
     * Without a valid row the Location keeps the id with zeros for tractate, chapter and number.
     * getReferenceTitle relies on that for id 0.
     */
    public Location getMishnaLocation(int mishnaNumber) {
    	if (database == null || !database.isOpen())
            ready = AppUtil.prepareDatabase(this);

        Location ref = new Location(mishnaNumber, 0, 0, 0);
        if (!ready || mishnaNumber <= 0 || mishnaNumber > 4192)
            return ref;

		Cursor cursor  = database.rawQuery(queries.get(QueryKey.qMishnaNumbersById), new String[]{Integer.toString(mishnaNumber)});
		if (cursor != null && cursor.moveToFirst()) {
			ref = new Location(mishnaNumber, cursor.getInt(0), cursor.getInt(1), cursor.getInt(2));
			cursor.close();
		}
	    return ref;
	}

    public Perek getPerekByMishna(int globalMishnaNumber) {
	    if (database == null || !database.isOpen())
            ready = AppUtil.prepareDatabase(this);

        if (!ready || globalMishnaNumber < 1 || globalMishnaNumber > 4192)
            return new Perek(0, 0, 0);

        String mishnaId = Integer.toString(globalMishnaNumber);
	    // The same id fills both placeholders, selecting the chapter whose from_mishna..to_mishna
	    // range contains it, and the smallest from_mishna wins if ranges overlap. Columns 1 and 2
	    // (massechet_id, perek_num) are skipped, so the Perek gets id, from_mishna, to_mishna and
	    // duration.
	    Cursor cursor  = database.rawQuery(queries.get(QueryKey.qPerekByMishnaID), new String[]{mishnaId, mishnaId});
        if (cursor != null && cursor.moveToFirst()) {
			Perek perek = new Perek(cursor.getInt(0), cursor.getInt(3), cursor.getInt(4),
                                    cursor.getInt(5));
            cursor.close();
            applyPerekKey(perek);
            return perek;
        }
		return new Perek(0, 0, 0);
    }

    /**
     * qMinMaxIdByPerekId returns exactly id, from_mishna, to_mishna and duration, so columns 0-3
     * map straight onto the constructor. Failure gives the empty Perek(0, 0, 0).
     */
    public Perek getPerekById(int id) {
	    if (database == null || !database.isOpen())
            ready = AppUtil.prepareDatabase(this);

        if (!ready || id < 1 || id > 525)
            return new Perek(0, 0, 0);

	    Cursor cursor  = database.rawQuery(queries.get(QueryKey.qMinMaxIdByPerekId), new String[]{Integer.toString(id)});
        if (cursor != null && cursor.moveToFirst()) {
            Perek perek = new Perek(cursor.getInt(0), cursor.getInt(1), cursor.getInt(2),
                                    cursor.getInt(3));
            cursor.close();
            applyPerekKey(perek);
            return perek;
        }
		return new Perek(0, 0, 0);
    }

    /**
     * Joins seder to massechet and returns the order's Hebrew name. Gives "Not available" for ids
     * outside 1..63, an unready database or no matching row.
     */
    public String getSederName(int massechetId) {
        if (database == null || !database.isOpen())
            ready = AppUtil.prepareDatabase(this);

        if (massechetId < 1 || massechetId > 63 || !ready)
            return "Not available";

	    Cursor cursor  = database.rawQuery(queries.get(QueryKey.qSederNameByMassechetID), new String[]{Integer.toString(massechetId)});
        String sederName = "Not available";
	    if (cursor != null && cursor.moveToFirst()) {
			sederName = cursor.getString(0);
			cursor.close();
		}
		return sederName;    	
    }

}
