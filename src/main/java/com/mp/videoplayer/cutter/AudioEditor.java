/*
 * Runs an audio cutting screen: it loads a file named by the launching intent, decodes it into a
 * waveform with draggable start and end markers, plays parts of it, and writes either the selected
 * range or the audio around it to a new file. Loading runs two threads, one preparing a
 * MediaPlayer and one decoding, and then finishOpeningSound sets a default selection on the main
 * thread. Selection, scroll and zoom state live in pixel fields that updateLayout pushes to the
 * waveform and marker views on each call. Saving goes either through the in-process TrimTask or
 * through a bound command service that is given an ffmpeg-style argument string, and completion
 * arrives as an event-bus string. Files that yield no decoded data, or a zero-width waveform, are
 * first converted by the service into a temporary file and then reloaded.
 */
package com.mp.videoplayer.cutter;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.admob.ads.CmdService;
import com.admob.ads.FFmpegMeta;
import com.admob.ads.ServiceUtils;
import com.mp.videoplayer.R;
import com.mp.videoplayer.activity.PermissionActivityWithEventBus;
import com.mp.videoplayer.widgets.RepeatingImageButton;

import app.core.lib.trim.AppSettings;
import app.trim.list.Decoder;
import app.core.lib.trim.EditNameDialog;
import app.core.lib.trim.NameDialog;
import app.video.core.dialog.AudioResultDialog;
import app.util.AppUtils;
import app.util.MediaUtils;
import app.util.StoragePaths;
import app.video.library.VideoFileUtils;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;

import org.apache.commons.io.FilenameUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import pub.devrel.easypermissions.AfterPermissionGranted;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import app.ui.common.AdsManager;

/**
 * The activity for the audio editor window.  Keeps track of
 * the waveform display, current horizontal offset, marker handles,
 * start / end text boxes, and handles all of the buttons and controls.
 */
