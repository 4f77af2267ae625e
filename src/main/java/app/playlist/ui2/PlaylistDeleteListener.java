/*
 * Deletes every playlist whose id is in the array when its dialog button is clicked, then posts a
 * string event on the default EventBus so subscribers can reload the music playlists.
 */
package app.playlist.ui2;

import android.content.Context;
import android.content.DialogInterface;

import com.mp.videoplayer.video.db.AppDatabase;

public class PlaylistDeleteListener implements DialogInterface.OnClickListener{
    final public Context context;
    final public long[] playlistIds;
    public PlaylistDeleteListener(Context context, long[] playlistIds){
        this.context = context;
        this.playlistIds = playlistIds;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        AppDatabase.getDatabase(context).getPlaylistDao().deletePlaylists(playlistIds);
        org.greenrobot.eventbus.EventBus.getDefault().post("playslschnged");
    }

}
