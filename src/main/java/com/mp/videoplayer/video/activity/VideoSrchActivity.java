/*
 * Sets up a search screen. The black theme is applied before super.onCreate when the
 * "key_blk_thme" preference is set. The toolbar becomes the action bar with an up button and an
 * empty title. The system bars are tinted and the content view is padded to their insets. The
 * app's theme color is set on the action bar, and a darker shade of it on the status bar. A native
 * ad is loaded on create and again on each configuration change.
 */
package com.mp.videoplayer.video.activity;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import com.mp.videoplayer.MyApplication;
import com.mp.videoplayer.R;
import com.mp.videoplayer.activity.AdActivity;

import app.util2.AppUtils;
import com.readystatesoftware.systembartint.SystemBarTintManager;

public class VideoSrchActivity extends AdActivity {
    public SystemBarTintManager insetsHelper;
    public SharedPreferences preferences;

    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // Loads the ad again with the same arguments as in onCreate.
        adsManager.loadNativeAd(false,true,true,null);
    }

    public void onCreate(Bundle bundle) {
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        if (preferences.getBoolean("key_blk_thme", false)) {
            // Must come before super.onCreate and setContentView, or the views would be inflated
            // with the old theme.
            setTheme(R.style.AppThemeBlack);
        }
        super.onCreate(bundle);
        setContentView(R.layout.acy_video_search);
        Toolbar toolbar =  findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setElevation(0.0f);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        setTitle("");
        try {
            getWindow().setFlags(67108864, 67108864);
            insetsHelper = new SystemBarTintManager(this);
            insetsHelper.setStatusBarTintEnabled(true);
            insetsHelper.setNavigationBarTintEnabled(true);

            SystemBarTintManager.SystemBarConfig config = insetsHelper.getConfig();

            // Pads the content view by the bar insets. Passing false keeps the action bar height
            // out of the top inset.
            findViewById(android.R.id.content).setPadding(0, config.getPixelInsetTop(false), config.getPixelInsetRight(), config.getPixelInsetBottom());
        }
        catch (Exception e){
            // If this block fails, insetsHelper may stay null, which is why the status bar tint
            // below checks it first.
            e.printStackTrace();
        }

        int currentTheme = MyApplication.themeColor;
        ColorDrawable colorDrawable = new ColorDrawable(currentTheme);
        getSupportActionBar().setBackgroundDrawable(colorDrawable);
        getSupportActionBar().setElevation(0.0f);

        // Uses the same theme color as the action bar, darkened by 0.2.
        if(insetsHelper!=null) insetsHelper.setStatusBarTintColor(AppUtils.darkenColor(currentTheme, 0.2d));
        adsManager.loadNativeAd(false,true,true,null); }

    

    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Finishes the activity when this fixed item id matches, then still passes the item to the
        // superclass.
        if (menuItem.getItemId() == 16908332) {
            finish();
        }
        return super.onOptionsItemSelected(menuItem);
    }
}
