/*
 * Plays a playlist of local video files or URI strings in an ABVideoView, with overlay controls,
 * touch gestures, quick actions and an options menu. onCreate takes the playlist from the static
 * pendingPlaylist or from the launching intent, and fixes currentIndex and currentPath;
 * startPlayback and playPath then open the file. Once the player reports it is ready, h schedules
 * restores of aspect ratio, tracks, equalizer and last-played data. Nearly all timed UI work runs
 * as uiHandler messages: auto-hide, the progress ticker, overlay fades and the A–B loop. Most
 * senders remove a queued message before posting it again, so only one stays pending.
 * computeNextIndex turns repeatMode, shuffle and shuffleHistory into nextIndex and previousIndex
 * before each file switch, and static fields share player and filter state with the playback
 * service.
 */
package com.mp.videoplayer.video.activity;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.android.media.video.player.abMediaPlayer;
import com.github.rubensousa.previewseekbar.PreviewSeekBar;
import com.google.android.material.snackbar.Snackbar;
import com.mp.videoplayer.MyApplication;
import com.mp.videoplayer.R;
import com.mp.videoplayer.activity.MainActivity;
import com.mp.videoplayer.video.objct.MediaWrapper;
import com.mp.videoplayer.video.services.VideoPlaybackService;
import com.mp.videoplayer.video.services.videoflt;
import com.mp.videoplayer.video.widget.ABVideoView;
import com.mp.videoplayer.video.widget.ZoomFrameLayout;
import com.mp.videoplayer.widgets.RepeatingImageButton;

import d.c.b.a.a.b.b_2;
import d.d.a.a.a.f_2;
import app.ui.common.AdsManager;
import app.cast.CastManager;
import app.util2.AppUtils;
import app.subtitles.download.EqualizerDialog;
import app.subtitles.download.PlaybackSpeedDialog;
import app.subtitles.download.SleepTimerDialog;
import app.subtitles.download.SubtitleDelayDialog;
import app.subtitles.download.SubtitleDownloadDialog;
import app.subtitles.download.SubtitleStyleDialog;
import app.video.library.DismissClickListener;
import app.video.library.LastPlayedSaver;
import app.video.library.ScreenshotTask;
import app.video.library.VideoFileUtils;
import ui.listener.AudioTrackClickListener;
import ui.listener.SubtitleTrackAdapter;
import ui.listener.DecoderSwitchClickListener;
import ui.listener.AudioTrackAdapter;
import ui.listener.SubtitleTrackClickListener;
import ui.listener.VideoPlayDismissListener;
import ui.listener.VideoPlayResumeDismissListener;
import app.video.core.player.listener.browser.FileBrowserDialog;
import app.clip.model.Dimensions;
import app.clip.model.IndexedEntry;
import app.clip.model.KeyFrame;
import app.clip.model.Caption;
import app.clip.model.PathList;
import app.clip.model.SegmentList;
import app.clip.model.TimeRange;
import app.playlist.ui2.PlaylistDialogs;
import app.media.thumb.PreviewReleaseTask;
import app.media.thumb.ThumbnailLoader;
import app.clip.fragment.QueueDialog;
import app.timeline.ui.TimelineView;
import app.video.core.player.subtitle.parser.SubtitleLoader;
import app.video.core.player.view.PlaybackTicker;
import app.video.listeners.VideoDialogDismissListener;
import app.util.DeviceChecker;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Random;
import java.util.Stack;

import com.google.gson.Gson;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import pub.devrel.easypermissions.AfterPermissionGranted;

/**
 * A single instance serves as the click listener, the player callbacks (the h and a methods
 * below), the service connection, the equalizer and file-browser receiver and the cast listener,
 * so every callback reads and writes the same fields. Lifecycle order matters: onStop saves the
 * view's position and pauses unless background play continues, onStart restores it, and onDestroy
 * releases the player on a background thread.
 */
