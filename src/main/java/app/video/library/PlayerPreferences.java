/*
 * Reads two on/off player options from the app's default shared preferences, with the keys taken
 * from string resources.
 */
package app.video.library;

public class PlayerPreferences {

    public final android.content.Context context;
    public final android.content.SharedPreferences preferences;

    public PlayerPreferences(android.content.Context context) {
        // Keeping the application context rather than the given one means this object never holds
        // an Activity alive.
        this.context = context.getApplicationContext();
        this.preferences = android.preference.PreferenceManager.getDefaultSharedPreferences(this.context);
    }

    public boolean isDetachedSurfaceEnabled() {
        String key = this.context.getString(com.mp.videoplayer.R.string.pref_key_enable_detached_surface_texture);
        // An unset key reads as false.
        return this.preferences.getBoolean(key, false);
    }

    public boolean isMediaDataSourceEnabled() {
        String key = this.context.getString(com.mp.videoplayer.R.string.pref_key_using_mediadatasource);
        return this.preferences.getBoolean(key, false);
    }
}
