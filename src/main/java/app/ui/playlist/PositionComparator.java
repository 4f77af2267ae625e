/*
 * Orders playlist song entries by ascending position, e.g. positions 3 and 5 compare to -2, so the
 * entry at 3 comes first. Both arguments must be PlaylistSongEntity or the casts throw.
 */
package app.ui.playlist;

import app.data.playlist.PlaylistSongEntity;

import java.util.Comparator;

public class PositionComparator implements Comparator {

    public PositionComparator(PlaylistDetailFragment.SortOrder sortOrder) {

    }

    @Override
    public int compare(Object o1, Object o2) {
        PlaylistSongEntity left = (PlaylistSongEntity) o1;
        PlaylistSongEntity right = (PlaylistSongEntity) o2;
        return left.position - right.position;
    }
}
