/*
 * Searches the device library for songs, albums and artists as the user types. onCreate applies
 * theme, toolbar, translucent bars and the shared primary colour, attaches a SearchResultAdapter
 * to the list and binds the playback service. Each change of the menu's SearchView text cancels
 * any pending SearchTask and starts a new one on a single-thread executor. The task runs the three
 * queries in order, and onPostExecute swaps the finished list into the adapter on the main thread.
 * Results form one flat list in which a header string precedes each group, and showBucket opens a
 * detail fragment for a chosen bucket.
 */
package com.mp.videoplayer.audio.activ;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.WindowManager;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mp.videoplayer.MyApplication;
import com.mp.videoplayer.R;
import com.mp.videoplayer.activity.PermissionActivityWithEventBus;

import app.util2.AppUtils;
import app.model.AlbumInfo;
import app.model.ArtistInfo;
import app.model.TrackInfo;
import app.filebrowser.TrackDetailsFragment;
import app.ui.library.SearchResultAdapter;
import app.util.MediaUtils;
import com.readystatesoftware.systembartint.SystemBarTintManager;

import playback.aidl.IPlaybackService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.ThreadMode;

public class Activity_search extends PermissionActivityWithEventBus implements ServiceConnection {

    public RecyclerView recyclerView;
    public SearchResultAdapter resultsAdapter;

    /**
     * Static, so it is shared by all instances and outlives this activity; set in
     * onServiceConnected and not cleared on disconnect.
     */
    public static IPlaybackService musicService;

    // calling new executor to manage threads.
    public final Executor searchExecutor = Executors
            .newSingleThreadExecutor();

    // current search task.
    public @androidx.annotation.Nullable
    AsyncTask searchTask = null;

    // last search query.
    public String lastQuery;

    // current data for search items.
    public List<Object> results = Collections.emptyList();

    // set once the keyboard has been hidden during the current touch.
    public boolean keyboardHidden = false;
    /**
     * Default shared preferences, read first thing in onCreate for the theme flag.
     */
    public SharedPreferences prefs;

    // defining status bar helper obj as global obj.
    public SystemBarTintManager statusBarHelper;

