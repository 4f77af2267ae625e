/*
 * Lets the user pick a time range of one video and turn it into either an audio file or a copied
 * video clip through a bound CmdService. onCreate wires the views, reads the operation from the
 * intent and builds the player view; once permissions pass, loadFile reads the duration and opens
 * the full range on the timeline. Trim buttons, repeat buttons and timeline drags all write the
 * shared trimStart and trimEnd, in milliseconds, while a main-thread handler moves the playhead
 * and pauses playback when it leaves the selection. The convert button binds the service if
 * needed, builds an output path and an option string of -ss, -t and codec flags, and passes them
 * to processCmd. EventBus string messages report job completion and play-state changes back.
 */
package com.mp.videoplayer.video.activity;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.Group;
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

import d.c.b.a.a.b.b_2;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import app.ui.common.AdsManager;
import app.util2.AppUtils;
import app.video.core.dialog.AudioResultDialog;
import app.video.core.util.FormatUtils;
import app.util.StoragePaths;
import app.clip.fragment.ClipResultFragment;
import app.video.library.VideoFileUtils;
import app.video.core.ui.trim.model.TrimSegment;
import ui.listener.ConvertCancelListener;
import ui.listener.ConvertDismissListener;
import ui.listener.ConvertFinishClickListener;
import ui.listener.ConvertStopClickListener;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import pub.devrel.easypermissions.AfterPermissionGranted;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;

import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as its own service connection for CmdService, as the player view's prepared callback
 * through h, and as the click and repeat listener for the trim and transport buttons.
 */
public class ActivityConvert extends PermissionActivityWithEventBus implements ServiceConnection, b_2.e_2, View.OnClickListener, RepeatingImageButton.RepeatListener {

    /**
     * Created in onCreate only if the translucent status bar setup does not throw, so later uses
     * check it for null.
     */
    public SystemBarTintManager statusBarManager;
    /**
     * Loads the native and interstitial ads shown by onCreate, onConfigurationChanged and the
     * convert button.
     */
    public final AdsManager screenManager = new AdsManager(this);

    /**
     * Minimum gap in milliseconds between two throttled seeks from timeline drags.
     */
    public int updateInterval = 100;
    /**
     * Passed as the repeatInterval of all four repeating trim buttons.
     */
    public int repeatDelay = 20;

    /**
     * Set by any trim change and cleared after a finished job or after the exit prompt, so
     * confirmExit asks before leaving only while it is true.
     */
    public boolean edited = false;
    /**
     * Becomes true on the first loadFile with a non-null view and path; until then the convert
     * button only tries to load the service's input file.
     */
    public boolean fileLoaded = false;

    /**
     * Wall-clock time of the last throttled seek, or of a drag-end seek, which makes the next
     * throttled seek wait.
     */
    public long lastUpdateTime;
    /**
     * Uses elapsedRealtime, unlike lastUpdateTime, so it is only compared within seekRelative.
     */
    public long lastSeekTime;
    /**
     * Holds the last position in milliseconds sent by onPositionChanged, so the same position is
     * not sought twice.
     */
    public float lastProgress;

    /**
     * Kept only so onDestroy can unbind the service that the convert button bound.
     */
    public ServiceUtils.ServiceToken serviceToken;
    /**
     * Set in onServiceConnected and cleared on disconnect; every use checks it for null first.
     */
    public CmdService cmdService;

    /**
     * Length of the loaded video in milliseconds; the trim fractions and size estimates are all
     * scaled by it.
     */
    public long duration;
    /**
     * Trim range in milliseconds; the edit paths keep trimStart below trimEnd and both between 0
     * and duration.
     */
    public long trimEnd = 0;
    public long trimStart = 0;

    /**
     * Source video path, taken from the intent in onCreate or from the service when nothing was
     * loaded yet.
     */
    public String inputPath;
    /**
     * Set just before each job starts, from either the audio naming rules or
     * AppUtils.buildOutputPath.
     */
    public String outputPath;

    /**
     * Gets one segment spanning the whole video for each successful loadFile.
     */
    public ArrayList<TrimSegment> segments;

    public ProgressBar progressBar;
    public Button saveButton;
    public ImageView playButton;

    // 680 = audio extraction, 681 = video conversion
    public int operation = 680;
    public TextView startText;
    public TextView endText;
    public TextView lengthText;
    public TextView sizeText;

    /**
     * Starting text of the video job's option string; the copy flags are appended after it.
     */
    public String videoCodecArgs = "-vcodec libx264";
    public Group qualityGroup;
    public SeekBar qualitySeekBar;
    public SharedPreferences preferences;
    public RadioGroup formatGroup;

    /**
     * MP3 VBR level is 10 minus this value; with the default 10 the -aq value is 0 and the file
     * name says high_quality.
     */
    public int vbrQuality = 10;
    public String bitrate = "320k";
    /**
     * Audio format and bitrate mode pick both the output extension and the option string.
     */
    public String audioFormat = "MP3";
    public String bitrateMode = "CBR";
    public String startTimeText = "00:00";
    public String durationText;
    /**
     * Bitrates in kbps picked by the quality seek bar index; the last entry, 320, drives the first
     * size estimate in loadFile.
     */
    public double []bitrates = new double[]{32.0, 64.0, 96.0, 128.0, 192.0, 256.0, 320.0};

