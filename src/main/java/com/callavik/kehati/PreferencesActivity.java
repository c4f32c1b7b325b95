/*
 * Hosts the settings screen: the saved locale is applied to the base context and to the activity,
 * activity_settings is inflated and an analytics SELECT_CONTENT event is logged. When
 * PrefFragment.restartPreferences() starts it, the fragment's saved state arrives under the
 * "bundle" extra, which is read only on a fresh start with no saved instance state.
 */
package com.callavik.kehati;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import common.util.AppUtil;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.callavik.kehati.utils.App;

public class PreferencesActivity extends AppCompatActivity {
    public FirebaseAnalytics analytics;

    @Override
    public void attachBaseContext(Context base) {
        // The locale has to wrap the base context before any resources are loaded.
        super.attachBaseContext(App.localeHelper.applyLocale(base));
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.instance.localeHelper.applyLocale(PreferencesActivity.this);

        Bundle extras = null;
        if (getIntent().hasExtra("bundle") && savedInstanceState == null) {
            extras = getIntent().getExtras();
            Bundle bundle = extras.getBundle("bundle");
        }

        setContentView(com.callavik.kehati.R.layout.activity_settings);

        analytics = FirebaseAnalytics.getInstance(this);
        if(analytics != null) {
            Bundle bundle = AppUtil.bundleOf(
                    FirebaseAnalytics.Param.CONTENT_TYPE, "PreferencesActivity");
            if(analytics != null) {
                analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
            }
        }
    }
}
