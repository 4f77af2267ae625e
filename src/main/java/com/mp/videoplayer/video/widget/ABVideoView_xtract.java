/*
 * Plays one path for the cutters' preview on a SurfaceView, with the same state numbers as the
 * main video view. setVideoPath opens the path at once in a new engine player, and the surface
 * callbacks attach or detach that player as the surface comes and goes. Each state change from
 * start, pause, stopPlayback and the player callbacks posts the same string on the default
 * EventBus, so subscribers read the new state back from this view.
 */
package com.mp.videoplayer.video.widget;

import android.content.Context;
import android.net.Uri;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.android.media.video.player.abMediaPlayer;

import d.c.b.a.a.b.b_2;

import org.greenrobot.eventbus.EventBus;


/**
 * The cutters' preview: a surface with the engine player behind it. Each change of the play
 * state is posted as "com.android.vid.playstate".
 */
public class ABVideoView_xtract extends FrameLayout implements SurfaceHolder.Callback {

    public static final int STATE_ERROR = -1;
    public static final int STATE_IDLE = 0;
    public static final int STATE_PREPARING = 1;
    public static final int STATE_PREPARED = 2;
    public static final int STATE_PLAYING = 3;
    public static final int STATE_PAUSED = 4;
    public static final int STATE_PLAYBACK_COMPLETED = 5;

    public b_2 mediaPlayer;
    public int currentState = STATE_IDLE;
    /**
     * Set only by callers; resume clears it before reopening the path.
     */
    public boolean needsResume = false;
    public b_2.e_2 preparedListener;

    private String path;
    /**
     * Kept so a player opened after the surface exists gets it at once; null while there is no
     * surface.
     */
    private SurfaceHolder surfaceHolder;

    public ABVideoView_xtract(Context context) {
        super(context);
        SurfaceView surfaceView = new SurfaceView(context);
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        surfaceView.getHolder().addCallback(this);
    }

    public void setVideoPath(String path) {
        this.path = path;
        openVideo();
    }

    private void openVideo() {
        if (path == null) {
            return;
        }
        // release(false) frees the old player but keeps path, which is about to be reopened.
        release(false);
        try {
            abMediaPlayer player = new abMediaPlayer();
            // The field is set before setup, so the callbacks and release see this player even if
            // setDataSource throws.
            mediaPlayer = player;
            player.setOnPreparedListener(p -> {
                currentState = STATE_PREPARED;
                if (preparedListener != null) {
                    // The prepared listener runs before the state is posted; this view never
                    // starts the player on its own, so the caller decides when to play.
                    preparedListener.h(player);
                }
                postState();
            });
            player.setOnCompletionListener(p -> {
                currentState = STATE_PLAYBACK_COMPLETED;
                postState();
            });
            player.setOnErrorListener((p, what, extra) -> {
                currentState = STATE_ERROR;
                postState();
                return true;
            });
            player.setDataSource(getContext(), Uri.parse(path), null);
            if (surfaceHolder != null) {
                // Without a surface yet, surfaceCreated attaches it later.
                player.setSurface(surfaceHolder.getSurface());
            }
            // Preparing is set before prepareAsync, so a synchronous callback from it would not be
            // overwritten.
            currentState = STATE_PREPARING;
            player.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
            currentState = STATE_ERROR;
        }
    }

    private void postState() {
        EventBus.getDefault().post("com.android.vid.playstate");
    }

    public boolean isInPlaybackState() {
        // Only states 2 to 5 count; preparing, idle and error do not.
        return mediaPlayer != null && currentState != STATE_ERROR && currentState != STATE_IDLE
                && currentState != STATE_PREPARING;
    }

    public boolean isPlaying() {
        return isInPlaybackState() && mediaPlayer.isPlaying();
    }

    public void start() {
        if (isInPlaybackState()) {
            mediaPlayer.start();
            currentState = STATE_PLAYING;
            postState();
        }
    }

    public void pause() {
        // Acts only while actually playing, so a prepared or completed player posts nothing.
        if (isPlaying()) {
            mediaPlayer.pause();
            currentState = STATE_PAUSED;
            postState();
        }
    }

    public void seekTo(long ms) {
        if (isInPlaybackState()) {
            // A seek before preparation is dropped, not kept for later.
            mediaPlayer.seekTo(ms);
        }
    }

    public long getCurrentPosition() {
        // Outside a playback state the position reads as 0.
        return isInPlaybackState() ? mediaPlayer.getCurrentPosition() : 0;
    }

    public void resume() {
        needsResume = false;
        // Reopens the path from the start in a new player; with no path nothing opens.
        openVideo();
    }

    public void stopPlayback() {
        if (mediaPlayer != null) {
            // After the stop the state is idle, so isInPlaybackState stays false until the path is
            // opened again.
            mediaPlayer.stop();
            currentState = STATE_IDLE;
            postState();
        }
    }

    public void release(boolean clearTarget) {
        if (mediaPlayer != null) {
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
            currentState = STATE_IDLE;
        }
        if (clearTarget) {
            // release(true) also forgets the path, so a later resume opens nothing.
            path = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // A player that exists now is attached to the new surface; one opened later picks it up in
        // openVideo.
        surfaceHolder = holder;
        if (mediaPlayer != null) {
            mediaPlayer.setSurface(holder.getSurface());
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The player is detached so it no longer draws into the destroyed surface.
        surfaceHolder = null;
        if (mediaPlayer != null) {
            mediaPlayer.setSurface(null);
        }
    }
}
