// Stand-in for the native player engine's player interface, under the name the background playback service uses.
package lib.player.media.engine.core.api;

import android.content.Context;
import android.net.Uri;

import com.android.media.video.player.misc.Idatasource;

import java.io.IOException;
import java.util.Map;

public interface PlayerEngine extends media.player.VideoPlayer {
    interface OnPreparedListener {
        void onPrepared(PlayerEngine player);
    }

    interface OnCompletionListener {
        void onCompletion(PlayerEngine player);
    }

    interface OnErrorListener {
        boolean onError(PlayerEngine player, int what, int extra);
    }

    void setOnPreparedListener(OnPreparedListener listener);

    void setOnCompletionListener(OnCompletionListener listener);

    void setOnErrorListener(OnErrorListener listener);

    String getDataSource();

    void setDataSource(Context context, Uri uri, Map<String, String> headers) throws IOException;

    void setMediaDataSource(Idatasource source);

    void setAudioStreamType(int streamType);

    void prepareAsync() throws IllegalStateException;

    void start() throws IllegalStateException;

    void pause() throws IllegalStateException;

    void stop() throws IllegalStateException;

    void reset();

    void release();

    void seekTo(long msec) throws IllegalStateException;

    long getCurrentPosition();

    long getDuration();

    int getVideoWidth();

    int getVideoHeight();
}
