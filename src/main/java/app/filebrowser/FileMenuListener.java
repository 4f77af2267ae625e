/*
 * Runs the action picked from a file's popup menu in the folder browser, always on the entry the
 * menu was opened for. The list row in position maps to host.currentFiles, shifted down by one
 * when host.hasParent is set. Most actions turn that file's absolute path into media song ids with
 * MediaUtils.getSongIdsForPaths and hand the ids to MediaUtils or PlaylistUtils. Playlist, queue
 * and play actions are posted to a Handler and run after the click callback returns, while rename,
 * delete, details, cut, send and ringtone run at once.
 */
package app.filebrowser;

import android.os.Handler;
import android.view.MenuItem;
import android.widget.PopupMenu;

import com.mp.videoplayer.R;

import app.util2.AppUtils;
import app.util.MediaUtils;
import app.playlist.ui2.PlaylistUtils;

/**
 * Bound to one list row and its owning FolderFragment, whose currentFiles and hasParent are read
 * each time an action runs.
 */
public class FileMenuListener implements PopupMenu.OnMenuItemClickListener {
	/**
	 * Row index in the list as shown, which includes the parent entry when hostParent is set; row
	 * 3 with hasParent true resolves to currentFiles[2].
	 */
	public final int position;

	public final FolderFragment host;

	public FileMenuListener(FolderFragment host, int position) {
		this.host = host;
		this.position = position;
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		String path;

		switch (item.getItemId()) {

			case R.id.action_rename:
				AppUtils.showRenameDialog(host.getContext(), host.currentFiles[host.hasParent ? position - 1 : position].getAbsolutePath());
				break;
			case R.id.action_delete:
				MediaUtils.deleteSongs(host.getLifecycleActivity(), MediaUtils.getSongIdsForPaths(host.getLifecycleActivity(), new String[]{host.currentFiles[host.hasParent ? position - 1 : position].getAbsolutePath()}));
				break;
			case R.id.action_addtoplaylist:

				// The posted Runnable reads host.currentFiles when it runs, not when the item was
				// clicked.
				new Handler().post(new Runnable() {
					@Override
					public void run() {
						PlaylistUtils.addToPlaylist(host.getLifecycleActivity(), MediaUtils.getSongIdsForPaths(host.getLifecycleActivity(), new String[]{host.currentFiles[host.hasParent ? position - 1 : position].getAbsolutePath()}));

					}
				});

				break;
			case R.id.action_addtoqueue:
				new Handler().post(new Runnable() {
					@Override
					public void run() {
						MediaUtils.addSongsToQueue(host.getLifecycleActivity(), MediaUtils.getSongIdsForPaths(host.getLifecycleActivity(), new String[]{host.currentFiles[host.hasParent ? position - 1 : position].getAbsolutePath()}), 3);
					}
				});

				break;
			case R.id.playlist_next:
				new Handler().post(new Runnable() {
					@Override
					public void run() {
						MediaUtils.addSongsToQueue(host.getLifecycleActivity(), MediaUtils.getSongIdsForPaths(host.getLifecycleActivity(), new String[]{host.currentFiles[host.hasParent ? position - 1 : position].getAbsolutePath()}), 2);
					}
				});

				break;
			case R.id.action_addtoqueue_all:
				new Handler().post(new Runnable() {
					@Override
					public void run() {

						// Queues every song MediaUtils finds for the chosen folder entry instead
						// of a single path lookup.
						MediaUtils.addSongsToQueue(host.getLifecycleActivity(), MediaUtils.getFolderSongs(host.getLifecycleActivity(), host.currentFiles[host.hasParent ? position - 1 : position]).values, 3);
					}
				});
				break;
			case R.id.action_play:
				new Handler().post(new Runnable() {
					@Override
					public void run() {
						MediaUtils.playSongs(host.getLifecycleActivity(), MediaUtils.getSongIdsForPaths(host.getLifecycleActivity(), new String[]{host.currentFiles[host.hasParent ? position - 1 : position].getAbsolutePath()}), 0, false);
					}
				});
				break;
			case R.id.action_details:

				try {
					// The lookup can return no id for a file that is not in the media store, so
					// the [0] access may throw; the catch stops that from ending the click
					// handler.
					MediaUtils.showSongDetails(host.getLifecycleActivity(), MediaUtils.getSongIdsForPaths(host.getLifecycleActivity(), new String[]{host.currentFiles[host.hasParent ? position - 1 : position].getAbsolutePath()})[0]);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				break;
			case R.id.action_cut:
				try {
					path = host.currentFiles[host.hasParent ? position - 1 : position].getAbsolutePath();
					// The cut starts from the plain path before any id lookup, so a lookup failure
					// in the next line does not undo it.
					app.util2.AppUtils.startCut(path);
					long audioId = MediaUtils.getSongIdsForPaths(host.getLifecycleActivity(), new String[]{path})[0];
					host.getLifecycleActivity();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				break;
			case R.id.action_send:

				MediaUtils.shareSongs(host.getLifecycleActivity(), MediaUtils.getSongIdsForPaths(host.getLifecycleActivity(), new String[]{host.currentFiles[host.hasParent ? position - 1 : position].getAbsolutePath()}), false);
				break;
			case R.id.action_setring:
				try {
					// Same single-id lookup as details; a missing id lands in the catch and no
					// ringtone dialog is shown.
					long tmp__ = MediaUtils.getSongIdsForPaths(host.getLifecycleActivity(), new String[]{host.currentFiles[host.hasParent ? position - 1 : position].getAbsolutePath()})[0];
					host.currentFiles[host.hasParent ? position - 1 : position].getName();
					MediaUtils.showSetRingtoneDialog(host.getLifecycleActivity(), tmp__);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
		}
		// Every item, including ids not handled above, is reported as consumed.
		return true;
	}
}
