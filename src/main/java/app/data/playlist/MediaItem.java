/*
 * Plain holder for one media entry's id, title, artist, album, duration and size, all set through
 * the constructor.
 */
package app.data.playlist;

public class MediaItem{

	public long id;
	public String title;
	public String artist;
	public String album;
	public long duration;
	public long size;


	public MediaItem(long id, String title, String artist, String album,
			long duration, long size) {
		super();
		this.id = id;
		this.title = title;
		this.artist = artist;
		this.album = album;
		this.duration = duration;
		this.size = size;
	}


}
