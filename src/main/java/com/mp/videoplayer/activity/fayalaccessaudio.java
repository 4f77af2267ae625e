/*
 * Deletes or renames the audio tracks whose MediaStore ids arrive in the launching intent.
 * onCreate resolves the ids to file paths and passes the stored operation code to handleOperation.
 * That method picks the delete confirmation, the rename dialog or an error dialog, depending on
 * whether the path is local or can be found through SafHelper. When a request-code-818 result
 * comes back OK, onActivityResult saves the returned tree URI and runs handleOperation again.
 * Deletion runs off the UI thread in DeleteTask, which removes the files and then their MediaStore
 * rows, posts an event and closes the activity.
 */
package com.mp.videoplayer.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.documentfile.provider.DocumentFile;

import org.greenrobot.eventbus.EventBus;

import com.mp.videoplayer.R;

import app.main.listeners.FileAccessAudioFinishRunnable;
import app.util2.AppUtils;
import app.util.MediaUtils;
import app.storage.access.ErrorDialogFragment;
import app.storage.access.SafHelper;

import java.io.File;
import java.util.ArrayList;

public class fayalaccessaudio extends LanguageActivity {
    public static final int defaultMode = 0;
    /**
     * MediaStore audio ids from the "items" extra, used for the title query, the queue update and
     * the row deletion.
     */
    public long[] itemIds = null;
    /**
     * File paths resolved from itemIds in onCreate, in the order MediaUtils.getPathsForIds returns
     * them.
     */
    public ArrayList<String> paths = null;
    /**
     * First resolved path, checked by the delete branch of handleOperation; DeleteTask overwrites
     * it with the path that stopped deletion.
     */
    public String firstPath = null;
    /**
     * Holds the latest delete run so it can be cancelled before a new one starts or when the
     * activity is destroyed.
     */
    public DeleteTask deleteTask;
    public SafHelper safHelper;
    public int operation;

