package app.auto.library;

import android.os.Bundle;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;

import app.util2.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class QueueBuilder {
    /**
     * Turn {@link MediaMetadataCompat} {@link Iterable} into {@link MediaSessionCompat.QueueItem} {@link List}
     * Each {@link android.media.MediaDescription} from the {@link MediaMetadataCompat} gets
     * the duration stored in its extras under {@link MediaMetadataCompat#METADATA_KEY_DURATION}
     *
     * @param metadatas Songs to be turned into{@link android.media.MediaDescription}
     * @param prefix    Media id prefixes to help identify the source of the playback
     * @return {@link MediaSessionCompat.QueueItem} {@link List}
     */
    public static List<MediaSessionCompat.QueueItem> toQueueItems(Iterable<MediaMetadataCompat> metadatas, String... prefix) {
        ArrayList<MediaSessionCompat.QueueItem> queue = new ArrayList<>();
        // Queue ids follow iteration order, starting at 0, so three songs get ids 0, 1 and 2.
        int order = 0;
        for (MediaMetadataCompat item : metadatas) {
            // The prefix values are combined into the media id so playback can be traced back to
            // its source.
            String mediaId = AppUtils.buildKey(item.getDescription().getMediaId(), prefix);
            long duration = item.getLong(MediaMetadataCompat.METADATA_KEY_DURATION);
            MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder();
            MediaDescriptionCompat desc = item.getDescription();
            Bundle extras = desc.getExtras();
            // Extras may be null, so a new bundle is used to make sure the duration is always
            // stored.
            if (extras == null) extras = new Bundle();
            extras.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration);
            builder.setExtras(extras)
                    .setMediaId(mediaId)
                    .setTitle(desc.getTitle())
                    .setSubtitle(item.getString(MediaMetadataCompat.METADATA_KEY_ARTIST))
                    .setIconBitmap(desc.getIconBitmap())
                    .setIconUri(desc.getIconUri())
                    .setMediaUri(desc.getMediaUri())
                    .setDescription(desc.getDescription());

            queue.add(new MediaSessionCompat.QueueItem(builder.build(), order++));
        }
        return queue;
    }

    public static List<MediaSessionCompat.QueueItem> buildArtistQueue(MusicLibrary musicLibrary) {
        // A library that is not INITIALIZED yields an empty queue.
        Iterable<String> indexedArtist = musicLibrary.loadState != MusicLibrary.LoadState.INITIALIZED ? Collections.<String>emptyList() : musicLibrary.artistAlbums.keySet();
        Iterator<String> aiterator = indexedArtist.iterator();
        if (!aiterator.hasNext()) return Collections.emptyList();
        // Only the first artist key is queued. ConcurrentHashMap gives no defined key order, so
        // which artist comes first is not fixed.
        String firstArtist = aiterator.next();
        Iterable<MediaMetadataCompat> albums = musicLibrary.artistAlbums.get(firstArtist).values();
        return toQueueItems(albums, "__BY_ARTIST__", firstArtist);
    }
}
