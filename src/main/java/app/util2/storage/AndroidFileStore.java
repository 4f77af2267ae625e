/*
 * Deletes or renames a file by trying plain java.io first and falling back to the SafHelper route
 * only when that call returns false.
 */
package app.util2.storage;

import android.content.Context;

import androidx.documentfile.provider.DocumentFile;

import app.storage.access.SafHelper;

import java.io.File;

/**
 * Deletes and renames files, on a removable volume through its saved document tree.
 */
public class AndroidFileStore {
    public final SafHelper safHelper;

    public AndroidFileStore(Context context) {
        safHelper = new SafHelper(context);
    }

    public boolean delete(File file) {
        if (file.delete()) return true;
        DocumentFile document = safHelper.findDocumentFile(file);
        // When no document is found for the path, the delete counts as failed.
        return document != null && document.delete();
    }

    public boolean rename(File file, String newName) {
        if (file.renameTo(new File(file.getParentFile(), newName))) return true;
        // Only the RENAME_OK result counts as success; any other code returns false.
        return safHelper.renameFile(file.getPath(), newName) == SafHelper.RENAME_OK;
    }
}
