package cz.selvibex.atlascore.fragments;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceFragment;

import cz.selvibex.atlascore.DataStore;
import cz.selvibex.atlascore.R;

/**
 * The language and the theme. A change restarts the activity so that it takes effect; a new
 * language also empties the loaded atlas, so that it is read again in that language.
 */
public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }

    @Override
    public void onResume() {
        super.onResume();
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (DataStore.KEY_LANG.equals(key)) {
            DataStore.clearLists();
        }
        if (DataStore.KEY_LANG.equals(key) || DataStore.KEY_MODES.equals(key)) {
            Activity activity = getActivity();
            activity.finish();
            activity.startActivity(activity.getIntent());
        }
    }
}
