/*
 * Toggles the current track in the default favorites playlist on a background thread. It makes
 * sure playlists exist, finds or creates the favorites playlist, then removes the track if it is
 * already there or adds it otherwise. It posts a "playslschnged" event on EventBus, and when the
 * work is done the service is told on the main thread that favorites changed.
 */
package app.service.media;

import android.os.AsyncTask;

import app.playlist.ui2.PlaylistUtils;
import app.data.playlist.PlaylistEntity;
import app.util.AppUtils;
import com.mp.videoplayer.audio.service.MediaPlaybackService;
import com.mp.videoplayer.video.db.AppDatabase;

import org.greenrobot.eventbus.EventBus;

public class PlaylistUpdateTask extends AsyncTask<Void, Void, Void> {
    public final MediaPlaybackService service;

    public PlaylistUpdateTask(MediaPlaybackService service) {
        this.service = service;
    }

    @Override
    protected Void doInBackground(Void... voids) {

        PlaylistUtils.ensurePlaylists(this.service);
        long trackId = this.service.getCurrentTrackId();
        long defaultFavoritesPlaylistId = AppDatabase.getDatabase(this.service).getPlaylistDao().getIdByName(AppUtils.getDefaultFavorite(this.service));
        // An id of 0 means no playlist has that name. The new playlist is placed after all others,
        // e.g. a highest order of 4 gives it order 5, and its id is the first one insertPlaylists
        // returns.
        if (defaultFavoritesPlaylistId == 0) {

            // Create default favorites playlist
            int highestOrderQueues = AppDatabase.getDatabase(this.service).getPlaylistDao().getMaxPlaylistOrder() + 1;

            final PlaylistEntity playlistEntity = new PlaylistEntity(AppUtils.getDefaultFavorite(this.service), highestOrderQueues);
            defaultFavoritesPlaylistId = AppDatabase.getDatabase(this.service).getPlaylistDao().insertPlaylists(playlistEntity)[0];
        }

        boolean songInPlaylist = PlaylistUtils.isTrackInPlaylist(this.service, trackId, defaultFavoritesPlaylistId);
        if (songInPlaylist) {
            AppDatabase.getDatabase(this.service).getPlaylistDao().deleteTrack(defaultFavoritesPlaylistId, trackId);
        } else {
            long[] favoritelong = new long[1];
            favoritelong[0] = trackId;
            PlaylistUtils.addTracksToPlaylist(this.service, defaultFavoritesPlaylistId, favoritelong);
        }
        EventBus.getDefault().post("playslschnged");
        return null;
    }

    @Override
    protected void onPostExecute(Void p1) {
        super.onPostExecute(p1);
        // Runs on the main thread after the database work has finished.
        this.service.onFavoritesChanged();
    }
}
