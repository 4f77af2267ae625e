package app.util2.request;

import java.io.File;

/** A file and its new name in the same folder. */
public class RenameRequest {
    public final File file;
    public final String newName;

    public RenameRequest(File file, String newName) {
        this.file = file;
        this.newName = newName;
    }
}
