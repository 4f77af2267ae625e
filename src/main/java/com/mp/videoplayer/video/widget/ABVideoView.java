/*
 * A zoomable video view that opens each uri in a new engine player, tracks the player's state and
 * the state asked for, and remembers playback positions per path. openVideo(path, keepPosition)
 * records what to open, and reloadPlayer builds the player, wires its prepared, completion and
 * error callbacks and prepares it asynchronously. onPrepared then seeks to a pending or saved
 * position and starts when playing is the target. start, pause and seekTo act at once in a
 * playback state and otherwise only record the target or the pending seek, and setActive holds
 * audio focus while a player is open.
 */
package com.mp.videoplayer.video.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Matrix;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.android.media.video.player.abMediaPlayer;
import com.google.android.material.snackbar.Snackbar;
import com.mp.videoplayer.MyApplication;
import com.mp.videoplayer.R;

import java.util.Locale;
import java.util.Map;

import app.timeline.ui.TimelineView;
import app.video.core.player.view.PlaybackTicker;
import app.video.library.PlayerPreferences;
import app.video.library.VideoFileUtils;
import app.video.listeners.AudioFocusHandler;
import app.video.listeners.DelayedResetClickListener;
import app.video.listeners.SeekRunnable;
import d.c.b.a.a.b.b_2;

/**
 * The player's video view: a zoomable frame holding a TextureRenderView, with one engine player
 * per opened file. States: -1 error, 0 idle, 1 preparing, 2 prepared, 3 playing, 4 paused,
 * 5 completed; targetState is the state asked for, reached once the player is prepared.
 * Positions are saved per path (VideoFileUtils.saveProgress) and the next opening resumes there.
 */
public class ABVideoView extends ZoomFrameLayout {
    /** fit, fill, original, stretch, 16:9, 4:3, in the render view's numbering. */
    public static int[] ASPECT_RATIOS = {0, 1, 2, 3, 4, 5};

    /**
     * Null between release and the next openVideo; methods guard it with isInPlaybackState or a
     * null check.
     */
    public b_2 mediaPlayer;
    public int currentState = 0;
    /**
     * Starts at 3, so a file opened before any call to start or pause plays as soon as it is
     * prepared.
     */
    public int targetState = 3;
    public String videoPath;
    public Uri uri;
    public Map<String, String> headers;
    /**
     * Position in ms to seek to once prepared; 0 means none, and onPrepared then falls back to the
     * position saved for the path.
     */
    public long seekWhenPrepared;
    public TextView subtitleView;
    public boolean subtitlesEnabled = true;
    public boolean externalSubtitleStopped;
    public boolean wasReleased;
    public boolean released;
    public boolean wasPlaying;
    public boolean hasAudioFocus;
    public boolean softwareDecoder;
    public boolean zoomLocked;
    public boolean zoomedIn;
    public boolean zoomedOut;
    public boolean pinching;
    public long savedPosition;
    public TimelineView renderView;
    public TimelineView.TimelineItem surfaceHolder;
    /**
     * The zoom mode each new render view is given in resetSurface.
     */
    public int currentAspectRatio = 0;
    public int aspectRatioIndex = 0;
    public final PlaybackTicker playbackTicker = new PlaybackTicker();
    /** Message 34: start again if playing is the target, sent after a rebuilt surface's seek. */
    public final Handler handler = new Handler(Looper.getMainLooper(), msg -> {
        if (msg.what == 34 && targetState == 3)
            start();
        return true;
    });
    public Snackbar snackbar;
    public View snackbarAnchor;
    public b_2.b_3 completionListener;
    public b_2.e_2 preparedListener;
    public SharedPreferences preferences;
    public int videoWidth;
    public int videoHeight;
    public int videoSarNum;
    public int videoSarDen;
    public Context hostContext;
    public Context context;
    public Matrix inverseMatrix = new Matrix();
    public final AudioManager audioManager;
    public final AudioFocusHandler focusHandler = new AudioFocusHandler(this);

    public final TimelineView.TimelineListener renderListener = new TimelineView.TimelineListener() {
        @Override
        public void onItemSelected(@NonNull TimelineView.TimelineItem item) {
            // the surface is gone: the player draws nowhere until the surface is rebuilt
            surfaceHolder = null;
            // wasReleased stays true until resetSurface builds a new render view.
            wasReleased = true;
            if (mediaPlayer != null)
                mediaPlayer.setSurface(null);
        }

        @Override
        public void onItemResized(@NonNull TimelineView.TimelineItem item, int format, int width, int height) {
        }

        @Override
        public void onItemMoved(@NonNull TimelineView.TimelineItem item, int width, int height) {
            // The new surface is kept for players opened later and attached to the current player
            // now.
            surfaceHolder = item;
            if (mediaPlayer != null)
                item.attachTo(mediaPlayer);
        }
    };

