/*
 * Click handler that switches the main activity's container to the settings screen and records
 * MODE_SETTINGS in currentMode, doing nothing if settings are already shown.
 */
package app.main.listeners;

import android.view.View;

import com.mp.videoplayer.R;
import com.mp.videoplayer.activity.MainActivity;
import com.mp.videoplayer.activity.PreferencesActivity;

public final class PreferencesClickListener implements View.OnClickListener {
    public final MainActivity activity;

    @Override
    public final void onClick(View view) {
        MainActivity activity = this.activity;
        MainActivity.Companion companion = MainActivity.Companion;
        try {
            if (activity.currentMode != activity.MODE_SETTINGS) {
                // The settings are a framework fragment, so the support fragment in the container goes first.
                androidx.fragment.app.Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.container_body);
                // A plain commit() throws if the activity state was already saved; the catch then
                // logs it and currentMode is not updated.
                if (shown != null) activity.getSupportFragmentManager().beginTransaction().remove(shown).commit();
                activity.getFragmentManager().beginTransaction().replace(R.id.container_body, new PreferencesActivity.PreferencesFragment()).commit();
                activity.currentMode = activity.MODE_SETTINGS;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public PreferencesClickListener(MainActivity activity) {
        this.activity = activity;
    }
}
