package app.trim.list;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Reads the frames of a compressed or PCM audio file: one gain value per frame for the waveform,
 * and the byte range of each frame so that a selection can be saved by copying whole frames.
 */
public abstract class Decoder {

    public interface ProgressListener {
        /**
         * @return false to stop reading
         */
        boolean onProgress(double fractionComplete);
    }

    public interface DecoderFactory {
        String[] getSupportedExtensions();

        Decoder create();
    }

    private static final DecoderFactory[] FACTORIES = {
            new Mp3Decoder.Factory(), new AacDecoderFactory(), new WavDecoder.Factory()};

    protected ProgressListener progressListener;
    protected File inputFile;
    protected int sampleRate;
    protected int samplesPerFrame;
    protected int numFrames;
    protected int[] frameGains = new int[0];
    protected int[] frameOffsets = new int[0];
    protected int[] frameLengths = new int[0];
    protected long dataBytes;

    /**
     * @return the decoder with the file read, or null when no decoder takes the extension
     */
    public static Decoder create(String fileName, ProgressListener progressListener) throws IOException {
        File file = new File(fileName);
        if (!file.exists()) {
            throw new FileNotFoundException(fileName);
        }
        String extension = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        for (DecoderFactory factory : FACTORIES) {
            for (String supported : factory.getSupportedExtensions()) {
                if (supported.equals(extension)) {
                    Decoder decoder = factory.create();
                    decoder.progressListener = progressListener;
                    decoder.readFile(file);
                    return decoder;
                }
            }
        }
        return null;
    }

    protected abstract void readFile(File file) throws IOException;

    protected static byte[] readAll(File file) throws IOException {
        byte[] data = new byte[(int) file.length()];
        try (InputStream in = new FileInputStream(file)) {
            int read = 0;
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                if (n < 0) break;
                read += n;
            }
        }
        return data;
    }

    /**
     * Adds one frame; returns false when the listener asks to stop.
     */
    protected boolean addFrame(int offset, int length, int gain, long fileLength) {
        if (numFrames == frameGains.length) {
            int size = Math.max(64, numFrames * 2);
            frameGains = java.util.Arrays.copyOf(frameGains, size);
            frameOffsets = java.util.Arrays.copyOf(frameOffsets, size);
            frameLengths = java.util.Arrays.copyOf(frameLengths, size);
        }
        frameGains[numFrames] = gain;
        frameOffsets[numFrames] = offset;
        frameLengths[numFrames] = length;
        numFrames++;
        dataBytes += length;
        if (progressListener != null && numFrames % 256 == 0) {
            return progressListener.onProgress((double) offset / fileLength);
        }
        return true;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getSamplesPerFrame() {
        return samplesPerFrame;
    }

    public int getNumFrames() {
        return numFrames;
    }

    public int[] getFrameGains() {
        return frameGains;
    }

    public int getAvgBitrateKbps() {
        if (numFrames == 0 || sampleRate == 0) return 0;
        double seconds = (double) numFrames * samplesPerFrame / sampleRate;
        return (int) (dataBytes * 8 / seconds / 1000);
    }

    /**
     * @return the byte offset of a frame in the file, or -1 past the end
     */
    public int frameOffset(int frame) {
        if (frame < 0) return -1;
        if (frame >= numFrames) return -1;
        return frameOffsets[frame];
    }

    /**
     * Writes numFrames frames from startFrame, copied as they are in the source.
     */
    public void writeFile(File outputFile, int startFrame, int numFrames) throws IOException {
        int first = Math.max(0, startFrame);
        int end = Math.min(this.numFrames, startFrame + numFrames);
        try (InputStream in = new FileInputStream(inputFile);
             OutputStream out = new FileOutputStream(outputFile)) {
            writeHeader(out, first, end);
            long position = 0;
            byte[] buffer = new byte[4096];
            for (int i = first; i < end; i++) {
                long skip = frameOffsets[i] - position;
                while (skip > 0) {
                    long skipped = in.skip(skip);
                    if (skipped <= 0) return;
                    skip -= skipped;
                }
                int left = frameLengths[i];
                while (left > 0) {
                    int n = in.read(buffer, 0, Math.min(left, buffer.length));
                    if (n < 0) return;
                    out.write(buffer, 0, n);
                    left -= n;
                }
                position = frameOffsets[i] + frameLengths[i];
            }
        }
    }

    /**
     * Formats whose frames need a header before them write it here.
     */
    protected void writeHeader(OutputStream out, int startFrame, int endFrame) throws IOException {
    }
}