    public ABVideoView(Context context) {
        super(context);
        this.context = hostContext = context;
        preferences = context.getSharedPreferences("localpref", Context.MODE_PRIVATE);
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // The first render view is built here, so renderView is set from construction on.
        resetSurface();
    }

    /** Puts a new render view in place of the old one and attaches it to the player. */
    public void resetSurface() {
        // The old view's listener is removed with the view, so its surface events no longer reach
        // this object.
        if (renderView != null) {
            renderView.removeListener(renderListener);
            removeView(renderView.getView());
        }
        TextureRenderView view = new TextureRenderView(getContext());
        view.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // The new view takes the current zoom mode, video size and sample ratio values, so a
        // rebuilt surface shows the video as before.
        view.setZoom(currentAspectRatio);
        view.setVideoSize(videoWidth, videoHeight);
        view.setVisibleRange(videoSarNum, videoSarDen);
        renderView = view;
        addView(view);
        view.setListener(renderListener);
        wasReleased = false;
    }

    /** Opens uri in a new engine player; it starts once prepared when targetState is 3. */
    public void openVideo() {
        if (uri == null)
            return;
        // release(false) frees any old player but keeps targetState, so a file opened while
        // playing plays again; setActive(true) requests focus again because release gave it up.
        release(false);
        setActive(true);
        try {
            abMediaPlayer player = new abMediaPlayer();
            if (videoPath != null)
                softwareDecoder = preferences.getBoolean(videoPath + "decodr", false);
            // Passes whether the uri is local (no scheme or a "file" scheme) and the negation of
            // the software-decoder flag.
            app.util2.AppUtils.configureMediaCodec(player, new PlayerPreferences(context), uri.getScheme() == null
                    || "file".equals(uri.getScheme()), !softwareDecoder);
            player.setOnPreparedListener(mp -> onPrepared());
            player.setOnCompletionListener(mp -> {
                // Both states become 5, so savePosition stores 0 and the file starts from the
                // beginning next time.
                currentState = targetState = 5;
                savePosition(videoPath, false);
                updateScreenOn(false);
                if (completionListener != null)
                    completionListener.a(mediaPlayer);
            });
            player.setOnErrorListener((mp, what, extra) -> {
                // An error leaves both states at -1, which keeps the view out of a playback state
                // until the next openVideo.
                currentState = targetState = -1;
                updateScreenOn(false);
                return true;
            });
            // The field is set before setDataSource, so a throw below still leaves the player for
            // the next release to free.
            mediaPlayer = player;
            player.setDataSource(context, uri, headers);
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            if (surfaceHolder != null)
                surfaceHolder.attachTo(player);
            player.prepareAsync();
            // The state becomes 1 only after prepareAsync returns; the catch sets -1 instead.
            currentState = 1;
            released = false;
        } catch (Exception e) {
            e.printStackTrace();
            currentState = targetState = -1;
        }
    }

    /** Sets the path to open next; keepPosition makes reloadPlayer resume at the current position. */
    public void openVideo(String path, boolean keepPosition) {
        // The position is kept only in a playback state: at 42000 ms it goes into
        // seekWhenPrepared, which openVideo leaves alone, and onPrepared seeks back there.
        if (keepPosition && isInPlaybackState())
            seekWhenPrepared = mediaPlayer.getCurrentPosition();
        videoPath = path;
        uri = Uri.parse(path);
    }

    public void reloadPlayer() {
        openVideo();
    }

    public void onPrepared() {
        // The state is 2 before the prepared listener runs, so the listener already sees a
        // playback state.
        currentState = 2;
        videoWidth = mediaPlayer.getVideoWidth();
        videoHeight = mediaPlayer.getVideoHeight();
        if (renderView != null) {
            renderView.setVideoSize(videoWidth, videoHeight);
            renderView.setVisibleRange(videoSarNum, videoSarDen);
        }
        if (preparedListener != null)
            preparedListener.h(mediaPlayer);
        // The pending seek is taken and cleared; only when it is 0 is the saved position read.
        long position = seekWhenPrepared;
        seekWhenPrepared = 0;
        if (position == 0 && videoPath != null) {
            long saved = preferences.getLong(videoPath + "lastpos", 0L);
            // a position saved near the end starts the file over
            if (saved > 0 && saved < mediaPlayer.getDuration() - 2000L) {
                // With a duration of 600000 ms, a saved 300000 resumes there, while a saved 599000
                // is not below 598000 and the file starts at 0.
                position = saved;
                // After a restore from the service the resume notice is skipped once and the flag
                // cleared.
                if (MyApplication.AppState != null && MyApplication.AppState.restoredFromService)
                    MyApplication.AppState.restoredFromService = false;
                else
                    showResumed(saved);
            }
        }
        if (position > 0)
            new SeekRunnable(this, position).run();
        // Starting comes after the seek is handed over, so a paused target leaves the file
        // prepared at that position without playing.
        if (targetState == 3)
            start();
    }