    /**
     * Posts to the UI thread so it can be called from DeleteTask's background thread; the context
     * must be an Activity, because it is cast to one.
     */
    public static void showErrorDialog(final Context context) {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new ErrorDialogFragment().show(((Activity) context).getFragmentManager(), "");
            }
        });
    }

    /**
     * Builds the message from the track titles looked up by id; for ids {12, 40} the selection is
     * "_id IN (12,40)" and two rows give "(2 tracks)", a blank line, then "1.TitleA" and
     * "2.TitleB".
     */
    public final void showDeleteConfirm(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(getString(R.string.delete));
        String desc = getString(R.string.del_desc);
        String fileLabels = null;
        Cursor cursor = null;

        try {
            if (itemIds != null && itemIds.length >= 1) {
                fileLabels = "";
                String tracksStr = getString(R.string.tracks);
                Uri uri = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                String[] projection = new String[]{MediaStore.Audio.Media.TITLE};
                StringBuilder selection = new StringBuilder();
                selection.append(MediaStore.Audio.Media._ID + " IN (");
                for (int i = 0; i < itemIds.length; i++) {
                    selection.append(itemIds[i]);
                    if (i < itemIds.length - 1) selection.append(",");
                }
                selection.append(")");

                cursor = MediaUtils.safeQuery(this, uri, projection,
                        selection.toString(), null, null);

                // If the query returns no cursor or no rows, fileLabels stays the empty string set
                // above.
                if (cursor != null && cursor.moveToFirst()) {
                    int rows = cursor.getCount();
                    StringBuilder builderr = new StringBuilder();
                    // The count header appears only for more than one row, so a single track is
                    // listed without it.
                    if (rows > 1)
                        builderr.append("(" + rows + " " + tracksStr + ")");
                    builderr.append(System.getProperty("line.separator"));
                    for (int i = 0; i < rows; i++) {
                        builderr.append(System.getProperty("line.separator"));
                        builderr.append((i + 1) + "." + cursor.getString(0));
                        cursor.moveToNext();
                    }
                    // The cursor is closed here on success, and the finally block closes it only
                    // if this step was skipped or an exception came first.
                    cursor.close();
                    fileLabels = builderr.toString();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            fileLabels = "";
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }

        // desc is a format string, and the labels fill its placeholder.
        String message = String.format(desc, fileLabels);

        // Not cancelable, so the dialog closes only through its buttons, and Cancel finishes the
        // activity.
        builder.setCancelable(false);
        builder.setMessage(message);

        builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                // Any unfinished earlier task is cancelled first, so only one DeleteTask works on
                // paths at a time.
                if (deleteTask != null && deleteTask.getStatus() != DeleteTask.Status.FINISHED)
                    deleteTask.cancel(true);
                deleteTask = new DeleteTask();
                deleteTask.execute();
            }
        });

        builder.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });

        builder.show();
    }

    /**
     * Shows the file name without its extension for editing and reattaches the extension on OK;
     * for "/sdcard/Music/song.mp3" the field shows "song", and typing "tune" renames the file to
     * "tune.mp3".
     */
    public final void showRenameDialog(final Context context, final String path, final boolean isPrivateAccess) {
        AlertDialog.Builder builderr = new AlertDialog.Builder(context);

        final EditText input = new EditText(context);
        String name;
        name = AppUtils.getFileName(path);
        final String extension;
        extension = AppUtils.getFileExtension(path);
        // When no extension is found, the whole name is shown and the typed value is used
        // unchanged.
        name = extension != null ? name.substring(0, name.lastIndexOf(".")) : name;
        input.setText(name);
        builderr.setTitle(getString(R.string.rename));
        builderr.setView(input);

        builderr.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {
                String value = input.getText().toString();
                File oldfile = new File(path);

                // With private access the rename goes through the DocumentFile that SafHelper
                // finds; otherwise it is a plain File rename in the same folder.
                if (isPrivateAccess) {
                    DocumentFile file = safHelper.findDocumentFile(oldfile);
                    if (!file.renameTo(extension != null ? value + "." + extension : value)) {
                        Toast.makeText(context, "Rename failed", Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The media scanner broadcast is sent only after a successful rename, and
                    // FileAccessAudioFinishRunnable is posted to run 300 ms later.
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                            file.getUri()));
                    new Handler().postDelayed(new FileAccessAudioFinishRunnable(fayalaccessaudio.this), 300);
                } else {
                    File sdFile = new File(oldfile.getParent(),
                            extension != null ? value + "." + extension : value);
                    // An existing file with the new name blocks the rename and shows already_avail
                    // instead.
                    if (sdFile.exists()) {
                        Toast.makeText(context, R.string.already_avail,
                                Toast.LENGTH_LONG).show();
                    } else {
                        if (!oldfile.renameTo(sdFile)) {
                            Toast.makeText(context, "Rename failed", Toast.LENGTH_LONG).show();
                            return;
                        }
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                Uri.fromFile(sdFile)));
                        new Handler().postDelayed(new FileAccessAudioFinishRunnable(fayalaccessaudio.this), 300);
                    }
                }
            }
        });

        builderr.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });

        builderr.show();
    }

    /**
     * Returns SafHelper's DocumentFile for the path; a null result makes handleOperation show the
     * error dialog.
     */
    public final DocumentFile getDocumentFile(String path) {
        File mainFile = new File(path);
        DocumentFile doc = safHelper.findDocumentFile(mainFile);
        return doc;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent intent) {
        // Any non-OK result finishes the activity.
        if (resultCode != Activity.RESULT_OK)
            finish();
        if (resultCode == Activity.RESULT_OK && intent != null) {
            if (requestCode == 818) {
                Uri uri = intent.getData();
                String treePath = uri + " uri";
                safHelper.saveTreeUri(intent);
                // Persisting read and write grants keeps the tree permission after the app
                // restarts; the stored operation is then retried.
                getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                handleOperation(operation);
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_fayalacess);

        View layout = findViewById(R.id.layout);
        // Any touch on the root layout closes the activity.
        layout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                finish();
                return true;
            }
        });

        safHelper = new SafHelper(this);

        Bundle bundle = getIntent().getExtras();
        // Both extras are read from the intent bundle: the ids under "items" and the operation
        // code under "oprtn".
        itemIds = bundle.getLongArray("items");
        operation = bundle.getInt("oprtn");

        // With no ids, or no paths resolved for them, nothing is shown, and the activity stays
        // until its layout is touched.
        if (itemIds == null || itemIds.length < 1)
            return;

        paths = MediaUtils.getPathsForIds(this, itemIds);

        if (paths == null || paths.size() < 1)
            return;

        firstPath = paths.get(0);
        handleOperation(operation);
    }

    @Override
    public void onDestroy() {
        // An unfinished delete is cancelled so it stops at its next per-path cancellation check.
        if (deleteTask != null && deleteTask.getStatus() != DeleteTask.Status.FINISHED) {
            deleteTask.cancel(true);
            deleteTask = null;
        }
        super.onDestroy();
    }

    /**
     * Code 502 deletes and checks only firstPath up front; code 501 renames only the first path. A
     * non-local path needs SafHelper to find a document, and for rename also needs its permission,
     * or the error dialog is shown.
     */
    public final void handleOperation(int operation) {
        switch (operation) {
            case 502:
                if (!app.util.AppUtils.isLocalPath(firstPath) && getDocumentFile(firstPath) == null) {
                    showErrorDialog(fayalaccessaudio.this);
                } else {
                    showDeleteConfirm(fayalaccessaudio.this);
                }
                break;
            case 501:
                String tst = paths.get(0);
                String path = paths.get(0);
                if (app.util.AppUtils.isLocalPath(path)) {
                    showRenameDialog(fayalaccessaudio.this, path, false);
                } else if (safHelper.hasPermission()) {
                    if (safHelper.findDocumentFile(new File(path)) != null) {
                        showRenameDialog(fayalaccessaudio.this, path, true);
                    } else {
                        showErrorDialog(fayalaccessaudio.this);
                    }
                } else {
                    showErrorDialog(fayalaccessaudio.this);
                }
                break;
        }
    }


    /**
     * Deletes every path in the background; deletedCount counts the files removed so far and
     * decides whether MediaStore rows are removed.
     */
    public class DeleteTask extends AsyncTask<Void, Void, Boolean> {
        public int deletedCount = 0;

        public DeleteTask() {
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public Boolean doInBackground(Void... params) {
            // The queue is updated with all ids before any file is touched.
            MediaUtils.updateQueue(itemIds);

            for (String path : paths) {
                // Cancellation is checked before each path, and the result is true if at least one
                // file was already deleted.
                if (isCancelled())
                    return (deletedCount > 0 ? true : false);

                if (app.util.AppUtils.isLocalPath(path)) {
                    try {
                        File file = new File(path);
                        // A local file counts only when File.delete reports success.
                        if (file.delete())
                            deletedCount++;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else if (safHelper.hasPermission()) {
                    // A non-local path is counted once a document is found and its delete call
                    // does not throw.
                    if (safHelper.findDocumentFile(new File(path)) != null) {
                        try {
                            DocumentFile doc = safHelper.findDocumentFile(new File(path));
                            doc.delete();
                            deletedCount++;
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    } else {
                        // A path with no document or no permission is recorded in firstPath, the
                        // error dialog is shown and the loop stops, keeping earlier deletions.
                        firstPath = path;
                        showErrorDialog(fayalaccessaudio.this);
                        return (deletedCount > 0 ? true : false);
                    }
                } else {
                    firstPath = path;
                    showErrorDialog(fayalaccessaudio.this);
                    return (deletedCount > 0 ? true : false);
                }
            }

            // Rows for every id in itemIds are removed using the same IN selection form as the
            // confirmation query.
            if (deletedCount > 0) { //only then media is deleted
                try {
                    StringBuilder selection = new StringBuilder();
                    selection.append(MediaStore.Audio.Media._ID + " IN (");
                    for (int i = 0; i < itemIds.length; i++) {
                        selection.append(itemIds[i]);
                        if (i < itemIds.length - 1) selection.append(",");
                    }
                    selection.append(")");
                    getContentResolver().delete(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                            selection.toString(), null);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            return true;
        }

        @Override
        public void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                EventBus.getDefault().post("filedel");
                getContentResolver().notifyChange(Uri.parse("content://media"), null);
                finish();
            }
        }
    }
}
