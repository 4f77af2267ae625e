/*
 * Immutable track record holding the track and album ids, title, artist and path; the no-argument
 * form gives -1 ids and empty strings.
 */
package app.model;

public class TrackInfo {
    public final long id, albumId;
    public final String title, artist;
    public final String path;

    public TrackInfo() {
        id = albumId = -1;
        title = artist = "";
        path = "";
    }

    public TrackInfo(long id, long albumId, long duration, String title, String artist, String path, int year, int trackNo) {
        this.id = id;
        this.albumId = albumId;
        this.title = title;
        this.artist = artist;
        this.path = path;
    }
}
