package app.util2.request;

import java.io.File;
import java.util.List;

/** Files to delete; file is the first of them. */
public class DeleteRequest {
    public final File file;
    public final List<File> files;

    public DeleteRequest(File file, List<File> files) {
        this.file = file;
        this.files = files;
    }
}
