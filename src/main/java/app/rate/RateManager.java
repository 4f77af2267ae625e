/*
 * Tracks when to ask for a rating through one process-wide instance. recordLaunch stores the
 * first-launch time in the rate preference file once and bumps a stored launch count on each call.
 * shouldShowRate reports whether daysUntilPrompt days have passed since that stored time. Both use
 * the same preference file as the rate dialog listeners.
 */
package app.rate;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import app.util2.AppUtils;

import java.util.Date;

public class RateManager {

    public static RateManager instance;
    public final Context context;
    public RateDialogCallback listener;
    public View view;
    public long installTime;

    public int daysUntilPrompt = 10;

    public int launchesUntilPrompt = 10;

    public long remindTime = 0;

    public int promptCount = 1;

    public boolean showDialog = true;

    public boolean declined = false;


    public RateManager(Context context) {
        // Keeps the application context so the long-lived singleton does not hold an activity.
        this.context = context.getApplicationContext();
        installTime = System.currentTimeMillis();

    }
    /**
     * Only the first call's context is used; later calls return the same instance whatever context
     * they pass.
     */
    public static RateManager getInstance(Context context) {
        if (instance == null) {
            synchronized (RateManager.class) {
                if (instance == null) {
                    instance = new RateManager(context);
                }
            }
        }
        return instance;
    }
    public final boolean isDaysElapsed(long taskStartTime, int daysNeeded) {
        Date now = new Date();
        long diff = now.getTime() - taskStartTime;
        // The 24L makes the product a long; for 10 days the limit is 864,000,000 ms.
        return diff >= daysNeeded * 24L * 60 * 60 * 1000;
    }
    public final boolean shouldShowRate() {
        SharedPreferences sharedPref = context.getSharedPreferences("android_rate_pref_file",
                Context.MODE_PRIVATE);
        // With no stored date this is 0, so the elapsed time counts from the epoch and the check
        // returns true.
        long installDate = sharedPref.getLong("android_rate_install_date", 0);
        if (isDaysElapsed(installDate, daysUntilPrompt)) {

            return true;
        }
        return false;
    }
    public void recordLaunch() {
        SharedPreferences sharedPref = context.getSharedPreferences("android_rate_pref_file",
                Context.MODE_PRIVATE);
        long installDate = sharedPref.getLong("android_rate_install_date", 0);
        boolean isFirstTime = installDate == 0;
        if (isFirstTime) {
            SharedPreferences.Editor editor = context.getSharedPreferences("android_rate_pref_file", 0).edit();
            editor.putLong("android_rate_install_date", new Date().getTime());
            editor.apply();
        }

        // The new count is the value from getRateLaunchTimes plus one, written back under the
        // launch-times key.
        int launchTimes = AppUtils.getRateLaunchTimes(context) + 1;
        SharedPreferences.Editor editor = context.getSharedPreferences("android_rate_pref_file", 0).edit();
        editor.putInt("android_rate_launch_times", launchTimes);

        editor.apply();
    }



}
