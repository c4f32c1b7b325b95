/*
 * Lets the user type a name, looks up mishna ids for it through a database query, shows those ids
 * in a list and starts the reading screen with them. A search replaces mishnaIds, and refreshList
 * rebinds the list to that same list object and enables OK only when it is non-empty. Tapping a
 * row opens a chooser dialog with alternative ids for that row, and replaceItem swaps one in. The
 * name and ids are kept in default shared preferences and in the instance bundle, both under
 * NAME_KEY and MISHNAIDS_KEY, and the ids are kept only when a name is set.
 */
package com.callavik.kehati;

import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.adapters.MishnaIdAdapter;
import app.data.ScreenContext;
import app.data.query.HebrewLetterQuery;
import app.data.query.LetterQuery;
import app.data.query.NeshamaQuery;
import app.database.AppConstants;
import app.database.MishnaDatabase;
import app.dialogs.ChooseMishnaDialog;

import com.callavik.kehati.utils.App;

import java.util.ArrayList;
import java.util.List;

/**
 * Passes itself twice to MishnaIdAdapter, as a context and as a ScreenContext, which exposes the
 * inflater, the database and the current ids through the methods near the end.
 */
public class LeiluiNishmatActivity extends AppCompatActivity implements ScreenContext {

    public EditText nameInput;
    public Button okButton;
    public ImageButton searchButton;
    public CheckBox fullPerekBox;
    public CheckBox audioOnlyBox;

    public ListView listView;
    public MishnaIdAdapter adapter;
    public AppConstants dataSource;
    /**
     * The ids shown in the list. indexes() returns this same object, the adapter wraps it and
     * checkedListener clears it in place. It stays null until a search, preferences or a restore
     * fill it.
     */
    public List<Integer> mishnaIds;

    // Hides the keyboard and rebinds the list to the current mishna ids.
    public static void refreshList(LeiluiNishmatActivity activity) {
        // The keyboard is hidden only when some view has focus, since the window token comes from
        // that view.
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        // A new adapter is built on each call instead of being notified, so it always wraps the
        // current mishnaIds object, even after a search has replaced it.
        activity.adapter = new MishnaIdAdapter(
                activity,
                activity,
                android.R.layout.simple_list_item_1,
                activity.mishnaIds
        );
        activity.listView.setAdapter(activity.adapter);
        // OK is disabled while the result is empty.
        activity.okButton.setEnabled(activity.indexes().size() > 0);
    }

