/*
 * Click handler that opens the Activity_search screen from the main activity; the clicked view is
 * not used.
 */
package app.main.listeners;

import android.content.Intent;
import android.view.View;

import com.mp.videoplayer.activity.MainActivity;
import com.mp.videoplayer.audio.activ.Activity_search;

public final class SearchClickListener implements View.OnClickListener {
    public final MainActivity activity;

    @Override
    public final void onClick(View view) {
        MainActivity activity = this.activity;
        MainActivity.Companion companion = MainActivity.Companion;
        // The explicit intent carries no extras, so the search screen receives no query from here.
        activity.startActivity(new Intent(activity, com.mp.videoplayer.audio.activ.Activity_search.class));
    }

    public SearchClickListener(MainActivity activity) {
        this.activity = activity;
    }
}
