/*
 * Copies Firebase Remote Config values into the activity's shared preferences on a background
 * thread. Four numeric and flag values are staged first. Then a JSON parameter is parsed for two
 * package names and for a per-locale string chosen by a string resource. All edits go through one
 * editor, which is applied once at the end.
 */
package app.main.listeners

import android.content.SharedPreferences
import android.os.AsyncTask
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.mp.videoplayer.R
import com.mp.videoplayer.activity.MainActivity
import org.json.JSONObject

internal class RemoteConfigSyncTask(
    private val activity: MainActivity,
    private val remoteConfig: FirebaseRemoteConfig
) : AsyncTask<Void, Void, Boolean>() {

    override fun doInBackground(vararg params: Void?): Boolean {
        val prefs = activity.prefs
        // prefs is dereferenced outside the try, so null preferences throw rather than being
        // logged.
        val remoteConfigPrefsEditor: SharedPreferences.Editor? = prefs!!.edit()

        try {
            val remoteRate = remoteConfig.getLong("min_rate")
            val remoteRateDays = remoteConfig.getLong("min_rate_day")
            val remoteInterstitial = remoteConfig.getBoolean("show_interstitial")
            val remoteInterDelay = remoteConfig.getLong("inter_delay_sec")

            // Stash the values in preferences
            remoteConfigPrefsEditor?.apply {
                putLong("min_rate", remoteRate)
                putLong("min_rate_day", remoteRateDays)
                putBoolean("show_interstitial", remoteInterstitial)
                putLong("inter_delay_sec", remoteInterDelay)
            }

            val packageInfoJson = remoteConfig.getString("promojson")
            val promoPackageJSONObject = JSONObject(packageInfoJson)
            val promoPackage = promoPackageJSONObject.getString("promo_pkg")
            val intentPackage = promoPackageJSONObject.getString("intent_pkg")

            // Locale key from the string resources
            val lang = activity.getString(R.string.key_locale)
            val langsObj = promoPackageJSONObject.getJSONObject("langs")
            // A locale missing from the langs object throws here. The catch logs it, and the
            // package names read above are never staged.
            val intentActionObj = langsObj.getJSONObject(lang)
            val intentAction = intentActionObj.getString("intent_t")

            remoteConfigPrefsEditor?.apply {
                putString("intent_t", intentAction)
                putString("promo_pkg", promoPackage)
                putString("intent_pkg", intentPackage)
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Runs even after a failure, so values staged before the exception are still saved
        // asynchronously.
        remoteConfigPrefsEditor?.apply()
        // The result is false on every path.
        return false
    }
}
