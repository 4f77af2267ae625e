/*
 * Hosts the player's main screen: it picks which browsing fragment fills the body container,
 * tracks the visible screen in currentMode, and keeps the toolbar, status bar and now-playing bar
 * in step with saved preferences and playback events. Startup runs onCreate, then the permission
 * check, then initAfterPermission, which binds the playback service if it is running and restores
 * the last fragment. Navigation methods swap fragments and set currentMode, and onKeyDown reads
 * currentMode to decide whether back pops a screen, returns to the video list, or begins the
 * rate-or-exit sequence. EventBus string events and service or cast callbacks drive rebinding,
 * theme reloads and now-playing refreshes.
 */
package com.mp.videoplayer.activity

import android.app.SearchManager
import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.content.res.Configuration
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.preference.PreferenceManager
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import c.a.a.a_2
import com.mp.videoplayer.MyApplication
import com.mp.videoplayer.R
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import app.cast.CastManager
import app.main.listeners.CancelDialogListener
import app.main.listeners.DelayedClickRunnable
import app.main.listeners.FragmentReplaceRunnable
import app.main.listeners.IntLogListener
import app.main.listeners.MainUpdateRunnable
import app.main.listeners.PlaybackClickListener
import app.main.listeners.PreferencesClickListener
import app.main.listeners.RemoteConfigFetchListener
import app.main.listeners.ResetFlagRunnable
import app.main.listeners.SaveInputDialogListener
import app.main.listeners.SearchClickListener
import app.main.listeners.ThemeColorListener
import app.main.listeners.VideoSearchClickListener
import app.filebrowser.AlbumFragment
import app.filebrowser.AudioFragment
import app.filebrowser.TrackDetailsFragment
import app.ui.playlist.PlaylistDetailFragment as PlaylistContentFragment
import app.util2.AppUtils as AppUtils2
import app.rate.DisableDialogListener
import app.rate.RateDialogClickListener
import app.rate.RateManager
import app.rate.RatingBarHolder
import app.rate.RatingFeedbackListener
import app.rate.RemindLaterListener
import app.util.AppUtils
import app.util.MediaUtils
import app.clip.fragment.Constants
import app.clip.fragment.DetailFragment
import app.clip.fragment.FolderDetailFragment
import app.clip.fragment.PlaylistDetailFragment
import app.clip.fragment.PlaylistFragment
import app.clip.fragment.VideoFolderFragment
import playback.aidl.IPlaybackService
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import com.readystatesoftware.systembartint.SystemBarTintManager
import pub.devrel.easypermissions.AfterPermissionGranted

/**
 * Values held in currentMode, in the order written: MODE_HOME is the video folder list, 0 (no
 * named constant) is the music list, and the other MODE_ values mark deeper screens that back
 * navigation walks out of.
 */
class MainActivity : PermissionActivityWithEventBus(), CastManager.CastListener {
    @JvmField
    val MODE_SETTINGS = 3
    private val MODE_HOME = 4
    @JvmField
    val fragmentTag = "myfragmenttag"
    private val MODE_BUCKET = 7
    private val MODE_DETAIL = 8
    private val MODE_PASSED = 9
    @JvmField
    val MODE_SUBDETAIL = 10

    /**
     * Created in onCreate; applyTheme colours the status bar only when this is non-null, that is,
     * when creating the tint manager did not throw.
     */
    private var systemBarTint: SystemBarTintManager? = null
    /**
     * Fragment found under fragmentTag by restoreFragment; onPause removes it when the activity is
     * finishing.
     */
    private var currentFragment: Fragment? = null
    @JvmField
    val subFragmentTag = "frSub"
    @JvmField
    var prefs: SharedPreferences? = null
    /**
     * Starts at -1, which matches no mode, so the first showModeFragment call always creates a
     * fragment.
     */
    @JvmField
    var currentMode = -1
    @JvmField
    var resumeRefresh = false
    private var rateShown = false
    @JvmField
    var exitRequested: Boolean = false
    /**
     * Set when onCreate receives a saved state; restoreFragment then assumes a detail screen sits
     * above the restored list, so back pops it first.
     */
    private var restoredState = false
    @JvmField
    val settingsClickListener = PreferencesClickListener(this)

