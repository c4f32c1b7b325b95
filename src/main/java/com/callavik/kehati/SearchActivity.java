/*
 * Runs a search screen that finds text entries containing every typed Hebrew word and hands the
 * chosen entry's id back to the screen that opened it. Each search keeps only the Hebrew words of
 * the query and intersects the id sets the database returns for each word. It then lists the ids
 * in ascending order and resets any earlier selection. Tapping a result shows that entry's text,
 * with the search words highlighted, and its title, and enables the go button, which returns the
 * id under the extra "mishnaId". The search field is kept across recreation in the instance
 * bundle, and across launches in default SharedPreferences under the same key. The database object
 * is created on first use and closed when the activity is destroyed.
 */
package com.callavik.kehati;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.data.ScreenContext;
import app.database.AppConstants;
import app.database.KeywordHighlighter;
import app.database.MishnaDatabase;

import app.adapters.MishnaIdAdapter;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.callavik.kehati.utils.App;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SearchActivity extends AppCompatActivity implements ScreenContext {

    /**
     * Null until database() first runs. Every later call returns this same instance, so the
     * listeners and onDestroy share one database object.
     */
    public AppConstants repository;

    /**
     * 0 means nothing is selected. An item click sets it, and each new search resets it to 0. The
     * go button returns a result only while it is above 0.
     */
    public int selectedMishnaId = 0;
    /**
     * Null before the first search. Afterwards it holds the current results sorted ascending.
     * indexes() exposes it through the screen-context interface.
     */
    public List<Integer> searchResultIds;
    public FirebaseAnalytics analytics;

    public ListView resultsListView;
    public EditText searchEditText;
    public Button searchButton;
    public TextView sampleTextView;
    public TextView titleTextView;
    public Button goButton;
    /**
     * Null until the first search. Once it is set, item clicks show highlighted HTML instead of
     * plain text.
     */
    public KeywordHighlighter wordHighlighter;


    public View.OnClickListener selectClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Guards against returning a result when no entry is selected. In that case the click
            // does nothing and the activity stays open.
            if (selectedMishnaId > 0) {
                Intent intent = new Intent();
                intent.putExtra("mishnaId", selectedMishnaId);
                setResult(RESULT_OK, intent);
                finish();
            }
        }
    };

    public AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            // The cast holds because the list adapter is built over searchResultIds, so every item
            // is an Integer id.
            selectedMishnaId = (Integer) parent.getItemAtPosition(position);

            MishnaDatabase repository = (MishnaDatabase) database();

            // plain text, or highlighted html when a search was made
            String mText = repository.getMishnaText(selectedMishnaId);
            CharSequence text = mText;
            TextView tv;
            if (wordHighlighter != null) {
                String highlightedText = wordHighlighter.highlight(mText);
                tv = sampleTextView;
                // Html.fromHtml turns the highlighter's markup into styled text, so matched words
                // show up formatted in the TextView.
                text = Html.fromHtml(highlightedText);
            } else {
                tv = sampleTextView;
            }
            tv.setText(text);

            // The button stays enabled only until the next search, which disables it again along
            // with clearing the selection.
            goButton.setEnabled(true);

            titleTextView.setText(repository.getReferenceTitle(selectedMishnaId));
        }
    };

    public View.OnClickListener searchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            // Hide the keyboard if a view has focus:
            View view = getCurrentFocus();
            if (view != null && imm != null) {
                // The keyboard is hidden only when a view has focus, because the window token
                // comes from that view.
                imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }

            // get text from search
            MishnaDatabase repository = (MishnaDatabase) database();
            String searchText = searchEditText.getText().toString().trim();
            // The raw field text is kept for saving, while the search runs only on the Hebrew
            // part. For example, a query mixing Hebrew and Latin words searches only the Hebrew
            // ones.
            searchText = repository.stripNonHebrew(searchText);
            // The highlighter is built from the same split as the search keywords, so highlighted
            // words match what was searched.
            wordHighlighter = new KeywordHighlighter(searchText.split("\\s"));

            Set<Integer> idsWeHaveFound;
            // Every keyword is searched with wholeWord false.
            Boolean wholeWord = false;

            // search
            String keywords[] = searchText.split("\\s");
            // Java's split returns one empty keyword for an empty string, so the text itself is
            // checked: with no Hebrew word left there is nothing to search for.
            if (searchText.trim().isEmpty()) {
                idsWeHaveFound = new HashSet<>();
            } else {
                // Results follow AND logic. The first word's set is narrowed with retainAll by
                // each later word's set. Example: word one gives {3,5,9} and word two gives
                // {5,9,12}, so the result is {5,9}.
                idsWeHaveFound = repository.searchWords(keywords[0], wholeWord);
                for (int i = 1; i < keywords.length; i++) {
                    Set<Integer> idsFromWord = repository.searchWords(keywords[i], wholeWord);
                    idsWeHaveFound.retainAll(idsFromWord);
                }
            }

            // show result
            searchResultIds = new ArrayList<>(idsWeHaveFound);
            // Sorting makes the list order ascending by id, whatever order the set iterates in.
            Collections.sort(searchResultIds);
            MishnaIdAdapter adapter = new MishnaIdAdapter(SearchActivity.this, SearchActivity.this, android.R.layout.simple_list_item_1, searchResultIds);
            resultsListView.setAdapter(adapter);

            sampleTextView.setText("");
            goButton.setEnabled(false);
            // The preview, go button and selection are cleared because the previously chosen id
            // may not be among the new results.
            selectedMishnaId = 0;

            // The not-found string is shown only for zero results. Otherwise the title is cleared
            // to an empty string.
            String messageNotFound = idsWeHaveFound.size() == 0 ? getResources().getString(R.string.search_not_found) : "";
            titleTextView.setText(messageNotFound);
        }
    };



    @Override
    public void attachBaseContext(Context newBase) {
        // The base context is wrapped with the app's locale before super, so resources load in the
        // chosen language.
        Context context = App.localeHelper.applyLocale(newBase);
        super.attachBaseContext(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The theme must be set before super.onCreate so that it applies to the views created from
        // the layout.
        setTheme(R.style.AppBaseTheme);

        super.onCreate(savedInstanceState);

        App.localeHelper.applyLocale(this);

        setContentView(R.layout.activity_search);

        //analytics
        analytics = FirebaseAnalytics.getInstance(this);
        // Logs one SELECT_CONTENT event whose content type names this screen.
        if (analytics != null){
            Bundle params = new Bundle();
            params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "SearchActivity");
            if(analytics != null){
                analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
            }
        }

        resultsListView = findViewById(R.id.searchListView);
        searchEditText = findViewById(R.id.searchText);
        sampleTextView = findViewById(R.id.mishnaSampleTextView);
        titleTextView = findViewById(R.id.selectedMishnaTitle);

        goButton = findViewById(R.id.goButton);
        goButton.setOnClickListener(selectClickListener);

        searchButton = findViewById(R.id.searchButton);
        searchButton.setOnClickListener(searchClickListener);

        resultsListView.setOnItemClickListener(itemClickListener);

        // The keep-screen-on flag and the portrait lock follow the app-wide settings read from
        // App.instance.
        if (App.instance.isScreenOn()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        if (App.instance.isPortrait()) {
            setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // A fresh start prefills the field with the last saved search word, defaulting to an empty
        // string. A recreated activity restores the text from the bundle instead.
        if (savedInstanceState == null) {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
            String searchWord = settings.getString("SEARCH_WORD_KEY", "");
            searchEditText.setText(searchWord);
        } else {
            onRestoreInstanceState(savedInstanceState);
        }
    }

    /**
     * Persists the unstripped field text. It is called from onSaveInstanceState and onDestroy, so
     * the next fresh start can prefill the field. apply writes asynchronously.
     */
    public final void saveSearchWord() {
        if (searchEditText != null) {
            String searchWord = searchEditText.getText().toString();
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor ed = settings.edit();
            ed.putString("SEARCH_WORD_KEY", searchWord);
            ed.apply();
        }
    }

    @Override
    public void onDestroy() {
        // database() creates the database object if this activity never opened it, so close always
        // has an instance.
        ((MishnaDatabase) database()).close();
        // The database is closed before the search word is saved.
        saveSearchWord();
        super.onDestroy();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        String searchWord = savedInstanceState.getString("SEARCH_WORD_KEY", "");
        searchEditText.setText(searchWord);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        if(searchEditText != null) {
            // Uses the same key that onRestoreInstanceState reads. The null check covers a call
            // made before onCreate has found the field.
            savedInstanceState.putString("SEARCH_WORD_KEY", searchEditText.getText().toString());
        }
        super.onSaveInstanceState(savedInstanceState);
        saveSearchWord();
    }


    @Override
    public LayoutInflater inflater() {
        return getLayoutInflater();
    }

    @Override
    public AppConstants database() {
        // Built with the application context rather than the activity.
        if (repository == null)
            repository = new MishnaDatabase(getApplicationContext());
        return repository;
    }

    @Override
    public boolean isReady() {
        // Always reports not ready.
        return false;
    }

    @Override
    public List<Integer> indexes() {
        // Returns null until a search has run.
        return searchResultIds;
    }


}
