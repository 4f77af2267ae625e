/*
 * Handles a popup menu for a fixed array of song ids bound at construction, passing each choice to
 * MediaUtils or PlaylistUtils along with the fragment's activity. Delete and send run immediately.
 * Play, queue and playlist actions are posted to a Handler, so they run on a later pass of the
 * current thread's looper, after the click has returned. Every item, including unknown ones, is
 * reported as handled.
 */
package app.filebrowser;

import android.os.Handler;
import android.view.MenuItem;
import android.widget.PopupMenu;

import com.mp.videoplayer.R;

import app.playlist.ui2.PlaylistUtils;
import app.util.MediaUtils;

public class AlbumMenuItemListener implements PopupMenu.OnMenuItemClickListener {
    public final long[] ids;
    public final AlbumGridFragment fragment;
    public AlbumMenuItemListener(AlbumGridFragment fragment, long[] ids) {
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
                // Posted rather than called directly; the trailing 2 here and 3 under
                // action_addtoqueue are passed to addSongsToQueue as they are.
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
        // Returning true for every id, recognized or not, keeps any other click listener from
        // seeing the item.
        return true;
    }
}