    /**
     * Handle from bindToService, needed to unbind in onDestroy.
     */
    public MediaUtils.AdHandle adHandle;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);
        // Reloads the native ad with the same arguments used in onCreate.
        adsManager.loadNativeAd( false, true, true, null );

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        prefs = PreferenceManager.getDefaultSharedPreferences(Activity_search.this);
        // The theme must be set before super.onCreate and setContentView to reach the inflated
        // views.
        if( prefs.getBoolean( "key_blk_thme", false ) ) {

            setTheme(R.style.AppThemeBlack);

        }

        super.onCreate(savedInstanceState);

        setContentView(R.layout.acy_search);

        // initiating the toolbar.
        Toolbar mtoolbar = findViewById(R.id.toolbar);
        // setting the support actionbar.
        setSupportActionBar(mtoolbar);


        getSupportActionBar().setElevation(0);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // The title stays blank; the toolbar instead shows the search field from the options menu,
        // which opens expanded.
        setTitle("");

        // make the status bar translucent and pad the content.
        setupWindowInsets();
        // load colors and setup status and navigation bars.
        refreshColors();

        recyclerView = findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        resultsAdapter = new SearchResultAdapter(this);
        int textColor = MyApplication.textColor;
        // Copies the app-wide text colour, which Activity_queue sets to white, into the adapter
        // before it is attached so rows are drawn with it.
        if (resultsAdapter.textColor != textColor) {
            resultsAdapter.textColor = textColor;
        }
        recyclerView.setAdapter(resultsAdapter);

        /**
         * hides the keyboard when the result list is touched.
         */
        recyclerView.setOnTouchListener(new android.view.View.OnTouchListener(){

            @Override
            public boolean onTouch(android.view.View v, android.view.MotionEvent m){

                // DOWN and MOVE each try to hide the keyboard, but hideKeyboard sets
                // keyboardHidden, so the many MOVE events of one gesture reach the input method
                // manager only once. UP clears the flag so the next touch can hide it again.
                switch (m.getAction()){

                    case MotionEvent.ACTION_DOWN:
                        hideKeyboard(v);
                        break;

                    case MotionEvent.ACTION_UP:
                        hideKeyboard(v);
                        keyboardHidden = false;
                        break;

                    case MotionEvent.ACTION_MOVE:
                        hideKeyboard(v);
                        break;

                }

                // Returning false leaves the touch unconsumed, so the list still scrolls and
                // handles clicks.
                return false;

            }

        });


        setupWindowInsets();
        // load colors and setup status and navigation bars.
        refreshColors();

        // The service proxy arrives later in onServiceConnected and is stored in musicService.
        adHandle = MediaUtils.bindToService(this, this);

        adsManager.loadNativeAd( false, true, true, null );

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.ac_v_search, menu);

        final SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Returning false leaves submit to the default handling; results are already
                // refreshed on every text change.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String searchString) {
                if (searchString == null) {
                    return true;
                }
                // ignore duplicate requests.
                if (searchString.equals(lastQuery)) {
                    // An unchanged query would only repeat the same search, so it is dropped.
                    return true;
                }

                if (searchTask != null) {
                    // cancel(false) does not interrupt a running query, but the task checks
                    // isCancelled between queries, and a cancelled task's onPostExecute is not
                    // called, so stale results never replace newer ones.
                    searchTask.cancel(false);
                    searchTask = null;
                }
                lastQuery = searchString;

                // A blank or whitespace-only query clears the list at once and starts no
                // background search.
                if (lastQuery.trim().equals("")) {
                    results.clear();
                    resultsAdapter.items = results;
                    resultsAdapter.notifyDataSetChanged();
                } else {
                    // The executor has one thread, so queued searches run one after another in the
                    // order typed.
                    searchTask = new SearchTask()
                            .executeOnExecutor(searchExecutor, lastQuery);
                }

                return true;
            }
        });
        // Opens the search field expanded rather than as an icon.
        searchView.setIconified(false);
        return true;
    }

    @Override
    public void onDestroy() {

        // A running search is cancelled. shutdown stops the executor from accepting new tasks
        // while letting queued ones finish.
        if (searchTask != null
                && searchTask.getStatus() != AsyncTask.Status.FINISHED) {
            searchTask.cancel(false);
        }
        ((ExecutorService) searchExecutor).shutdown();

        if( adHandle != null ){

            MediaUtils.unbindFromService( adHandle );

        }

        super.onDestroy();

    }

    public class SearchTask extends AsyncTask<String, Void, ArrayList> {

        @Override
        public ArrayList doInBackground(String... str) {

            // Capacity 27 covers the largest result: 10 songs, 7 albums and 7 artists plus 3
            // header strings.
            ArrayList<Object> nresults = new ArrayList<Object>(27);

            try {

                List<TrackInfo> songs = AppUtils
                        .searchSongs( Activity_search.this
                        , ((String[]) str)[0], 10 );

                    // Each non-empty group is a header string followed by its items. For example,
                    // 3 songs, no albums and 2 artists give 7 entries: songs header, 3 tracks,
                    // artist header, 2 artists.
                    if ( !songs.isEmpty() ) {

                        nresults.add( getString( R.string.songs ) );

                        nresults.addAll( songs );

                    }

                // search was cancelled
                if (isCancelled()) {

                    // Returning null skips the remaining queries; onPostExecute treats null as
                    // keep the current list.
                    return null;

                }

                List<AlbumInfo> albums = AppUtils.queryAlbumsLimited( Activity_search.this,
                        ( (String[]) str )[0], 7 );

                if( !albums.isEmpty() ) {

                    nresults.add(getString(R.string.album));

                    nresults.addAll(albums);

                }

                // search was cancelled
                if (isCancelled()) {

                    return null;

                }

                List<ArtistInfo> artists = AppUtils.queryArtistsLimited( Activity_search.this,
                        ( (String[]) str )[0], 7 );

                if( !artists.isEmpty() ) {

                    nresults.add(getString(R.string.artist));

                    nresults.addAll(artists);

                }

                // If no group matched, the list holds only the "no songs" string.
                if( nresults.size() == 0 ) {

                    nresults.add(getString(R.string.nosongs));

                }

                return nresults;

            } catch ( Exception e ) {

                // After a failure the partly filled list is still returned below.
                e.printStackTrace();

            }

            // on failure the results gathered so far are shown.
            return nresults;


        }

        @Override
        public void onPostExecute(ArrayList aResults) {
            super.onPostExecute((ArrayList) aResults);

            // Cleared so the next text change does not try to cancel a finished task.
            searchTask = null;
            if (aResults == null) {
                return;
            }

            // The adapter takes the whole new list; it is not merged with the old one.
            resultsAdapter.items = aResults;
            resultsAdapter.notifyDataSetChanged();

        }

    }

    /**
     * EventBus delivers this on the main thread, where adapter notifications must happen.
     */
    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent( @androidx.annotation.Nullable String str ){

        if( str == null ){

            return;

        }

        // Only this exact event string redraws the list, so rows reflect the newly playing track's
        // metadata.
        if(  str.equals( "com.android.music.metachanged_aby" ) ){

            if( resultsAdapter != null ){

                // update data on list recycler view.
                resultsAdapter.notifyDataSetChanged();

            }

        }

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {

        int id = menuItem.getItemId();
        // The up arrow closes the screen; the item still goes on to super.
        if (id == android.R.id.home) {

            finish();

        }

        return super.onOptionsItemSelected(menuItem);

    }

    /**
     * following utility method is used to show the details of artist, playlist,
     * genre after clicking upon the related item.
     *@param fil -> the detail of the desired artist.
     * @param bType -> the type of detail choosen by user.
     *
     * @return returns nothing.
     */
    public void showBucket( String fil, int bType ){
        // checking for the null value passed in the method.
        if( fil != null ){
            // trying to perform some operation.
            try{

                // reuse the shown detail fragment or replace the content with a new one.
                FragmentManager fragmentManager = getSupportFragmentManager();
                // Looks at whatever fragment currently fills the container.
                Fragment fragment = fragmentManager.findFragmentById(R.id.container_body);

                // An open detail fragment is reloaded in place; otherwise a new one gets the name
                // and type as "bucketname" and "type" and goes on the back stack, so Back returns
                // to the results.
                if( fragment != null && fragment instanceof TrackDetailsFragment ){

                    ((TrackDetailsFragment) fragment).loadCursor( fil, bType );

                } else {

                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                    // creating bundle obj.
                    Bundle args = new Bundle();

                    args.putString("bucketname", fil);
                    args.putInt("type", bType);

                    // creating new detail fragment.
                    Fragment fragment2 = new TrackDetailsFragment();
                    fragment2.setArguments(args);

                    fragmentTransaction.replace(R.id.container_body, fragment2, "frSub");
                    fragmentTransaction.addToBackStack("detailfrag");
                    // Unlike Activity_queue, this uses a plain commit, which throws
                    // IllegalStateException after state is saved; that exception is caught and
                    // logged below.
                    fragmentTransaction.commit();

                }

            } catch (Exception e) {

                e.printStackTrace();

            }
        }
    }

    /**
     * hides the soft keyboard once until the flag is reset.
     */
    public void hideKeyboard(android.view.View v){
        // checking the return value, if keyboard is hiding.
        if(keyboardHidden){
            // returning nothing
            return;
        }

        // setting boolean to true.
        keyboardHidden = true;

        // hide the soft keyboard
        final android.view.inputmethod.InputMethodManager imm = (android.view.inputmethod.InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // Uses the touched view's window token to close the soft keyboard.
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

    }

    /**
     * applies the primary color to the action bar and the status bar.
     */
    public final void refreshColors() {

        // Reads the shared primary colour rather than the preferences, so it depends on an earlier
        // screen having set it.
        int color = MyApplication.primaryColor;

        // updating theme colors
        ColorDrawable colorDrawable = new ColorDrawable(color);

        getSupportActionBar().setBackgroundDrawable(colorDrawable);
        getSupportActionBar().setElevation(0);

        if( statusBarHelper != null ){

            // The status bar gets a shade darkened by AppUtils.darkenColor with factor 0.2;
            // skipped when window setup failed and left no helper.
            statusBarHelper.setStatusBarTintColor( AppUtils.darkenColor( color, 0.2D ) );

        }

    }

    /**
     * makes the status bar translucent and pads the content below the system bars.
     */
    public final void setupWindowInsets() {

        // Failures are only logged and may leave statusBarHelper null, which refreshColors checks.
        try {

            // setup window to make system bar transparent.
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                    , WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            statusBarHelper = new SystemBarTintManager(this);

            statusBarHelper.setStatusBarTintEnabled(true);
            statusBarHelper.setNavigationBarTintEnabled( true );

            // Pads the content by the status bar inset on top and the navigation bar insets on the
            // right and bottom.
            findViewById(android.R.id.content)
                    .setPadding(0, statusBarHelper.getConfig().getPixelInsetTop(false),
                            statusBarHelper.getConfig().getPixelInsetRight(),
                            statusBarHelper.getConfig().getPixelInsetBottom()
                    );

        } catch (Exception e){

            e.printStackTrace();

        }

    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {

        // Wraps the binder in an IPlaybackService proxy stored in the static field.
        musicService = IPlaybackService.Stub.asInterface( iBinder );

    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {

        // Losing the playback service closes the search screen.
        finish();

    }

}
