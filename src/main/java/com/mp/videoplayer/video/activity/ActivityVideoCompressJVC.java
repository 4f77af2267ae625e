/*
 * Lets the user choose a time range of one video on a zoomable timeline, preview it, pick a
 * compression mode, and then hands an encoder argument string to a bound CmdService. onCreate
 * wires the views, reads the frame size to build the resolution list, and checks permissions
 * before loadVideo sets durationMs and the full trim range. Timeline callbacks, the step buttons
 * and the trim buttons move trimStartMs and trimEndMs and seek the player. While the video plays,
 * a handler message loop keeps playback inside that range. Saving binds the service first;
 * onServiceConnected calls startExtraction again to send the command, and completion arrives as an
 * EventBus string. Zoom levels are kept as a stack of TrimSegment windows in segments.
 */
package com.mp.videoplayer.video.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import com.admob.ads.CmdService;
import com.admob.ads.FFmpegMeta;
import com.admob.ads.ServiceUtils;
import com.android.media.video.player.abMediaPlayer;
import com.mp.videoplayer.R;
import com.mp.videoplayer.activity.PermissionActivityWithEventBus;
import com.mp.videoplayer.video.widget.ABVideoView_xtract;
import com.mp.videoplayer.video.xtrct.tel.VideoTimelineViewZoom;
import com.mp.videoplayer.widgets.RepeatingImageButton;
import com.mp.videoplayer.widgets.cropview.window.CropView;
import com.mp.videoplayer.widgets.cropview.window.VideoCropView;

import d.c.b.a.a.b.b_2;

import app.util.StoragePaths;
import ui.listener.CompressDismissListener;
import ui.listener.CompressFinishClickListener;
import app.video.library.VideoFileUtils;
import app.clip.fragment.ClipResultFragment;
import app.media.player.ui.input.MinMaxInputFilter;
import app.video.core.ui.trim.model.TrimSegment;
import app.util2.AppUtils;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import app.ui.common.AdsManager;
import app.video.core.widgets.crop.window.edge.Edge;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import pub.devrel.easypermissions.AfterPermissionGranted;

import java.io.File;
import java.text.StringCharacterIterator;
import java.util.ArrayList;
import java.util.Locale;

import static app.video.core.util.FormatUtils.formatTimecode;

/**
 * The activity is its own service connection, click handler and repeat handler. videoView holds it
 * as preparedListener, and its h callback sets playerReady.
 */