    public VideoTimelineViewZoom timeline;
    public ABVideoView_xtract videoView;

    /**
     * EasyPermissions calls this method again once permissions requested with code 123 are
     * granted, so loading also happens after the user allows access.
     */
    @AfterPermissionGranted(123)
    private void SDandRecPermissionReq() {
        // Loads the input only when permissions are held; otherwise asks for them and waits for
        // the annotated callback.
        if (checkPermissions()) {
            try {
                loadFile(inputPath);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            requestAppPermissions();
        }
    }

    // 2: timeline update tick, 58: play state changed
    public final Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Drops every queued tick or play-state message once the activity is finishing, so
            // none touch released views.
            if (isFinishing())
                return true;
            switch (msg.what) {

                // The tick reschedules itself every 50 ms until updateTimeline returns -1, which
                // happens when the playhead leaves the selection.
                case 2:
                    if (updateTimeline() != -1) {
                        Message m = handler.obtainMessage(2);
                        handler.sendMessageDelayed(m, 50);
                    }
                    break;
                // Removing pending ticks before sending a new one keeps at most one tick chain
                // running.
                case 58: {
                    if (!isFinishing() && videoView != null) {
                        updatePlayButton();
                        if (videoView.isPlaying()) {
                            handler.removeMessages(2);
                            handler.sendEmptyMessage(2);
                        } else {
                            handler.removeMessages(2);
                        }
                    }
                }
                break;
            }

            return true;
        }
    });

    /**
     * Drops seeks that arrive within updateInterval of the last one, and any before the player is
     * prepared; e.g. drags at 0, 40 and 120 ms seek only at 0 and 120.
     */
    public static void throttledSeek(ActivityConvert activity, long micro_sec) {
        long currTimestamp = System.currentTimeMillis();
        if (activity.prepared && activity.lastUpdateTime + activity.updateInterval < currTimestamp) {
            activity.seekTo(micro_sec);
            activity.lastUpdateTime = System.currentTimeMillis();
        }
    }

    /**
     * A relative seek from the reported position; presses within 200 ms of the last accepted one
     * are ignored.
     */
    public final void seekRelative(long ms) {
        if (videoView.mediaPlayer == null)
            return;

        long now = SystemClock.elapsedRealtime();
        if (now - lastSeekTime > 200) { // Only seek if we are not seeking in a rapid succession.
            lastSeekTime = now;
            long newTarget = videoView.mediaPlayer.getCurrentPosition() + ms;
            seekTo(newTarget);
        }
    }

    /**
     * Pending seek target and the position it started from, both -1 when no seek is pending;
     * getPlaybackPosition reports the target until the player catches up.
     */
    public long seekTarget = -1;
    public long seekOrigin = -1;

    /**
     * Returns the pending seek target instead of the player's stale position while a seek settles,
     * so the timeline label does not jump back.
     */
    public final long getPlaybackPosition() {

        if (videoView == null)
            return 0;
        b_2 mediaPlayer = videoView.mediaPlayer;
        if (mediaPlayer == null)
            return 0;

        long now = mediaPlayer.getCurrentPosition();

        // Both branches clear the pending seek once the reported position is past the target; e.g.
        // seeking from 5000 to 20000, a report of 5100 still returns 20000, and 20040 clears it.
        if(seekTarget != -1 && seekOrigin != -1) {
            if(seekOrigin > seekTarget) {
                //seek backward
                if ((now <= seekOrigin && now > seekTarget) || now > seekOrigin)
                    seekTarget = seekOrigin = -1;

            } else {
                if (now > seekTarget)
                    seekTarget = seekOrigin = -1;
            }
        }

        if (seekTarget != -1)
            return seekTarget;
        return now;
    }

    /**
     * Moves the timeline playhead to the playback position and returns -1 only when it paused
     * playback for leaving the selection; 0 means keep ticking.
     */
    public final int updateTimeline() {

        if (!prepared) {
            return 0;
        }

        ABVideoView_xtract view = this.videoView;
        if (view.mediaPlayer == null)
            return 0;

        if (videoView.currentState == 0) {
            return 0;
        }
        VideoTimelineViewZoom view1 = timeline;
        float progress = view1.startFraction;
        float viewPortVisibleWidth = view1.endFraction;

        // Positions at or before trimStart leave the playhead as it is.
        if (getPlaybackPosition() > trimStart) {

            // Ratio on the timeline's own scale; e.g. duration 60000, startOffset 0 and position
            // 30500 give 0.508.
            float currentPlaybackRatio = (float) (getPlaybackPosition() - timeline.startOffset) / timeline.duration;

            // With startFraction 0.25 and endFraction 0.5, the ratio 0.508 is outside, so playback
            // pauses and seeks back to 60000 × 0.25 = 15000.
            if (currentPlaybackRatio < progress || currentPlaybackRatio > viewPortVisibleWidth) {

                pausePlayback();
                long s_pos = (long) (timeline.duration * progress);
                seekTo(s_pos);
                timeline.setPositionAndLabel(progress, FormatUtils.formatTimecode(trimStart));
                return -1; // Make sure no more updates will happen unless unpause or seek
            } else
                timeline.setPositionAndLabel(currentPlaybackRatio, FormatUtils.formatTimecode(getPlaybackPosition()));
        }
        return 0;
    }

    /**
     * Records the pending target and origin before seeking, so getPlaybackPosition can hide the
     * player's lag.
     */
    public final void seekTo(long ms) {
        b_2 mediaPlayer = videoView.mediaPlayer;
        if (mediaPlayer == null)
            return;

        seekTarget = ms;
        seekOrigin = mediaPlayer.getCurrentPosition();

        // The view seek is issued only once a positive duration is known, though the pending
        // target is recorded anyway.
        if (duration > 0) {
            videoView.seekTo(ms);
        }
    }

    /**
     * Stopping the tick chain here stops the playhead from moving after a pause.
     */
    public final void pausePlayback() {

        if (videoView.mediaPlayer != null) {
            videoView.pause();
            handler.removeMessages(2);
        }
    }

    /**
     * Load and display the video with the given path
     *
     * @param path path to the video
     */
    public final void loadFile(String path) {

        // Does nothing unless both the view and the path exist, which is why onCreate creates
        // videoView before calling SDandRecPermissionReq.
        if (!(videoView == null || path == null)) {
            // Attempt to load the opened video

            fileLoaded = true;
            prepared = false;

            videoView.setVideoPath(path);
            //Get the meta, precalculate the size of audio
            final FFmpegMeta mmdr = new FFmpegMeta();
            mmdr.setDataSource(path);

            // The duration metadata is read as milliseconds and the extractor is released before
            // the string is parsed.
            String metadata = mmdr.extractMeta("duration");

            mmdr.release();

            // A duration that is missing or not a number is treated as 0, so the probe below runs.
            try {
                duration = Long.parseLong(metadata);
            } catch (NumberFormatException e) {
                duration = 0;
            }

            // Falls back to probing the file when the metadata gave nothing usable.
            if (duration < 1) {
                duration = (long) VideoFileUtils.probeDuration(path);
            }

            // The new selection covers the whole video, from fraction 0 to 1.
            timeline.setSource(path, 0.0f, 1.0f, duration, trimStart);
            segments.add(new TrimSegment(trimStart, duration, duration));

            lengthText.setText(FormatUtils.formatTimecode(duration));
            // The end handle starts at the full length, so the first selection spans the whole
            // video.
            trimEnd = duration;
            endText.setText(FormatUtils.formatTimecode(trimEnd));

            // Size estimate is seconds times kbps over 8; e.g. 90000 ms gives 90 × 320 / 8 = 3600.
            long seektime = (trimEnd - trimStart) / 1000;
            String info_format = FormatUtils.formatFileSize((seektime * bitrates[bitrates.length -1] / 8));
            sizeText.setText(info_format);
        }
    }

    /**
     * Errors from the player view are printed and leave the icon as it was.
     */
    public final void updatePlayButton() {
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
     * The player view calls this on its preparedListener; throttled and drag-end seeks wait for
     * this flag.
     */
    @Override
    public void h(b_2 mediaPlayer) {
        prepared = true;
    }

    // Updates the trim length text
    public final void updateTrimLength() {
        long length = trimEnd - trimStart;
        lengthText.setText(FormatUtils.formatTimecode(length));
    }

    /**
     * Cleared by loadFile and set by h, so seeks and timeline ticks wait for each newly opened
     * file.
     */
    public boolean prepared = false;

    /**
     * Each repeat step moves the matching trim edge by 100 ms, the same as a single click.
     */
    @Override
    public void onRepeat(View view, long howlong, int repcnt) {

        switch (view.getId()) {

            case R.id.btn_rpt_left_max:
                moveStartForward();
                break;

            case R.id.btn_rpt_left_min:
                moveStartBackward();
                break;

            case R.id.btn_rpt_rght_max:
                moveEndForward();
                break;

            case R.id.btn_rpt_rght_min:
                moveEndBackward();
                break;

        }
    }

    /**
     * Handles all buttons of the screen; the trim edge buttons share their actions with onRepeat.
     */
    @Override
    public void onClick(View view) {

        switch (view.getId()) {

            case R.id.btn_rpt_left_max:
                moveStartForward();
                break;

            case R.id.btn_rpt_left_min:
                moveStartBackward();
                break;

            case R.id.btn_rpt_rght_max:
                moveEndForward();
                break;

            case R.id.btn_rpt_rght_min:
                moveEndBackward();
                break;

            // Skips 10 s forward or back, subject to the 200 ms guard in seekRelative, and
            // refreshes the playhead at once.
            case R.id.ffwd_imgbtn: {
                seekRelative(10000);
                updateTimeline();
            }

            break;

            case R.id.rew_imgbtn: {

                seekRelative(-(10000));
                updateTimeline();
            }
            break;

            // Toggles playback; the play button icon follows through the play-state message.
            case R.id.player_overlay_play: {

                ABVideoView_xtract view1 = videoView;
                if (view1.mediaPlayer == null)
                    break;

                if (videoView.isPlaying()) {
                    pausePlayback();
                } else {
                    ABVideoView_xtract view0 = videoView;
                    if (view0.mediaPlayer != null)
                        view0.start();
                }
            }
            break;

            // Loads the input first if nothing was loaded, otherwise starts, stops or queries the
            // job; the interstitial ad is tried after every press.
            case R.id.btn_xtrct:
                if (!fileLoaded) {
                    if (cmdService != null) {
                        inputPath = cmdService.getInputFilePath();
                        loadFile(inputPath);
                    }
                } else {
                    // Extract
                    pausePlayback();

                    // Selections of one second or less are refused; e.g. 5000 to 6000 ms is
                    // refused and 5000 to 6001 ms goes on.
                    if ((trimEnd - trimStart) <= 1000) {
                        Toast.makeText(this, R.string.filesmal, Toast.LENGTH_SHORT).show();
                    } else {
                        // A null service leads to binding below; onServiceConnected then calls
                        // performClick, so this branch runs again with the service set.
                        if (cmdService != null) {
                            // A job at 100% progress is stopped directly; an unfinished one asks
                            // the user whether to stop it.
                            if (CmdService.isServiceRunning) {
                                if (cmdService.getProgress() == 100)
                                    cmdService.stop();
                                else {
                                    AlertDialog.Builder ab = new AlertDialog.Builder(this);
                                    ab.setTitle(getString(R.string.operation_progrs));
                                    ab.setPositiveButton(R.string.stop_operation, new ConvertStopClickListener(ActivityConvert.this));
                                    ab.setNegativeButton(android.R.string.cancel, new ConvertCancelListener(ActivityConvert.this));
                                    AlertDialog ad = ab.create();
                                    ad.show();
                                }
                            } else {

                                // Audio output goes into StoragePaths.audioDir, with a name built
                                // from the input name and the chosen format.
                                if(operation == 680) {
                                    if (!new File(StoragePaths.audioDir).exists()) {
                                        new File(StoragePaths.audioDir).mkdirs();
                                    }

                                    String outputdir = inputPath;

                                    if (!new File(StoragePaths.audioDir).exists())
                                        new File(StoragePaths.audioDir).mkdirs();
                                    // E.g. an input named clip.mp4 becomes clip-42 when the random
                                    // suffix is 42.
                                    String title = new File(outputdir).getAbsoluteFile().getName();
                                    Random random = new Random();
                                    // The output name is the input name without its extension,
                                    // plus a random suffix from 0 to 999. A name without a dot is
                                    // used whole.
                                    title = (title.lastIndexOf(".") >= 0 ? title.substring(0, title.lastIndexOf(".")) : title) + "-"+random.nextInt(1000);
                                    String extension;

                                    File outputFile = new File(StoragePaths.audioDir, title);
                                    outputdir = outputFile.getPath();

                                    // AAC adds only .aac; MP3 adds a bitrate or quality tag, then
                                    // .mp3; any other format keeps the bare name.
                                    if(audioFormat.equals("AAC")) {
                                        extension = ".aac";

                                        outputdir = outputdir + extension;

                                    } else if(audioFormat.equals("MP3")) {
                                        extension = ".mp3";
                                        // With the default bitrate "320k" this yields
                                        // clip-42_320kbps.mp3; a seek bar choice gives e.g.
                                        // _128.0kbps, because the table holds doubles.
                                        if(bitrateMode.equals("CBR")) {
                                            outputdir += "_";
                                            outputdir += bitrate;
                                            outputdir += "bps";

                                        } else if(bitrateMode.equals("VBR")) {

                                            // With newquality 0 or 1 the tag is high_quality, with
                                            // 3 to 6 medium_quality, and with any other value
                                            // low_quality.
                                            int newquality = 10 - vbrQuality;
                                            if(newquality < 2) {
                                                outputdir = outputdir + "_" + "high_quality";
                                            } else if(newquality > 2 && newquality < 7) {
                                                outputdir = outputdir + "_"  + "medium_quality";
                                            } else {
                                                outputdir = outputdir + "_"  + "low_quality";
                                            }

                                        }

                                        outputdir = outputdir + extension;
                                    }

                                    outputPath = outputdir;
                                } else {
                                    // Video output goes into StoragePaths.videoDir, with the path
                                    // built by AppUtils.
                                    if (!new File(StoragePaths.videoDir).exists()) {
                                        new File(StoragePaths.videoDir).mkdirs();
                                    }
                                    outputPath = AppUtils.buildOutputPath(inputPath, StoragePaths.videoDir, false);
                                }
                                // The job gets a one-item input list.
                                ArrayList<String> list = new ArrayList<>();
                                list.add(inputPath);
                                CmdService csrv =cmdService;

                                String op = outputPath;
                                String opts = videoCodecArgs;
                                // Start and length are formatted as timecodes for -ss and -t; e.g.
                                // trimStart 5000 and trimEnd 65000 give a 60 s length.
                                startTimeText = FormatUtils.formatTimecode(trimStart);
                                durationText = FormatUtils.formatTimecode(trimEnd - trimStart);
                                if(operation == 680) {

                                    switch (audioFormat) {

                                        case "AAC":
                                            // AAC copies the audio stream, and -vn drops the
                                            // video.
                                            opts = "-ss " + startTimeText + " -t "  + durationText + " -vn -acodec copy";
                                            break;

                                        case "MP3":
                                            if (bitrateMode.equals("VBR")) {
                                                // MP3 quality
                                                int newquality = 10 - vbrQuality;
                                                opts = "-ss " + startTimeText + " -t " + durationText + " -acodec libmp3lame -aq " + newquality;
                                            } else {
                                                // CBR passes the chosen bitrate to -ab, e.g. "-ab
                                                // 320k -acodec libmp3lame".
                                                opts = "-ss " + startTimeText + " -t " + durationText + " -strict -2 -ab ";
                                                opts += bitrate;
                                                opts += " -acodec libmp3lame ";
                                            }
                                            break;
                                        default:
                                            opts = "";
                                            break;
                                    }
                                } else {
                                    // The video job appends the range and stream-copy flags to
                                    // videoCodecArgs.
                                    opts += " -ss " + startTimeText;
                                    opts += " -t " +  durationText;
                                    opts += " -vcodec copy -acodec copy ";
                                }

                                // The last argument is the length in whole seconds; e.g. 5000 to
                                // 65000 ms passes 60.
                                csrv.processCmd(list, op, opts, ((int) (trimEnd - trimStart))/1000);
                                if (progressBar != null) {
                                    progressBar.setVisibility(View.VISIBLE);
                                }
                            }
                        } else {
                          // Binding is asynchronous; this press does nothing more than bind and
                          // show the ad.
                          serviceToken = ServiceUtils.bindToService(this, this);
                        }
                    }
                }
                // The ad is tried after every branch of this button, including refusals and
                // dialogs.
                try {
                    if (!isFinishing()) {
                        screenManager.showInterstitialAd();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            // Sets the start handle to the current playback position; either way the press pauses
            // playback and marks the selection edited.
            case R.id.trim_left: {
                long newPosition = videoView.getCurrentPosition();

                // The start can move to any non-negative position before the end. Otherwise the
                // handle stays where it is.
                if (newPosition >= 0 && newPosition < trimEnd) {
                    // Get position from videoView;
                    trimStart = newPosition;
                    startText.setText(FormatUtils.formatTimecode(newPosition));
                    timeline.setStartFraction((float) trimStart / duration);
                    updateTrimLength();
                }

                pausePlayback();

                edited = true;
            }
            break;

            // The end handle accepts positions after the start and up to duration; e.g. with
            // trimStart 4000 a position of 4000 is ignored.
            case R.id.trim_right: {
                long newPosition = videoView.getCurrentPosition();

                if ((newPosition > trimStart) && (newPosition <= duration)) {
                    // Get position from videoView;
                    trimEnd = newPosition;
                    endText.setText(FormatUtils.formatTimecode(newPosition));
                    timeline.setEndFraction((float) trimEnd / duration);
                    updateTrimLength();
                }

                pausePlayback();
                edited = true;
            }
            break;
        }
    }

    /**
     * The native ad is reloaded on configuration change with the same arguments as in onCreate.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        screenManager.loadNativeAd(false, true, true, null);
    }

    /**
     * Order matters here: the theme before setContentView, the operation before the radio check,
     * and all views, segments and videoView before SDandRecPermissionReq, since loadFile uses
     * them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the screen on while the activity is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // A saved preference switches to the black theme; it must be set before the layout is
        // inflated.
        if (preferences.getBoolean("key_blk_thme", false)) {
            setTheme(R.style.AppThemeBlack);
        }

        setContentView(R.layout.acy_videoconvert);

        Toolbar eToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(eToolbar);
        getSupportActionBar().setElevation(0);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        PreferenceManager.getDefaultSharedPreferences(this);

        // The input path comes from the launching intent; the "oprtn" extra below picks audio or
        // video.
        inputPath = VideoFileUtils.getPathFromIntent(this);

        Intent intent = getIntent();
        if(intent != null) {
            Bundle bundle = intent.getExtras();
            if(bundle != null){
               // A missing "oprtn" extra keeps the current operation (audio extraction by default).
               operation = bundle.getInt("oprtn", operation);
            }
        }

        qualityGroup = findViewById(R.id.quality_holder);
        qualitySeekBar = findViewById(R.id.audio_quality_seek);
        formatGroup = findViewById(R.id.radioGroup);

        // The radio button is checked before the listener is attached, so this programmatic check
        // runs no callback.
        if (operation == 681) {
            formatGroup.check(R.id.radioButton_video);
        }

        // Switching the radio updates operation and the quality controls; the next save uses the
        // new operation.
        formatGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                RadioButton radioButton = group.findViewById(checkedId);
                switch (checkedId) {

                    case R.id.radioButton_audio:
                        operation = 680;
                        updateQualityVisibility();
                        break;

                    case R.id.radioButton_video:
                        operation = 681;
                        updateQualityVisibility();
                        break;

                }
            }
        });

        // The player's native libraries are loaded and profiling begins before the player view is
        // created; onDestroy ends the profile.
        abMediaPlayer.loadNativeLibraries(null);
        abMediaPlayer.native_profileBegin("medplyr.so");

        startText = findViewById(R.id.txt_start);
        endText = findViewById(R.id.txt_end);
        lengthText = findViewById(R.id.player_overlay_trim_length);
        progressBar = findViewById(R.id.progressBar);

        TextView quality = findViewById(R.id.txt_quality);
        sizeText = findViewById(R.id.txt_size);
        // The seek bar sets a CBR bitrate and recomputes the size estimate for the current
        // selection.
        qualitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Index is progress divided by 10; e.g. progress 35 picks index 3, 128 kbps, and a
                // 60 s selection estimates 60 × 128 / 8 = 960.
                int profile = progress / 10;
                bitrate = bitrates[profile] + "k";
                bitrateMode = "CBR";
                quality.setText(bitrates[profile] + " kbps");
                long seektime = (trimEnd - trimStart) / 1000;
                String info_format = FormatUtils.formatFileSize(seektime * bitrates[profile] / 8);
                sizeText.setText(info_format);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        ImageView leftButton = findViewById(R.id.trim_left);
        leftButton.setOnClickListener(this);
        ImageView rightButton = findViewById(R.id.trim_right);
        rightButton.setOnClickListener(this);

        // Each edge button gets both a click and a repeat listener, so a tap moves once and a hold
        // keeps moving.
        RepeatingImageButton minLeftButton = findViewById(R.id.btn_rpt_left_min);
        minLeftButton.setOnClickListener(this);
        minLeftButton.repeatListener = this;
        minLeftButton.repeatInterval = repeatDelay;
        RepeatingImageButton maxLeftButton = findViewById(R.id.btn_rpt_left_max);
        maxLeftButton.setOnClickListener(this);
        maxLeftButton.repeatListener = this;
        maxLeftButton.repeatInterval = repeatDelay;
        RepeatingImageButton minRightButton = findViewById(R.id.btn_rpt_rght_min);
        minRightButton.setOnClickListener(this);
        minRightButton.repeatListener = this;
        minRightButton.repeatInterval = repeatDelay;
        RepeatingImageButton maxRightButton = findViewById(R.id.btn_rpt_rght_max);
        maxRightButton.setOnClickListener(this);
        maxRightButton.repeatListener = this;
        maxRightButton.repeatInterval = repeatDelay;

        playButton = findViewById(R.id.player_overlay_play);
        playButton.setOnClickListener(this);

        saveButton = findViewById(R.id.btn_xtrct);
        saveButton.setOnClickListener(this);

        // Created before loadFile runs, which adds a segment to it.
        segments = new ArrayList<>();

        timeline = findViewById(R.id.video_timeline);

        // Timeline callbacks report fractions from 0 to 1, which are scaled by duration to
        // milliseconds.
        timeline.listener = new VideoTimelineViewZoom.TimelineListener() {

            @Override
            public void onStartChanged(float progress) {
                // E.g. duration 120000 and progress 0.25 give trimStart 30000, with a throttled
                // seek there.
                trimStart = (long) (duration * progress);

                throttledSeek(ActivityConvert.this, trimStart);
                startText.setText(FormatUtils.formatTimecode(trimStart));

                updateTrimLength();
                edited = true;
            }

            @Override
            public void onEndChanged(float progress) {
                // The end drag seeks to the new end, so the frame shown is the last one kept.
                trimEnd = (long) (duration * progress);
                throttledSeek(ActivityConvert.this, trimEnd);
                endText.setText(FormatUtils.formatTimecode(trimEnd));

                updateTrimLength();
                edited = true;
            }

            @Override
            public void onPositionChanged(float progress) {

                // Seeks only when the position in milliseconds changes, but redraws the playhead
                // and its label on every call.
                long newPosition = (long) (duration * progress);
                if (lastProgress != newPosition) {
                    throttledSeek(ActivityConvert.this, newPosition);
                    lastProgress = newPosition;
                }

                timeline.positionFraction = progress;
                timeline.startText = FormatUtils.formatTimecode(newPosition);
                timeline.invalidate();

            }

            @Override
            public void onDragEnd(int index, float progress) {

                long newPosition = (long) (duration * progress);
                // Drag end seeks without throttling and stamps lastUpdateTime, so a throttled seek
                // right after waits 100 ms.
                if (prepared) {
                    seekTo(newPosition);
                    lastUpdateTime = System.currentTimeMillis();
                }
            }

            @Override
            public void onDragStart(int pointerIndex) {

                ABVideoView_xtract vw = videoView;
                vw.isPlaying();

                // Pointer index 2 leaves playback running
                if (pointerIndex != 2) {
                    pausePlayback();
                }
            }

        };

        // The player view is made here and fills the surface frame, whose old children are removed
        // first.
        videoView = new ABVideoView_xtract(this);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        videoView.setLayoutParams(layoutParams);
        FrameLayout holder = findViewById(R.id.player_surface_frame);
        holder.removeAllViews();
        holder.addView(videoView);
        // Registers this activity for h, which marks the player prepared.
        videoView.preparedListener = this;

        // May load the file at once if permissions are already held.
        SDandRecPermissionReq();
        //Status bar

        try {
            // Pads the content by the system bar insets so it is not drawn under the translucent
            // bars; failures are printed and skipped.
            Window window = getWindow();
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            statusBarManager = new SystemBarTintManager(this);
            statusBarManager.setStatusBarTintEnabled(true);
            statusBarManager.setNavigationBarTintEnabled(true);
            SystemBarTintManager.SystemBarConfig config = statusBarManager.getConfig();
            View contentView = findViewById(android.R.id.content);
            contentView.setPadding(0, config.getPixelInsetTop(false), config.getPixelInsetRight(), config.getPixelInsetBottom());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The action bar uses the saved primary color, and the status bar tint is that color
        // darkened by 0.20.
        int primaryColor = preferences.getInt(getString(R.string.key_primarycolor), getResources().getColor(R.color.colortheme));
        ColorDrawable colorDrawable = new ColorDrawable(primaryColor);
        getSupportActionBar().setBackgroundDrawable(colorDrawable);
        getSupportActionBar().setElevation(0);

        if (statusBarManager != null)
            statusBarManager.setTintColor(AppUtils.darkenColor(primaryColor, 0.20));

        // Sets the quality controls for the operation chosen from the intent.
        updateQualityVisibility();
        screenManager.loadNativeAd(false, true, true, null);

        screenManager.loadInterstitialAd();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_vid_cutter, menu);
        return true;
    }

    /**
     * Detaches the progress listener and unbinds before releasing the timeline, tick messages and
     * player, so no callback reaches released views.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            if (cmdService != null) {
                cmdService.setListener(null);
            }

            if (serviceToken != null)
                ServiceUtils.unbindFromService(serviceToken);
            if (timeline != null) {
                timeline.releaseResources();
            }

            // Clearing all messages stops the tick chain and any pending play-state update.
            handler.removeCallbacksAndMessages(null);

            try {
                // Stops and releases the player and ends the native profile begun in onCreate.
                if (videoView != null) {
                    videoView.stopPlayback();
                    videoView.release(true);
                    abMediaPlayer.native_profileEnd();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
    }

    /**
     * Back goes through confirmExit, so a running job or unsaved trim is prompted for first.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            confirmExit();
            return true;
        } else
            return super.onKeyDown(keyCode, event);

    }

    /**
     * String events on the main thread; other strings are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(String message) {

        if (isFinishing()) {
            return;
        }

        if (message != null) {
            switch (message) {

                // A finished job shows the audio dialog or the video list for the current
                // operation, resets the progress UI, clears edited and posts "filedel".
                case "ffmpeg_excte":
                    if (saveButton != null) {

                        try {
                            FragmentManager manager = getSupportFragmentManager();
                            if (operation == 680) {
                                final AudioResultDialog resultDialog = new AudioResultDialog();
                                resultDialog.show(manager, "playlistfrag");
                            } else {
                                ClipResultFragment resultFragment = ClipResultFragment.newInstance(StoragePaths.videoDir);
                                resultFragment.show(manager, "playlistfrag");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        edited = false;
                        if (progressBar != null) {
                            progressBar.setVisibility(View.INVISIBLE);
                        }
                        saveButton.setText(getString(R.string.save));
                        EventBus.getDefault().post("filedel");
                    }
                    break;

                // Play-state changes are coalesced: each one replaces any pending update, and the
                // last one runs 300 ms later.
                case "com.android.vid.playstate":
                    Handler h = handler;
                    if (h != null) {
                        handler.removeMessages(58);
                        Message m = handler.obtainMessage(58);
                        handler.sendMessageDelayed(m, 300);
                    }
                    break;
            }
        }
    }


    /**
     * Home goes through confirmExit; the output item shows the same result view as a finished job,
     * and then still reaches super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {

            confirmExit();
            return true;

        } else if (id == R.id.action_output) {
                try {
                    FragmentManager manager = getSupportFragmentManager();
                    if (operation == 680) {
                        final AudioResultDialog resultDialog = new AudioResultDialog();
                        resultDialog.show(manager, "playlistfrag");
                    } else {
                        ClipResultFragment resultFragment = ClipResultFragment.newInstance(StoragePaths.videoDir);
                        resultFragment.show(manager, "playlistfrag");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Stores the service, shows job progress on the save button and repeats the pending convert
     * press.
     */
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        try {
            cmdService = ((CmdService.LocalBinder) service).getService();

            cmdService.setListener(new CmdService.EventListener() {
                @Override
                public void onProgress(int progress) {

                    // Progress arrives from the service; the label change runs on the UI thread
                    // and reads as the save text followed by the percent in parentheses.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (saveButton != null) {
                                saveButton.setText(getString(R.string.save) + "(" + progress + "%)");
                            }
                        }
                    });
                }
            });

            // Retry the pending save now that the service is bound
            if (saveButton != null) {

                // Runs the convert branch again now that cmdService is set, so one press both
                // binds and starts.
                saveButton.performClick();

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
     * Resumes the player view if it asks for it, then pauses it, so returning shows the frame
     * without playing.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (videoView != null) {
            if (videoView.needsResume) {
                videoView.resume();
            }

            videoView.pause();
        }

        // Schedules a play-state update so the play icon and tick chain match the paused player.
        Handler h = handler;
        if (h != null) {
            handler.removeMessages(58);
            Message m = handler.obtainMessage(58);
            handler.sendMessageDelayed(m, 300);
        }

    }

    /**
     * Pausing on stop also stops the tick chain.
     */
    @Override
    public void onStop() {
        super.onStop();
        pausePlayback();
    }

    /**
     * Quality controls are shown only for audio extraction (680).
     */
    public final void updateQualityVisibility() {

        if(operation == 680) {
            qualityGroup.setVisibility(View.VISIBLE);
            qualitySeekBar.setVisibility(View.VISIBLE);
        } else {
            qualityGroup.setVisibility(View.GONE);
            qualitySeekBar.setVisibility(View.GONE);
        }
    }

    /**
     * Moves the start 100 ms later only if more than 100 ms would remain; e.g. start 4900 and end
     * 5100 give a gap of 100, so nothing moves.
     */
    public final void moveStartForward() {
        long newPosition = trimStart + 100;
        if (trimEnd - newPosition > 100) {
            trimStart = newPosition;
            startText.setText(FormatUtils.formatTimecode(newPosition));
            timeline.setStartFraction((float) trimStart / duration);
            updateTrimLength();
        }

        pausePlayback();
    }

    /**
     * Moves the end 100 ms later, up to the full duration; every press pauses playback even when
     * the edge cannot move.
     */
    public final void moveEndForward() {
        long newPosition = trimEnd + 100;
        if (newPosition <= duration) {
            trimEnd = newPosition;
            endText.setText(FormatUtils.formatTimecode(newPosition));
            timeline.setEndFraction((float) trimEnd / duration);
            updateTrimLength();
        }

        pausePlayback();
    }

    /**
     * Moves the start 100 ms earlier, stopping at 0; e.g. from 50 the new value -50 is refused.
     */
    public final void moveStartBackward() {
        long newPosition = trimStart - 100;
        if (newPosition >= 0 ) {
            trimStart = newPosition;
            startText.setText(FormatUtils.formatTimecode(newPosition));
            timeline.setStartFraction((float) trimStart / duration);
            updateTrimLength();
        }

        pausePlayback();
    }

    /**
     * Moves the end 100 ms earlier while it stays after the start.
     */
    public final void moveEndBackward() {
        long newPosition = trimEnd - 100;
        if (newPosition > trimStart) {
            trimEnd = newPosition;
            endText.setText(FormatUtils.formatTimecode(newPosition));
            timeline.setEndFraction((float) trimEnd / duration);
            updateTrimLength();
        }

        pausePlayback();
    }

    /**
     * Leaves directly unless a job is running or the trim was edited, in which case a dialog
     * decides.
     */
    public final void confirmExit() {

        // While a job is running, back offers Hide or Cancel task and nothing else.
        if (cmdService != null && CmdService.isServiceRunning) {

            AlertDialog.Builder ab = new AlertDialog.Builder(this);
            ab.setTitle(getString(R.string.operation_progrs));
            //Hide
            ab.setPositiveButton(R.string.hide, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    finish();
                }
            });
            //Stop Operation
            ab.setNegativeButton(R.string.cancel_task, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    if (cmdService != null)
                        cmdService.stop();
                }
            });
            AlertDialog ad = ab.create();
            ad.show();
            return;
        }

        // The unsaved-change prompt uses the dialog listener classes for Yes and Cancel.
        if (edited) {
            AlertDialog.Builder ab = new AlertDialog.Builder(this);
            ab.setTitle(getString(R.string.go_back));
            ab.setPositiveButton(android.R.string.yes, new ConvertFinishClickListener(this));
            ab.setNegativeButton(android.R.string.cancel, new ConvertDismissListener(this));
            AlertDialog ad = ab.create();
            ad.show();
            // edited is cleared once the prompt is shown, so a second back press leaves without
            // asking.
            edited = false;
        } else {
            finish();
        }
    }
}
