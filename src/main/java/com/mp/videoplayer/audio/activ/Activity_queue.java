/*
 * Shows the current playback queue on a screen of its own. onCreate applies the chosen theme and
 * colours, sets up the toolbar and tinted system bars, and binds to the playback service through
 * MediaUtils. It also publishes the primary and text colours in MyApplication for other screens to
 * read. The queue fragment is added only from onServiceConnected, so it is created after the
 * service connection exists. Losing the service closes the activity, and onDestroy unbinds with
 * the handle saved at bind time.
 */
package com.mp.videoplayer.audio.activ;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.WindowManager;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.mp.videoplayer.MyApplication;
import com.mp.videoplayer.R;
import com.mp.videoplayer.activity.AdActivity;

import app.util2.AppUtils;
import app.filebrowser.QueueFragment;
import app.util.MediaUtils;
import com.readystatesoftware.systembartint.SystemBarTintManager;

public class Activity_queue extends AdActivity implements ServiceConnection {

    public MediaUtils.AdHandle adHandle;
    public SharedPreferences prefs;

    // defining status bar helper obj as global obj.
    public SystemBarTintManager statusBarHelper;
    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {

        super.onConfigurationChanged(newConfig);
        // Requests the native ad again, with the same arguments as onCreate, after each
        // configuration change delivered here.
        adsManager.loadNativeAd( false, true, true, null );

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        prefs = PreferenceManager.getDefaultSharedPreferences(Activity_queue.this);
        // setTheme has to run before super.onCreate and setContentView so the inflated views use
        // the black style; a missing preference defaults to false and keeps the regular theme.
        if( prefs.getBoolean( "key_blk_thme", false ) ) {

            setTheme(R.style.AppThemeBlack);

        }

        super.onCreate(savedInstanceState);

        setContentView(R.layout.acy_musicqueue);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);


        getSupportActionBar().setElevation(0);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(R.string.queue);

        // The handle is kept so onDestroy can unbind; the fragment is not added here but once the
        // connection callback arrives.
        adHandle = MediaUtils.bindToService(this, this);

        // Any failure while setting up the window or tint is only logged, so statusBarHelper may
        // be left null, which the tint step below checks for.
        try {

            // setup window to make system bar transparent.
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                    , WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            statusBarHelper = new SystemBarTintManager(this);

            statusBarHelper.setStatusBarTintEnabled(true);
            statusBarHelper.setNavigationBarTintEnabled( true );

            // Pads the content by the status bar inset on top and the navigation bar insets on the
            // right and bottom, so the layout does not sit under the translucent bars.
            findViewById(android.R.id.content)
                    .setPadding(0, statusBarHelper.getConfig().getPixelInsetTop(false),
                            statusBarHelper.getConfig().getPixelInsetRight(),
                            statusBarHelper.getConfig().getPixelInsetBottom()
                    );

        } catch (Exception e){

            e.printStackTrace();

        }

        // Stored colours win; without them both fall back to the colortheme resource.
        int color  = prefs.getInt( this.getString( R.string.key_primarycolor ),
                ContextCompat.getColor( this, R.color.colortheme ) );
        int color2 = prefs.getInt( this.getString( R.string.key_secondarycolor ),
                ContextCompat.getColor( this, R.color.colortheme ) );

        // Activity_search reads these static values in refreshColors and for its adapter text
        // colour, so they must be set before that screen opens.
        MyApplication.primaryColor = color;
        MyApplication.textColor = Color.WHITE;

        // updating theme colors
        ColorDrawable colorDrawable = new ColorDrawable(color);
        getSupportActionBar().setBackgroundDrawable(colorDrawable);
        getSupportActionBar().setElevation( 0 );

        if( statusBarHelper != null ){

            // The status bar gets a shade of the action bar colour darkened by
            // AppUtils.darkenColor with factor 0.2.
            statusBarHelper.setTintColor( AppUtils.darkenColor( color, 0.2D ) );

        }

        adsManager.loadNativeAd( false, true, true, null );

    }


    @Override
    public void onDestroy() {

        // Null only if binding never produced a handle; unbinding needs the same handle
        // bindToService returned.
        if( adHandle != null ){

            MediaUtils.unbindFromService( adHandle );

        }

        super.onDestroy();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {

        int id = menuItem.getItemId();

        // The up arrow closes the screen, but the item is still passed to super.
        if (id == android.R.id.home) {

            finish();

        }

        return super.onOptionsItemSelected(menuItem);

    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {

        try{

            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            QueueFragment playQue = new QueueFragment();

            fragmentTransaction.replace(R.id.container_body, playQue);
            // commitAllowingStateLoss is used because the service callback can arrive after the
            // activity state was saved, where a plain commit() throws IllegalStateException.
            fragmentTransaction.commitAllowingStateLoss();


        }catch (Exception e){

            e.printStackTrace();

        }

    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {

        // Without the service there is no queue to show, so the screen closes.
        finish();

    }

}
