package com.mp.videoplayer;

import android.app.Application;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;

import androidx.core.content.ContextCompat;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * The application. Its statics hold the theme colours and the sleep timer; {@link #AppState} is
 * the application itself, whose fields hold the playback state shared by the screens.
 */
public class MyApplication extends Application {
    /** Broadcast sent by the sleep timer's alarm. */
    public static final String SLEEP_TIMER_ACTION = "com.mp.videoplayer.action.SLEEP_TIMER";

    public static MyApplication instance;
    public static MyApplication AppState;
    public static SharedPreferences preferences;

    public static int themeColor;
    public static int primaryColor;
    public static int accentColor;
    public static int textColor = Color.WHITE;
    public static int backgroundColor = -1;
    public static int primaryStatusAlphaColor;
    public static boolean equalizerEnabled;
    /** When the sleep timer fires; null while none is set. */
    public static Calendar sleepTimer;

    public boolean miniPlayerActive;
    public boolean serviceRunning;
    public boolean videoMode;
    public boolean backgroundPlay;
    public boolean restoredFromService;
    public boolean keepPlayingOnFocusLoss;
    public boolean INTERSTITIAL_SHOWN;
    public long launchTime;
    /** Window brightness of the player, -1 for the system's. */
    public float brightness = -1f;
    /** The list handed to the player on its next start. */
    public ArrayList<String> pendingPlaylist;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        AppState = this;
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        int theme = ContextCompat.getColor(this, R.color.colortheme);
        themeColor = preferences.getInt(getString(R.string.key_primarycolor), theme);
        primaryColor = themeColor;
        accentColor = ContextCompat.getColor(this, R.color.colorAccent);
        // The status colour is the theme colour at about 80% opacity.
        primaryStatusAlphaColor = (themeColor & 0x00FFFFFF) | 0xCC000000;
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }
}
