/*
 * Makes 4-second MP3, AAC and WAV files and reads each through Decoder. For each, frames times
 * samples per frame over the sample rate must give back the length, the middle frame must have
 * gain, and a copied frame range must have the matching length. An OGG file yields no decoder at
 * all.
 */
package tools;

import launcher.HostMedia;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.trim.list.Decoder;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The cutter's frame reader: frame counts and gains per format, and the frame-copy save. */
public class DecoderTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void readsFramesAndCopiesASelection() throws Exception {
        for (String name : new String[]{"song.mp3", "song.aac", "song.wav"}) {
            File song = HostMedia.make(tmp.getRoot(), name, 4);
            Decoder decoder = Decoder.create(song.getPath(), fraction -> true);
            double seconds = (double) decoder.getNumFrames() * decoder.getSamplesPerFrame() / decoder.getSampleRate();
            assertEquals(name, 4.0, seconds, 0.2);
            assertTrue(name, decoder.getFrameGains()[decoder.getNumFrames() / 2] > 0);

            // the middle half, copied frame by frame, plays for half the song
            File cut = new File(tmp.getRoot(), "cut-" + name);
            // Starting at frame N/4 and taking N/2 frames copies the middle half, which is 2 s of
            // a 4 s file.
            decoder.writeFile(cut, decoder.getNumFrames() / 4, decoder.getNumFrames() / 2);
            assertEquals(name, 2.0, Media.duration(cut), 0.2);
        }
        assertNull(Decoder.create(HostMedia.make(tmp.getRoot(), "song.ogg", 1).getPath(), fraction -> true));
    }
}
