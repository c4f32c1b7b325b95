/*
 * Builds the settings screen from the preferences XML and attaches a change listener to each
 * preference it finds. Each listener writes the new value to the preference's SharedPreferences
 * under the same key and returns true, which also lets the preference store and show the value
 * itself. Most listeners also set App's flag, which PerekActivity.onRestart() checks to recreate
 * itself with the new settings. The entries for font, split mode, bartenura and the two languages
 * are filled in at runtime from App's enums. An app-language change goes further and restarts the
 * settings activity through restartPreferences().
 */
package com.callavik.kehati;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.callavik.kehati.model.SeekBarPreference;
import com.callavik.kehati.utils.App;

public class PrefFragment extends PreferenceFragmentCompat {

    /**
     * Sets the flag, applies the locale to the host activity and saves this fragment's state into
     * a Bundle. That Bundle is passed as the "bundle" extra to a new PreferencesActivity, and the
     * current activity is then finished so only the relocalized copy remains.
     */
    public final void restartPreferences(){
        App.instance.setFlag(true);
        App.instance.localeHelper.applyLocale(getActivity());
        Bundle bundle = new Bundle();
        onSaveInstanceState(bundle);

        Intent i = new Intent(getActivity(), PreferencesActivity.class);
        i.putExtra("bundle", bundle);

        startActivity(i);
        getActivity().finish();
    }

    /**
     * Static entry point used by the app-language listener to trigger the restart.
     */
    public static void restart(PrefFragment f){
        f.restartPreferences();
    }


    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(com.callavik.kehati.R.xml.preferences);
        App.instance.localeHelper.applyLocale(getActivity());

        ListPreference fontPreference = (ListPreference) findPreference(getString(com.callavik.kehati.R.string.font_key));

