/*
 * Gives activities a MediaSessionCompat when they are created. It sets the transport actions, the
 * media-button flags and a callback that sends commands back to this activity as a
 * PlaybackControlListener. Each new instance points the static mediaSession at its own session.
 * The instance field ownSession makes sure onDestroy releases only the session that instance made.
 * The four listener methods have empty bodies here.
 */
package com.mp.videoplayer.video.activity;

import android.os.Bundle;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.mp.videoplayer.activity.PermissionActivityWithEventBus;

import ui.listener.MediaSessionCallback;

import playback.control.listener.PlaybackControlListener;

public class MediasessionActivity extends PermissionActivityWithEventBus implements PlaybackControlListener {
    /**
     * This field is static. A newer instance's onCreate replaces it, and each instance's onDestroy
     * releases the session that instance created.
     */
    public static MediaSessionCompat mediaSession;
    /**
     * Holds this instance's session, even after a newer instance has replaced the static field.
     */
    private MediaSessionCompat ownSession;
    public PlaybackStateCompat.Builder stateBuilder;
    /**
     * Set only in the constructor and always true there, so onCreate always builds a session.
     */
    public final boolean sessionEnabled;

    public MediasessionActivity() {
        sessionEnabled = true;
    }

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(sessionEnabled) {
            mediaSession = new MediaSessionCompat(this, "MyMediaSession");
            ownSession = mediaSession;
            mediaSession.setCallback(new MediaSessionCallback(this));
            stateBuilder = new PlaybackStateCompat.Builder().setActions(
                    PlaybackStateCompat.ACTION_PLAY |
                    PlaybackStateCompat.ACTION_PAUSE |
                    PlaybackStateCompat.ACTION_PLAY_PAUSE |
                    PlaybackStateCompat.ACTION_STOP |
                    PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
                    PlaybackStateCompat.ACTION_SKIP_TO_NEXT);
            // This sets state only on the builder: playing, position unknown, speed 0.
            stateBuilder.setState(PlaybackStateCompat.STATE_PLAYING,
                                  PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 0);
            mediaSession.setFlags(
            		      MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS 
            			| MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
            mediaSession.setActive(true);
        }
    }
    
    @Override 
    public void onDestroy() {
    	// Null only when no session was created in onCreate.
    	if(ownSession!=null) {
    		ownSession.setActive(false);
    		ownSession.release();
    	}
    	super.onDestroy();
    }

	@Override
	public void onPlayRequested() {
	}

	@Override
	public void onPauseRequested() {
	}

	@Override
	public void onFocusChanged(boolean get) {
	}

	@Override
	public void onSkipRequested() {
	}
}
