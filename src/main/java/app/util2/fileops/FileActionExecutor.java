package app.util2.fileops;

import android.content.Context;

import app.util2.storage.AndroidFileStore;

/**
 * Runs a file action on a request against a file store.
 */
public class FileActionExecutor {

    public interface Action<R> {
        /** True when every file was changed. */
        boolean perform(AndroidFileStore store, R request);
    }

    public final AndroidFileStore store;

    public FileActionExecutor(Context context, AndroidFileStore store) {
        this.store = store;
    }

    public <R> boolean execute(Action<R> action, R request) {
        return action.perform(store, request);
    }
}
