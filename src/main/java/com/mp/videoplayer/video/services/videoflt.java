/*
 * Plays a list of video paths in a small overlay window above other apps, as a started service
 * that is never bound. onStartCommand copies and clears the shared pending list, clamps the start
 * index, builds the window once and opens the chosen path. open makes a new engine player for each
 * file, seeks to the start position once it is prepared and moves on to the next path when a file
 * completes. The render view's listener attaches the player to a ready surface and detaches it
 * when the surface goes, while startPlayback and pausePlayback keep audio focus and the play icon
 * in step.
 */
package com.mp.videoplayer.video.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.android.media.video.player.abMediaPlayer;
import com.mp.videoplayer.MyApplication;
import com.mp.videoplayer.R;
import com.mp.videoplayer.video.widget.TextureRenderView;

import java.util.ArrayList;

import app.audio.focus.VideoFocusListener;
import app.timeline.ui.TimelineView;
import app.video.library.VideoFileUtils;

/**
 * The popup player: plays the list handed over in AppState.pendingPlaylist from index
 * "currentpos" at "key_vidtme" ms in a small window over other apps. Tapping the video pauses or
 * resumes it; its buttons go back to the full player or close the popup. At the end of a file
 * the next one plays.
 */
public class videoflt extends Service {
    /**
     * Only an intent with this action, sent while a pending list exists, starts playback; any
     * other start command just returns START_NOT_STICKY.
     */
    public static final String ACTION_START = "com.musicplayer.player.mp3player.white.ACTION_START";

