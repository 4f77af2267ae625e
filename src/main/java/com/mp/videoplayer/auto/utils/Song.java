/*
 * Carries one playable entry as media metadata plus a song id and a queue item id, and flattens it
 * into a Parcel and back. Equality and hash code use songId alone, so entries that differ only in
 * metadata or queue id count as one in sets and maps.
 */
package com.mp.videoplayer.auto.utils;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.media.MediaMetadataCompat;

public class Song implements Parcelable {

    public MediaMetadataCompat metadata;
    public long songId;
    public long queueItemId;

    public Song(long songId, MediaMetadataCompat metadata, Long queueItemId){
        this.metadata = metadata;
        this.songId = songId;
        // A null queue id leaves queueItemId at its default of 0.
        if (queueItemId != null) {
            this.queueItemId = queueItemId;
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        // The exact class test means a subclass instance never equals a Song.
        if (obj == null || obj.getClass() != Song.class) return false;
        Song song = (Song) obj;
        return songId == song.songId;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(songId);
    }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Same order as read back in CREATOR
        dest.writeParcelable(metadata, flags);
        dest.writeLong(songId);
        dest.writeLong(queueItemId);
    }

    public static final Parcelable.Creator<Song> CREATOR = new Parcelable.Creator() {
        @Override
        public Song createFromParcel(Parcel in) {
            MediaMetadataCompat metadata = (MediaMetadataCompat) in.readParcelable(MediaMetadataCompat.class.getClassLoader());
            long songId = in.readLong();
            long queueItemId = in.readLong();
            // The long read here is boxed, so the constructor's null branch is never taken for a
            // parcelled Song.
            return new Song(songId, metadata, queueItemId);
        }

        @Override
        public Song[] newArray(int size) { return new Song[size]; }
    };
}
