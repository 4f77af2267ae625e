/*
 * Renames a request's file within its own folder through the store and, only when that succeeds,
 * sends media-scan broadcasts for both the old and the new path.
 */
package app.util2.fileops;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import app.util2.request.RenameRequest;
import app.util2.storage.AndroidFileStore;

import java.io.File;

/**
 * Renames the request's file, then asks the media scanner to swap its old path for the new.
 */
public class RenameAction implements FileActionExecutor.Action<RenameRequest> {
    public final Context context;

    public RenameAction(Context context) {
        this.context = context;
    }

    @Override
    public boolean perform(AndroidFileStore store, RenameRequest request) {
        // This is built before the rename so the new path is ready for the second broadcast; it
        // sits in the old file's parent folder, the same place the store's rename targets.
        File renamed = new File(request.file.getParentFile(), request.newName);
        boolean done = store.rename(request.file, request.newName);
        if (done) {
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(request.file)));
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(renamed)));
        }
        return done;
    }
}