    public abMediaPlayer mediaPlayer;
    /** Whether it played when a transient focus loss paused it. */
    public boolean active = true;
    /**
     * True only after a granted focus request, so updateAudioFocus neither asks twice nor abandons
     * focus it never got.
     */
    public boolean audioFocusHeld;
    public ArrayList<String> playlist;
    public int currentIndex;
    public long startPosition;
    public FrameLayout window;
    public ImageView playButton;
    public TextureRenderView renderView;
    /**
     * The last surface the render view handed over; a player built later by open is attached to it
     * straight away.
     */
    private TimelineView.TimelineItem surfaceItem;
    public AudioManager audioManager;
    public final VideoFocusListener focusListener = new VideoFocusListener(this);

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_START.equals(intent.getAction()) && MyApplication.AppState.pendingPlaylist != null) {
            // The shared list is copied and then cleared, so a later start command without a new
            // list changes nothing.
            playlist = new ArrayList<>(MyApplication.AppState.pendingPlaylist);
            MyApplication.AppState.pendingPlaylist = null;
            // Clamps the requested index into the list: 7 with five paths gives 4, and -2 gives 0.
            currentIndex = Math.max(0, Math.min(intent.getIntExtra("currentpos", 0), playlist.size() - 1));
            startPosition = intent.getLongExtra("key_vidtme", 0L);
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // A second start while the popup is open keeps its window and only switches the file.
            if (window == null)
                showWindow();
            open(playlist.get(currentIndex));
        }
        return START_NOT_STICKY;
    }

    public void showWindow() {
        window = new FrameLayout(this);
        window.setBackgroundColor(0xFF000000);
        renderView = new TextureRenderView(this);
        window.addView(renderView, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));
        renderView.setListener(new TimelineView.TimelineListener() {
            @Override
            public void onItemSelected(TimelineView.TimelineItem item) {
                // Forgets the surface and detaches the player, which then draws nowhere until
                // onItemMoved hands over a new surface.
                surfaceItem = null;
                if (mediaPlayer != null)
                    mediaPlayer.setSurface(null);
            }

            @Override
            public void onItemResized(TimelineView.TimelineItem item, int format, int width, int height) {
            }

            @Override
            public void onItemMoved(TimelineView.TimelineItem item, int width, int height) {
                surfaceItem = item;
                if (mediaPlayer != null)
                    item.attachTo(mediaPlayer);
            }
        });
        renderView.setOnClickListener(v -> {
            if (isPlaying())
                pausePlayback();
            else
                startPlayback();
        });
        LinearLayout buttons = new LinearLayout(this);
        // Passing null gives the play button the toggle listener; it starts with the pause icon
        // because playback begins once the first file is prepared.
        playButton = button(buttons, R.drawable.vec_pause, null);
        button(buttons, R.drawable.vec_aspect, v -> expand());
        button(buttons, R.drawable.vec_close, v -> stopSelf());
        window.addView(buttons, new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.RIGHT));
        float density = getResources().getDisplayMetrics().density;
        // 240 by 135 dp is a 16:9 window, e.g. 720 by 405 px at density 3. From API 26 overlays
        // must use TYPE_APPLICATION_OVERLAY, and FLAG_NOT_FOCUSABLE leaves key input to the app
        // below.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams((int) (240 * density), (int) (135 * density),
                Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        lp.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        ((WindowManager) getSystemService(WINDOW_SERVICE)).addView(window, lp);
    }

    ImageView button(LinearLayout parent, int icon, View.OnClickListener listener) {
        ImageView view = new ImageView(this);
        view.setImageResource(icon);
        view.setOnClickListener(listener != null ? listener : v -> {
            if (isPlaying())
                pausePlayback();
            else
                startPlayback();
        });
        // Buttons are 32 dp square, e.g. 96 px at density 3.
        int size = (int) (32 * getResources().getDisplayMetrics().density);
        parent.addView(view, new LinearLayout.LayoutParams(size, size));
        return view;
    }

    public void open(String path) {
        // Each file gets a new player, so the previous one is reset and released first.
        release();
        try {
            mediaPlayer = new abMediaPlayer();
            if (surfaceItem != null)
                surfaceItem.attachTo(mediaPlayer);
            mediaPlayer.setOnPreparedListener(mp -> {
                // startPosition applies to the first file only; zeroing it here makes later files
                // in the list start at 0.
                if (startPosition > 0)
                    mp.seekTo(startPosition);
                startPosition = 0;
                startPlayback();
            });
            mediaPlayer.setOnCompletionListener(mp -> {
                // At the end of a file the next path opens; after the last one the player is
                // paused and the play icon shown.
                if (currentIndex + 1 < playlist.size())
                    open(playlist.get(++currentIndex));
                else
                    pausePlayback();
            });
            mediaPlayer.setDataSource(this, Uri.parse(path), null);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            // A path whose setup throws is only logged.
            e.printStackTrace();
        }
    }

    public boolean isPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    public void startPlayback() {
        if (mediaPlayer == null)
            return;
        // Focus is requested before each start; pausing keeps it, and only onDestroy gives it up.
        updateAudioFocus(true);
        mediaPlayer.start();
        if (playButton != null)
            playButton.setImageResource(R.drawable.vec_pause);
    }

    public void pausePlayback() {
        if (isPlaying())
            mediaPlayer.pause();
        if (playButton != null)
            playButton.setImageResource(R.drawable.vec_play);
    }

    public void updateAudioFocus(boolean on) {
        if (audioManager == null)
            return;
        if (on && !audioFocusHeld) {
            // Focus counts as held only when granted, so after a refusal the next start asks
            // again.
            audioFocusHeld = audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        } else if (!on && audioFocusHeld) {
            audioManager.abandonAudioFocus(focusListener);
            audioFocusHeld = false;
        }
    }

    /** Back to the full player at the popup's position. */
    public void expand() {
        if (mediaPlayer != null) {
            SharedPreferences prefs = getSharedPreferences("localpref", Context.MODE_PRIVATE);
            // The popup's current position and duration are stored for this path before playVideos
            // hands the list and index to the full player.
            VideoFileUtils.saveProgress(playlist.get(currentIndex), mediaPlayer.getCurrentPosition(), mediaPlayer.getDuration(), prefs, true);
        }
        VideoFileUtils.playVideos(this, playlist, currentIndex, false);
        stopSelf();
    }

    void release() {
        if (mediaPlayer != null) {
            // The field is nulled after release so isPlaying and startPlayback treat the service
            // as having no player.
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onDestroy() {
        // The player is freed before focus is abandoned and the overlay window is removed from the
        // window manager.
        release();
        updateAudioFocus(false);
        if (window != null)
            ((WindowManager) getSystemService(WINDOW_SERVICE)).removeView(window);
        window = null;
        super.onDestroy();
    }
}
