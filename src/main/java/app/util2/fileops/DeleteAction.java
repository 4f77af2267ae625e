package app.util2.fileops;

import android.content.Context;
import android.media.MediaScannerConnection;

import app.util2.request.DeleteRequest;
import app.util2.storage.AndroidFileStore;

import java.io.File;

/**
 * Deletes the request's files, then has the media scanner drop them.
 */
public class DeleteAction implements FileActionExecutor.Action<DeleteRequest> {
    public final Context context;

    public DeleteAction(Context context) {
        this.context = context;
    }

    @Override
    public boolean perform(AndroidFileStore store, DeleteRequest request) {
        boolean all = true;
        String[] paths = new String[request.files.size()];
        for (int i = 0; i < paths.length; i++) {
            File file = request.files.get(i);
            paths[i] = file.getAbsolutePath();
            all &= store.delete(file);
        }
        MediaScannerConnection.scanFile(context, paths, null, null);
        return all;
    }
}
