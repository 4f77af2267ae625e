/*
 * Runs a bound and started Android service that keeps a video's playback going in the background,
 * with a playlist, shuffle, repeat modes and an ongoing foreground notification. A client bound
 * through LocalBinder can hand over a running PlayerEngine with its playlist state through
 * attachPlayer; otherwise openSource builds a fresh engine whose prepared callback starts it. The
 * completion listener and the notification buttons, routed back through onStartCommand, move
 * between tracks. They call computeNextIndex first, which fills nextIndex and previousIndex from
 * playlist, currentIndex, playHistory, playMode and shuffleEnabled. EventBus string messages
 * report play-state changes and carry close and save-position requests.
 */
package com.mp.videoplayer.video.services;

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
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.RemoteViews;

import androidx.annotation.RequiresApi;

import com.android.media.video.player.abMediaPlayer;
import com.mp.videoplayer.MyApplication;
import com.mp.videoplayer.R;
import com.mp.videoplayer.video.activity.VideoPlayActivity;

import lib.player.media.engine.core.api.PlayerEngine;
import app.util2.AppUtils;
import app.audio.focus.AudioFocusListener;
import app.video.library.FileDataSource;
import app.video.library.PlayerPreferences;
import app.video.library.VideoFileUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;
import java.util.Stack;

import org.greenrobot.eventbus.ThreadMode;

public class VideoPlaybackService extends Service {

    public static final int DEFAULT_FLAG = 0x0;
    /**
     * Entries are parsed with Uri.parse in openSource, so they may be plain file paths or URIs.
     */
    public ArrayList<String> playlist;
    /**
     * Index into playlist of the current track; -1 means before the first track, so the next
     * sequential step lands on 0.
     */
    public int currentIndex;
    /**
     * Indices already played while shuffling, with the newest on top; playNext pushes,
     * action_previous pops, and its size plus one is compared with the playlist size to tell when
     * every track has been played.
     */
    public Stack<Integer> playHistory;
    /**
     * Outputs of computeNextIndex; -1 means there is no such track.
     */
    public int nextIndex, previousIndex;
    // 0 = no repeat, 1 = repeat current, 2 = repeat all
    public int playMode = 0;
    /**
     * computeNextIndex clears this for good once the playlist has two entries or fewer; only
     * attachPlayer with a non-null playlist sets it again.
     */
    public boolean shuffleEnabled = false;
    /**
     * Created lazily and reseeded from the clock whenever a repeat-all shuffle cycle restarts.
     */
    public Random random = null;
    public PlayerEngine player;
    public String currentPath;
    /**
     * Id of the latest start request, passed to stopSelf; -1 until onStartCommand has run.
     */
    public int startId = -1;
    /**
     * Mirrors whether playback is running; it picks the notification's play or pause icon and
     * togglePlayPause chooses its branch from it, not from playerState.
     */
    public boolean playing = false;

    public final IBinder binder = new LocalBinder();
    public PlayerPreferences mediaHelper;

    public SharedPreferences defaultPrefs;

