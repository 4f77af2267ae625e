/*
 * Runs a floating audio player as a foreground service. Two overlay windows, a draggable player
 * panel and a trash target, sit above other apps while a MediaPlayer subclass plays the first URI
 * passed in the start intent. openUri prepares the source asynchronously, and
 * FloatingPlayer.onPrepared then starts playback, reads the duration and begins a Handler loop; in
 * that loop updateProgress redraws the time and seek bar and returns the delay to the next tick.
 * Seek bar drags store a pending position that is seeked with throttling, and audio focus changes
 * and becoming-noisy broadcasts pause or resume playback. Dropping the panel on the trash, the
 * close button or the notification stops the service, and its onDestroy then releases the player,
 * the overlays and the receiver.
 */
package com.mp.videoplayer.audio.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mp.videoplayer.R;
import com.mp.videoplayer.activity.MainActivity;

import app.util.AppUtils;
import app.util.MediaUtils;

import java.io.File;
import java.util.ArrayList;

public class fltser extends Service implements MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener, SeekBar.OnSeekBarChangeListener {
    public View popupView, trashView;
    public WindowManager windowManager;
    public AudioManager audioManager;
    public FloatingPlayer player;
    public SharedPreferences prefs;
    public SeekBar progressBar;
    public TextView currentTimeText, totalTimeText;
    public ImageView playButton, coverImage;
    /**
     * Playback list from the start intent; only its first entry is opened.
     */
    public ArrayList<String> uris;
    public NotificationManager notificationManager;

    /**
     * Set only when a transient focus loss paused playback, so a later focus gain resumes in that
     * case and not after a permanent loss.
     */
    public boolean pausedByFocus;

    //------------------------------------------------------------------
    // Focus + becoming becomingNoisy logic
    //------------------------------------------------------------------


