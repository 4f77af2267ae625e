package launcher;

import android.media.MediaMetadataRetriever;

import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * The host's part: tells Robolectric's media player and metadata retriever what the device's
 * decoder would know of the video and audio files under a folder (duration, size, streams), read by ffprobe.
 */
public class HostMedia {
    /**
     * Makes a file of the given seconds with ffmpeg's lavfi sources and registers it: a video (testsrc at
     * 320x240 and 25 fps in H.264, without B-frames, and a tone in AAC) for .mp4, else a tone. Tags are
     * metadata, as "title=Alpha".
     */
    public static File make(File dir, String name, int seconds, String... tags) throws Exception {
        File file = new File(dir, name);
        file.getParentFile().mkdirs();
        boolean video = name.endsWith(".mp4");
        List<String> cmd = new ArrayList<>(List.of("ffmpeg", "-v", "error", "-y"));
        if (video) cmd.addAll(List.of("-f", "lavfi", "-i", "testsrc=size=320x240:rate=25:duration=" + seconds));
        cmd.addAll(List.of("-f", "lavfi", "-i", "sine=frequency=440:duration=" + seconds));
        if (video) cmd.addAll(List.of("-c:v", "libx264", "-preset", "ultrafast", "-pix_fmt", "yuv420p", "-c:a", "aac"));
        for (String tag : tags) cmd.addAll(List.of("-metadata", tag));
        cmd.add(file.getPath());
        if (new ProcessBuilder(cmd).inheritIO().start().waitFor() != 0) throw new IllegalStateException("ffmpeg failed: " + cmd);
        registerFile(file.getPath());
        return file;
    }

    public static void register(File dir) throws Exception {
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File f : files) {
            if (f.isDirectory()) register(f);
            else if (f.getName().matches("(?i).*\\.(mp4|mkv|webm|3gp|avi|mov|ts|m4v|mp3|m4a|aac|wav|ogg|flac)$")) registerFile(f.getAbsolutePath());
        }
    }

    public static void registerFile(String path) throws Exception {
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries",
                "format=duration,bit_rate:stream=codec_type,width,height,sample_rate,nb_frames", "-of", "default=nw=1", path).start();
        String duration = "0", frames = null, width = null, height = null, rate = null, bitRate = null;
        boolean video = false, audio = false;
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            for (String line; (line = r.readLine()) != null; ) {
                String[] kv = line.split("=", 2);
                if (kv.length < 2 || kv[1].equals("N/A")) continue;
                switch (kv[0]) {
                    case "codec_type": video |= kv[1].equals("video"); audio |= kv[1].equals("audio"); break;
                    case "width": width = kv[1]; break;
                    case "height": height = kv[1]; break;
                    case "nb_frames": if (frames == null) frames = kv[1]; break;
                    case "sample_rate": rate = kv[1]; break;
                    case "bit_rate": bitRate = kv[1]; break;
                    case "duration": duration = String.valueOf((long) (Double.parseDouble(kv[1]) * 1000)); break;
                }
            }
        }
        p.waitFor();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(Integer.parseInt(duration), 0));
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, duration);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO, video ? "yes" : null);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, audio ? "yes" : null);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, width);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, height);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT, frames);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_SAMPLERATE, rate);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_BITRATE, bitRate);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_MIMETYPE,
                "video/" + path.substring(path.lastIndexOf('.') + 1).toLowerCase());
    }
}
