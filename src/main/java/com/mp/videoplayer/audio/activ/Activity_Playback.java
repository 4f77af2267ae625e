/*
 * Shows and controls the track loaded in the music service. onCreate binds through MediaUtils and
 * registers on EventBus. On connection, and on each meta, play-state or queue change string the
 * service posts, updateTrackInfo reads everything from the shared MediaUtils.service proxy. While
 * resumed, a handler loop refreshes the position every 500 ms. Buttons and the seek bar call the
 * service and redraw; a lost connection or a negative audio id closes the screen, and onDestroy
 * undoes the registration and the binding.
 */
package com.mp.videoplayer.audio.activ;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.mp.videoplayer.R;
import com.mp.videoplayer.audio.service.MediaPlaybackService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.filebrowser.SleepTimerDialog;
import app.ui.playback.PlaybackSpeedDialog;
import app.util.MediaUtils;
import playback.aidl.IPlaybackService;

/**
 * The now-playing screen that the now-playing bar opens: the current track with its art, position
 * and the controls of the music service, and the ways to its queue, equalizer, speed and timer.
 */
public class Activity_Playback extends AppCompatActivity implements ServiceConnection, View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    /**
     * Kept so onDestroy can unbind the same binding.
     */
    public MediaUtils.AdHandle serviceHandle;
    public TextView titleText, artistText, albumText, currentTimeText, totalTimeText;
    public ImageView coverImage, playPauseButton, shuffleButton, repeatButton, favoriteButton;
    public SeekBar progress;
    /**
     * True between onResume and onPause; the refresher reposts itself only while it is set.
     */
    public boolean resumed;
    public final Handler handler = new Handler();
    public final Runnable refresher = new Runnable() {
        @Override
        public void run() {
            updatePosition();
            // Reposts every 500 ms until onPause clears resumed and removes any pending post.
            if (resumed) handler.postDelayed(this, 500);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acy_playback);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        titleText = findViewById(R.id.txt_title);
        artistText = findViewById(R.id.txt_artist);
        albumText = findViewById(R.id.txt_album);
        currentTimeText = findViewById(R.id.currenttime);
        totalTimeText = findViewById(R.id.totaltime);
        coverImage = findViewById(R.id.img_cover);
        progress = findViewById(R.id.progress);
        // The bar works in thousandths of the track, so 1000 means the end.
        progress.setMax(1000);
        progress.setOnSeekBarChangeListener(this);
        playPauseButton = findViewById(R.id.play_btn);
        shuffleButton = findViewById(R.id.btn_shuffle);
        repeatButton = findViewById(R.id.btn_repeat);
        favoriteButton = findViewById(R.id.btn_favorite);
        for (int id : new int[]{R.id.play_btn, R.id.btn_prev, R.id.btn_next, R.id.btn_shuffle, R.id.btn_repeat, R.id.btn_favorite}) {
            findViewById(id).setOnClickListener(this);
        }
        // MediaUtils.service stays null until the connection is up, which is why every service
        // call below checks for null first.
        serviceHandle = MediaUtils.bindToService(this, this);
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // Runs a first refresh at once rather than after 500 ms.
        handler.post(refresher);
    }

    @Override
    protected void onPause() {
        resumed = false;
        // Drops a post already queued, so the loop can't run once paused.
        handler.removeCallbacks(refresher);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        MediaUtils.unbindFromService(serviceHandle);
        super.onDestroy();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // The first full draw happens once the service proxy is usable.
        updateTrackInfo();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Without the service the screen has nothing to show, so it closes.
        finish();
    }

    /**
     * The main thread mode lets the handler touch views; events are plain strings compared with
     * the service's constants.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(String event) {
        if (MediaPlaybackService.META_CHANGED.equals(event) || MediaPlaybackService.PLAYSTATE_CHANGED.equals(event)
                || MediaPlaybackService.QUEUE_CHANGED.equals(event)) {
            updateTrackInfo();
        }
    }

    public void updateTrackInfo() {
        IPlaybackService service = MediaUtils.service;
        if (service == null) return;
        try {
            long audioId = service.getAudioId();
            // A negative id means no track is loaded, so the screen closes.
            if (audioId < 0) {
                finish();
                return;
            }
            titleText.setText(service.getTrackName());
            artistText.setText(service.getArtistName());
            albumText.setText(service.getAlbumName());
            coverImage.setImageBitmap(MediaUtils.loadArtwork(this, audioId, service.getAlbumId(), true));
            playPauseButton.setImageResource(service.isPlaying() ? R.drawable.vec_pause : R.drawable.vec_play);
            // Off modes are shown dimmed at 0.4 alpha.
            shuffleButton.setAlpha(service.getShuffleMode() == MediaPlaybackService.SHUFFLE_NONE ? 0.4f : 1f);
            int repeat = service.getRepeatMode();
            repeatButton.setAlpha(repeat == MediaPlaybackService.REPEAT_NONE ? 0.4f : 1f);
            // Repeat-current uses the repeat-one icon; none and all share the plain repeat icon.
            repeatButton.setImageResource(repeat == MediaPlaybackService.REPEAT_CURRENT ? R.drawable.vec_repeat_one : R.drawable.vec_repeat);
            favoriteButton.setAlpha(service.isFavorite() ? 1f : 0.4f);
            // Refreshes the time texts and progress right after new track info.
            updatePosition();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void updatePosition() {
        IPlaybackService service = MediaUtils.service;
        if (service == null) return;
        try {
            long pos = service.position();
            long duration = service.duration();
            // The service returns -1 when nothing is prepared; a zero duration would also divide
            // by zero below.
            if (pos < 0 || duration <= 0) return;
            currentTimeText.setText(MediaUtils.formatDuration(this, pos / 1000));
            totalTimeText.setText(MediaUtils.formatDuration(this, duration / 1000));
            // Computed in long before the cast: at 90000 ms of 240000 ms, 1000*90000/240000 = 375.
            progress.setProgress((int) (1000 * pos / duration));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        IPlaybackService service = MediaUtils.service;
        if (service == null) return;
        try {
            int id = v.getId();
            if (id == R.id.play_btn) {
                // Toggles from the service's current state, not from the icon shown.
                if (service.isPlaying()) service.pause();
                else service.play();
            } else if (id == R.id.btn_prev) {
                service.skipToPrevious();
            } else if (id == R.id.btn_next) {
                service.skipToNext();
            } else if (id == R.id.btn_shuffle) {
                // Shuffle flips between none and normal only.
                service.setShuffleMode(service.getShuffleMode() == MediaPlaybackService.SHUFFLE_NONE
                        ? MediaPlaybackService.SHUFFLE_NORMAL : MediaPlaybackService.SHUFFLE_NONE);
            } else if (id == R.id.btn_repeat) {
                // none, then all, then the current track
                int repeat = service.getRepeatMode();
                // Repeat cycles none, all, current, then back to none.
                service.setRepeatMode(repeat == MediaPlaybackService.REPEAT_NONE ? MediaPlaybackService.REPEAT_ALL
                        : repeat == MediaPlaybackService.REPEAT_ALL ? MediaPlaybackService.REPEAT_CURRENT : MediaPlaybackService.REPEAT_NONE);
            } else if (id == R.id.btn_favorite) {
                service.toggleFavorite();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Redraws after every click, even when the call above threw.
        updateTrackInfo();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
        IPlaybackService service = MediaUtils.service;
        // Only user drags seek; the setProgress in updatePosition also calls this method and must
        // not seek.
        if (!fromUser || service == null) return;
        try {
            // Maps the bar value back to milliseconds: 375 of a 240000 ms track seeks to 90000.
            service.seek(service.duration() * value / 1000);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.ac_playback, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // The home arrow closes the screen instead of going to a parent.
            finish();
        } else if (id == R.id.action_queue) {
            startActivity(new Intent(this, Activity_queue.class));
        } else if (id == R.id.action_equalizer) {
            startActivity(new Intent(this, EqualizerActivity.class));
        } else if (id == R.id.action_speed) {
            new PlaybackSpeedDialog().show(getSupportFragmentManager(), "speed");
        } else if (id == R.id.action_timer) {
            new SleepTimerDialog().show(getSupportFragmentManager(), "timer");
        } else {
            // Items not handled here go to the superclass, which returns the result for them.
            return super.onOptionsItemSelected(item);
        }
        return true;
    }
}
