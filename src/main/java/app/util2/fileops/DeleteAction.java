/*
 * Deletes every file of a DeleteRequest through the store and sends a media-scan broadcast for
 * each path, returning true only when every delete succeeded, and true for an empty list.
 */
package app.util2.fileops;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import app.util2.request.DeleteRequest;
import app.util2.storage.AndroidFileStore;

import java.io.File;

/**
 * Deletes the request's files, then asks the media scanner to drop them.
 */
public class DeleteAction implements FileActionExecutor.Action<DeleteRequest> {
    public final Context context;

    public DeleteAction(Context context) {
        this.context = context;
    }

    @Override
    public boolean perform(AndroidFileStore store, DeleteRequest request) {
        boolean all = true;
        for (File file : request.files) {
            // The non-short-circuit &= still tries later files after a failure, and the broadcast
            // below goes out whether or not this delete worked.
            all &= store.delete(file);
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
        }
        return all;
    }
}
