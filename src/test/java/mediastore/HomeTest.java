/*
 * Tests MainActivity end to end on a fixed 360 × 640 dp xhdpi screen. It covers the
 * storage-permission gate, opening a folder and then its player, back handling, the switch to
 * music, the toolbar menu and the theme colour. It also covers the rate prompt, sorting and hiding
 * folders, the now-playing bar for songs and for background video, folder actions and settings.
 * Static helpers build a media library, start the activity and wait for the home fragment to
 * register, tap rows and press back, so each test reads as a series of user steps. Static state
 * that outlives a test's application, such as MediaUtils fields and RateManager.instance, is reset
 * by hand.
 */
package mediastore;

import launcher.HostMedia;
import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Environment;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AlertDialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.android.providers.media.MediaProvider;
import com.mp.videoplayer.MyApplication;
import com.mp.videoplayer.R;
import com.mp.videoplayer.activity.Activity_permission;
import com.mp.videoplayer.activity.MainActivity;
import com.mp.videoplayer.activity.PreferencesActivity;
import com.mp.videoplayer.activity.acti_rmv_ads;
import com.mp.videoplayer.activity.fayalaccess;
import com.mp.videoplayer.activity.poottukafiles;
import com.mp.videoplayer.audio.activ.Activity_Playback;
import com.mp.videoplayer.audio.service.MediaPlaybackService;
import com.mp.videoplayer.preferance.ExcludeSongPrefs;
import com.mp.videoplayer.video.activity.VideoPlayActivity;
import com.mp.videoplayer.video.services.VideoPlaybackService;
import com.mp.videoplayer.video.objct.MediaWrapper;

import app.filebrowser.AudioFragment;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.clip.fragment.FolderDetailFragment;
import app.clip.fragment.VideoFolderFragment;
import app.main.listeners.ThemeColorListener;
import app.rate.RateManager;
import app.util.AppUtils;
import app.util.MediaUtils;
import app.video.library.VideoFileUtils;
import music.SongStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static launcher.Host.settle;
import static launcher.Host.waitFor;
import static org.robolectric.Shadows.shadowOf;

