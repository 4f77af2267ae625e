/*
 * Parses a RIFF WAV file held in memory chunk by chunk: the fmt chunk supplies channels,
 * sampleRate and blockAlign, and the first data chunk after it is cut into frames of 1024 sample
 * blocks, each passed to addFrame with a root-mean-square gain. writeHeader, called by
 * Decoder.writeFile before the copied frames, builds a 44-byte PCM header sized to the written
 * range.
 */
package app.trim.list;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * 16-bit PCM WAV: frames of 1024 samples, gain from the mean square level of each frame.
 */
public class WavDecoder extends Decoder {

    public static class Factory implements DecoderFactory {
        @Override
        public String[] getSupportedExtensions() {
            return new String[]{"wav"};
        }

        @Override
        public Decoder create() {
            return new WavDecoder();
        }
    }

    private int channels;
    private int blockAlign;

    @Override
    protected void readFile(File file) throws IOException {
        inputFile = file;
        byte[] data = readAll(file);
        // Only the bytes at offsets 0 and 8 are checked before the chunk walk starts.
        if (data.length < 12 || data[0] != 'R' || data[8] != 'W') {
            throw new IOException("Not a WAV file");
        }
        int pos = 12;
        while (pos + 8 <= data.length) {
            String id = new String(data, pos, 4, "US-ASCII");
            int size = le(data, pos + 4, 4);
            if (id.equals("fmt ")) {
                channels = le(data, pos + 10, 2);
                sampleRate = le(data, pos + 12, 4);
                blockAlign = le(data, pos + 20, 2);
            } else if (id.equals("data") && blockAlign > 0) {
                samplesPerFrame = 1024;
                int frameBytes = samplesPerFrame * blockAlign;
                // The declared chunk size is clipped to the file length.
                int end = Math.min(data.length, pos + 8 + size);
                // Stereo 16-bit audio has blockAlign 4, so each frame spans 4096 bytes; a shorter
                // last frame is rounded down to whole blocks, so 1002 bytes left gives 1000.
                for (int start = pos + 8; start + blockAlign <= end; start += frameBytes) {
                    int length = Math.min(frameBytes, end - start) / blockAlign * blockAlign;
                    if (!addFrame(start, length, gain(data, start, length), data.length)) break;
                }
                return;
            }
            // A chunk of odd size is followed by one pad byte, which this step skips.
            pos += 8 + size + (size & 1);
        }
    }

    private int gain(byte[] data, int start, int length) {
        double sum = 0;
        int count = 0;
        // The step is the bytes per sample, so the samples of every channel are read in turn as
        // signed 16-bit values; samples 3 and -4 give sqrt(25 / 2), cast to 3.
        for (int i = start; i + 1 < start + length; i += blockAlign / channels) {
            short sample = (short) le(data, i, 2);
            sum += (double) sample * sample;
            count++;
        }
        return count == 0 ? 0 : (int) Math.sqrt(sum / count);
    }

    /**
     * Little-endian unsigned read: bytes 0x44 0xAC give 0xAC44 = 44100.
     */
    private static int le(byte[] data, int pos, int count) {
        int value = 0;
        for (int i = count - 1; i >= 0; i--) value = (value << 8) | (data[pos + i] & 0xff);
        return value;
    }

    @Override
    protected void writeHeader(OutputStream out, int startFrame, int endFrame) throws IOException {
        // The data size is the sum of the lengths of the frames being written, matching what
        // writeFile copies after this header.
        int size = 0;
        for (int i = startFrame; i < endFrame; i++) size += frameLengths[i];
        byte[] header = new byte[44];
        put(header, 0, "RIFF");
        putLe(header, 4, 36 + size, 4);
        put(header, 8, "WAVEfmt ");
        putLe(header, 16, 16, 4);
        putLe(header, 20, 1, 2);
        putLe(header, 22, channels, 2);
        putLe(header, 24, sampleRate, 4);
        putLe(header, 28, sampleRate * blockAlign, 4);
        putLe(header, 32, blockAlign, 2);
        // Bits per sample comes back from the block size: blockAlign 4 over 2 channels gives 16.
        putLe(header, 34, blockAlign / channels * 8, 2);
        put(header, 36, "data");
        putLe(header, 40, size, 4);
        out.write(header);
    }

    private static void put(byte[] header, int pos, String text) {
        for (int i = 0; i < text.length(); i++) header[pos + i] = (byte) text.charAt(i);
    }

    private static void putLe(byte[] header, int pos, int value, int count) {
        for (int i = 0; i < count; i++) header[pos + i] = (byte) (value >> (8 * i));
    }
}
