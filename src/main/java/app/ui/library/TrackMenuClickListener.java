/*
 * Shows the track context menu for one search result and runs the chosen action on that single
 * track. onClick anchors a popup to the tapped view. When an item is picked, the track ID is read
 * from owner.items at the stored position and passed as a one-element array to the matching
 * MediaUtils, PlaylistUtils or cutting call. The owner adapter supplies both the context and the
 * item list, so the list must still hold this track at that position when the item is picked.
 */
package app.ui.library;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import com.mp.videoplayer.R;

import app.playlist.ui2.PlaylistUtils;
import app.model.TrackInfo;
import app.util.MediaUtils;

public class TrackMenuClickListener implements View.OnClickListener {
    public final SearchResultAdapter owner;
    public final int position;

    public TrackMenuClickListener(SearchResultAdapter owner, int position) {
        this.owner = owner;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        PopupMenu menu = new PopupMenu(owner.context, v);
        menu.inflate(R.menu.context_music_track);
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(final MenuItem item) {
                final long[] selected = new long[1];
                // Read when a menu item is chosen, not when the popup opens; the item at position
                // must be a TrackInfo, or the cast throws.
                selected[0] = ((TrackInfo) owner.items.get(position)).id;
                switch (item.getItemId()) {
                    case R.id.action_play:
                        // Handler() binds to the current thread's looper, here the UI thread
                        // running this callback, so playback starts only after the menu callback
                        // has returned.
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                MediaUtils.playSongs(owner.context, selected, 0, false);
                            }
                        });
                        break;
                    case R.id.playlist_next:
                        MediaUtils.addSongsToQueue(owner.context, selected, 2);
                        break;
                    case R.id.action_cut: {
                        Context context = owner.context;
                        long trackId = selected[0];
                        String[] columns = MediaUtils.songProjection;
                        // Looks up the file path for the track ID before passing it to startCut.
                        app.util2.AppUtils.startCut(MediaUtils.getSongPath(context, trackId));
                        break;
                    }
                    case R.id.action_addtoqueue_all:
                        // Deferred the same way as play; the plain add-to-queue case below makes
                        // the same call at once without posting.
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                MediaUtils.addSongsToQueue(owner.context, selected, 3);
                            }
                        });
                        break;
                    case R.id.action_addtoqueue:
                        MediaUtils.addSongsToQueue(owner.context, selected, 3);
                        break;
                    case R.id.action_addtoplaylist:
                        PlaylistUtils.addToPlaylist(owner.context, selected);
                        break;
                    case R.id.action_send:
                        MediaUtils.shareSongs(owner.context, selected, false);
                        break;
                    case R.id.action_search:
                        MediaUtils.showSearchOrLyrics(owner.context, selected[0], 103);
                        break;
                    case R.id.action_setring:
                        MediaUtils.showSetRingtoneDialog(owner.context, selected[0]);
                        break;
                    case R.id.action_delete:
                        // The owner's context must be an Activity here, or the cast throws.
                        MediaUtils.deleteSongs((Activity) owner.context, selected);
                        break;
                    case R.id.action_details:
                        MediaUtils.showSongDetails(owner.context, selected[0]);
                        break;
                    // Unknown items also return true, so every path reports the click as handled.
                    default:
                        return true;
                }
                return true;
            }
        });
        menu.show();
    }
}