    /** Tells that playback resumed, with an action to start the file over. */
    public void showResumed(long position) {
        // Without an anchor no notice is shown; a failure while building it is only logged.
        if (snackbarAnchor == null)
            return;
        try {
            // A position of 125000 ms reads "02:05"; the action's listener gets this view and the
            // position.
            snackbar = Snackbar.make(snackbarAnchor, context.getString(R.string.resumed_at, formatDuration(position)), Snackbar.LENGTH_LONG)
                    .setAction(R.string.start_over, new DelayedResetClickListener(this, position));
            snackbar.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isInPlaybackState() {
        // Only states 2 to 5 count as playback states; preparing, idle and error do not.
        return mediaPlayer != null && currentState != -1 && currentState != 0 && currentState != 1;
    }

    public boolean isPlaying() {
        return isInPlaybackState() && mediaPlayer.isPlaying();
    }

    public void start() {
        // Before preparation only the target is recorded, and onPrepared starts the player later.
        if (isInPlaybackState()) {
            mediaPlayer.start();
            currentState = 3;
            setActive(true);
            // The callback handed to the ticker sets keep-screen-on from isPlaying.
            playbackTicker.start(() -> updateScreenOn(isPlaying()));
        }
        targetState = 3;
    }

    public void pause() {
        // The target becomes 4 even when nothing is playing, so a file still preparing stays
        // paused once prepared.
        if (isInPlaybackState() && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            currentState = 4;
            updateScreenOn(false);
        }
        targetState = 4;
    }

    public void seekTo(long position) {
        if (isInPlaybackState()) {
            mediaPlayer.seekTo(position);
            seekWhenPrepared = 0;
        } else {
            // Outside a playback state the position waits for onPrepared: seekTo(5000) while
            // preparing seeks there once prepared.
            seekWhenPrepared = position;
        }
    }

    /** Plays again from position (the snackbar's start-over action passes 0). */
    public void restart(int position) {
        seekTo(position);
        start();
    }

    /** Saves the position of path for the next opening; a finished file is saved at 0. */
    public void savePosition(String path, boolean commit) {
        if (path == null || !isInPlaybackState())
            return;
        // A completed file is stored at 0 so the next opening starts from the beginning; otherwise
        // the current position is stored with the duration.
        long position = currentState == 5 ? 0L : mediaPlayer.getCurrentPosition();
        VideoFileUtils.saveProgress(path, position, mediaPlayer.getDuration(), preferences, commit);
    }

    public void release(boolean clearTargetState) {
        if (mediaPlayer != null) {
            // Only an existing player changes the state; the ticker is cleared, focus let go and
            // released set on every call.
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
            currentState = 0;
            if (clearTargetState)
                targetState = 0;
        }
        // Clearing the ticker's callback and its messages with what 1 stops screen-on updates that
        // would query a freed player.
        playbackTicker.callback = null;
        playbackTicker.handler.removeMessages(1);
        setActive(false);
        released = true;
    }

    /** A new audio or subtitle track takes effect from a seek to the current position. */
    public void applyTrackChanges() {
        if (isInPlaybackState())
            mediaPlayer.seekTo(mediaPlayer.getCurrentPosition());
    }

    /** Posted to the main thread, as the player's release calls it from a background task. */
    public void updateScreenOn(boolean on) {
        post(() -> setKeepScreenOn(on));
    }

    /** Holds audio focus while active, through AudioFocusHandler. */
    public void setActive(boolean active) {
        if (audioManager == null)
            return;
        if (active && !hasAudioFocus) {
            // Focus counts as held only when granted, so after a refusal the next setActive(true)
            // asks again.
            hasAudioFocus = audioManager.requestAudioFocus(focusHandler, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        } else if (!active && hasAudioFocus) {
            audioManager.abandonAudioFocus(focusHandler);
            hasAudioFocus = false;
        }
    }

    public String formatResolution(int width, int height, int sarNum, int sarDen) {
        String text = String.format(Locale.US, "%d x %d", width, height);
        // 1920, 1080, 1, 1 gives "1920 x 1080", while a 4:3 ratio adds " [SAR 4:3]"; 0:0 adds
        // nothing.
        if (sarNum > 1 || sarDen > 1)
            text += String.format(Locale.US, " [SAR %d:%d]", sarNum, sarDen);
        return text;
    }

    public String formatDuration(long duration) {
        // Milliseconds are cut to whole seconds: 3725000 gives 1 h 2 min 5 s, "01:02:05", and
        // 65000 gives "01:05" with no hours.
        long total = duration / 1000;
        long hours = total / 3600;
        long minutes = total % 3600 / 60;
        long seconds = total % 60;
        return hours > 0 ? String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds)
                : String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }
}