    @Override
    public void attachBaseContext(Context context) {
        // The locale is applied to the base context before any resources are inflated, and applied
        // again in onCreate.
        super.attachBaseContext(App.localeHelper.applyLocale(context));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.localeHelper.applyLocale(this);
        setContentView(R.layout.activity_leilui_nishmat);

        listView = findViewById(R.id.ln_letterListView);

        nameInput = findViewById(R.id.ln_nameText);

        okButton = findViewById(R.id.ln_okButton);
        okButton.setOnClickListener(okClickListener);

        fullPerekBox = findViewById(R.id.ln_fullPerekCheckBox);
        audioOnlyBox = findViewById(R.id.ln_limitToAudio);
        audioOnlyBox.setOnCheckedChangeListener(checkedListener);

        searchButton = findViewById(R.id.ln_searchButton);
        searchButton.setOnClickListener(searchClickListener);

        listView.setOnItemClickListener(itemClickListener);

        if (App.instance.isScreenOn()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        if (App.instance.isPortrait()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // On a fresh start the name and ids come from shared preferences, and the ids are read
        // only when a name was saved. Example: "12,40,7," splits into three items, because
        // String.split drops the trailing empty string, which gives [12, 40, 7].
        if (savedInstanceState == null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            String name = prefs.getString("NAME_KEY", "");
            if (name != null && !name.isEmpty()) {
                nameInput.setText(name);
                String mishnaIdList = prefs.getString("MISHNAIDS_KEY", "");
                if (mishnaIdList != null && !mishnaIdList.isEmpty()) {
                    mishnaIds = new ArrayList<>();
                    String[] items = mishnaIdList.split(",");
                    for (String item : items) {
                        int mishnaId = Integer.parseInt(item);
                        mishnaIds.add(mishnaId);
                    }
                }
            }
        } else {
            // This is called directly so mishnaIds is set before the check below. The framework
            // calls it again after onStart.
            onRestoreInstanceState(savedInstanceState);
        }

        if (mishnaIds != null && mishnaIds.size() > 0) {
            // The refresh is posted to the main thread 150 ms later, so it runs after onCreate has
            // returned and all views are wired.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshList(LeiluiNishmatActivity.this);
                }
            }, 150);
        }
    }

    // Persists the name and the found mishna ids as a comma separated list.
    public final void saveSettings() {
        if (nameInput != null) {
            String name = nameInput.getText().toString();
            // Nothing is written for an empty name, so values saved earlier stay in place.
            if (name != null && !name.isEmpty()) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("NAME_KEY", name);
                if (mishnaIds != null) {
                    StringBuilder ids = new StringBuilder();
                    // Each id is followed by a comma, including the last one. The split in
                    // onCreate tolerates the trailing comma.
                    for (int i = 0; i < mishnaIds.size(); i++) {
                        ids.append(mishnaIds.get(i));
                        ids.append(",");
                    }
                    editor.putString("MISHNAIDS_KEY", ids.toString());
                }
                editor.apply();
            }
        }
    }

    // Replaces the item at the given position with the given value. The adapter's list is
    // mishnaIds; the item is removed by position, since removing by value takes the first equal
    // id, another row when a mishna stands twice in the list.
    public void replaceItem(int mishnaId, int position) {
        mishnaIds.remove(position);
        adapter.insert(mishnaId, position);
        adapter.notifyDataSetChanged();
    }

    public View.OnClickListener okClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            List<Integer> ids = indexes();
            if (ids != null && ids.size() != 0) {
                Intent intent = new Intent(LeiluiNishmatActivity.this, LeiluiNishmatReadActivity.class);
                // The ids are copied into a new ArrayList because this extra takes an ArrayList.
                // The full perek and audio-only flags travel with it.
                intent.putIntegerArrayListExtra("mishnaIds", new ArrayList<>(ids));
                intent.putExtra("fullPerek", fullPerekBox.isChecked());
                intent.putExtra("audioOnly", audioOnlyBox.isChecked());
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivityForResult(intent, 57346);
            }
            else {
                String error = getResources().getString(R.string.search_first);
                Toast.makeText(getApplicationContext(), error, Toast.LENGTH_LONG).show();
            }
        }
    };

    public AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            // Row values are mishna ids. The audio-only box picks NeshamaQuery over LetterQuery to
            // find the alternatives.
            int mishnaId = (int)adapterView.getItemAtPosition(i);
            List<Integer> matchingIds;
            if (audioOnlyBox.isChecked()) {
                NeshamaQuery query = new NeshamaQuery(database(), mishnaId);
                matchingIds = query.findIds();
            }
            else {
                LetterQuery query = new LetterQuery(database(), mishnaId);
                matchingIds = query.findIds();
            }
            DialogFragment chooseDialog = new ChooseMishnaDialog();
            Bundle bundle = new Bundle();
            // The candidates and the tapped row's position go to the dialog as its arguments.
            bundle.putIntegerArrayList("mishnaIds", new ArrayList<>(matchingIds));
            bundle.putInt("position", i);
            chooseDialog.setArguments(bundle);
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            // Any dialog still tagged "dialog" is removed in the same transaction, so only one
            // chooser shows. The back stack entry lets Back dismiss it.
            Fragment prev = getFragmentManager().findFragmentByTag("dialog");
            if (prev != null) {
                transaction.remove(prev);
            }
            transaction.addToBackStack(null);
            chooseDialog.setShowsDialog(true);
            chooseDialog.show(transaction, "dialog");
        }
    };

    public CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            // indexes() returns mishnaIds itself, so clear empties the shown list, and refreshList
            // then disables OK. Results found in one mode are dropped when the mode changes.
            List<Integer> ids = indexes();
            if (ids != null && ids.size() > 0) {
                ids.clear();
                refreshList(LeiluiNishmatActivity.this);
            }
            // Audio-only excludes full perek: checking it unchecks and locks that box, and
            // unchecking it unlocks the box again.
            if (isChecked) {
                fullPerekBox.setChecked(false);
            }
            fullPerekBox.setEnabled(!isChecked);
        }
    };

    public View.OnClickListener searchClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // The query takes the typed name and the audio-only flag, and its result replaces
            // mishnaIds outright.
            HebrewLetterQuery query = new HebrewLetterQuery(
                    database(),
                    nameInput.getText().toString(),
                    audioOnlyBox.isChecked()
            );
            mishnaIds = query.findIds();
            refreshList(LeiluiNishmatActivity.this);
        }
    };

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public LayoutInflater inflater() {
        return getLayoutInflater();
    }

    @Override
    public AppConstants database() {
        // The database is opened lazily on first use and reused for the rest of the activity's
        // life.
        if (dataSource == null) {
            dataSource = new MishnaDatabase(getApplicationContext());
        }
        return dataSource;
    }

    @Override
    public List<Integer> indexes() {
        return mishnaIds;
    }

    @Override
    public void onDestroy() {
        ((MishnaDatabase) database()).close();
        // If no database was used, database() opens one here only to close it. Settings are saved
        // afterwards, since they need only preferences.
        saveSettings();
        super.onDestroy();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Ids are read back only with a non-empty name, which matches onSaveInstanceState, the
        // only place that writes them.
        String name = savedInstanceState.getString("NAME_KEY", "");
        if (name != null && !name.isEmpty()) {
            nameInput.setText(name);
            mishnaIds = savedInstanceState.getIntegerArrayList("MISHNAIDS_KEY");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (nameInput != null) {
            String name = nameInput.getText().toString();
            if (name != null && !name.isEmpty()) {
                outState.putString("NAME_KEY", name);
                if (mishnaIds != null) {
                    // A copy is stored, so later changes to mishnaIds don't reach the bundle.
                    outState.putIntegerArrayList("MISHNAIDS_KEY", new ArrayList<>(indexes()));
                }
            }
        }
        super.onSaveInstanceState(outState);
        // Preferences are written too, so the values survive when the activity is later created
        // without a bundle.
        saveSettings();
    }
}
