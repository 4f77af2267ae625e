/*
 * Orders playlists by ascending sortOrder, returning the difference of the two values; the task
 * passed to the constructor is not kept.
 */
package app.ui.playlist;

import app.data.playlist.PlaylistEntity;

import java.util.Comparator;

public class ItemComparator implements Comparator<PlaylistEntity> {
    public ItemComparator(AudioPlaylistFragment.PlaylistLoadTask t) {
    }

    @Override
    public int compare(PlaylistEntity object, PlaylistEntity otherObject) {
        return (object).sortOrder - (otherObject).sortOrder;
    }
}
