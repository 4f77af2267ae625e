package app.trim.list;

import java.io.File;
import java.io.IOException;

/**
 * AAC in ADTS frames (.aac). A frame's gain is the global_gain of its first channel element.
 * Files in an MP4 box (.m4a) hold no ADTS frames, so none are read and the editor converts them.
 */
public class AacDecoder extends Decoder {

    private static final int[] SAMPLE_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050,
            16000, 12000, 11025, 8000, 7350};

    public AacDecoder(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    @Override
    protected void readFile(File file) throws IOException {
        inputFile = file;
        byte[] data = readAll(file);
        int pos = 0;
        while (pos + 7 < data.length) {
            if ((data[pos] & 0xff) != 0xff || (data[pos + 1] & 0xf6) != 0xf0) {
                pos++;
                continue;
            }
            int rateIndex = (data[pos + 2] >> 2) & 0xf;
            int length = Mp3Decoder.bits(data, pos * 8 + 30, 13);
            if (rateIndex >= SAMPLE_RATES.length || length < 7 || pos + length > data.length) {
                pos++;
                continue;
            }
            sampleRate = SAMPLE_RATES[rateIndex];
            samplesPerFrame = 1024;
            int header = (data[pos + 1] & 1) == 0 ? 9 : 7;
            if (!addFrame(pos, length, gain(data, (pos + header) * 8), data.length)) {
                break;
            }
            pos += length;
        }
    }

    private static int gain(byte[] data, int bit) {
        int element = Mp3Decoder.bits(data, bit, 3);
        bit += 7;
        if (element == 1) {
            // a channel pair: with a common window its ics_info comes before the channel data
            boolean common = Mp3Decoder.bits(data, bit, 1) == 1;
            bit++;
            if (common) {
                // ics_info, then the mid/side mask, then the first channel's global_gain
                boolean eightShort = Mp3Decoder.bits(data, bit + 1, 2) == 2;
                bit += 4;
                int maxSfb, groups = 1;
                if (eightShort) {
                    maxSfb = Mp3Decoder.bits(data, bit, 4);
                    for (int i = 0; i < 7; i++) groups += 1 - Mp3Decoder.bits(data, bit + 4 + i, 1);
                    bit += 11;
                } else {
                    maxSfb = Mp3Decoder.bits(data, bit, 6);
                    bit += 7;
                }
                int msMask = Mp3Decoder.bits(data, bit, 2);
                bit += 2 + (msMask == 1 ? maxSfb * groups : 0);
            }
        } else if (element != 0 && element != 3) {
            return 0;
        }
        return Mp3Decoder.bits(data, bit, 8);
    }
}