/** The start: MainActivity behind the permission gate, the home folder list and the navigation from it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class HomeTest {
    /**
     * A fresh folder per test; folderMenusPlayLockDeleteAndRename alone places files outside it,
     * and it deletes them itself.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void dropCaches() {
        // MediaUtils keeps the preferences and the service it read beyond this test's application.
        MediaUtils.prefs = null;
        MediaUtils.service = null;
    }

    /** Two videos in two folders and three tagged songs, indexed by the provider as the launcher starts it. */
    public static File storage(File root) throws Exception {
        // Two video folders, Trips and Clips, with one video each; sorted by name Clips comes
        // first, which is why later tests find Clips at home row 2 and Trips at row 3.
        HostMedia.make(root, "Movies/Trips/sea.mp4", 2);
        HostMedia.make(root, "Movies/Clips/park.mp4", 3);
        HostMedia.make(root, "Music/a.mp3", 2, "title=Morning", "artist=Ann", "album=Hills", "genre=Rock");
        HostMedia.make(root, "Music/b.mp3", 3, "title=Noon", "artist=Ann", "album=Hills", "genre=Rock");
        HostMedia.make(root, "Music/c.ogg", 2, "title=Night", "artist=Bob", "album=Sea", "genre=Jazz");
        ShadowEnvironment.setExternalStorageDirectory(root.toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The provider is registered once storage is mounted; root is returned so callers can add
        // more files to it.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        return root;
    }

    public static Fragment shown(MainActivity activity) {
        // Reads only the support fragment manager; the settings screen goes into the framework
        // manager, so this returns null while settings show.
        return activity.getSupportFragmentManager().findFragmentById(R.id.container_body);
    }

    public static MainActivity start() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        // Waits for both the home fragment and its registered flag, so tests act on a home list
        // that is ready rather than merely attached.
        waitFor(() -> shown(activity) instanceof VideoFolderFragment && ((VideoFolderFragment) shown(activity)).registered);
        return activity;
    }

    public static void tap(RecyclerView list, int position) throws InterruptedException {
        // A row's view holder exists only once the list has laid that row out, so the test waits
        // for it before clicking.
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        settle(300);
    }

    public static void back(MainActivity activity) throws InterruptedException {
        // Sends a down event and then an up event, making one whole press of the back key.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        settle(300);
    }

    @Test
    public void permissionGateAsksAndShowsTheHomeListOnceGranted() throws Exception {
        // Storage permission is not yet granted and no ACTION_MAIN is given, so the gate must keep
        // the home list back and request permissions with code 123.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle(300);
        assertNull(shown(activity));
        assertEquals(123, shadowOf(activity).getLastRequestedPermission().requestCode);

        shadowOf(app).grantPermissions(Activity_permission.storagePermissions);
        // A new int array holds zeros, and 0 is PackageManager.PERMISSION_GRANTED, so every
        // permission reads as granted.
        int[] granted = new int[Activity_permission.storagePermissions.length];
        activity.onRequestPermissionsResult(123, Activity_permission.storagePermissions, granted);
        waitFor(() -> shown(activity) instanceof VideoFolderFragment);
        assertTrue(shown(activity) instanceof VideoFolderFragment);
    }

    @Test
    public void homeListsTheFoldersAndATapOpensTheFolderThenThePlayer() throws Exception {
        storage(tmp.getRoot());
        shadowOf(app).grantPermissions(Activity_permission.storagePermissions);
        MainActivity activity = start();
        VideoFolderFragment home = (VideoFolderFragment) shown(activity);
        // "Recently added" and "Playlist" head the list, then the folders by name.
        assertEquals(4, home.getAdapter().folders.size());
        assertEquals(5, home.getAdapter().folders.get(0).type);
        assertEquals("Clips", new File(home.getAdapter().folders.get(2).media.path).getName());
        assertEquals(1, home.getAdapter().folders.get(3).media.frameCount);

        // Row 2 is Clips, which holds only park.mp4, so the folder shows one item.
        tap(activity.findViewById(R.id.rv), 2);
        waitFor(() -> shown(activity) instanceof FolderDetailFragment && ((FolderDetailFragment) shown(activity)).registered);
        FolderDetailFragment folder = (FolderDetailFragment) shown(activity);
        assertEquals(1, folder.adapter.items.size());

        tap(folder.recyclerView, 0);
        Intent player = shadowOf(activity).getNextStartedActivity();
        // The player is started by an intent, and the chosen path is checked in the static
        // AppState.pendingPlaylist as a one-item list.
        assertEquals("com.mp.videoplayer.video.activity.VideoPlayActivity", player.getComponent().getClassName());
        assertEquals(List.of(new File(tmp.getRoot(), "Movies/Clips/park.mp4").getPath()), MyApplication.AppState.pendingPlaylist);
    }

    @Test
    public void backWalksBackToHomeAndADoubleBackExits() throws Exception {
        storage(tmp.getRoot());
        shadowOf(app).grantPermissions(Activity_permission.storagePermissions);
        MainActivity activity = start();
        tap(activity.findViewById(R.id.rv), 2);
        // The first back leaves the folder and returns home.
        back(activity);
        waitFor(() -> shown(activity) instanceof VideoFolderFragment);
        assertTrue(shown(activity) instanceof VideoFolderFragment);

        // At home, one back must leave the activity running and a second must finish it.
        back(activity);
        assertFalse(activity.isFinishing());
        back(activity);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void musicOpensTheAudioTabsWhichTheNextStartKeepsAndVideosReturnsHome() throws Exception {
        shadowOf(app).grantPermissions(Activity_permission.storagePermissions);
        // The music choice is made on one activity and checked on a newly built one, so the choice
        // must outlive the first instance.
        shadowOf(start()).clickMenuItem(R.id.action_music);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        waitFor(() -> shown(activity) instanceof AudioFragment);
        assertTrue(shown(activity) instanceof AudioFragment);
        shadowOf(activity).clickMenuItem(R.id.action_videos);
        waitFor(() -> shown(activity) instanceof VideoFolderFragment);
        assertTrue(shown(activity) instanceof VideoFolderFragment);
    }

    static void online(MainActivity activity) {
        // Gives the active network a Wi-Fi transport through the shadows, so code that reads the
        // network's capabilities sees a Wi-Fi connection.
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), wifi);
    }

    @Test
    public void toolbarMenuOpensSettingsRemoveAdsShareAndAStream() throws Exception {
        shadowOf(app).grantPermissions(Activity_permission.storagePermissions);
        MainActivity activity = start();
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        settle(300);
        // Settings are placed through the framework fragment manager and the support container is
        // emptied, so shown returns null.
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.container_body) instanceof PreferencesActivity.PreferencesFragment);
        assertNull(shown(activity));

        shadowOf(activity).clickMenuItem(R.id.action_remove_ads);
        assertEquals(acti_rmv_ads.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.action_sendapp);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());

        online(activity);
        // The stored link has spaces at both ends; after OK, both the preference and the pending
        // playlist must hold it trimmed. The device is put online before the stream item is used.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("ntwkrlnk", " http://127.0.0.1/live.mp4 ").commit();
        shadowOf(activity).clickMenuItem(R.id.action_network);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(300);
        assertEquals("http://127.0.0.1/live.mp4", PreferenceManager.getDefaultSharedPreferences(app).getString("ntwkrlnk", ""));
        assertEquals(List.of("http://127.0.0.1/live.mp4"), MyApplication.AppState.pendingPlaylist);
    }

    @Test
    public void themeColourIsKeptAndTheBarsTakeIt() throws Exception {
        shadowOf(app).grantPermissions(Activity_permission.storagePermissions);
        MainActivity activity = start();
        // As a Java int, 0xFFC62828 is negative, so the default 0 of the preference read cannot
        // match it by chance. After the call and 600 ms of main-looper time, the preference,
        // MyApplication.primaryColor and the status bar must all hold it.
        new ThemeColorListener(activity).d(0xFFC62828);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(0xFFC62828, PreferenceManager.getDefaultSharedPreferences(app).getInt(app.getString(R.string.key_primarycolor), 0));
        assertEquals(0xFFC62828, MyApplication.primaryColor);
        assertEquals(0xFFC62828, activity.getWindow().getStatusBarColor());
    }

    @Test
    public void ratePromptWaitsForLaunchesAndDaysThenShowsOnBack() throws Exception {
        shadowOf(app).grantPermissions(Activity_permission.storagePermissions);
        // Cleared so that the start below makes a new RateManager.
        RateManager.instance = null;
        MainActivity activity = start();
        online(activity);
        back(activity);
        // A first start on a fresh install must not prompt on back.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        RateManager.instance = null;
        // 30L keeps the arithmetic in long: 30 × 24 × 60 × 60 × 1000 = 2,592,000,000 ms, which is
        // past the int maximum of 2,147,483,647.
        app.getSharedPreferences("android_rate_pref_file", 0).edit()
                .putLong("android_rate_install_date", System.currentTimeMillis() - 30L * 24 * 60 * 60 * 1000)
                .putInt("android_rate_launch_times", 5).commit();
        MainActivity again = start();
        online(again);
        // Moves installTime on the live instance back by a further 100000 before back is pressed.
        RateManager.instance.installTime -= 100000;
        back(again);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void sortReordersTheFoldersAndHideTakesOneOut() throws Exception {
        storage(tmp.getRoot());
        shadowOf(app).grantPermissions(Activity_permission.storagePermissions);
        MainActivity activity = start();
        VideoFolderFragment home = (VideoFolderFragment) shown(activity);
        // A second tap on name sorts Z to A.
        home.onOptionsItemSelected(new RoboMenuItem(R.id.action_name));
        // Starting from [two lists, Clips, Trips], the list must turn into [two lists, Trips,
        // Clips]; the wait covers the reload.
        waitFor(() -> home.getAdapter().folders.size() == 4 && home.getAdapter().folders.get(2).media.path.endsWith("Trips"));
        assertTrue(home.getAdapter().folders.get(2).media.path.endsWith("Trips"));

        // selectedPosition marks the row whose menu acts; after the Z-to-A sort, 2 is Trips.
        home.getAdapter().selectedPosition = 2;
        home.getAdapter().onMenuItemClick(new RoboMenuItem(R.id.action_hide));
        // The hide confirmation is a framework AlertDialog, hence ShadowAlertDialog and the
        // android.app button constant.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> home.getAdapter().folders.size() == 3);
        assertEquals(3, home.getAdapter().folders.size());
        // Hiding Trips leaves [two lists, Clips].
        assertTrue(home.getAdapter().folders.get(2).media.path.endsWith("Clips"));
    }

    @Test
    public void nowPlayingBarShowsTheSongAndATapOpensItsPlayer() throws Exception {
        SongStore.install(3, 2);
        shadowOf(app).grantPermissions(Activity_permission.storagePermissions);
        // Cleared so that the first play below finds no service, as the comment below describes.
        MediaUtils.service = null;
        MainActivity activity = start();
        View bar = activity.findViewById(R.id.nowplaying);
        assertEquals(View.GONE, bar.getVisibility());
        // The first play finds no service bound and has the home screen bind it; the next one plays.
        MediaPlaybackService service = Robolectric.buildService(MediaPlaybackService.class).create().get();
        // The binder is registered before the first play, so the bind that play triggers receives
        // it.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaPlaybackService.class), service.onBind(new Intent()));
        MediaUtils.playSongs(activity, new long[]{1, 2, 3}, 1, false);
        waitFor(() -> MediaUtils.service != null);
        MediaUtils.playSongs(activity, new long[]{1, 2, 3}, 1, false);
        settle(300);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // Position 1 of {1, 2, 3} is the second song, which the bar must title Tone 2.
        assertEquals("Tone 2", ((TextView) bar.findViewById(R.id.title)).getText().toString());

        // A later start binds the running service and fills the bar once connected.
        MainActivity again = start();
        View againBar = again.findViewById(R.id.nowplaying);
        // This activity never calls playSongs, so the bar can only be filled from the service
        // already running.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertEquals(View.VISIBLE, againBar.getVisibility());
        assertEquals("Tone 2", ((TextView) againBar.findViewById(R.id.title)).getText().toString());
        againBar.performClick();
        assertEquals(Activity_Playback.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    /** Contrast of an icon's fill (its image's top middle) with the colour of the bar it sits on. */
    static double contrast(ImageView icon, View bar) {
        Bitmap image = ((BitmapDrawable) icon.getDrawable()).getBitmap();
        // Samples x = width / 2 and y = height / 5, so a 48 × 48 icon is read at (24, 9). The
        // casts need a BitmapDrawable icon and a ColorDrawable background, and calculateContrast
        // requires the bar colour to be opaque.
        return ColorUtils.calculateContrast(image.getPixel(image.getWidth() / 2, image.getHeight() / 5), ((ColorDrawable) bar.getBackground()).getColor());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void nowPlayingBarShowsTheBackgroundVideoAndATapOpensThePlayer() throws Exception {
        // Native graphics mode gives the bitmaps real pixels for contrast to read.
        String video = HostMedia.make(tmp.getRoot(), "walk.mp4", 3).getPath();
        shadowOf(app).grantPermissions(Activity_permission.storagePermissions);
        MainActivity activity = start();
        VideoFileUtils.playVideos(activity, new ArrayList<>(List.of(video)), 0, false);
        // The player is built from the intent that MainActivity started, so it gets whatever
        // playVideos put there.
        VideoPlayActivity screen = Robolectric.buildActivity(VideoPlayActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        VideoPlaybackService service = Robolectric.buildService(VideoPlaybackService.class).create().get();
        // With the binder registered, the player's bind for background play reaches this service
        // instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, VideoPlaybackService.class), service.onBind(null));
        shadowOf(screen).clickMenuItem(R.id.bg_play);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        View bar = activity.findViewById(R.id.nowplaying);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals("walk.mp4", ((TextView) bar.findViewById(R.id.title)).getText().toString());
        // A ratio of at least 3 is the WCAG floor for graphical objects; it is checked both before
        // and after the pause tap.
        assertTrue(contrast(bar.findViewById(R.id.menu_playpause), bar) >= 3);
        bar.findViewById(R.id.menu_playpause).performClick();
        // A tap on the bar's play/pause control must pause the service's own player.
        assertFalse(service.player.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertTrue(contrast(bar.findViewById(R.id.menu_playpause), bar) >= 3);
        bar.performClick();
        assertEquals(VideoPlayActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** Long-presses the home row and picks the item from the selection bar that opens. */
    static void longPressAction(MainActivity activity, int position, int itemId) throws InterruptedException {
        RecyclerView list = activity.findViewById(R.id.rv);
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        // The long press opens the home fragment's action mode, and its menu then runs the item as
        // if it were tapped.
        list.findViewHolderForAdapterPosition(position).itemView.performLongClick();
        ((VideoFolderFragment) shown(activity)).actionMode.getMenu().performIdentifierAction(itemId, 0);
        settle(300);
    }

    @Test
    public void folderMenusPlayLockDeleteAndRename() throws Exception {
        // Files are deleted only below the storage root that the app took when it started.
        File root = storage(new File(AppUtils.externalStoragePath, tmp.getRoot().getName()));
        shadowOf(app).grantPermissions(Activity_permission.storagePermissions);
        MainActivity activity = start();
        VideoFolderFragment home = (VideoFolderFragment) shown(activity);
        File park = new File(root, "Movies/Clips/park.mp4");

        // Row 2 is Clips and row 3 is Trips, as the folder names sort.
        longPressAction(activity, 2, R.id.action_play);
        assertEquals("com.mp.videoplayer.video.activity.VideoPlayActivity", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(List.of(park.getPath()), MyApplication.AppState.pendingPlaylist);

        longPressAction(activity, 2, R.id.action_lock);
        Intent lock = shadowOf(activity).getNextStartedActivity();
        assertEquals(poottukafiles.class.getName(), lock.getComponent().getClassName());
        // The extras "oprtn" and "lckitms" are checked as they stand: 679, and a list whose first
        // MediaWrapper carries park's path.
        assertEquals(679, lock.getIntExtra("oprtn", 0));
        assertEquals(park.getPath(), ((List<MediaWrapper>) lock.getSerializableExtra("lckitms")).get(0).path);

        longPressAction(activity, 3, R.id.action_delete);
        Intent delete = shadowOf(activity).getNextStartedActivity();
        // The delete goes through the fayalaccess screen built from the started intent; its OK
        // dialog removes the folder, and home then drops Trips and holds 3 entries.
        Robolectric.buildActivity(fayalaccess.class, delete).setup();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> home.getAdapter().folders.size() == 3);
        assertFalse(new File(root, "Movies/Trips/sea.mp4").exists());
        assertEquals(3, home.getAdapter().folders.size());

        // The row's own menu renames the folder.
        home.getAdapter().selectedPosition = 2;
        // After Trips is gone, the list is [two lists, Clips], so position 2 is Clips again.
        home.getAdapter().onMenuItemClick(new RoboMenuItem(R.id.action_rename));
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.playlist_name)).setText("Parks");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> home.getAdapter().folders.get(2).media.path.endsWith("Parks"));
        // The rename must move the folder on disk, not only in the list.
        assertTrue(new File(root, "Movies/Parks/park.mp4").exists());
        assertEquals(3, home.getAdapter().folders.size());
        // Reverse path order puts each file before its parent folder, since a folder must be empty
        // before it can be deleted.
        java.nio.file.Files.walk(root.toPath()).sorted(java.util.Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
    }

    /** Taps the setting of the given key in the settings list. */
    static void tapSetting(PreferencesActivity.PreferencesFragment settings, String key) throws InterruptedException {
        ListView list = settings.getView().findViewById(android.R.id.list);
        // Matches the Preference object by identity and clicks by position with a null view; a
        // missing key clicks nothing, and settle runs either way.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i) == settings.findPreference(key)) list.performItemClick(null, i, i);
        settle(300);
    }

    @Test
    public void settingsChangeWhatTheirReadersDo() throws Exception {
        // The leading dot makes .Secret a hidden folder, so the home list starts at 4 entries
        // without it.
        HostMedia.make(storage(tmp.getRoot()), "Movies/.Secret/key.mp4", 1);
        shadowOf(app).grantPermissions(Activity_permission.storagePermissions);
        MainActivity activity = start();
        assertEquals(4, ((VideoFolderFragment) shown(activity)).getAdapter().folders.size());
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        settle(300);
        PreferencesActivity.PreferencesFragment settings = (PreferencesActivity.PreferencesFragment) activity.getFragmentManager().findFragmentById(R.id.container_body);

        tapSetting(settings, "thmclr");
        // Tapping the theme-colour setting must add a fragment tagged some_tag of class c.a.a.a_2.
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("some_tag") instanceof c.a.a.a_2);

        tapSetting(settings, app.getString(R.string.key_excld_sec));
        ExcludeSongPrefs exclude = (ExcludeSongPrefs) settings.findPreference(app.getString(R.string.key_excld_sec));
        // Moving the seek bar to 30 must read back from getExcludeSeconds as 30000, a factor of
        // 1000.
        exclude.onProgressChanged((SeekBar) exclude.getDialog().findViewById(R.id.pref_seek), 30, true);
        MediaUtils.prefs = null; // kept from an earlier test's application
        assertEquals(30000, MediaUtils.getExcludeSeconds(activity));

        // Hidden folders show on the home list once the setting is on.
        tapSetting(settings, app.getString(R.string.pref_show_hidenvid));
        tapSetting(settings, "key_blk_thme");
        back(activity);
        // Once home is back with the hidden-folder setting on, .Secret joins and the list grows
        // from 4 to 5.
        waitFor(() -> shown(activity) instanceof VideoFolderFragment && ((VideoFolderFragment) shown(activity)).getAdapter().folders.size() == 5);
        assertEquals(5, ((VideoFolderFragment) shown(activity)).getAdapter().folders.size());

        // The black theme applies from the next start, and a folder row's name reads on it.
        MainActivity black = start();
        // The theme is read from the new activity, where an isLightTheme data of 0 means false.
        android.util.TypedValue light = new android.util.TypedValue();
        black.getTheme().resolveAttribute(R.attr.isLightTheme, light, true);
        assertEquals(0, light.data);
        RecyclerView rows = black.findViewById(R.id.rv);
        waitFor(() -> rows.findViewHolderForAdapterPosition(2) != null);
        TextView name = rows.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.txt_title);
        // The same TypedValue is reused to read the theme's background colour.
        black.getTheme().resolveAttribute(android.R.attr.colorBackground, light, true);
        // A ratio of 4.5 is the WCAG minimum for normal text.
        assertTrue(ColorUtils.calculateContrast(name.getCurrentTextColor(), light.data) >= 4.5);
    }
}
