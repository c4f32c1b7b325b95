/*
 * Static helpers: one makes sure a MishnaDatabase has a usable handle before queries, the other
 * wraps a single string pair in a Bundle.
 */
package common.util;

import android.os.Bundle;

import app.database.MishnaDatabase;

/**
 * Small helpers shared by the database, media and screen classes.
 */
public class AppUtil
{
    /**
     * Reopens the database when its handle is closed or missing, and says whether it is open.
     */
    public static boolean prepareDatabase(MishnaDatabase mishnaDatabase) {
        // openDatabase counts any non-null handle as open, so a closed one is dropped first
        if (mishnaDatabase.database != null && !mishnaDatabase.database.isOpen()) {
            mishnaDatabase.database = null;
        }
        // The result is whatever openDatabase reports for the kept or freshly dropped handle.
        return mishnaDatabase.openDatabase();
    }

    /**
     * Builds a new Bundle holding just this one key and value.
     */
    public static Bundle bundleOf(String key, String value) {
        Bundle bundle = new Bundle();
        bundle.putString(key, value);
        return bundle;
    }
}
