/*
 * Serves random-access reads from a local file through the player's data source interface. The
 * file is opened read-only and its length is cached at construction, and that cached length is
 * what getSize returns. No call may follow close, because the file field is then null.
 */
package app.video.library;

import com.android.media.video.player.misc.Idatasource;

public class FileDataSource implements Idatasource {

    public java.io.RandomAccessFile randomAccessFile;
    public long fileSize;

    public FileDataSource(java.io.File file) throws java.io.IOException {
        this.randomAccessFile = new java.io.RandomAccessFile(file, "r");
        this.fileSize = this.randomAccessFile.length();
    }

    @Override
    public void close() throws java.io.IOException {
        this.fileSize = 0;
        this.randomAccessFile.close();
        this.randomAccessFile = null;
    }

    @Override
    public long getSize() throws java.io.IOException {
        return this.fileSize;
    }

    @Override
    public int readAt(long position, byte[] buffer, int offset, int size) throws java.io.IOException {
        // Seeking only when the pointer differs skips a needless seek on sequential reads, since
        // each read leaves the pointer where the next one starts.
        if (this.randomAccessFile.getFilePointer() != position) {
            this.randomAccessFile.seek(position);
        }
        if (size == 0) {
            return 0;
        }
        return this.randomAccessFile.read(buffer, offset, size);
    }
}
