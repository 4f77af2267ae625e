package app.audio;

/**
 * Audio file formats known by their file extension.
 */
public class FileFormats {
    public static final String[] EXTENSIONS = {"MP3", "M4A", "AAC", "WAV", "OGG", "OGA", "OPUS", "FLAC", "AMR", "3GA", "MID", "MIDI", "WMA", "MKA"};

    /** The format code (1-based index into EXTENSIONS) of an upper-case extension, 0 when not audio. */
    public static int parseFormat(String ext) {
        for (int i = 0; i < EXTENSIONS.length; i++) {
            if (EXTENSIONS[i].equals(ext)) return i + 1;
        }
        return 0;
    }
}
