/*
 * Orders playlist detail entries by their stored position, smallest first.
 */
package app.clip.fragment;

import java.util.Comparator;

import app.data.playlist.VideoPlaylistDetailEntity;

public class MediaItemComparator implements Comparator<VideoPlaylistDetailEntity> {

    public MediaItemComparator(PlaylistDetailFragment.DetailLoadTask task) {
    }

    @Override
    public int compare(VideoPlaylistDetailEntity o1, VideoPlaylistDetailEntity o2) {
        // The result is negative when o1 has the lower position, so lower positions sort first.
        return o1.position - o2.position;
    }
}