    /**
     * EasyPermissions calls this method again once request code 123 is granted, so initialisation
     * also runs after the user accepts the system prompt.
     */
    @AfterPermissionGranted(123)
    private fun SDandRecPermissionReq() {
        if (checkPermissions()) {
            initAfterPermission()
        } else {
            requestAppPermissions()

            // Keeps onKeyDown on default back handling until initialisation has run.
            permissionGranted = false
        }
    }

    override fun onAppTerminate() {
        MyApplication.AppState.onTerminate()
    }
    override fun refreshCast() {
        // Cast state changed, so the native ad is loaded again.
        adsManager.loadNativeAd(false, true, true, null)
    }

    override fun onPermissionsGranted() {
        initAfterPermission()
    }


    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // The ad is loaded again after rotation or other configuration changes.
        adsManager.loadNativeAd(false, true, true, null)
    }

    override fun onConnected() {
        try {
            // pendingCallback reads the playback service each time; it is null while no service is
            // bound, and any remote failure is only logged.
            if (pendingCallback != null)
                pendingCallback!!.skipToNext()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private val MODE_VIDEO = 5
    private val MODE_PLAYLIST = 11
    private val MODE_PLAYLIST_DETAIL = 12
    private val MODE_PLAYLIST_ITEMS = 13
    /**
     * mode is a menu index, not a currentMode value: 0 opens videos (currentMode becomes
     * MODE_HOME), 5 opens music (currentMode becomes 0), and 1 to 4 open dialogs or screens
     * without a fragment. Only 0 and 5 are written to "svdfrag", so restoreFragment brings back
     * one of the two lists. If the chosen list is already showing, fragment stays null and
     * showFragment does nothing.
     */
    fun showModeFragment(mode: Int) {
        var fragment: Fragment? = null

        when (mode) {
            // Example: with currentMode at -1, showModeFragment(0) builds VideoFolderFragment,
            // sets currentMode to 4 and saves 0.
            0 -> if (currentMode != MODE_HOME) {
                fragment = VideoFolderFragment()
                currentMode = MODE_HOME
                prefs!!.edit().putInt("svdfrag", 0).apply()
            }

            1//network
            -> showNetworkDialog()
            2 //theme
            -> if (!isFinishing)
                // The current primary colour is passed to the picker together with the colour
                // array; ThemeColorListener receives the choice.
                try {
                    val currentColor = prefs!!.getInt(
                        getString(R.string.key_primarycolor),
                        resources.getColor(R.color.colorPrimary)
                    )
                    val colorChoices = resources.getIntArray(R.array.colorsarray)
                    val dialog = a_2()

                    val args = Bundle()
                    args.putInt("title_id", R.string.color_scheme)
                    args.putInt("columns", 5)
                    args.putInt("size", 2)

                    dialog.setArguments(args)
                    dialog.g(
                        colorChoices, currentColor
                    )
                    dialog.m =ThemeColorListener(this)
                    dialog.show(supportFragmentManager, "some_tag")

                } catch (e: Exception) {
                    e.printStackTrace()
                }

            3 //remove ads
            -> startActivity(Intent(this, acti_rmv_ads::class.java))

            4 //settings
            -> settingsClickListener.onClick(null)

            5 //music
            -> if (currentMode != 0) {
                fragment = AudioFragment()
                currentMode = 0
                prefs!!.edit().putInt("svdfrag", 5).apply()
            }

        }
        showFragment(fragment)
    }

    /**
     * Treats the device as online only when the active network uses Wi-Fi, cellular or Ethernet;
     * any other transport, or no network, shows a toast and no dialog. API 23 and above read
     * NetworkCapabilities, while older releases read the type of the active NetworkInfo.
     */
    fun showNetworkDialog() {
        println()
        val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        var isConnected = false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val network = cm!!.activeNetwork
            if (network != null) {
                val nt = cm!!.getNetworkCapabilities(network)
                if (nt != null) if (nt!!.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || nt!!.hasTransport(
                        NetworkCapabilities.TRANSPORT_CELLULAR) || nt!!.hasTransport(
                        NetworkCapabilities.TRANSPORT_ETHERNET)
                ) isConnected = true
            }
        } else {
            val ni = cm!!.activeNetworkInfo
            if (ni != null) {
                if (ni.type == ConnectivityManager.TYPE_WIFI ||
                    ni.type == ConnectivityManager.TYPE_MOBILE ||
                    ni.type == ConnectivityManager.TYPE_ETHERNET
                ) isConnected = true
            }
        }
        if (!isConnected) {
            Toast.makeText(this, R.string.no_connetn, Toast.LENGTH_LONG).show()
            return
        }
        // The last saved address fills the field so it can be edited; SaveInputDialogListener
        // handles the value on OK.
        val link = prefs?.getString("ntwkrlnk", "")
        //ask address for url connection
        val alert = AlertDialog.Builder(this)
        alert.setTitle(R.string.enteraddrs)
        val input = EditText(this)
        input.setText(link)
        alert.setIcon(R.drawable.vec_link)
        alert.setView(input)
        alert.setPositiveButton(android.R.string.ok, SaveInputDialogListener(input, this))
        alert.setNegativeButton(android.R.string.cancel, CancelDialogListener.instance)
        alert.show()

    }

    private var permissionGranted = false
    /**
     * Runs from onCreate when permissions are already held, or later from a permission callback.
     * Any exception is only logged, so later steps can be skipped if an earlier one throws.
     */
    fun initAfterPermission() {
        try {
            permissionGranted = true
            // The service is bound only if it was already running. Otherwise binding waits for the
            // "vidobgconcted" or "reconnect_ser" event.
            if (MyApplication.AppState.serviceRunning) {
                serviceBinding = MediaUtils.bindToService(this, serviceConnection)
            }
            // Also sets currentMode, which onKeyDown and onCreateOptionsMenu depend on.
            restoreFragment()
            if (intent != null && intent.getStringExtra("gotosetings") != null) {
                // The "gotosetings" extra triggers DelayedClickRunnable 700 ms later, once the
                // restored fragment has been posted.
                Handler().postDelayed(DelayedClickRunnable(this), 700)
            }
            adsManager.loadNativeAd(false, true, true, null)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    override
    fun onCreate(savedInstanceState: Bundle?) {
        // Preferences are read before super.onCreate because setTheme only affects views inflated
        // afterwards.
        prefs = PreferenceManager.getDefaultSharedPreferences(this)
        if (prefs!!.getBoolean("key_blk_thme", false))
            setTheme(R.style.AppThemeBlack)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.acy_main)
        isActive = true
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        // applyTheme below needs the action bar, so it runs after setSupportActionBar.
        supportActionBar!!.elevation = 0f

        supportActionBar!!.setDisplayShowHomeEnabled(true)
        try {

            window
            systemBarTint = SystemBarTintManager(this)
            systemBarTint!!.setStatusBarTintEnabled(true)

            systemBarTint!!.setNavigationBarTintEnabled(true)

            val tintManager = systemBarTint!!.config

            // pad the content by the system bar insets
            findViewById<View>(android.R.id.content)!!.setPadding(
                0,
                tintManager!!.getPixelInsetTop(false),
                tintManager.pixelInsetRight,
                tintManager.pixelInsetBottom
            )

        } catch (e: Exception) {
            e.printStackTrace()
        }

        applyTheme()
        if (savedInstanceState != null) {
            restoredState = true
        }

        val rateManager = RateManager.getInstance(this)
        val pref = prefs!!

        // Stored as a Long with a default of 3 and narrowed to Int for the rate manager.
        val val_prompt = pref.getLong("min_rate_day", 3).toInt()


        rateManager.daysUntilPrompt = val_prompt
        rateManager.launchesUntilPrompt = 3
        rateManager.promptCount = 2
        rateManager.showDialog = false
        // 90000 ms, so checkRateOrExit does not offer the dialog within 90 seconds of install
        // time.
        rateManager.remindTime = 90000L

        rateManager.declined = false
        rateManager.listener = IntLogListener.instance
        // Every launch is counted here; checkRateOrExit counts again when it builds the dialog
        // title.
        rateManager.recordLaunch()

        nowPlayingView = findViewById(R.id.nowplaying)
        nowPlayingView!!.setOnClickListener(PlaybackClickListener(this))

        // only the expected package name may go on
        if (packageName.hashCode() == -2072652962) {
            SDandRecPermissionReq()
        } else {
            finish()
        }
        // Assigned after the permission request, which may already have run initAfterPermission
        // synchronously; only later callbacks can see this view.
        castMiniView = findViewById(R.id.cast_mini_holder)
        MyApplication.AppState.launchTime = System.currentTimeMillis()
        //Call Remote Config
        try {
            val remoteConfig = FirebaseRemoteConfig.getInstance()
            val configSettings = FirebaseRemoteConfigSettings.Builder().build()
            remoteConfig.setConfigSettingsAsync(configSettings)
            remoteConfig.setDefaultsAsync(R.xml.config_def)
            // With an activity passed in, the completion listener is tied to this activity's
            // lifecycle. Any failure while setting up Remote Config is ignored.
            remoteConfig.fetchAndActivate().addOnCompleteListener(this, RemoteConfigFetchListener(this, remoteConfig))
        } catch (e: Exception) {
        }

        castHelper =  CastManager.getInstance(this)
        // Registered here and removed in onDestroy, so cast callbacks reach only the live
        // activity.
        castHelper?.addListener(this)
    }


    @JvmField
    var castHelper: CastManager? = null


    override
    protected fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Search intents that reach an already running activity are passed on to MediaUtils.
        MediaUtils.handleSearchIntent(this, intent)
    }

    override
    fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The cast route button is set up before the menu resource is inflated.
        castHelper?.setUpMediaRouteButton(this, menu)
        menuInflater.inflate(R.menu.ac_main, menu)
        try {
            val searchManager = getSystemService(SEARCH_SERVICE) as SearchManager
            val searchMenuItem = menu.findItem(R.id.action_search)
            val searchView = searchMenuItem.actionView as SearchView
            // The listener is chosen when the menu is built, so the video search applies only if
            // currentMode was a video screen at that moment; a later mode change keeps the old
            // listener until the menu is built again.
            if (currentMode == MODE_HOME || currentMode == MODE_DETAIL) {

                AppUtils.setClickListenerRecursive(searchView, VideoSearchClickListener(this))
            } else {

                AppUtils.setClickListenerRecursive(searchView, SearchClickListener(this))
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }

        return super.onCreateOptionsMenu(menu)
    }

    override
    fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Without permissions every item re-requests them and does nothing more.
        if (!checkPermissions()) {
            requestAppPermissions()
            return super.onOptionsItemSelected(item)
        }
        when (item.itemId) {
            // Consumed here because the SearchView action view handles searching.
            R.id.action_search -> return true
            R.id.action_sendapp -> {
                try {
                    val sendIntent = Intent(Intent.ACTION_SEND)
                    sendIntent.type = "text/plain"
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name))
                    // The share text is the store page for this package name.
                    val shareMessage =
                        "https://play.google.com/store/apps/details?id=" + packageName
                    sendIntent.putExtra(Intent.EXTRA_TEXT, shareMessage)
                    startActivity(Intent.createChooser(sendIntent, getString(R.string.shareapp)))
                    return true
                } catch (e: Exception) {
                    return true
                }

            }
            R.id.action_remove_ads -> startActivity(Intent(this, acti_rmv_ads::class.java))
            R.id.action_settings ->
                settingsClickListener.onClick(null)
            R.id.action_network//network
            -> showNetworkDialog()
            R.id.action_videos -> showModeFragment(0)
            R.id.action_music -> showModeFragment(5)
        }

        return super.onOptionsItemSelected(item)
    }

    override
    fun onDestroy() {
        // Unbinding happens only if a bind handle was kept; the handle is cleared so it is not
        // used again.
        if (serviceBinding != null) {
            MediaUtils.unbindFromService(serviceBinding)
            serviceBinding = null
        }
        isActive = false
        castHelper?.removeListener(this)
        super.onDestroy()
    }

    override
    /**
     * Back is handled here only after initialisation; before that the default behaviour runs.
     */
    fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK && permissionGranted) {
            try {


                // Each branch steps currentMode one level up and lets super pop the back stack:
                // MODE_BUCKET or MODE_PLAYLIST go to 0 (music), MODE_DETAIL to MODE_HOME,
                // MODE_SUBDETAIL to MODE_PASSED, and MODE_PLAYLIST_DETAIL to MODE_PLAYLIST_ITEMS.
                if (currentMode == MODE_BUCKET || currentMode == MODE_PLAYLIST) {
                    currentMode = 0

                    return super.onKeyDown(keyCode, event)

                } else if (currentMode == MODE_DETAIL) {
                    currentMode = MODE_HOME
                    return super.onKeyDown(keyCode, event)
                } else if (currentMode == MODE_SUBDETAIL) {
                    currentMode = MODE_PASSED
                    return super.onKeyDown(keyCode, event)
                } else if (currentMode == MODE_PLAYLIST_DETAIL) {
                    currentMode = MODE_PLAYLIST_ITEMS
                    return super.onKeyDown(keyCode, event)
                } else if (currentMode == 0 || currentMode == MODE_HOME) {
                    checkRateOrExit()
                    return true
                } else {
                    // Any other mode, for example MODE_PASSED or MODE_VIDEO, falls back to the
                    // video folder list.
                    showFragment(VideoFolderFragment())
                    currentMode = MODE_HOME
                }
                return true
            } catch (e: Exception) {
                // If anything above throws, the default back behaviour runs instead.
                e.printStackTrace()
            }

        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Two-step exit: the first call may show the rate dialog, sets exitRequested and posts
     * ResetFlagRunnable for 2000 ms later; a call made while exitRequested is still true finishes
     * the activity.
     */
    fun checkRateOrExit() {
        if (exitRequested) {
            finish()
            return
        }

        println()
        val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        var isConnected = false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val network = cm!!.activeNetwork
            if (network != null) {
                val nt = cm!!.getNetworkCapabilities(network)
                if (nt != null) if (nt!!.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || nt!!.hasTransport(
                        NetworkCapabilities.TRANSPORT_CELLULAR) || nt!!.hasTransport(
                        NetworkCapabilities.TRANSPORT_ETHERNET)
                ) isConnected = true
            }
        } else {
            val ni = cm!!.activeNetworkInfo
            if (ni != null) {
                if (ni.type == ConnectivityManager.TYPE_WIFI ||
                    ni.type == ConnectivityManager.TYPE_MOBILE ||
                    ni.type == ConnectivityManager.TYPE_ETHERNET
                ) isConnected = true
            }
        }
        // The rate dialog is considered only when online and at most once per activity instance,
        // because rateShown is set after the first attempt whether or not the dialog was shown.
        if (isConnected) {
            if (!rateShown) {
                val inflater = getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater
                val title_rate = inflater.inflate(R.layout.layout_rating_title, null)
                title_rate.setBackgroundColor(MyApplication.primaryColor)
                val rateManager = RateManager.getInstance(this)
                rateManager.view = title_rate
                rateManager.recordLaunch()

                val manager = RateManager.instance
                var rate = false
                if (!manager.declined) {
                    AppUtils2.getRateLaunchTimes(manager.context)
                    manager.shouldShowRate()
                    manager.shouldShowRate()
                    AppUtils2.getRateLaunchTimes(manager.context)
                    // Every condition must hold: the stored agree flag (default true), at least
                    // launchesUntilPrompt recorded launches (3 from onCreate), shouldShowRate,
                    // enough days since the stored remind interval going by promptCount, and more
                    // than remindTime ms since install.
                    if (manager.context.getSharedPreferences("android_rate_pref_file", 0)
                            .getBoolean("android_rate_is_agree_show_dialog", true)
                        && AppUtils2.getRateLaunchTimes(manager.context) >= manager.launchesUntilPrompt
                        && manager.shouldShowRate()
                        && manager.isDaysElapsed(
                            manager.context.getSharedPreferences("android_rate_pref_file", 0)
                                .getLong("android_rate_remind_interval", 0L), manager.promptCount
                        )
                        && System.currentTimeMillis() - manager.installTime > manager.remindTime
                    ) {
                        rate = true
                    }
                } else {
                    rate = true
                }

                if (rate) {
                    val dialogManager = RateManager.instance
                    // No dialog is built on a finishing activity, which would fail to attach a
                    // window.
                    if (!isFinishing) {
                        val showNeutral = dialogManager.showDialog
                        val listener = dialogManager.listener
                        val titleView = dialogManager.view
                        val builder = android.app.AlertDialog.Builder(this)
                        builder.setMessage(R.string.rate_dialog_msg)
                        // Custom title views get a rating bar, which is stored in RatingBarHolder
                        // so the button listeners can read it, and whose changes update the title,
                        // icon and subtitle through RatingFeedbackListener.
                        if (titleView != null) {
                            builder.setCustomTitle(titleView)
                            RatingBarHolder.ratingBar = titleView.findViewById<RatingBar>(R.id.ratingBar1)
                            val icon = titleView.findViewById<ImageView>(R.id.img_icon)
                            val title = titleView.findViewById<TextView>(R.id.title)
                            val subTitle = titleView.findViewById<TextView>(R.id.sub_title)
                            RatingBarHolder.ratingBar.setOnRatingBarChangeListener(
                                RatingFeedbackListener(title, icon, subTitle)
                            )
                        }
                        builder.setPositiveButton(android.R.string.ok, RateDialogClickListener(this, listener))
                        // The remind-later button appears only when showDialog is true, and
                        // onCreate sets it to false.
                        if (showNeutral) {
                            builder.setNeutralButton(R.string.rate_dialog_cancel, RemindLaterListener(this, listener))
                        }
                        builder.setNegativeButton(android.R.string.no, DisableDialogListener(this, listener))
                        builder.create().show()
                    }
                }

                rateShown = true
            }
        }
        exitRequested = true
        Handler().postDelayed(ResetFlagRunnable(this), 2000)

    }

    //detail fragment
    fun openDetailFragment() {
        // A new fragment is added only when the body does not already hold a DetailFragment; the
        // mode and title change in both cases.
        val frag = supportFragmentManager.findFragmentById(R.id.container_body)

        if (frag == null || frag !is DetailFragment) {
            val fm = supportFragmentManager
            val ft = fm.beginTransaction()
            ft.replace(R.id.container_body, DetailFragment(), subFragmentTag)
            ft.addToBackStack("detailfrag")
            ft.commit()
        }
        currentMode = MODE_DETAIL
        supportActionBar!!.title = title
    }

    /**
     * Same flow as openDetailFragment, but with PlaylistFragment; it also sets MODE_DETAIL, so
     * back returns to MODE_HOME.
     */
    fun openQualityFragment() {
        val frag = supportFragmentManager.findFragmentById(R.id.container_body)

        if (frag == null || frag !is PlaylistFragment) {
            val fm = supportFragmentManager
            val ft = fm.beginTransaction()
            ft.replace(R.id.container_body, PlaylistFragment(), subFragmentTag)
            ft.addToBackStack("detailfrag")
            ft.commit()
        }
        currentMode = MODE_DETAIL
        supportActionBar!!.title = title
    }

    /**
     * A null path is ignored. When a FolderDetailFragment is already shown, no transaction is made
     * and only the mode and title change.
     */
    fun openFolderDetail(folpath: String?, title: String) {
        if (folpath == null) return

        val frag = supportFragmentManager.findFragmentById(R.id.container_body)

        if (frag == null || frag !is FolderDetailFragment) {
            val fm = supportFragmentManager
            val ft = fm.beginTransaction()

            val args = Bundle()
            args.putString("folpath", folpath)

            val fragment = FolderDetailFragment()
            fragment.arguments = args
            ft.replace(R.id.container_body, fragment, subFragmentTag)
            ft.addToBackStack("detailfrag")

            ft.commit()
        }

        currentMode = MODE_DETAIL

        supportActionBar!!.title = title
    }


    override
    /**
     * The now-playing view is refreshed only when a service is bound and resumeRefresh is set;
     * cast state counts as disconnected when no cast manager exists.
     */
    protected fun onResume() {
        super.onResume()
        try {
            if (pendingCallback != null && resumeRefresh)
                MediaUtils.updateNowPlayingView(
                    prefs,
                    this,
                    castHelper?.isConnected() ?: false,
                    nowPlayingView,
                    castMiniView
                )

            val mInt_AD_INTERVALS_mins = prefs!!.getLong("inter_delay_sec", java.lang.Long.MAX_VALUE)

            val currentTime = System.currentTimeMillis()

            val timeLaunch = MyApplication.AppState.launchTime

        } catch (e: Exception) {
            e.printStackTrace()
        }

    }


    override
    protected fun onPause() {
        val frag = currentFragment
        // Only a finishing activity removes the tracked fragment, so a normal pause keeps it for
        // the return.
        if (isFinishing && frag != null) {
            val fm = supportFragmentManager
            val transaction = fm.beginTransaction()
            transaction.remove(frag).commit()
        }
        super.onPause()
    }

    @JvmField
    var nowPlayingView: View? = null
    @JvmField
    var castMiniView: View? = null
    /**
     * The replacement is posted to the main looper instead of run at once, so it happens after the
     * current call finishes; a null fragment means there is nothing to change.
     */
    fun showFragment(fragment: Fragment?) {
        if (fragment != null) {
            val handler = Handler()
            handler.post(FragmentReplaceRunnable(this, fragment))
        }
    }

    fun applyTheme() {
        // Both colours fall back to R.color.colortheme when no choice is saved.
        val primaryColor = prefs!!.getInt(
            getString(R.string.key_primarycolor),
            resources.getColor(R.color.colortheme)
        )
        val secondaryColor = prefs!!.getInt(
            getString(R.string.key_secondarycolor),
            resources.getColor(R.color.colortheme)
        )
        // Stored app-wide, where checkRateOrExit reads it for the rate dialog title background.
        MyApplication.primaryColor = primaryColor
        MyApplication.backgroundColor = -1
        val colorDrawable = ColorDrawable(primaryColor)
        supportActionBar!!.setBackgroundDrawable(colorDrawable)
        supportActionBar!!.elevation = 0f
        if (systemBarTint != null) window.statusBarColor = primaryColor
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(s: String?) {
        if (s == null) return
        when (s) {
            "vidobgconcted" -> {
                // Binds without checking permissions; "reconnect_ser" below binds only when
                // permissions are held.
                serviceBinding = MediaUtils.bindToService(this, serviceConnection)
            }
            "passsucces" -> {
                // The Constants fragment is shown once per entry into MODE_PASSED; repeated events
                // while it is showing do nothing.
                if (currentMode == MODE_PASSED) return
                val fragment = Constants()

                currentMode = MODE_PASSED
                showFragment(fragment)
            }
            "thmclr" -> applyTheme()
            "reconnect_ser" -> if (checkPermissions()) serviceBinding = MediaUtils.bindToService(this, serviceConnection)
            "com.android.vid.playstate", "com.android.music.playstatechanged_aby", "com.android.music.metachanged_aby" -> MediaUtils.updateNowPlayingView(
                prefs,
                this,
                castHelper?.isConnected() ?: false,
                nowPlayingView,
                castMiniView
            )
        }
    }

    /**
     * A successful bind posts MainUpdateRunnable 700 ms later; disconnection needs no action here.
     */
    var serviceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            val handler = Handler()
            handler.postDelayed(MainUpdateRunnable(this@MainActivity), 700)
        }

        override fun onServiceDisconnected(name: ComponentName) {}
    }

    var serviceBinding: MediaUtils.AdHandle? = null

    /**
     * Fragments that survived recreation are found by fragmentTag and their mode is rebuilt from
     * their type. With nothing found, the saved list ("svdfrag", 0 or 5) is opened; for example 5
     * leads to showModeFragment(5) and the music list with currentMode 0. Types with no branch of
     * their own reopen the video list.
     */
    fun restoreFragment() {
        currentFragment = supportFragmentManager.findFragmentByTag(fragmentTag)
        if (currentFragment == null) {
            showModeFragment(prefs!!.getInt("svdfrag", 0))
        } else if (currentFragment is AudioFragment) {
            currentMode = 0
            if (restoredState) currentMode = MODE_BUCKET
        } else if (currentFragment is VideoFolderFragment) {
            currentMode = MODE_HOME
            if (restoredState) currentMode = MODE_DETAIL

        } else if (currentFragment is AlbumFragment) {
            currentMode = MODE_VIDEO
        } else {
            showModeFragment(0)

        }
    }

    /**
     * A null bucket name is ignored. An existing TrackDetailsFragment reloads its cursor in place;
     * otherwise a new one gets the name and type as arguments and goes onto the "detailfrag" back
     * stack. Failures are only logged, and in that case currentMode is left unchanged.
     */
    fun openBucketDetail(bucketName: String?, arrModeDetail: Int) {
        if (bucketName == null) return
        try {
            val frag = supportFragmentManager.findFragmentById(R.id.container_body)

            if (frag != null && frag is TrackDetailsFragment) {
                frag.loadCursor(bucketName, arrModeDetail)
            } else {
                val fm = supportFragmentManager
                val ft = fm.beginTransaction()

                val args = Bundle()
                args.putString("bucketname", bucketName)
                args.putInt("type", arrModeDetail)

                val fragment = TrackDetailsFragment()
                fragment.arguments = args
                ft.replace(R.id.container_body, fragment, subFragmentTag)
                ft.addToBackStack("detailfrag")

                ft.commit()
            }
            currentMode = MODE_BUCKET
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * An existing PlaylistDetailFragment is given the new id and reloads its items. A new one is
     * committed and executePendingTransactions runs it at once, so it is in the container when
     * this method returns. Back from MODE_PLAYLIST_DETAIL goes to MODE_PLAYLIST_ITEMS.
     */
    fun openPlaylist(playlistId: Long) {
        val frag = supportFragmentManager.findFragmentById(R.id.container_body)
        if (frag != null && frag is PlaylistDetailFragment) {
            frag.playlistId = playlistId
            frag.loadItems()
        } else {
            val fm = supportFragmentManager
            val ft = fm.beginTransaction()
            val fragment = PlaylistDetailFragment()
            val args = Bundle()
            args.putLong("playlistId", playlistId)
            fragment.setArguments(args)
            ft.replace(R.id.container_body, fragment, subFragmentTag)
            ft.addToBackStack("playlistfrag")
            ft.commit()
            fm.executePendingTransactions()
        }
        currentMode = MODE_PLAYLIST_DETAIL
    }

    /**
     * Same reuse-or-replace flow with the other PlaylistDetailFragment class, which is imported
     * under the name PlaylistContentFragment. It sets MODE_PLAYLIST, and back from that mode goes
     * to 0.
     */
    fun openPlaylistItems(playlistId: Long) {


        val frag = supportFragmentManager.findFragmentById(R.id.container_body)
        if (frag != null && frag is PlaylistContentFragment) {
            frag.playlistId = playlistId
            frag.reload()
        } else {
            val fm = supportFragmentManager
            val ft = fm.beginTransaction()

            val fragment = PlaylistContentFragment()
            val args = Bundle()
            args.putLong("playlistId", playlistId)
            fragment.arguments = args
            ft.replace(R.id.container_body, fragment, subFragmentTag)
            ft.addToBackStack("playlistfrag")
            ft.commit()
            fm.executePendingTransactions()
        }
        currentMode = MODE_PLAYLIST
    }

    companion object {
        /**
         * True from onCreate until onDestroy of the last-created instance.
         */
        @JvmField
        var isActive = false

        /**
         * Read from MediaUtils on every access instead of being cached, so callers null-check it
         * each time.
         */
        val pendingCallback: IPlaybackService?
            get() = MediaUtils.service
    }
}
