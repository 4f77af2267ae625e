package tools;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Test media made by ffmpeg's lavfi sources, and ffprobe's view of a file. */
public class Media {

    /** A video (testsrc + sine) when name ends in .mp4, else a song (sine) of the given seconds. */
    static File make(File dir, String name, int seconds) throws Exception {
        File file = new File(dir, name);
        file.getParentFile().mkdirs();
        List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-v", "error", "-y"));
        if (name.endsWith(".mp4")) {
            cmd.addAll(Arrays.asList("-f", "lavfi", "-i", "testsrc=size=320x240:rate=25:duration=" + seconds));
        }
        cmd.addAll(Arrays.asList("-f", "lavfi", "-i", "sine=frequency=440:duration=" + seconds));
        if (name.endsWith(".mp4")) {
            cmd.addAll(Arrays.asList("-c:v", "libx264", "-preset", "ultrafast", "-pix_fmt", "yuv420p", "-c:a", "aac"));
        }
        cmd.add(file.getPath());
        run(cmd);
        return file;
    }

    /** "codec,duration" of the first stream of the given type ("a" or "v"). */
    static String probe(File file, String type) throws Exception {
        return run(Arrays.asList("ffprobe", "-v", "error", "-select_streams", type + ":0",
                "-show_entries", "stream=codec_name:format=duration", "-of", "csv=p=0", file.getPath()));
    }

    static String dimensions(File video) throws Exception {
        return run(Arrays.asList("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries",
                "stream=width,height", "-of", "csv=p=0", video.getPath()));
    }

    static String frameRate(File video) throws Exception {
        return run(Arrays.asList("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries",
                "stream=r_frame_rate", "-of", "csv=p=0", video.getPath()));
    }

    static double duration(File file) throws Exception {
        return Double.parseDouble(run(Arrays.asList("ffprobe", "-v", "error", "-show_entries",
                "format=duration", "-of", "csv=p=0", file.getPath())).trim());
    }

    private static String run(List<String> cmd) throws IOException, InterruptedException {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0) throw new IOException(cmd + ": " + out);
        return out.trim();
    }
}