public class VideoPlayActivity extends MediasessionActivity implements View.OnClickListener, b_2.e_2, b_2.b_3,
        ServiceConnection, EqualizerDialog.EqualizerListener, FileBrowserDialog.OnFileSelectedListener,
        CastManager.CastListener {

    /**
     * These codes select the cases of uiHandler's callback. Most senders call removeMessages with
     * the same code before posting, so a burst of events leaves a single pending action rather
     * than a queue of them.
     */
    public final static int MSG_HIDE_CONTROLS = 1;
    public final static int MSG_UPDATE_CONTROLS = 2;
    public final static int MSG_CLEAR_OVERLAY = 3;
    public final static int MSG_VOLUME_INFO = 33;
    public final static int MSG_LOAD_LOC_TRACK = 56;
    public final static int MSG_LOAD_ASPECT = 57;
    public final static int MSG_REFRESH_STATE = 58;
    public final static int MSG_UPDATE_UI = 59;
    public final static int MSG_LOAD_EQ_SETTINGS = 60;
    public final static int MSG_SAVE_LAST_PLAYED = 63;
    public final static int MSG_HIDE_SEEK_ICONS = 64;
    public final static int MSG_HIDE_SEEK_TEXT = 65;
    public final static int MSG_SEEK_REPEAT = 66;

    /**
     * This is the auto-hide delay in milliseconds while playing. showControls falls back to it
     * when hideDelay is 0 and isPlaying is true, and uses -1 (never hide) when paused.
     */
    private final static int DEFAULT_HIDE_DELAY = 4000;

    /**
     * Set from the binder in onServiceConnected and cleared in onServiceDisconnected. Because it
     * is static, it outlives this activity instance.
     */
    public static VideoPlaybackService playbackService;
    /**
     * Volume-boost fragment of the audio filter chain, set by the right-side swipe once the level
     * passes the stream maximum and cleared to null below it. onEqualizerChanged appends it after
     * the equalizer filters, so a boost survives equalizer changes.
     */
    public static String extraAudioFilter;
    /**
     * Equalizer part of the chain last built by onEqualizerChanged, without extraAudioFilter. It
     * is null after the equalizer is switched off. The volume swipe puts its own boost filter in
     * front of it before resending to the player.
     */
    public static String equalizerFilterChain;
    /**
     * Toggled by quick action 9. Because it is static, the value persists across activity
     * instances within the process, and the menu tint for item 9 reads it.
     */
    public static boolean nightMode;
    /**
     * Set just before binding the playback service, either when leaving with background play on or
     * when the bg_play item is checked. onServiceConnected consumes it: it clears the flag, opens
     * MainActivity if that is not active, and finishes this activity.
     */
    public static boolean returnToMainOnConnect;

    public TableLayout devTable;
    /**
     * Paths or URI strings in play order. After every switch, currentPath is set to
     * playlist.get(currentIndex), so the two must be changed together.
     */
    public ArrayList<String> playlist;
    public String currentPath;
    /**
     * Stream URI from an ACTION_SEND intent. startPlayback opens it directly, but only when there
     * is no currentPath.
     */
    public Uri pendingUri;
    public ABVideoView videoView;
    public SharedPreferences defaultPrefs;
    /**
     * Private "localpref" file. Per-video keys are currentPath followed by a suffix such as
     * audio_track, sub_track, subpathfile, or video_ratio plus the rotation. Global keys such as
     * subpath, eqKey, basKey, lastplyed and lastplylst live here too.
     */
    public SharedPreferences localPrefs;
    /**
     * Music stream volume captured on every ACTION_DOWN. setVolumeMute(false) restores it after a
     * swipe seek, and the mute quick action overwrites it when unmuting.
     */
    public float savedVolume;
    /**
     * Stream volume stored by the mute quick action just before it sets the stream to 0; unmuting
     * restores it.
     */
    public int volumeBeforeMute;
    /**
     * Level driven by the right-side swipe, allowed up to twice maxVolume. The part above
     * maxVolume is also sent to the player as a dB boost filter.
     */
    public int currentVolume;
    public int maxVolume;
    public AudioManager audioManager;
    /**
     * elapsedRealtime of the last seek issued by seekRelative or by releasing the seek bar. A
     * further seek within 200 ms of it is not sent.
     */
    public long lastSeekUpdate;
    /**
     * True between the start and end of a seek-bar drag. While it is set, the progress ticker
     * neither moves the thumb nor reschedules itself.
     */
    public boolean seeking;
    public boolean controlsVisible;
    public View infoOverlay;
    public View infoOverlay2;
    public View lastFocusedView;
    public TextView overlayText;
    public TextView overlayTextSecondary;
    public TextView percentText;
    public TextView timeText;
    public TextView lengthText;
    public TextView previewSeekText;
    public TextView titleText;
    public TextView forwardDoubleTapText;
    public TextView backwardDoubleTapText;
    public TextView subtitleText;
    public TextView repeatATextView;
    public TextView repeatBTextView;
    /**
     * Records whether playback was running when a track dialog paused it. The dismiss listeners
     * get this activity and can read it.
     */
    public boolean resumeAfterMenu;
    /**
     * Counts presses of the size button and wraps from 6 back to 0. The ratio actually applied
     * comes from the view's aspectRatioIndex, not from this counter.
     */
    public int aspectClickCount;
    public CastManager adController;
    public PreviewSeekBar seekBar;
    /**
     * Parsed from the screen_orientation preference, which defaults to "99", and passed to
     * computeOrientation in onCreate. The value 100 makes lock and unlock leave the requested
     * orientation alone.
     */
    public int orientationSetting;
    /**
     * Requested orientation before locking, restored by unlockScreen.
     */
    public int savedOrientation;
    public RepeatingImageButton playlistNextButton;
    public RepeatingImageButton playlistPreviousButton;
    public RepeatingImageButton rewindButton;
    public RepeatingImageButton forwardButton;
    public View repeatPanel;
    public Button repeatAButton;
    public LinearLayout menuHolder;
    public Button repeatBButton;
    public HorizontalScrollView menuScrollView;
    public ImageView playPauseButton;
    public GestureDetector.SimpleOnGestureListener gestureListener;
    public GestureDetector gestureDetector;
    public ImageView closeRepeatButton;
    public ImageView lockButton;
    public ImageView unlockButton;
    public ImageView sizeButton;
    public ImageView previewImage;
    public ImageView infoImage;
    public ImageView forwardIndicator;
    public ImageView rewindIndicator;
    public ImageView infoPlayIcon;
    public View progressOverlay;
    public View nightView;
    public View previewFrame;
    public View topShadow;
    public View bottomShadow;
    public Toolbar toolbar;
    public View adContainer;
    public View adCloseButton;
    public View rootView;
    public LinearLayout adContainerLayout;
    public SubtitleLoader subtitleTask;
    /**
     * Index of the playing item in playlist. For previousIndex and nextIndex, -1 means there is no
     * neighbour; computeNextIndex rewrites both from currentIndex.
     */
    public int currentIndex;
    public int previousIndex;
    public int nextIndex;
    /**
     * Indexes already played in shuffle mode. Its top becomes previousIndex, and the random pick
     * avoids every entry in it. The service can replace it with its own stack in
     * onServiceConnected.
     */
    public Stack<Integer> shuffleHistory;
    public VideoFileUtils.ServiceContextHolder backgroundSession;
    public ThumbnailLoader previewTask;
    /**
     * Player position when a seek-bar drag started; the drag overlay shows the difference from it.
     */
    public long seekStartPosition;
    /**
     * Fraction of screenSize a vertical swipe must travel before it acts. It is 0.05 for the first
     * step after ACTION_DOWN and drops to 0.01 for later steps, so a swipe starts deliberately but
     * then follows the finger closely.
     */
    public double gestureThreshold;
    /**
     * Shorter side of the display in pixels, measured on the first touch only. Vertical swipe
     * distances are divided by it.
     */
    public int screenSize;

    /**
     * Whether the quick-action strip shows all items with titles or only the first three icons
     * plus the arrow.
     */
    public Boolean menuExpanded = Boolean.FALSE;
    /**
     * A and B ends of the loop, in player milliseconds. B at or below 1000 is treated as unset by
     * seekAbRepeat, which also resets B to 0 whenever the loop is off.
     */
    public long repeatAPosition = 0L;
    public long repeatBPosition = 0L;
    /**
     * Looping only runs while this is true. It turns on only when B − A exceeds 1000 ms, and off
     * through quick action 10.
     */
    public boolean abRepeatEnabled = false;
    /**
     * Set on ACTION_DOWN for touches starting near the top, bottom or side edges, and cleared on
     * ACTION_UP. Edge touches never change volume or brightness, and side or bottom touches never
     * start a swipe seek.
     */
    public boolean topEdgeTouch = false;
    public boolean sideEdgeTouch = false;
    /**
     * Flipped by showAds on a random half of its calls; a native ad is requested only when it
     * flips to true.
     */
    public boolean adToggle = true;
    public int forwardSeekTotal = 0;
    public int backwardSeekTotal = 0;
    public long doubleTapSeekOffset = 0L;
    /**
     * Milliseconds until auto-hide. 0 means "choose from play state" and -1 means stay visible;
     * showControls resolves and applies it.
     */
    public int hideDelay = 0;
    /**
     * Active touch gesture: 0 none, 1 volume, 2 brightness, 3 swipe seek. Once a swipe picks a
     * mode, the other kinds are ignored until the next ACTION_DOWN or second finger resets it.
     * onTouchEvent returns true while it is non-zero.
     */
    public int touchMode = 0;
    /**
     * True only while setVolumeMute silenced the stream for a swipe seek. It ensures the unmute on
     * ACTION_UP restores only a volume that this path changed.
     */
    public boolean volumeMuted = false;
    /**
     * The first brightness swipe seeds the window brightness from the system setting and then
     * clears this flag, so seeding happens once per activity.
     */
    public boolean needsBrightnessSave = true;
    public boolean isPlaying = true;
    public boolean muted = false;
    public boolean locked = false;
    public boolean shuffle = false;
    /**
     * Set by handleBackPressed so that onDestroy's background task does not run onDestroyHook a
     * second time.
     */
    public boolean exitStarted = false;
    public Random random = null;
    /**
     * 0 repeat off, 1 repeat current item, 2 repeat the whole list, as interpreted by
     * computeNextIndex, playNextOrFinish and the menu.
     */
    public int repeatMode = 0;
    /**
     * Gesture origin in raw screen pixels, with -1 meaning no origin. Volume and brightness steps
     * move the origin to the latest point so each step measures only new movement, and ACTION_UP
     * clears it.
     */
    public float touchStartY = -1.0F;
    public float touchStartX = -1.0F;
    /**
     * Playback position at ACTION_DOWN, which swipe seeks offset from, both while previewing and
     * on commit.
     */
    public long gestureStartPosition = 0L;
    /**
     * Set by a second pointer and cleared on ACTION_UP. While it is true, single taps and swipe
     * gestures are ignored and the zoom percentage is shown.
     */
    public boolean multiTouch = false;
    /**
     * seekTo stores the requested position here and the position at request time in
     * pendingSeekTarget. Until the player moves past the request, getCurrentPosition reports the
     * requested value, so labels do not jump back while the seek completes.
     */
    public long pendingSeekPosition = -1L;
    public long pendingSeekTarget = -1L;
    /**
     * Last seek target sent to the player. seekTo skips a request equal to it, so repeating the
     * same target sends only one seek.
     */
    public float lastSetSeek = -1.0F;
    /**
     * Cleared by playPath for each new file and set by h when the player reports readiness. Until
     * then the progress ticker leaves the seek bar and labels untouched.
     */
    public boolean playerPrepared = false;
    /**
     * True between onPause and onResume; showAds returns immediately while it is set.
     */
    public boolean paused = false;
    /**
     * Captures whether MainActivity was active when this activity was created. Leaving reopens
     * MainActivity only if it was active then but is not anymore.
     */
    public boolean returnToMainOnExit = false;
    /**
     * Duration from VideoFileUtils.probeDuration, used when the player reports less than 1 ms.
     * playPath resets it to 0 for every file.
     */
    public long cachedDuration = 0L;

    /**
     * Registered in onCreate and unregistered in onDestroy. The sleep-timer broadcast clears the
     * static timer and closes the player. AUDIO_BECOMING_NOISY, which Android sends when audio
     * output is about to switch back to the speaker, pauses through onFocusChanged(false) without
     * offering an ad.
     */
    public final BroadcastReceiver playbackReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent backgroundIntent) {
            String action = backgroundIntent.getAction();
            if (action != null) {
                if (action.equalsIgnoreCase(MyApplication.SLEEP_TIMER_ACTION)) {
                    MyApplication.sleepTimer = null;
                    finish();
                } else if (action.equalsIgnoreCase("android.media.AUDIO_BECOMING_NOISY")) {
                    onFocusChanged(false);
                }
            }
        }
    };

    /**
     * Attached to playlistPreviousButton in onCreate, as forwardRepeatListener is to
     * playlistNextButton. Each repeat tick while the button is held extends the visible time of
     * the controls by DEFAULT_HIDE_DELAY.
     */
    public final RepeatingImageButton.RepeatListener rewindRepeatListener = new RepeatingImageButton.RepeatListener() {
        @Override
        public void onRepeat(View v, long howLong, int repeatCount) {
            showControls(DEFAULT_HIDE_DELAY);
        }
    };
    public final RepeatingImageButton.RepeatListener forwardRepeatListener = new RepeatingImageButton.RepeatListener() {
        @Override
        public void onRepeat(View v, long howLong, int repeatCount) {
            showControls(DEFAULT_HIDE_DELAY);
        }
    };

    /**
     * Runs on the main looper, so every case may touch views. Once the activity is finishing, all
     * messages are swallowed, and onDestroy removes every pending callback and message.
     */
    public final Handler uiHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (isFinishing()) {
                return true;
            }
            switch (msg.what) {
                case MSG_HIDE_CONTROLS:
                    hideControls(false);
                    break;
                // Progress ticker. It refreshes the seek bar and labels, then reschedules itself
                // for the next whole second of playback: at 12340 ms the next run comes after 1000
                // − 340 = 660 ms. It stops rescheduling during a drag or swipe seek or while
                // paused, and showControls restarts it.
                case MSG_UPDATE_CONTROLS: {
                    int position;
                    // currentState 0 is also the value releasePlayer writes when it tears the
                    // player down, so a released player never drives the bar.
                    if (playerPrepared && videoView.mediaPlayer != null && videoView.currentState != 0) {
                        position = (int) getCurrentPosition();
                        int duration = (int) getDuration();
                        seekBar.setMax(duration);
                        // The thumb is not moved under the user's finger during a drag or while a
                        // swipe seek positions it.
                        if (touchMode != 3 && !seeking)
                            seekBar.setProgress(position);
                        if (position >= 0) {
                            timeText.setText(AppUtils.formatDuration(position));
                        }
                        if (duration >= 0) {
                            lengthText.setText(AppUtils.formatDuration(duration));
                        }
                    } else {
                        // Without a ready player the next tick is a full 1000 ms away.
                        position = 0;
                    }
                    if (touchMode != 3 && !seeking && isPlaying) {
                        Message next = uiHandler.obtainMessage(MSG_UPDATE_CONTROLS);
                        uiHandler.sendMessageDelayed(next, 1000 - position % 1000);
                    }
                    break;
                }
                // Fades out the central text overlays after showOverlayText, showSeekPreview or
                // showGestureInfo. Each is hidden only if it is still visible.
                case MSG_CLEAR_OVERLAY:
                    if (infoOverlay != null && infoOverlay.getVisibility() == View.VISIBLE) {
                        infoOverlay.startAnimation(AnimationUtils.loadAnimation(VideoPlayActivity.this,
                                android.R.anim.fade_out));
                        if (infoOverlay != null)
                            infoOverlay.setVisibility(View.INVISIBLE);
                    }
                    if (overlayText.getVisibility() == View.VISIBLE) {
                        overlayText.startAnimation(AnimationUtils.loadAnimation(VideoPlayActivity.this,
                                android.R.anim.fade_out));
                        overlayText.setVisibility(View.INVISIBLE);
                    }
                    if (overlayTextSecondary.getVisibility() == View.VISIBLE) {
                        overlayTextSecondary.startAnimation(AnimationUtils.loadAnimation(VideoPlayActivity.this,
                                android.R.anim.fade_out));
                        overlayTextSecondary.setVisibility(View.INVISIBLE);
                    }
                    break;
                // Fades out the volume and brightness overlay once the last swipe step's delay has
                // passed.
                case MSG_VOLUME_INFO:
                    if (infoOverlay2 != null && infoOverlay2.getVisibility() == View.VISIBLE) {
                        infoOverlay2.startAnimation(AnimationUtils.loadAnimation(VideoPlayActivity.this,
                                android.R.anim.fade_out));
                        if (infoOverlay2 != null)
                            infoOverlay2.setVisibility(View.INVISIBLE);
                    }
                    if (percentText.getVisibility() == View.VISIBLE) {
                        percentText.startAnimation(AnimationUtils.loadAnimation(VideoPlayActivity.this,
                                android.R.anim.fade_out));
                        percentText.setVisibility(View.INVISIBLE);
                    }
                    break;
                // Restores the per-file audio and subtitle tracks saved under currentPath plus
                // audio_track and sub_track, using the type codes the audio (2) and subtitle (3)
                // menus filter on. When no subtitle track is saved, an external file is loaded
                // instead. Posted 400 ms after the player reports readiness.
                case MSG_LOAD_LOC_TRACK:
                    if (isFinishing() || videoView == null || localPrefs == null) {
                        break;
                    }
                    try {
                        // Tracks can only be chosen once the player lists them; without a player
                        // this is null and nothing is restored.
                        if (getTrackInfos() != null) {
                            int audioTrack = localPrefs.getInt(currentPath + "audio_track", -1);
                            int oldSubTrack = localPrefs.getInt(currentPath + "sub_track", -1);
                            boolean changed = false;
                            if (audioTrack >= 0) {
                                setTrack(audioTrack, 2);
                                changed = true;
                            }
                            // A stored sub_track of -1, which onFileSelected and the
                            // subtitle_dwmld event write, switches to the external-subtitle
                            // branch.
                            if (oldSubTrack >= 0) {
                                setTrack(oldSubTrack, 3);
                                changed = true;
                            } else {
                                String subPathSaved = localPrefs.getString(currentPath + "subpathfile", "sbflemis");
                                // The default string doubles as "no file stored". The
                                // subtitle_dwmld event writes the same value back to force a fresh
                                // search next to the video.
                                if (subPathSaved.equals("sbflemis")) {
                                    String subName = app.util.AppUtils.findSubtitleFile(currentPath);
                                    // Results of three characters or fewer are treated as no
                                    // match.
                                    if (subName != null && subName.length() > 3) {
                                        loadSubtitle(subName);
                                    }
                                } else {
                                    loadSubtitle(subPathSaved);
                                }
                            }
                            // applyTrackChanges runs once after both selections rather than after
                            // each one.
                            if (changed) {
                                videoView.applyTrackChanges();
                            }
                        }
                    } catch (Throwable e1) {
                        e1.printStackTrace();
                    }
                    break;
                // Restores the aspect ratio saved for this file at the current rotation, so
                // portrait and landscape keep separate choices. Posted with no delay after
                // readiness and 500 ms after a configuration change.
                case MSG_LOAD_ASPECT:
                    if (!isFinishing() && videoView != null && localPrefs != null) {
                        // Example key: a path followed by "video_ratio1" when the display rotation
                        // is 1.
                        String key = currentPath + "video_ratio" + getRotation();
                        int defaultAspect = 0;
                        // With no saved value, the view's current ratio is the default, so a
                        // missing key leaves the display unchanged.
                        if (videoView.renderView != null && videoView.currentAspectRatio != -1) {
                            defaultAspect = videoView.currentAspectRatio;
                        }
                        int aspect = localPrefs.getInt(key, defaultAspect);
                        TimelineView renderView = videoView.renderView;
                        if (renderView != null && aspect != -1) {
                            renderView.setZoom(aspect);
                        }
                    }
                    break;
                // Posted 300 ms after onStart so the icon and keep-screen-on flag match the
                // restored playback.
                case MSG_REFRESH_STATE:
                    updatePlayState(VideoPlayActivity.this);
                    break;
                // State is refreshed before showControls because showControls reads isPlaying to
                // choose between a 4000 ms hide and staying visible.
                case MSG_UPDATE_UI:
                    updatePlayState(VideoPlayActivity.this);
                    if (!isFinishing() && controlsVisible)
                        showControls(0);
                    updatePlayState(VideoPlayActivity.this);
                    break;
                // Reapplies the saved equalizer when the app-wide flag and the vd_eq preference
                // are both on. Posted 600 ms after readiness so the player exists when setFilter
                // is called.
                case MSG_LOAD_EQ_SETTINGS:
                    if (!isFinishing() && MyApplication.equalizerEnabled && videoView != null
                            && localPrefs.getBoolean("vd_eq", false)) {
                        try {
                            Gson gson = new Gson();
                            // The eqKey string and the token's b value go to i_2.c and the result
                            // is cast to SegmentList. A null result gives every band level 50,
                            // which onEqualizerChanged maps to 0 dB.
                            SegmentList savedBands = (SegmentList) gson.fromJson(localPrefs.getString("eqKey", ""),
                                    new AudioTrackAdapter(VideoPlayActivity.this).getType());
                            ArrayList<TimeRange> audioSettings;
                            if (savedBands == null) {
                                audioSettings = new ArrayList<>();
                                for (int x = 0; x < EqualizerDialog.bandCount; x++) {
                                    audioSettings.add(new TimeRange(x, 50));
                                }
                            } else {
                                audioSettings = savedBands.segments;
                            }
                            // The saved KeyFrame supplies bass from frameIndex, treble from
                            // startFrame and crystalizer from endFrame; missing data gives 0.
                            KeyFrame savedBass = (KeyFrame) gson.fromJson(localPrefs.getString("basKey", ""),
                                    new SubtitleTrackAdapter(VideoPlayActivity.this).getType());
                            int bass = 0;
                            int treble;
                            int crystalizer;
                            if (savedBass != null) {
                                bass = savedBass.frameIndex;
                                treble = savedBass.startFrame;
                                crystalizer = savedBass.endFrame;
                            } else {
                                treble = 0;
                                crystalizer = 0;
                            }
                            // The last argument is a free-form source label that
                            // onEqualizerChanged does not read.
                            onEqualizerChanged(audioSettings, true, bass, treble, crystalizer, "on mediaplayer prepared");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                // Saves a LastPlayed record of path, duration and index under lastplyed as the
                // string i_2.g returns. Streams and URIs are skipped because the path must exist
                // as a file, and duration is 0 if the player is already gone.
                case MSG_SAVE_LAST_PLAYED:
                    if (currentPath != null && new File(currentPath).exists()) {
                        long duration = videoView.mediaPlayer != null ? getDuration() : 0L;
                        Caption lastPlayed = new Caption(currentPath, duration, currentIndex);
                        SharedPreferences.Editor editor = localPrefs.edit();
                        editor.putString("lastplyed", new Gson().toJson(lastPlayed));
                        editor.apply();
                        // LastPlayedSaver runs 500 ms after the preference write, on a Handler
                        // bound to the current (main) looper.
                        new Handler().postDelayed(new LastPlayedSaver(), 500L);
                    }
                    break;
                // Fades out the double-tap arrows and the central play/pause icon, 100 ms after a
                // double-tap seek or 300 ms after a middle double tap.
                case MSG_HIDE_SEEK_ICONS:
                    if (forwardIndicator != null && forwardIndicator.getVisibility() == View.VISIBLE) {
                        forwardIndicator.startAnimation(AnimationUtils.loadAnimation(VideoPlayActivity.this,
                                android.R.anim.fade_out));
                        if (forwardIndicator != null)
                            forwardIndicator.setVisibility(View.INVISIBLE);
                    }
                    if (rewindIndicator != null && rewindIndicator.getVisibility() == View.VISIBLE) {
                        rewindIndicator.startAnimation(AnimationUtils.loadAnimation(VideoPlayActivity.this,
                                android.R.anim.fade_out));
                        if (rewindIndicator != null)
                            rewindIndicator.setVisibility(View.INVISIBLE);
                    }
                    if (infoPlayIcon != null && infoPlayIcon.getVisibility() == View.VISIBLE) {
                        infoPlayIcon.startAnimation(AnimationUtils.loadAnimation(VideoPlayActivity.this,
                                android.R.anim.fade_out));
                        if (infoPlayIcon != null)
                            infoPlayIcon.setVisibility(View.INVISIBLE);
                    }
                    break;
                // Ends a double-tap burst by resetting both totals and doubleTapSeekOffset, so the
                // next tap starts again from the live position. Each tap pushes this 500 ms
                // further out, so taps closer together than that add up, for example three quick
                // forward taps show a total of 30000 ms.
                case MSG_HIDE_SEEK_TEXT:
                    backwardSeekTotal = 0;
                    forwardSeekTotal = 0;
                    doubleTapSeekOffset = 0L;
                    if (forwardDoubleTapText.getVisibility() == View.VISIBLE) {
                        forwardDoubleTapText.startAnimation(AnimationUtils.loadAnimation(VideoPlayActivity.this,
                                android.R.anim.fade_out));
                        if (forwardDoubleTapText != null)
                            forwardDoubleTapText.setVisibility(View.INVISIBLE);
                    }
                    if (backwardDoubleTapText.getVisibility() == View.VISIBLE) {
                        backwardDoubleTapText.startAnimation(AnimationUtils.loadAnimation(VideoPlayActivity.this,
                                android.R.anim.fade_out));
                        if (backwardDoubleTapText != null)
                            backwardDoubleTapText.setVisibility(View.INVISIBLE);
                    }
                    break;
                // Fires when playback reaches B; seekAbRepeat jumps back to A and schedules the
                // next firing.
                case MSG_SEEK_REPEAT:
                    seekAbRepeat();
                    break;
                default:
                    break;
            }
            return true;
        }
    });

    /**
     * Added to the seek bar in onCreate. Progress is in milliseconds because the ticker and the
     * swipe seek set the maximum to getDuration.
     */
    public final f_2.a_2 seekChangeListener = new f_2.a_2() {
        // Keeps the preview frame from being shown again on every start of a drag.
        public boolean previewShown = false;

        @Override
        public void a(f_2 s, int i, boolean fromUser) {
            if (videoView.mediaPlayer == null)
                return;

            // When the maximum equals the duration this yields i × 1000; for example 30000 gives
            // 30000000, the same scaling the screenshot action applies to positions.
            final long position = (long) ((float) i / seekBar.getMax() * getDuration()) * 1000L;
            ThumbnailLoader loader = previewTask;
            if (loader != null) {
                loader.position = position;
                Thread worker = loader.worker;
                // A loader thread is started only when none is alive. A running worker is left
                // alone and only its position field changes, so fast drags do not spawn extra
                // threads.
                if (worker == null || worker.getState() == Thread.State.TERMINATED) {
                    loader.worker = new Thread(loader);
                    loader.worker.setPriority(Thread.MIN_PRIORITY);
                    loader.worker.start();
                }
            }

            // Swipe seeks set the bar themselves and show their own overlay through seekByGesture.
            if (touchMode == 3)
                return;

            // Programmatic progress changes, such as ticker updates, never produce the drag
            // overlay.
            if (!isFinishing() && fromUser) {
                if (seeking && videoView.mediaPlayer != null) {
                    long target = i;
                    long change = target - seekStartPosition;
                    // A "+" prefix is added for zero or forward moves; for example, dragging from
                    // 60000 to 75000 gives change 15000 and a "[+…]" suffix after the target time.
                    String targetText = String.format("%s ", AppUtils.formatDuration(target));
                    String diff = String.format("[%s%s]", change >= 0L ? "+" : "", AppUtils.formatDuration(change));
                    showSeekPreview(targetText, diff, 500);
                    previewSeekText.setText(targetText + diff);
                }
            }
        }

        @Override
        public void b(f_2 s) {
            if (videoView.mediaPlayer == null)
                return;
            if (previewTask == null) {
                previewTask = new ThumbnailLoader(VideoPlayActivity.this);
                previewTask.target = previewImage;
            }
            previewTask.stopped = false;
            previewTask.sourcePath = currentPath;

            // When a swipe seek is running, the loader is prepared but the drag state is not
            // entered.
            if (touchMode == 3)
                return;
            seeking = true;
            showControls(-1);
            seekStartPosition = videoView.mediaPlayer.getCurrentPosition();

            if (!previewShown) {
                previewFrame.setVisibility(View.VISIBLE);
                previewShown = true;
            }
        }

        @Override
        public void c(f_2 s) {
            if (previewTask != null) {
                previewTask.stopped = true;
                if (previewTask.worker != null)
                    previewTask.worker.interrupt();
                // Clearing lastPath makes the next drag reload the preview source even for the
                // same file.
                previewTask.lastPath = "";
            }
            if (touchMode == 3)
                return;
            seeking = false;
            // hideDelay 0 makes showControls recompute the timeout from isPlaying instead of
            // keeping the -1 pin set when the drag began.
            hideDelay = 0;
            showControls(0);

            long progress = s.getProgress();
            if (videoView.mediaPlayer != null) {
                final long time = SystemClock.elapsedRealtime();
                // A release within 200 ms of another seek is not sent, so rapid bursts issue a
                // single seek.
                if (time - lastSeekUpdate > 200) {
                    lastSeekUpdate = time;
                    seekTo(progress, getDuration());
                }
            }
            previewFrame.setVisibility(View.INVISIBLE);
            previewShown = false;
        }
    };

    /**
     * Called once from onCreate. Playback starts only when storage permission is already held;
     * otherwise the permission request is made instead of starting playback.
     */
    @AfterPermissionGranted(123)
    private void SDpermissionReq() {
        if (hasStoragePermission()) {
            startPlayback();
        } else {
            requestStoragePermission();
        }
    }

    /**
     * Static and taking the instance, so handler messages can call it. It syncs isPlaying from the
     * view, publishes the state to the media session when that is enabled, and toggles
     * keep-screen-on and the play/pause icon.
     */
    public static void updatePlayState(VideoPlayActivity player) {
        if (!player.isFinishing()) {
            ABVideoView video = player.videoView;
            if (video != null) {
                boolean playing = player.isPlaying = video.isPlaying();
                // The position is reported as -1 and the speed as 0, so only the play or pause
                // state reaches the media session.
                if (player.sessionEnabled) {
                    String state = "setPlaybackState=" + playing;
                    // 3 = playing, 2 = paused, -1 = unknown position
                    player.stateBuilder.setState(playing ? 3 : 2, -1L, 0.0F);
                    MediasessionActivity.mediaSession.setPlaybackState(player.stateBuilder.build());
                }
                try {
                    // isPlaying is read from the view again here, so the icon reflects the view at
                    // this exact moment.
                    if (player.isPlaying = player.videoView.isPlaying()) {
                        player.rootView.setKeepScreenOn(true);
                        player.playPauseButton.setImageResource(R.drawable.vec_pause);
                    } else {
                        player.rootView.setKeepScreenOn(false);
                        player.playPauseButton.setImageResource(R.drawable.vec_play);
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

    /**
     * Called from onDestroy's background task. While background play is on, the player is left
     * untouched because onServiceConnected may have handed it to the service; only the subtitle
     * loader is stopped either way.
     */
    public static void releasePlayer(VideoPlayActivity player) {
        try {
            ABVideoView video = player.videoView;
            if (video != null) {
                // Teardown order: stop, release and null the player, detach the playback ticker
                // and drop its message 1, reset both view states to 0, release the view, then end
                // the native profile begun in onCreate.
                if (!MyApplication.AppState.backgroundPlay) {
                    b_2 media = video.mediaPlayer;
                    if (media != null) {
                        media.stop();
                        video.mediaPlayer.release();
                        video.mediaPlayer = null;
                        PlaybackTicker ticker = video.playbackTicker;
                        if (ticker != null) {
                            ticker.callback = null;
                            ticker.handler.removeMessages(1);
                        }
                        video.currentState = 0;
                        video.targetState = 0;
                        video.updateScreenOn(false);
                    }
                    player.videoView.release(true);
                    abMediaPlayer.native_profileEnd();
                }
                if (player.subtitleTask != null) {
                    player.subtitleTask.stop();
                }
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Pausing passes true, which may show an ad; resuming goes through onSkipRequested, which also
     * hides the ad container. Does nothing without a player.
     */
    public final void togglePlayPause() {
        if (videoView.mediaPlayer == null)
            return;

        if (isPlaying) {
            onFocusChanged(true);
        } else {
            onSkipRequested();
        }
    }

    /**
     * Converts a horizontal swipe of `direction` centimetres into a seek offset from startPos.
     * During moves it is called with seek false to preview only; on ACTION_UP it is called with
     * seek true to commit.
     */
    public final void seekByGesture(long startPos, float direction, boolean seek) {
        if (locked)
            return;

        if (videoView.mediaPlayer == null)
            return;

        // Swipes shorter than 1 cm are ignored, so small horizontal drift during taps does not
        // seek.
        if (Math.abs(direction) < 1.0F)
            return;

        // A swipe already driving volume or brightness cannot turn into a seek.
        if (touchMode != 0 && touchMode != 3)
            return;

        if (controlsVisible)
            showControls(0);

        // Claims the gesture as a seek, so volume and brightness steps are blocked until the next
        // ACTION_DOWN.
        touchMode = 3;
        long length = getDuration();
        // The offset grows with the fourth power of the distance: 1000 + 600000 × (d/8)^4 ms,
        // signed. For example, 2 cm gives 1000 + 600000 × 0.0039 ≈ 3343 ms, and 8 cm gives 601000
        // ms.
        int delta = (int) (Math.signum(direction) * (1000 + 600000 * Math.pow(direction / 8, 4)));
        // Clamps the target to 0..length; for example, 5000 ms before the end, a +20000 ms offset
        // becomes +5000.
        if (delta > 0 && delta + startPos > length)
            delta = (int) (length - startPos);
        if (delta < 0 && delta + startPos < 0)
            delta = (int) -startPos;
        long deltaLong = delta;
        long targetPos = startPos + deltaLong;

        // The bar shows the target during a preview, before any real seek is sent.
        if (videoView.mediaPlayer != null) {
            int duration = (int) getDuration();
            seekBar.setMax(duration);
            seekBar.setProgress((int) targetPos);
        }

        // With an unknown length nothing is sent and no overlay is shown.
        if (length > 0) {
            if (seek) {
                seekTo(targetPos, length);
            }
            String target = String.format("%s ", AppUtils.formatDuration(targetPos));
            String diff = String.format("[%s%s]", delta >= 0 ? "+" : "", AppUtils.formatDuration(deltaLong));
            showSeekPreview(target, diff, 500);
        }
    }

    /**
     * Each tap asks seekRelative for a 10 s step in that direction and adds 10 s to the running
     * total shown when that seek is sent.
     */
    public final void doubleTapSeek(boolean forward) {
        long lastSeek = lastSeekUpdate;
        if (forward) {
            seekRelative(10000L);
            if (lastSeekUpdate != lastSeek)
                forwardSeekTotal += 10000;
            forwardDoubleTapText.setText("[+" + AppUtils.formatDuration(forwardSeekTotal) + "]");
        } else {
            seekRelative(-10000L);
            if (lastSeekUpdate != lastSeek)
                backwardSeekTotal += 10000;
            backwardDoubleTapText.setText("[-" + AppUtils.formatDuration(backwardSeekTotal) + "]");
        }

        // Makes the arrow and total text visible; the two hide messages below fade them out.
        View arrowView = forward ? forwardIndicator : rewindIndicator;
        if (arrowView != null)
            arrowView.setVisibility(View.VISIBLE);

        View textView = forward ? forwardDoubleTapText : backwardDoubleTapText;
        if (textView != null) {
            textView.setVisibility(View.VISIBLE);
        }

        // The arrow hides 100 ms after the last tap and the total after 500 ms; sending again
        // restarts both countdowns.
        uiHandler.removeMessages(MSG_HIDE_SEEK_ICONS);
        uiHandler.sendMessageDelayed(uiHandler.obtainMessage(MSG_HIDE_SEEK_ICONS), 100L);

        uiHandler.removeMessages(MSG_HIDE_SEEK_TEXT);
        uiHandler.sendMessageDelayed(uiHandler.obtainMessage(MSG_HIDE_SEEK_TEXT), 500L);
    }

    /**
     * `show` true marks the external subtitle as stopped and stops the loader. False, sent after a
     * subtitle is loaded, clears the mark. Either way the menu is rebuilt, where the mark hides
     * the subtitle-delay item.
     */
    public final void setSubtitleActive(boolean show) {
        ABVideoView player = videoView;
        if (player != null) {
            player.externalSubtitleStopped = show;
            invalidateOptionsMenu();
            if (subtitleTask != null && show)
                subtitleTask.stop();
        }
    }

    /**
     * Only abMediaPlayer reports a speed; other players count as 1.0, and 0.0 is returned without
     * a view.
     */
    public float getPlaybackSpeed() {
        ABVideoView video = videoView;
        if (video != null) {
            b_2 media = video.mediaPlayer;
            return media instanceof abMediaPlayer ? ((abMediaPlayer) media).getSpeed() : 1.0F;
        }
        // 0.0 is returned only when the view is missing.
        return 0.0F;
    }

    /**
     * Preference codes 99, 101 and 102 map to sensor modes. Any other value locks to the current
     * physical orientation, which first requires knowing whether the device's natural orientation
     * is landscape.
     */
    public final int computeOrientation(int id) {
        switch (id) {
            case 99:
                return ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR;
            case 101:
                return ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
            case 102:
                return ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
            default:
                DisplayMetrics dm = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(dm);
                // Width greater than height at rotation 90 or 270 means a portrait-natural device,
                // hence the flip. A phone held sideways at rotation 90 ends as not standard and
                // returns LANDSCAPE.
                boolean standard = dm.widthPixels > dm.heightPixels;
                int rotation = getRotation();
                if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270)
                    standard = !standard;
                // Landscape-natural devices: rotation 0 is landscape and rotation 90 is portrait.
                if (standard) {
                    switch (rotation) {
                        case Surface.ROTATION_90:
                            return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                        case Surface.ROTATION_180:
                            return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                        case Surface.ROTATION_270:
                            return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                        default:
                            return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    }
                } else {
                    switch (rotation) {
                        case Surface.ROTATION_0:
                            return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                        case Surface.ROTATION_180:
                            return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                        case Surface.ROTATION_270:
                            return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                        default:
                            return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    }
                }
        }
    }

    /**
     * Reads Display.getRotation by reflection through the application's window manager and returns
     * 0 (ROTATION_0) on any failure. The value also forms part of the per-file aspect preference
     * key.
     */
    public final int getRotation() {
        Display display = ((WindowManager) MyApplication.AppState.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        try {
            // The result is one of the Surface.ROTATION_* values 0–3, which the rotation quick
            // action compares directly.
            return (Integer) display.getClass().getDeclaredMethod("getRotation").invoke(display);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Returns -1 when there is no view or the player is not an abMediaPlayer; the track menus use
     * it to pre-check the current entry.
     */
    public int getSelectedTrack(int type) {
        ABVideoView video = videoView;
        if (video == null)
            return -1;
        abMediaPlayer mMediaPlayer = AppUtils.getMediaPlayer(video.mediaPlayer);
        if (mMediaPlayer != null)
            return mMediaPlayer.getSelectedTrack(type);
        else
            return -1;
    }

    /**
     * Delay of the external subtitle in ms, or 0 when none was loaded.
     */
    public int getLoadProgress() {
        return subtitleTask != null ? subtitleTask.delay : 0;
    }

    /**
     * Returns the live player position, except while a seek is pending, when the requested target
     * is returned instead. The pending pair is cleared once the player has moved past it.
     */
    public final long getCurrentPosition() {
        ABVideoView video = videoView;
        if (video == null)
            return 0L;
        if (video.mediaPlayer == null)
            return 0L;
        long pos = video.mediaPlayer.getCurrentPosition();

        // Forward seek from 10000 to 50000: the target field holds 10000 and 50000 is returned
        // until the player passes 50000. Backward seek from 60000 to 30000: cleared as soon as the
        // player reports more than 30000.
        if (pendingSeekPosition != -1L && pendingSeekTarget != -1L) {
            if (pendingSeekTarget > pendingSeekPosition) {
                if (pos > pendingSeekTarget || pos > pendingSeekPosition) {
                    pendingSeekPosition = -1L;
                    pendingSeekTarget = -1L;
                }
            } else if (pos > pendingSeekPosition) {
                pendingSeekPosition = -1L;
                pendingSeekTarget = -1L;
            }
        }
        // After a clear, the live position is returned; otherwise the pending target is.
        if (pendingSeekPosition != -1L)
            return pendingSeekPosition;
        return pos;
    }

    /**
     * Returns null without a view or player; otherwise the player's f() result, which both the
     * track restore and the track menus iterate.
     */
    public d.c.b.a.a.b.e_2[] getTrackInfos() {
        return videoView != null && videoView.mediaPlayer != null
                ? videoView.mediaPlayer.f() : null;
    }

    /**
     * When the player reports less than 1 ms, the file is probed once through VideoFileUtils and
     * the result cached, so repeated ticks do not probe again. Requires a non-null player.
     */
    public final long getDuration() {
        long length = videoView.mediaPlayer.getDuration();
        // A probe that returned 0 or 1 is not considered cached, so the next call probes again.
        if (length < 1L) {
            // Cached values above 1 are reused until playPath resets the cache.
            if (cachedDuration > 1L) {
                return cachedDuration;
            }
            // Streams and URIs are probed with the same string; the value is cached as is.
            length = (long) VideoFileUtils.probeDuration(currentPath);
            cachedDuration = length;
        }
        return length;
    }

    /**
     * Returns true only when background play takes over: the service is bound and
     * onServiceConnected hands over the player and finishes. Otherwise it pauses, reopens
     * MainActivity if needed, finishes, and returns false so onKeyDown passes the key on.
     */
    public final boolean handleBackPressed() {
        try {
            exitStarted = true;
            onDestroyHook();
            // Releases the orientation lock to full sensor before the activity goes away.
            setRequestedOrientation(computeOrientation(99));
            // Binding is asynchronous; the activity keeps running until onServiceConnected
            // finishes it.
            if (MyApplication.AppState.backgroundPlay) {
                returnToMainOnConnect = true;
                backgroundSession = VideoFileUtils.bindToService(this, this);
                return true;
            }
            // Pauses without an ad before finishing.
            onFocusChanged(false);
            if (returnToMainOnExit && !MainActivity.isActive)
                startActivity(new Intent(this, MainActivity.class));
            finish();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return false;
    }

    /**
     * With autoplay on (the default), it either advances or, at the last item, restarts under
     * repeat-all and finishes otherwise, unless repeat-one is on or shuffle has unplayed items.
     * Autoplay off always finishes.
     */
    public final void playNextOrFinish() {
        try {
            String key = getString(R.string.key_autoplaynxt);
            if (defaultPrefs.getBoolean(key, true)) {
                // At the last item under repeat-all, indexes go to -1 and history is emptied.
                // computeNextIndex then sees currentIndex + 1 = 0 < size and picks item 0.
                if (currentIndex == playlist.size() - 1 && repeatMode != 1
                        && !(shuffle && shuffleHistory.size() + 1 < playlist.size())) {
                    // Repeat-one never reaches the finish branch here: onPlayRequested picks the
                    // same index again.
                    if (repeatMode == 2) {
                        currentIndex = -1;
                        previousIndex = -1;
                        nextIndex = -1;
                        shuffleHistory = new Stack<>();
                        onPlayRequested();
                    } else {
                        finish();
                    }
                } else
                    onPlayRequested();
            } else
                finish();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Stops the auto-hide and ticker messages and remembers focus so showControls can restore it.
     * hideLock true, or being locked, skips the fade animations but still hides everything.
     */
    public final void hideControls(boolean hideLock) {
        if (controlsVisible) {
            uiHandler.removeMessages(MSG_HIDE_CONTROLS);
            uiHandler.removeMessages(MSG_UPDATE_CONTROLS);
            lastFocusedView = getCurrentFocus();
            // Animations only play for a normal hide of unlocked controls; gesture and
            // programmatic hides cut straight to invisible.
            if (!hideLock && !locked) {
                progressOverlay.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
                playPauseButton.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
                bottomShadow.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
                topShadow.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
                menuScrollView.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));

                if (playlistNextButton != null)
                    playlistNextButton.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
                if (playlistPreviousButton != null)
                    playlistPreviousButton.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
                if (sizeButton != null)
                    sizeButton.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
                if (lockButton != null)
                    lockButton.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
            }

            // The unlock button is hidden here too, so a locked screen shows nothing until the
            // next tap.
            if (progressOverlay != null)
                progressOverlay.setVisibility(View.INVISIBLE);
            if (bottomShadow != null) {
                bottomShadow.setVisibility(View.INVISIBLE);
            }
            if (topShadow != null)
                topShadow.setVisibility(View.INVISIBLE);

            if (playPauseButton != null) {
                playPauseButton.setVisibility(View.INVISIBLE);
            }
            if (unlockButton != null) {
                unlockButton.setVisibility(View.INVISIBLE);
            }

            menuScrollView.setVisibility(View.INVISIBLE);

            if (sizeButton != null) {
                sizeButton.setVisibility(View.INVISIBLE);
            }
            if (lockButton != null) {
                lockButton.setVisibility(View.INVISIBLE);
            }
            if (playlistNextButton != null) {
                playlistNextButton.setVisibility(View.INVISIBLE);
            }
            if (playlistPreviousButton != null) {
                playlistPreviousButton.setVisibility(View.INVISIBLE);
            }
            // Cleared before switching to fullscreen so a re-entrant showControls sees the hidden
            // state.
            controlsVisible = false;
            setFullscreen(true);
        }
    }

    /**
     * Loads an external subtitle file into the shared SubtitleLoader bound to the current player.
     * Without a player nothing happens, and any exception is logged.
     */
    public final void loadSubtitle(String newSubtitlePath) {
        try {
            String subtitleFile = newSubtitlePath;
            if (subtitleFile != null && subtitleFile.startsWith("file://")) {
                subtitleFile = subtitleFile.substring(7);
            }
            if (videoView != null && videoView.mediaPlayer != null) {
                // A single loader is reused for the activity's lifetime and only rebound to the
                // current player.
                if (subtitleTask == null)
                    subtitleTask = new SubtitleLoader(subtitleText);
                subtitleTask.player = videoView.mediaPlayer;
                // The previous load is stopped before a new LoadTask starts, so two files never
                // feed the subtitle view at once.
                subtitleTask.stop();
                subtitleTask.new LoadTask().execute(new String[]{subtitleFile});
                // Clears the stopped mark so the subtitle-delay menu item shows again.
                setSubtitleActive(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies the stored subtitle style: size in scaled pixels (sp) and text color.
     */
    public void applyTextStyle() {
        Dimensions style = VideoFileUtils.getSubtitleStyle(localPrefs);
        subtitleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, style.width);
        subtitleText.setTextColor(style.height);
    }

    /**
     * Unless the orientation setting is 100, it freezes the current orientation and remembers the
     * previous request for unlockScreen. The seek widgets and navigation buttons are disabled and
     * the controls hidden without animation.
     */
    public final void showLockedOverlay() {
        // Setting 100 leaves orientation untouched during lock.
        if (orientationSetting != 100) {
            savedOrientation = getRequestedOrientation();
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        }
        showOverlayText(R.string.locked, 1000);
        timeText.setEnabled(false);
        seekBar.setEnabled(false);
        lengthText.setEnabled(false);
        sizeButton.setEnabled(false);
        if (playlistNextButton != null)
            playlistNextButton.setEnabled(false);
        if (playlistPreviousButton != null)
            playlistPreviousButton.setEnabled(false);
        // hideControls runs before locked is set, and its setFullscreen(true) hides the toolbar in
        // either state.
        hideControls(true);
        locked = true;
    }

    /**
     * Chooses a source in order: reconnect to the background service when there is nothing to
     * play, then a playlist path, then a shared URI; with none of these the activity finishes.
     */
    public final void startPlayback() {
        // With background play on and no path, the service holds the playlist, and
        // onServiceConnected copies it and calls back here.
        if (currentPath == null && MyApplication.AppState.backgroundPlay) {
            backgroundSession = VideoFileUtils.bindToService(this, this);
            return;
        }
        if (currentPath != null) {
            playPath(currentPath);
        } else if (pendingUri != null) {
            ABVideoView video = videoView;
            video.uri = pendingUri;
            video.headers = null;
            video.seekWhenPrepared = 0;
            video.openVideo();
            video.requestLayout();
            video.invalidate();
        } else
            finish();
    }

    /**
     * Builds the playlist from the launching intent and sets currentIndex. ACTION_SEND leaves the
     * list empty and sets pendingUri, and intents without an action return null so the caller
     * finds no list.
     */
    public final ArrayList<String> getIntentPlaylist() {
        Intent intent = getIntent();
        // Without an intent the activity finishes and null is returned.
        if (intent == null) {
            finish();
            return null;
        }
        // Started without an action (e.g. from the playback service)
        if (intent.getAction() == null)
            return null;

        ArrayList<String> videos = new ArrayList<>();
        int index = 0;

        switch (intent.getAction()) {
            // Only pendingUri is set here; the returned list stays empty, so onCreate leaves
            // currentPath null and startPlayback opens the URI.
            case Intent.ACTION_SEND:
                pendingUri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
                break;
            case Intent.ACTION_VIEW:
                // A viewed file whose folder lists more than one file plays the whole folder
                // starting at that file; if it is not in the listing, playback starts at index 0.
                Uri intentData = intent.getData();
                if (intentData != null) {
                    String path = VideoFileUtils.getPathFromUri(this, intentData);
                    if (path != null) {
                        File parentFile = new File(path).getParentFile();
                        // For example, opening /x/b.mp4 when the listing of /x returns [a, b, c]
                        // yields that list with index 1.
                        if (parentFile != null && parentFile.isDirectory()) {
                            ArrayList<String> fileList = VideoFileUtils.listFilePaths(this,
                                    new String[]{parentFile.getAbsolutePath()}, false, true);
                            if (fileList != null && fileList.size() > 1) {
                                videos.addAll(fileList);
                                int position = fileList.indexOf(path);
                                // If the file is missing from the listing, the index stays 0.
                                if (position != -1) {
                                    index = position;
                                }
                            } else {
                                videos.add(path);
                            }
                        } else {
                            videos.add(path);
                        }
                    } else {
                        // A URI that does not resolve to a path is played from its raw data
                        // string.
                        String dataString = intent.getDataString();
                        if (dataString != null)
                            videos.add(dataString);
                    }
                }
                break;
            // Every shared stream is converted to a path in order and playback starts at index 0.
            case Intent.ACTION_SEND_MULTIPLE:
                for (Iterator<Parcelable> iterator = intent.<Parcelable>getParcelableArrayListExtra(Intent.EXTRA_STREAM)
                        .iterator(); iterator.hasNext(); ) {
                    Parcelable parcel = iterator.next();
                    videos.add(VideoFileUtils.getPathFromUri(this, (Uri) parcel));
                }
                break;
            default:
                break;
        }
        // The index is written even for an empty list; callers read playlist.get(currentIndex)
        // only when the list is non-empty.
        currentIndex = index;
        return videos;
    }

    /**
     * Prepares for a file switch. It drops any pending seek so the new file's position is not
     * masked, releases the preview loader on a background executor, and releases the view and
     * resets its surface before playPath opens the next file.
     */
    public final void releaseMediaState() {
        pendingSeekPosition = -1L;
        pendingSeekTarget = -1L;

        // The loader is released off the main thread and the field nulled, so the next drag
        // creates a fresh one.
        if (previewTask != null) {
            AsyncTask.execute(new PreviewReleaseTask(previewTask));
            previewTask = null;
        }
        if (videoView != null) {
            videoView.release(true);
            videoView.resetSurface();
        }
        // This only requests a collection; it does not guarantee one.
        System.gc();
    }

    /**
     * Records the request for getCurrentPosition's masking even when duration is unknown. The seek
     * itself is only sent when duration is positive and the target differs from the previous one.
     */
    public final void seekTo(long position, long duration) {
        b_2 media = videoView.mediaPlayer;
        if (media == null)
            return;
        // The pending pair is written before the duration check, so masking starts even when no
        // seek is sent.
        pendingSeekPosition = position;
        pendingSeekTarget = media.getCurrentPosition();
        // With an unknown duration no seek is issued.
        if (duration > 0) {
            float target = position;
            // The comparison is done in float, so targets that differ by less than float precision
            // can count as equal on very long media.
            if (lastSetSeek != target) {
                videoView.mediaPlayer.seekTo(position);
                lastSetSeek = target;
            }
        }
    }

    /**
     * Relative seek that accumulates into doubleTapSeekOffset, so quick successive steps build on
     * the last target rather than on a player position that has not caught up. MSG_HIDE_SEEK_TEXT
     * resets the offset.
     */
    public final void seekRelative(long delta) {
        if (videoView.mediaPlayer == null)
            return;
        long absolute = SystemClock.elapsedRealtime();
        // Calls within 200 ms of the previous seek are not sent, which keeps tap bursts from
        // flooding the player.
        if (absolute - lastSeekUpdate > 200) {
            lastSeekUpdate = absolute;

            // The first step of a burst starts from the live position, for example 42000 + 10000 =
            // 52000; the next step gives 62000 even if the player still reports about 52000.
            if (doubleTapSeekOffset == 0)
                doubleTapSeekOffset = videoView.mediaPlayer.getCurrentPosition() + delta;
            else
                doubleTapSeekOffset += delta;

            seekTo(doubleTapSeekOffset, getDuration());
        }
    }

    /**
     * Selects track `track`; `type` is only used to check whether that track is already selected.
     */
    public void setTrack(int track, int type) {
        ABVideoView video = videoView;
        if (video == null)
            return;
        abMediaPlayer mMediaPlayer = AppUtils.getMediaPlayer(video.mediaPlayer);
        // Re-selecting the current track is a no-op, as is any call while the view is not in its
        // playback state.
        if ((mMediaPlayer != null ? mMediaPlayer.getSelectedTrack(type) : -1) == track)
            return;
        // Selection only proceeds once the view is in its playback state; before that the call is
        // ignored, not queued.
        if (!videoView.isInPlaybackState())
            return;
        b_2 mp = videoView.mediaPlayer;
        try {
            mMediaPlayer = AppUtils.getMediaPlayer(mp);
            if (mMediaPlayer != null)
                mMediaPlayer.selectTrack(track);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens `path` in the view starting at position 0 and shows its name in the toolbar title.
     */
    public final void playPath(String path) {
        ABVideoView video = videoView;
        if (video == null)
            return;
        // Resets per-file state first: the duration cache, the ready flag that h sets again, and
        // the subtitle text of the previous file.
        cachedDuration = 0L;
        playerPrepared = false;
        // The subtitle view may be absent; the text is only cleared when it exists.
        if (video.subtitleView != null)
            video.subtitleView.setText("");

        video.videoPath = path;
        video.uri = Uri.parse(path);
        video.headers = null;
        // Headers are cleared and start position 0 requested here, so any resume position has to
        // come from the view.
        video.seekWhenPrepared = 0;
        video.openVideo();
        video.requestLayout();
        video.invalidate();

        try {
            String name = AppUtils.getFileName(path);
            // Names ending in @__@ go through app.util.AppUtils.safeResult with the first four
            // characters dropped. The same suffix also hides share, info and add-to-playlist and
            // skips the last-played save.
            if (name.endsWith("@__@"))
                titleText.setText(app.util.AppUtils.safeResult(name).substring(4));
            else
                titleText.setText(name);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void a(b_2 mediaPlayer) {
        if (subtitleTask != null)
            subtitleTask.stop();
        setSubtitleActive(true);
        playNextOrFinish();
    }

    /**
     * Only abMediaPlayer accepts a speed. seekAbRepeat divides the loop span by the speed read
     * back through getSpeed.
     */
    public void setPlaybackSpeed(float speed) {
        b_2 media = videoView.mediaPlayer;
        if (media instanceof abMediaPlayer)
            ((abMediaPlayer) media).setSpeed(speed);
    }

    /**
     * Sets the window brightness; -1 leaves the current value untouched.
     */
    public final void setScreenBrightness(float brightness) {
        if (brightness != -1f) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.screenBrightness = brightness;
            getWindow().setAttributes(lp);
        }
    }

    /**
     * Rebuilds the quick-action strip from scratch. Each item view gets its menu ID (1–10) as view
     * ID, which onClick switches on.
     */
    public void showHorizontalMenu(Boolean scrollToEnd) {
        int color = Color.parseColor("#FF29B6F6");
        ArrayList<HorizontalMenuItem> list = new ArrayList<>();
        list.add(new HorizontalMenuItem(1, getString(R.string.rotation), R.drawable.vec_rotation));
        // The mute icon reflects the quick-action mute only, not volumeMuted from swipe seeks.
        list.add(new HorizontalMenuItem(2, getString(R.string.mute), muted ? R.drawable.vec_mute : R.drawable.vec_mute_off));
        list.add(new HorizontalMenuItem(3, getString(R.string.speed), R.drawable.vec_speed));
        list.add(new HorizontalMenuItem(4, getString(R.string.timer), R.drawable.vec_timer));
        list.add(new HorizontalMenuItem(8, getString(R.string.popupvideo), R.drawable.vec_popup));
        list.add(new HorizontalMenuItem(5, getString(R.string.screenshot), R.drawable.vec_screenshot));
        list.add(new HorizontalMenuItem(6, getString(R.string.equalizer), R.drawable.vec_equalizer));
        list.add(new HorizontalMenuItem(9, getString(R.string.night_mode_on), R.drawable.vec_lightbulb));
        list.add(new HorizontalMenuItem(10, getString(R.string.abrepeat), R.drawable.vec_ab));
        // Item 7 is the expand arrow; its direction follows menuExpanded and it stays last in
        // every layout.
        list.add(new HorizontalMenuItem(7, "", menuExpanded ? R.drawable.vec_arrow_left : R.drawable.vec_arrow_right));

        // All old item views are discarded; nothing is reused between rebuilds.
        menuHolder.removeAllViews();
        for (int i = 0; i < list.size(); i++) {
            // The collapsed menu shows the first three entries and the expand arrow only
            if (menuExpanded || i <= 2 || i >= list.size() - 1) {
                HorizontalMenuItem item = list.get(i);
                View view = getLayoutInflater().inflate(R.layout.layoyt_videoplayer_hori_menu_item, menuHolder, false);
                // IDs are small integers, so onClick must check them before the resource IDs it
                // also handles.
                view.setId(item.menuId);
                view.setOnClickListener(this);
                // Titles only appear in the expanded strip; the collapsed strip shows icons alone.
                if (menuExpanded) {
                    ((TextView) view.findViewById(R.id.txt_title)).setText(item.title);
                }
                ImageView imageView = (ImageView) view.findViewById(R.id.img_icon);
                imageView.setImageDrawable(getDrawable(item.iconRes));
                // Items whose feature is active get the highlight tint, which is why each toggle
                // calls this method again.
                if ((muted && item.menuId == 2) || (nightMode && item.menuId == 9)
                        || (MyApplication.sleepTimer != null && item.menuId == 4)
                        || (abRepeatEnabled && item.menuId == 10)) {
                    imageView.setColorFilter(color);
                } else {
                    imageView.setColorFilter(Color.WHITE);
                }
                // The arrow is always highlighted, overriding the white set just above.
                if (item.menuId == 7) {
                    imageView.setColorFilter(color);
                }
                menuHolder.addView(view);
            }
        }

        if (scrollToEnd) {
            menuScrollView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    menuScrollView.fullScroll(View.FOCUS_RIGHT);
                }
            }, 200L);
        }
    }

    /**
     * Holds one strip item: its view ID, its title and its drawable resource.
     */
    private class HorizontalMenuItem {
        private int menuId;
        private String title;
        private int iconRes;

        public HorizontalMenuItem(int menuId, String title, int iconRes) {
            this.menuId = menuId;
            this.title = title;
            this.iconRes = iconRes;
        }
    }

    /**
     * Does nothing while finishing or paused. Showing flips adToggle on a random half of calls and
     * requests a native ad only when it flips to true, so at most every second flip loads one.
     * Hiding clears and collapses the ad container.
     */
    public final void showAds(boolean showAd) {
        if (isFinishing() || paused)
            return;

        if (showAd) {
            // Starting from adToggle true, the first flip turns it false and loads nothing; the
            // second flip turns it true and loads an ad.
            if (new Random().nextInt(2) == 1) {
                adToggle = !adToggle;
                if (adToggle)
                    adsManager.loadNativeAd(true, false, false, new AdsManager.NativeAdListener() {
                        @Override
                        public void onNativeAdShown() {
                            adContainer.setVisibility(View.VISIBLE);
                        }
                    });
            }
        } else {
            // Hiding also removes the ad views, not just the container's visibility.
            adContainerLayout.removeAllViews();
            adContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Codes used by callers: 1 sleep timer, 6 playback speed, 443 equalizer, 455 subtitle delay,
     * 3340 subtitle style, 3399 subtitle file browser. Any other code returns without showing
     * anything.
     */
    public final void showDialogFragment(int type) {
        try {
            FragmentManager fm = getSupportFragmentManager();
            DialogFragment fragment;
            // Speed and style dialogs both keep this default tag; the others set their own.
            String tag = "playback_speed";
            switch (type) {
                case 1:
                    fragment = new SleepTimerDialog();
                    tag = "time";
                    break;
                case 6:
                    fragment = new PlaybackSpeedDialog();
                    break;
                case 443:
                    fragment = new EqualizerDialog();
                    tag = "equalizer";
                    break;
                case 455:
                    fragment = new SubtitleDelayDialog();
                    tag = "sub_delay";
                    break;
                case 3340:
                    fragment = new SubtitleStyleDialog();
                    break;
                case 3399: {
                    // The browser opens at the folder of the last picked subtitle, else the
                    // video's folder, else external storage when that is null.
                    String subPath = localPrefs.getString("subpath", new File(currentPath).getParent());
                    FileBrowserDialog browser = new FileBrowserDialog();
                    fragment = browser;
                    browser.init(subPath == null ? Environment.getExternalStorageDirectory().getPath() : subPath, 0,
                            false, false);
                    tag = "subtitle";
                    break;
                }
                default:
                    return;
            }
            fragment.show(fm, tag);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * All central-overlay helpers share MSG_CLEAR_OVERLAY, so the newest text replaces the pending
     * clear and gets its full duration.
     */
    public final void showOverlayText(int resourceID, int duration) {
        if (infoOverlay != null)
            infoOverlay.setVisibility(View.VISIBLE);
        overlayText.setVisibility(View.VISIBLE);
        overlayText.setText(resourceID);

        // Removing first means an earlier clear cannot hide this newer text too early.
        uiHandler.removeMessages(MSG_CLEAR_OVERLAY);
        uiHandler.sendEmptyMessageDelayed(MSG_CLEAR_OVERLAY, duration);
    }

    public final void showOverlayTextString(String overlay, int duration) {
        if (infoOverlay != null)
            infoOverlay.setVisibility(View.VISIBLE);
        overlayText.setVisibility(View.VISIBLE);
        overlayText.setText(overlay);

        uiHandler.removeMessages(MSG_CLEAR_OVERLAY);
        uiHandler.sendEmptyMessageDelayed(MSG_CLEAR_OVERLAY, duration);
    }

    @Override
    public void h(b_2 mediaPlayer) {
        Handler handler = uiHandler;
        if (handler != null) {
            playerPrepared = true;
            handler.removeMessages(MSG_LOAD_LOC_TRACK);
            uiHandler.sendEmptyMessageDelayed(MSG_LOAD_LOC_TRACK, 400L);
            uiHandler.removeMessages(MSG_LOAD_EQ_SETTINGS);
            uiHandler.sendEmptyMessageDelayed(MSG_LOAD_EQ_SETTINGS, 600L);
            uiHandler.removeMessages(MSG_LOAD_ASPECT);
            uiHandler.sendEmptyMessageDelayed(MSG_LOAD_ASPECT, 0L);
            uiHandler.removeMessages(MSG_SAVE_LAST_PLAYED);
            // Names ending in @__@ are never recorded as last played.
            if (!AppUtils.getFileName(currentPath).endsWith("@__@")) {
                uiHandler.sendEmptyMessageDelayed(MSG_SAVE_LAST_PLAYED, 200L);
            }
        }
    }

    /**
     * Two-line overlay: target time in the first line, signed change in the second; both clear
     * after `duration` ms.
     */
    public final void showSeekPreview(String position, String change, int duration) {
        if (infoOverlay != null)
            infoOverlay.setVisibility(View.VISIBLE);

        overlayText.setVisibility(View.VISIBLE);
        overlayText.setText(position);
        overlayTextSecondary.setVisibility(View.VISIBLE);
        overlayTextSecondary.setText(change);

        uiHandler.removeMessages(MSG_CLEAR_OVERLAY);
        uiHandler.sendEmptyMessageDelayed(MSG_CLEAR_OVERLAY, duration);
    }

    /**
     * The volume overlay has its own fade message, so it does not cancel a pending central-text
     * clear.
     */
    public final void showVolumeInfo(Spanned percent, int delay) {
        if (infoOverlay2 != null)
            infoOverlay2.setVisibility(View.VISIBLE);

        infoImage.setImageResource(R.drawable.ic_sound);
        infoImage.setVisibility(View.VISIBLE);
        percentText.setVisibility(View.VISIBLE);
        percentText.setText(percent);

        uiHandler.removeMessages(MSG_VOLUME_INFO);
        uiHandler.sendEmptyMessageDelayed(MSG_VOLUME_INFO, delay);
    }

    /**
     * Builds a comma-separated audio filter chain and sends it to abMediaPlayer through setFilter.
     * With isEq false only extraAudioFilter, if any, is sent, and equalizerFilterChain is cleared
     * afterwards.
     */
    @Override
    public void onEqualizerChanged(ArrayList<TimeRange> bands, boolean isEq, int bassLevel, int trebleLevel,
                                   int crystalizerLevel, String messageFrom) {
        if (videoView != null) {
            boolean hasFilter = true;
            MyApplication.equalizerEnabled = true;
            StringBuilder sb = new StringBuilder();
            // Bands are read by position i, up to EqualizerDialog.bandCount, while each band's own
            // index selects its frequency.
            if (isEq) {
                for (int i = 0; i < EqualizerDialog.bandCount; i++) {
                    // `bands` must contain at least bandCount entries.
                    TimeRange band = bands.get(i);
                    int index = band.startMs;
                    int value = band.endMs;
                    int gain;
                    // Levels 0–100 map linearly to −8..+8 dB around 50, truncated: 75 gives
                    // (25/50) × 8 = 4, and 20 gives (30/50) × −8 = −4.8, truncated to −4.
                    if (value >= 50) {
                        gain = (int) ((float) (value - 50) / 50.0F * 8.0F);
                    } else {
                        gain = (int) ((float) (50 - value) / 50.0F * -8.0F);
                    }
                    // Every band but the last ends with a comma, so the chain has no trailing
                    // separator.
                    if (i < EqualizerDialog.bandCount - 1) {
                        sb.append("equalizer=f=" + EqualizerDialog.frequencies[index] + ":t=" + "o" + ":w=" + 1 + ":g=" + gain + ",");
                    } else {
                        sb.append("equalizer=f=" + EqualizerDialog.frequencies[index] + ":t=" + "o" + ":w=" + 1 + ":g=" + gain);
                    }
                }
                // Bass and treble levels 1–100 map to 0–15 dB gain, for example 60 gives 9; a
                // level of 0 leaves the filter out entirely.
                if (bassLevel > 0) {
                    sb.append(",");
                    sb.append("bass=g=" + (int) ((float) bassLevel / 100.0F * 15.0F) + ":f=110:w=0.6");
                }
                // Treble uses the same 0–15 dB scale as bass, for example 40 gives 6.
                if (trebleLevel > 0) {
                    sb.append(",");
                    sb.append("treble=g=" + (int) ((float) trebleLevel / 100.0F * 15.0F));
                }
                // The crystalizer intensity is 2 plus a 0–8 value scaled from crystalizerLevel.
                if (crystalizerLevel > 0) {
                    sb.append(",");
                    sb.append("crystalizer=i=" + ((int) ((float) crystalizerLevel / 100.0F * 8.0F) + 2));
                }
            } else {
                hasFilter = false;
            }

            equalizerFilterChain = sb.toString();
            // The volume-swipe boost is kept whether the equalizer is on or off, separated by a
            // comma only when equalizer filters precede it.
            if (extraAudioFilter != null) {
                if (hasFilter) {
                    sb.append(",");
                }
                sb.append(extraAudioFilter);
            }
            // With isEq false and no boost, an empty chain is sent.
            String filter = sb.toString();
            abMediaPlayer m = AppUtils.getMediaPlayer(videoView.mediaPlayer);
            if (m != null)
                m.setFilter(20213, 1L, filter);
            // Cleared after sending, so the volume swipe does not prepend its boost to a disabled
            // equalizer.
            if (!isEq)
                equalizerFilterChain = null;
        }
    }

    /**
     * Shows the zoom percentage during pinches; it uses the same clear message as the other
     * central overlays.
     */
    public final void showGestureInfo(String overlay, int duration) {
        if (infoOverlay != null)
            infoOverlay.setVisibility(View.VISIBLE);
        overlayText.setVisibility(View.VISIBLE);
        overlayText.setText(overlay);

        uiHandler.removeMessages(MSG_CLEAR_OVERLAY);
        uiHandler.sendEmptyMessageDelayed(MSG_CLEAR_OVERLAY, duration);
    }

    /**
     * Result of the subtitle file browser. For this video it stores the chosen file, and it
     * remembers the folder for later browsing. Prefs are written only when the parent folder
     * exists; the subtitle is loaded whenever the file exists.
     */
    @Override
    public void onFileSelected(Uri uri) {
        if (isFinishing())
            return;
        // Only the URI's path part is used, so it must be a file URI.
        File file = new File(uri.getPath());
        if (file.exists()) {
            File dir = new File(file.getParent());
            if (dir.exists()) {
                // sub_track -1 plus the stored subpathfile makes MSG_LOAD_LOC_TRACK load this same
                // file on the next opening.
                SharedPreferences.Editor editor = localPrefs.edit();
                editor.putString("subpath", dir.getAbsolutePath());
                editor.putInt(currentPath + "sub_track", -1);
                editor.putString(currentPath + "subpathfile", file.getAbsolutePath());
                editor.apply();
            }
            loadSubtitle(file.getAbsolutePath());
        }
    }

    /**
     * `remove` true resets hideDelay so it is recomputed from play state; false keeps the current
     * timeout.
     */
    public final void resetHideTimer(boolean remove) {
        if (remove)
            hideDelay = 0;
        showControls(0);
    }

    /**
     * timeout 0 keeps the current hideDelay (recomputed when it is also 0), -1 keeps the controls
     * visible until hidden explicitly, and positive values are milliseconds. The progress ticker
     * is always kicked, and views are only made visible when the controls were hidden.
     */
    public final void showControls(int timeout) {
        // A non-zero timeout sticks for later calls that pass 0, until something resets hideDelay
        // to 0.
        if (timeout != 0)
            hideDelay = timeout;

        // For example, playing with hideDelay 0 gives 4000 ms, while paused gives -1, so paused
        // controls stay up.
        if (hideDelay == 0) {
            hideDelay = isPlaying ? DEFAULT_HIDE_DELAY : -1;
        }

        // Restarts the ticker, which stops itself whenever playback is paused or seeking.
        uiHandler.sendEmptyMessage(MSG_UPDATE_CONTROLS);

        // Repeated calls while the controls are shown only extend the timer.
        if (!controlsVisible) {
            controlsVisible = true;

            // While locked, only the unlock button becomes visible; the toolbar stays hidden
            // because setFullscreen checks locked.
            if (!locked) {
                if (playPauseButton != null)
                    playPauseButton.setVisibility(View.VISIBLE);
                if (sizeButton != null)
                    sizeButton.setVisibility(View.VISIBLE);
                if (playlistNextButton != null)
                    playlistNextButton.setVisibility(View.VISIBLE);
                if (playlistPreviousButton != null)
                    playlistPreviousButton.setVisibility(View.VISIBLE);
                if (menuScrollView != null) {
                    menuScrollView.setVisibility(View.VISIBLE);
                }
                if (progressOverlay != null)
                    progressOverlay.setVisibility(View.VISIBLE);
                if (bottomShadow != null) {
                    bottomShadow.setVisibility(View.VISIBLE);
                }
                if (topShadow != null)
                    topShadow.setVisibility(View.VISIBLE);
                if (lockButton != null)
                    lockButton.setVisibility(View.VISIBLE);

                setFullscreen(false);
                if (locked) {
                    if (unlockButton != null)
                        unlockButton.setVisibility(View.VISIBLE);
                }
            }
            // Runs again for locked and unlocked screens alike, so the unlock button appears on a
            // locked screen.
            setFullscreen(false);
            if (locked) {
                if (unlockButton != null)
                    unlockButton.setVisibility(View.VISIBLE);
            }
            uiHandler.removeMessages(MSG_HIDE_CONTROLS);
        } else {
            uiHandler.removeMessages(MSG_HIDE_CONTROLS);
        }

        // The pending hide is always replaced by one at the current delay, for example 4000 ms
        // after each tap while playing.
        if (hideDelay != -1)
            uiHandler.sendMessageDelayed(uiHandler.obtainMessage(MSG_HIDE_CONTROLS), hideDelay);
        // Returns focus to the view that had it before the last hide, which matters for key or
        // remote navigation.
        if (lastFocusedView != null) {
            if (lastFocusedView.isFocusable())
                lastFocusedView.requestFocus();
            lastFocusedView = null;
        }
    }

    /**
     * With overlay permission, playback moves to the floating player and this activity closes.
     * Without it, the user is offered the overlay-permission settings screen, and onActivityResult
     * retries with request code 2084.
     */
    public final void startPopupPlayer() {
        if (app.util.AppUtils.canDrawOverlay(this)) {
            try {
                onFocusChanged(false);
                Intent intent = new Intent(this, videoflt.class);
                intent.setAction("com.musicplayer.player.mp3player.white.ACTION_START");
                // The playlist travels through the static pendingPlaylist field, not the intent;
                // position and index go as extras.
                MyApplication.AppState.pendingPlaylist = playlist;
                intent.putExtra("key_vidtme", getCurrentPosition());
                intent.putExtra("currentpos", currentIndex);
                startService(intent);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            // Finishing is delayed 200 ms after starting the floating-player service.
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isFinishing()) {
                        finish();
                    }
                }
            }, 200L);
        } else {
            // Cancel just dismisses. OK opens the overlay settings for this package, and the
            // result comes back to onActivityResult.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.overlay_permi));
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.setPositiveButton(getResources().getString(android.R.string.ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION",
                                    Uri.parse("package:" + getPackageName()));
                            startActivityForResult(intent, 2084);
                        }
                    });
            builder.create().show();
        }
    }

    /**
     * Reverses showLockedOverlay: it restores orientation unless the setting is 100 and re-enables
     * the seek widgets.
     */
    public final void unlockScreen() {
        if (orientationSetting != 100) {
            setRequestedOrientation(savedOrientation);
        }
        showOverlayText(R.string.unlocked, 1000);
        timeText.setEnabled(true);
        seekBar.setEnabled(true);
        lengthText.setEnabled(true);
        sizeButton.setEnabled(true);
        if (playlistNextButton != null)
            playlistNextButton.setEnabled(true);
        if (playlistPreviousButton != null)
            playlistPreviousButton.setEnabled(true);
        // controlsVisible is forced false so that resetHideTimer's showControls call makes the
        // views visible again.
        controlsVisible = false;
        locked = false;
        resetHideTimer(false);
    }

    /**
     * Silences the music stream while a swipe seek previews, and restores savedVolume (captured at
     * ACTION_DOWN) on ACTION_UP. Does nothing while locked.
     */
    public final void setVolumeMute(boolean mode) {
        if (locked)
            return;
        try {
            // Muting is skipped when the quick-action mute is already on.
            if (mode) {
                if (!muted) {
                    volumeMuted = true;
                    if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) != 0) {
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
                    }
                }
            } else if (volumeMuted) {
                // Restores only when this method did the silencing, so a quick-action mute is
                // never undone by a swipe ending.
                volumeMuted = false;
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) savedVolume, 0);
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Only the overlay-permission request (code 2084) is handled here, and only when permission
     * was granted.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 2084 && app.util.AppUtils.canDrawOverlay(this)) {
            startPopupPlayer();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Handles layout views by resource ID and quick-action items by the small IDs 1–10 set in
     * showHorizontalMenu.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Closing the ad uses showAds(false), which also removes its views.
        if (id == R.id.img_ad_close) {
            showAds(false);
            return;
        }
        // The top unlock button toggles lock too: unlocking also hides the button itself, while
        // locking falls through to showLockedOverlay.
        if (id == R.id.unlock_top) {
            if (locked) {
                unlockScreen();
                unlockButton.setVisibility(View.INVISIBLE);
                return;
            }
            showLockedOverlay();
            return;
        }
        switch (id) {
            // From rotation 0 it switches to sensor landscape; from rotation 1 or 3 it requests
            // portrait; rotation 2 changes nothing.
            case 1: {
                getRotation();
                int rotation = getRotation();
                if (rotation == 0) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                    return;
                }
                if (rotation != 1 && rotation != 3) {
                    return;
                }
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                return;
            }
            // Quick-action mute sets the stream to 0 and restores the stored level. savedVolume is
            // also updated so that a swipe ending afterwards restores the same level.
            case 2:
                try {
                    if (!muted) {
                        volumeBeforeMute = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                        muted = true;
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
                    } else {
                        // Unmuting restores the level stored when muting, even if the user changed
                        // the volume in between.
                        int volume = volumeBeforeMute;
                        savedVolume = volume;
                        muted = false;
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
                    }
                    showHorizontalMenu(Boolean.FALSE);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                return;
            case 3:
                showDialogFragment(6);
                return;
            // With no timer set this opens the sleep-timer dialog; otherwise it cancels the
            // running timer.
            case 4: {
                if (MyApplication.sleepTimer == null) {
                    showDialogFragment(1);
                    return;
                }
                AlarmManager alarmManager = (AlarmManager) MyApplication.AppState.getSystemService(Context.ALARM_SERVICE);
                Intent intent = new Intent(MyApplication.SLEEP_TIMER_ACTION);
                // The PendingIntent is rebuilt with the same action and request code 0, which is
                // what AlarmManager matches on to cancel the scheduled alarm.
                alarmManager.cancel(PendingIntent.getBroadcast(MyApplication.AppState, 0, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
                MyApplication.sleepTimer = null;
                showHorizontalMenu(Boolean.FALSE);
                return;
            }
            // Starts a screenshot at the current position and shows where images are saved.
            // VideoFileUtils.screenshotRunning blocks overlapping captures.
            case 5: {
                ABVideoView video = videoView;
                String path = currentPath;
                // Here the running flag is cleared only when setup throws.
                if (VideoFileUtils.screenshotRunning) {
                    return;
                }
                VideoFileUtils.screenshotRunning = Boolean.TRUE;
                try {
                    File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                            "ScreenShot");
                    String savedIn = getString(R.string.saved_in);
                    String absolutePath = dir.getAbsolutePath();
                    Dialog dialog = new AlertDialog.Builder(this)
                            .setTitle(R.string.screenshot)
                            .setMessage(savedIn + " " + absolutePath)
                            .setPositiveButton(android.R.string.ok, new DismissClickListener()).create();
                    dialog.setCanceledOnTouchOutside(true);
                    dialog.show();
                    // The position is scaled by 1000, the same factor the seek preview uses for
                    // its loader.
                    Long position = video.mediaPlayer.getCurrentPosition() * 1000L;
                    new ScreenshotTask(path, position, dir, this).execute(new Void[0]);
                } catch (Exception e1) {
                    // A failed setup resets the flag so the next tap can try again.
                    VideoFileUtils.screenshotRunning = Boolean.FALSE;
                    e1.printStackTrace();
                }
                return;
            }
            case 6:
                showDialogFragment(443);
                return;
            // Toggles between the collapsed and full strip; expanding also scrolls it to the end
            // after a delay.
            case 7:
                showHorizontalMenu(menuExpanded = !menuExpanded);
                showControls(DEFAULT_HIDE_DELAY);
                return;
            case 8:
                startPopupPlayer();
                return;
            // Night mode tints nightView with a translucent black and removes the tint on the
            // second tap.
            case 9:
                if (!nightMode) {
                    nightMode = true;
                    nightView.setBackgroundColor(AppUtils.getColorCompat(this, R.color.transparent_black));
                    showOverlayText(R.string.night_mode_on, 1000);
                } else {
                    nightMode = false;
                    nightView.setBackgroundResource(0);
                    showOverlayText(R.string.night_mode_off, 1000);
                }
                showHorizontalMenu(Boolean.FALSE);
                return;
            // Toggles the A–B panel: the panel is shown when looping is off, and hidden (with
            // looping turned off) when it is on. Either way seekAbRepeat then sees the flag off,
            // resets B to 0 and cancels any scheduled jump.
            case 10: {
                View panel = repeatPanel;
                int visibility = abRepeatEnabled ? View.INVISIBLE : View.VISIBLE;
                if (panel != null) {
                    panel.setVisibility(visibility);
                }
                if (abRepeatEnabled) {
                    abRepeatEnabled = false;
                }
                showHorizontalMenu(Boolean.FALSE);
                seekAbRepeat();
                return;
            }
            // The on-screen ±10 s buttons reuse the double-tap path and then extend the controls'
            // visible time.
            case R.id.img_ff_bwd:
                doubleTapSeek(false);
                showControls(DEFAULT_HIDE_DELAY);
                return;
            case R.id.img_ff_fwd:
                doubleTapSeek(true);
                showControls(DEFAULT_HIDE_DELAY);
                return;
            // The lock button and the length label both toggle the lock.
            case R.id.lock_overlay_button:
            case R.id.player_overlay_length:
                if (locked) {
                    unlockScreen();
                } else {
                    showLockedOverlay();
                }
                return;
            case R.id.player_overlay_play:
                togglePlayPause();
                return;
            // Cycles the view through ABVideoView.ASPECT_RATIOS, shows the name of the new ratio,
            // and saves it for this file and rotation so MSG_LOAD_ASPECT restores it.
            case R.id.player_overlay_size: {
                ZoomFrameLayout frame = videoView;
                if (frame != null) {
                    frame.resetTransform();
                    // The counter runs 0..6 and wraps; the ratio uses the view's own index
                    // instead.
                    if (aspectClickCount < 6) {
                        aspectClickCount = aspectClickCount + 1;
                    } else {
                        aspectClickCount = 0;
                    }
                    ABVideoView video = videoView;
                    // The index wraps modulo the table length, so pressing repeatedly cycles back
                    // to the first ratio.
                    int nextRatioIndex = ++video.aspectRatioIndex;
                    int[] ratios = ABVideoView.ASPECT_RATIOS;
                    int ratio = video.currentAspectRatio = ratios[video.aspectRatioIndex = nextRatioIndex % ratios.length];
                    TimelineView renderView = video.renderView;
                    if (renderView != null) {
                        renderView.setZoom(ratio);
                    }
                    int current = video.currentAspectRatio;
                    switch (current) {
                        case 0:
                            showOverlayText(R.string.fit, 1000);
                            break;
                        case 1:
                            showOverlayText(R.string.fill, 1000);
                            break;
                        case 2:
                            showOverlayText(R.string.original, 1000);
                            break;
                        case 3:
                            showOverlayText(R.string.stretch, 1000);
                            break;
                        case 4:
                            showOverlayTextString("16:9", 1000);
                            break;
                        case 5:
                            showOverlayTextString("4:3", 1000);
                            break;
                        default:
                            break;
                    }
                    // Saved with the rotation in the key, so a ratio chosen in landscape does not
                    // apply in portrait.
                    SharedPreferences.Editor editor = localPrefs.edit();
                    editor.putInt(currentPath + "video_ratio" + getRotation(), current);
                    editor.apply();
                    resetHideTimer(false);
                }
                return;
            }
            // Both navigation buttons save the current position before switching, so the file can
            // resume later.
            case R.id.playlist_next:
                if (videoView != null) {
                    videoView.savePosition(currentPath, false);
                }
                onPlayRequested();
                return;
            // The previous button goes through onPauseRequested, which moves to previousIndex.
            case R.id.playlist_previous:
                if (videoView != null) {
                    videoView.savePosition(currentPath, false);
                }
                onPauseRequested();
                return;
            default:
                return;
        }
    }

    /**
     * Re-evaluates the ±10 s buttons for the new resource configuration and reloads the aspect
     * ratio 500 ms later, because the saved key includes the new rotation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateNavigationButtons();
        if (uiHandler != null) {
            uiHandler.removeMessages(MSG_LOAD_ASPECT);
            // Any pending aspect load is replaced so only the last configuration change applies.
            uiHandler.sendEmptyMessageDelayed(MSG_LOAD_ASPECT, 500L);
        }
        if (videoView != null)
            videoView.resetTransform();
    }

    /**
     * Hands the playlist and current index to VideoFileUtils.playVideos and closes this activity
     * one second later, unless it is already finishing.
     */
    @Override
    public void onConnected() {
        if (!isFinishing()) {
            VideoFileUtils.playVideos(this, playlist, currentIndex, false);
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, 1000L);
        }
    }

    /**
     * Setup order matters: playlist and prefs first, then the view tree and listeners, then
     * permission-gated playback, orientation and brightness. If the playlist step throws, the rest
     * is skipped and the activity finishes unless background play is on.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acy_videoplayer);

        rootView = findViewById(R.id.player_root);
        // Captured once here; handleBackPressed and onServiceConnected compare it with the live
        // flag later.
        returnToMainOnExit = MainActivity.isActive;

        // Indexes start at -1 and history empty; the playlist step below sets currentIndex.
        currentIndex = -1;
        previousIndex = -1;
        nextIndex = -1;
        shuffleHistory = new Stack<>();
        defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        localPrefs = getSharedPreferences("localpref", Context.MODE_PRIVATE);
        // The preference is stored as a string, so it is parsed here; the default 99 maps to full
        // sensor.
        orientationSetting = Integer.valueOf(defaultPrefs.getString("screen_orientation", "99"));
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        devTable = (TableLayout) findViewById(R.id.dev_view);
        menuHolder = (LinearLayout) findViewById(R.id.expandable_holder);
        menuScrollView = (HorizontalScrollView) findViewById(R.id.expandable_scrollview);
        // Touches on the strip hold the controls visible while scrolling and restart the 4000 ms
        // timer on release. Returning false lets the scroll view still scroll.
        menuScrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_MOVE:
                        uiHandler.removeMessages(MSG_HIDE_CONTROLS);
                        break;
                    case MotionEvent.ACTION_UP:
                        showControls(DEFAULT_HIDE_DELAY);
                        break;
                }
                return false;
            }
        });
        // A failure anywhere in this block, for example playlist.get on an empty handed-over list,
        // falls to the catch below.
        try {
            boolean savePlaylist = false;
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                // A playlist handed over through the static pendingPlaylist wins over the intent.
                // It is cloned and then cleared so it is used only once.
                if (MyApplication.AppState.pendingPlaylist != null) {
                    playlist = (ArrayList<String>) MyApplication.AppState.pendingPlaylist.clone();
                    if (MyApplication.AppState.pendingPlaylist != null) {
                        MyApplication.AppState.pendingPlaylist.clear();
                        MyApplication.AppState.pendingPlaylist = null;
                    }
                }
                // sve_plylst asks for the handed-over playlist to be stored as the last playlist.
                savePlaylist = extras.getBoolean("sve_plylst");
                // currentpos defaults to 0; an out-of-range index falls back to the first item
                // below.
                currentIndex = extras.getInt("currentpos", 0);
            }
            // A bad index falls back to item 0; an empty list still throws into the outer catch.
            if (playlist != null) {
                try {
                    currentPath = playlist.get(currentIndex);
                } catch (Exception e1) {
                    currentIndex = 0;
                    currentPath = playlist.get(0);
                    e1.printStackTrace();
                }
            } else {
                // Without a handed-over list, the intent is parsed, and the list is stored only
                // when the chosen file exists locally.
                playlist = getIntentPlaylist();
                if (playlist != null && playlist.size() > 0) {
                    currentPath = playlist.get(currentIndex);
                    if (new File(currentPath).exists()) {
                        savePlaylist = true;
                    }
                }
            }
            // The playlist is stored under lastplylst as the string i_2.g returns for a
            // SavedPlaylist.
            if (savePlaylist) {
                PathList plist = new PathList(playlist);
                SharedPreferences.Editor editor = getSharedPreferences("localpref", Context.MODE_PRIVATE).edit();
                editor.putString("lastplylst", new Gson().toJson(plist));
                editor.apply();
            }
        } catch (Exception e1) {
            e1.printStackTrace();
            // With background play on, the activity stays open, presumably for the service
            // connection to restore it.
            if (!MyApplication.AppState.backgroundPlay) {
                finish();
            }
            return;
        }

        // Toolbar setup failures are logged and do not stop the rest of setup.
        try {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setElevation(0f);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        // The native profile begun here is ended in releasePlayer.
        abMediaPlayer.loadLibrariesOnce(null);
        abMediaPlayer.native_profileBegin("medplyr.so");

        adContainer = findViewById(R.id.ad_container);
        adCloseButton = findViewById(R.id.img_ad_close);
        adCloseButton.setOnClickListener(this);

        progressOverlay = findViewById(R.id.progress_overlay);
        subtitleText = (TextView) findViewById(R.id.subtitleDisplay);
        backwardDoubleTapText = (TextView) findViewById(R.id.backwardDoubleTapTextView);
        forwardDoubleTapText = (TextView) findViewById(R.id.forwardDoubleTapTextView);
        forwardIndicator = (ImageView) findViewById(R.id.f_forward);
        rewindIndicator = (ImageView) findViewById(R.id.f_rewind);
        infoPlayIcon = (ImageView) findViewById(R.id.info_play);
        applyTextStyle();

        // The video view is created in code and replaces whatever the surface frame held. This
        // activity receives its completion and prepared callbacks.
        videoView = new ABVideoView(this);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        videoView.setLayoutParams(lp);

        FrameLayout frameLayout = (FrameLayout) findViewById(R.id.player_surface_frame);
        frameLayout.removeAllViews();
        frameLayout.addView(videoView);
        // The subtitle text view is shared with the view, so subtitle loads and playPath clear the
        // same widget.
        videoView.subtitleView = subtitleText;
        videoView.completionListener = this;
        videoView.preparedListener = this;
        videoView.snackbarAnchor = findViewById(R.id.placeSnackBar);

        adContainerLayout = (LinearLayout) findViewById(R.id.linearlayout_ad);
        topShadow = findViewById(R.id.top_shadow);
        bottomShadow = findViewById(R.id.bottom_shadow);
        infoOverlay2 = findViewById(R.id.player_overlay_info2);
        infoOverlay = findViewById(R.id.player_overlay_info);

        // Both playlist buttons repeat every 260 ms while held, and each repeat extends the
        // visible time of the controls.
        playlistNextButton = (RepeatingImageButton) findViewById(R.id.playlist_next);
        playlistNextButton.setOnClickListener(this);
        playlistNextButton.repeatListener = forwardRepeatListener;
        playlistNextButton.repeatInterval = 260L;

        playlistPreviousButton = (RepeatingImageButton) findViewById(R.id.playlist_previous);
        playlistPreviousButton.setOnClickListener(this);
        playlistPreviousButton.repeatListener = rewindRepeatListener;
        playlistPreviousButton.repeatInterval = 260L;

        rewindButton = (RepeatingImageButton) findViewById(R.id.img_ff_bwd);
        forwardButton = (RepeatingImageButton) findViewById(R.id.img_ff_fwd);
        rewindButton.setOnClickListener(this);
        forwardButton.setOnClickListener(this);

        repeatATextView = (TextView) findViewById(R.id.txt_rpt_a);
        repeatBTextView = (TextView) findViewById(R.id.txt_rpt_b);
        // The A–B panel's close button only hides the panel; looping continues until quick action
        // 10 turns it off.
        repeatPanel = findViewById(R.id.include_repeatab);
        closeRepeatButton = (ImageView) findViewById(R.id.img_close);
        closeRepeatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (repeatPanel != null)
                    repeatPanel.setVisibility(View.GONE);
            }
        });
        // Marks A at the current position. If B is set but now lies before A, B moves to 10 s
        // after A, capped at the duration. Looping turns on only when B − A exceeds 1000 ms, so A
        // 5000 with B 5800 leaves it off.
        repeatAButton = (Button) findViewById(R.id.btn_rpt_a);
        repeatAButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    repeatAPosition = videoView.mediaPlayer.getCurrentPosition();
                    // For example, with A 70000, B 40000 and duration 75000, B becomes min(80000,
                    // 75000) = 75000.
                    if (repeatBPosition != 0 && repeatAPosition > repeatBPosition) {
                        repeatBPosition = Math.min(repeatAPosition + 10000L, getDuration());
                        repeatBTextView.setText(AppUtils.formatDuration(repeatBPosition));
                    }
                    repeatATextView.setText(AppUtils.formatDuration(repeatAPosition));
                    // This never turns looping off; only quick action 10 does.
                    if (repeatAPosition < repeatBPosition && repeatBPosition - repeatAPosition > 1000L)
                        abRepeatEnabled = true;
                    // The strip is rebuilt only when a jump was scheduled, so the A–B icon tint
                    // shows the loop as active.
                    if (seekAbRepeat()) {
                        showHorizontalMenu(Boolean.FALSE);
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        });
        repeatBButton = (Button) findViewById(R.id.btn_rpt_b);
        // Marks B at the current position; when B lies before A, A moves to 10 s before B, floored
        // at 0, for example B 6000 gives A 0.
        repeatBButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    repeatBPosition = videoView.mediaPlayer.getCurrentPosition();
                    // Only a B before A moves A; a B after A keeps it.
                    if (repeatBPosition < repeatAPosition) {
                        repeatAPosition = Math.max(repeatBPosition - 10000L, 0L);
                        repeatATextView.setText(AppUtils.formatDuration(repeatAPosition));
                    }
                    repeatBTextView.setText(AppUtils.formatDuration(repeatBPosition));
                    if (repeatAPosition < repeatBPosition && repeatBPosition - repeatAPosition > 1000L)
                        abRepeatEnabled = true;
                    if (seekAbRepeat()) {
                        showHorizontalMenu(Boolean.FALSE);
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        });

        updateNavigationButtons();
        nightView = findViewById(R.id.night_view);
        if (nightMode)
            nightView.setBackgroundColor(AppUtils.getColorCompat(this, R.color.transparent_black));
        infoImage = (ImageView) findViewById(R.id.infoimg);
        overlayText = (TextView) findViewById(R.id.player_overlay_textinfo);
        overlayTextSecondary = (TextView) findViewById(R.id.player_overlay_textinfo2);
        percentText = (TextView) findViewById(R.id.percent_text);
        seekBar = (PreviewSeekBar) findViewById(R.id.previewSeekBar);
        playPauseButton = (ImageView) findViewById(R.id.player_overlay_play);
        playPauseButton.setOnClickListener(this);
        sizeButton = (ImageView) findViewById(R.id.player_overlay_size);
        sizeButton.setOnClickListener(this);
        lockButton = (ImageView) findViewById(R.id.lock_overlay_button);
        lockButton.setOnClickListener(this);
        unlockButton = (ImageView) findViewById(R.id.unlock_top);
        unlockButton.setOnClickListener(this);
        timeText = (TextView) findViewById(R.id.player_overlay_time);
        lengthText = (TextView) findViewById(R.id.player_overlay_length);
        previewImage = (ImageView) findViewById(R.id.preview_img);
        previewSeekText = (TextView) findViewById(R.id.txt_prevseek);
        previewFrame = findViewById(R.id.previewFrameLayout);
        titleText = (TextView) findViewById(R.id.txt_vidtitle);
        // Registration is skipped if the listener is already present, so a second registration
        // cannot duplicate callbacks.
        PreviewSeekBar s = seekBar;
        f_2.a_2 l = seekChangeListener;
        if (!s.b.contains(l))
            s.b.add(l);

        // Controls start marked visible so that hideControls(true) actually runs and leaves the
        // screen fullscreen with no animation.
        showHorizontalMenu(Boolean.FALSE);
        controlsVisible = true;
        hideControls(true);
        // Paired with unregisterReceiver in onDestroy.
        IntentFilter filter = new IntentFilter();
        filter.addAction(MyApplication.SLEEP_TIMER_ACTION);
        filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        if (Build.VERSION.SDK_INT >= 33)
            registerReceiver(playbackReceiver, filter, Context.RECEIVER_EXPORTED);
        else
            registerReceiver(playbackReceiver, filter);
        // Playback may start here synchronously, before orientation and brightness are applied.
        SDpermissionReq();
        setRequestedOrientation(computeOrientation(orientationSetting));
        setScreenBrightness(MyApplication.AppState.brightness);

        // The listener registered here is removed again in onDestroy.
        adController = CastManager.getInstance(this);
        if (adController != null)
            adController.addListener(this);
    }

    /**
     * Cast menu items are added before the player menu is inflated.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (adController != null)
            adController.setUpMediaRouteButton(this, menu);
        getMenuInflater().inflate(R.menu.menu_player, menu);
        return true;
    }

    /**
     * Unregisters the receiver, drops any service binding, releases the player on an AsyncTask
     * background thread, and clears every pending handler message. Failures anywhere are logged.
     */
    @Override
    public void onDestroy() {
        // super runs first; the remaining cleanup then works with fields that are still set.
        super.onDestroy();
        try {
            if (playbackReceiver != null) {
                unregisterReceiver(playbackReceiver);
            }
            // Unbinding happens only if this instance bound the service.
            if (backgroundSession != null)
                VideoFileUtils.unbindFromService(backgroundSession);
            // The background task runs onDestroyHook (unless handleBackPressed already did), then
            // releasePlayer, then releases the preview loader.
            new AsyncTask<Object, Object, Object>() {
                @Override
                protected Object doInBackground(Object[] params) {
                    try {
                        // exitStarted prevents a second run after handleBackPressed.
                        if (!exitStarted)
                            onDestroyHook();
                        releasePlayer(VideoPlayActivity.this);
                        if (previewTask != null)
                            AsyncTask.execute(new PreviewReleaseTask(previewTask));
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                    return null;
                }
            }.execute();
            // Clearing the queue stops the ticker, auto-hide and A–B loop after destruction.
            uiHandler.removeCallbacksAndMessages(null);
            if (adController != null)
                adController.removeListener(this);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Back first pops any fragment on the back stack, then goes through handleBackPressed, whose
     * true result consumes the key.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            FragmentManager fm = getSupportFragmentManager();
            // An open fragment on the back stack is closed first, without leaving the player.
            if (fm.getBackStackEntryCount() > 0) {
                fm.popBackStackImmediate();
                return true;
            }
            // When background play takes over, the key is consumed so the default back handling
            // does not also run.
            if (handleBackPressed()) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * String events delivered on the main thread (ThreadMode.MAIN). Unknown strings are ignored,
     * and nothing happens once the activity is finishing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(String message) {
        if (isFinishing())
            return;
        if (message != null) {
            switch (message) {
                // After a subtitle download, the file found beside the video is loaded now.
                // Storing the sentinel and track -1 makes later openings search for it again.
                case "subtitle_dwmld":
                    try {
                        String subName = app.util.AppUtils.findSubtitleFile(currentPath);
                        if (subName != null && subName.length() > 3) {
                            SharedPreferences.Editor editor = localPrefs.edit();
                            editor.putInt(currentPath + "sub_track", -1);
                            // The sentinel is the same default value MSG_LOAD_LOC_TRACK treats as
                            // "nothing stored".
                            editor.putString(currentPath + "subpathfile", "sbflemis");
                            editor.apply();
                            loadSubtitle(subName);
                        }
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                    break;
                // Removes the deleted current file, then plays the item that moved into its place,
                // or finishes when the list is empty.
                case "filedel":
                    try {
                        playlist.remove(currentIndex);
                        if (playlist.size() < 1) {
                            finish();
                        } else {
                            // Stepping back makes the advance land on the shifted item. [a,b,c]
                            // with b deleted becomes [a,c] at index 0 and then plays c; deleting
                            // the last item c leaves index 1 = size − 1, so it finishes or
                            // restarts under repeat-all.
                            currentIndex--;
                            playNextOrFinish();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                // Play state changes elsewhere are reflected 300 ms later; bursts collapse into
                // one update.
                case "com.android.vid.playstate":
                    if (uiHandler != null) {
                        uiHandler.removeMessages(MSG_UPDATE_UI);
                        uiHandler.sendMessageDelayed(uiHandler.obtainMessage(MSG_UPDATE_UI), 300L);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Rebuilds playlist and currentPath through getIntentPlaylist; playback is not restarted here.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        try {
            ArrayList<String> list = getIntentPlaylist();
            playlist = list;
            if (list != null && list.size() > 0) {
                currentPath = playlist.get(currentIndex);
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Every branch falls through to the superclass call at the end, whose result is returned. Item
     * actions mostly act on playlist.get(currentIndex).
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                handleBackPressed();
                break;
            // Adds only the current item to a user playlist.
            case R.id.action_addtoplaylist:
                try {
                    ArrayList<String> paths = new ArrayList<>();
                    paths.add(playlist.get(currentIndex));
                    PlaylistDialogs.showAddToPlaylist(this, paths);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // Offers hardware and software decoding with the current choice pre-checked from
            // softwareDecoder; DecoderSwitchClickListener receives that index for the OK button.
            case R.id.action_decoder:
                if (videoView != null) {
                    String[] list = new String[]{"HW " + getString(R.string.decoder),
                            "SW " + getString(R.string.decoder)};
                    // Index 0 stands for hardware and 1 for software, matching the order of the
                    // list.
                    int currentlySelectedIndex = videoView.softwareDecoder ? 1 : 0;
                    new AlertDialog.Builder(this).setTitle(R.string.decoder)
                            .setSingleChoiceItems(list, currentlySelectedIndex, null)
                            .setPositiveButton(android.R.string.ok,
                                    new DecoderSwitchClickListener(this, currentlySelectedIndex))
                            .show();
                }
                break;
            // Deletion is confirmed through AppUtils.showDeleteDialog; a resulting filedel event
            // removes the item from the queue.
            case R.id.action_delete:
                try {
                    ArrayList<String> paths = new ArrayList<>();
                    paths.add(playlist.get(currentIndex));
                    AppUtils.showDeleteDialog(this, paths);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.action_eq:
                showDialogFragment(443);
                break;
            // Passes the whole playlist and current index to the queue dialog and hides the
            // controls behind it.
            case R.id.action_queue:
                try {
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    QueueDialog queueDialog = new QueueDialog();
                    Bundle dialogBundle = new Bundle();
                    dialogBundle.putStringArrayList("paths", playlist);
                    dialogBundle.putInt("currentpos", currentIndex);
                    queueDialog.setArguments(dialogBundle);
                    queueDialog.show(fragmentManager, "playlistfrag");
                    // Hidden without animation so the dialog is not covered by fading controls.
                    hideControls(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.action_share:
                try {
                    ArrayList<MediaWrapper> media = new ArrayList<>();
                    media.add(new MediaWrapper(playlist.get(currentIndex)));
                    VideoFileUtils.shareVideos(this, media);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // Builds a text report with resolution, duration and path, size and date for existing
            // files, then one block per track giving its index, kind, language and codec details.
            case R.id.action_show_info:
                if (videoView != null) {
                    try {
                        if (videoView.mediaPlayer == null) break;
                        String separator = System.getProperty("line.separator");
                        StringBuilder sb = new StringBuilder();
                        sb.append(videoView.getContext().getString(R.string.resolu) + " : "
                                + videoView.formatResolution(videoView.videoWidth, videoView.videoHeight,
                                videoView.videoSarNum, videoView.videoSarDen));
                        sb.append(separator);
                        sb.append(separator);
                        sb.append(videoView.getContext().getString(R.string.duration) + " : "
                                + videoView.formatDuration(videoView.mediaPlayer.getDuration()));
                        sb.append(separator);
                        sb.append(separator);
                        sb.append(videoView.getContext().getString(R.string.location) + " : " + videoView.videoPath);
                        sb.append(separator);
                        sb.append(separator);

                        // Size and modification date appear only for real files; streams skip both
                        // lines.
                        String sizeInfo = videoView.videoPath != null && new File(videoView.videoPath).exists()
                                ? AppUtils.formatFileSize(new File(videoView.videoPath).length()) : null;
                        if (sizeInfo != null) {
                            sb.append(videoView.getContext().getString(R.string.size) + " : " + sizeInfo);
                            sb.append(separator);
                            sb.append(separator);
                        }
                        String dateInfo = videoView.videoPath != null && new File(videoView.videoPath).exists()
                                ? new SimpleDateFormat("MMM dd,yyyy").format(new Date(new File(videoView.videoPath).lastModified()))
                                : null;
                        if (dateInfo != null) {
                            sb.append(videoView.getContext().getString(R.string.dateo) + " : " + dateInfo);
                            sb.append(separator);
                        }
                        // Track numbering starts at 0, following the player's track order.
                        d.c.b.a.a.b.e_2[] tracks = videoView.mediaPlayer.f();
                        if (tracks != null) {
                            int index = -1;
                            for (d.c.b.a.a.b.e_2 trackinfo : tracks) {
                                index++;
                                sb.append(separator);
                                sb.append(separator);
                                // Kind codes 1–5 map to video, audio, timed text, subtitle and
                                // metadata; anything else shows as unknown.
                                int type = ((d.c.b.a.a.a.b_2) trackinfo).a;
                                sb.append(videoView.getContext().getString(R.string.stream, index));
                                sb.append(" ");
                                Context context = videoView.getContext();
                                sb.append(type == 1 ? context.getString(R.string.video)
                                        : type == 2 ? context.getString(R.string.audio)
                                        : type == 3 ? context.getString(R.string.timedtext)
                                        : type == 4 ? context.getString(R.string.subtitle)
                                        : type == 5 ? context.getString(R.string.metadata)
                                        : context.getString(R.string.unknown));
                                sb.append(", ");
                                String lang = ((d.c.b.a.a.a.b_2) trackinfo).b();
                                if (TextUtils.isEmpty(lang))
                                    lang = "und";
                                sb.append(lang);
                                sb.append(", ");
                                d.c.b.a.a.a.b_2 info = (d.c.b.a.a.a.b_2) trackinfo;
                                // Video tracks add codec, resolution and frame rate; audio tracks
                                // add codec, sample rate, channels and bit rate; other kinds stop
                                // after the language.
                                d.c.b.a.a.a.a_2 meta = new d.c.b.a.a.a.a_2(info.b);
                                // Missing keys are appended as whatever the metadata lookup
                                // returns for them.
                                if (type == 1) {
                                    sb.append(meta.a("codec-long-name-ui"));
                                    sb.append(", ");
                                    sb.append(meta.a("resolution-ui"));
                                    sb.append(", ");
                                    sb.append(meta.a("frame-rate-ui"));
                                } else if (type == 2) {
                                    sb.append(meta.a("codec-long-name-ui"));
                                    sb.append(", ");
                                    sb.append(meta.a("sample-rate-ui"));
                                    sb.append(", ");
                                    sb.append(meta.a("channel-ui"));
                                    sb.append(", ");
                                    sb.append(meta.a("bit-rate-ui"));
                                }
                            }
                        }
                        // Built with the view's host context and closed through
                        // VideoDialogDismissListener.
                        AlertDialog.Builder adb = new AlertDialog.Builder(videoView.hostContext);
                        adb.setTitle(R.string.media_information);
                        adb.setMessage(sb);
                        adb.setNegativeButton(R.string.close, new VideoDialogDismissListener(videoView));
                        adb.create().show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            // Opens the cutter for the current file and closes the player.
            case R.id.action_vidcut:
                try {
                    ArrayList<MediaWrapper> media = new ArrayList<>();
                    media.add(new MediaWrapper(playlist.get(currentIndex)));
                    VideoFileUtils.openConverter(this, media, false);
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // Checking enables app-wide background play and binds the service with
            // returnToMainOnConnect set, so onServiceConnected hands over the player and finishes.
            // Unchecking disables it and unbinds.
            case R.id.bg_play:
                item.setChecked(!item.isChecked());
                if (item.isChecked()) {
                    MyApplication.AppState.backgroundPlay = true;
                    backgroundSession = VideoFileUtils.bindToService(this, this);
                    // Set after binding starts; the connection callback arrives later on the main
                    // thread, so it sees the flag.
                    returnToMainOnConnect = true;
                    app.util.AppUtils.reportError("vidobgconcted");
                } else {
                    MyApplication.AppState.backgroundPlay = false;
                    if (backgroundSession != null)
                        VideoFileUtils.unbindFromService(backgroundSession);
                }
                break;
            // Subtitle style (3340) and delay (455) open their dialogs through showDialogFragment.
            case R.id.customize_sub:
                showDialogFragment(3340);
                break;
            case R.id.delay_sub:
                showDialogFragment(455);
                break;
            // Subtitle download needs a network. The video path goes to SubtitleDownloadDialog
            // through its static field before the dialog is shown.
            case R.id.down_sub: {
                System.out.println();
                ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                boolean connected = false;
                // On API 23 and later, an active network with Wi-Fi, cellular or Ethernet
                // transport counts as connected.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Network network = cm.getActiveNetwork();
                    if (network != null) {
                        NetworkCapabilities capabilities = cm.getNetworkCapabilities(network);
                        if (capabilities != null && (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                                || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                                || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))) {
                            connected = true;
                        }
                    }
                } else {
                    // On older versions any connected active network counts as connected.
                    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                    if (activeNetwork != null && activeNetwork.isConnected()) {
                        connected = true;
                    }
                }

                if (connected) {
                    String path = currentPath;
                    DialogFragment fragment = new SubtitleDownloadDialog();
                    // The path is set on the static field before show, so the dialog can read it
                    // when it is created.
                    SubtitleDownloadDialog.videoPath = path;
                    fragment.show(getSupportFragmentManager(), "subdwnld");
                } else {
                    Toast.makeText(this, R.string.no_connetn, Toast.LENGTH_LONG).show();
                }
                break;
            }
            // repeatMode holds one value, so enabling repeat-all disables repeat-one. Neighbours
            // are recomputed right away so the next advance follows the new mode.
            case R.id.repeat_all:
                if (repeatMode != 2) {
                    repeatMode = 2;
                    computeNextIndex();
                    item.setChecked(true);
                } else {
                    repeatMode = 0;
                    computeNextIndex();
                    item.setChecked(false);
                }
                break;
            // Mirrors repeat-all with mode 1; turning it off returns to mode 0.
            case R.id.repeat_one:
                if (repeatMode != 1) {
                    repeatMode = 1;
                    computeNextIndex();
                    item.setChecked(true);
                } else {
                    repeatMode = 0;
                    computeNextIndex();
                    item.setChecked(false);
                }
                break;
            case R.id.sel_sub_file:
                subtitleText.setText("");
                showDialogFragment(3399);
                break;
            // Lists the type-3 tracks, keeping each one's index in the full list so
            // SubtitleTrackClickListener can select the right one. selectedPos stays -1, meaning
            // nothing checked, when the selected track is not among them.
            case R.id.sel_subtle:
                try {
                    d.c.b.a.a.b.e_2[] tracks = getTrackInfos();
                    ArrayList<IndexedEntry> filterTracks = new ArrayList<>();
                    if (tracks != null) {
                        int index = 0;
                        for (d.c.b.a.a.b.e_2 trackInfo : tracks) {
                            // Indexes count every track, not only subtitles, so entry.index
                            // matches the player's numbering.
                            if (((d.c.b.a.a.a.b_2) trackInfo).a == 3)
                                filterTracks.add(new IndexedEntry(index, trackInfo));
                            index++;
                        }
                    }
                    // Compared against entry.index below to pre-check the active subtitle.
                    int selectedIndex = getSelectedTrack(3);
                    int size = filterTracks.size();
                    String[] trackNames = new String[size];
                    int selectedPos = -1;
                    int index = 0;
                    for (IndexedEntry entry : filterTracks) {
                        if (entry.index == selectedIndex)
                            selectedPos = index;
                        trackNames[index] = ((d.c.b.a.a.a.b_2) entry.source).b();
                        index++;
                    }
                    // With no embedded subtitle tracks a toast appears and playback is not paused.
                    if (size < 1) {
                        Toast.makeText(this, R.string.nosub, Toast.LENGTH_LONG).show();
                        break;
                    }
                    // Playback pauses only after confirming there are tracks, and resumeAfterMenu
                    // remembers whether it was playing.
                    if (resumeAfterMenu = isPlaying) {
                        onFocusChanged(false);
                    }
                    Dialog adb = new AlertDialog.Builder(this)
                            .setTitle(R.string.track_text)
                            .setSingleChoiceItems(trackNames, selectedPos, new SubtitleTrackClickListener(this, filterTracks))
                            .setOnDismissListener(new VideoPlayResumeDismissListener(this)).create();
                    adb.setCanceledOnTouchOutside(true);
                    adb.setOwnerActivity(this);
                    adb.show();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                break;
            // Turning shuffle off clears the history. computeNextIndex then forces shuffle off for
            // lists of two or fewer items, and the check mark shows that final value.
            case R.id.shuffle:
                if (shuffle) {
                    shuffleHistory.clear();
                }
                shuffle = !shuffle;
                computeNextIndex();
                item.setChecked(shuffle);
                break;
            // Same flow as the subtitle list, for type-2 tracks, except that playback pauses
            // before tracks are collected, even if none exist.
            case R.id.video_menu_audio_track:
                try {
                    if (resumeAfterMenu = isPlaying) {
                        onFocusChanged(false);
                    }
                    d.c.b.a.a.b.e_2[] tracks = getTrackInfos();
                    ArrayList<IndexedEntry> filterTracks = new ArrayList<>();
                    if (tracks != null) {
                        int index = 0;
                        for (d.c.b.a.a.b.e_2 trackInfo : tracks) {
                            if (((d.c.b.a.a.a.b_2) trackInfo).a == 2)
                                filterTracks.add(new IndexedEntry(index, trackInfo));
                            index++;
                        }
                    }
                    int selectedIndex = getSelectedTrack(2);
                    String[] trackNames = new String[filterTracks.size()];
                    int selectedPos = -1;
                    int index = 0;
                    for (IndexedEntry entry : filterTracks) {
                        if (entry.index == selectedIndex)
                            selectedPos = index;
                        trackNames[index] = ((d.c.b.a.a.a.b_2) entry.source).b();
                        index++;
                    }
                    Dialog adb = new AlertDialog.Builder(this)
                            .setTitle(R.string.track_audio)
                            .setSingleChoiceItems(trackNames, selectedPos, new AudioTrackClickListener(this, filterTracks))
                            .setOnDismissListener(new VideoPlayDismissListener(this)).create();
                    adb.setCanceledOnTouchOutside(true);
                    adb.setOwnerActivity(this);
                    adb.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // Toggles subtitle visibility on the view; the menu title then switches between
            // disable and enable.
            case R.id.video_menu_disablesub:
                if (videoView != null) {
                    boolean enable = !videoView.subtitlesEnabled;
                    TextView subtitleView = videoView.subtitleView;
                    if (subtitleView != null) {
                        videoView.subtitlesEnabled = enable;
                        subtitleView.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
                    }
                    invalidateOptionsMenu();
                }
                break;
            default:
                break;
        }

        // The superclass result is returned for every item, handled or not.
        return super.onOptionsItemSelected(item);
    }

    /**
     * The position is saved on every pause so the file can resume later; paused also blocks ads
     * until onResume.
     */
    @Override
    public void onPause() {
        paused = true;
        if (videoView != null)
            videoView.savePosition(currentPath, false);
        super.onPause();
    }

    /**
     * Adjusts item visibility and check states to the current file and flags each time the menu
     * opens. A failure such as a missing item is logged and the remaining updates are skipped.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        try {
            // The queue item is hidden when there is nothing to choose from.
            if (playlist != null && playlist.size() < 2) {
                menu.findItem(R.id.action_queue).setVisible(false);
            }
            boolean subshow = videoView != null && videoView.externalSubtitleStopped;

            // Names ending in @__@ hide playlist, share and info actions.
            if (currentPath != null && currentPath.endsWith("@__@")) {
                menu.findItem(R.id.action_addtoplaylist).setVisible(false);
                menu.findItem(R.id.action_share).setVisible(false);
                menu.findItem(R.id.action_show_info).setVisible(false);
            }
            menu.findItem(R.id.delay_sub).setVisible(!subshow);

            menu.findItem(R.id.video_menu_disablesub)
                    .setTitle(videoView.subtitlesEnabled ? R.string.disable : R.string.enable);
            try {
                // Web URLs cannot be deleted or cut, so both items are hidden.
                if (Patterns.WEB_URL.matcher(currentPath).matches()) {
                    menu.findItem(R.id.action_delete).setVisible(false);
                    menu.findItem(R.id.action_vidcut).setVisible(false);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Checkable items are always set from the fields, so the menu matches state changed
            // elsewhere.
            menu.findItem(R.id.bg_play).setChecked(MyApplication.AppState.backgroundPlay);
            if (repeatMode == 1) {
                menu.findItem(R.id.repeat_one).setChecked(true);
                menu.findItem(R.id.repeat_all).setChecked(false);
            } else if (repeatMode == 2) {
                menu.findItem(R.id.repeat_one).setChecked(false);
                menu.findItem(R.id.repeat_all).setChecked(true);
            } else {
                menu.findItem(R.id.repeat_one).setChecked(false);
                menu.findItem(R.id.repeat_all).setChecked(false);
            }
            if (shuffle)
                menu.findItem(R.id.shuffle).setChecked(true);
            else
                menu.findItem(R.id.shuffle).setChecked(false);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Cleared after super so showAds can run again.
     */
    @Override
    public void onResume() {
        super.onResume();
        paused = false;
    }

    /**
     * Two roles. With no current path, playback is taken back from the service: its queue state is
     * copied and playback restarts here. With a path, this player and its queue state are handed
     * to the service, and the activity closes if requested.
     */
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        VideoPlaybackService service = playbackService = ((VideoPlaybackService.LocalBinder) binder).getService();
        String path = currentPath;
        // Taking back: playlist, index, history, repeat and shuffle come from
        // VideoFileUtils.boundService, and a missing service sets repeatMode -1.
        if (path == null) {
            try {
                VideoPlaybackService bound = VideoFileUtils.boundService;
                ArrayList<String> boundPlaylist = bound != null ? bound.playlist : null;
                playlist = boundPlaylist;
                // A missing service or bad index throws into the catch, which disables background
                // play and closes.
                int index = bound != null ? bound.currentIndex : -1;
                currentIndex = index;
                shuffleHistory = bound != null ? bound.playHistory : null;
                repeatMode = bound != null ? bound.playMode : -1;
                shuffle = bound != null && bound.shuffleEnabled;
                String boundPath = boundPlaylist.get(index);
                currentPath = boundPath;
                if (boundPath != null) {
                    playerPrepared = true;
                    ABVideoView video = videoView;
                    if (video != null) {
                        video.currentState = 3;
                        VideoPlaybackService current = VideoFileUtils.boundService;
                        long position = current != null && current.player != null
                                ? current.player.getCurrentPosition() : -1L;
                        VideoPlaybackService current2 = VideoFileUtils.boundService;
                        long duration = current2 != null && current2.player != null
                                ? current2.player.getDuration() : -1L;
                        // The service player's position and duration are saved for the path so the
                        // view can resume from them, and restoredFromService is set.
                        VideoFileUtils.saveProgress(boundPath, position, duration, localPrefs, true);
                        MyApplication.AppState.restoredFromService = true;
                    }
                    app.util.AppUtils.reportError("video.player.music.action_closeservice");
                    startPlayback();
                }
            } catch (Exception e) {
                e.printStackTrace();
                MyApplication.AppState.backgroundPlay = false;
                app.util.AppUtils.reportError("video.player.music.action_closeservice");
                finish();
            }
        } else {
            // The view's player is handed to the service together with the queue and the current
            // path.
            if (videoView != null && videoView.mediaPlayer != null) {
                service.attachPlayer(videoView.mediaPlayer,
                        videoView.currentState,
                        shuffleHistory, playlist,
                        currentIndex,
                        repeatMode,
                        shuffle,
                        path);
            }
            // The flag is consumed once, so a later reconnection does not finish the activity
            // again.
            if (returnToMainOnConnect) {
                returnToMainOnConnect = false;
                if (!MainActivity.isActive)
                    startActivity(new Intent(this, MainActivity.class));
                finish();
            }
        }
    }

    /**
     * Only the static reference is cleared; the queue state copied earlier stays.
     */
    @Override
    public void onServiceDisconnected(ComponentName name) {
        playbackService = null;
    }

    /**
     * If the view was released while stopped, the surface is rebuilt and the view seeks 3000 ms
     * past the saved position, posting its message 34 after 500 ms. Playback resumes if it was
     * playing, and play state is refreshed 300 ms later.
     */
    @Override
    public void onStart() {
        super.onStart();
        ABVideoView video = videoView;
        if (video != null) {
            // Only a released view needs its surface rebuilt and position restored.
            if (video.wasReleased) {
                video.resetSurface();
                long position = video.savedPosition;
                if (position > 0L) {
                    // A saved position of 0 skips the seek.
                    video.seekTo(position + 3000L);
                    video.handler.removeMessages(34);
                    video.handler.sendEmptyMessageDelayed(34, 500L);
                }
            }
            // wasPlaying comes from onStop, so playback resumes only if it was running when the
            // activity stopped.
            if (videoView.wasPlaying)
                videoView.start();
        }
        // The play state refresh runs after the view has had time to start.
        if (uiHandler != null) {
            uiHandler.removeMessages(MSG_REFRESH_STATE);
            uiHandler.sendMessageDelayed(uiHandler.obtainMessage(MSG_REFRESH_STATE), 300L);
        }
    }

    /**
     * Saves the playing flag and position for onStart, pauses unless background play continues,
     * and hides the controls without animation.
     */
    @Override
    public void onStop() {
        try {
            ABVideoView video = videoView;
            // Saved only in playback state, so a stop during loading keeps the previous values.
            if (video != null && video.mediaPlayer != null && video.isInPlaybackState()) {
                video.wasPlaying = video.isPlaying();
                video.savedPosition = video.mediaPlayer.getCurrentPosition();
            }
            // With background play on, playback keeps running after the activity stops.
            if (!MyApplication.AppState.backgroundPlay) {
                onFocusChanged(false);
            }
            hideControls(true);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        super.onStop();
    }

    /**
     * Double tap seeks ±10 s on the right 2/7 or left 3/7 and toggles play in the middle. A single
     * tap toggles the controls, vertical swipes change volume (right 3/7) or brightness (left
     * 3/7), and horizontal swipes seek. Pinch zoom is handled at the end while unlocked.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector is created on the first touch and reused afterwards.
        if (gestureListener == null) {
            gestureListener = new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDoubleTap(MotionEvent tapEvent) {
                    // A locked screen consumes double taps without acting.
                    if (locked)
                        return true;
                    DisplayMetrics disp = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(disp);
                    touchStartX = tapEvent.getRawX();
                    int tapX = (int) touchStartX;
                    // For example, on a 1400 px wide screen a double tap beyond 1000 px seeks
                    // forward, one before 600 px seeks back, and one between them toggles play.
                    if (tapX > disp.widthPixels * 5 / 7) {
                        doubleTapSeek(true);
                    } else if (tapX < disp.widthPixels * 3 / 7) {
                        doubleTapSeek(false);
                    } else {
                        try {
                            isPlaying = videoView.isPlaying();
                            if (isPlaying)
                                infoPlayIcon.setImageResource(R.drawable.vec_pause);
                            else
                                infoPlayIcon.setImageResource(R.drawable.vec_play);
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                        togglePlayPause();
                        if (infoPlayIcon != null)
                            infoPlayIcon.setVisibility(View.VISIBLE);
                        uiHandler.removeMessages(MSG_HIDE_SEEK_ICONS);
                        uiHandler.sendMessageDelayed(uiHandler.obtainMessage(MSG_HIDE_SEEK_ICONS), 300L);
                    }
                    return true;
                }

                @Override
                public boolean onSingleTapConfirmed(MotionEvent e) {
                    // Single taps only count with no gesture mode and one finger. A tap that
                    // dismisses the view's snackbar does not also hide the controls.
                    if (touchMode == 0 && !multiTouch) {
                        ABVideoView myView = videoView;
                        boolean snackbarDismissed = false;
                        Snackbar snackbar;
                        if (myView != null && (snackbar = myView.snackbar) != null) {
                            snackbar.dismiss();
                            myView.snackbar = null;
                            snackbarDismissed = true;
                        }
                        // Hidden controls reappear with a delay recomputed from play state.
                        if (!controlsVisible) {
                            hideDelay = 0;
                            showControls(0);
                        } else if (!snackbarDismissed) {
                            hideControls(true);
                        }
                    }
                    return super.onSingleTapConfirmed(e);
                }
            };
            gestureDetector = new GestureDetector(this, gestureListener);
        }

        // Metrics are re-read on every event, so later events use the current orientation.
        DisplayMetrics dp = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dp);

        // screenSize is fixed at the first touch and does not follow later rotations.
        if (screenSize == 0) {
            screenSize = Math.min(dp.widthPixels, dp.heightPixels);
        }

        float yTouch;
        float xTouch;
        // Movement is measured from the origin; without one, both deltas are zero.
        if (touchStartX != -1.0F && touchStartY != -1.0F) {
            yTouch = event.getRawY() - touchStartY;
            xTouch = event.getRawX() - touchStartX;
        } else {
            xTouch = 0.0F;
            yTouch = 0.0F;
        }
        // Ratio above 2 counts as vertical, that is steeper than about 63 degrees; the seek branch
        // handles the rest.
        float absTan = Math.abs(yTouch / xTouch);
        // Horizontal pixels become centimetres through xdpi (inches × 2.54), so the seek speed is
        // the same on all screen densities.
        float distanceCovered = xTouch / dp.xdpi * 2.54F;

        // The detector sees every event first, so taps are recognised even while swipes are
        // tracked below.
        if (gestureDetector != null) {
            gestureDetector.onTouchEvent(event);
        }

        // Masking removes the pointer index bits, so secondary pointer events match the plain
        // action codes.
        int action = event.getAction() & MotionEvent.ACTION_MASK;
        switch (action) {
            // Resets the threshold and mode and records the origin, stream volume and position.
            // The edge zone is 24 dp: with density 3 that is 72 px from the top or bottom, or 36
            // px from either side.
            case MotionEvent.ACTION_DOWN: {
                gestureThreshold = 0.05;
                touchStartY = event.getRawY();
                savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                touchMode = 0;
                touchStartX = event.getRawX();
                // Edge flags are set here but cleared only on ACTION_UP.
                float edgeSize = dp.density * 24.0F;
                if (event.getRawY() < edgeSize) {
                    topEdgeTouch = true;
                }
                if (dp.heightPixels - event.getRawY() < edgeSize) {
                    sideEdgeTouch = true;
                } else if (event.getRawX() < edgeSize / 2.0F || event.getRawX() > dp.widthPixels - edgeSize / 2.0F) {
                    sideEdgeTouch = true;
                }
                gestureStartPosition = getCurrentPosition();
                break;
            }
            // Ends a gesture: clears edge flags, restores a volume silenced for a swipe seek, and
            // commits the seek with the final distance.
            case MotionEvent.ACTION_UP:
                topEdgeTouch = false;
                sideEdgeTouch = false;
                // Runs before the seek commits, so audio returns as playback jumps.
                setVolumeMute(false);
                // Volume and brightness modes stay set until the next ACTION_DOWN.
                if (touchMode == 3) {
                    seekByGesture(gestureStartPosition, distanceCovered, true);
                    touchMode = 0;
                }
                touchStartX = -1.0F;
                touchStartY = -1.0F;
                multiTouch = false;
                break;
            // Single-finger moves only; after a second pointer, nothing here runs until the next
            // ACTION_DOWN.
            case MotionEvent.ACTION_MOVE:
                if (!multiTouch) {
                    // Mostly vertical swipes change volume (right side) or brightness (left side)
                    if (touchMode != 3 && absTan > 2.0F) {
                        // On a 1080 px short side, the first step needs 54 px of vertical movement
                        // and later steps 10.8 px.
                        double moved = Math.abs(yTouch / screenSize);
                        double threshold = gestureThreshold;
                        if (moved < threshold) {
                            return false;
                        }
                        // The threshold drops after the first accepted step, so later steps follow
                        // the finger more closely.
                        if (threshold == 0.05) {
                            gestureThreshold = 0.01;
                        }
                        // The origin moves with each accepted step, so yTouch only measures new
                        // movement.
                        touchStartY = event.getRawY();
                        touchStartX = event.getRawX();
                        // Right 3/7 of the screen and away from the edges means a volume step.
                        if (!sideEdgeTouch && !topEdgeTouch && (int) touchStartX > dp.widthPixels * 4 / 7) {
                            if (!locked) {
                                if (touchMode == 0 || touchMode == 1) {
                                    // Each step moves currentVolume by exactly one unit in the
                                    // swipe direction, whatever the distance; moving up (negative
                                    // yTouch) raises it.
                                    float change = yTouch / screenSize;
                                    int max = maxVolume;
                                    float delta = -(change * max);
                                    // A level of 0 is first bumped to 1, so from silence one step
                                    // down lands at 0 and one step up at 2.
                                    if (currentVolume == 0) {
                                        currentVolume = 1;
                                    }
                                    if (delta > 0.0F)
                                        currentVolume++;
                                    else
                                        currentVolume--;
                                    // For example, with maxVolume 15 the level stops at 30.
                                    int vol = Math.min(currentVolume, max * 2);
                                    currentVolume = vol;

                                    // Any swipe change ends the quick-action mute and refreshes
                                    // its icon.
                                    if (muted) {
                                        muted = false;
                                        showHorizontalMenu(Boolean.FALSE);
                                    }

                                    boolean isBoost;
                                    // Up to maxVolume only the stream volume changes; if the first
                                    // set did not take, it is tried again with FLAG_VIBRATE, and
                                    // the stored boost is cleared and the filter resent without it.
                                    if (vol <= maxVolume) {
                                        if (extraAudioFilter != null) {
                                            abMediaPlayer m = AppUtils.getMediaPlayer(videoView.mediaPlayer);
                                            if (m != null)
                                                m.setFilter(20213, 1L, equalizerFilterChain != null ? equalizerFilterChain : "");
                                        }
                                        extraAudioFilter = null;
                                        if (vol != audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)) {
                                            try {
                                                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, vol, 0);
                                                // The result is read back to check the first set.
                                                if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) != vol)
                                                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, vol,
                                                            AudioManager.FLAG_VIBRATE);
                                            } catch (Exception e1) {
                                                e1.printStackTrace();
                                            }
                                        }
                                        isBoost = false;
                                    } else {
                                        if (vol != audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)) {
                                            try {
                                                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, vol, 0);
                                            } catch (Exception e1) {
                                                e1.printStackTrace();
                                            }
                                        }
                                        // Above the system maximum the extra volume is applied as an audio filter
                                        String filter = "volume=" + Math.round(10.0F / maxVolume * (vol - maxVolume)) + "dB";
                                        // For example, maxVolume 15 and level 21 give round(10/15
                                        // × 6) = 4, so the boost is "volume=4dB"; at twice the
                                        // maximum it reaches 10 dB.
                                        extraAudioFilter = filter;
                                        if (equalizerFilterChain != null) {
                                            filter = filter + "," + equalizerFilterChain;
                                        }
                                        abMediaPlayer m = AppUtils.getMediaPlayer(videoView.mediaPlayer);
                                        if (m != null)
                                            m.setFilter(20213, 1L, filter);
                                        isBoost = true;
                                    }
                                    touchMode = 1;
                                    // The boost part is shown in red as maximum plus extra, for
                                    // example 15 + 6; Html turns the font tag into a colored span.
                                    String text = (isBoost ? getString(R.string.volume_boost) : getString(R.string.volume))
                                            + " : " + (isBoost ? (maxVolume + "<font color='red'> + " + (vol - maxVolume) + "</font>") : vol);
                                    Spanned spn;
                                    // FROM_HTML_MODE_COMPACT is only available on API 24 and
                                    // later, so older versions use the one-argument form.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                        spn = Html.fromHtml(text, Html.FROM_HTML_MODE_COMPACT);
                                    } else {
                                        spn = Html.fromHtml(text);
                                    }
                                    showVolumeInfo(spn, 1000);
                                }
                            }
                            // Hides controls on every right-side step, locked or not.
                            hideControls(true);
                        }
                        // Left 3/7 of the screen and away from the edges means a brightness step.
                        if (!sideEdgeTouch && !topEdgeTouch && (int) touchStartX < dp.widthPixels * 3 / 7) {
                            if (!locked) {
                                if (touchMode == 0 || touchMode == 2) {
                                    // On the first brightness swipe only, the window brightness is
                                    // seeded from the system setting, scaled from 0–255 to 0–1
                                    // (for example 128 gives about 0.502).
                                    if (needsBrightnessSave) {
                                        WindowManager.LayoutParams layout = getWindow().getAttributes();
                                        float brightness = layout.screenBrightness;
                                        // -1 means the window follows the system; mapping it to
                                        // 0.6 lets the system-value branch below replace it.
                                        if (brightness == -1.0f) {
                                            brightness = 0.6f;
                                        }
                                        // Use the system brightness when the window uses the default value
                                        if (brightness == 0.6f) {
                                            try {
                                                brightness = Settings.System.getInt(getContentResolver(),
                                                        Settings.System.SCREEN_BRIGHTNESS) / 255.0f;
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        layout.screenBrightness = brightness;
                                        getWindow().setAttributes(layout);
                                        needsBrightnessSave = false;
                                    }
                                    touchMode = 2;
                                    // Moving up brightens: the change is −dy/screenSize, clamped
                                    // to 0.01–1.0, so 10.8 px up on a 1080 px screen adds 0.01.
                                    float delta = -yTouch / screenSize;
                                    float brightness = Math.min(Math.max(getWindow().getAttributes().screenBrightness + delta,
                                            0.01F), 1.0F);
                                    // Stored app-wide, and onCreate applies it to the next player.
                                    MyApplication.AppState.brightness = brightness;
                                    setScreenBrightness(brightness);

                                    float percent = Math.round(brightness * 100.0F);
                                    String text = getString(R.string.brightness) + " : " + (int) percent;
                                    if (infoOverlay2 != null)
                                        infoOverlay2.setVisibility(View.VISIBLE);
                                    infoImage.setImageResource(R.drawable.ic_bright);
                                    infoImage.setVisibility(View.VISIBLE);
                                    percentText.setVisibility(View.VISIBLE);
                                    percentText.setText(text);
                                    uiHandler.removeMessages(MSG_VOLUME_INFO);
                                    uiHandler.sendEmptyMessageDelayed(MSG_VOLUME_INFO, 1000);
                                }
                            }
                            hideControls(true);
                        }
                    } else if (!(Math.abs(distanceCovered) < 1.0F) && !sideEdgeTouch) {
                        // Muted before the preview so skipping through audio is silent until the
                        // finger lifts.
                        setVolumeMute(true);
                        seekByGesture(gestureStartPosition, distanceCovered, false);
                        if (!controlsVisible)
                            hideControls(true);
                    }
                }
                break;
            // Touches outside the window are consumed without running the zoom handling.
            case MotionEvent.ACTION_OUTSIDE:
                return true;
            // A second finger ends any volume, brightness or seek mode so the pinch can take over.
            case MotionEvent.ACTION_POINTER_DOWN:
                multiTouch = true;
                touchMode = 0;
                break;
            default:
                break;
        }

        // Pinch state lives on the view: DOWN and POINTER_UP clear the zoom lock and direction
        // flags, POINTER_DOWN starts pinching, and UP ends it.
        if (!locked) {
            ABVideoView view = videoView;
            int viewAction = event.getAction() & MotionEvent.ACTION_MASK;
            switch (viewAction) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_UP:
                    view.zoomLocked = false;
                    view.zoomedIn = false;
                    view.zoomedOut = false;
                    break;
                case MotionEvent.ACTION_UP:
                    view.pinching = false;
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    view.pinching = true;
                    break;
                default:
                    break;
            }
            // Pinch zoom of the video surface
            if (!view.zoomLocked) {
                // Zoom beyond 101% marks zoomed in and below 99% zoomed out; the 1% band around
                // 100 is neutral.
                int zoom = view.getScalePercent();
                if (zoom > 101) {
                    view.zoomedIn = true;
                } else if (zoom < 99) {
                    view.zoomedOut = true;
                }
                // Passing through both sides of 100% in one pinch resets the zoom and locks
                // further changes until the next DOWN or POINTER_UP.
                if (view.zoomedIn && view.zoomedOut) {
                    view.zoomLocked = true;
                    view.resetTransform();
                } else if (view.pinching) {
                    // Each event restarts from the saved matrix, then applies the scale detector's
                    // factor around its focus point.
                    view.imageMatrix.set(view.savedMatrix);
                    view.gestureDetector.onTouchEvent(event);
                    if (event.getPointerCount() > 1) {
                        view.scaleDetector.onTouchEvent(event);
                        float[] values = new float[9];
                        view.imageMatrix.getValues(values);
                        float factor = view.scale;
                        float scaleX = values[0] * factor;
                        float scaleY = values[4] * factor;
                        // Matrix values 0 and 4 are the X and Y scale. A factor is applied only if
                        // both stay between 0.25 and 5, so a scale of 4.8 with factor 1.1 (5.28)
                        // is skipped.
                        if (scaleX > 0.25F && scaleX < 5.0F && scaleY > 0.25F && scaleY < 5.0F) {
                            view.imageMatrix.postScale(factor, factor, view.scaleFocus.x, view.scaleFocus.y);
                        }
                    }
                    // The inverse and the saved copy are refreshed together so the next event
                    // starts from the new matrix.
                    view.imageMatrix.invert(view.inverseMatrix);
                    view.savedMatrix.set(view.imageMatrix);
                    view.invalidate();
                }
            }
            // The zoom percentage is shown while two fingers are down, for as long as multiTouch
            // stays set.
            if (multiTouch)
                showGestureInfo(videoView.getScalePercent() + " %", 1000);
        }
        // Returns true while a volume, brightness or seek mode is active.
        return touchMode != 0;
    }

    /**
     * Advances to nextIndex. When computeNextIndex finds none, for example at the end with repeat
     * off or after a full shuffle round, nothing changes and the current file keeps playing.
     */
    @Override
    public void onPlayRequested() {
        try {
            computeNextIndex();
            // Only a valid next index releases the current media and opens the new file.
            if (nextIndex != -1) {
                if (shuffle && repeatMode != 1 && currentIndex >= 0)
                    shuffleHistory.push(currentIndex);
                currentIndex = nextIndex;
                currentPath = playlist.get(currentIndex);
                releaseMediaState();
                videoView.targetState = 3;
                playPath(currentPath);
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Moves to previousIndex, or to index 0 when there is none, so pressing previous on the first
     * item restarts it; under repeat-one the same item reopens.
     */
    @Override
    public void onPauseRequested() {
        try {
            computeNextIndex();
            if (previousIndex != -1 && shuffle && repeatMode != 1 && !shuffleHistory.isEmpty())
                shuffleHistory.pop();
            // previousIndex is -1 at the start of the list, which maps to item 0.
            currentIndex = previousIndex == -1 ? 0 : previousIndex;
            currentPath = playlist.get(currentIndex);
            releaseMediaState();
            videoView.targetState = 3;
            playPath(currentPath);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Pauses and clears isPlaying only when a player exists; `showAd` true may then show an ad.
     */
    @Override
    public void onFocusChanged(boolean showAd) {
        if (videoView.mediaPlayer != null) {
            videoView.pause();
            isPlaying = false;
        }
        if (showAd) {
            showAds(true);
        }
    }

    /**
     * Resumes, restarts the controls timer if they are visible, and always hides the ad container,
     * even without a player.
     */
    @Override
    public void onSkipRequested() {
        if (videoView.mediaPlayer != null) {
            videoView.start();
            isPlaying = true;
            if (controlsVisible)
                showControls(DEFAULT_HIDE_DELAY);
        }
        showAds(false);
    }

    /**
     * Returns true when a loop iteration was scheduled. With looping off it resets B to 0 and
     * cancels any pending jump.
     */
    public final boolean seekAbRepeat() {
        if (!abRepeatEnabled) {
            repeatBPosition = 0L;
            uiHandler.removeMessages(MSG_SEEK_REPEAT);
            return false;
        }
        // B at or below 1000 ms counts as unset.
        if (repeatBPosition <= 1000L)
            return false;

        // A span of 400 ms or less is too short to loop.
        if (repeatAPosition < repeatBPosition && repeatBPosition - repeatAPosition > 400L) {
            try {
                // Jumps back to A, including when A is 0.
                videoView.mediaPlayer.seekTo(repeatAPosition);
                uiHandler.removeMessages(MSG_SEEK_REPEAT);
                Handler handler = uiHandler;
                Message msg = handler.obtainMessage(MSG_SEEK_REPEAT);
                // The delay is the span in playback time divided by speed: A 10000, B 40000 at
                // speed 1.5 gives 30000 / 1.5 = 20000 ms.
                long span = repeatBPosition - repeatAPosition;
                b_2 media = videoView.mediaPlayer;
                float speed = media instanceof abMediaPlayer ? ((abMediaPlayer) media).getSpeed() : 1.0F;
                handler.sendMessageDelayed(msg, (long) (span / speed));
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return false;
    }

    /**
     * The ±10 s buttons are shown only when the islandscape resource is true for the current
     * configuration; onConfigurationChanged calls this again.
     */
    public final void updateNavigationButtons() {
        if (getResources().getBoolean(R.bool.islandscape)) {
            rewindButton.setVisibility(View.VISIBLE);
            forwardButton.setVisibility(View.VISIBLE);
        } else {
            rewindButton.setVisibility(View.GONE);
            forwardButton.setVisibility(View.GONE);
        }
    }

    /**
     * Recomputes both neighbours from scratch, with -1 meaning none. Repeat-one points both at the
     * current item. In order mode, previous is current − 1 and next is current + 1, wrapping to 0
     * at the end unless repeat is off.
     */
    public final void computeNextIndex() {
        try {
            nextIndex = -1;
            previousIndex = -1;
            int size = playlist.size();
            // Shuffle stays on only for lists of more than two items; smaller lists force it off
            // here.
            if (size > 2)
                shuffle &= true;
            else
                shuffle &= false;
            // Repeat-one ignores shuffle entirely.
            switch (repeatMode) {
                case 1:
                    previousIndex = nextIndex = currentIndex;
                    break;
                default:
                    // Shuffle draws previousIndex from the history and nextIndex at random.
                    if (shuffle) {
                        // History entries outside the current list size, such as those left after
                        // a deletion, are popped until a valid one is found or the history is
                        // empty.
                        if (!shuffleHistory.isEmpty()) {
                            previousIndex = shuffleHistory.peek();
                            while (true) {
                                if (previousIndex >= 0 && previousIndex < playlist.size()) {
                                    break;
                                }
                                shuffleHistory.remove(shuffleHistory.size() - 1);
                                if (shuffleHistory.isEmpty()) {
                                    previousIndex = -1;
                                    break;
                                }
                                previousIndex = shuffleHistory.peek();
                            }
                        }
                        // When the history plus the current item covers the whole list, the round
                        // is complete. For example, with 5 items and 4 in the history, repeat off
                        // ends with no next, and otherwise the history is cleared and the
                        // generator reseeded.
                        if (shuffleHistory.size() + 1 == size) {
                            if (repeatMode == 0) {
                                nextIndex = -1;
                                return;
                            }
                            shuffleHistory.clear();
                            random = new Random(System.currentTimeMillis());
                        }
                        // The generator is created once and kept, except when a new round reseeds
                        // it.
                        if (random == null)
                            random = new Random(System.currentTimeMillis());
                        // Draws until the index is neither the current item nor already in the
                        // history.
                        do {
                            nextIndex = random.nextInt(size);
                        } while (nextIndex == currentIndex || shuffleHistory.contains(nextIndex));
                    } else {
                        // With currentIndex 0, previous stays -1.
                        if (currentIndex > 0)
                            previousIndex = currentIndex - 1;
                        // For example, with 3 items and current 2, next is -1 with repeat off and
                        // 0 otherwise.
                        if (currentIndex + 1 < size)
                            nextIndex = currentIndex + 1;
                        else if (repeatMode == 0)
                            nextIndex = -1;
                        else
                            nextIndex = 0;
                    }
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Fullscreen is used when controls are hidden or the screen is locked: the toolbar is hidden
     * and immersive full screen with hidden navigation is requested. Otherwise the toolbar shows
     * and the fullscreen flag is cleared while the layout stays stable.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public final void setFullscreen(boolean enabled) {
        if (!enabled && !locked) {
            toolbar.setVisibility(View.VISIBLE);
        } else {
            toolbar.setVisibility(View.INVISIBLE);
        }

        // Only layout-hide navigation is requested when not fullscreen; the bars themselves stay
        // visible.
        int navigationFlags = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        int visibility;
        if (!enabled && !locked) {
            toolbar.setVisibility(View.VISIBLE);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            visibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            ((TelephonyManager) MyApplication.AppState.getSystemService(Context.TELEPHONY_SERVICE)).getPhoneType();
            navigationFlags = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LOW_PROFILE;
            visibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_FULLSCREEN;
        }
        // Navigation flags are added only when DeviceChecker.isNotBlockedModel is true; otherwise
        // only the layout and fullscreen flags are set.
        if (DeviceChecker.isNotBlockedModel)
            visibility |= navigationFlags;
        getWindow().getDecorView().setSystemUiVisibility(visibility);
    }

    public final void onDestroyHook() {
    }

    public void onCastDisconnected() {
    }

    public class HeadsetReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent hIntent) {
            if (Intent.ACTION_MEDIA_BUTTON.equals(hIntent.getAction())) {
                ((KeyEvent) hIntent.getParcelableExtra(Intent.EXTRA_KEY_EVENT)).getKeyCode();
            }
        }
    }
}
