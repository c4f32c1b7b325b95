/*
 * Runs at app start: it stores default text and app languages if none are set, prepares the
 * bundled SQLite database off the main thread, and then opens the main activity. The flow is
 * onCreate, then LoadDatabaseTask.doInBackground calling prepareDatabase, then onPostExecute
 * calling openMainActivity with any URL taken from the launch intent. prepareDatabase copies the
 * database from assets into the app's database folder on first run, when the asset's version
 * number exceeds the stored one, or when the file is missing. A new intent arriving at a live
 * splash screen goes straight to the main activity with its URL.
 */
package com.callavik.kehati;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import app.database.LocaleManager;

import com.callavik.kehati.utils.App;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class SplashScreenActivity extends AppCompatActivity {

    /**
     * Returns true only if any copy that was attempted succeeded and the file exists afterwards.
     * It reads the application context from App.instance, so it does not depend on this activity.
     */
    public static boolean prepareDatabase() {
        boolean success = true;
        boolean needsCopy = false;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getAppContext());
        boolean previouslyStarted = prefs.getBoolean(getAppContext().getString(R.string.pref_previously_started), false);
        if (!previouslyStarted) {
            // First run
            SharedPreferences.Editor ed = prefs.edit();
            ed.putBoolean(getAppContext().getString(R.string.pref_previously_started), true);
            ed.apply();
            needsCopy = true;
        }
        // if db version has changed, recopy db
        int currentDbVersion = prefs.getInt(getAppContext().getString(R.string.current_db_version), -1);

        // read db version in assets/db/version.txt
        AssetManager assetManager = getAppContext().getAssets();
        BufferedReader reader = null;
        int sourceDbVersion = 0;

        try {
            InputStream inputStream = assetManager.open("db" + File.separator + "version.txt");
            reader = new BufferedReader(new InputStreamReader(inputStream));
            // Expects a first line of the form key=value and takes the number after the first '='.
            // For example, "version = 4" gives 4.
            sourceDbVersion = Integer.parseInt(reader.readLine().split("=")[1].trim());
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    // nothing we can do here
                }
            }
        }

        // Example: stored 3 and asset 4 triggers a recopy and records 4. Stored 4 and asset 4 does
        // not.
        if (currentDbVersion < sourceDbVersion) {
            // db needs to be recopied
            SharedPreferences.Editor ed = prefs.edit();
            // The new version is recorded before the copy. A failed copy is retried because
            // copyFile removes what it wrote.
            ed.putInt(getAppContext().getString(R.string.current_db_version), sourceDbVersion);
            ed.apply();
            needsCopy = true;
        }

        // copy db to the app's database folder
        String dbName = "m.sqlite";
        // Copies when flagged, or when the file has gone missing even though the versions match.
        if (needsCopy || !databaseExists(dbName)) {
            // copy db from assets
            try {
                InputStream in = getAppContext().getAssets().open("db" + File.separator + dbName);
                File outFile = getAppContext().getDatabasePath(dbName);
                success &= copyFile(in, outFile);
            } catch (IOException e) {
                success = false;
                e.printStackTrace();
            }
        }
        // The final existence check also covers the case where no copy was needed.
        success &= databaseExists(dbName);

        return success;
    }

    public static Context getAppContext() {
        App app = App.instance;
        // Returns null when the App instance is not set.
        return app != null ? app.getAppContext() : null;
    }


    @Override
    public void attachBaseContext(Context newBase) {
        LocaleManager localeManager = App.localeHelper;
        // Falls back to the unwrapped context when the locale helper is not yet set.
        Context context = localeManager != null ? localeManager.applyLocale(newBase) : newBase;
        super.attachBaseContext(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocaleManager localeManager = App.localeHelper;
        if (localeManager != null) {
            localeManager.applyLocale(this);
        }
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        // Defaults are written only when a key is absent, so a user's choice is never overwritten.
        // The value stored is the Hebrew code as a string.
        if (!prefs.contains(getString(R.string.text_lang_key))) {
            editor.putString(getString(R.string.text_lang_key), "" + App.Language.HEBREW.code);
            editor.apply();
            editor.commit();
        }
        if (!prefs.contains(getString(R.string.app_lang_key))) {
            editor.putString(getString(R.string.app_lang_key), "" + App.Language.HEBREW.code);
            editor.apply();
            editor.commit();
        }
        SplashScreenActivity.LoadDatabaseTask loadDatabaseTask = new SplashScreenActivity.LoadDatabaseTask();
        loadDatabaseTask.execute();
    }

    /**
     * An inner, non-static class, so onPostExecute can read this activity's intent and start the
     * next screen. The result of prepareDatabase is not checked, so the main activity opens either
     * way.
     */
    public class LoadDatabaseTask extends AsyncTask<Void, Void, Void> {

        @Override
        public Void doInBackground(Void... params) {
            prepareDatabase();
            return null;
        }


        @Override
        public void onPostExecute(Void v) {
            // Runs on the main thread once the background copy has finished, so the main activity
            // starts only after the database step.
            super.onPostExecute(v);

            // open the URL from the intent, if any
            String url = SplashScreenActivity.getUrlFromIntent(getIntent());
            openMainActivity(url);
        }

    }

    /**
     * Replaces dst: deletes any old file, creates the parent folders, then copies in 1 KB chunks.
     * Returns false on any exception, and removes a partial copy.
     */
    public static boolean copyFile(InputStream in, File dst) {
        Boolean success = false;
        OutputStream out = null;
        try {

            if (dst.exists()) {
                dst.delete();
            }

            File dstFolder = new File(dst.getParent());
            dstFolder.mkdirs();

            out = new FileOutputStream(dst);

            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            // read returns -1 at end of stream, and only len bytes are written because the last
            // chunk can be short. Example: 2500 bytes are written as 1024, 1024 and then 452.
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            // On success the input stream is closed here as well, so callers do not close it.
            in.close();
            out.flush();
            out.close();
            success = true;
        } catch (Exception e) {
            Log.e(SplashScreenActivity.class.getSimpleName(),"copyFile: " + e.getMessage());
            try {
                in.close();
                if (out != null) out.close();
            } catch (IOException f) {
                // nothing we can do here
            }
            dst.delete();
        }
        return success;
    }

    /**
     * A "url" extra takes precedence. Without one, only a VIEW action falls back to the intent's
     * data string. Any exception yields null.
     */
    public static String getUrlFromIntent(Intent intent) {
        String url = null;
        if (intent != null) {
            try {
                String action = intent.getAction();

                String data = intent.getStringExtra("url");
                if (data != null || (action != null && action.equalsIgnoreCase(Intent.ACTION_VIEW)) ) {
                    // try to load url
                    if (data == null) {
                        data = intent.getDataString();
                    }

                    if (data != null) {
                        // The case-insensitive greedy pattern removes everything up to and
                        // including the last occurrence of the deep-link host followed by a slash.
                        // For example, a full link ending in "/tractate/3" leaves "tractate/3".
                        data = data.replaceAll("(?i).*deeplink\\.example/", "");
                        url = data;
                    }
                }
            } catch (Exception ex) {
                Log.e(SplashScreenActivity.class.getSimpleName(),"not able to open intent for URL parse " + ex.getMessage());
                url = null;
            }
        }

        return url;
    }

    public static Boolean databaseExists(String dbName) {
        File dbFile = getAppContext().getDatabasePath(dbName);
        // True only when the path is known and a file exists there. The file is not opened or
        // checked as a database.
        return dbFile != null && dbFile.exists();
    }

    public final void openMainActivity(String url) {
        Intent replyIntent = new Intent(this, MainActivity.class);
        // If the main activity already exists in the task, the activities above it are cleared
        // instead of stacking a second copy.
        replyIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        if (url != null) {
            // A null or empty URL adds no NAVIGATETO extra, so the main activity opens without a
            // destination.
            if (!url.isEmpty()) {
                replyIntent.putExtra("NAVIGATETO", url);
            }
        }

        startActivity(replyIntent);
        // Finishing removes the splash screen from the back stack.
        finish();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // This path skips the database step and opens the main activity at once with the new
        // intent's URL.
        String url = SplashScreenActivity.getUrlFromIntent(intent);
        openMainActivity(url);
    }
}