    public final AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
        // With no player there is nothing to pause or resume, so focus is given up instead.
        public void onAudioFocusChange(int change) {
            if (player == null) {
                audioManager.abandonAudioFocus(this);
                return;
            }

            switch (change)
            {
                case AudioManager.AUDIOFOCUS_GAIN:
                    if (pausedByFocus) {
                        pausedByFocus = false;
                        startPlayback(fltser.this);
                    }
                    break;

                // A permanent loss clears the flag so a later gain does not restart playback.
                case AudioManager.AUDIOFOCUS_LOSS:
                    pausedByFocus = false;
                    player.pause();
                    break;

                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // Ducking is handled like a transient loss: playback pauses rather than lowering
                // its volume.
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    if (player.isPlaying())
                    {
                        pausedByFocus = true;
                        player.pause();
                    }
                    break;
            }

            // Runs for every focus change; when playback is no longer running this also cancels
            // the pending progress ticks.
            updatePlayButton();
        }
    };

    /** Pauses playback when audio is about to become noisy */
    public final BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The system sends this broadcast when output is about to leave headphones, as when
            // they are unplugged; playback is paused here and is not resumed automatically.
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction()))
            {

                if (player != null && player.isPlaying()) {
                    player.pause();
                    updatePlayButton();
                }
            }
        }
    };

    /**
     * Requests audio focus, starts playback and schedules progress updates.
     */
    public static void startPlayback(fltser player)
    {
        // Works on the service passed in; if its audio manager or player is missing, nothing
        // happens.
        AudioManager audioManager = player.audioManager;
        if (audioManager == null || player.player == null)
            return;

        try
        {

            // Focus is requested as transient gain, as for a short preview, and playback starts
            // only when it is granted.
            if (audioManager.requestAudioFocus(player.focusListener,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
                return;

            // start throws IllegalStateException in states where starting is not allowed, such as
            // before preparation; it is caught and logged.
            player.player.start();
            // First progress tick after 200 ms; later delays come from updateProgress.
            player.scheduleProgressUpdate(200L);
       }
        catch (IllegalStateException e)
        {

            e.printStackTrace();
        }
    }

    @Override
    public void attachBaseContext(Context newBase) {

        super.attachBaseContext(newBase);
    }

    /**
     * Shared zero, used as the list index in onStartCommand and as the unknown-duration value in
     * onPrepared.
     */
    public static final int zero=0;

    @Override
    public IBinder onBind(Intent arg0) {
        // Started-only service: returning null means clients cannot bind.
        return null;
    }
    /**
     * MediaPlayer subclass that is its own prepared listener and carries a back reference to the
     * owning service, set in onCreate; prepared tells openUri whether a stop and reset are needed
     * before a new source is loaded.
     */
    public static class FloatingPlayer extends MediaPlayer implements MediaPlayer.OnPreparedListener {
        public boolean prepared = false;
        public fltser service;

        @Override
        public void onPrepared(MediaPlayer mp) {
            prepared = true;

            if (service.player != null) {

                service.player = (FloatingPlayer) mp;
                MediaPlayer player = service.player;
                player.start();
                if (player != null) {
                    service.durationMs = player.getDuration();
                    // Only a nonzero duration makes the seek bar visible and fills in the total
                    // time, passed to formatDuration in whole seconds.
                    if (service.durationMs != zero) {
                        service.progressBar.setVisibility(View.VISIBLE);
                        service.totalTimeText.setText(MediaUtils.formatDuration(service, service.durationMs / 1000));
                    }
                    // The seek listener is attached only now, so drags made before preparation are
                    // not reported to the service.
                    service.progressBar.setOnSeekBarChangeListener(service);

                    // Transient focus is requested after playback has already started, and only
                    // then does the progress loop begin.
                    service.audioManager.requestAudioFocus(
                            service.focusListener,
                            AudioManager.STREAM_MUSIC,
                            AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
                    service.scheduleProgressUpdate(200L);
                    service.updatePlayButton();
                }
            }
        }
    }

    public final Notification buildNotification() {
        PendingIntent contentIntent;
        ComponentName component = new ComponentName(this, fltser.class);
        // Tapping the notification sends the stop action back to this service through
        // onStartCommand.
        Intent intent = new Intent("video.activity_videoplayer.music.activity_videoplayer.ACTION_STOP");
        intent.setComponent(component);
        contentIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder;
        if(Build.VERSION.SDK_INT>=26) {
            String channel_id = "my_service";

            // The channel is looked up first so it is created once and reused by later builds.
            NotificationChannel channel = notificationManager.getNotificationChannel(channel_id);
            if (channel == null) {
                CharSequence channel_name = getString(R.string.app_name);
                // Low importance with lights, sound and vibration off keeps the ongoing
                // notification silent.
                channel = new NotificationChannel(channel_id, channel_name, NotificationManager.IMPORTANCE_LOW);

                channel.enableLights(false);
                channel.setSound(null, null);
                channel.enableVibration(false);
                channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

                notificationManager.createNotificationChannel(channel);
            }
            builder = new Notification.Builder(this, channel_id);
        }else
            builder = new Notification.Builder(this);



        return  builder
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.touchstop))
                .setSmallIcon(R.drawable.def_img_sml)
                .setContentIntent(contentIntent)
                .build();

    }

    //------------------------------------------------------------------
    // Background music progress update
    //------------------------------------------------------------------

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning false makes MediaPlayer call the completion listener after an error, so
        // onCompletion fills the bar and resets the button.
        return false;
    }

    /**
     * Seek target in milliseconds set by a user drag; -1 means none is pending, and updateProgress
     * then reads the real player position.
     */
    public long pendingSeekPos = -1;
    /**
     * elapsedRealtime of the last seek actually sent, used for throttling.
     */
    public long lastSeekTime;
    /**
     * True while the finger is on the seek bar; updateProgress then leaves the bar alone so it
     * does not jump under the finger.
     */
    public boolean seeking = false;

    public final Handler progressHandler = new Handler()
    {
        @Override
        public void handleMessage(final Message msg)
        {
            // Each tick updates the display and schedules the next one with the delay it returns,
            // forming a loop that runs until message 1 is removed.
            if (msg.what == 1)
            {
                scheduleProgressUpdate(updateProgress());
            }
        }
    };
    public final void scheduleProgressUpdate(final long delay)
    {
        if (progressHandler != null)
        {
            Message m = progressHandler.obtainMessage(1);
            // Any queued tick is removed before the new one is sent, so repeated calls leave one
            // pending tick instead of parallel loops.
            progressHandler.removeMessages(1);
            progressHandler.sendMessageDelayed(m, delay);
        }
    }

    /**
     * Track length in milliseconds from onPrepared; zero or less is treated as unknown.
     */
    public int durationMs;
    /**
     * Updates the progress display and returns the delay until the next update.
     */
    public final long updateProgress() {
        // Before a player exists, the loop just polls again in half a second.
        if (player == null) return 500L;

        try {
            // During a drag the pending target is shown instead of the player position, so the
            // time follows the finger.
            long currentPos = (pendingSeekPos >= 0) ? pendingSeekPos : player.getCurrentPosition();

            // An unknown position or duration shows a placeholder and a full bar.
            if (currentPos < 0 || durationMs <= 0) {
               currentTimeText.setText("--:--");
                if (!seeking) progressBar.setProgress(1000);

            } else {
                currentTimeText.setText(MediaUtils.formatDuration(this, currentPos / 1000));
                // Scales to the seek bar's 0 to 1000 range in long arithmetic; e.g. 30,000 ms of a
                // 120,000 ms track gives 250.
                int newProgress = (int) (1000L * currentPos / durationMs);
                if (!seeking) progressBar.setProgress(newProgress);

                // Handle visibility based on play state
                if (player.isPlaying()) {

                   currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    // While paused, each 500 ms tick toggles the time text's visibility so it
                    // blinks; during a drag it stays shown.
                    if (!seeking)
                   currentTimeText.setVisibility(currentTimeText.getVisibility() == View.INVISIBLE ? View.VISIBLE : View.INVISIBLE);
                    else
                   currentTimeText.setVisibility(View.VISIBLE);
                    return 500L; // Blink the time slowly while paused
                }
            }

            // Accurate progress timing
            int msToNextPixel = 1000 - (int) (currentPos % 1000);
            int totalWidth = progressBar.getWidth();
            if (totalWidth == 0) totalWidth = 320; // Safe fallback

            // Milliseconds of track per seek bar pixel. If this is above the time to the next
            // second, that time is returned; otherwise values under 20 are raised to 20. E.g.
            // 180,000 ms over 600 px gives 300, below 600, so 300 is returned; 600,000 ms gives
            // 1000, so 600 is returned; 6,000 ms gives 10, so 20 is returned.
            int msPerPixel = durationMs / totalWidth;
            if (msPerPixel > msToNextPixel) return msToNextPixel;
            if (msPerPixel < 20) return 20L;
            return msPerPixel;

        } catch (Exception exception) {
            // Any other exceptions - use default delay
            return 500L;
        }
    }
    /**
     * Throttled seek execution. <br></br>
     * - While dragging: allow one seek per ~800ms <br></br>
     * - When the finger lifts: always seek to the final position <br></br>
     */
    public final void seekToPendingPosition(boolean forceFinal)
    {
        // elapsedRealtime is monotonic, so wall-clock changes do not disturb the throttle.
        long now = SystemClock.elapsedRealtime();
        long minDelay = forceFinal ? 200 : 800;

        // A forced final seek always goes through; during a drag, moves within 800 ms of the
        // previous seek only update the text.
        if (forceFinal || now - lastSeekTime > minDelay)
        {
            lastSeekTime = now;
            try
            {
                if (player == null)
                    return;
                // seekTo throws in player states that do not allow seeking; the exception is
                // swallowed so dragging continues.
                player.seekTo((int) pendingSeekPos);

            } catch (Exception ignore)
            {
            }

            // Refresh the display and clear the pending seek when not dragging
            if (!seeking)
            {
                // When called from onStopTrackingTouch, seeking is still true, so this branch runs
                // only for calls made outside a drag; that caller clears the pending position
                // itself.
                updateProgress();
                pendingSeekPos = -1;
            }
        }
    }

    /**
     * Loads a new source into the player created in onCreate; playback begins later in
     * FloatingPlayer.onPrepared, not here.
     */
    public final void openUri(String uri) {
        try {

            // A prepared player is stopped and reset to the idle state, because setDataSource is
            // only allowed there.
            if (player.prepared) {
                player.stop();
                player.reset();
            }

            Uri dummy = Uri.parse(uri);
            // Cleared before loading, so if loading fails the flag stays false and the next call
            // skips stop and reset.
            player.prepared = false;
            player.setDataSource(player.service, dummy);
            player.prepareAsync();
            if (coverImage != null) {
                MediaUtils.loadAlbumArt(this, Uri.parse(uri), coverImage);
            }

        } catch (Exception exception)
        {
             exception.printStackTrace();
            //  handle error
            String message = "Failed to open file: " + exception;
             // Any failure while loading stops the service.
             stopFloating();
        }
    }

