/*
 * Orders playlists by their stored sortOrder, smallest first.
 */
package app.clip.fragment;

import java.util.Comparator;

import app.data.playlist.VideoPlaylistEntity;

public class PlaylistItemComparator implements Comparator<VideoPlaylistEntity> {

    public PlaylistItemComparator(PlaylistFragment.PlaylistLoadTask task) {
    }

    @Override
    public int compare(VideoPlaylistEntity o1, VideoPlaylistEntity o2) {
        // The result is negative when o1 has the lower sortOrder.
        return o1.sortOrder - o2.sortOrder;
    }
}
