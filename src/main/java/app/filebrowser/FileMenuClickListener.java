/*
 * Handles the popup menu of a single folder row. Play, queue, playlist, share and delete each turn
 * the folder path into song ids with MediaUtils.getSongIdsInFolders and pass them on. Exclude and
 * include toggle the folder in MediaUtils' excluded list and refresh the fragment's adapter.
 */
package app.filebrowser;

import android.os.Handler;
import android.view.MenuItem;
import android.widget.PopupMenu;

import com.mp.videoplayer.R;

import app.playlist.ui2.PlaylistUtils;
import app.util.MediaUtils;

public class FileMenuClickListener implements PopupMenu.OnMenuItemClickListener {
    public final String path;
    /**
     * Whether the folder was excluded when the menu was built; the include item acts only when
     * this is true.
     */
    public final boolean wasExcluded;
    public final FolderFragment fragment;

    public FileMenuClickListener(FolderFragment fragment, String path, boolean wasExcluded) {
        this.fragment = fragment;
        this.path = path;
        this.wasExcluded = wasExcluded;
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        // Play, queue and playlist work is posted to a Handler and runs after menu dispatch
        // returns; share and delete run at once.
        switch (menuItem.getItemId()) {
            case R.id.playlist_next: {
                Handler handler = new Handler();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Passes 2 as the last argument, while action_addtoqueue passes 3.
                        MediaUtils.addSongsToQueue(fragment.getLifecycleActivity(), MediaUtils.getSongIdsInFolders(fragment.getLifecycleActivity(), new String[]{path}), 2);
                    }
                });
                break;
            }
            case R.id.action_exclude: {
                // Toggles without checking wasExcluded, so this item switches the folder's state
                // either way.
                MediaUtils.toggleExcludedDir(fragment.getLifecycleActivity(), path);
                if (fragment.adapter != null) {
                    // Reloads the excluded list into the adapter so rows redraw with the new
                    // state.
                    fragment.adapter.excludedPaths = MediaUtils.getExcludedDirs(fragment.getLifecycleActivity());
                    fragment.adapter.notifyDataSetChanged();
                }
                break;
            }
            case R.id.action_include: {
                if (wasExcluded) {
                    // Toggling only when wasExcluded keeps include from excluding a folder that
                    // was already included.
                    MediaUtils.toggleExcludedDir(fragment.getLifecycleActivity(), path);
                    if (fragment.adapter != null) {
                        fragment.adapter.excludedPaths = MediaUtils.getExcludedDirs(fragment.getLifecycleActivity());
                        fragment.adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            case R.id.action_play: {
                Handler handler = new Handler();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        MediaUtils.playSongs(fragment.getLifecycleActivity(), MediaUtils.getSongIdsInFolders(fragment.getLifecycleActivity(), new String[]{path}), 0, false);
                    }
                });
                break;
            }
            case R.id.action_addtoplaylist: {
                Handler handler = new Handler();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        PlaylistUtils.addToPlaylist(fragment.getLifecycleActivity(), MediaUtils.getSongIdsInFolders(fragment.getLifecycleActivity(), new String[]{path}));
                    }
                });
                break;
            }
            case R.id.action_addtoqueue: {
                Handler handler = new Handler();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        MediaUtils.addSongsToQueue(fragment.getLifecycleActivity(), MediaUtils.getSongIdsInFolders(fragment.getLifecycleActivity(), new String[]{path}), 3);
                    }
                });
                break;
            }
            case R.id.action_send:
                MediaUtils.shareSongs(fragment.getLifecycleActivity(), MediaUtils.getSongIdsInFolders(fragment.getLifecycleActivity(), new String[]{path}), false);
                break;
            case R.id.action_delete:
                MediaUtils.deleteSongs(fragment.getLifecycleActivity(), MediaUtils.getSongIdsInFolders(fragment.getLifecycleActivity(), new String[]{path}));
                break;
        }
        // Returns true for every item, including ids with no case, so the click always counts as
        // handled.
        return true;
    }

}
