// Stand-in for the native player engine's media data source interface (random reads of a media file).
package com.android.media.video.player.misc;

import java.io.IOException;

public interface Idatasource {
    int readAt(long position, byte[] buffer, int offset, int size) throws IOException;

    long getSize() throws IOException;

    void close() throws IOException;
}
