/*
 * Plays a queue of MediaStore audio ids through one MediaPlayer. Screens reach it through the
 * ServiceStub that onBind returns, media controllers through SessionCallback and the browser
 * methods, and notification buttons through onStartCommand actions. All of them end in the same
 * open, play, pause, next, prev and seek methods. Every state change goes through notifyChange,
 * which posts the string on EventBus, saves the queue on queue changes, and otherwise refreshes
 * the session and the notification. The queue, its position, the modes and the play position
 * persist in the "Music" prefs and are reloaded in onCreate; the sleep timer and the equalizer
 * follow the default prefs.
 */
package com.mp.videoplayer.audio.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.media.audiofx.PresetReverb;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.media.MediaBrowserServiceCompat;

import com.mp.videoplayer.MyApplication;
import com.mp.videoplayer.R;
import com.mp.videoplayer.audio.activ.Activity_Playback;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;

import app.audio.effects.AudioEffects;
import app.auto.library.LibraryLoadTask;
import app.auto.library.MusicLibrary;
import app.auto.library.QueueBuilder;
import app.playlist.ui2.PlaylistUtils;
import app.service.media.PlaylistUpdateTask;
import app.util.AppUtils;
import com.mp.videoplayer.video.db.AppDatabase;
import app.service.media.CastSessionListener;
import app.service.media.MediaMountReceiver;
import app.service.media.ResetFlagRunnable;
import playback.aidl.IPlaybackService;

/**
 * The music engine: a queue of MediaStore audio ids played by one MediaPlayer, with the audio
 * effects of its session, a media session, the notification and the sleep timer of the prefs.
 * Screens bind to it and call it through IPlaybackService; it tells them of changes by EventBus.
 */
