package app.storage.access;

import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;

/**
 * Writes to a removable volume through the document tree the user picked for it (request 818).
 */
public class SafHelper {
    public static final String KEY_TREE_URI = "sd_tree_uri";
    public static final int RENAME_OK = 6;
    public static final int RENAME_FAILED = 4;

    public final Context context;

    public SafHelper(Context context) {
        this.context = context;
    }

    public Uri getTreeUri() {
        String uri = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_TREE_URI, null);
        return uri == null ? null : Uri.parse(uri);
    }

    public void saveTreeUri(Intent data) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(KEY_TREE_URI, data.getData().toString()).apply();
    }

    /** True when a picked tree is saved and its write permission is still held. */
    public boolean hasPermission() {
        Uri tree = getTreeUri();
        if (tree == null) return false;
        for (UriPermission permission : context.getContentResolver().getPersistedUriPermissions()) {
            if (permission.getUri().equals(tree) && permission.isWritePermission()) return true;
        }
        return false;
    }

    /**
     * The document of file inside the saved tree, or null when the file lies outside it. A tree id
     * is "volume:folder", and the volume's files lie under ".../volume/".
     */
    public DocumentFile findDocumentFile(File file) {
        Uri tree = getTreeUri();
        if (tree == null) return null;
        String treeId = DocumentsContract.getTreeDocumentId(tree);
        int colon = treeId.indexOf(':');
        if (colon < 0) return null;
        String volume = "/" + treeId.substring(0, colon) + "/";
        String folder = treeId.substring(colon + 1);
        String path = file.getAbsolutePath();
        int at = path.indexOf(volume);
        if (at < 0) return null;
        String relative = path.substring(at + volume.length());
        if (!folder.isEmpty()) {
            if (!relative.startsWith(folder + "/")) return null;
            relative = relative.substring(folder.length() + 1);
        }
        DocumentFile document = DocumentFile.fromTreeUri(context, tree);
        for (String name : relative.split("/")) {
            if (document == null) return null;
            document = document.findFile(name);
        }
        return document;
    }

    /** Renames the file at path to name in its folder: RENAME_OK or RENAME_FAILED. */
    public int renameFile(String path, String name) {
        DocumentFile document = findDocumentFile(new File(path));
        return document != null && document.renameTo(name) ? RENAME_OK : RENAME_FAILED;
    }
}
