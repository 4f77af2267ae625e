package mediastore;

import android.app.Application;
import android.database.Cursor;
import android.os.Environment;

import com.android.providers.media.MediaProvider;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.clip.model.Track;
import app.util.MediaUtils;
import com.mp.videoplayer.video.objct.MediaWrapper;
import app.video.library.VideoFileUtils;

import static org.junit.Assert.assertEquals;

/** A storage folder made with ffmpeg shows in the app's own media queries, through the media provider stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MediaStoreTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    Application app;

    /** Makes a few seconds of test media with ffmpeg's lavfi sources. */
    public static File make(File dir, String name, String source, String... tags) throws Exception {
        File file = new File(dir, name);
        file.getParentFile().mkdirs();
        List<String> cmd = new ArrayList<>(List.of("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", source));
        for (String tag : tags) cmd.addAll(List.of("-metadata", tag));
        cmd.add(file.getPath());
        assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
        return file;
    }

    /** Two videos in two folders and three tagged songs, indexed by the provider as the launcher starts it. */
    public static File storage(File root) throws Exception {
        make(root, "Movies/Trips/sea.mp4", "testsrc=d=2:s=160x120");
        make(root, "Movies/Clips/park.mp4", "testsrc=d=3:s=160x120");
        make(root, "Music/a.mp3", "sine=d=2", "title=Morning", "artist=Ann", "album=Hills", "genre=Rock");
        make(root, "Music/b.mp3", "sine=f=660:d=3", "title=Noon", "artist=Ann", "album=Hills", "genre=Rock");
        make(root, "Music/c.ogg", "sine=f=880:d=2", "title=Night", "artist=Bob", "album=Sea", "genre=Jazz");
        ShadowEnvironment.setExternalStorageDirectory(root.toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        return root;
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        storage(tmp.getRoot());
    }

    @Test
    public void videoFoldersShowWithTheirCountsThroughTheMediaStore() {
        ArrayList<Track> folders = VideoFileUtils.scanVideoBuckets(app, null);
        assertEquals(2, folders.size());
        assertEquals("Clips", new File(folders.get(0).media.path).getName());
        assertEquals(1, folders.get(1).media.frameCount);
        assertEquals(new File(tmp.getRoot(), "Movies/Trips/sea.mp4").length(), folders.get(1).media.fileSize);
        assertEquals(List.of("park.mp4"), names(VideoFileUtils.queryVideosInPaths(null, app, new String[]{folders.get(0).media.path}, 5, false)));
    }

    @Test
    public void songsAlbumsArtistsAndGenresShowThroughTheMusicQueries() {
        assertEquals(List.of("Morning", "Night", "Noon"), column(MediaUtils.getAllSongsCursor(app), "title"));
        assertEquals(List.of("Hills", "Sea"), column(MediaUtils.queryCategory(app, 101), "album"));
        assertEquals(List.of("2", "1"), column(MediaUtils.queryCategory(app, 100), "number_of_tracks"));
        Cursor genres = MediaUtils.queryCategory(app, 102);
        genres.moveToFirst();
        assertEquals("Jazz", genres.getString(1));
        genres.moveToNext();
        long[] rock = MediaUtils.getGenreSongIds(app, genres.getLong(0));
        genres.close();
        assertEquals(2, rock.length);
    }

    static List<String> column(Cursor c, String name) {
        List<String> values = new ArrayList<>();
        while (c.moveToNext()) values.add(c.getString(c.getColumnIndexOrThrow(name)));
        c.close();
        return values;
    }

    static List<String> names(List<MediaWrapper> videos) {
        List<String> names = new ArrayList<>();
        for (MediaWrapper video : videos) names.add(video.name);
        return names;
    }
}
