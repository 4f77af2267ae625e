/*
 * Acts on a fixed array of song ids bound when the popup is built, routing each menu choice
 * through MediaUtils or PlaylistUtils with the fragment's activity. Delete and send run inside the
 * click. Play, play-next, queue and add-to-playlist are posted to a new Handler on the current
 * thread's looper, so they run only after the click returns. Every item is reported as handled.
 */
package app.filebrowser;

import android.os.Handler;
import android.view.MenuItem;
import android.widget.PopupMenu;

import com.mp.videoplayer.R;

import app.playlist.ui2.PlaylistUtils;
import app.util.MediaUtils;

public class ArtistMenuItemListener implements PopupMenu.OnMenuItemClickListener {
    public final long[] ids;
    public final ArtistFragment fragment;
    public ArtistMenuItemListener(ArtistFragment fragment, long[] ids) {
        this.fragment = fragment;
        this.ids = ids;
    }
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_delete:
                MediaUtils.deleteSongs(fragment.getLifecycleActivity(), ids);
                break;
            case R.id.action_send:
                MediaUtils.shareSongs(fragment.getLifecycleActivity(), ids, false);
                break;
            case R.id.playlist_next:
                // The trailing 2 here and 3 under action_addtoqueue are passed to addSongsToQueue
                // unchanged, so the two items differ only in that argument.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        MediaUtils.addSongsToQueue(fragment.getLifecycleActivity(), ids, 2);
                    }
                });
                break;
            case R.id.action_addtoplaylist:
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        PlaylistUtils.addToPlaylist(fragment.getLifecycleActivity(), ids);
                    }
                });
                break;
            case R.id.action_play:
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        MediaUtils.playSongs(fragment.getLifecycleActivity(), ids, 0, false);
                    }
                });

                break;
            case R.id.action_addtoqueue:
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        MediaUtils.addSongsToQueue(fragment.getLifecycleActivity(), ids, 3);
                    }
                });
                break;
        }
        // Every item, including unrecognized ones, is reported as consumed.
        return true;
    }
}
