// Stand-in for the app's native player engine (an FFmpeg-based player whose native libraries cannot be had here).
// Playback is handed on to android.media.MediaPlayer, the host's player; where it lists no tracks, the streams are read
// from the host's MediaExtractor. The selected tracks, the speed, the audio filter chain and the engine options are
// this stand-in's own state; the native statics do nothing.
package com.android.media.video.player;

import android.content.Context;
import android.media.MediaDataSource;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Surface;

import com.android.media.video.player.misc.Idatasource;

import d.c.b.a.a.b.b_2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class abMediaPlayer implements b_2 {
    public final MediaPlayer player = new MediaPlayer();
    public Context context;
    public Uri uri;
    public String dataSource;
    public float speed = 1.0F;
    /** The last audio filter chain (libavfilter syntax) given to setFilter; "" when none. */
    public String filter = "";
    public final Map<String, Object> options = new HashMap<>();
    public final Map<Integer, Integer> selectedTracks = new HashMap<>();
    public d.c.b.a.a.a.b_2[] tracks;
    /** The video stream's size, where the host player reports none. */
    public int width, height;

    public static void loadLibrariesOnce(Object loader) {
    }

    public static void loadNativeLibraries(Object loader) {
    }

    public static void native_profileBegin(String name) {
    }

    public static void native_profileEnd() {
    }

    public static void native_setLogLevel(int level) {
    }

    @Override
    public void setOnPreparedListener(final OnPreparedListener listener) {
        player.setOnPreparedListener(listener == null ? null : mp -> listener.onPrepared(this));
    }

    @Override
    public void setOnCompletionListener(final OnCompletionListener listener) {
        player.setOnCompletionListener(listener == null ? null : mp -> listener.onCompletion(this));
    }

    @Override
    public void setOnErrorListener(final OnErrorListener listener) {
        player.setOnErrorListener(listener == null ? null : (mp, what, extra) -> listener.onError(this, what, extra));
    }

    @Override
    public String getDataSource() {
        return dataSource;
    }

    @Override
    public void setDataSource(Context context, Uri uri, Map<String, String> headers) throws IOException {
        this.context = context;
        this.uri = uri;
        dataSource = uri.toString();
        player.setDataSource(context, uri, headers);
    }

    @Override
    public void setMediaDataSource(final Idatasource source) {
        player.setDataSource(new MediaDataSource() {
            @Override
            public int readAt(long position, byte[] buffer, int offset, int size) throws IOException {
                return source.readAt(position, buffer, offset, size);
            }

            @Override
            public long getSize() throws IOException {
                return source.getSize();
            }

            @Override
            public void close() throws IOException {
                source.close();
            }
        });
    }

    @Override
    public void setSurface(Surface surface) {
        try {
            player.setSurface(surface);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setAudioStreamType(int streamType) {
        player.setAudioStreamType(streamType);
    }

    @Override
    public void prepareAsync() {
        tracks = null;
        width = height = 0;
        player.prepareAsync();
    }

    @Override
    public void start() {
        player.start();
        applySpeed();
    }

    @Override
    public void pause() {
        player.pause();
    }

    @Override
    public void stop() {
        player.stop();
    }

    @Override
    public void reset() {
        player.reset();
    }

    @Override
    public void release() {
        player.release();
    }

    @Override
    public boolean isPlaying() {
        return player.isPlaying();
    }

    @Override
    public void seekTo(long msec) {
        player.seekTo((int) msec);
    }

    @Override
    public long getCurrentPosition() {
        return player.getCurrentPosition();
    }

    @Override
    public long getDuration() {
        return player.getDuration();
    }

    /** Where the host player reports no size, it is the video stream's, as the track list reads it. */
    @Override
    public int getVideoWidth() {
        if (player.getVideoWidth() > 0)
            return player.getVideoWidth();
        f();
        return width;
    }

    @Override
    public int getVideoHeight() {
        if (player.getVideoHeight() > 0)
            return player.getVideoHeight();
        f();
        return height;
    }

    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
        applySpeed();
    }

    /** The host player takes a speed only while it plays (a new speed would start it otherwise). */
    void applySpeed() {
        try {
            if (player.isPlaying())
                player.setPlaybackParams(player.getPlaybackParams().setSpeed(speed));
        } catch (Throwable e) {
            // the host player has no speed control here; the speed stays this player's own state
        }
    }

    /** Keeps the audio filter chain; the host player has no libavfilter, so nothing else applies it. */
    public void setFilter(int type, long on, String chain) {
        filter = chain == null ? "" : chain;
    }

    public void setLongOption(int category, String name, long value) {
        options.put(category + ":" + name, value);
    }

    public void setStringOption(int category, String name, String value) {
        options.put(category + ":" + name, value);
    }

    public int getSelectedTrack(int type) {
        Integer selected = selectedTracks.get(type);
        if (selected != null)
            return selected;
        d.c.b.a.a.b.e_2[] list = f();
        for (int i = 0; i < list.length; i++)
            if (((d.c.b.a.a.a.b_2) list[i]).a == type)
                return i;
        return -1;
    }

    public void selectTrack(int track) {
        d.c.b.a.a.b.e_2[] list = f();
        if (track < 0 || track >= list.length)
            return;
        selectedTracks.put(((d.c.b.a.a.a.b_2) list[track]).a, track);
        try {
            player.selectTrack(track);
        } catch (Throwable e) {
            // kept as this player's own state
        }
    }

    @Override
    public d.c.b.a.a.b.e_2[] f() {
        if (tracks == null) {
            List<d.c.b.a.a.a.b_2> list = new ArrayList<>();
            try {
                for (MediaPlayer.TrackInfo info : player.getTrackInfo())
                    list.add(new d.c.b.a.a.a.b_2(info.getTrackType(), info.getLanguage(), meta(info.getFormat())));
            } catch (Throwable e) {
                list.clear();
            }
            if (list.isEmpty())
                extractorTracks(list);
            tracks = list.toArray(new d.c.b.a.a.a.b_2[0]);
        }
        return tracks;
    }

    /** A stream's details as the "-ui" keys; a video stream's size is kept as the player's size too. */
    Map<String, String> meta(MediaFormat format) {
        Map<String, String> meta = new HashMap<>();
        if (format != null) {
            put(meta, "codec-long-name-ui", format, MediaFormat.KEY_MIME, "");
            if (format.containsKey(MediaFormat.KEY_WIDTH)) {
                width = format.getInteger(MediaFormat.KEY_WIDTH);
                height = format.getInteger(MediaFormat.KEY_HEIGHT);
                meta.put("resolution-ui", width + " x " + height);
            }
            put(meta, "frame-rate-ui", format, MediaFormat.KEY_FRAME_RATE, " fps");
            put(meta, "sample-rate-ui", format, MediaFormat.KEY_SAMPLE_RATE, " Hz");
            put(meta, "channel-ui", format, MediaFormat.KEY_CHANNEL_COUNT, " ch");
            put(meta, "bit-rate-ui", format, MediaFormat.KEY_BIT_RATE, " b/s");
        }
        return meta;
    }

    static void put(Map<String, String> meta, String key, MediaFormat format, String formatKey, String unit) {
        if (format.containsKey(formatKey))
            meta.put(key, String.valueOf(formatKey.equals(MediaFormat.KEY_MIME) ? format.getString(formatKey)
                    : format.getNumber(formatKey)) + unit);
    }

    /** Where the host player lists no tracks, they are read from the host's extractor, one for each stream. */
    void extractorTracks(List<d.c.b.a.a.a.b_2> list) {
        MediaExtractor extractor = new MediaExtractor();
        try {
            if (context != null && uri != null)
                extractor.setDataSource(context, uri, null);
            else if (dataSource != null)
                extractor.setDataSource(dataSource);
            else
                return;
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                list.add(new d.c.b.a.a.a.b_2(mime.startsWith("video/") ? 1 : mime.startsWith("audio/") ? 2 : 0,
                        format.getString(MediaFormat.KEY_LANGUAGE), meta(format)));
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            extractor.release();
        }
    }
}