    public final AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioFocusListener(this);
    public AudioManager audioManager;
    public NotificationManager notificationManager;
    /**
     * prepareAsync in openSource ends here; the state must become PS_PREPARED before
     * startPlayback, because isPlayerValid rejects PS_INIT.
     */
    public final PlayerEngine.OnPreparedListener preparedListener = new PlayerEngine.OnPreparedListener() {
        @Override
        public void onPrepared(PlayerEngine mp) {
            playerState = PS_PREPARED;
            startPlayback();
        }
    };
    public final PlayerEngine.OnCompletionListener completionListener = new PlayerEngine.OnCompletionListener() {
        @Override
        public void onCompletion(PlayerEngine mp) {
            playerState = PS_COMPLETED;
            try {
                // Autoplay defaults to on when the preference is unset.
                if (defaultPrefs.getBoolean(getString(R.string.key_autoplaynxt), true)) {
                    // The last track needs special handling unless repeat-current is on or shuffle
                    // still has unplayed tracks; playNext handles those.
                    if (currentIndex == playlist.size() - 1 && playMode != 1
                            && !(shuffleEnabled && playHistory.size() + 1 < playlist.size())) {
                        if (playMode == 2) {
                            // repeat all: start over from the beginning
                            currentIndex = -1;
                            previousIndex = -1;
                            nextIndex = -1;
                            playHistory = new Stack<>();
                            playNext();
                        } else {
                            stopPlayback(true);
                        }
                    } else {
                        playNext();
                    }
                } else {
                    stopPlayback(true);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };
    /**
     * PS_ERROR equals PS_INVALID, so isPlayerValid fails and start or pause requests do nothing
     * until a new source is opened.
     */
    public final PlayerEngine.OnErrorListener errorListener = new PlayerEngine.OnErrorListener() {
        @Override
        public boolean onError(PlayerEngine mp, int what, int extra) {
            playerState = PS_ERROR;
            playing = false;
            updateNotification();
            return true;
        }
    };
    // player states
    private static final int PS_INVALID = -1;
    private static final int PS_IDLE = 0;
    private static final int PS_INIT = 1;
    private static final int PS_PREPARED = 2;
    private static final int PS_PLAYING = 3;
    private static final int PS_PAUSED = 4;
    private static final int PS_COMPLETED = 5;
    /**
     * Shares its value with PS_INVALID, so both states are treated alike.
     */
    private static final int PS_ERROR = PS_INVALID;
    public int playerState = PS_IDLE;

    public SharedPreferences localPrefs;


    public boolean active = true;
    public boolean audioFocusHeld = false;
    public final IntentFilter noisyFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
    /**
     * Pauses when the system reports that audio output is about to become noisy, for example when
     * headphones are unplugged.
     */
    public final BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equalsIgnoreCase(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                pausePlayback();
            }
        }
    };

    /**
     * The audioFocusHeld flag keeps requests and releases paired, so repeated calls neither
     * request nor abandon focus twice; the bgm_state parameter is set to match each change.
     */
    public final void updateAudioFocus(boolean on) {
        if (audioManager == null)
            return;
        if (on) {
            if (!audioFocusHeld) {
                int ret = audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
                if (ret == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    audioFocusHeld = true;
                    audioManager.setParameters("bgm_state=true;");
                }
            }
        } else {
            if (audioFocusHeld) {
                audioFocusHeld = false;
                audioManager.abandonAudioFocus(audioFocusListener);
                audioManager.setParameters("bgm_state=false;");
            }

        }

    }

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    /**
     * Creates the channel only if it is missing, with low importance, no sound, lights or
     * vibration, and returns its id for the notification builder; updateNotification calls this
     * only on Android O and later.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    public final String createNotificationChannel() {
        String channelId = "my_service";
        String channelName = getString(R.string.app_name);

        if (notificationManager.getNotificationChannel(channelId) == null) {
            NotificationChannel chan = new NotificationChannel(channelId,
                    channelName, NotificationManager.IMPORTANCE_LOW);
            chan.setLightColor(Color.BLUE);
            chan.enableLights(false);
            chan.setSound(null, null);
            chan.enableVibration(false);
            chan.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            notificationManager.createNotificationChannel(chan);
        }

        return channelId;

    }

    /**
     * Fills nextIndex and previousIndex without moving currentIndex, so callers decide whether to
     * advance or step back.
     */
    public final void computeNextIndex() {
        nextIndex = previousIndex = -1;
        int playCount = playlist.size();
        // shuffling is switched off for good once the playlist has two entries or fewer
        boolean shuffle = shuffleEnabled &= playCount > 2;
        // Repeat-current makes both neighbours the current track, even when shuffle is on.
        if (playMode == 1) {
            previousIndex = nextIndex = currentIndex;
        } else if (shuffle) {
            if (!playHistory.isEmpty()) {
                previousIndex = playHistory.peek().intValue();
                // Make sure the position is valid
                while (!(previousIndex >= 0 && previousIndex < playlist.size())) {
                    playHistory.remove(playHistory.size() - 1);
                    if (playHistory.isEmpty()) {
                        previousIndex = -1;
                        break;
                    }
                    previousIndex = playHistory.peek().intValue();
                }
            }

            // Every other track has been played: e.g. five tracks with four in the history.
            // Without repeat there is no next track; with repeat-all the history is cleared and a
            // new cycle begins.
            if (playHistory.size() + 1 == playCount) {
                if (playMode == 0) {
                    nextIndex = -1;
                    return;
                } else {
                    playHistory.clear();
                    random = new Random(System.currentTimeMillis());
                }
            }
            if (random == null) {
                random = new Random(System.currentTimeMillis());
            }
            int nextInt;
            // Draws random indices until one is neither the current track nor already in the
            // history.
            do {
                nextInt = random.nextInt(playCount);
                nextIndex = nextInt;
            } while (!(nextInt != currentIndex && !playHistory.contains(nextInt)));
        } else {
            // Example: three tracks, currentIndex 2, gives previousIndex 1 and nextIndex -1
            // without repeat, or 0 with repeat-all.
            if (currentIndex > 0) {
                previousIndex = currentIndex - 1;
            }
            if (currentIndex + 1 < playCount) {
                nextIndex = currentIndex + 1;
            } else if (playMode == 0) {
                nextIndex = -1;
            } else {
                nextIndex = 0;
            }
        }
    }

    /**
     * Takes the file name from the engine's data source; returns null when there is no engine,
     * which leaves the notification text empty.
     */
    public String getCurrentTrackName() {
        synchronized (this) {
            if (player != null) {
                String fn = AppUtils.getFileName(player.getDataSource());
                return fn;
            }
            else
                return null;
        }
    }

    /**
     * Only the prepared, playing, paused and completed states pass, so the engine can be started
     * or paused.
     */
    public final boolean isPlayerValid() {
        return (player != null && playerState != PS_INVALID && playerState != PS_IDLE && playerState != PS_INIT);
    }

    /**
     * When nextIndex is -1 nothing changes and the current engine is kept. Otherwise the old
     * engine is released and openSource builds a new one, whose prepared callback starts playback.
     */
    public final void playNext() {
        try {
            computeNextIndex();
            if (nextIndex != -1) {
                // Pushing the track being left lets action_previous return to it while shuffling.
                if (shuffleEnabled && currentIndex >= 0 && nextIndex != currentIndex)
                    playHistory.push(currentIndex);
                currentIndex = nextIndex;
                currentPath = playlist.get(currentIndex);
                releasePlayer();
                openSource(currentPath);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final void pausePlayback() {
        synchronized (this) {
            if (isPlayerValid() && player.isPlaying()) {
                player.pause();
                playerState = PS_PAUSED;
                playing = false;
            }
            // The notification and the play-state event are sent even when nothing was paused, so
            // listeners can resync.
            updateNotification();
            EventBus.getDefault().post("com.android.vid.playstate");
        }
    }

    public final void startPlayback() {
        synchronized (this) {
            if (isPlayerValid()) {
                player.start();
                playerState = PS_PLAYING;
                playing = true;
            }
            updateNotification();
            EventBus.getDefault().post("com.android.vid.playstate");

            // Focus is requested after each start; updateAudioFocus ignores the request if focus
            // is already held.
            updateAudioFocus(true);

        }
    }

    /**
     * Leaves the field pointing at the released engine with state PS_IDLE, so isPlayerValid fails
     * until openSource or attachPlayer installs a new one.
     */
    public final void releasePlayer() {
        try {
            if (player != null) {
                player.reset();
                player.release();
                playerState = PS_IDLE;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Gives clients in the same process direct access to this service instance.
     */
    public class LocalBinder extends Binder {
        public VideoPlaybackService getService() {
            return VideoPlaybackService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onRebind(Intent intent) {
    }


    /**
     * Installs this service's listeners on the given engine. The playlist fields are replaced only
     * when playList is non-null; openSource passes null, so its call just rewires the listeners
     * and keeps the current playlist. Each call also refreshes the notification and requests audio
     * focus.
     */
    public void attachPlayer(PlayerEngine newplayer, int _playerstate, Stack<Integer> playHistory, ArrayList<String> playList, int _currentIndex, int playMode, boolean shuffleEnabled, String pathToPlay) {
        PlayerEngine oldplayer = player;
        player = newplayer;
        player.setOnPreparedListener(preparedListener);
        player.setOnCompletionListener(completionListener);
        player.setOnErrorListener(errorListener);
        playing = player.isPlaying();
        if(playList!=null) {


            playerState = _playerstate;

            playlist = playList;
            currentIndex = _currentIndex;
            this.playHistory = playHistory;
            this.playMode = playMode;
            this.shuffleEnabled = shuffleEnabled;

            currentPath = pathToPlay;
            // The handed-over video now plays in the background: the home screen's bar shows it
            // and a tap on the bar opens the video player.
            MyApplication.AppState.miniPlayerActive = MyApplication.AppState.videoMode = true;
        }

        updateNotification();
        updateAudioFocus(true);

    }
    @Override
    public void onCreate() {
        // The service is being created
        super.onCreate();
        mediaHelper = new PlayerPreferences(this);
        defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        localPrefs = getSharedPreferences("localpref", Context.MODE_PRIVATE);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The receiver and the EventBus registration are undone in onDestroy.
        if (noisyReceiver != null)
            registerReceiver(noisyReceiver, noisyFilter);

        EventBus.getDefault().register(this);
    }

    /**
     * Creates a new abMediaPlayer each time, so callers release the previous engine first.
     */
    public final void openSource(String _sourceTopPlay) {
        String dataSource = _sourceTopPlay;

        try {
            player = new com.android.media.video.player.abMediaPlayer();
            com.android.media.video.player.abMediaPlayer.native_setLogLevel(8);
            boolean decode = false;
            if (localPrefs != null) {
                // A per-source boolean stored under the source string plus a suffix; its negation
                // is passed to configureMediaCodec.
                decode = localPrefs.getBoolean(_sourceTopPlay + "decodr", false) ;
            }

            boolean b_3c = !decode;
            AppUtils.configureMediaCodec((abMediaPlayer) player,mediaHelper,true,b_3c);


            Uri uri = Uri.parse(dataSource);
            String scheme = uri.getScheme();

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                if (mediaHelper.isMediaDataSourceEnabled()&& (TextUtils.isEmpty(scheme) || scheme.equalsIgnoreCase("file")) ) {
                    FileDataSource s = new FileDataSource(new File(TextUtils.isEmpty(scheme) ? dataSource : uri.getPath()));
                    player.setMediaDataSource(s);
                } else {
                    player.setDataSource(this, uri, null);
                }
            } else


                player.setDataSource(this, uri, null);
            // 3 is the value of AudioManager.STREAM_MUSIC.
            player.setAudioStreamType(3);
            player.prepareAsync();

            // Stays PS_INIT until preparedListener runs.
            playerState = PS_INIT;

            attachPlayer(player, -1, null, null, -1, -1, false, null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Unlike releasePlayer, this drops the engine reference. stopSelf with startId stops the
     * service only if no newer start request arrived; bfull additionally ends native profiling.
     */
    public void stopPlayback(boolean bfull) {
        synchronized (this) {
            try {
                if (player != null ) {
                    player.stop();
                    player.release();
                    player = null;
                    playerState = PS_IDLE;

                }
                MyApplication.AppState.miniPlayerActive = MyApplication.AppState.videoMode = false;
                stopSelf(startId);
                if(bfull) {
                    abMediaPlayer.native_profileEnd();
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Has no effect before any engine exists; after stopPlayback, player is null.
     */
    public void togglePlayPause() {
        if (player == null)
            return;
        try {
            if (playing)
                pausePlayback();
            else
                startPlayback();
            updateNotification();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        
    }
    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        updateAudioFocus(false);
        releasePlayer();
        if (noisyReceiver != null) {
            unregisterReceiver(noisyReceiver);
        }
        // Posted after release, so listeners see the final stopped state.
        EventBus.getDefault().post("com.android.vid.playstate");
        super.onDestroy();

    }

    /**
     * Every call rebuilds both layouts and reposts them under id 1 through startForeground, which
     * keeps the service in the foreground while the notification reflects the current track and
     * playing state.
     */
    public final void updateNotification() {
        try {
            Notification note = null;
            RemoteViews largeNotifView = new RemoteViews(getPackageName(), R.layout.lin_notific_expanded);
            RemoteViews notifView = new RemoteViews(getPackageName(), R.layout.lin_notif);

            // SET VALUES
            notifView.setImageViewResource(R.id.albumArt, R.drawable.music_default_sml);
            largeNotifView.setImageViewResource(R.id.albumArt, R.drawable.music_default_sml);
            notifView.setTextViewText(R.id.trackname, getCurrentTrackName());
            largeNotifView.setTextViewText(R.id.title, getCurrentTrackName());
            int idplay = playing ? R.drawable.widget_music_pause : R.drawable.widget_music_play;
            notifView.setImageViewResource(R.id.play_pause, idplay);
            largeNotifView.setImageViewResource(R.id.play_pause, idplay);

            ComponentName componentName = new ComponentName(this, VideoPlaybackService.class);

            // SET BUTTON INTENTS
            Intent buttonIntent = new Intent("action_toggle_pause_noti");
            buttonIntent.setComponent(componentName);
            // All button intents share request code 0 but carry different actions, so each yields
            // its own PendingIntent; onStartCommand matches these action strings.
            PendingIntent buttonLaunch = PendingIntent.getService(this, 0, buttonIntent, PendingIntent.FLAG_IMMUTABLE);
            notifView.setOnClickPendingIntent(R.id.play_pause, buttonLaunch);
            largeNotifView.setOnClickPendingIntent(R.id.play_pause, buttonLaunch);

            buttonIntent = new Intent("action_previous");
            buttonIntent.setComponent(componentName);
            buttonLaunch = PendingIntent.getService(this, 0, buttonIntent, PendingIntent.FLAG_IMMUTABLE);
            // Only the expanded layout offers a previous button.
            largeNotifView.setOnClickPendingIntent(R.id.previous, buttonLaunch);

            buttonIntent = new Intent("action_next");
            buttonIntent.setComponent(componentName);
            buttonLaunch = PendingIntent.getService(this, 0, buttonIntent, PendingIntent.FLAG_IMMUTABLE);
            notifView.setOnClickPendingIntent(R.id.next, buttonLaunch);
            largeNotifView.setOnClickPendingIntent(R.id.next, buttonLaunch);

            buttonIntent = new Intent("video.player.music.action_close");
            buttonIntent.setComponent(componentName);
            buttonLaunch = PendingIntent.getService(this, 0, buttonIntent, PendingIntent.FLAG_IMMUTABLE);
            notifView.setOnClickPendingIntent(R.id.close, buttonLaunch);
            largeNotifView.setOnClickPendingIntent(R.id.close, buttonLaunch);

            // make note
            Notification.Builder builder = null;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                builder = new Notification.Builder(this, createNotificationChannel());
            } else {
                builder = new Notification.Builder(this);
            }


            builder.setSmallIcon(R.drawable.widget_music_play)
                    .setAutoCancel(false).setOngoing(true);
            Intent i = new Intent(this, VideoPlayActivity.class);
            // Tapping the notification body opens VideoPlayActivity.
            PendingIntent pc = PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            notifView.setOnClickPendingIntent(R.id.content, pc);
            largeNotifView.setOnClickPendingIntent(R.id.content, pc);

            builder.setVisibility(Notification.VISIBILITY_PUBLIC);

            note = builder.build();
            note.contentView = notifView;
            note.bigContentView = largeNotifView;
            // Any failure while building the notification is only logged, leaving the previous
            // notification in place.
            startForeground(1, note);
        } catch (NoSuchMethodError ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Kept for stopSelf in stopPlayback.
        this.startId = startId;
        if (intent != null) {
            final String action = intent.getAction();
            final String command = intent.getStringExtra("command");

            if ("action_toggle_pause_noti".equals(action)) {
                togglePlayPause();
            } else if ("action_next".equals(action)) {
                playNext();
            } else if ("action_previous".equals(action)) {
                try {

                    // Run only for its previousIndex; currentIndex is set here instead of through
                    // playNext.
                    computeNextIndex();

                    // With no previous track, e.g. sequential play at index 0, playback restarts
                    // at index 0.
                    if (previousIndex == -1) {
                        currentIndex = 0;
                    } else {
                        // The popped entry is the track about to be played, because previousIndex
                        // was read from the top of the history.
                        if (shuffleEnabled && playMode != 1 && !playHistory.isEmpty())
                            playHistory.pop();
                        currentIndex = previousIndex;
                    }
                    currentPath = playlist.get(currentIndex);
                    releasePlayer();
                    openSource(currentPath);


                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else if ("video.player.music.action_close".equals(action)) {
                stopPlayback(true);
            }
        }
        return START_NOT_STICKY; // Means we started the service, but don't want
        // it to
        // restart in case it's killed.
    }

    @Override
    public boolean onUnbind(Intent intent) {

        // Returning true asks for onRebind on later binds; a paused or idle service stops when its
        // last client unbinds, without ending native profiling.
        if (!playing)
            stopPlayback(false);
        return true;
    }

    /**
     * Delivered on the main thread, so it is serialised with other main-thread calls into the
     * service.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(String action) {
        if(action==null){}
		else if ("video.player.music.action_closeservice".equals(action))
        {
            stopPlayback(false);
        }
		else if ("video.player.music.action_savetime".equals(action))
		{
			// Stays -1 for position and duration when no engine exists, and that is what gets
			// saved.
			long _startPos = -1;
           long  _duration = -1;
           String path = currentPath;
			if(player!=null) {
				 _startPos = player.getCurrentPosition();
				 _duration = player.getDuration();
			}
			// Saves the position and duration under the current path before the full stop releases
			// the engine.
			VideoFileUtils.saveProgress(path ,_startPos,_duration,localPrefs,true);
			
			stopPlayback(true);
		}
    };
}
