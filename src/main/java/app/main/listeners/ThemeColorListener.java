/*
 * Handler that takes a color value through d and saves it as the primary theme color, along with a
 * darker derived color as the secondary. Half a second later it runs ClearThemeAction on the main
 * thread.
 */
package app.main.listeners;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;

import com.mp.videoplayer.R;
import com.mp.videoplayer.activity.MainActivity;

import app.util2.AppUtils;

public final class ThemeColorListener implements c.a.a.b_2.a_2 {
    public final MainActivity activity;

    @Override
    public final void d(int color) {
        MainActivity mainActivity = this.activity;
        MainActivity.Companion companion = MainActivity.Companion;
        SharedPreferences sharedPreferences = mainActivity.prefs;
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putInt(mainActivity.getString(R.string.key_primarycolor), color);
        String string = mainActivity.getString(R.string.key_secondarycolor);
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        // secondary colour: each channel of the primary scaled by 0.2
        edit.putInt(string, Color.argb(Color.alpha(color), AppUtils.darkenChannel(red, 0.2d), AppUtils.darkenChannel(green, 0.2d), AppUtils.darkenChannel(blue, 0.2d)));
        // apply() writes to disk asynchronously but updates the in-memory values at once, so reads
        // during the 500 ms wait already see both colors.
        edit.apply();
        ClearThemeAction clearThemeAction = ClearThemeAction.INSTANCE;
        // The action is posted to the main looper after 500 ms, whichever thread called d.
        new Handler(Looper.getMainLooper()).postDelayed(clearThemeAction::invoke, 500);
    }

    public ThemeColorListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }
}