@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Null intents and intents without an action are ignored.
        if (intent != null && intent.getAction() != null) {
            switch (intent.getAction()) {
                case "video.activity_videoplayer.music.activity_videoplayer.ACTION_START":
                    try {

                        // Reads the string list extra "uri"; a missing or empty list throws here
                        // and is caught before startForeground is reached.
                        uris = intent.getStringArrayListExtra("uri");
                        openUri(uris.get(zero));
                        // Promoted to foreground with the fixed notification id 9938 once the
                        // source has started loading.
                        startForeground(9938, buildNotification());
                    } catch (Exception exception) {

                        exception.printStackTrace();
                    }
                    break;
                case "video.activity_videoplayer.music.activity_videoplayer.ACTION_STOP":
                    // Starting an activity from a service context needs FLAG_ACTIVITY_NEW_TASK;
                    // the service then stops.
                    Intent intent1 = new Intent(this, MainActivity.class);
                    intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent1);

                    stopFloating();
            }
        }

        // The system does not recreate the service after killing it.
        return Service.START_NOT_STICKY;
    }

    public final void stopFloating(){

        // stopSelf leads to onDestroy, which removes the overlays and releases the player;
        // stopForeground(true) also removes the notification.
        stopSelf();
        stopForeground(true);
    }

    public final void updatePlayButton() {
        if (playButton != null) {
            // The pause icon shows while playing; otherwise pending ticks are cancelled, ending
            // the update loop until startPlayback schedules it again.
            if (player.isPlaying())
                playButton.setImageResource(R.drawable.widget_music_pause);
            else {
                playButton.setImageResource(R.drawable.widget_music_play);
                progressHandler.removeMessages(1);

            }
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {

        // The bar is filled at the end; updatePlayButton then shows the play icon and stops the
        // ticks.
        progressBar.setProgress(1000);

        updatePlayButton();
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void onCreate() {
        // onCreate runs before onStartCommand, so the player, views and managers set up below
        // exist when openUri is first called.
        super.onCreate();

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // Inflate popup view
        popupView = LayoutInflater.from(this).inflate(R.layout.layout_music_flot, null);
        trashView = LayoutInflater.from(this).inflate(R.layout.layout_flot_trash, null);

        // Define popup window layout params
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT>25?WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY:
                        WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT
        );

        // Overlays use TYPE_APPLICATION_OVERLAY above API 25 and TYPE_PHONE before it;
        // FLAG_NOT_FOCUSABLE lets key input reach the app underneath. The panel is anchored
        // top-left, and dragging changes its x and y offsets.
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.x = 0;
        params.y = 100;

        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        windowManager.addView(popupView, params);


        WindowManager.LayoutParams params2 = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT>25?WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY:
                        WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT
        );

        // The trash target sits at the bottom centre in its own window.
        params2.gravity =  Gravity.BOTTOM |Gravity.CENTER_HORIZONTAL;

        windowManager.addView(trashView, params2);

        // Access some views for usage later
        final View collapseView = popupView.findViewById(R.id.collapse_view);
        // Restores the last expanded or collapsed state, expanded by default.
        collapseView.setVisibility(prefs.getBoolean("popupexpnd",true) ?View.VISIBLE:View.GONE);

        progressBar = (SeekBar) popupView.findViewById(R.id.progress);
        // Same 0 to 1000 scale that updateProgress and onProgressChanged use.
        progressBar.setMax(1000); // SeekBar range


        currentTimeText = (TextView) popupView.findViewById(R.id.currenttime);
        totalTimeText = (TextView) popupView.findViewById(R.id.totaltime);


        playButton = (ImageView) popupView.findViewById(R.id.play_btn);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (player == null)
                    return;

                // Resuming goes through startPlayback, so playback starts only when focus is
                // granted.
                if (player.isPlaying())
                {
                    player.pause();
                }
                else
                    startPlayback(fltser.this);

                updatePlayButton();
            }
        });

        coverImage = (ImageView) popupView.findViewById(R.id.img_cover);


        popupView.findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopFloating();
            }
        });
        popupView.findViewById(R.id.open_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent lock = new Intent(fltser.this, MainActivity.class);
                lock.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                startActivity(lock);
                stopFloating();
            }
        });


        // Touch handler for the panel: a short tap toggles the expanded part, a drag moves the
        // window, and a release over the trash stops the service.
        popupView.findViewById(R.id.root_container).setOnTouchListener(new View.OnTouchListener() {
            // moved records whether the trash has already been shown in this drag; overTrash
            // records whether the finger is over it now.
            boolean moved=false,overTrash=false;
            private int initialX,deltaX;
            private int initialY,deltaY;
            private float initialTouchX;
            private float initialTouchY;

            // Screen position and width of the trash window, captured on each touch down for the
            // hit test during moves.
            int[] location = new int[2];
            int ww = 0;
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Saves the window origin and the raw screen touch point; moves are
                        // applied as offsets from both.
                        initialX = params.x;
                        initialY = params.y;
                        initialTouchX = event.getRawX();
                        initialTouchY = event.getRawY();

                        trashView.setVisibility(View.GONE);
                        moved=false;
                        overTrash=false;

                        trashView.getLocationOnScreen(location);
                        ww = trashView.getWidth();

                        WindowManager window = windowManager;
                        File tempAudioFile = AppUtils.tempAudioFile;
                        DisplayMetrics metrics = new DisplayMetrics();
                        window.getDefaultDisplay().getMetrics(metrics);

                        return true;
                    case MotionEvent.ACTION_UP:
                         // A tap needs less than 20 px on both axes and a drag needs more than 50
                         // px on one axis, so a movement in between is neither.
                         deltaX = (int) Math.abs(event.getRawX() - initialTouchX);
                         deltaY = (int) Math.abs(event.getRawY() - initialTouchY);

                        // Define a threshold for what is considered a click
                        final int CLICK_THRESHOLD = 20;

                        // If the movement was small, handle as a click
                        if (deltaX < CLICK_THRESHOLD && deltaY < CLICK_THRESHOLD)
                        {
                            // isVisible is true when the collapse view is gone, or when the panel
                            // view is null; a tap then expands it, otherwise the tap collapses it,
                            // and each state is saved under "popupexpnd".
                            boolean isVisible = popupView == null ||
                                    popupView.findViewById(R.id.collapse_view).getVisibility() == View.GONE;

                            if (isVisible) {

                                prefs.edit().putBoolean("popupexpnd",true).apply();
                                collapseView.setVisibility(View.VISIBLE);


                            } else {

                                collapseView.setVisibility(View.GONE);
                                prefs.edit().putBoolean("popupexpnd",false).apply();

                            }


                        }
                        trashView.setVisibility(View.INVISIBLE);
                        moved=false;

                        // A release over the trash ends the service.
                        if(overTrash)
                            stopFloating();
                        return true;
                    case MotionEvent.ACTION_MOVE:
                         deltaX = (int) Math.abs(event.getRawX() - initialTouchX);
                         deltaY = (int) Math.abs(event.getRawY() - initialTouchY);

                        // Define a threshold for detecting actual movement
                        final int MOVE_THRESHOLD = 50;
                        // Movements of up to 50 px on both axes are ignored, so small jitters do
                        // not move the panel.
                        if (deltaX > MOVE_THRESHOLD || deltaY > MOVE_THRESHOLD) {
                            // Only show trash view when actual movement occurs
                            if (!moved) {
                                trashView.setVisibility(View.VISIBLE);
                                moved = true;
                            }

                            // The finger counts as over the trash when it is below the trash's top
                            // edge and inside its horizontal span; the background changes only
                            // when that state flips.
                            if (location[1] < event.getRawY() && event.getRawX() > location[0] && event.getRawX() < location[0] + ww) {
                                if(!overTrash) trashView.setBackgroundResource(R.drawable.back_floting_play_trash_act);
                                overTrash = true;
                            } else {
                                // else return the default background
                                if(overTrash) trashView.setBackgroundResource(R.drawable.back_floting_play_trash);
                                overTrash = false;
                            }

                            // Example: window at (0, 100), touch down at (200, 300), finger now at
                            // (260, 420); deltaY of 120 passes the threshold and the window moves
                            // to (60, 220).
                            params.x = initialX + (int) (event.getRawX() - initialTouchX);
                            params.y = initialY + (int) (event.getRawY() - initialTouchY);
                            windowManager.updateViewLayout(popupView, params);
                        }
                        return true;
                }
                return false;
            }
        });




        // Initialize audio manager
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        IntentFilter noisyFilter = new IntentFilter();
        noisyFilter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);

        // Registered here and unregistered in onDestroy.
        registerReceiver(noisyReceiver, noisyFilter);
       // The player is created once; it handles its own preparation, while the service handles
       // errors and completion.
       if (player==null) {

           player = new FloatingPlayer();
           player.service = this;
           player.setOnPreparedListener(player);
           player.setOnErrorListener(player.service);
           player.setOnCompletionListener(player.service);

       }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        if (progressHandler != null) {
            // Pending ticks are removed first so no update runs after the views are gone.
            progressHandler.removeMessages(1);
        }
        if (player != null) {
            // Released and nulled so the null checks in the callbacks stop them from acting; audio
            // focus is then given back.
            player.release();
            player = null;
            audioManager.abandonAudioFocus(focusListener);
        }
        // Both overlay windows are removed from the window manager here.
        if (windowManager != null && popupView != null) windowManager.removeView(popupView);
        if (windowManager != null && trashView != null) windowManager.removeView(trashView);

        if (noisyReceiver != null) {

            unregisterReceiver(noisyReceiver);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags set a pending seek, so setProgress calls from updateProgress are
        // ignored. The long cast keeps duration × progress from overflowing: a one-hour track of
        // 3,600,000 ms times 1000 is 3.6 billion. Progress 250 on a 120,000 ms track gives 30,000
        // ms.
        if (!fromUser) return;

        // Save last requested seek position
        pendingSeekPos = ((long) durationMs * progress) / 1000;

        // Fast UI update
        if (pendingSeekPos >= 0 && durationMs > 0)
        {
            // The time text updates on every move, even while the actual seek is being throttled.
            currentTimeText.setText(MediaUtils.formatDuration(this, pendingSeekPos / 1000));
        }

        // Throttle actual player seeking
        seekToPendingPosition(false);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

        // Zeroing the last seek time lets the first move of a new drag seek at once.
        lastSeekTime = 0;
        seeking = true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // The final seek is always made, and then the pending position is cleared.
        seekToPendingPosition(true);
        pendingSeekPos = -1;
        // Clearing seeking after the final seek lets updateProgress move the bar again on its next
        // tick.
        seeking = false;
    }

}