public class MediaPlaybackService extends MediaBrowserServiceCompat
        implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        AudioManager.OnAudioFocusChangeListener, SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * These strings are posted on EventBus; subscribers compare them with equals.
     */
    public static final String META_CHANGED = "com.android.music.metachanged_aby";
    public static final String PLAYSTATE_CHANGED = "com.android.music.playstatechanged_aby";
    public static final String QUEUE_CHANGED = "com.android.music.queuechanged";
    /**
     * Service actions sent by the notification buttons and handled in onStartCommand.
     */
    public static final String TOGGLEPAUSE_ACTION = "com.mp.videoplayer.musicservicecommand.togglepause";
    public static final String NEXT_ACTION = "com.mp.videoplayer.musicservicecommand.next";
    public static final String PREVIOUS_ACTION = "com.mp.videoplayer.musicservicecommand.previous";
    public static final String STOP_ACTION = "com.mp.videoplayer.musicservicecommand.stop";
    public static final int SHUFFLE_NONE = 0, SHUFFLE_NORMAL = 1;
    public static final int REPEAT_NONE = 0, REPEAT_CURRENT = 1, REPEAT_ALL = 2;
    /**
     * enqueue checks only NEXT; NOW, LAST and any other value append to the end.
     */
    public static final int NOW = 1, NEXT = 2, LAST = 3;
    /**
     * One id for both startForeground and notify, so each update replaces the same notification.
     */
    static final int NOTIFICATION_ID = 1010;
    static final String CHANNEL_ID = "music_playback";

    /** Writing the ringtone setting needs the user's WRITE_SETTINGS grant from API 23 on. */
    public static final boolean needsWriteSettings = Build.VERSION.SDK_INT >= 23;

    /**
     * Set to null in onDestroy after release.
     */
    public MediaPlayer player;
    /**
     * transientFlag marks a pause caused by a temporary focus loss, so regaining focus resumes
     * play; castResumed decides whether a new cast session pauses local play.
     */
    public boolean playing, castMediaLoaded, castResumed, transientFlag;
    public boolean storageMounted = true;
    public int mediaMountedCount;

    /**
     * Audio ids in play order; one id may appear in several slots.
     */
    public final ArrayList<Long> queue = new ArrayList<>();
    /**
     * Slots left behind by moveTo, which prev pops in shuffle mode; it is cleared on any change
     * that shifts slot numbers.
     */
    public final ArrayList<Integer> history = new ArrayList<>();
    /**
     * -1 means no current slot.
     */
    public int queuePosition = -1;
    public int shuffleMode = SHUFFLE_NONE, repeatMode = REPEAT_NONE;
    /**
     * True only between a successful openCurrent and the next stopPlayer; position, duration, seek
     * and saveQueue read the player only when it is set.
     */
    public boolean prepared;
    public long audioId = -1, albumId = -1;
    public String title, artist, album, path;
    public boolean favorite;
    public float speed = 1.0f, pitch = 1.0f;
    public float[] balance = {1.0f, 1.0f};
    public AudioEffects effects;
    public PresetReverb reverb;
    /**
     * Tracks left before the timer stops play; 0 means no track-based timer.
     */
    public int tracksToSleep;
    public SharedPreferences prefs;
    public MediaSessionCompat session;
    public MediaMountReceiver mountReceiver;
    public CastSession castSession;
    public MusicLibrary library;
    public CastSessionListener castListener;
    public final Handler handler = new Handler();
    public final Random random = new Random();
    public final IPlaybackService.Stub binder = new ServiceStub();
    /**
     * Clearing "timeout_enabled" here also triggers onSharedPreferenceChanged, which resets both
     * timers.
     */
    public final Runnable sleepTask = new Runnable() {
        @Override
        public void run() {
            pause();
            prefs.edit().putBoolean("timeout_enabled", false).apply();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Relies on MyApplication.onCreate having set AppState first.
        MyApplication.AppState.serviceRunning = true;
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        session = new MediaSessionCompat(this, "MediaPlaybackService");
        session.setCallback(new SessionCallback());
        setSessionToken(session.getSessionToken());
        library = new MusicLibrary(this);
        mountReceiver = new MediaMountReceiver(this);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_EJECT);
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        // Media mount broadcasts carry a file URI, and a filter without a data scheme would not
        // match them.
        filter.addDataScheme("file");
        // The flag form of registerReceiver is used from API 33 on, where RECEIVER_EXPORTED
        // exists.
        if (Build.VERSION.SDK_INT >= 33) registerReceiver(mountReceiver, filter, Context.RECEIVER_EXPORTED);
        else registerReceiver(mountReceiver, filter);
        prefs.registerOnSharedPreferenceChangeListener(this);
        // If getting the cast context throws, castListener stays null and onDestroy skips its
        // removal.
        try {
            CastSessionListener listener = new CastSessionListener(this);
            CastContext.getSharedInstance(this).getSessionManager().addSessionManagerListener(listener, CastSession.class);
            castListener = listener;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Equalizer settings are applied only when the "eqkey" pref is on.
        if (prefs.getBoolean("eqkey", false)) applyEqualizerPrefs();
        // Runs last, since it opens a track in the player set up above.
        reloadQueue();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Media browser clients get the MediaBrowserServiceCompat binder; every other bind gets
        // the AIDL stub.
        if (SERVICE_INTERFACE.equals(intent.getAction())) return super.onBind(intent);
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A restarted service can receive a null intent; it matches no action and does nothing.
        String action = intent == null ? null : intent.getAction();
        if (TOGGLEPAUSE_ACTION.equals(action)) {
            if (playing) pause();
            else play();
        } else if (NEXT_ACTION.equals(action)) {
            next(true);
        } else if (PREVIOUS_ACTION.equals(action)) {
            prev();
        } else if (STOP_ACTION.equals(action)) {
            pause();
            hideNotification();
        }
        // Not recreated by the system after being killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        MyApplication.AppState.serviceRunning = false;
        // Saved before the player is released, because saveQueue reads its position.
        saveQueue(true);
        // Drops a pending sleepTask and any posted ResetFlagRunnable.
        handler.removeCallbacksAndMessages(null);
        prefs.unregisterOnSharedPreferenceChangeListener(this);
        unregisterReceiver(mountReceiver);
        if (castListener != null) CastContext.getSharedInstance(this).getSessionManager().removeSessionManagerListener(castListener, CastSession.class);
        releaseEffects();
        player.release();
        player = null;
        session.release();
        ((AudioManager) getSystemService(AUDIO_SERVICE)).abandonAudioFocus(this);
        super.onDestroy();
    }

    // ---- queue

    public void open(long[] list, int position) {
        queue.clear();
        for (long id : list) queue.add(id);
        history.clear();
        // A negative position starts at a random slot, 0..4 for five ids; an empty list gives -1.
        if (position < 0) position = queue.isEmpty() ? -1 : random.nextInt(queue.size());
        // Clamped to the last slot: position 9 with five ids becomes 4.
        queuePosition = Math.min(position, queue.size() - 1);
        // Loads without starting; callers such as playFromMediaId call play themselves.
        openCurrent();
        notifyChange(QUEUE_CHANGED);
        notifyChange(META_CHANGED);
    }

    public void enqueue(long[] list, int action) {
        // NEXT inserts after the current slot only when something follows it. With position 2,
        // five ids and {a,b}, a and b land at 3 and 4, and the old slots 3 and 4 move to 5 and 6.
        // Otherwise the ids are appended.
        if (action == NEXT && queuePosition + 1 < queue.size()) {
            for (int i = 0; i < list.length; i++) queue.add(queuePosition + 1 + i, list[i]);
        } else {
            for (long id : list) queue.add(id);
        }
        notifyChange(QUEUE_CHANGED);
        // When nothing was current, the first slot is loaded and started.
        if (queuePosition < 0 && !queue.isEmpty()) {
            queuePosition = 0;
            openCurrent();
            play();
            notifyChange(META_CHANGED);
        }
    }

    /** Removes slots first..last; if the playing one goes, the one after it is loaded. */
    public int removeTracks(int first, int last) {
        // The range is clamped to the queue before the check, so an empty range returns 0.
        if (last >= queue.size()) last = queue.size() - 1;
        if (first < 0) first = 0;
        if (last < first) return 0;
        boolean current = queuePosition >= first && queuePosition <= last;
        queue.subList(first, last + 1).clear();
        history.clear();
        // Slots before the current one shift it down: queue of 10, position 7, removing 2..4 gives
        // position 4.
        if (queuePosition > last) queuePosition -= last - first + 1;
        else if (current) {
            if (queue.isEmpty()) {
                stopPlayer();
                queuePosition = -1;
                audioId = albumId = -1;
            } else {
                boolean was = playing;
                // When the removed range ran to the end of the queue, play wraps to slot 0;
                // otherwise the slot after the range now sits at first.
                queuePosition = first >= queue.size() ? 0 : first;
                openCurrent();
                // Starts only if the removed track was playing.
                if (was) play();
            }
            notifyChange(META_CHANGED);
        }
        notifyChange(QUEUE_CHANGED);
        // The count uses the clamped bounds.
        return last - first + 1;
    }

    public int removeTrackIds(long[] ids) {
        int removed = 0;
        for (long id : ids) removed += removeTrack(id);
        return removed;
    }

    public int removeTrack(long id) {
        int removed = 0;
        // Runs backwards so each removal leaves the lower indices still to check unchanged.
        for (int i = queue.size() - 1; i >= 0; i--) {
            if (queue.get(i) == id) removed += removeTracks(i, i);
        }
        return removed;
    }

    public void moveQueueItem(int from, int to) {
        // Out-of-range indices are ignored.
        if (from < 0 || to < 0 || from >= queue.size() || to >= queue.size()) return;
        // Removing first and inserting shifts the slots between. Moving 1 to 4 with position 3
        // moves the current track to 2.
        queue.add(to, queue.remove(from));
        if (queuePosition == from) queuePosition = to;
        else if (from < queuePosition && to >= queuePosition) queuePosition--;
        else if (from > queuePosition && to <= queuePosition) queuePosition++;
        history.clear();
        notifyChange(QUEUE_CHANGED);
    }

    public long[] getQueueIds() {
        long[] ids = new long[queue.size()];
        for (int i = 0; i < ids.length; i++) ids[i] = queue.get(i);
        return ids;
    }

    /** Keeps the queue, its position and the play position in the prefs. */
    public void saveQueue(boolean full) {
        SharedPreferences.Editor ed = getSharedPreferences("Music", MODE_PRIVATE).edit();
        // The queue array is written only when full; otherwise only position, seek position and
        // modes.
        if (full) ed.putString("queue", new JSONArray(queue).toString());
        ed.putInt("curpos", queuePosition);
        // 0 when nothing is prepared.
        ed.putLong("seekpos", prepared ? player.getCurrentPosition() : 0);
        ed.putInt("shufflemode", shuffleMode).putInt("repeatmode", repeatMode).apply();
    }

    public void reloadQueue() {
        SharedPreferences p = getSharedPreferences("Music", MODE_PRIVATE);
        queue.clear();
        try {
            // "[]" covers the first run; a parse error keeps the ids read before it.
            JSONArray ids = new JSONArray(p.getString("queue", "[]"));
            for (int i = 0; i < ids.length(); i++) queue.add(ids.getLong(i));
        } catch (Exception e) {
            e.printStackTrace();
        }
        shuffleMode = p.getInt("shufflemode", SHUFFLE_NONE);
        repeatMode = p.getInt("repeatmode", REPEAT_NONE);
        // Clamped to the queue; an empty queue gives -1 and nothing is opened.
        queuePosition = Math.min(p.getInt("curpos", 0), queue.size() - 1);
        // Seeks only when the track opened.
        if (queuePosition >= 0 && openCurrent()) player.seekTo((int) p.getLong("seekpos", 0));
    }

    /** Storage went away: the player lets go of its file. */
    public void closeExternalStorageFiles() {
        // Resets the player and clears prepared, so the next play reopens the track from the
        // queue.
        stopPlayer();
        notifyChange(QUEUE_CHANGED);
        notifyChange(META_CHANGED);
    }

    // ---- playback

    /** Loads the track at queuePosition into the player; false when it can't be read. */
    public boolean openCurrent() {
        // The old track is reset first, so a failure leaves nothing prepared, though audioId may
        // already hold the new id.
        stopPlayer();
        if (queuePosition < 0 || queuePosition >= queue.size()) return false;
        audioId = queue.get(queuePosition);
        String[] cols = {MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.DATA};
        try (Cursor c = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cols,
                MediaStore.Audio.Media._ID + "=?", new String[]{String.valueOf(audioId)}, null)) {
            if (c == null || !c.moveToFirst()) return false;
            title = c.getString(0);
            artist = c.getString(1);
            album = c.getString(2);
            albumId = c.getLong(3);
            path = c.getString(4);
            player.setDataSource(path);
            // Prepares synchronously on the calling thread.
            player.prepare();
            prepared = true;
            // Read from the database on each open.
            favorite = isFavorite(audioId);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public void stopPlayer() {
        // reset returns the player to idle, where it needs a new data source.
        if (player != null) player.reset();
        prepared = false;
        // Posts PLAYSTATE_CHANGED only when the state actually changes.
        if (playing) {
            playing = false;
            notifyChange(PLAYSTATE_CHANGED);
        }
    }

    public void play() {
        // Opens the current slot when nothing is prepared, and gives up if that fails.
        if (!prepared && !openCurrent()) return;
        ((AudioManager) getSystemService(AUDIO_SERVICE)).requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        handler.post(new ResetFlagRunnable(this));
        player.start();
        // After start, so player.isPlaying lets applyPlaybackParams apply the stored speed and
        // pitch.
        applyPlaybackParams();
        playing = true;
        session.setActive(true);
        notifyChange(PLAYSTATE_CHANGED);
    }

    public void pause() {
        if (playing) {
            player.pause();
            playing = false;
            notifyChange(PLAYSTATE_CHANGED);
            // Saves position and modes, not the queue, on each pause.
            saveQueue(false);
        }
    }

    /** The slot after the current one, or -1 at the queue's end unless repeat-all, shuffle or force. */
    public int nextPosition(boolean force) {
        // Picks a random slot other than the current one; the size check keeps the loop from
        // running forever on a one-track queue.
        if (shuffleMode == SHUFFLE_NORMAL && queue.size() > 1) {
            int pos;
            do pos = random.nextInt(queue.size()); while (pos == queuePosition);
            return pos;
        }
        if (queuePosition + 1 < queue.size()) return queuePosition + 1;
        // At the end of a three-track queue (position 2) this gives 0 with repeat-all or force,
        // else -1.
        return repeatMode == REPEAT_ALL || force ? 0 : -1;
    }

    public void next(boolean force) {
        if (queue.isEmpty()) return;
        int pos = nextPosition(force);
        // At the queue's end the current track is reloaded but not started, which stops play.
        if (pos < 0) {
            openCurrent();
            notifyChange(META_CHANGED);
        } else {
            moveTo(pos, true);
        }
    }

    public void moveTo(int pos, boolean play) {
        // Records the slot being left, for prev in shuffle mode.
        if (queuePosition >= 0 && pos != queuePosition) history.add(queuePosition);
        queuePosition = pos;
        openCurrent();
        if (play) play();
        notifyChange(META_CHANGED);
    }

    /** Back to the track's start after 3 s, else to the previous (or last shuffled) slot. */
    public void prev() {
        if (queue.isEmpty()) return;
        // More than 3000 ms into the track restarts it instead of going back.
        if (prepared && player.getCurrentPosition() > 3000) {
            seek(0);
            return;
        }
        if (shuffleMode == SHUFFLE_NORMAL && !history.isEmpty()) {
            // Shuffle goes back along the recorded history.
            queuePosition = history.remove(history.size() - 1);
        } else {
            // Otherwise steps back one slot, wrapping from 0 to the last.
            queuePosition = queuePosition > 0 ? queuePosition - 1 : queue.size() - 1;
        }
        openCurrent();
        play();
        notifyChange(META_CHANGED);
    }

    public long seek(long pos) {
        if (!prepared) return -1;
        if (pos < 0) pos = 0;
        // Clamped to 0..duration before the int cast.
        if (pos > player.getDuration()) pos = player.getDuration();
        player.seekTo((int) pos);
        notifyChange(PLAYSTATE_CHANGED);
        return pos;
    }

    public void seekTo(long pos) {
        seek(pos);
    }

    public long getCurrentTrackId() {
        return audioId;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Decrements only while a track count is set; the pre-decrement acts when it reaches 0.
        if (tracksToSleep > 0 && --tracksToSleep == 0) {
            // the timer's last track has ended: the next one is loaded but not started
            prefs.edit().putBoolean("timeout_enabled", false).apply();
            int pos = nextPosition(false);
            // moveTo with false loads the next track without starting it; at the queue's end it
            // reloads the current one.
            moveTo(pos < 0 ? queuePosition : pos, false);
        } else if (repeatMode == REPEAT_CURRENT) {
            seek(0);
            play();
        } else {
            // next(false) stops at the queue's end unless repeat-all is on.
            next(false);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true marks the error handled, so MediaPlayer doesn't also call onCompletion.
        stopPlayer();
        return true;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // A permanent loss pauses and clears the flag, so regaining focus later won't resume.
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            transientFlag = false;
            pause();
        } else if (focusChange < 0 && playing) {
            pause();
            transientFlag = true;
        } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN && transientFlag) {
            transientFlag = false;
            play();
        }
    }

    public void applyPlaybackParams() {
        // Applied only while playing; play calls this after start, so the stored speed and pitch
        // still take effect.
        if (playing || player.isPlaying()) {
            try {
                player.setPlaybackParams(new PlaybackParams().setSpeed(speed).setPitch(pitch));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // ---- sleep timer: "time_oute" minutes, or tracks when "timeout_based_track"

    @Override
    public void onSharedPreferenceChanged(SharedPreferences p, String key) {
        // Only the three timer keys rearm the timer.
        if (!"time_oute".equals(key) && !"timeout_enabled".equals(key) && !"timeout_based_track".equals(key)) return;
        // Any change cancels both kinds of timer before rearming.
        handler.removeCallbacks(sleepTask);
        tracksToSleep = 0;
        int value = p.getInt("time_oute", 0);
        // A disabled timer or a value of 0 or less leaves both timers off.
        if (!p.getBoolean("timeout_enabled", false) || value <= 0) return;
        // With "time_oute" 3, track mode stops after 3 completions; time mode fires after 3*60000
        // = 180000 ms.
        if (p.getBoolean("timeout_based_track", false)) tracksToSleep = value;
        else handler.postDelayed(sleepTask, value * 60000L);
    }

    // ---- audio effects

    public void initEqualizer() {
        // Created once, on the player's audio session, and kept until releaseEffects.
        if (effects == null) effects = new AudioEffects(player.getAudioSessionId(), prefs);
    }

    public void setEqualizerEnabled(boolean enabled) {
        initEqualizer();
        try {
            if (effects.equalizer != null) effects.equalizer.setEnabled(enabled);
            effects.setBassBoostEnabled(enabled);
            if (effects.virtualizer != null) effects.virtualizer.setEnabled(enabled);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void releaseEffects() {
        // Nulled so that initEqualizer builds fresh effects later.
        if (effects != null) effects.releaseEffects();
        effects = null;
        if (reverb != null) reverb.release();
        reverb = null;
    }

    /** The equalizer as the prefs left it: on, the chosen preset, bass and virtualizer. */
    public void applyEqualizerPrefs() {
        setEqualizerEnabled(true);
        // A device without an equalizer returns here, which also skips the strengths and the
        // balance below.
        if (effects.equalizer == null) return;
        // The default "null" matches no preset, and the check below stops it being used as a key.
        String name = prefs.getString("preset_selected", "null");
        try {
            for (short i = 0; i < effects.equalizer.getNumberOfPresets(); i++) {
                // Selects the preset whose name matches the saved one.
                if (effects.equalizer.getPresetName(i).equals(name)) effects.equalizer.usePreset(i);
            }
            // Saved band levels for that name are applied over the preset, band by band, up to the
            // device's band count.
            String json = prefs.getString(name, null);
            if (json != null && !name.equals("null")) {
                JSONArray values = new JSONObject(json).getJSONArray("values");
                for (short i = 0; i < values.length() && i < effects.equalizer.getNumberOfBands(); i++) {
                    effects.equalizer.setBandLevel(i, (short) values.getInt(i));
                }
            }
            // Pref values are scaled by 10: "bass_pref" 50 sets strength 500.
            if (effects.bassBoost != null) effects.bassBoost.setStrength((short) (prefs.getInt("bass_pref", 0) * 10));
            if (effects.virtualizer != null) effects.virtualizer.setStrength((short) (prefs.getInt("virtu_pref", 0) * 10));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Restores the channel volumes that setBalance saved.
        balance = new float[]{prefs.getFloat("balance_left", 1f), prefs.getFloat("balance_right", 1f)};
        player.setVolume(balance[0], balance[1]);
    }

    // ---- state out: EventBus, media session, notification

    public void notifyChange(String what) {
        // Posted before any other work, whatever the kind of change.
        EventBus.getDefault().post(what);
        if (QUEUE_CHANGED.equals(what)) {
            // A queue change only saves and returns, leaving the session and notification as they
            // are.
            saveQueue(true);
            return;
        }
        if (META_CHANGED.equals(what)) {
            // Metadata is rebuilt only on META_CHANGED; the playback state below is rebuilt for
            // every other kind.
            session.setMetadata(new MediaMetadataCompat.Builder()
                    .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, String.valueOf(audioId))
                    .putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
                    .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artist)
                    .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, album)
                    .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, prepared ? player.getDuration() : 0)
                    .build());
        }
        session.setPlaybackState(new PlaybackStateCompat.Builder()
                .setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE
                        | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                        | PlaybackStateCompat.ACTION_SEEK_TO | PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID)
                .setState(playing ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED,
                        prepared ? player.getCurrentPosition() : 0, playing ? speed : 0)
                .build());
        updateNotification();
    }

    public PendingIntent serviceIntent(String action) {
        Intent intent = new Intent(action).setClass(this, MediaPlaybackService.class);
        // The request code comes from the action's hash, so each action keeps its own
        // PendingIntent instead of replacing another.
        return PendingIntent.getService(this, action.hashCode(), intent, PendingIntent.FLAG_IMMUTABLE);
    }

    public void updateNotification() {
        // With no track loaded the notification is removed.
        if (audioId < 0 || !prepared) {
            hideNotification();
            return;
        }
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            // Creating a channel that already exists is allowed.
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        Intent open = new Intent(this, Activity_Playback.class);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.def_img_sml)
                .setContentTitle(title)
                .setContentText(artist)
                .setSubText(album)
                .setOngoing(playing)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setDeleteIntent(serviceIntent(STOP_ACTION))
                .addAction(R.drawable.vec_prev, getString(R.string.ntf_previous), serviceIntent(PREVIOUS_ACTION))
                .addAction(playing ? R.drawable.vec_pause : R.drawable.vec_play, getString(playing ? R.string.ntf_pause : R.string.ntf_play), serviceIntent(TOGGLEPAUSE_ACTION))
                .addAction(R.drawable.vec_next, getString(R.string.ntf_next), serviceIntent(NEXT_ACTION))
                .addAction(R.drawable.vec_close, getString(R.string.ntf_close), serviceIntent(STOP_ACTION))
                .setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                        .setMediaSession(session.getSessionToken()).setShowActionsInCompactView(0, 1, 2));
        builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_IMMUTABLE));
        // Foreground while playing. When paused it leaves the foreground but keeps the
        // notification, which the user can then dismiss; the delete intent sends STOP_ACTION.
        if (playing) {
            startForeground(NOTIFICATION_ID, builder.build());
        } else {
            stopForeground(false);
            nm.notify(NOTIFICATION_ID, builder.build());
        }
    }

    public void hideNotification() {
        // Removes the foreground notification and cancels it.
        stopForeground(true);
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
    }

    // ---- cast (the framework's stand-in never connects)

    public class ServiceCastHandler {
        /**
         * Gives holders of this handler the outer service instance.
         */
        public final MediaPlaybackService service = MediaPlaybackService.this;
    }

    /**
     * Leaving cast clears the session and its loaded flag; either way controllers get a fresh play
     * state.
     */
    public void setCastActive(boolean active) {
        if (!active) {
            castSession = null;
            castMediaLoaded = false;
        }
        notifyChange(PLAYSTATE_CHANGED);
    }

    /** A started session takes over: local playback pauses unless the session was resumed. */
    public void setupCastSession(CastSession session) {
        castSession = session;
        // Pauses local play unless castResumed is set.
        if (!castResumed) pause();
        setCastActive(true);
    }

    // ---- media browser (Android Auto and other controllers)

    @Override
    public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, Bundle rootHints) {
        // Every client gets the same "__ROOT__" root.
        return new BrowserRoot("__ROOT__", null);
    }

    @Override
    public void onLoadChildren(@NonNull final String parentId, @NonNull final Result<List<MediaBrowserCompat.MediaItem>> result) {
        // With the library already loaded the result is sent at once.
        if (library.loadState == MusicLibrary.LoadState.INITIALIZED) {
            result.sendResult(children(parentId));
            return;
        }
        // Detached so the result can be sent later from the load task's callback.
        result.detach();
        new LibraryLoadTask(library, new ServiceLibraryListener() {
            @Override
            public void onLibraryLoaded(boolean success) {
                result.sendResult(children(parentId));
            }
        }).execute();
    }

    public interface ServiceLibraryListener extends MusicLibrary.LibraryLoadListener {
        void onLibraryLoaded(boolean success);
    }

    static final String[] CATEGORIES = {"__BY_ALBUM__", "__BY_GENRE__", "__BY_PLAYLIST__", "__BY_FOLDER__"};

    /** The root lists the categories, a category its names, and a name its songs. */
    public List<MediaBrowserCompat.MediaItem> children(String parentId) {
        ArrayList<MediaBrowserCompat.MediaItem> items = new ArrayList<>();
        // Parent ids are split on the first separator character: one part names a category, two
        // name an entry in it.
        String[] parts = parentId.split("\u001f");
        if (parentId.equals("__ROOT__")) {
            // Titles come from the category ids: "__BY_ALBUM__" becomes "BY ALBUM" after the
            // underscores turn to spaces and are trimmed.
            for (String category : CATEGORIES) items.add(browsable(category, category.replace("_", " ").trim()));
        } else if (parts.length == 1) {
            // The fourth category id, and any unrecognised one, lists library.playlistNames.
            Iterable<String> names = parts[0].equals(CATEGORIES[0]) ? library.albumSongs.keySet() : parts[0].equals(CATEGORIES[1])
                    ? library.genreSongs.keySet() : parts[0].equals(CATEGORIES[2]) ? library.playlistSongs.keySet() : library.playlistNames;
            for (String name : names) items.add(browsable(app.util2.AppUtils.buildKey(null, parts[0], name), name));
        } else {
            // A two-part id lists playable songs, built from the category's songs by QueueBuilder.
            for (MediaSessionCompat.QueueItem item : QueueBuilder.toQueueItems(songs(parts[0], parts[1]), parts)) {
                items.add(new MediaBrowserCompat.MediaItem(item.getDescription(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
            }
        }
        return items;
    }

    public Iterable<MediaMetadataCompat> songs(String category, String name) {
        if (category.equals(CATEGORIES[0])) return library.getAlbumSongs(name);
        if (category.equals(CATEGORIES[1])) return library.getGenreSongs(name);
        if (category.equals(CATEGORIES[2])) return library.getPlaylistSongs(name);
        // Any category other than the first three is looked up by path.
        return library.getSongsByPath(name);
    }

    public MediaBrowserCompat.MediaItem browsable(String mediaId, String title) {
        return new MediaBrowserCompat.MediaItem(new MediaDescriptionCompat.Builder().setMediaId(mediaId).setTitle(title).build(),
                MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);
    }

    /** Plays the category that the media id names, from its song. */
    public void playFromMediaId(String mediaId) {
        // Before the second separator is the category path, after it the song id.
        String[] key = mediaId.split("\u001e");
        String[] parts = key[0].split("\u001f");
        // Ids missing either part are ignored.
        if (key.length < 2 || parts.length < 2) return;
        ArrayList<Long> ids = new ArrayList<>();
        for (MediaMetadataCompat song : songs(parts[0], parts[1])) ids.add(Long.parseLong(song.getDescription().getMediaId()));
        long[] list = new long[ids.size()];
        for (int i = 0; i < list.length; i++) list[i] = ids.get(i);
        // A song id not in the list gives -1 from indexOf, so play starts at slot 0.
        open(list, Math.max(0, ids.indexOf(Long.parseLong(key[1]))));
        play();
    }

    // ---- favourites: the default favourites playlist

    public boolean isFavorite(long id) {
        try {
            // A playlist id of 0 counts as no favourites playlist.
            long playlist = AppDatabase.getDatabase(this).getPlaylistDao().getIdByName(AppUtils.getDefaultFavorite(this));
            return playlist != 0 && PlaylistUtils.isTrackInPlaylist(this, id, playlist);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public void onFavoritesChanged() {
        // Re-reads the flag and republishes metadata.
        favorite = isFavorite(audioId);
        notifyChange(META_CHANGED);
    }

    public class SessionCallback extends MediaSessionCompat.Callback {
        @Override
        public void onPlay() {
            play();
        }

        @Override
        public void onPause() {
            pause();
        }

        @Override
        public void onSkipToNext() {
            next(true);
        }

        @Override
        public void onSkipToPrevious() {
            prev();
        }

        @Override
        public void onSeekTo(long pos) {
            seek(pos);
        }

        @Override
        public void onStop() {
            // Stop only pauses; the player and queue stay loaded.
            pause();
        }

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            playFromMediaId(mediaId);
        }
    }

    /** The local binder that the screens get from bindService. */
    public class ServiceStub extends IPlaybackService.Stub {
        /**
         * The stub's own methods share names with the service's, so calls meant for the service go
         * through this reference.
         */
        final MediaPlaybackService s = MediaPlaybackService.this;

        @Override public void open(long[] list, int position) { s.open(list, position); }
        @Override public long[] getQueue() { return getQueueIds(); }
        @Override public int getQueuePosition() { return queuePosition; }
        @Override public void enqueue(long[] list, int action) { s.enqueue(list, action); }
        @Override public int removeTracks(int first, int last) { return s.removeTracks(first, last); }
        @Override public int removeTrackIds(long[] ids) { return s.removeTrackIds(ids); }
        @Override public int removeTrack(long id) { return s.removeTrack(id); }
        @Override public void moveQueueItem(int from, int to) { s.moveQueueItem(from, to); }
        /**
         * Changing shuffle clears the history, whose slots belonged to the old order.
         */
        @Override public void setShuffleMode(int mode) { shuffleMode = mode; history.clear(); saveQueue(false); }
        @Override public int getShuffleMode() { return shuffleMode; }
        @Override public void setRepeatMode(int mode) { repeatMode = mode; saveQueue(false); }
        @Override public int getRepeatMode() { return repeatMode; }
        @Override public void play() { s.play(); }
        @Override public void pause() { s.pause(); }
        @Override public boolean isPlaying() { return playing; }
        @Override public void skipToNext() { next(true); }
        @Override public void skipToPrevious() { prev(); }
        /**
         * -1 when nothing is prepared; Activity_Playback treats that as nothing to show.
         */
        @Override public long position() { return prepared ? player.getCurrentPosition() : -1; }
        @Override public long duration() { return prepared ? player.getDuration() : -1; }
        @Override public long seek(long pos) { return s.seek(pos); }
        /**
         * -1 whenever no slot is current, even if audioId still holds an old id.
         */
        @Override public long getAudioId() { return queuePosition < 0 ? -1 : audioId; }
        @Override public long getAlbumId() { return albumId; }
        @Override public String getTrackName() { return title; }
        @Override public String getArtistName() { return artist; }
        @Override public String getAlbumName() { return album; }
        @Override public boolean isFavorite() { return favorite; }
        /**
         * Runs PlaylistUpdateTask on this service.
         */
        @Override public void toggleFavorite() { new PlaylistUpdateTask(MediaPlaybackService.this).execute(); }
        @Override public int getMediaMountedCount() { return mediaMountedCount; }
        @Override public boolean isCasting() { return castMediaLoaded; }
        @Override public float getSpeed() { return speed; }
        @Override public void setSpeed(float v) { speed = v; applyPlaybackParams(); }
        @Override public float getPitch() { return pitch; }
        @Override public void setPitch(float v) { pitch = v; applyPlaybackParams(); }
        @Override public void initEqualizer() { s.initEqualizer(); }
        @Override public void setEqualizerEnabled(boolean enabled) { s.setEqualizerEnabled(enabled); }
        @Override public void releaseEqualizer() { releaseEffects(); }
        /**
         * True until initEqualizer has run or when the device has no equalizer.
         */
        @Override public boolean isEqualizerMissing() { return effects == null || effects.equalizer == null; }
        @Override public int getPresetCount() { return isEqualizerMissing() ? 0 : effects.equalizer.getNumberOfPresets(); }
        /**
         * These direct equalizer calls require isEqualizerMissing to be false.
         */
        @Override public String getPresetName(int preset) { return effects.equalizer.getPresetName((short) preset); }
        @Override public void usePreset(int preset) { effects.equalizer.usePreset((short) preset); }
        @Override public int getBandCount() { return isEqualizerMissing() ? 0 : effects.equalizer.getNumberOfBands(); }
        @Override public int getBandLevel(int band) { return effects.equalizer.getBandLevel((short) band); }
        @Override public void setBandLevel(int band, int level) { effects.equalizer.setBandLevel((short) band, (short) level); }
        @Override public int getCenterFreq(int band) { return effects.equalizer.getCenterFreq((short) band); }
        @Override public int[] getBandLevelRange() { return effects.equalizerInfo.levelRange; }

        @Override
        public void setBassBoostStrength(int strength) {
            if (effects != null && effects.bassBoost != null) effects.bassBoost.setStrength((short) strength);
        }

        @Override
        public void setVirtualizerStrength(int strength) {
            if (effects != null && effects.virtualizer != null) effects.virtualizer.setStrength((short) strength);
        }

        @Override
        public void setReverb(int preset) {
            // Built on first use on the player's audio session, with priority 0.
            if (reverb == null) reverb = new PresetReverb(0, player.getAudioSessionId());
            reverb.setPreset((short) preset);
            // PRESET_NONE disables the reverb; any other preset enables it.
            reverb.setEnabled(preset != PresetReverb.PRESET_NONE);
        }

        /**
         * A copy, so callers can't change the service's array.
         */
        @Override public float[] getBalance() { return balance.clone(); }

        @Override
        public void setBalance(float left, float right) {
            balance = new float[]{left, right};
            player.setVolume(left, right);
            // Saved so applyEqualizerPrefs restores the same balance.
            prefs.edit().putFloat("balance_left", left).putFloat("balance_right", right).apply();
        }
    }
}
