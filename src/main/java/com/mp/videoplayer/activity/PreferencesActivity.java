/*
 * Hosts PreferencesFragment as the whole content of a standalone settings screen. The fragment
 * inflates the preference XML and handles a click on "thmclr" by asking a hosting MainActivity for
 * its mode fragment 2. Under this activity the click is consumed and does nothing else.
 */
package com.mp.videoplayer.activity;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import androidx.appcompat.app.AppCompatActivity;

import com.mp.videoplayer.R;

/**
 * Settings screen. MainActivity shows its PreferencesFragment in its own container; this activity hosts it alone.
 */
public class PreferencesActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Added only on first creation; after recreation the fragment manager restores the
        // fragment, and adding it again would stack a second copy.
        if (savedInstanceState == null)
            getFragmentManager().beginTransaction().replace(android.R.id.content, new PreferencesFragment()).commit();
    }

    /** The settings in res/xml/preferences.xml; "Theme colour" opens MainActivity's colour picker. */
    public static class PreferencesFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences);
            // The XML must define "thmclr", or findPreference returns null here.
            findPreference("thmclr").setOnPreferenceClickListener(this);
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            // Returns true even when the host isn't MainActivity, so the click is consumed in both
            // cases.
            if (getActivity() instanceof MainActivity) ((MainActivity) getActivity()).showModeFragment(2);
            return true;
        }
    }
}
