package launcher;

import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * The host's part: tells Robolectric's media player, extractor and metadata retriever what the device's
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
        // mkdirs lets the name carry subfolders such as "Music/a.mp3"; its result is ignored, and
        // a folder that can't be made shows up as a failed ffmpeg run.
        file.getParentFile().mkdirs();
        // The suffix check is case-sensitive, so "A.MP4" gets only the tone.
        boolean video = name.endsWith(".mp4");
        // -y overwrites an existing output, and -v error keeps ffmpeg quiet unless something
        // fails.
        List<String> cmd = new ArrayList<>(List.of("ffmpeg", "-v", "error", "-y"));
        // The video input is added before the tone, so it is input 0.
        if (video) cmd.addAll(List.of("-f", "lavfi", "-i", "testsrc=size=320x240:rate=25:duration=" + seconds));
        cmd.addAll(List.of("-f", "lavfi", "-i", "sine=frequency=440:duration=" + seconds));
        // These encoder options apply only to the video; a tone-only file's format and codec
        // follow from the output name's extension.
        if (video) cmd.addAll(List.of("-c:v", "libx264", "-preset", "ultrafast", "-pix_fmt", "yuv420p", "-c:a", "aac"));
        // Each tag becomes its own -metadata option, e.g. "artist=Abe" sets the artist tag.
        for (String tag : tags) cmd.addAll(List.of("-metadata", tag));
        cmd.add(file.getPath());
        // inheritIO sends ffmpeg's errors to the test console; a nonzero exit throws with the
        // whole command line.
        if (new ProcessBuilder(cmd).inheritIO().start().waitFor() != 0) throw new IllegalStateException("ffmpeg failed: " + cmd);
        registerFile(file.getPath());
        return file;
    }

    /**
     * Recurses into subfolders; listFiles gives null for a non-folder or an unreadable one, and
     * then nothing is registered. The extension match ignores case.
     */
    public static void register(File dir) throws Exception {
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File f : files) {
            if (f.isDirectory()) register(f);
            else if (f.getName().matches("(?i).*\\.(mp4|mkv|webm|3gp|avi|mov|ts|m4v|mp3|m4a|aac|wav|ogg|flac)$")) registerFile(f.getAbsolutePath());
        }
    }

    /**
     * default=nw=1 makes ffprobe print bare key=value lines with no section wrappers, so a
     * stream's fields and the format's fields are told apart only by their order.
     */
    public static void registerFile(String path) throws Exception {
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries",
                "format=duration,bit_rate:stream=codec_name,codec_type,width,height,sample_rate,channels,nb_frames,bit_rate",
                "-of", "default=nw=1", path).start();
        // duration stays "0" if ffprobe reports none; the other file-level values stay null when
        // absent.
        String duration = "0", frames = null, width = null, height = null, rate = null, bitRate = null, codec = null;
        boolean video = false, audio = false;
        // each stream as the host's extractor gives it; ffprobe lists the streams before the format
        List<MediaFormat> streams = new ArrayList<>();
        // The MediaFormat being filled: null before the first stream and again after the format's
        // duration, which routes the format's bit_rate to the file-level value.
        MediaFormat stream = null;
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            for (String line; (line = r.readLine()) != null; ) {
                String[] kv = line.split("=", 2);
                // Lines without "=" and values of N/A are skipped, so the field keeps whatever it
                // held before.
                if (kv.length < 2 || kv[1].equals("N/A")) continue;
                switch (kv[0]) {
                    // Within a stream ffprobe prints codec_name before codec_type, so the MIME is
                    // built from both, e.g. "video" and "h264" give "video/h264".
                    case "codec_name": codec = kv[1]; break;
                    case "codec_type":
                        // These flags accumulate over all streams; each codec_type line also
                        // starts a new stream.
                        video |= kv[1].equals("video"); audio |= kv[1].equals("audio");
                        streams.add(stream = new MediaFormat());
                        stream.setString(MediaFormat.KEY_MIME, kv[1] + "/" + codec);
                        break;
                    case "width": width = kv[1]; stream.setInteger(MediaFormat.KEY_WIDTH, Integer.parseInt(kv[1])); break;
                    case "height": height = kv[1]; stream.setInteger(MediaFormat.KEY_HEIGHT, Integer.parseInt(kv[1])); break;
                    // Only the first reported frame count is kept, and it is the one used for the
                    // frame rate below.
                    case "nb_frames": if (frames == null) frames = kv[1]; break;
                    case "sample_rate": rate = kv[1]; stream.setInteger(MediaFormat.KEY_SAMPLE_RATE, Integer.parseInt(kv[1])); break;
                    case "channels": stream.setInteger(MediaFormat.KEY_CHANNEL_COUNT, Integer.parseInt(kv[1])); break;
                    // A stream's bit_rate goes on that stream; once the format's duration has
                    // cleared stream, the format's bit_rate becomes the file's.
                    case "bit_rate": if (stream != null) stream.setInteger(MediaFormat.KEY_BIT_RATE, Integer.parseInt(kv[1])); else bitRate = kv[1]; break;
                    // Only the format's duration is requested; seconds become truncated
                    // milliseconds, e.g. "2.0235" gives 2023.
                    case "duration": stream = null; duration = String.valueOf((long) (Double.parseDouble(kv[1]) * 1000)); break;
                }
            }
        }
        // Waits for ffprobe once its output is drained. The frame rate is then derived as, e.g.,
        // 250 frames over 10000 ms giving round(25.0) = 25, and it is skipped when the duration
        // stayed "0".
        p.waitFor();
        // the video's frame rate is its frame count over the duration, as a device's MP4 extractor reckons it
        for (MediaFormat f : streams)
            if (f.containsKey(MediaFormat.KEY_WIDTH) && frames != null && !duration.equals("0"))
                f.setInteger(MediaFormat.KEY_FRAME_RATE, (int) Math.round(Long.parseLong(frames) * 1000.0 / Long.parseLong(duration)));
        // a player or retriever may be given the path or its file:// URI
        for (String source : new String[] {path, Uri.fromFile(new File(path)).toString()}) {
            // The duration must fit an int in milliseconds; the second MediaInfo argument is a
            // zero preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(Integer.parseInt(duration), 0));
            // Each stream becomes a track in ffprobe's order with empty sample data, so the
            // extractor knows the formats but has no samples.
            for (MediaFormat f : streams) ShadowMediaExtractor.addTrack(DataSource.toDataSource(source), f, new byte[0]);
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, duration);
            // HAS_VIDEO and HAS_AUDIO are "yes" only when a stream of that type was seen, and null
            // otherwise.
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO, video ? "yes" : null);
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, audio ? "yes" : null);
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, width);
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, height);
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT, frames);
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_SAMPLERATE, rate);
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_BITRATE, bitRate);
            // The MIME type is "video/" plus the lowercased extension for every file, e.g.
            // "tone.MP3" gives "video/mp3".
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_MIMETYPE,
                    "video/" + path.substring(path.lastIndexOf('.') + 1).toLowerCase());
        }
    }
}
