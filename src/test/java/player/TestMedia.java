package player;

import java.io.File;

import launcher.HostMedia;

/** Short test videos made by ffmpeg (lavfi testsrc + sine) and registered with the host's player. */
public class TestMedia {
    public static String video(File dir, String name, int seconds) throws Exception {
        File out = new File(dir, name);
        Process p = new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i",
                "testsrc=duration=" + seconds + ":size=64x48:rate=5", "-f", "lavfi", "-i", "sine=duration=" + seconds,
                "-shortest", out.getAbsolutePath()).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("ffmpeg failed");
        HostMedia.registerFile(out.getAbsolutePath());
        return out.getAbsolutePath();
    }
}