        if (fontPreference != null) {
            // The font entries and their stored values are both the FontType constant names.
            String[] fontsLabel = new String[App.FontType.values().length];
            for (int i = 0; i < fontsLabel.length; i++) {
                fontsLabel[i] = App.FontType.values()[i].name();
            }
            fontPreference.setEntries(fontsLabel);
            fontPreference.setEntryValues(fontsLabel);
            String name = App.instance.getFontFileName();
            // The summary is the font file name without its extension, e.g. "name.ttf" gives
            // "name"; a name with no dot gives lastIndexOf -1, and substring then throws.
            fontPreference.setSummary(name.substring(0, name.lastIndexOf(".")));
            fontPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    String value = (String) newValue;
                    // The summary shows the chosen constant name as it is.
                    preference.setSummary(value);
                    preference.getSharedPreferences().edit().putString(PrefFragment.this.getString(com.callavik.kehati.R.string.font_key), value).apply();
                    App.instance.setFlag(true);
                    return true;
                }
            });
        }

        SeekBarPreference fontSize = (SeekBarPreference) findPreference(getString(com.callavik.kehati.R.string.font_size_key1));
        if(fontSize != null) {
            fontSize.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // The summary shows the new size as text.
                    preference.setSummary("" + ((Integer) newValue));
                    preference.getSharedPreferences().edit().putInt(PrefFragment.this.getString(com.callavik.kehati.R.string.font_size_key1),
                            (Integer) newValue).apply();
                    App.instance.setFlag(true);
                    return true;
                }
            });
        }

        CheckBoxPreference largeFont = (CheckBoxPreference) findPreference(getString(com.callavik.kehati.R.string.big_font_key));
        if(largeFont != null) {
            largeFont.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    preference.getSharedPreferences().edit().putBoolean(PrefFragment.this.getString(com.callavik.kehati.R.string.big_font_key),
                            (Boolean) newValue).apply();
                    App.instance.setFlag(true);
                    return true;
                }
            });
        }

        CheckBoxPreference mishnaSdura = (CheckBoxPreference) findPreference(getString(com.callavik.kehati.R.string.mishna_sdura_key));
        if(mishnaSdura != null) {
            mishnaSdura.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    preference.getSharedPreferences().edit().putBoolean(PrefFragment.this.getString(com.callavik.kehati.R.string.mishna_sdura_key), (Boolean) newValue).apply();
                    App.instance.setFlag(true);
                    return true;
                }
            });
        }

        CheckBoxPreference hideIcon = (CheckBoxPreference) findPreference(getString(com.callavik.kehati.R.string.hide_icons_key));
        hideIcon.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The hide-icons choice does not set the restart flag, so an open chapter screen
                // is not recreated for it.
                preference.getSharedPreferences().edit().putBoolean(PrefFragment.this.getString(com.callavik.kehati.R.string.hide_icons_key), (Boolean) newValue).apply();
                return true;
            }
        });

        CheckBoxPreference hideAudio = (CheckBoxPreference) findPreference(getString(com.callavik.kehati.R.string.hide_player_key));
        hideAudio.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The hide-player choice also leaves the flag unset.
                preference.getSharedPreferences().edit().putBoolean(PrefFragment.this.getString(com.callavik.kehati.R.string.hide_player_key), (Boolean) newValue).apply();
                return true;
            }
        });

        ListPreference splitScreenPreference = (ListPreference) findPreference(getString(com.callavik.kehati.R.string.split_screen_key1));
        if (splitScreenPreference != null) {
            // Labels and keys come from App in the same enum order, so entry i matches value i;
            // the listener maps a stored key back to its label with findIndexOfValue().
            String[] splitModeLabels = new String[App.SplitMode.values().length];
            String[] keys = new String[App.SplitMode.values().length];
            for (int i = 0; i < splitModeLabels.length; i++) {
                splitModeLabels[i] = App.instance.getSplitModeText(App.SplitMode.values()[i]);
                keys[i] = App.instance.getSplitModeKey(App.SplitMode.values()[i]);
            }
            splitScreenPreference.setEntries(splitModeLabels);
            splitScreenPreference.setEntryValues(keys);
            splitScreenPreference.setSummary(App.instance.getSplitModeText(App.instance.getSplitMode()));
            splitScreenPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    String value = (String) newValue;
                    preference.setSummary(splitScreenPreference.getEntries()[splitScreenPreference.findIndexOfValue(value)]);
                    preference.getSharedPreferences().edit().putString(PrefFragment.this.getString(com.callavik.kehati.R.string.split_screen_key1), value).apply();
                    App.instance.setFlag(true);

                    return true;
                }
            });
        }

        ListPreference showBartenura = (ListPreference) findPreference(getString(com.callavik.kehati.R.string.showbartenura_key));
        if (showBartenura != null) {
            // Same pairing as the split modes, but the summary is not updated when the value
            // changes.
            String[] bartenuraLabels = new String[App.BartenuraMode.values().length];
            String[] keys = new String[App.BartenuraMode.values().length];
            for (int i = 0; i < bartenuraLabels.length; i++) {
                bartenuraLabels[i] = App.instance.getBartenuraModeText(App.BartenuraMode.values()[i]);
                keys[i] = App.instance.getBartenuraModeKey(App.BartenuraMode.values()[i]);
            }
            showBartenura.setEntries(bartenuraLabels);
            showBartenura.setEntryValues(keys);
            showBartenura.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    preference.getSharedPreferences().edit().putString(PrefFragment.this.getString(com.callavik.kehati.R.string.showbartenura_key), (String) newValue).apply();
                    App.instance.setFlag(true);
                    return true;
                }
            });
        }

        ListPreference appLanguagePreference = (ListPreference) findPreference(getString(com.callavik.kehati.R.string.app_lang_key));
        // Entry values are the indexes "0", "1", … with one per App.Language constant, while the
        // labels come from the XML. The stored string is parsed back to an int and used to index
        // language_values; for example "1" shows language_values[1], and an unset key counts as
        // "0".
        String[] appLanguages = new String[App.Language.values().length];
        for (int i = 0; i < appLanguages.length; i++) {
            appLanguages[i] = i + "";
        }
        if (appLanguagePreference != null) {
            appLanguagePreference.setEntryValues(appLanguages);
            int languageId = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(
                    getString(com.callavik.kehati.R.string.app_lang_key),
                    "0"));
            appLanguagePreference.setSummary(getResources().getStringArray(com.callavik.kehati.R.array.language_values)[languageId]);

            appLanguagePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference pref, Object newValue) {
                    // The value is saved before the restart so that the relocalized screen reads
                    // the new language.
                    pref.getSharedPreferences().edit().putString(PrefFragment.this.getString(com.callavik.kehati.R.string.app_lang_key), newValue.toString()).apply();
                    int id = Integer.parseInt(newValue.toString());

                    appLanguagePreference.setSummary(PrefFragment.this.getResources().getStringArray(com.callavik.kehati.R.array.language_values)[id]);

                    // The app language restarts the settings screen immediately, while the text
                    // language below only sets the flag.
                    PrefFragment.restart(PrefFragment.this);
                    return true;
                }
            });
        }

        ListPreference textLanguagePreference = (ListPreference) findPreference(getString(com.callavik.kehati.R.string.text_lang_key));
        String[] textLanguages = new String[App.Language.values().length];
        for (int i = 0; i < textLanguages.length; i++) {
            textLanguages[i] = i + "";
        }

        if (textLanguagePreference != null) {
            textLanguagePreference.setEntryValues(textLanguages);
            int languageId = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(
                    getString(com.callavik.kehati.R.string.text_lang_key),
                    "0"));
            textLanguagePreference.setSummary(getResources().getStringArray(com.callavik.kehati.R.array.language_values)[languageId]);

            textLanguagePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference pref, Object newValue) {
                    pref.getSharedPreferences().edit().putString(PrefFragment.this.getString(com.callavik.kehati.R.string.text_lang_key), newValue.toString()).apply();
                    int id = Integer.parseInt(newValue.toString());

                    textLanguagePreference.setSummary(PrefFragment.this.getResources().getStringArray(com.callavik.kehati.R.array.language_values)[id]);

                    App.instance.setFlag(true);
                    return true;
                }
            });
        }

        CheckBoxPreference nightMode = (CheckBoxPreference) findPreference(getString(com.callavik.kehati.R.string.night_mode_key));
        if(nightMode != null) {
            nightMode.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    preference.getSharedPreferences().edit().putBoolean(PrefFragment.this.getString(com.callavik.kehati.R.string.night_mode_key), (Boolean) newValue).apply();
                    // Night mode sets the flag, so the chapter screen is recreated when it
                    // restarts.
                    App.instance.setFlag(true);
                    return true;
                }
            });
        }

        CheckBoxPreference portraitMode = (CheckBoxPreference) findPreference(getString(com.callavik.kehati.R.string.portrait_key));
        if(portraitMode != null) {
            portraitMode.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Portrait mode does not set the flag; PerekActivity reads it only in
                    // onCreate().
                    preference.getSharedPreferences().edit().putBoolean(PrefFragment.this.getString(com.callavik.kehati.R.string.portrait_key), (Boolean) newValue).apply();
                    return true;
                }
            });
        }

        CheckBoxPreference sendStats = (CheckBoxPreference) findPreference(getString(com.callavik.kehati.R.string.send_stats_key));
        if(sendStats != null) {
            sendStats.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Firebase collection is switched on or off together with the stored checkbox
                    // value.
                    boolean val = (Boolean) newValue;

                    preference.getSharedPreferences().edit().putBoolean(PrefFragment.this.getString(com.callavik.kehati.R.string.send_stats_key), val).apply();
                    FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(PrefFragment.this.getActivity());
                    if(analytics != null) {
                        if(val) {
                            analytics.setAnalyticsCollectionEnabled(true);
                        } else {
                            analytics.setAnalyticsCollectionEnabled(false);
                        }
                    }
                    return true;
                }
            });
        }
    }
}