public class AudioEditor extends PermissionActivityWithEventBus
                             implements MarkerGripView.MarkerListener,
                                        EditorGraph.EditorCallback,
                                        ServiceConnection,
                                        View.OnClickListener,
                                        RepeatingImageButton.RepeatListener {

    /**
     * Time of the last progress text update. The decode listener and the service listener both
     * read and write it, so progress text refreshes at most once per second.
     */
    public long lastUpdateTime;
    public String infoString = ""; // frequency and bit rate info of audio
    /**
     * When false, trim mode saves with TrimTask. When true, or in extract mode, saving goes
     * through the command service.
     */
    public boolean useFfmpeg = false; // Save through the command service instead of trimming directly
    /**
     * Returned by the decode progress listener on each callback and cleared in onDestroy. It also
     * decides whether the decode thread schedules finishOpeningSound or finishes the activity.
     */
    public boolean isLoading; // True if we are loading a sound file
    public boolean isDragging; // True if either marker is dragging

    public int volumePercent = 100;
    /**
     * Written into the command string right after the first fixed fragment, in both trim and
     * extract modes.
     */
    public int fadeInMs;
    /**
     * In trim mode it is written after aevalsrc=0|0:d=, so it sets the length of the silent source
     * placed after the cut audio.
     */
    public int fadeOutMs;
    /**
     * Fade-in length, passed as the d= value of the afade=in filter.
     */
    public int fadeInLength = 0;
    /**
     * Fade-out length. It is also subtracted from the section end to get the time the fade-out
     * starts.
     */
    public int fadeOutLength = 0;
    public int startPadding = 0;
    public int endPadding = 0;

    public int pressPosition;
    public int pressStartPos;
    public int pressEndPos;
    public long pressStart;

    public int startMarkerOffset;
    public int endMarkerOffset;
    public int markerTopMargin;
    public int markerBottomMargin;

    //audio properties
    public String sourceName; // Base name of the output file
    public String extension; // Extension of the source file
    /**
     * Picks the codec tail in buildFfmpegCommand. Only .mp3, .aac, .flac and .wav are matched, and
     * the comparison ignores case.
     */
    public String outputExtension = ".mp3"; // Extension of output file
    public String bitrate = "320";
    /**
     * Default encoder bitrate argument. finishOpeningSound replaces it with the source's average
     * bitrate when that is above zero.
     */
    public String bitrateArg = "-b:a " + bitrate + "k";
    public File sourceFile; //source file
    /**
     * Folder for saved output. uniquePath resolves file names against it.
     */
    public static final File outputDir = new File(StoragePaths.audioDir);
    /**
     * Most recent direct-trim task. startProcessing cancels it if it is not finished before
     * starting a new one.
     */
    public TrimTask activeTrimTask;

    public Handler handler;
    public ImageButton settingsButton;
    public ImageView zoomInButton;
    public ImageView zoomOutButton;
    public ImageButton saveButton;
    public ImageButton playButton;

    /**
     * Null until the decode thread finishes. It stays null when the file yields no decoded data,
     * which leads to the conversion path.
     */
    public Decoder soundFile; // The loaded audio summary
    public EditorGraph waveform; // Waveform detail view
    public MarkerGripView startMarker;
    public MarkerGripView endMarker;
    public RadioGroup trimModeGroup;
    public TextView startLabel;
    public TextView endLabel;
    public TextView progressText; // Loading / processing progress
    public TextView infoText; // Sample rate, bitrate and duration info

    public String sourcePath;
    public String title;
    public String artist;

    /**
     * Bound command service, set in onServiceConnected and cleared in onServiceDisconnected. Null
     * means a bind is still needed.
     */
    public CmdService cmdService;
    public boolean busy = false;
    public MediaPlayer mediaPlayer;
    public boolean isPlaying;
    /**
     * Width in pixels of the whole waveform at the current zoom. Marker nudges, scrolling and the
     * trim-mode playback end are limited by it.
     */
    public int maxPosition;
    /**
     * Last start position written to the start label. A value of -1 forces the next
     * updateTimeLabels to write the label.
     */
    public int lastStartLabelPos;
    public int lastEndLabelPos;
    /**
     * Selection bounds in waveform pixels at the current zoom level. They are converted through
     * the waveform to seconds or milliseconds where a time is needed.
     */
    public int startPos;
    public int endPos;
    public double startSeconds;
    public double endSeconds;
    /**
     * Playback bounds in milliseconds, the unit MediaPlayer positions use. playSegment sets them;
     * seek clamping and the stop checks in updateLayout read them.
     */
    public int playStart;
    public int playEnd;
    public float density;
    public int markerWidth;

    /**
     * Holds MODE_TRIM, MODE_EXTRACT or MODE_PROCESS and starts at the trim value. The radio
     * listener also copies it to the waveform's view mode.
     */
    public int trimMode = 682;
    /**
     * Repeat interval handed to the four marker nudge buttons.
     */
    public int repeatDelay = 20;
    /**
     * Duration in seconds handed to the command service with each job.
     */
    public int durationSec = 0;
    public float zoomFactor;

    /**
     * Measured in pixels. updateLayout moves it toward scrollTarget a step at a time, or by
     * scrollVelocity when that is nonzero.
     */
    public int scrollPos; //Current horizontal offset
    public int scrollTarget; // Target to scroll to
    /**
     * Fling speed. Each updateLayout call moves scrollPos by a thirtieth of it and brings it 80
     * closer to zero.
     */
    public int scrollVelocity;
    /**
     * While true, updateLayout leaves scrollPos alone and setScrollTarget ignores new targets.
     */
    public boolean scrollLocked = false;
    /**
     * Tracks marker visibility so that hiding is requested only when the state flips.
     */
    public boolean startMarkerVisible;
    public boolean endMarkerVisible;
    public SharedPreferences prefs;
    public SystemBarTintManager systemBarTint;
    /**
     * Created with the activity. It loads a native ad after layout, and an interstitial that is
     * shown when a save starts.
     */
    public final AdsManager adsManager = new AdsManager(this);
    /**
     * The x of the waveform touch-down.
     */
    public float gridScale;
    /**
     * The scroll position at touch-down.
     */
    public int touchStartPos;
    public long touchStartTime;

    public final View.OnClickListener settingsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Show settings
            FragmentManager fm = getSupportFragmentManager();
            // The static target is set before the dialog is shown, so the dialog can reach this
            // editor.
            EditNameDialog.targetEditor = AudioEditor.this;
            EditNameDialog editNameDialog = new EditNameDialog();
            editNameDialog.show(fm, "fragment_edit_name");
        }
    };

    public final View.OnClickListener saveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            // Pauses first so playback does not continue under the name dialog.
            if (isPlaying) {
                pausePlayback();
            }
            // Message.obtain ties the message to a new AppSettings handler built on this editor.
            // The name dialog receives that message along with the current title.
            Message message = Message.obtain(new AppSettings(AudioEditor.this));
            new NameDialog(AudioEditor.this, getResources(), title, message).show();
        }
    };

    public final View.OnClickListener playClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // In extract mode playback starts at the beginning of the file, and updateLayout then
            // jumps over the selected range. In the other modes playback starts at the start
            // marker.
            if (trimMode == MODE_EXTRACT) {
                playSegment(0);
            } else {
                playSegment(startPos);
            }
        }
    };

    public final View.OnClickListener zoomInClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // zoomIn rescales the selection and scroll offset inside the waveform. They are copied
            // back here before layout; otherwise the markers would stay at pixel positions from
            // the old scale.
            waveform.zoomIn();
            startPos = waveform.selectionStart;
            endPos = waveform.selectionEnd;
            maxPosition = waveform.currentLevelSize();
            scrollTarget = scrollPos = waveform.scrollOffset;
            updateZoomButtons();
            updateLayout();

        }
    };

    public final View.OnClickListener zoomOutClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Same copy-back as zoom in, for the coarser scale.
            waveform.zoomOut();
            startPos = waveform.selectionStart;
            endPos = waveform.selectionEnd;
            maxPosition = waveform.currentLevelSize();
            scrollTarget = scrollPos = waveform.scrollOffset;
            updateZoomButtons();
            updateLayout();

        }
    };

    public final View.OnClickListener rewindClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // While playing, this seeks 5 seconds back but not before playStart. For example, at
            // 12000 ms with playStart 10000 it seeks to 10000. When stopped, it moves the view to
            // the start marker.
            if (isPlaying) {
                int newPos = mediaPlayer.getCurrentPosition() - 5000;
                if (newPos < playStart) newPos = playStart;
                mediaPlayer.seekTo(newPos);
            } else {
                startMarker.requestFocus();
                scrollToMarker(startMarker);
            }
        }
    };

    public final View.OnClickListener forwardClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // While playing, this seeks 5 seconds ahead, clamped to playEnd. When stopped, it
            // moves the view to the end marker.
            if (isPlaying) {
                int newPos = mediaPlayer.getCurrentPosition() + 5000;
                if (newPos > playEnd) newPos = playEnd;
                mediaPlayer.seekTo(newPos);
            } else {
                endMarker.requestFocus();
                scrollToMarker(endMarker);
            }
        }
    };

    /**
     * Trim keeps the selected range and extract keeps everything outside it. Process converts the
     * whole file through the command service before editing.
     */
    private static final int MODE_TRIM = 682;
    private static final int MODE_EXTRACT = 685;
    private static final int MODE_PROCESS = 683;

    /**
     * Formats seconds with exactly two decimals by rounding the fraction to hundredths. For 3.996,
     * i=3 and j=100, which carries to i=4, j=0 and prints "4.00". For 1.5, j=50 and the result is
     * "1.50". For 2.05, j=5 and the ".0" branch gives "2.05".
     */
    public final String formatSeconds(double seconds) {
        int i = (int) seconds;
        int j = (int) ((seconds - i) * 100 + 0.5);
        // Carries into the whole seconds when rounding reaches a full second.
        if (j >= 100) {
            i++;
            j -= 100;
            if (j < 10)
                j *= 10;
        }
        if (j < 10)
            return i + ".0" + j;
        return i + "." + j;
    }

    public final String formatTime(int pixels) {
        // Converts a pixel position to a timecode. It returns an empty string until a waveform is
        // loaded.
        return (waveform != null && waveform.hasWaveform) ? AppUtils.formatTimecode(waveform.pixelsToSamples(pixels)) : "";
    }

    public final String formatPixelSeconds(int pix) {
        // Uses the same guard with the two-decimal seconds format that trim commands use.
        return (waveform != null && waveform.hasWaveform) ? formatSeconds(waveform.pixelsToSeconds(pix)) : "";
    }

    /**
     * Storage permission gate. The annotation makes the permission library call this again once
     * request 123 is granted, so the full screen setup runs only after storage access exists.
     */
    @AfterPermissionGranted(123)
    private void SDpermissionReq() {
        if (hasStoragePermission()) {
            try {
                Intent intent = getIntent();
                if (intent == null) {
                    finish();
                    return;
                } else {
                    // A shared stream (ACTION_SEND) supplies a URI in EXTRA_STREAM. An intent with
                    // no action carries url, title and artist extras instead.
                    if (intent.getAction() != null) {

                        switch (intent.getAction()) {
                            case Intent.ACTION_SEND:
                                sourcePath = VideoFileUtils.getPathFromUri(this, (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM));

                                // When the resolved path is still a content URI string, its path
                                // part is used with "external_files" replaced by "storage".
                                if (sourcePath != null && sourcePath.contains("content://")) {
                                    sourcePath = new File(Uri.parse(VideoFileUtils.getPathFromUri
                                            (this, (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM))).getPath()).getPath().replace("external_files", "storage");
                                }
                                artist = "";
                                File f = new File(sourcePath);
                                // A missing file leaves the title empty, and loading still
                                // continues with that path.
                                if (!f.exists()) {
                                    title = "";
                                    break;
                                } else {
                                    title = f.getName();

                                    String extnsn = FilenameUtils.getExtension(f.getAbsolutePath());
                                    // Removes ".ext" from the name to form the title; for example,
                                    // "song.mp3" becomes "song".
                                    title = title.replace("." + extnsn, "");
                                    this.setTitle(title);

                                    break;
                                }
                        }
                    } else {

                        try {
                            Bundle extras = intent.getExtras();
                            sourcePath = extras.getString("url");
                            title = extras.getString("title");
                            this.setTitle(title);
                            artist = extras.getString("artist");
                            // Without a url extra nothing can be loaded, so it reports failure and
                            // finishes.
                            if (sourcePath == null) {
                                Toast.makeText(this, getString(R.string.failed), Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        } catch (Exception e) {
                            finish();
                            Toast.makeText(this, getString(R.string.failed), Toast.LENGTH_SHORT).show();
                        }
                    }

                    // Resets state before building views: no decoded audio yet, no drag in
                    // progress, and a handler on the main thread for delayed layout work.
                    soundFile = null;
                    isDragging = false;
                    handler = new Handler();

                    // Views must exist before loadAudio, which shows progress and later posts
                    // finishOpeningSound.
                    setupViews();
                    loadAudio();
                    adsManager.loadInterstitialAd();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            requestStoragePermission();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try{
            // The black theme has to be set before super.onCreate so that it applies to the
            // inflated views.
            prefs = PreferenceManager.getDefaultSharedPreferences(this);
            if (prefs.getBoolean("key_blk_thme", false)) {
                setTheme(R.style.AppThemeBlack);//Black theme support
            }
            super.onCreate(savedInstanceState);

            mediaPlayer = null;
            isPlaying = false;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // Called outside the try, so setup is still attempted if theme or super setup threw.
        SDpermissionReq();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_vid_cutter, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Inflates the layout and wires every control. It also runs on configuration change, so it
     * reattaches an already decoded soundFile to the new waveform view.
     */
    public final void setupViews() {

        try{
            setContentView(R.layout.acy_mp3cutter);
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

            getSupportActionBar().setElevation(0);

            // Keep the screen on
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            //Init Constants
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // Marker offsets and margins are given in dp and scaled by density; for example, 46 dp
            // at density 2.0 gives 92 px.
            density = metrics.density;
            startMarkerOffset = (int) (46 * density);
            endMarkerOffset = (int) (48 * density);
            markerTopMargin = (int) (10 * density);
            markerBottomMargin = (int) (15 * density);

            startLabel = (TextView) findViewById(R.id.starttext);
            endLabel = (TextView) findViewById(R.id.endtext);

            // Each nudge button handles both a single click and repeats while held, and both lead
            // to the same marker move.
            RepeatingImageButton leftMinButton = (RepeatingImageButton) findViewById(R.id.btn_rpt_left_min);
            leftMinButton.setOnClickListener(this);
            leftMinButton.repeatListener = this;
            leftMinButton.repeatInterval = repeatDelay;

            RepeatingImageButton leftMaxButton = (RepeatingImageButton) findViewById(R.id.btn_rpt_left_max);
            leftMaxButton.setOnClickListener(this);
            leftMaxButton.repeatListener = this;
            leftMaxButton.repeatInterval = repeatDelay;

            trimModeGroup = (RadioGroup) findViewById(R.id.rad_grp_trim_mode);
            // Any radio other than trim selects extract. The waveform repaints with the new mode
            // so that the kept region is shown.
            trimModeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                    if (checkedId == R.id.rad_trim) {
                        trimMode = MODE_TRIM;
                    } else {
                        trimMode = MODE_EXTRACT;
                    }
                    waveform.viewMode = trimMode;
                    waveform.invalidate();
                }
            });

            RepeatingImageButton rightMinButton = (RepeatingImageButton) findViewById(R.id.btn_rpt_rght_min);
            rightMinButton.setOnClickListener(this);
            rightMinButton.repeatListener = this;
            rightMinButton.repeatInterval = repeatDelay;

            RepeatingImageButton rightMaxButton = (RepeatingImageButton) findViewById(R.id.btn_rpt_rght_max);
            rightMaxButton.setOnClickListener(this);
            rightMaxButton.repeatListener = this;
            rightMaxButton.repeatInterval = repeatDelay;

            settingsButton = (ImageButton) findViewById(R.id.btn_settings);
            settingsButton.setOnClickListener(settingsClickListener);

            playButton = (ImageButton) findViewById(R.id.play_imgbtn);
            playButton.setOnClickListener(playClickListener);

            ImageButton rewindButton = (ImageButton) findViewById(R.id.rew_imgbtn);
            rewindButton.setOnClickListener(rewindClickListener);

            ImageButton fforwardButton = (ImageButton) findViewById(R.id.ffwd_imgbtn);
            fforwardButton.setOnClickListener(forwardClickListener);

            zoomInButton = (ImageView) findViewById(R.id.zoom_in);
            zoomInButton.setOnClickListener(zoomInClickListener);

            zoomOutButton = (ImageView) findViewById(R.id.zoom_out);
            zoomOutButton.setOnClickListener(zoomOutClickListener);

            progressText = (TextView) findViewById(R.id.txt_save_progress);

            saveButton = (ImageButton) findViewById(R.id.save_imgbtn);
            saveButton.setOnClickListener(saveClickListener);

            // Sets the initial play icon. It relies on isPlaying already being false.
            updatePlayButton();

            waveform = (EditorGraph) findViewById(R.id.waveform);
            waveform.listener = this;

            // Infotext
            infoText = ((TextView) findViewById(R.id.info));
            infoText.setText(infoString);

            maxPosition = 0;
            lastStartLabelPos = -1;
            lastEndLabelPos = -1;
            // This holds only after a configuration change, because loadAudio runs after the first
            // setupViews.
            if (soundFile != null) {
                waveform.setAudioData(soundFile);
                waveform.setTextScale(density);
                maxPosition = waveform.currentLevelSize();
            }

            startMarker = (MarkerGripView) findViewById(R.id.startmarker);
            startMarker.listener = this;
            startMarker.setFocusable(true);
            startMarker.setFocusableInTouchMode(true);
            startMarkerVisible = true;

            endMarker = (MarkerGripView) findViewById(R.id.endmarker);
            endMarker.listener = this;
            endMarker.setFocusable(true);
            endMarker.setFocusableInTouchMode(true);
            endMarkerVisible = true;

            // Places the markers from the current state.
            updateLayout();
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(),
                    "Sorry ...Something went wrong please restart Application!!",
                    Toast.LENGTH_LONG).show();
        }
        // The native ad is requested even when setup above failed.
        adsManager.loadNativeAd(false, true, true, null);
        try {
            // Makes the status bar translucent and pads the content by the system bar insets, so
            // views do not sit under the bars.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            systemBarTint = new SystemBarTintManager(this);
            systemBarTint.setStatusBarTintEnabled(true);
            systemBarTint.setNavigationBarTintEnabled(true);
            SystemBarTintManager.SystemBarConfig config = systemBarTint.getConfig();
            findViewById(android.R.id.content).setPadding(0, config.getPixelInsetTop(false), config
                    .getPixelInsetRight(), config.getPixelInsetBottom());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The action bar uses the saved primary color, and the status bar tint uses a version 20
        // percent darker.
        int primaryColor = prefs.getInt(getString(R.string.key_primarycolor),
                ContextCompat.getColor(AudioEditor.this, R.color.colortheme));
        ColorDrawable colorDrawable = new ColorDrawable(primaryColor);
        getSupportActionBar().setBackgroundDrawable(colorDrawable);
        getSupportActionBar().setElevation(0);
        if (systemBarTint != null) {
            systemBarTint.setTintColor(app.util2.AppUtils.darkenColor(primaryColor, 0.2));
        }
    }

    /**
     * Starts loading sourcePath on two parallel threads, one preparing the preview MediaPlayer and
     * one decoding the waveform summary. Either can fail on its own. A player error goes to
     * handleFatalError, while a decode error also puts its text in the info label. The shown title
     * becomes "title - artist" when an artist is known.
     */
    public final void loadAudio() {

        try {
            sourceFile = new File(sourcePath);

            // Takes the extension including the dot, for example ".m4a"; direct trims use it as
            // the output extension. A path without a dot throws here, and the outer catch absorbs
            // it.
            String mExtension = sourcePath.substring(sourcePath.lastIndexOf('.'));
            extension = mExtension;
            String displayName = title;
            if (artist != null && artist.length() > 0)
                displayName += (" - " + artist);
            setTitle(displayName);
            lastUpdateTime = System.currentTimeMillis();
            isLoading = true;
            progressText.setVisibility(View.VISIBLE);
            final Decoder.ProgressListener listener = new Decoder.ProgressListener() {
                // Throttles text updates to one per second. The returned isLoading becomes false
                // once onDestroy runs.
                public boolean onProgress(final double fraction) {
                    long now = System.currentTimeMillis();
                    if (now - lastUpdateTime > 1000) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressText.setText(getString(R.string.loading) + "(" + (int) (100 * fraction) + "%)");
                            }
                        });
                        lastUpdateTime = now;
                    }
                    return isLoading;
                }
            };
            Thread fileLoadObject = new Thread() {
                public void run() {
                    System.out.println("Seek test done, creating media activity_videoplayer.");
                    try {
                        // The player is published to mediaPlayer only after prepare succeeds, and
                        // playSegment returns while mediaPlayer is null.
                        MediaPlayer player = new MediaPlayer();
                        player.setDataSource(sourceFile.getAbsolutePath());
                        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        player.prepare();
                        mediaPlayer = player;
                    } catch (final IOException e) {
                        Runnable runnable = new Runnable() {
                            public void run() {
                                handleFatalError("ReadError", getResources().getString(R.string.failed));
                            }
                        };
                        handler.post(runnable);
                    }
                }
            };
            final Thread decodeObject = new Thread() {
                public void run() {
                    try {
                        // Decoder.create runs on this thread and reports progress to the listener.
                        soundFile = Decoder.create(sourceFile.getAbsolutePath(), listener);
                        // A null result switches the UI to process mode, disables the mode radios,
                        // and converts the file through the command service. If no service is
                        // bound it binds first, and onServiceConnected then calls startCommand.
                        if (soundFile == null) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    trimMode = MODE_PROCESS;
                                    for (int i = 0; i < trimModeGroup.getChildCount(); i++) {
                                        ((RadioButton) trimModeGroup.getChildAt(i)).setEnabled(false);
                                    }

                                    if (cmdService == null) {
                                        ServiceUtils.bindToService(AudioEditor.this,AudioEditor.this);
                                    } else {
                                        busy = true;
                                        startCommand();
                                    }
                                }
                            });
                        }
                    } catch (Exception e) {
                        try {
                            e.printStackTrace();
                            final String errorText = e.toString();


                            Runnable runnable = new Runnable() {
                                public void run() {
                                    infoText.setText(errorText);
                                    handleFatalError("ReadError", getResources().getString(R.string.failed));
                                }
                            };
                            handler.post(runnable);
                            return;
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            return;
                        }

                    }
                    // Reached after a successful or null decode. If the screen closed meanwhile
                    // (isLoading is false) it finishes; otherwise finishOpeningSound runs on the
                    // main handler 200 ms later.
                    try {
                        if (isLoading) {
                            Runnable runnableDt = new Runnable() {
                                public void run() {
                                    finishOpeningSound();
                                }
                            };
                            handler.postDelayed(runnableDt, 200);
                        } else {
                            finish();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            };
            fileLoadObject.start();
            decodeObject.start();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Runs the conversion job. It makes sure the temporary file's folder exists; then, unless a
     * job is already running, it reads the source duration and asks the service to write the
     * temporary audio file with the current mode's arguments. Duration metadata in milliseconds is
     * turned into whole seconds, so "183450" gives 183; an unparsable value falls back to 600.
     */
    public final void startCommand() {
        if (!AppUtils.tempAudioFile.exists()) {
            AppUtils.tempAudioFile.getParentFile().mkdirs();
        }
        // A job that is already running is not stacked; the user gets the hide-or-stop dialog
        // instead.
        if (cmdService != null && CmdService.isServiceRunning) {
            showCancelDialog();
        } else {
            FFmpegMeta retriever = new FFmpegMeta();
            try {
                retriever.setDataSource(this, Uri.fromFile(sourceFile));
                String time = retriever.extractMeta("duration");
                durationSec = Integer.parseInt(time) / 1000;
            } catch (NumberFormatException ne) {
                ne.printStackTrace();
                durationSec = 600; //default timer time
            } finally {
                retriever.release();
            }

            ArrayList<String> fileArray = new ArrayList<>();
            fileArray.add(sourceFile.getPath());

            cmdService.processCmd(fileArray, AppUtils.tempAudioFile.getAbsolutePath(), buildFfmpegCommand(), durationSec);
            if (progressText != null) {
                progressText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Limits a pixel position to 0..maxPosition. With maxPosition 800, -5 becomes 0 and 900
     * becomes 800.
     */
    public final int clampPosition(int position) {
        if (position < 0) position = 0;
        if (position > maxPosition) position = maxPosition;
        return position;
    }

    /**
     * Runs on the main handler after decoding. It attaches the decoded data, resets scrolling, and
     * selects the first 15 seconds, or the whole file if it is shorter. A zero-width result leaves
     * nothing to edit, so it falls back to converting through the service.
     */
    private void finishOpeningSound() {
        try {
            if (soundFile != null) {
                waveform.setAudioData(soundFile);
                waveform.setTextScale(density);
                maxPosition = waveform.currentLevelSize();
                lastStartLabelPos = -1;
                lastEndLabelPos = -1;
                scrollLocked = false;
                scrollTarget = 0;
                scrollPos = 0;
                scrollVelocity = 0;

                // Sets the default selection of 0 to 15 s. If 15 s maps to 1500 px but the file is
                // 900 px wide, endPos becomes 900.
                startPos = waveform.secondsToPixels(0);
                endPos = waveform.secondsToPixels(15);
                if (endPos > maxPosition) {
                    endPos = maxPosition;
                }

                if (endPos == 0) {
                    trimMode = MODE_PROCESS;
                    for (int i = 0; i < trimModeGroup.getChildCount(); i++) {
                        ((RadioButton) trimModeGroup.getChildAt(i)).setEnabled(false);
                    }
                    if (cmdService == null) {
                        ServiceUtils.bindToService(AudioEditor.this,AudioEditor.this);
                    } else {
                        startCommand();
                    }
                } else {
                    if (progressText != null) {
                        progressText.setVisibility(View.GONE);
                    }

                    // Builds the info line from the sample rate, average bitrate and total length.
                    infoString = soundFile.getSampleRate() + " Hz, " +
                            soundFile.getAvgBitrateKbps() + " kbps, " +
                            formatTime(maxPosition) + " " + getString(R.string.seconds);
                    infoText.setText(infoString);

                    try {
                        // The output bitrate follows the source; 192 kbps gives "-b:a 192k". A
                        // zero value or an exception keeps the default.
                        if (soundFile.getAvgBitrateKbps() > 0) {
                            bitrateArg = "-b:a " + soundFile.getAvgBitrateKbps() + "k";
                        } else {
                            bitrateArg = "-b:a " + bitrate + "k";
                        }
                    } catch (Exception e) {
                        bitrateArg = "-b:a " + bitrate + "k";
                    }
                    updateLayout();
                }
            } // Else its failed to init sound file
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Performs one layout step. It follows the playhead while playing, advances scrolling by fling
     * or toward scrollTarget, copies the selection and offset into the waveform, and places both
     * markers relative to the scroll offset. It is synchronized on the activity, like
     * pausePlayback and playSegment.
     */
    public final synchronized void updateLayout() {
        try {
            if (isPlaying) {
                // Maps the current position in ms to pixels for the highlight and the scroll
                // target, so the view follows playback.
                int newPos = mediaPlayer.getCurrentPosition() + 0;
                int mOffsetGoal = waveform.samplesToPixels(newPos);
                waveform.highlightIndex = mOffsetGoal;
                setScrollTarget(mOffsetGoal - markerWidth / 2);


                // Trim playback pauses at playEnd. Extract playback jumps from anywhere inside the
                // selection to its end, so the removed part is skipped.
                if (trimMode == MODE_TRIM) {
                    if (newPos >= playEnd) {
                        pausePlayback();
                    }
                } else if (trimMode == MODE_EXTRACT) {
                    if (newPos >= playStart && newPos < playEnd) {
                        MediaPlayer ringtoneMediaPlayer = mediaPlayer;
                        if (ringtoneMediaPlayer != null && ringtoneMediaPlayer.isPlaying()) {
                            mediaPlayer.seekTo(playEnd);
                        }
                    }
                }
            }
            if (!scrollLocked) {
                if (scrollVelocity != 0) {
                    // Moves by the fling step. A velocity of 300 moves 10 px on this call and
                    // drops to 220; values within plus or minus 80 stop after this step.
                    int l = scrollVelocity / 30;
                    if (scrollVelocity > 80) scrollVelocity -= 80;
                    else if (scrollVelocity < -80) scrollVelocity += 80;
                    else
                        scrollVelocity = 0;

                    scrollPos += l;

                    // Keeps the offset between 0 and maxPosition minus half a marker width, and
                    // stops the fling at either edge.
                    if ((scrollPos + markerWidth / 2) > maxPosition) {
                        scrollPos = maxPosition - markerWidth / 2;
                        scrollVelocity = 0;
                    }
                    if (scrollPos < 0) {
                        scrollPos = 0;
                        scrollVelocity = 0;
                    }
                    scrollTarget = scrollPos;
                } else {
                    // Eases toward the target by a tenth of the distance, at least one pixel per
                    // call: 55 px away moves 5, 7 px away moves 1, and 0 px stays put.
                    int mPCCI = scrollTarget - scrollPos;
                    int l;
                    if (mPCCI > 10) {
                        l = mPCCI / 10;
                    } else if (mPCCI > 0) {
                        l = 1;
                    } else if (mPCCI < -10) {
                        l = mPCCI / 10;
                    } else if (mPCCI < 0) {
                        l = -1;
                    } else {
                        l = 0;
                    }
                    scrollPos += l;
                }
            }

            waveform.selectionStart = startPos;
            waveform.selectionEnd = endPos;
            waveform.scrollOffset = scrollPos;
            waveform.invalidate();

            // The start marker's screen x is the selection pixel minus the scroll, shifted left by
            // startMarkerOffset. When the whole marker lies past the left edge it is hidden and
            // pinned to 0.
            int mStartMarkerScreenPos = startPos - scrollPos - startMarkerOffset;

            if ((mStartMarkerScreenPos + startMarker.getWidth()) < 0) {
                if (startMarkerVisible) {
                    startMarker.setVisibility(View.INVISIBLE);
                    startMarkerVisible = false;
                }
                mStartMarkerScreenPos = 0;
            } else {
                if (!startMarkerVisible) {
                    // Delay this to avoid flicker
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            startMarkerVisible = true;
                            startMarker.setVisibility(View.VISIBLE);
                        }
                    }, 50);
                }
            }

            // The end marker is placed at the selection end minus its own width, shifted right by
            // endMarkerOffset; it is hidden the same way when fully off the left edge.
            int mEndMarkerScreenPos = endPos - scrollPos - endMarker.getWidth() + endMarkerOffset;
            if ((mEndMarkerScreenPos + endMarker.getWidth()) < 0) {
                if (endMarkerVisible) {
                    endMarker.setVisibility(View.INVISIBLE);
                    endMarkerVisible = false;
                }
                mEndMarkerScreenPos = 0;
            } else {
                if (!endMarkerVisible) {
                    // Delay this to avoid flicker
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            endMarkerVisible = true;
                            endMarker.setVisibility(View.VISIBLE);
                        }
                    }, 50);
                }
            }

            // Markers are positioned by their left and top margins. The start marker sits near the
            // top, and the end marker sits near the bottom of the waveform, inset by
            // markerBottomMargin.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(mStartMarkerScreenPos, markerTopMargin, Integer.MIN_VALUE, Integer.MIN_VALUE);
            startMarker.setLayoutParams(params);
            RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params2.setMargins(mEndMarkerScreenPos, waveform.getMeasuredHeight() - endMarker.getHeight() - markerBottomMargin, Integer.MIN_VALUE, Integer.MIN_VALUE);
            endMarker.setLayoutParams(params2);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void updateTimeLabels() {
        // A label is written only when its position changed since the last write and it does not
        // have focus, so text being edited is not overwritten.
        if (startPos != lastStartLabelPos && !startLabel.hasFocus()) {
            startLabel.setText(formatTime(startPos));
            lastStartLabelPos = startPos;
        }
        if (endPos != lastEndLabelPos && !endLabel.hasFocus()) {
            endLabel.setText(formatTime(endPos));
            lastEndLabelPos = endPos;
        }
    }

    @Override
    public void onRepeat(View view, long howlong, int repcnt) {
        // Called repeatedly while a nudge button is held. It maps each button to the same move as
        // its click.
        switch (view.getId()) {
            case R.id.btn_rpt_left_min:
                moveStartMarkerLeft();
                break;
            case R.id.btn_rpt_left_max:
                moveStartMarkerRight();
                break;
            case R.id.btn_rpt_rght_min:
                moveEndMarkerLeft();
                break;
            case R.id.btn_rpt_rght_max:
                moveEndMarkerRight();
                break;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_rpt_left_min:
                moveStartMarkerLeft();
                break;
            case R.id.btn_rpt_left_max:
                moveStartMarkerRight();
                break;
            case R.id.btn_rpt_rght_min:
                moveEndMarkerLeft();
                break;
            case R.id.btn_rpt_rght_max:
                moveEndMarkerRight();
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Space toggles playback from the start marker. Back returns RESULT_OK with an empty
        // "result" extra and finishes.
        if (keyCode == KeyEvent.KEYCODE_SPACE) {
            playSegment(startPos);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent resultIntent = new Intent();
            resultIntent.putExtra("result", "");
            setResult(RESULT_OK, resultIntent);
            finish();
        }
        return false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Rebuilds the layout while keeping zoom, selection and scroll. Positions are saved in
        // milliseconds, because pixel values depend on zoom, and are restored 500 ms later through
        // the new waveform.
        try {
            final int savedZoom = waveform.zoomIndex;
            final boolean hadWaveform = waveform.hasWaveform;
            final int startMs = hadWaveform ? waveform.pixelsToSamples(startPos) : 0;
            final int endMs = hadWaveform ? waveform.pixelsToSamples(endPos) : 0;
            final int scrollMs = hadWaveform ? waveform.pixelsToSamples(scrollPos) : 0;
            super.onConfigurationChanged(newConfig);
            setupViews();
            adsManager.loadNativeAd(false, true, true, null);
            updateZoomButtons();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // zoomIn lowers zoomIndex and zoomOut raises it, so these loops stop at the
                    // saved index.
                    while (waveform.zoomIndex > savedZoom) {
                        waveform.zoomIn();
                    }
                    while (waveform.zoomIndex < savedZoom) {
                        waveform.zoomOut();
                    }
                    if (hadWaveform) {
                        maxPosition = waveform.currentLevelSize();
                        // Milliseconds are mapped back to pixels at the restored zoom; a start
                        // saved at 30000 ms lands wherever 30 s sits at that level.
                        startPos = waveform.samplesToPixels(startMs);
                        endPos = waveform.samplesToPixels(endMs);
                        scrollTarget = scrollPos = waveform.samplesToPixels(scrollMs);
                    }
                    startMarker.requestFocus();
                    scrollToMarker(startMarker);
                    waveform.setTextScale(density);
                    updateLayout();
                }
            }, 500);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onConfigurationChanged(newConfig);
    }

    // Scroll to a marker
    public void scrollToMarker(MarkerGripView marker) {
        // Ends any drag, aims the scroll at the chosen marker, and lays out 100 ms later.
        isDragging = false;
        if (marker == startMarker) {
            setScrollTarget(startPos - markerWidth / 2);
        } else {
            setScrollTarget(endPos - markerWidth / 2);
        }
        handler.postDelayed(new Runnable() {
            public void run() {
                updateLayout();
            }
        }, 100);
    }

    public final void scrollToStartMarker() {
        setScrollTarget(startPos - markerWidth / 2);
        updateLayout();
    }

    public final void scrollToEndMarker() {
        setScrollTarget(endPos - markerWidth / 2);
        updateLayout();
    }

    /**
     * Pauses the player only if it is playing, then clears the waveform highlight and resets the
     * play icon, so it can be called when nothing is playing.
     */
    public final synchronized void pausePlayback() {
        MediaPlayer player = this.mediaPlayer;
        if (player != null && player.isPlaying()) {
            this.mediaPlayer.pause();
        }
        this.waveform.highlightIndex = -1;
        this.isPlaying = false;
        updatePlayButton();
    }

    public final void updatePlayButton() {
        if (isPlaying) {
            playButton.setImageResource(R.drawable.vec_pause);
        } else {
            playButton.setImageResource(R.drawable.vec_play);
        }
    }

    public final void updateZoomButtons() {
        // Zoom in is allowed above index 0, and zoom out below the last level.
        zoomInButton.setEnabled(waveform.zoomIndex > 0);
        zoomOutButton.setEnabled(waveform.zoomIndex < (waveform.zoomLevels - 1));
    }

    /**
     * Toggles playback. In trim mode it plays from p to the next boundary: the start marker if p
     * is before the selection, the end marker if p is inside it, the file end if p is past it.
     * Other modes use the selection as the bounds and start at p. It does nothing until the player
     * is prepared.
     */
    public final synchronized void playSegment(int p) {
        if (isPlaying) {
            pausePlayback();
            return;
        }
        if (mediaPlayer == null) {

            // Not initialized yet
            return;
        }

        try {
            if (trimMode == MODE_TRIM) {
                playStart = waveform.pixelsToSamples(p);
                // With a selection of 300..600 px: p=100 plays 100 to 300, p=400 plays 400 to 600,
                // and p=700 plays 700 to maxPosition.
                if (p < startPos) {
                    playEnd = waveform.pixelsToSamples(startPos);
                } else if (p > endPos) {
                    playEnd = waveform.pixelsToSamples(maxPosition);
                } else {
                    playEnd = waveform.pixelsToSamples(endPos);
                }
            } else {
                playStart = waveform.pixelsToSamples(startPos);
                playEnd = waveform.pixelsToSamples(endPos);
            }

            // playStart and playEnd are milliseconds, hence the 0.001 factor to seconds before
            // converting to frames.
            int startFrame = waveform.secondsToFrames(playStart * 0.001);
            int endFrame = waveform.secondsToFrames(playEnd * 0.001);
            soundFile.frameOffset(startFrame);
            soundFile.frameOffset(endFrame);
            // When the file reaches its natural end, the play state and icon are reset as well.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public synchronized void onCompletion(MediaPlayer mediaPlayer) {
                    pausePlayback();
                }
            });
            // Set before seeking and laying out, so updateLayout treats the player as running.
            isPlaying = true;

            if (trimMode == MODE_TRIM) {
                mediaPlayer.seekTo(playStart);
            } else {
                int newPos = waveform.pixelsToSamples(p);
                mediaPlayer.seekTo(newPos);
            }
            mediaPlayer.start();

            updateLayout();
            updatePlayButton();
        } catch (Exception e) {
            getResources().getText(R.string.failed);
            resetPlayer();
            return;
        }
    }

    public final void setScrollTarget(int p) {
        // Ignored while scrolling is locked. Otherwise the target is clamped to 0..maxPosition
        // minus half a marker width, so -40 becomes 0.
        if (scrollLocked)
            return;
        scrollTarget = p;
        if ((scrollTarget + markerWidth / 2) > maxPosition)
            scrollTarget = maxPosition - markerWidth / 2;
        if (scrollTarget < 0) scrollTarget = 0;
    }

    public final void showCancelDialog() {
        // Shown when a service job is already running. Hide closes this screen; stop asks the
        // service to end the job.
        Toast.makeText(AudioEditor.this, getString(R.string.operation_progrs),
                Toast.LENGTH_LONG).show();
        AlertDialog.Builder builder = new AlertDialog.Builder(AudioEditor.this);
        builder.setTitle(getString(R.string.operation_progrs));

        builder.setPositiveButton(R.string.hide, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });
        builder.setNegativeButton(R.string.stop_operation, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (cmdService != null) {
                    cmdService.stop();
                }
            }
        });
        builder.create().show();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Binding is requested from the conversion path and the save path. Once connected, it
        // registers a throttled progress listener and resumes the pending action: the conversion
        // in process mode, the save otherwise.
        try {
            CmdService.LocalBinder binder = (CmdService.LocalBinder) service;
            cmdService = binder.getService();
            cmdService.setListener(new CmdService.EventListener() {
                @Override
                public void onProgress(final int progress) {
                    long now = System.currentTimeMillis();
                    if (now - lastUpdateTime > 1000) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (progressText != null) {
                                    // Process mode reports progress as loading, other modes as
                                    // saving.
                                    if (trimMode == MODE_PROCESS) {
                                        progressText.setText(getString(R.string.loading) + "(" + progress + "%)");
                                    } else {
                                        progressText.setText(getString(R.string.progres) + "(" + progress + "%)");
                                    }
                                }
                            }
                        });
                        lastUpdateTime = now;
                    }
                }
            });
            if (trimMode == MODE_PROCESS) {
                startCommand();
            } else {
                startProcessing();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        cmdService = null;
    }

    /**
     * Sends the current mode's command for the source to the service, with the length of the
     * result as a progress hint. Trim keeps end minus start; extract keeps the total minus the
     * selection. With 180 s total and 30..50 s selected, extract gives 160 and trim gives 20,
     * truncated to whole seconds.
     */
    public final void processCommand(String outputPath) {
        double tmpEnd = waveform.pixelsToSeconds(endPos);
        try {
            startSeconds = waveform.pixelsToSeconds(startPos);
            endSeconds = waveform.pixelsToSeconds(endPos);

            // Get Content duration to process
            if (trimMode == MODE_TRIM) {
                durationSec = (int) (endSeconds - startSeconds);
            } else {
                double duration = waveform.pixelsToSeconds(maxPosition);
                durationSec = (int) (duration - (endSeconds - startSeconds));
            }

            if (trimMode == MODE_TRIM || trimMode == MODE_EXTRACT) {
                // Creates the output folder for trim and extract; conversion output goes to the
                // temporary file instead.
                File appDir = new File(StoragePaths.audioDir);
                if (!appDir.exists()) {
                    appDir.mkdirs();
                }
            }

            ArrayList<String> fileArray = new ArrayList<>();
            fileArray.add(sourceFile.getPath());

            cmdService.processCmd(fileArray, outputPath, buildFfmpegCommand(), durationSec);

            if (progressText != null) {
                progressText.setVisibility(View.VISIBLE);
            }
            // The interstitial is shown once the job has been handed to the service.
            adsManager.showInterstitialAd();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns outputDir/name+extension when that file is free. Otherwise it tries the name plus a
     * random number 0..9999, a space and the ringtone string, such as "Song4821 Ringtone.mp3", and
     * starts over from the plain name when that is also taken.
     */
    public final String uniquePath(String unformattedName, String mExtension) {
        File outFile = new File(outputDir, unformattedName + mExtension);
        if (!outFile.exists()) {
            return outFile.getAbsolutePath();
        }
        String fileName = unformattedName + new Random().nextInt(10000) + " "
                + getString(R.string.ringtone) + mExtension;
        outFile = new File(outputDir, fileName);
        if (outFile.exists()) {
            return uniquePath(unformattedName, mExtension);
        }

        return outFile.getAbsolutePath();
    }

    /**
     * Keeps only the letters, digits and spaces of the title, so "My-Song (live)!" becomes "MySong
     * live". It then asks uniquePath for a free file in outputDir and returns null if anything
     * throws.
     */
    public final String buildOutputPath(CharSequence title, String format) {
        try {
            String outPath = "";
            File appDir = outputDir;
            if(!appDir.exists()) {
                appDir.mkdirs();
            }

            String newFileName = "";

            for (int ii = 0; ii < title.length(); ii++) {
                char ch = title.charAt(ii);
                if (Character.isLetterOrDigit(ch)) {
                    newFileName += ch;
                } else if (ch == ' ') {
                    newFileName += ch;
                }
            }
            outPath = uniquePath(newFileName, format);
            return outPath;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void onPause() {
        // Stops the preview when the screen leaves the foreground.
        if (isPlaying) {
            pausePlayback();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {

        try {
            // Once cleared, the decode listener returns false, and a decode that ends later
            // finishes the activity instead of building the waveform.
            isLoading = false;
            // Only the conversion job is stopped here; a save job keeps running in the service.
            if (trimMode == MODE_PROCESS) {
                if (cmdService != null && CmdService.isServiceRunning) {
                    cmdService.stop();
                }
            }
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            if (mediaPlayer != null) {
                mediaPlayer.release();
            }
            mediaPlayer = null;
            if (AppUtils.tempAudioFile.exists()) {
                // Marks the temporary file for deletion when the JVM exits rather than deleting it
                // now.
                AppUtils.tempAudioFile.deleteOnExit();
            }
            super.onDestroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void resetPlayer() {
    }

    public final void handleFatalError(final CharSequence errorInfo, final CharSequence message) {
        String tag = "handleFatalError " + errorInfo + "," + message;
    }

    /** Receives processing events from the event bus */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(String msg) {
        // Handles "ffmpeg_excte", which TrimTask posts after a direct save. In process mode, it
        // switches back to trim, unlocks the radios, and 500 ms later releases the player and
        // loads the temporary file as the new source. In other modes, it shows the results dialog
        // and posts "filedel" a second later if the screen is still open.
        if (isFinishing()) return;

        if (msg != null && msg.equals("ffmpeg_excte")) {
            try {
                if (!isFinishing()) {
                    if (trimMode == AudioEditor.MODE_PROCESS) {
                        for (int i = 0; i < trimModeGroup.getChildCount(); i++) {
                            ((RadioButton) trimModeGroup.getChildAt(i)).setEnabled(true);
                        }
                        trimMode = AudioEditor.MODE_TRIM;
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (mediaPlayer != null) {
                                        pausePlayback();
                                        mediaPlayer.release();
                                        mediaPlayer = null;
                                    }
                                    sourceFile = AppUtils.tempAudioFile;
                                    sourcePath = sourceFile.getAbsolutePath();
                                    // The new title is the temporary file's name without ".mp3".
                                    title = AppUtils.tempAudioFile.getName().replace(".mp3", "");
                                    loadAudio();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }, 500);
                    } else {
                        try {
                            FragmentManager fm = getSupportFragmentManager();
                            AudioResultDialog playlistDialog = new AudioResultDialog();
                            playlistDialog.show(fm, "playlistfrag");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!AudioEditor.this.isFinishing()) {
                                EventBus.getDefault().post("filedel");
                            }
                        }
                    }, 1000);
                        if (progressText != null) {
                            progressText.setVisibility(View.GONE);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Up finishes the screen; the output item opens the saved-files dialog.
        if (id == android.R.id.home) {
            finish();
            return true;
        } else if(id == R.id.action_output) {
            try {
                FragmentManager fm = getSupportFragmentManager();
                AudioResultDialog playlistDialog = new AudioResultDialog();
                playlistDialog.show(fm, "playlistfrag");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // Builds the command arguments for the current mode
    public final String buildFfmpegCommand() {
        // Builds the argument string for the current mode from fixed encoded fragments and numeric
        // values. Times are seconds taken from the waveform's pixel mapping, and an unknown mode
        // returns an empty string.
        String output = "";
        if (trimMode == MODE_EXTRACT) {

            // In extract mode, times are rounded to three decimals. The command keeps 0..start
            // with a fade-in and end..total with a fade-out that starts fadeOutLength before the
            // total; a 180 s total with fadeOutLength 3 gives st=177.
            double pruneBefore = AppUtils.roundTo(waveform.pixelsToSeconds(startPos), 3);
            double pruneAfter = AppUtils.roundTo(waveform.pixelsToSeconds(endPos), 3);
            double totalDuration = AppUtils.roundTo(waveform.pixelsToSeconds(maxPosition), 3);

            String filterComplex = app.util2.AppUtils.decodeBase64Url("LWZpbHRlcl9jb21wbGV4IGFldmFsc3JjPTB8MDpkPQ%3D%3D%0A");
            String commandSilence = app.util2.AppUtils.decodeBase64Url("W3NpbGVuY2VdO1swOmFdYXRyaW09c3RhcnQ9%0A");
            String commandPart2 = app.util2.AppUtils.decodeBase64Url("W3NpbGVuY2UyXTtbc2lsZW5jZV1bYWFdW2FiXVtzaWxlbmNlMl1jb25jYXQ9bj00OnY9MDphPTEs%0Adm9sdW1lPQ%3D%3D%0A");
            String outExt = null;
            // Chooses the codec tail by output extension; .aac, .flac and .wav select the aac,
            // flac and pcm_s16le encoders.
            if(outputExtension.toLowerCase().equals(".mp3")) {
                outExt = app.util2.AppUtils.decodeBase64Url("W291dF0gLW1hcCBbb3V0XSAtdm4gLWNvZGVjOmEgbGlibXAzbGFtZSA%3D%0A");
            } else if(outputExtension.toLowerCase().equals(".aac")) {
                outExt = "[out] -map [out] -vn -c:a aac ";
            } else if(outputExtension.toLowerCase().equals(".flac")) {
                outExt = "[out] -map [out] -vn -c:a flac ";
            } else if(outputExtension.toLowerCase().equals(".wav")) {
                outExt = "[out] -map [out] -vn -c:a pcm_s16le ";
            }
            double beforeOutDuration = pruneBefore;
            double afterStartTiming = totalDuration - (double) fadeOutLength;
            if (bitrateArg == null) {
                bitrateArg = "-b:a " + bitrate + "k";
            }
            // The volume percent becomes a factor, formatted with US symbols so the decimal mark
            // is a dot in every locale: 150 gives "1.5", 100 gives "1", and 85 gives "0.85".
            double volume = volumePercent / 100.000;
            DecimalFormat df = new DecimalFormat("###.##", new DecimalFormatSymbols(Locale.US));
            String commandPart4 = app.util2.AppUtils.decodeBase64Url(
                    "W2FiXTthZXZhbHNyYz0wfDA6ZD0%3D%0A");
            output = new StringBuilder().append(filterComplex).append(fadeInMs).append(commandSilence).append(0.000).append(":end=").append(beforeOutDuration)
                    .append(",afade=in:st=").append(0.000).append(":d=").append(fadeInLength).append("[aa];" + "[0:a]atrim=start=").append(pruneAfter)
                    .append(":end=").append(totalDuration).append(",afade=out:st=").append(afterStartTiming).append(":d=").append(fadeOutLength)
                    .append(commandPart4).append(fadeOutMs).append(commandPart2).append(df.format(volume))
                    .append(outExt).append(bitrateArg).toString();
        } else if (trimMode == MODE_TRIM) {
            // In trim mode, start and end are two-decimal seconds from formatPixelSeconds, and the
            // fade-in starts at the section start.
            String startPosStr = formatPixelSeconds(startPos);
            String endPosStr = formatPixelSeconds(endPos);

            if (waveform != null && waveform.hasWaveform) {
                formatSeconds(waveform.pixelsToSeconds(endPos) + fadeInMs + fadeOutMs);
            }
            // The fade-out starts fadeOutLength seconds before the end; an end of 50.0 with a
            // length of 3 gives "47.00".
            String startFadeOutPoint = formatSeconds(waveform.pixelsToSeconds(endPos) - (double) fadeOutLength);

            if (bitrateArg == null) {
                bitrateArg = "-b:a " + bitrate + "k";
            }
            double volume = volumePercent / 100.0;
            DecimalFormat df = new DecimalFormat("###.##", new DecimalFormatSymbols(Locale.US));

            String filterComplex = app.util2.AppUtils.decodeBase64Url("LWZpbHRlcl9jb21wbGV4IGFldmFsc3JjPTB8MDpkPQ%3D%3D%0A");
            String command_part_2 = app.util2.AppUtils.decodeBase64Url("W3NpbGVuY2VdO1swOmFdYXRyaW09c3RhcnQ9%0A");
            String command_part_3 = app.util2.AppUtils.decodeBase64Url("W3NpbGVuY2UyXTtbc2lsZW5jZV1bYTBdW3NpbGVuY2UyXWNvbmNhdD1uPTM6dj0wOmE9MSx2b2x1%0AbWU9%0A");
            String outExt = null;
            if(outputExtension.toLowerCase().equals(".mp3")) {
                outExt = app.util2.AppUtils.decodeBase64Url("W291dF0gLW1hcCBbb3V0XSAtdm4gLWNvZGVjOmEgbGlibXAzbGFtZSA%3D%0A");
            } else if(outputExtension.toLowerCase().equals(".aac")) {
                outExt = "[out] -map [out] -vn -c:a aac ";
            } else if(outputExtension.toLowerCase().equals(".flac")) {
                outExt = "[out] -map [out] -vn -c:a flac ";
            } else if(outputExtension.toLowerCase().equals(".wav")) {
                outExt = "[out] -map [out] -vn -c:a pcm_s16le ";
            }
            // The cut section is labeled [a0] and followed by a silence source whose length is
            // fadeOutMs.
            output = new StringBuilder().append(filterComplex).append(fadeInMs).append(command_part_2).append(startPosStr).append(":end=").append(endPosStr)
                    .append(",afade=in:st=").append(startPosStr).append(":d=").append(fadeInLength).append(",afade=out:st=").append(startFadeOutPoint)
                    .append(":d=").append(fadeOutLength).append("[a0];" + "aevalsrc=0|0:d=").append(fadeOutMs).append(command_part_3).append(df.format(volume))
                    .append(outExt).append(bitrateArg).toString();
        } else if (trimMode == MODE_PROCESS) {
            // Process mode uses a fixed argument string without any times.
            output = app.util2.AppUtils.decodeBase64Url("LW1hcCAwOmE6MCAtYjphIDMyMGs%3D%0A");
        }
        return output;

    }

    public final void startProcessing() {
        // Does nothing until sourceName is set. Direct trims go through TrimTask using the
        // source's own extension. Extract mode, or useFfmpeg, goes through the service using
        // outputExtension. Without a service connection it only binds, and onServiceConnected
        // calls this method again.
        try {
            if (sourceName == null) {
                return;
            }
            if (!useFfmpeg && trimMode != MODE_EXTRACT) {
                String outputPath = buildOutputPath(sourceName, extension);
                if(activeTrimTask != null && activeTrimTask.getStatus() != AsyncTask.Status.FINISHED) {
                    activeTrimTask.cancel(true);
                }
                activeTrimTask = new TrimTask(outputPath);
                activeTrimTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                adsManager.showInterstitialAd();
            } else {
                if (cmdService != null) {
                    if (CmdService.isServiceRunning) {
                        showCancelDialog();
                    } else {
                        processCommand(buildOutputPath(sourceName, outputExtension));
                    }
                } else {
                    ServiceUtils.bindToService(AudioEditor.this,AudioEditor.this);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String buildBitrateArg(int position) {
        // Maps a choice index to an encoder argument. Index 0 is the source's average bitrate, or
        // the default when that is 0 or unreadable. Indices 1 to 5 are fixed rates from 64 to 320
        // kbps, and 6 to 8 are -q:a levels 5, 2 and 0. Any index outside 0..8 throws.
        int localBrVal = 0;
        try {
            localBrVal = soundFile.getAvgBitrateKbps();
        } catch (Exception e) {
            e.printStackTrace();
        }

        String[] bitrateArgs = new String[]{
                "-b:a " + (localBrVal == 0 ? (Integer.parseInt(bitrate)) : localBrVal) + "k", "-b:a 64k",
                "-b:a 128k", "-b:a 192k", "-b:a 256k", "-b:a 320k","-q:a 5","-q:a 2","-q:a 0"
        };

        return bitrateArgs[position];
    }

    public final void moveStartMarkerLeft() {
        // The step is the pixel width of 100 ms at the current zoom. The start marker stays within
        // 0..endPos, and a step that would cross that limit is skipped rather than clamped.
        if (waveform != null) {
            int currentXPosition = startPos;
            int returnedXPosition = waveform.samplesToPixels(100);
            if (currentXPosition - returnedXPosition >= 0) {
                startPos = currentXPosition - returnedXPosition;
                updateLayout();
                updateTimeLabels();
            }
        }
    }

    public final void moveStartMarkerRight() {
        // Moving right may reach endPos exactly, leaving an empty selection.
        if (waveform != null) {
            int currentXPosition = startPos;
            int returnedXPosition = waveform.samplesToPixels(100);
            if (currentXPosition + returnedXPosition <= endPos) {
                startPos = currentXPosition + returnedXPosition;
                updateLayout();
                updateTimeLabels();
            }
        }
    }

    public final void moveEndMarkerLeft() {
        // The end marker must stay strictly right of startPos, so this button never empties the
        // selection.
        if (waveform != null) {
            int currentXPosition = endPos;
            int returnedXPosition = waveform.samplesToPixels(100);
            if (currentXPosition - returnedXPosition > startPos) {
                endPos = currentXPosition - returnedXPosition;
                updateLayout();
                updateTimeLabels();
            }
        }
    }

    public final void moveEndMarkerRight() {
        // Moving the end marker right is bounded by maxPosition, the end of the waveform.
        if (waveform != null) {
            int currentXPosition = endPos;
            int returnedXPosition = waveform.samplesToPixels(100);
            if (currentXPosition + returnedXPosition <= maxPosition) {
                endPos = currentXPosition + returnedXPosition;
                updateLayout();
                updateTimeLabels();
            }
        }
    }

    /**
     * Writes the selection directly from the decoded data, without the service, then opens the
     * written file with the decoder again. It returns the exception on failure and null otherwise,
     * checking for cancellation before and between the steps.
     */
    public class TrimTask extends AsyncTask {
        public String outputPath;

        public TrimTask(String path) {
            outputPath = path;
        }

        @Override
        public Object doInBackground(Object... voids) {

            if (isCancelled()) {
                return null;
            }

            File outFile = new File(outputPath);
            try {
                double startTime = waveform.pixelsToSeconds(startPos);
                double endTime = waveform.pixelsToSeconds(endPos);
                // Selection pixels become seconds and then frame indices; writeFile receives a
                // start frame and a frame count.
                final int startFrame = waveform.secondsToFrames(startTime);
                final int endFrame = waveform.secondsToFrames(endTime);
                soundFile.writeFile(outFile,
                                   startFrame,
                                   endFrame - startFrame);
                Decoder.ProgressListener listener = new Decoder.ProgressListener() {
                    public boolean onProgress(double frac) {
                        return true;
                    }
                };
                if (isCancelled()) {
                    return null;
                }
                // Any exception from reopening the output is returned as a failure, just like a
                // write error.
                Decoder.create(outputPath, listener);
                if (isCancelled()) {
                    return null;
                }
            } catch (Exception e) {
                e.getMessage();
                return e;
            }
            return null;
        }

        @Override
        public void onPostExecute(Object o) {
            try {
                super.onPostExecute(o);
                if (progressText != null) {
                    progressText.setVisibility(View.GONE);
                }

                // A cancelled task hides the progress text but reports nothing.
                if (isCancelled()) {
                    return;
                }
                // A failure shows a toast. On success, the file is added to the media index and
                // "ffmpeg_excte" is posted so that onMessageEvent shows the results.
                if (o instanceof Exception) {
                    Toast.makeText(AudioEditor.this, getString(R.string.failed), Toast.LENGTH_SHORT).show();
                    return;
                }

                MediaUtils.scanMediaFile(getApplicationContext(), new File(outputPath), false);
                EventBus.getDefault().post("ffmpeg_excte");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onPreExecute() {
            // Progress is made visible before the background write starts.
            super.onPreExecute();
            if (progressText != null) {
                progressText.setVisibility(View.VISIBLE);
            }
        }
    }
}
