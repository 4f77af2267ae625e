/*
 * Shows the overflow popup for one album or artist row of the search results and carries out the
 * chosen action on every song of that album or artist. The adapter, the row kind and the row index
 * are fixed when the listener is built. The item itself is looked up in the adapter's list only
 * when a menu entry is picked, so at that moment the index must still point at an item of the
 * matching kind.
 */
package app.ui.library;

import android.app.Activity;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import app.model.AlbumInfo;
import app.model.ArtistInfo;
import app.playlist.ui2.PlaylistUtils;
import app.util.MediaUtils;

import com.mp.videoplayer.R;

public class ResultMenuClickListener implements View.OnClickListener {

    public final int position;
    public final SearchResultAdapter adapter;
    /**
     * Chooses how the item at position is cast and which song-id lookup runs: true means
     * AlbumInfo, false means ArtistInfo.
     */
    public final boolean isAlbum;

    public ResultMenuClickListener(SearchResultAdapter adapter, boolean isAlbum, int position) {
        this.adapter = adapter;
        this.isAlbum = isAlbum;
        this.position = position;
    }

    @Override
    public void onClick(View view) {

        PopupMenu popupMenu = new PopupMenu(adapter.context, view);
        popupMenu.inflate(R.menu.context_music_album);

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {

                // Song ids are resolved again on every menu pick, from the item's numeric id
                // passed as a string.
                final long[] ids;
                if (isAlbum) {
                    AlbumInfo album = (AlbumInfo) adapter.items.get(position);
                    ids = MediaUtils.getAlbumSongIds(adapter.context, String.valueOf(album.id));
                } else {
                    ArtistInfo artist = (ArtistInfo) adapter.items.get(position);
                    ids = MediaUtils.getArtistSongIds(adapter.context, String.valueOf(artist.id));
                }

                // With no ids the pick is still reported as handled, so nothing runs and the menu
                // does not fall through to other handling.
                if (ids == null) {
                    return true;
                }

                Handler handler;

                switch (menuItem.getItemId()) {

                    case R.id.playlist_next:

                        // A Handler built here is tied to the thread running this callback, so the
                        // posted work runs on that thread after the callback returns.
                        handler = new Handler();

                        handler.post(new Runnable() {
                            @Override
                            public void run() {

                                // Uses the same queue call as the add-to-queue entry below; the
                                // two differ only in passing 2 rather than 3.
                                MediaUtils.addSongsToQueue(adapter.context, ids, 2);
                            }
                        });

                        break;

                    case R.id.action_addtoqueue:

                        handler = new Handler();

                        handler.post(new Runnable() {
                            @Override
                            public void run() {

                                MediaUtils.addSongsToQueue(adapter.context, ids, 3);
                            }
                        });

                        break;

                    case R.id.action_addtoplaylist:

                        handler = new Handler();

                        handler.post(new Runnable() {
                            @Override
                            public void run() {

                                PlaylistUtils.addToPlaylist(adapter.context, ids);
                            }
                        });

                        break;
                    case R.id.action_delete:

                        // Runs at once instead of being posted, and needs the adapter's context to
                        // be an Activity, or the cast fails.
                        MediaUtils.deleteSongs((Activity) adapter.context, ids);

                        break;
                    case R.id.action_play:

                        handler = new Handler();

                        handler.post(new Runnable() {
                            @Override
                            public void run() {

                                MediaUtils.playSongs(adapter.context, ids, 0, false);
                            }
                        });

                        break;

                    case R.id.action_send:

                        // Sharing also runs at once rather than through a Handler.
                        MediaUtils.shareSongs(adapter.context, ids, false);

                        break;

                    default:

                        break;
                }

                // Every path past the null check returns true, including ids that match no case.
                return true;
            }
        });

        popupMenu.show();
    }
}
