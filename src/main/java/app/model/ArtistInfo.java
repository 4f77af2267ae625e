/*
 * Immutable artist record; the no-argument form sets the id and both counts to -1, and the
 * four-argument form takes the album count before the track count.
 */
package app.model;

public class ArtistInfo {
    public final long id;
    public final String name;
    public final int trackCount, albumCount;

    public ArtistInfo() {
        id = -1;
        name = "";
        trackCount = albumCount = -1;
    }

    public ArtistInfo(long id, String name, int alb, int trk) {
        this.id = id;
        this.name = name;
        trackCount = trk;
        albumCount = alb;
    }
}
