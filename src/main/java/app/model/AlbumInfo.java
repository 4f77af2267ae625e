/*
 * Immutable album record of id, title and path; the no-argument form gives id -1 and empty
 * strings.
 */
package app.model;

public class AlbumInfo {
    public final long id;
    public final String title;
    public final String path;

    public AlbumInfo() {
        id = -1;
        title = "";
        path = "";
    }

    public AlbumInfo(long id, String title, String path, long artistId,int trackCount,int year) {
        this.id = id;
        this.title = title;
        this.path = path;
    }
}