public class ActivityVideoCompressJVC extends PermissionActivityWithEventBus implements ServiceConnection, b_2.e_2, View.OnClickListener,
        RepeatingImageButton.RepeatListener {
    public EditText customHeightEdit;
    public static final int placeholderCode = 0;
    public SharedPreferences prefs;
    public ABVideoView_xtract videoView;
    public VideoTimelineViewZoom timelineView;
    public Button actionButton;
    /**
     * Minimum gap in milliseconds between two seeks that seekThrottled lets through.
     */
    public int updateIntervalMs = 100;
    public CmdService cmdService;
    public ServiceUtils.ServiceToken serviceToken;
    /**
     * Copied into each of the four repeating trim buttons as their repeat interval.
     */
    public int repeatInterval = 20;
    public ImageView playButton;
    public ImageView zoomInButton;
    public ImageView zoomOutButton;
    /**
     * Source length in milliseconds, set by loadVideo. When the timeline is not zoomed, timeline
     * fractions are multiplied by this value to get positions.
     */
    public long durationMs;
    /**
     * The trim range in absolute source milliseconds. loadVideo sets the end to durationMs, and
     * the save button needs the range to be longer than 1000 ms.
     */
    public long trimStartMs = 0;
    public long trimEndMs = 0;
    public TextView zoomText;
    public TextView progressText;
    /**
     * Wall-clock time of the last seek that went through seekThrottled or onDragEnd.
     */
    public long lastSeekTime;
    public ProgressBar progressBar;
    /**
     * Timecodes for the -ss and -to options, rebuilt from trimStartMs and trimEndMs each time a
     * job is started.
     */
    public String trimStartText = "00:00";
    public String trimEndText = "00:00";
    /**
     * Stack of zoom windows: loadVideo pushes the full range, zoom-in pushes the current trim
     * range, and zoom-out pops. A size above 1 means the timeline is zoomed, and the size is shown
     * as "Nx".
     */
    public ArrayList<TrimSegment> segments;
    /**
     * Absolute start and length of the window the timeline shows while zoomed. A timeline fraction
     * f maps to zoomStartMs + zoomSpanMs * f.
     */
    public long zoomStartMs = 0;
    public long zoomSpanMs = 0;
    public boolean zoomed = false;
    public String inputPath;
    /**
     * Output file chosen in startExtraction inside StoragePaths.compressorDir.
     */
    public String outputPath;

    /**
     * When checked, startExtraction puts "-an " at the front of the encoder arguments.
     */
    public CheckBox checkbox_mute_unused;


    public RadioGroup compressionRadioGroup;

    public RadioButton sizePercentRadio;
    public SeekBar percentSeekBar;
    public TextView percentEdit;
    public RadioButton sizeMbRadio;
    public TextView targetMbText;
    public RadioButton sizeBitrateRadio;
    public EditText customBitrateEdit;
    public EditText customBitrateBufferEdit;
    public RadioButton fpsRadio;
    public Spinner fpsSpinner;
    /**
     * Frame rate string from the metadata, shown only in the source info line.
     */
    public String frameRateText;
    public RadioButton resolutionPresetRadio;
    public Spinner resolutionSpinner;
    public RadioButton resolutionCustomRadio;
    public RadioButton qualityRadio;
    public CheckBox keepAspectCheck;
    public EditText customWidthEdit;
    public Spinner crfSpinner;
    public Spinner crfSpeedSpinner;
    public RadioButton smallRadio;
    /**
     * Source frame size: 1920x1080 by default, replaced by metadata when parsing works. Their
     * ratio drives the resolution list and the keep-aspect watchers.
     */
    public int frameWidth, frameHeight;
    public TextView videoInfoText;
    /**
     * Preset name used only by the crop command; onCreate sets it to presetNames[4], "veryfast".
     */
    public String preset;
    public SystemBarTintManager tintManager;
    public final AdsManager activityHelper = new AdsManager(this);
    public TextView outputSizeText;
    /**
     * Input file length in bytes, the basis for the size estimates and the source bitrate.
     */
    public long fileSize;
    public String[] presetNames = {"slow", "medium", "fast", "faster", "veryfast", "superfast", "ultrafast"};
    public TextView startText;
    public TextView endText;
    /**
     * Only the watcher of the focused size field is attached. The setText it makes on the other
     * field then does not trigger a watcher that would write back.
     */
    public TextWatcher widthWatcher;
    public TextWatcher heightWatcher;

    /**
     * Scratch values for zoom-out: the current trim range and the window restored from the
     * previous segment.
     */
    public long zoomBackupA = 0;
    public long zoomBackupB = 0;
    public long zoomBackupEnd = 0;
    public long zoomBackupStart = 0;
    public long zoomBackupSpan = 0;
    /**
     * Set by trim and zoom edits and cleared when a job finishes. confirmExit asks before leaving
     * while it is true.
     */
    public boolean dirty = false;
    /**
     * Set only by the crop menu; nothing in this class sets it back to false. When true,
     * startExtraction builds the crop command instead of the chosen compression mode.
     */
    public boolean cropEnabled = false;
    public VideoCropView videoCropView;
    public TextView trimLengthText;
    /**
     * Set by loadVideo. Without it, startExtraction reloads the path held by the service instead
     * of encoding.
     */
    public boolean initialized = false;
    /**
     * Main-thread handler. Message 58 refreshes the play icon and starts or stops the message 2
     * poll; message 2 checks the playback position every 50 ms.
     */
    public final Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            // Messages that arrive after finish() has been called are dropped.
            if (isFinishing())
                return true;
            switch (msg.what) {
                // Posted 300 ms after a play-state event or onStart, so quick bursts of events
                // collapse into one refresh.
                case 58:
                    if (isFinishing() || videoView == null)
                        return true;

                    updatePlayPauseIcon();

                    if (videoView.isPlaying()) {
                        // Clearing pending 2 messages before sending keeps a single polling chain
                        // alive instead of several.
                        handler.removeMessages(2);
                        handler.sendEmptyMessage(2);
                    } else {
                        handler.removeMessages(2);
                    }

                    break;

                case 2:
                    // The poll continues until checkPlaybackPosition returns -1, which it does
                    // after pausing at the end of the trim range.
                    if (checkPlaybackPosition() != -1) {
                        Message m = handler.obtainMessage(2);
                        handler.sendMessageDelayed(m, 50);
                    }
                    break;
            }
            return true;
        }
    });

    /**
     * Formats a byte count in binary units. Each pass of the loop shifts value down 10 bits and
     * moves to the next unit letter. Example: 1536 stays in the "K" unit and 1536 / 1024 gives
     * "1.5 KB". Long.MIN_VALUE is clamped so abs cannot overflow, and the sign is put back through
     * Long.signum. The decimal separator follows the default locale.
     */
    public static String formatFileSize(long bytes) {
        long absBytes = bytes == Long.MIN_VALUE ? Long.MAX_VALUE : Math.abs(bytes);
        // Magnitudes below 1024 are printed as plain bytes with their sign.
        if (absBytes < 1024)
            return bytes + " B";
        StringCharacterIterator iter = new StringCharacterIterator("KMGTPE");
        long value = absBytes;
        for (int i = 40; i >= 0 && absBytes > 0xfffccccccccccccL >> i; i -= 10) {
            value >>= 10;
            iter.next();
        }
        return String.format("%.1f %cB", value * Long.signum(bytes) / 1024d, iter.current());
    }


    /**
     * Shows the pause icon while playing and the play icon otherwise; any exception, such as from
     * an unset view, is only logged.
     */
    public final void updatePlayPauseIcon() {
        try {
            if (videoView.isPlaying()) {
                playButton.setImageResource(R.drawable.vec_pause);
            } else {
                playButton.setImageResource(R.drawable.vec_play);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * elapsedRealtime of the last accepted seekBy, used as a 200 ms debounce.
     */
    public long lastUiUpdate = 0;

    /**
     * Seeks the player and records the target and the position at the time of the seek as pending.
     * Until the player reports it has moved, currentPlaybackPos returns the target instead of the
     * old position. The seek itself is skipped while durationMs is 0 or less.
     */
    public final void seekTo(long pos) {
        b_2 player = videoView.mediaPlayer;
        if (player == null) {
            return;
        }
        pendingSeekPos = pos;
        pendingPlayerPos = player.getCurrentPosition();
        if (durationMs > 0) {
            videoView.seekTo(pos);
        }
    }

    /**
     * Drops a seek unless playerReady is set and more than updateIntervalMs (100 ms) has passed
     * since the last one. Example: after a seek at 1000, a call at 1080 is ignored and one at 1101
     * goes through. Because of this, fast drags reach the player only every 100 ms.
     */
    public static void seekThrottled(ActivityVideoCompressJVC videoPlayer, long seekTo) {
        final long now = System.currentTimeMillis();
        if (videoPlayer.playerReady && videoPlayer.lastSeekTime + videoPlayer.updateIntervalMs < now) {
            videoPlayer.seekTo(seekTo);
            videoPlayer.lastSeekTime = System.currentTimeMillis();
        }
    }

    /**
     * Relative seek from the player's real position. A second call within 200 ms of the last
     * accepted one is ignored.
     */
    public final void seekBy(long deltaMs) {
        if (videoView.mediaPlayer == null)
            return;
        final long now = SystemClock.elapsedRealtime();
        if (now - lastUiUpdate <= 200)
            return;
        lastUiUpdate = now;
        final long cur = videoView.mediaPlayer.getCurrentPosition();
        seekTo(cur + deltaMs);
    }

    /**
     * Target of the last seekTo and the player position when it was issued; -1 means no seek is
     * pending.
     */
    public long pendingSeekPos = -1;
    public long pendingPlayerPos = -1;

    /**
     * Position used by the trim checks. While a seek is pending it returns the target, so the
     * playhead does not jump back. Example of a forward seek: at 1000 a seek to 4000 returns 4000
     * while the player still reports 1000, and once the player reports 4010 the pending state
     * clears and 4010 is returned. Without a view or player it returns 0.
     */
    public final long currentPlaybackPos() {
        if (videoView == null)
            return 0;
        b_2 player = videoView.mediaPlayer;
        if (player == null)
            return 0;

        long playerPos = player.getCurrentPosition();

        // Resuelve pendientes cuando el player ya avanzó
        if (pendingSeekPos != -1 && pendingPlayerPos != -1) {

            // Caso hacia atrás
            if (pendingPlayerPos > pendingSeekPos) {
                // Espera a cruzar de vuelta el pendingSeekPos
                // o a que recupere/supere el puntero viejo
                if (playerPos <= pendingPlayerPos && playerPos > pendingSeekPos) {
                    // Está cruzando hacia atrás → resolver
                    pendingSeekPos = -1;
                    // Both pending values are always cleared together, so checking pendingSeekPos
                    // alone below is enough.
                    pendingPlayerPos = -1;
                }
                else if (playerPos > pendingPlayerPos) {
                    // Ya rebasó el puntero viejo (seek volviendo muy al inicio)
                    pendingSeekPos = -1;
                    pendingPlayerPos = -1;
                }
            }
            // Caso hacia adelante
            else {
                // A forward seek counts as done only once the player is strictly past the target;
                // a report exactly at the target keeps it pending.
                if (playerPos > pendingSeekPos) {
                    pendingSeekPos = -1;
                    pendingPlayerPos = -1;
                }
            }
        }

        // Still pending: report where the player is going, not where it was.
        if (pendingSeekPos != -1)
            return pendingSeekPos;

        return playerPos;
    }

    /**
     * Cleared at the start of each loadVideo and set by h. Throttled seeks and the range check do
     * nothing while it is false.
     */
    public boolean playerReady = false;

    @Override
    public void h(b_2 player) {

        playerReady = true;
    }

    /**
     * Keeps preview playback inside the trim handles and returns 0, or -1 once it has paused
     * playback. Only positions after trimStartMs are checked. The position is converted to a
     * fraction of the timeline's current window (startOffset and duration). Example, unzoomed:
     * duration 60000, endFraction 0.5, position 30500 gives 0.508, so playback pauses and returns
     * to the left handle.
     */
    public final int checkPlaybackPosition() {
        if (!playerReady)
            return 0;
        if (videoView.mediaPlayer == null)
            return 0;
        if (videoView.currentState == 0)
            return 0;
        float leftPosF;
        float rightPosF;
        float pos;
        final VideoTimelineViewZoom timeView = timelineView;
        leftPosF = timeView.startFraction;
        rightPosF = timeView.endFraction;

        // currentPlaybackPos is read again on each use, so a pending seek that resolves in between
        // can change the value.
        if (currentPlaybackPos() > trimStartMs) {
            pos = (float) (currentPlaybackPos() - timelineView.startOffset) / (float) timelineView.duration;
            if (pos >= leftPosF && pos <= rightPosF) {
                timelineView.setPositionAndLabel(pos, formatTimecode(currentPlaybackPos()));
                return 0;
            } else {
                pausePlayback();
                // Handle fractions are relative to the zoom window, so the window offset is added
                // back; unzoomed, the offset is left out.
                if (zoomed) {
                    seekTo((long) (timelineView.duration * leftPosF) + timelineView.startOffset);
                } else {
                    seekTo((long) (timelineView.duration * leftPosF));
                }
                timelineView.setPositionAndLabel(leftPosF, formatTimecode(trimStartMs));
                return -1;
            }
        }
        return 0;
    }

    @Override
    public void onCreate(Bundle savedInstanceStateBundle) {
        super.onCreate(savedInstanceStateBundle);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The black theme is applied before setContentView so the layout inflates with it.
        if (prefs.getBoolean("key_blk_thme", false)) {
            setTheme(R.style.AppThemeBlack);
        }
        setContentView(R.layout.lin_a_vid_compress);
        PreferenceManager.getDefaultSharedPreferences(this);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setElevation(0);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.video_compress));
        // The source path comes from the launching intent, through VideoFileUtils.
        inputPath = VideoFileUtils.getPathFromIntent(this);
        final Intent intent = getIntent();
        if (intent != null) {
            Bundle b = intent.getExtras();
            if (b != null) {
                b.getInt("oprtn");
            }
        }
        checkbox_mute_unused = (CheckBox) (findViewById(R.id.muteCheckBox));
        videoCropView = findViewById(R.id.cropvideoview);
        if (videoCropView != null) {
            // The crop overlay starts disabled and stays so until a shape is picked in
            // showCropMenu.
            videoCropView.setEnabled(cropEnabled);
        }
        // The native player library is set up before the player view is created; onDestroy calls
        // native_profileEnd to match.
        abMediaPlayer.loadLibrariesOnce(null);
        abMediaPlayer.native_profileBegin("medplyr.so");
        startText = (TextView) findViewById(R.id.txt_start);
        endText = (TextView) findViewById(R.id.txt_end);
        trimLengthText = (TextView) findViewById(R.id.player_overlay_trim_length);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        ImageView imageView = (ImageView) findViewById(R.id.trim_left);
        imageView.setOnClickListener(this);
        imageView = (ImageView) findViewById(R.id.trim_right);
        imageView.setOnClickListener(this);
        // The four repeating buttons move a trim handle by 100 ms per click or repeat, through
        // both onClick and onRepeat.
        RepeatingImageButton repeatingImageButton = (RepeatingImageButton) findViewById(R.id.btn_rpt_left_min);
        repeatingImageButton.setOnClickListener(this);
        repeatingImageButton.repeatListener = this;
        repeatingImageButton.repeatInterval = repeatInterval;
        repeatingImageButton = (RepeatingImageButton) findViewById(R.id.btn_rpt_left_max);
        repeatingImageButton.setOnClickListener(this);
        repeatingImageButton.repeatListener = this;
        repeatingImageButton.repeatInterval = repeatInterval;
        repeatingImageButton = (RepeatingImageButton) findViewById(R.id.btn_rpt_rght_min);
        repeatingImageButton.setOnClickListener(this);
        repeatingImageButton.repeatListener = this;
        repeatingImageButton.repeatInterval = repeatInterval;
        repeatingImageButton = (RepeatingImageButton) findViewById(R.id.btn_rpt_rght_max);
        repeatingImageButton.setOnClickListener(this);
        repeatingImageButton.repeatListener = this;
        repeatingImageButton.repeatInterval = repeatInterval;
        playButton = (ImageView) findViewById(R.id.player_overlay_play);
        playButton.setOnClickListener(this);
        zoomInButton = (ImageView) findViewById(R.id.button_zoom_in);
        zoomInButton.setOnClickListener(this);
        zoomOutButton = (ImageView) findViewById(R.id.button_zoom_out);
        zoomOutButton.setOnClickListener(this);
        // Both zoom buttons start greyed out; refreshTrimUi enables them once the range or the
        // stack allows it.
        zoomInButton.setEnabled(false);
        zoomInButton.setColorFilter(Color.GRAY);
        zoomOutButton.setEnabled(false);
        zoomOutButton.setColorFilter(Color.GRAY);
        zoomText = (TextView) findViewById(R.id.txt_zoom_indicator);
        actionButton = (Button) findViewById(R.id.btn_xtrct);
        actionButton.setOnClickListener(this);
        videoInfoText = (TextView) findViewById(R.id.video_info_txt);
        progressText = (TextView) findViewById(R.id.progress_txt);
        preset = presetNames[4];
        segments = new ArrayList<TrimSegment>();
        timelineView = findViewById(R.id.video_timeline);
        final VideoTimelineViewZoom timeline = timelineView;
        // Timeline callbacks give positions as fractions of the shown window: zoomStartMs +
        // zoomSpanMs * f when zoomed, or durationMs * f otherwise.
        timeline.listener = new VideoTimelineViewZoom.TimelineListener() {

            @Override
            public void onPositionChanged(float f) {
                if (zoomed) {
                    // Example: a window starting at 10000 with span 4000 and f = 0.25 gives 11000.
                    long newPos = zoomStartMs + (long) (zoomSpanMs * f);
                    // lastPosition is a float compared to a long, so a seek is requested only when
                    // the mapped position changes.
                    if (lastPosition != newPos) {

                        seekThrottled(ActivityVideoCompressJVC.this, newPos);
                        lastPosition = newPos;

                    }
                    // The playhead fraction and label are set on the view directly, then redrawn.
                    timelineView.positionFraction = f;
                    timelineView.startText = formatTimecode(newPos);
                    timelineView.invalidate();
                } else {
                    long newPos = (long) (durationMs * f);
                    if (lastPosition != newPos) {
                        seekThrottled(ActivityVideoCompressJVC.this, newPos);
                        lastPosition = newPos;
                    }

                    timelineView.positionFraction = f;
                    timelineView.startText = formatTimecode(newPos);
                    timelineView.invalidate();
                }
            }

            @Override
            public void onStartChanged(float f) {
                if (zoomed) {
                    // The start handle is stored as absolute source time, seeked to for preview,
                    // and the length label and zoom buttons are refreshed.
                    trimStartMs = zoomStartMs + (long) (zoomSpanMs * f);
                    seekThrottled(ActivityVideoCompressJVC.this, trimStartMs);
                    startText.setText(formatTimecode(trimStartMs));
                    refreshTrimUi();

                } else {
                    // Unzoomed, f is scaled by durationMs and zoomStartMs, the start of the shown
                    // window, is added.
                    trimStartMs = zoomStartMs + (long) (durationMs * f);
                    seekThrottled(ActivityVideoCompressJVC.this, trimStartMs);
                    startText.setText(formatTimecode(trimStartMs));
                    refreshTrimUi();
                }
                dirty = true;
            }

            @Override
            public void onEndChanged(float f) {
                if (zoomed) {
                    trimEndMs = zoomStartMs + (long) (zoomSpanMs * f);
                    seekThrottled(ActivityVideoCompressJVC.this, trimEndMs);
                    endText.setText(formatTimecode(trimEndMs));
                    refreshTrimUi();
                } else {
                    trimEndMs = (long) (durationMs * f);
                    seekThrottled(ActivityVideoCompressJVC.this, trimEndMs);
                    endText.setText(formatTimecode(trimEndMs));
                    refreshTrimUi();
                }
                dirty = true;
            }

            // Playback pauses for any drag type except 2.
            @Override
            public void onDragStart(int i) {
                videoView.isPlaying();
                Object sync = VideoTimelineViewZoom.LOCK;
                if (i != 2) {
                    pausePlayback();
                }
            }

            // At drag end the final position is seeked. When unzoomed it goes directly through
            // seekTo, bypassing the throttle, so the last drag position is not dropped.
            // lastSeekTime is then reset so the next throttled seek waits a full interval.
            @Override
            public void onDragEnd(int i, float f) {
                long seekTo = (long) (durationMs * f);
                if (playerReady) {
                    if (zoomed) {
                        seekTo = zoomStartMs + (long) (zoomSpanMs * f);
                        if (lastPosition != seekTo) {
                            seekThrottled(ActivityVideoCompressJVC.this, seekTo);
                            lastPosition = seekTo;
                        }
                    } else {
                        seekTo(seekTo);
                        lastSeekTime = System.currentTimeMillis();
                    }
                }
            }

        };

        compressionRadioGroup = (RadioGroup) findViewById(R.id.compression_radio);
        sizePercentRadio = (RadioButton) findViewById(R.id.compress_size_percent);
        sizeMbRadio = (RadioButton) findViewById(R.id.compress_size_mb);
        sizeBitrateRadio = (RadioButton) findViewById(R.id.compress_size_bitrate);
        resolutionCustomRadio = (RadioButton) findViewById(R.id.compress_resolution_custom);
        qualityRadio = (RadioButton) findViewById(R.id.compress_quality);
        resolutionPresetRadio = (RadioButton) findViewById(R.id.compress_resolution_preset);
        fpsRadio = (RadioButton) findViewById(R.id.compress_fps);
        percentSeekBar = (SeekBar) findViewById(R.id.target_percent_seekBar);
        percentEdit = (TextView) findViewById(R.id.target_percent_edittxt);
        outputSizeText = (TextView) findViewById(R.id.output_size_txt);
        // The first output estimate shown is half the input size.
        fileSize = new File(inputPath).length();
        outputSizeText.setText(formatFileSize((long) (fileSize * 0.5)));
        customBitrateEdit = (EditText) findViewById(R.id.customBitrate);
        customBitrateBufferEdit = (EditText) findViewById(R.id.customBitrateBuffer);
        targetMbText = (TextView) findViewById(R.id.target_mb_text);
        crfSpinner = (Spinner) findViewById(R.id.crf_spinner);
        crfSpeedSpinner = (Spinner) findViewById(R.id.crf_speed_spinner);
        resolutionSpinner = (Spinner) findViewById(R.id.resolution_spinner);
        keepAspectCheck = (CheckBox) findViewById(R.id.keep_aspect_ratio_chkbx);
        customWidthEdit = (EditText) findViewById(R.id.custom_res_width);
        customHeightEdit = (EditText) findViewById(R.id.custom_res_height);
        fpsSpinner = (Spinner) findViewById(R.id.fps_spinner);
        Spinner spinner = resolutionSpinner;
        // Defaults in case metadata cannot be read or parsed; on failure they are kept.
        frameWidth = 1920;
        frameHeight = 1080;
        FFmpegMeta m = null;
        try {
            m = new FFmpegMeta();
            m.setDataSource(inputPath);
            m.extractMeta("duration");
            frameWidth = Integer.parseInt(m.extractMeta("video_width"));
            frameHeight = Integer.parseInt(m.extractMeta("video_height"));
        } catch (Exception e2) {
            e2.printStackTrace();
        } finally {
            if (m != null) {
                m.release();
            }
        }
        // Width over height: above 1 builds a landscape list with fixed widths, below 1 a portrait
        // list with fixed heights, and 1 a square list.
        final float ratio = (float) frameWidth / (float) frameHeight;
        ArrayList<String> resolutionList = null;
        // The other side is the fixed size divided by the ratio. Example: 1920x1080 gives ratio
        // 1.778, so 1280 gives 720 and 854 gives 480 after truncation.
        if (ratio > 1) {
            // landscape
            String width8k = "" + 7680 + "x" + (int) (7680 / ratio);
            String width4k = "" + 3840 + "x" + (int) (3840 / ratio);
            String width1080 = "" + 1920 + "x" + (int) (1920 / ratio);
            String width720hd = "" + 1280 + "x" + (int) (1280 / ratio);
            String width540 = "" + 960 + "x" + (int) (960 / ratio);
            String width480p = "" + 854 + "x" + (int) (854 / ratio);
            String width360 = "" + 640 + "x" + (int) (640 / ratio);
            String width240 = "" + 426 + "x" + (int) (426 / ratio);
            String width144 = "" + 256 + "x" + (int) (256 / ratio);
            resolutionList = new ArrayList<String>();
            resolutionList.add(width8k);
            resolutionList.add(width4k);
            resolutionList.add(width1080);
            resolutionList.add(width720hd);
            resolutionList.add(width540);
            resolutionList.add(width480p);
            resolutionList.add(width360);
            resolutionList.add(width240);
            resolutionList.add(width144);

        } else if (ratio < 1) {
            // portrait
            String height8k = "" + (int) (7680 * ratio) + "x" + 7680;
            String height4k = "" + (int) (3840 * ratio) + "x" + 3840;
            String height1080 = "" + (int) (1920 * ratio) + "x" + 1920;
            String height720 = "" + (int) (1280 * ratio) + "x" + 1280;
            String height540 = "" + (int) (960 * ratio) + "x" + 960;
            String height480 = "" + (int) (854 * ratio) + "x" + 854;
            String height360 = "" + (int) (640 * ratio) + "x" + 640;
            String height240 = "" + (int) (426 * ratio) + "x" + 426;
            String height144 = "" + (int) (256 * ratio) + "x" + 256;
            resolutionList = new ArrayList<String>();
            resolutionList.add(height8k);
            resolutionList.add(height4k);
            resolutionList.add(height1080);
            resolutionList.add(height720);
            resolutionList.add(height540);
            resolutionList.add(height480);
            resolutionList.add(height360);
            resolutionList.add(height240);
            resolutionList.add(height144);
        } else if (ratio == 1) {
            resolutionList = new ArrayList<String>();
            resolutionList.add("4320x4320");
            resolutionList.add("2160x2160");
            resolutionList.add("1080x1080");
            resolutionList.add("720x720");
            resolutionList.add("560x560");
            resolutionList.add("480x480");
            resolutionList.add("360x360");
            resolutionList.add("240x240");
            resolutionList.add("144x144");
        }
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, resolutionList);
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinner.setAdapter(arrayAdapter);
        // Index 3 is the 1280 entry in every list: 1280 wide, 1280 tall, or 720x720.
        resolutionSpinner.setSelection(3);
        // MinMaxInputFilter keeps typed values in these ranges, so the later parseInt calls see
        // numbers within bounds.
        percentEdit.setFilters(new InputFilter[]{new MinMaxInputFilter("1", "100")});
        targetMbText.setFilters(new InputFilter[]{new MinMaxInputFilter("1", "99999999")});
        customBitrateEdit.setFilters(new InputFilter[]{new MinMaxInputFilter("1", "280000")});
        customBitrateBufferEdit.setFilters(new InputFilter[]{new MinMaxInputFilter("1", "280000")});
        customWidthEdit.setFilters(new InputFilter[]{new MinMaxInputFilter("1", "7680")});
        customHeightEdit.setFilters(new InputFilter[]{new MinMaxInputFilter("1", "7680")});
        // The custom size starts at 640x360, with the source size shown as hints.
        customWidthEdit.setText("640");
        customHeightEdit.setText("360");
        customWidthEdit.setHint("" + frameWidth);
        customHeightEdit.setHint("" + frameHeight);
        //set on foucus listeners for edit texts
        percentEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    sizePercentRadio.setChecked(true);
                }
            }
        });
        targetMbText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    sizeMbRadio.setChecked(true);
                }
            }
        });
        customBitrateEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    sizeBitrateRadio.setChecked(true);
                }
            }
        });
        customBitrateBufferEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    sizeBitrateRadio.setChecked(true);
                }
            }
        });
        // Gaining focus swaps watchers, so only the field being typed into drives the other one.
        customWidthEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    resolutionCustomRadio.setChecked(true);
                    customHeightEdit.removeTextChangedListener(heightWatcher);
                    customWidthEdit.addTextChangedListener(widthWatcher);
                }
            }
        });
        customHeightEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    resolutionCustomRadio.setChecked(true);
                    customWidthEdit.removeTextChangedListener(widthWatcher);
                    customHeightEdit.addTextChangedListener(heightWatcher);
                }
            }
        });

        // Dragging the bar writes the value into the percent field; that field's watcher then
        // moves the bar and updates the estimate.
        percentSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                percentEdit.setText("" + i);
                sizePercentRadio.setChecked(true);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        percentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                sizePercentRadio.setChecked(true);
                // Text is parsed only from two characters on, so a single digit does not move the
                // bar or the estimate. Example: "50" with a 10,485,760-byte file sets the bar to
                // 50 and shows "5.0 MB".
                if (charSequence.toString().length() > 1) {
                    int progress = Integer.parseInt(charSequence.toString());
                    percentSeekBar.setProgress(progress);
                    outputSizeText.setText(formatFileSize(fileSize * progress / 100));
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // add on item selected listeners to the spinners
        crfSpeedSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                qualityRadio.setChecked(true);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        crfSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                qualityRadio.setChecked(true);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        resolutionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                resolutionPresetRadio.setChecked(true);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // Default frame-rate entry, set before the listener is attached.
        fpsSpinner.setSelection(4);
        fpsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                fpsRadio.setChecked(true);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // The player view is made in code and fills the crop view's surface frame, replacing
        // whatever the frame held before.
        videoView = new ABVideoView_xtract(this);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;
        videoView.setLayoutParams(params);
        // place the player inside the crop view's surface frame
        FrameLayout surfaceFrame = (FrameLayout) videoCropView.findViewById(R.id.player_surface_frame);
        surfaceFrame.removeAllViews();
        surfaceFrame.addView(videoView);
        CropView cropView = videoCropView.cropView;
        // If the crop overlay was already laid out, its rectangle is laid out again now that the
        // frame content changed.
        if (cropView.laidOut) {
            cropView.layoutCrop(cropView.cropRect);
            cropView.invalidate();
        }
        // Registers this activity so that h marks the player ready.
        videoView.preparedListener = this;
        // Loads the video now if permissions are held; otherwise they are requested and the
        // annotated method runs again once they are granted.
        SDandRecPermissionReq();
        try {
            // A translucent status bar plus content padding from the tint insets keeps the toolbar
            // clear of the system bars.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            tintManager = new SystemBarTintManager(this);
            tintManager.setStatusBarTintEnabled(true);
            tintManager.setNavigationBarTintEnabled(true);

            SystemBarTintManager.SystemBarConfig config = tintManager.getConfig();
            findViewById(android.R.id.content).setPadding(0, config.getPixelInsetTop(false), config.getPixelInsetRight(), config.getPixelInsetBottom());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The action bar uses the saved primary color, and the status bar tint is that color
        // darkened by a factor of 0.2.
        int primary = prefs.getInt(getString(R.string.key_primarycolor), getResources().getColor(R.color.colortheme));
        ColorDrawable colorDrawable = new ColorDrawable(primary);
        getSupportActionBar().setBackgroundDrawable(colorDrawable);
        getSupportActionBar().setElevation(0);
        if (tintManager != null) {
            final double TINT_FACTOR = 0.2;
            tintManager.setTintColor(AppUtils.darkenColor(primary, TINT_FACTOR));
        }
        activityHelper.loadInterstitialAd();
        // With keep-aspect on, the height follows the typed width as width / (frameWidth /
        // frameHeight). Example: for a 1920x1080 source, 1280 gives 720. Text that does not parse
        // is ignored.
        widthWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                resolutionCustomRadio.setChecked(true);
                if (keepAspectCheck.isChecked()) {
                    try {
                        if (charSequence.toString().length() > 0) {
                            int width = Integer.parseInt(charSequence.toString());
                            float aspectRatio = (float) frameWidth / (float) frameHeight;
                            int height = (int) (width / aspectRatio);
                            customHeightEdit.setText("" + height);
                        }

                    } catch (NumberFormatException e) {
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        };
        // Mirror of widthWatcher: the width follows as height times the ratio. Example: for a
        // 1920x1080 source, 720 gives 1280.
        heightWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                resolutionCustomRadio.setChecked(true);
                if (keepAspectCheck.isChecked()) {
                    try {
                        if (charSequence.toString().length() > 0) {
                            int height = Integer.parseInt(charSequence.toString());
                            float aspectRatio = (float) frameWidth / (float) frameHeight;
                            int width = (int) (height * aspectRatio);
                            customWidthEdit.setText("" + width);
                        }
                    } catch (NumberFormatException e) {
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        };
        // Source bitrate in kbit/s is bytes * 8 / whole seconds / 1000. Example: 10,000,000 bytes
        // over 80,000 ms gives 1000 Kbps. When durationMs is under 1000 the divisor is 0, the
        // ArithmeticException is caught, and 0 is shown.
        fileSize = new File(inputPath).length();
        String sizeText = formatFileSize(fileSize);
        long bitrate_bps = fileSize * 8;
        long bitrate_kbps = 0;
        try {
            bitrate_kbps = bitrate_bps / (int) (durationMs / 1000) / 1000;
        } catch (Exception e) {

        }
        String sourceVideoInfo = sizeText + " | " + frameWidth + "x" + frameHeight + " | " + bitrate_kbps + " Kbps | " + frameRateText + " fps";
        videoInfoText.setText(sourceVideoInfo);
        smallRadio = (RadioButton) findViewById(R.id.compress_small);
        // Checked after a 1000 ms delay, so the small preset ends up as the selected mode even if
        // a spinner or field listener checked another radio during setup.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                smallRadio.setChecked(true);

            }
        }, 1000);
        ScrollView scrollView = (ScrollView) findViewById(R.id.main_scroll_view);

    }

    /**
     * Loads the video and a native ad when permissions are held, otherwise requests them. The
     * annotation runs this again after the grant for request code 123.
     */
    @AfterPermissionGranted(123)
    private void SDandRecPermissionReq() {
        if (checkPermissions()) {
            try {
                loadVideo(inputPath);
                activityHelper.loadNativeAd(false, true, true, null);
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            requestAppPermissions();
        }
    }

    /**
     * Starts loading a source: clears playerReady, gives the path to the player, and reads
     * duration, frame rate, size and rotation from metadata. Nothing is done for a null path or a
     * missing view. If reading fails partway, the values read before the failure are kept and the
     * rest stay at their defaults.
     */
    public final void loadVideo(String originUri) {
        if (videoView == null)
            return;
        if (originUri == null)
            return;
        initialized = true;
        playerReady = false;
        videoView.setVideoPath(originUri);
        String duration = "0";
        int rotation = 0;
        FFmpegMeta m = null;
        try {
            m = new FFmpegMeta();
            m.setDataSource(originUri);
            duration = m.extractMeta("duration");
            frameRateText = m.extractMeta("framerate");
            m.extractMeta("bitrate");
            m.extractMeta("filesize");
            frameWidth = Integer.parseInt(m.extractMeta("video_width"));
            frameHeight = Integer.parseInt(m.extractMeta("video_height"));
            // When the metadata has no usable rotate entry, parseInt throws and rotation stays 0.
            rotation = Integer.parseInt(m.extractMeta("rotate"));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (m != null) {
                m.release();
            }
        }

        // The crop view keeps the raw size and rotation; startExtraction uses them to map overlay
        // edges to source pixels.
        videoCropView.videoWidth = frameWidth;
        videoCropView.videoHeight = frameHeight;
        videoCropView.rotation = rotation;
        durationMs = Long.parseLong(duration);
        // A metadata duration below 1 ms is replaced by VideoFileUtils.probeDuration.
        if (durationMs < 1)
            durationMs = (long) VideoFileUtils.probeDuration(originUri);

        // The timeline starts on the full source, offset by the current trim start.
        timelineView.setSource(originUri, 0, 1f, durationMs, trimStartMs);
        // Base zoom level; refreshTrimUi disables zoom-out at size 1, so this entry is not popped.
        TrimSegment segment = new TrimSegment(trimStartMs, durationMs, durationMs);
        segments.add(segment);
        trimLengthText.setText(formatTimecode(durationMs));
        trimEndMs = durationMs;
        endText.setText(formatTimecode(trimEndMs));
    }

    /**
     * Last position requested from the timeline during a drag, kept to skip repeated seeks to the
     * same spot.
     */
    public float lastPosition = 0L;

    /**
     * Pausing also stops the message 2 polling loop, which the 58 refresh restarts when playback
     * resumes.
     */
    public final void pausePlayback() {
        if (videoView.mediaPlayer != null) {
            videoView.pause();
            handler.removeMessages(2);
        }
    }

    /**
     * Shows the range length and updates the zoom controls. Zoom-in is enabled only when the range
     * is shorter than the timeline's current window. Example: a 60000 ms window with range
     * 10000-25000 has length 15000, so zoom-in is enabled. Zoom-out needs more than one segment,
     * and dropping back to the base level clears zoomed.
     */
    public final void refreshTrimUi() {
        long duration = trimEndMs - trimStartMs;
        trimLengthText.setText(formatTimecode(duration));
        if (duration < timelineView.duration) {
            zoomInButton.setEnabled(true);
            zoomInButton.setColorFilter(Color.WHITE);
        } else {
            zoomInButton.setEnabled(false);
            zoomInButton.setColorFilter(Color.GRAY);
        }
        if (segments != null) {
            if (segments.size() > 1) {
                zoomOutButton.setEnabled(true);
                zoomOutButton.setColorFilter(Color.WHITE);
            } else {
                zoomOutButton.setEnabled(false);
                zoomOutButton.setColorFilter(Color.GRAY);
                zoomed = false;

            }
            zoomText.setText(segments.size() + "x");
        }
    }

    /**
     * Held repeating buttons step the handles through the same methods as a single click.
     */
    @Override
    public void onRepeat(View view, long l, int i) {
        switch (view.getId()) {
            case R.id.btn_rpt_left_min:
                stepStartBack();
                break;
            case R.id.btn_rpt_left_max:
                stepStartForward();
                break;
            case R.id.btn_rpt_rght_min:
                stepEndBack();
                break;
            case R.id.btn_rpt_rght_max:
                stepEndForward();
                break;
        }
    }

    @Override
    public void onClick(View view) {
        boolean operationForbidden = false;
        switch (view.getId()) {
            // Jumps 10 s back or forward from the player position, then applies the range check at
            // once.
            case R.id.rew_imgbtn:
                seekBy(-10000L);
                checkPlaybackPosition();
                break;

            case R.id.ffwd_imgbtn:
                seekBy(10000L);
                checkPlaybackPosition();
                break;
            case R.id.crop_button:
                showCropMenu(view);
                break;
            case R.id.player_overlay_play:
                if (videoView.mediaPlayer == null) {
                    return;
                }
                if (videoView.isPlaying()) {
                    pausePlayback();
                } else {
                    if (videoView.mediaPlayer != null) {
                        // When zoomed, playback starts and then jumps to the trim start, so play
                        // begins from the left handle.
                        if (zoomed) {
                            videoView.start();
                            seekTo(trimStartMs);
                        } else {
                            videoView.start();
                        }
                    }
                }
                break;
            case R.id.btn_rpt_left_min:
                stepStartBack();
                break;
            case R.id.btn_rpt_left_max:
                stepStartForward();
                break;
            case R.id.btn_rpt_rght_min:
                stepEndBack();
                break;
            case R.id.btn_rpt_rght_max:
                stepEndForward();
                break;
            // Zooms the timeline to the current trim range: the span becomes the window length,
            // trimStartMs the offset, and the segment is pushed. Example: range 10000-25000 gives
            // a window of 15000 ms at offset 10000, where fraction 0.5 is 17500. Any exception
            // ends the zoom silently.
            case R.id.button_zoom_in:
                try {
                    dirty = true;
                    zoomSpanMs = trimEndMs - trimStartMs;
                    if (timelineView == null)
                        return;
                    timelineView.setSource(inputPath, 0, 1f, zoomSpanMs, trimStartMs);
                    TrimSegment segment = new TrimSegment(trimStartMs, trimEndMs, zoomSpanMs);
                    segments.add(segment);
                    seekTo(trimStartMs);
                    zoomStartMs = trimStartMs;
                    zoomed = true;
                    timelineView.setPositionAndLabel(0, formatTimecode(zoomStartMs));
                    refreshTrimUi();
                } catch (Exception e) {
                }
                break;
            // Restores the previous window: it is read from the second-to-last segment, the top
            // segment is popped, and the handles are placed at the current range's fractions in
            // that window. Example: window start 0, span 60000, range 15000-30000 gives 0.25 and
            // 0.5. With fewer than two segments the get throws and is only logged.
            case R.id.button_zoom_out:
                try {
                    dirty = true;
                    zoomBackupA = trimStartMs;
                    zoomBackupB = trimEndMs;
                    if (segments != null) {
                        TrimSegment segment = segments.get(segments.size() - 2);
                        zoomBackupEnd = segment.end;
                        zoomBackupStart = segment.start;
                        zoomBackupSpan = segment.span;
                    }
                    if (timelineView != null) {
                        timelineView.setSource(inputPath, 0, 1f, zoomBackupSpan, zoomBackupStart);
                    }
                    zoomStartMs = zoomBackupStart;
                    zoomSpanMs = zoomBackupSpan;
                    seekTo(zoomBackupA);
                    timelineView.setPositionAndLabel(0, formatTimecode(zoomStartMs));
                    segments.remove(segments.size() - 1);
                    float span = zoomBackupSpan;
                    float leftmostPos = (zoomBackupA - zoomBackupStart) / span;
                    float rightmostPos = (zoomBackupB - zoomBackupStart) / span;
                    timelineView.setStartFraction(leftmostPos);
                    timelineView.setEndFraction(rightmostPos);
                    timelineView.setPositionAndLabel(leftmostPos, formatTimecode(zoomBackupA));
                    refreshTrimUi();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.btn_xtrct:
                // Ranges of 1000 ms or less are rejected before any mode check.
                if (trimEndMs - trimStartMs <= 1000) {
                    Toast.makeText(this, R.string.filesmal, Toast.LENGTH_SHORT).show();
                    operationForbidden = true;
                } else {
                    switch (compressionRadioGroup.getCheckedRadioButtonId()) {
                        case R.id.compress_resolution_custom:
                            String widthText = customWidthEdit.getText().toString();
                            String heightText = customHeightEdit.getText().toString();
                            // Both custom dimensions must be present; the input filters already
                            // limit them to 1-7680.
                            if (widthText.length() >= 1 && heightText.length() >= 1) {
                                break;
                            } else {
                                Toast.makeText(this, getString(R.string.specify_w_h), Toast.LENGTH_SHORT).show();
                                operationForbidden = true;
                                break;
                            }
                        case R.id.compress_size_mb:
                            if (targetMbText.getText().toString().length() > 0) {
                                int t = Integer.parseInt(targetMbText.getText().toString());
                                if (t < 1) {
                                    Toast.makeText(this, getString(R.string.mb_warning) + " 1", Toast.LENGTH_SHORT).show();
                                    operationForbidden = true;
                                }
                            } else {
                                Toast.makeText(this, getString(R.string.mb_warning) + " 1", Toast.LENGTH_SHORT).show();
                                operationForbidden = true;
                            }
                            break;
                        case R.id.compress_size_percent:
                            if (percentEdit.getText().toString().length() > 0) {
                                int p = Integer.parseInt(percentEdit.getText().toString());
                                if (p < 1) {
                                    Toast.makeText(this, getString(R.string.percent_warning) + " 1", Toast.LENGTH_SHORT).show();
                                    operationForbidden = true;
                                }
                            } else {
                                Toast.makeText(this, getString(R.string.percent_warning) + " 1", Toast.LENGTH_SHORT).show();
                                operationForbidden = true;
                            }
                            break;
                        // Bitrate mode needs both values to parse and be at least 250; they are
                        // later sent with a "k" suffix. Text that does not parse counts as 0 and
                        // is rejected.
                        case R.id.compress_size_bitrate:
                            int bitrate;
                            int bufferrate;
                            try {
                                bitrate = Integer.parseInt(customBitrateEdit.getText().toString());
                                bufferrate = Integer.parseInt(customBitrateBufferEdit.getText().toString());
                            } catch (NumberFormatException e) {
                                bitrate = 0;
                                bufferrate = 0;
                            }
                            if (bitrate < 250 || bufferrate < 250) {
                                Toast.makeText(this, getString(R.string.bit_rate_warning) + " 250", Toast.LENGTH_SHORT).show();
                                operationForbidden = true;
                            }
                            break;
                    }
                }
                // A job is started only when every check for the selected mode passed, and the
                // interstitial is shown after it.
                if (!operationForbidden) {
                    startExtraction();
                    try {
                        if (!isFinishing()) {
                            activityHelper.showInterstitialAd();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;

            // Sets the start to the current player position. Zoomed, the handle takes the playhead
            // fraction, because fractions are relative to the window; unzoomed, it is position /
            // durationMs, so 15000 of 60000 gives 0.25.
            case R.id.trim_left:
                if (zoomed) {
                    final long now = videoView.getCurrentPosition();
                    if (now >= 0) {
                        trimStartMs = now;
                        startText.setText(formatTimecode(now));
                        timelineView.setStartFraction(timelineView.positionFraction);
                        refreshTrimUi();
                    }
                    pausePlayback();
                } else {
                    final long now = videoView.getCurrentPosition();
                    if (now >= 0) {
                        trimStartMs = now;
                        startText.setText(formatTimecode(now));
                        timelineView.setStartFraction(trimStartMs / (float) durationMs);
                        refreshTrimUi();
                    }
                    pausePlayback();
                }
                dirty = true;
                break;
            case R.id.trim_right:
                if (zoomed) {
                    final long now = videoView.getCurrentPosition();
                    // The end is taken only when it lies after the start and within the source
                    // length; otherwise only the pause happens.
                    if (now > trimStartMs && now <= durationMs) {
                        trimEndMs = now;
                        endText.setText(formatTimecode(now));
                        timelineView.setEndFraction(timelineView.positionFraction);
                        refreshTrimUi();
                    }
                    pausePlayback();
                } else {
                    final long now = videoView.getCurrentPosition();
                    if (now > trimStartMs && now <= durationMs) {
                        trimEndMs = now;
                        endText.setText(formatTimecode(now));
                        timelineView.setEndFraction(trimEndMs / (float) durationMs);
                        refreshTrimUi();
                    }
                    pausePlayback();
                }
                dirty = true;
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // The native ad is loaded again after rotation or other configuration changes.
        activityHelper.loadNativeAd(false, true, true, null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_vid_cutter, menu);
        return true;
    }

    /**
     * The listener is detached before unbinding so that no progress callback reaches the destroyed
     * views. After that the timeline is released, pending handler work is cancelled, and the
     * player is stopped and released before the native profile ends.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            if (cmdService != null) {
                cmdService.setListener(null);
            }
            if (serviceToken != null) {
                ServiceUtils.unbindFromService(serviceToken);
            }
            if (timelineView != null) {
                timelineView.releaseResources();
            }
            handler.removeCallbacksAndMessages(null);
            try {
                if (videoView != null) {
                    videoView.stopPlayback();
                    videoView.release(true);
                    abMediaPlayer.native_profileEnd();

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Back first hides the soft keyboard when a focused view and an active input method exist.
     * Only when nothing was hidden does it go through confirmExit and consume the key.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            boolean isKeyboardOpened = false;

            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

            if (inputManager.isActive()) {
                if (getCurrentFocus() != null) {
                    inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                    isKeyboardOpened = true;
                }
            }

            if (!isKeyboardOpened) {
                confirmExit();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Handles EventBus strings. "ffmpeg_excte" shows the results dialog for the compressor folder,
     * resets the progress UI, clears dirty and posts "filedel". "com.android.vid.playstate"
     * schedules a debounced icon refresh.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(String eventt) {
        if (isFinishing()) {
            return;
        }
        if (eventt != null) {
            if (eventt.equals("ffmpeg_excte")) {

                if (actionButton != null) {
                    try {
                        FragmentManager supportfragmentManager = getSupportFragmentManager();
                        ClipResultFragment newFragment = ClipResultFragment.newInstance(StoragePaths.compressorDir);
                        newFragment.show(supportfragmentManager, "playlistfrag");
                    } catch (final Exception e) {
                        e.printStackTrace();
                    }
                    dirty = false;
                    progressBar.setVisibility(View.INVISIBLE);
                    actionButton.setText(getString(R.string.save));
                    progressText.setVisibility(View.GONE);
                    EventBus.getDefault().post("filedel");
                }
            } else if (eventt.equals("com.android.vid.playstate")) {
                if (handler != null) {
                    handler.removeMessages(58);
                    handler.sendMessageDelayed(handler.obtainMessage(58), 300);
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            // The output item lists finished files in the compressor folder; home goes through the
            // same exit confirmation as the back key.
            case R.id.action_output: {
                try {
                    FragmentManager supportfragmentmanager = getSupportFragmentManager();
                    ClipResultFragment newfragment = ClipResultFragment.newInstance(StoragePaths.compressorDir);
                    newfragment.show(supportfragmentmanager, "playlistfrag");
                } catch (final Exception e) {
                    e.printStackTrace();
                }
                break;
            }
            case android.R.id.home:
                confirmExit();
                return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The first save only binds the service. Here the service is stored, a progress listener that
     * updates the button and label on the UI thread is registered, and startExtraction is called
     * again, this time with cmdService set.
     */
    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        try {
            cmdService = ((CmdService.LocalBinder) iBinder).getService();
            cmdService.setListener(new CmdService.EventListener() {
                @Override
                public void onProgress(final int percent) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (actionButton != null) {
                                actionButton.setText(getString(R.string.progres) + "(" + percent + "%)");
                            }
                            if (progressText != null) {
                                progressText.setVisibility(View.VISIBLE);
                                progressText.setText(getString(R.string.progres) + "(" + percent + "%)");
                            }
                        }
                    });
                }
            });
            startExtraction();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        // Clearing the reference makes the next startExtraction bind again.
        cmdService = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (videoView != null) {
            // The player surface is resumed when needed and then paused, so returning to the
            // screen does not start playback, and the icon refresh is scheduled.
            if (videoView.needsResume) {
                videoView.resume();
            }
            videoView.pause();
        }
        if (handler != null) {
            handler.removeMessages(58);
            handler.sendMessageDelayed(handler.obtainMessage(58), 300);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        pausePlayback();
    }

    /**
     * Starts a compression job through CmdService. Without a service it binds, and
     * onServiceConnected calls back in. If a job is already running it offers to stop that job
     * instead of starting another.
     */
    public final void startExtraction() {
        // Not loaded yet: the input path is taken from the service and loaded, and nothing is
        // encoded on this call.
        if (!initialized) {
            if (cmdService != null) {
                inputPath = cmdService.getInputFilePath();
                loadVideo(inputPath);
            }
            return;
        }
        pausePlayback();
        if (cmdService != null) {
            // The running-job flag is static on CmdService, so it is read independently of this
            // connection.
            if (CmdService.isServiceRunning) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.operation_progrs));
                builder.setPositiveButton(R.string.stop_operation, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (cmdService != null) {
                            cmdService.stop();
                        }
                    }
                });
                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();
                    }
                });
                builder.create().show();
            } else {
                outputPath = AppUtils.buildOutputPath(inputPath, StoragePaths.compressorDir, true);
                ArrayList<String> inputFilePaths = new ArrayList<String>();
                inputFilePaths.add(inputPath);
                trimStartText = formatTimecode(trimStartMs);
                trimEndText = formatTimecode(trimEndMs);
                formatTimecode(trimEndMs - trimStartMs);

                String muteCommand = checkbox_mute_unused.isChecked() ? "-an " : "";
                String executeCommand;
                // The crop command maps overlay edges from view pixels to source pixels, swapping
                // width and height for 90 and 270 degree rotation. Example: a 1000x562 view over
                // 1920x1080 with edges left 100, right 600, top 50, bottom 331 gives
                // crop=960:540:192:96.
                if (cropEnabled) {
                    float left = Edge.LEFT.value;
                    float top = Edge.TOP.value;
                    float right = Edge.RIGHT.value;
                    float bottom = Edge.BOTTOM.value;
                    Rect rect = new Rect();
                    int rotation = videoCropView.rotation;
                    int sourceWidth;
                    int sourceHeight;
                    // rotated sources have their width and height swapped
                    if (rotation != 90 && rotation != 270) {
                        sourceWidth = videoCropView.videoWidth;
                        sourceHeight = videoCropView.videoHeight;
                    } else {
                        sourceWidth = videoCropView.videoHeight;
                        sourceHeight = videoCropView.videoWidth;
                    }
                    rect.right = (int) ((right - left) * sourceWidth / videoCropView.getWidth());
                    rect.bottom = (int) ((bottom - top) * sourceHeight / videoCropView.getHeight());
                    rect.left = (int) (left / videoCropView.getWidth() * sourceWidth);
                    rect.top = (int) (top / videoCropView.getHeight() * sourceHeight);
                    // Locale.ENGLISH keeps the numbers in ASCII digits whatever the device locale.
                    String crop = String.format(Locale.ENGLISH, "crop=%d:%d:%d:%d", rect.right, rect.bottom, rect.left, rect.top);
                    // Fixed encoder arguments placed before and after the preset name are stored
                    // URL-encoded and decoded at runtime by AppUtils.decodeBase64Url.
                    String beforePreset = AppUtils.decodeBase64Url("IC1jOnYgbGlieDI2NCAtY3JmIDE4IC1wcmVzZXQg%0A");
                    String afterPreset = AppUtils.decodeBase64Url("IC14MjY0LXBhcmFtcyBvcGVuY2w9dHJ1ZQ%3D%3D%0A");
                    executeCommand = muteCommand + "-vf " + crop + " -ss " + trimStartText + " -to " + trimEndText + beforePreset + preset + afterPreset;
                } else {
                    // Source bitrate in bit/s is the file bits divided by whole seconds of
                    // duration. The player's duration is preferred when it is in playback state,
                    // and durationMs is used otherwise. Example: 10,000,000 bytes over 80 s gives
                    // 1,000,000.
                    long inputBits = fileSize * 8;
                    long playerDuration = videoView.isInPlaybackState() ? videoView.mediaPlayer.getDuration() : -1;
                    long sourceBitrate = inputBits / (int) ((playerDuration < 1 ? durationMs : playerDuration) / 1000);
                    switch (compressionRadioGroup.getCheckedRadioButtonId()) {
                        case R.id.compress_size_percent:
                            // Percent mode scales the source bitrate: 50 with 1,000,000 gives -b
                            // 500000.
                            executeCommand = "-b " + Long.parseLong(percentEdit.getText().toString()) * sourceBitrate / 100;
                            executeCommand += " -preset ultrafast";
                            break;
                        case R.id.compress_size_mb:
                            // Target-size mode scales the source bitrate by target bits over input
                            // bits. Example: 5 MB against a 10,485,760-byte file gives a factor of
                            // 0.5.
                            executeCommand = "-b " + (long) (sourceBitrate * (Float.parseFloat(targetMbText.getText().toString()) * 1024 * 1024 * 8f / inputBits));
                            executeCommand += " -preset ultrafast";
                            break;
                        case R.id.compress_size_bitrate:
                            // Bitrate mode keeps CRF 22 and caps the rate with the typed maximum
                            // and buffer in kbit/s.
                            executeCommand = "-crf 22 -maxrate " + customBitrateEdit.getText().toString() + "k -bufsize " + customBitrateBufferEdit.getText().toString() + "k -preset ultrafast";
                            break;
                        case R.id.compress_quality:
                            String speedPreset;
                            // Maps the speed spinner position to a preset name. Position 3, and
                            // any position with no case, falls to the default.
                            switch (crfSpeedSpinner.getSelectedItemPosition()) {
                                case 0:
                                    speedPreset = "ultrafast";
                                    break;
                                case 1:
                                    speedPreset = "superfast";
                                    break;
                                case 2:
                                    speedPreset = "veryfast";
                                    break;
                                case 4:
                                    speedPreset = "fast";
                                    break;
                                case 5:
                                    speedPreset = "medium";
                                    break;
                                case 6:
                                    speedPreset = "slow";
                                    break;
                                case 7:
                                    speedPreset = "slower";
                                    break;
                                case 8:
                                    speedPreset = "veryslow";
                                    break;
                                default:
                                    speedPreset = "faster";
                                    break;
                            }
                            executeCommand = "-crf " + crfSpinner.getSelectedItem().toString();
                            executeCommand += " -preset " + speedPreset;
                            break;
                        // The three fixed presets pair a fixed scale with a CRF value and a
                        // preset.
                        case R.id.compress_small:
                            executeCommand = "-vf scale=640:360 -crf 25 -preset faster";
                            break;
                        case R.id.compress_medium:
                            executeCommand = "-vf scale=1280:720 -crf 21 -preset fast";
                            break;
                        case R.id.compress_normal:
                            executeCommand = "-vf scale=1440:810 -crf 18 -preset medium";
                            break;
                        case R.id.compress_fps:
                            executeCommand = "-crf 28 -vf fps=" + fpsSpinner.getSelectedItem().toString() + " -preset ultrafast";
                            break;
                        case R.id.compress_resolution_preset:
                            // Entries are "WxH"; both sides are parsed after swapping x for ":"
                            // and made even. Example: "405x720" gives scale=406:720.
                            String selItem = resolutionSpinner.getSelectedItem().toString();
                            selItem = selItem.replace("x", ":");
                            int width = Integer.parseInt(selItem.substring(0, selItem.indexOf(":")));
                            int height = Integer.parseInt(selItem.substring(selItem.indexOf(":") + 1, selItem.length()));
                            executeCommand = "-vf scale=" + evenDimension(width) + ":" + evenDimension(height);
                            break;
                        case R.id.compress_resolution_custom:
                            String widthText = customWidthEdit.getText().toString();
                            String heightText = customHeightEdit.getText().toString();
                            executeCommand = "-vf scale=" + evenDimension(Integer.parseInt(widthText)) + ":" + evenDimension(Integer.parseInt(heightText));
                            break;
                        // With no recognised mode only the mute flag and the trim options are
                        // sent.
                        default:
                            executeCommand = "";
                            break;
                    }
                }

                String sst = " -ss ";
                String time = sst + trimStartText;
                String sto = " -to ";
                String endTime = sto + trimEndText;
                // The trim window goes last, with a trailing space.
                String trimOptions = time + endTime + " ";
                cmdService.processCmd(inputFilePaths, outputPath,
                        muteCommand + executeCommand + trimOptions,
                        (int) (trimEndMs - trimStartMs) / 1000);
                progressBar.setVisibility(View.VISIBLE);
            }
        } else {
            // Binding is asynchronous; onServiceConnected completes this request.
            serviceToken = ServiceUtils.bindToService(this, this);
        }
    }

    /**
     * Moves the start 100 ms later, only while more than 100 ms remains before the end. Example:
     * with start 1000 and end 1250, 1100 is accepted and 1200 is refused. The handle fraction is
     * taken against durationMs.
     */
    public final void stepStartForward() {
        long candidate = trimStartMs + 100;
        if (trimEndMs - candidate > 100) {
            trimStartMs = candidate;
            startText.setText(formatTimecode(candidate));
            timelineView.setStartFraction(trimStartMs / (float) durationMs);
            refreshTrimUi();
        }
        pausePlayback();
    }

    /**
     * Any menu choice turns cropping on and shows the overlay. The fixed shapes lock an aspect
     * ratio, and the custom entry frees it.
     */
    public void showCropMenu(View view) {
        PopupMenu popupMenu = new PopupMenu(this, view);
        popupMenu.getMenuInflater().inflate(R.menu.jvc_crop_menu, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // Choosing a shape turns the crop on: the overlay shows and the save crops.
                cropEnabled = true;
                videoCropView.setEnabled(true);
                switch (menuItem.getItemId()) {
                    case R.id.m_crop_169:
                        videoCropView.setFixedAspect(true);
                        videoCropView.setAspectRatio(16, 9);
                        break;
                    case R.id.m_crop_Landscape:
                        videoCropView.setFixedAspect(true);
                        videoCropView.setAspectRatio(16, 8);

                        break;
                    case R.id.m_crop_43:
                        videoCropView.setFixedAspect(true);
                        videoCropView.setAspectRatio(4, 3);

                        break;
                    case R.id.m_crop_916:
                        videoCropView.setFixedAspect(true);
                        videoCropView.setAspectRatio(9, 16);

                        break;
                    case R.id.m_crop_portrait:
                        videoCropView.setFixedAspect(true);
                        videoCropView.setAspectRatio(8, 16);

                        break;
                    case R.id.m_crop_squre:
                        videoCropView.setFixedAspect(true);
                        videoCropView.setAspectRatio(10, 10);

                        break;
                    case R.id.m_crop_custom:
                        videoCropView.setFixedAspect(false);
                        break;
                }

                return true;
            }

        });

        popupMenu.show();
    }

    /**
     * Moves the start 100 ms earlier, never below 0.
     */
    public final void stepStartBack() {
        long candidate = trimStartMs - 100;
        if (candidate >= 0) {
            trimStartMs = candidate;
            startText.setText(formatTimecode(candidate));
            timelineView.setStartFraction(trimStartMs / (float) durationMs);
            refreshTrimUi();
        }
        pausePlayback();
    }

    /**
     * Moves the end 100 ms later, never past durationMs.
     */
    public final void stepEndForward() {
        long candidate = trimEndMs + 100;
        if (candidate <= durationMs) {
            trimEndMs = candidate;
            endText.setText(formatTimecode(candidate));
            timelineView.setEndFraction(trimEndMs / (float) durationMs);
            refreshTrimUi();
        }
        pausePlayback();
    }

    /**
     * Moves the end 100 ms earlier, only while it stays after the start.
     */
    public final void stepEndBack() {
        long candidate = trimEndMs - 100;
        if (candidate > trimStartMs) {
            trimEndMs = candidate;
            endText.setText(formatTimecode(candidate));
            timelineView.setEndFraction(trimEndMs / (float) durationMs);
            refreshTrimUi();
        }
        pausePlayback();
    }

    /**
     * With a job running, "hide" only finishes the activity and "cancel task" stops the service
     * job. Otherwise, unsaved edits bring up a confirmation whose buttons are handled by the
     * compress listeners. dirty is cleared once that dialog is shown, so a second back exits
     * directly.
     */
    public final void confirmExit() {
        if (cmdService != null && CmdService.isServiceRunning) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.operation_progrs));
            builder.setPositiveButton(R.string.hide, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    finish();
                }
            });
            builder.setNegativeButton(R.string.cancel_task, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    if (cmdService != null) {
                        cmdService.stop();
                    }
                }
            });
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
            return;
        }
        if (dirty) {
            AlertDialog.Builder builder = null;
            builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.are_you_sure));
            builder.setMessage(getString(R.string.exit));
            builder.setPositiveButton(android.R.string.ok, new CompressFinishClickListener(this));
            builder.setNegativeButton(android.R.string.cancel, new CompressDismissListener(this));
            AlertDialog dialog = builder.create();
            dialog.show();
            dirty = false;
        } else {
            finish();
        }
    }

    /**
     * Makes a scale dimension even and at least 2: values below 2 become 2, and odd values are
     * rounded up. Example: 853 becomes 854, 1 becomes 2, and 720 stays 720.
     */
    public final int evenDimension(final int k1) {
        int temp = k1;
        if (k1 < 2) {
            temp = 2;
        } else if (k1 % 2 != 0) {
            temp += 1;
        }
        return temp;
    }
}
