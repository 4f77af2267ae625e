/*
 * Handles the positive button of the rating dialog. It compares the stars on the RatingBar held in
 * RatingBarHolder with a minimum read from default preferences. A lower rating opens a prefilled
 * feedback email with device and app details. Otherwise the app's Play Store page opens, in the
 * store app when that is installed. Either way, the rating prompt is then switched off in the rate
 * preference file, and the button index goes to the callback.
 */
package app.rate;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.widget.RatingBar;

import com.mp.videoplayer.R;

import app.main.listeners.IntLogListener;
import app.util.AppUtils;

import java.io.File;
import java.util.List;

public class RateDialogClickListener implements DialogInterface.OnClickListener {
    public final Context context;
    public final RateDialogCallback callback;

    public RateDialogClickListener(Context context, RateDialogCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        try {


            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

            final File toClean = AppUtils.tempAudioFile;
            // Defaults to 1 when unset, so with no stored value only ratings below one star, such
            // as 0 or 0.5, take the feedback path.
            long clean = prefs.getLong("min_rate", 1);


            // When this static field is null, the rating check is skipped and the store path runs.
            RatingBar mRatingBar = RatingBarHolder.ratingBar;

            if (mRatingBar != null && mRatingBar.getRating() < clean) {
                try {


                    // Each separator is the platform line break; four of them open the body, so
                    // the user has blank lines to write in above the dashed rule.
                    String bd = System.getProperty("line.separator");
                    String bd1 = System.getProperty("line.separator");
                    String bd2 = System.getProperty("line.separator");
                    String bd3 = System.getProperty("line.separator");


                    String bd4 = System.getProperty("line.separator");
                    String s = context.getString(R.string.donot_remove);
                    String bd5 = System.getProperty("line.separator");
                    String bd6 = System.getProperty("line.separator");
                    String device = "Device : " + Build.MODEL;
                    String bd7 = System.getProperty("line.separator");
                    String api = "API Level : " + Build.VERSION.SDK_INT;
                    String bd8 = System.getProperty("line.separator");

                    PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                    int versionNumber = pinfo.versionCode;
                    String versionName = pinfo.versionName;


                    String appVersion = "App Version  : " + versionName;
                    String bd9 = System.getProperty("line.separator");
                    String appVersionCode = "App Version code  : " + versionNumber;

                    String s1 = "mailto:feedback@mail.example?subject=UPlayer feedback&body=";
                    // Body layout: blank lines, a dashed rule, the donot_remove text, a blank
                    // line, then device model, API level, version name and version code, each on
                    // its own line.
                    String msg = bd + bd1 + bd2 + bd3 + "------------------------------------------" + bd4 + s + bd5 + bd6 + device + bd7 + api + bd8 + appVersion + bd9 + appVersionCode;

                    Intent email1 = new Intent(Intent.ACTION_VIEW);
                    // ACTION_VIEW on a mailto URI lets a mail app open the draft; the body text is
                    // appended directly after body=.
                    email1.setData(Uri.parse(s1 + msg));
                    context.startActivity(email1);




                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                final String appPackageName = context.getPackageName();
                // The web URL of the store page can also open in a browser when the store app is
                // absent.
                Intent goPlaystore = new Intent(Intent.ACTION_VIEW, appPackageName == null ? null : Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName));

                boolean marketFound = false;

                // Find the Google Play Store package and open the link there if it is installed.
                final List<ApplicationInfo> otherApps = context.getPackageManager().getInstalledApplications(0);
                for (ApplicationInfo otherApp : otherApps) {
                    if (otherApp.packageName.equals("com.android.vending")) {
                        marketFound = true;
                        break;
                    }
                }

                if (marketFound) {
                    // Pinning the package makes the store app handle the link rather than a
                    // browser or chooser.
                    goPlaystore.setPackage("com.android.vending");
                }


                context.startActivity(goPlaystore);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        // This is the same flag DisableDialogListener writes, so rating and declining both stop
        // the prompt.
        SharedPreferences.Editor editor = context.getSharedPreferences("android_rate_pref_file", 0).edit();
        editor.putBoolean("android_rate_is_agree_show_dialog", false);

        editor.apply();
        // The callback has to implement IntLogListener for this cast to succeed.
        if (callback != null) {
            ((IntLogListener) callback).logValue(which);
        }
    }
}
