/*
 * Runs ffprobe as a child process and returns its trimmed text output. Each method asks for one
 * value the checks read: codec with duration, width and height, frame rate, or duration alone as a
 * number.
 */
package tools;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/** ffprobe's view of a file. */
public class Media {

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
        // r_frame_rate comes back as a fraction such as "30/1", not as a decimal.
        return run(Arrays.asList("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries",
                "stream=r_frame_rate", "-of", "csv=p=0", video.getPath()));
    }

    static double duration(File file) throws Exception {
        return Double.parseDouble(run(Arrays.asList("ffprobe", "-v", "error", "-show_entries",
                "format=duration", "-of", "csv=p=0", file.getPath())).trim());
    }

    private static String run(List<String> cmd) throws IOException, InterruptedException {
        // Merging stderr into stdout puts ffprobe's error text into the exception message. Reading
        // all output before waitFor keeps a full pipe from stalling the process.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        // Any nonzero exit code throws, with the command and its output in the message.
        if (p.waitFor() != 0) throw new IOException(cmd + ": " + out);
        return out.trim();
    }
}
