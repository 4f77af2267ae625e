/*
 * Walks an in-memory MP3 file header by header, skipping a leading ID3v2 tag and any byte that
 * does not begin a valid layer III header. Each accepted frame goes to addFrame with its offset,
 * length and a gain that globalGain reads from the side information through bits. The last frame
 * read sets sampleRate and samplesPerFrame.
 */
package app.trim.list;

import java.io.File;
import java.io.IOException;

/**
 * MP3: walks the frame headers; a frame's gain is the largest global_gain of its granules.
 */
public class Mp3Decoder extends Decoder {

    public static class Factory implements DecoderFactory {
        @Override
        public String[] getSupportedExtensions() {
            return new String[]{"mp3"};
        }

        @Override
        public Decoder create() {
            return new Mp3Decoder();
        }
    }

    private static final int[] BITRATES_V1 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    private static final int[] BITRATES_V2 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
    private static final int[] SAMPLE_RATES_V1 = {44100, 48000, 32000};

    @Override
    protected void readFile(File file) throws IOException {
        inputFile = file;
        byte[] data = readAll(file);
        int pos = 0;
        if (data.length > 10 && data[0] == 'I' && data[1] == 'D' && data[2] == '3') {
            // The ID3v2 size is four 7-bit bytes after the 10-byte header, so size bytes 00 00 02
            // 01 give 10 + 257 = 267 as the first position searched.
            pos = 10 + ((data[6] & 0x7f) << 21 | (data[7] & 0x7f) << 14 | (data[8] & 0x7f) << 7 | (data[9] & 0x7f));
        }
        while (pos + 4 < data.length) {
            int h1 = data[pos + 1] & 0xff, h2 = data[pos + 2] & 0xff, h3 = data[pos + 3] & 0xff;
            // sync, layer III, valid bitrate and sample rate
            if ((data[pos] & 0xff) != 0xff || (h1 & 0xe0) != 0xe0 || (h1 & 0x06) != 0x02
                    || (h2 >> 4) == 0 || (h2 >> 4) == 15 || ((h2 >> 2) & 3) == 3 || ((h1 >> 3) & 3) == 1) {
                pos++;
                continue;
            }
            boolean mpeg1 = ((h1 >> 3) & 3) == 3;
            // MPEG-2 halves and MPEG-2.5 quarters the MPEG-1 rate, so rate index 0 gives 44100,
            // 22050 or 11025.
            int rate = SAMPLE_RATES_V1[(h2 >> 2) & 3] >> (mpeg1 ? 0 : (((h1 >> 3) & 3) == 2 ? 1 : 2));
            int bitrate = (mpeg1 ? BITRATES_V1 : BITRATES_V2)[h2 >> 4] * 1000;
            // Integer division drops the fraction: 128 kbps at 44100 Hz gives 144 * 128000 / 44100
            // = 417, plus one when the padding bit is set.
            int length = (mpeg1 ? 144 : 72) * bitrate / rate + ((h2 >> 1) & 1);
            // A frame cut short by the end of the file stops the scan without being added.
            if (pos + length > data.length) break;
            sampleRate = rate;
            samplesPerFrame = mpeg1 ? 1152 : 576;
            // Channel mode 3 is single channel, and a clear protection bit means a 16-bit CRC
            // follows the header.
            if (!addFrame(pos, length, globalGain(data, pos, mpeg1, (h3 >> 6) == 3, (h1 & 1) == 0), data.length)) {
                break;
            }
            pos += length;
        }
    }

    private static int globalGain(byte[] data, int pos, boolean mpeg1, boolean mono, boolean crc) {
        int bit = (pos + 4 + (crc ? 2 : 0)) * 8;
        int channels = mono ? 1 : 2;
        // main_data_begin, private bits and scfsi come before the granules
        bit += mpeg1 ? (mono ? 18 : 20) : (mono ? 9 : 10);
        int granules = mpeg1 ? 2 : 1;
        int gain = 0;
        for (int g = 0; g < granules; g++) {
            for (int c = 0; c < channels; c++) {
                // global_gain sits 21 bits into each granule-channel block, which is 59 bits long
                // in MPEG-1 and 63 in MPEG-2.
                gain = Math.max(gain, bits(data, bit + 21, 8));
                bit += mpeg1 ? 59 : 63;
            }
        }
        return gain;
    }

    /**
     * Reads count bits, most significant first, from an absolute bit index, with bits past the
     * array read as 0; bits(data, 4, 4) over a first byte 0xAB gives 0xB.
     */
    static int bits(byte[] data, int bit, int count) {
        int value = 0;
        for (int i = 0; i < count; i++, bit++) {
            int index = bit >> 3;
            int b = index < data.length ? (data[index] >> (7 - (bit & 7))) & 1 : 0;
            value = (value << 1) | b;
        }
        return value;
    }
}
