/*
 * Shows a name's mishnayot as swipeable pages, under a title line that marks the current letter
 * and gives its reference. loadMishnas turns the intent's ids into two parallel lists, mishnaIds
 * and titles, which must keep the same length and order, because setContainer looks up a title by
 * an id's index. MishnaPagerAdapter reads the ids through getIndexes. Both lists end up reversed,
 * and onCreate opens on the last page, which holds the first chosen mishna. Most navigation and
 * player hooks required by the interfaces do nothing here, and the lists survive recreation
 * through the instance bundle.
 */
package com.callavik.kehati;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import app.PerekHostActivity;
import app.adapters.MishnaPagerAdapter;
import app.data.DataStore;
import app.data.Location;
import app.data.Reference;
import app.database.AppConstants;
import app.database.MishnaDatabase;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.callavik.kehati.model.MishnaContainer;
import com.callavik.kehati.utils.App;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LeiluiNishmatReadActivity extends AppCompatActivity implements DataStore, PerekHostActivity {

    public AppConstants dataSource;
    public ArrayList<Integer> mishnaIds;
    public ArrayList<String> titles;
    public boolean fullPerek;
    public boolean audioOnly;

    public MishnaPagerAdapter pagerAdapter;
    public ViewPager pager;
    public TextView titleView;
    public MishnaContainer currentMishna;
    public FirebaseAnalytics analytics;

    @Override
    public void attachBaseContext(Context context) {
        super.attachBaseContext(App.localeHelper.applyLocale(context));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.localeHelper.applyLocale(this);
        setContentView(R.layout.activity_leilui_nishmat_read);

        // Logs a select-content event that names this screen.
        analytics = FirebaseAnalytics.getInstance(this);
        if (analytics != null) {
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "LeiluiNishmatReadActivity");
            if (analytics != null) {
                analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
            }
        }

        AppConstants database = getDatabase();
        boolean nightMode = App.instance.isNightMode();
        // The title background follows night mode, while the text is always black.
        int titleBackground = nightMode ? R.color.dark_gray : R.color.light_gray;

        titleView = findViewById(R.id.lnr_title);
        // The title font is loaded from the app's assets and sized by the app's font setting.
        Typeface font = Typeface.createFromAsset(getAssets(), "GuttmanDrogolin.ttf");
        titleView.setTypeface(font);
        titleView.setTextSize(App.instance.getFontSize());
        titleView.setTextColor(Color.BLACK);
        titleView.setBackgroundColor(ContextCompat.getColor(this, titleBackground));

        pager = findViewById(R.id.lnr_pager);

        if (App.instance.isScreenOn()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        if (App.instance.isPortrait()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        pagerAdapter = new MishnaPagerAdapter(getSupportFragmentManager(), this);
        // A restored bundle already holds the expanded, reversed lists, so loadMishnas is skipped.
        // Running it again would append the closing pages a second time.
        if (savedInstanceState != null) {
            onRestoreInstanceState(savedInstanceState);
        } else {
            loadMishnas(database);
        }

        // After the reversal, the last id belongs to the first letter of the name. It becomes the
        // current container before the pager opens on the last page.
        int lastId = mishnaIds.get(mishnaIds.size() - 1);
        MishnaContainer container = ((MishnaDatabase) database).loadMishnaById(lastId);
        setContainer(container);
        updatePager(true);
    }

    // Builds one title per mishna with its letter in brackets, optionally expands
    // to full chapters, then appends the closing pages and reverses for paging.
    public final void loadMishnas(AppConstants database) {
        // Reads the extras that the list screen puts on its intent.
        mishnaIds = getIntent().getIntegerArrayListExtra("mishnaIds");
        fullPerek = getIntent().getBooleanExtra("fullPerek", false);
        audioOnly = getIntent().getBooleanExtra("audioOnly", false);

        List<String> letters = new ArrayList<>();
        List<String> allTitles = new ArrayList<>();
        for (int mishnaId : mishnaIds) {
            String letter = ((MishnaDatabase) database).getLetter(mishnaId);
            letters.add(letter);
        }
        // Example with letters a, b and c: the titles are "[a]bc", "a[b]c" and "ab[c]". Each title
        // brackets its own letter within the whole name.
        for (int inc = 0; inc < mishnaIds.size(); inc++) {
            final StringBuilder title = new StringBuilder();
            for (int i = 0; i < inc; i++) {
                title.append(letters.get(i));
            }
            title.append("[" + letters.get(inc) + "]");
            for (int i = inc + 1; i < mishnaIds.size(); i++) {
                title.append(letters.get(i));
            }
            allTitles.add(title.toString());
        }
        titles = (ArrayList<String>)allTitles;

        // Each id is followed by the next count − 1 consecutive ids, counting from the id itself
        // rather than from the perek's first mishna, and all of them share its title. Example: id
        // 100 in a perek of 4 gives 100, 101, 102 and 103.
        if (fullPerek) {
            int position = 0;
            List<Integer> verseIds = new ArrayList<>();
            List<String> verseTitles = new ArrayList<>();
            for (int mishnaId : mishnaIds) {
                verseIds.add(mishnaId);
                final String title = allTitles.get(position);
                verseTitles.add(title);
                final Location location = ((MishnaDatabase) database).getMishnaLocation(mishnaId);
                final int count = ((MishnaDatabase) database).getMishnaCount(location.massechetId, location.perekNum);
                for (int inc = 1; inc < count; inc++) {
                    final int nextId = mishnaId + inc;
                    verseIds.add(nextId);
                    verseTitles.add(title);
                }
                position++;
            }
            mishnaIds = (ArrayList<Integer>)verseIds;
            titles = (ArrayList<String>)verseTitles;
        }
        // Four fixed ids and a -1 entry are appended, each paired with a title below, so both
        // lists keep the same length. The -1 entry gets an empty title.
        mishnaIds.add(3928);
        mishnaIds.add(3929);
        mishnaIds.add(3930);
        mishnaIds.add(3931);
        mishnaIds.add(-1);
        titles.add(getResources().getString(R.string.neshama1));
        titles.add(getResources().getString(R.string.neshama2));
        titles.add(getResources().getString(R.string.neshama3));
        titles.add(getResources().getString(R.string.neshama4));
        titles.add("");
        // Example: [100, 200] becomes [-1, 3931, 3930, 3929, 3928, 200, 100], and the titles are
        // reversed the same way.
        Collections.reverse(mishnaIds);
        Collections.reverse(titles);
    }

    @Override
    public void setContainer(MishnaContainer range) {
        currentMishna = range;
        int mishnaId = range.getId();
        // indexOf returns the first match, so when an id appears twice, the earlier position's
        // title is shown.
        int position = mishnaIds.indexOf(mishnaId);
        String title = titles.get(position);
        String reference = ((MishnaDatabase) getDatabase()).getReferenceTitle(mishnaId);
        titleView.setText(title + " (" + reference + ")");
    }

    @Override
    public void reloadPager(boolean lastPage) {
        updatePager(lastPage);
    }

    @Override
    public BufferedReader openAsset(String name) {
        // Returns null when the asset can't be opened, so callers must check for it. The stream is
        // decoded as UTF-8.
        BufferedReader reader = null;
        try {
            InputStream stream = getAssets().open(name);
            reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
        }
        catch (IOException ex) {
            reader = null;
        }
        return reader;
    }

    /**
     * The navigation, scrolling and player hooks from here on do nothing on this screen unless
     * they have a body.
     */
    @Override
    public void openMishnaAt(int massechetId, int perekNum, int mishnaNum) {}

    @Override
    public void setScrollPosition(long position) {}

    @Override
    public void setPerek(int index) {}

    @Override
    public void onMediaChanged(String mediaId) {}

    @Override
    public long getScrollPosition(int index) {
        return 0;
    }

    @Override
    public void updatePlayer() {}

    @Override
    public void openMishnaYomit() {}

    @Override
    public void showPlayer() {}

    @Override
    public void openPerekYomi() {}

    @Override
    public void hidePlayer() {}

    @Override
    public void openSearch() {}

    @Override
    public void openLeiluiNishmat() {}

    @Override
    public void openPerek() {
        Intent intent = new Intent(this, PerekActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        AppConstants database = getDatabase();
        int mishnaId = getMishna().getId();
        // PEREK_ID carries the chapter number of the current mishna's perek.
        int perekId = ((MishnaDatabase) database).getPerekByMishna(mishnaId).getChapterNumber();
        intent.putExtra("PEREK_ID", perekId);
        startActivity(intent);
    }

    @Override
    public void openAbout() {}

    @Override
    public ArrayList<Integer> getIndexes() {
        return mishnaIds;
    }

    @Override
    public void setRange(Reference range) {
        if (range instanceof MishnaContainer) {
            MishnaContainer mishna = (MishnaContainer) range;
            setContainer(mishna);
        }
    }

    @Override
    public Reference getCurrentRange() {
        return currentMishna;
    }

    @Override
    public MishnaContainer getMishna() {
        return currentMishna;
    }

    /**
     * Returns null. The shown mishna is available through getMishna and getCurrentRange.
     */
    @Override
    public MishnaContainer getCurrentMishna() {
        return null;
    }

    @Override
    public void setPosition(int index) {}

    public void updatePager(boolean lastPage) {
        // The lists are loaded from the intent if nothing has filled them yet.
        if (mishnaIds == null) {
            AppConstants database = getDatabase();
            loadMishnas(database);
        }
        if (mishnaIds != null) {
            // Listeners are cleared first so repeated calls, such as from reloadPager, don't
            // register the adapter twice.
            pager.clearOnPageChangeListeners();
            pager.setAdapter(pagerAdapter);
            pager.addOnPageChangeListener(pagerAdapter);
            if (lastPage) {
                // mishnaIds.size() is one past the last index, and ViewPager clamps an item past
                // the end to its last page.
                pager.setCurrentItem(mishnaIds.size(), false);
            }
            else {
                // Otherwise the pager returns to the current mishna's page, which needs
                // currentMishna to be set.
                int mishnaId = currentMishna.getId();
                int position = mishnaIds.indexOf(mishnaId);
                pager.setCurrentItem(position, false);
            }
        }
    }

    @Override
    public void shareMishna() {}

    @Override
    public AppConstants getDatabase() {
        if (dataSource == null) {
            dataSource = new MishnaDatabase(getApplicationContext());
        }
        return dataSource;
    }

    @Override
    public boolean skipToNext() {
        return false;
    }

    @Override
    public boolean isRepeating() {
        // The -1 entry is the only negative id that loadMishnas adds, so that page repeats in
        // either mode. Other pages repeat only in audio-only mode.
        if (currentMishna != null && currentMishna.getId() < 0) {
            return true;
        }
        return audioOnly;
    }

    @Override
    public void onDestroy() {
        ((MishnaDatabase) getDatabase()).close();
        super.onDestroy();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restores the lists in the final form saved below, so they are not rebuilt from the
        // intent.
        mishnaIds = savedInstanceState.getIntegerArrayList("mishnaIds");
        titles = savedInstanceState.getStringArrayList("titles");
        fullPerek = savedInstanceState.getBoolean("fullPerek", false);
        audioOnly = savedInstanceState.getBoolean("audioOnly", false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (mishnaIds != null) {
            // The lists are saved in their final form, with the closing pages and the reversal
            // included.
            outState.putIntegerArrayList("mishnaIds", new ArrayList<Integer>(mishnaIds));
            outState.putStringArrayList("titles", titles);
        }
        outState.putBoolean("fullPerek", fullPerek);
        outState.putBoolean("audioOnly", audioOnly);
        super.onSaveInstanceState(outState);
    }
}
