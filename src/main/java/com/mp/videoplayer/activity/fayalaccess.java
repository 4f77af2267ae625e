/*
 * Renames or deletes the file paths given in the "paths" extra, with the "oprtn" extra choosing
 * the action: 501 renames the first path, 502 deletes them all. Local paths use java.io.File
 * directly. Other paths go through SafHelper's DocumentFile lookup when access is available;
 * otherwise an ErrorDialogFragment is shown. onActivityResult saves a returned tree URI for
 * request 818, persists read and write permission on it and reruns handleOperation with the stored
 * operation. Touching the root layout, cancelling a dialog or finishing an action closes the
 * screen.
 */
package com.mp.videoplayer.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.documentfile.provider.DocumentFile;

import com.mp.videoplayer.R;

import app.main.listeners.FileAccessFinishRunnable;
import app.storage.access.ErrorDialogFragment;
import app.storage.access.SafHelper;
import app.util.AppUtils;
import app.video.library.VideoFileUtils;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.util.ArrayList;

public class fayalaccess extends LanguageActivity {

    public static final int defaultRequestCode = 0;
    public ArrayList<String> selectedPaths;
    /**
     * Starts as the first selected path, and is replaced by whichever path stops a delete loop.
     */
    public String currentPath;
    /**
     * Kept so onActivityResult can repeat the same action after access is granted.
     */
    public int operation;
    public SafHelper storageAccess;

    /**
     * Static and posted to the UI thread, so it can be called from a dialog callback. The context
     * must be an Activity or the cast fails. The fragment uses the framework fragment manager with
     * an empty tag.
     */
    public static void showLoadingDialog(Context context) {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ErrorDialogFragment df = new ErrorDialogFragment();
                df.show(((Activity) context).getFragmentManager(), "");
            }
        });

    }
    /**
     * The message is del_desc filled with VideoFileUtils.buildSummary of the paths. OK deletes the
     * paths in list order.
     */
    public final void confirmDelete(Context context, ArrayList<String> paths) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(getString(R.string.delete));
        String message = String.format(getString(R.string.del_desc), VideoFileUtils.buildSummary(this, paths));
        builder.setMessage(message);
        builder.setPositiveButton(getString(android.R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        for (String path : paths) {
                            if (AppUtils.isLocalPath(path)) {
                                try {
                                    new File(path).delete();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            else if (storageAccess.hasPermission() && getDocumentFile(path) != null) {
                                try {
                                    getDocumentFile(path).delete();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                // The first path that can't be handled either way ends the loop.
                                // With paths A (local), B (no access) and C, A is deleted, B is
                                // stored in currentPath and C is left. "filedel" is posted, but
                                // the screen does not finish.
                                currentPath = path;
                                showLoadingDialog(fayalaccess.this);
                                EventBus.getDefault().post("filedel");
                                return;
                            }
                        }
                        // Reached only when every path was handled; then the screen closes.
                        EventBus.getDefault().post("filedel");
                        finish();
                    }
                });
        builder.setNegativeButton(getString(android.R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        finish();
                    }
                });
        builder.show();

    }

    /**
     * Callers treat a null result as having no access to that path.
     */
    public final DocumentFile getDocumentFile(String path) {
        return storageAccess.findDocumentFile(new File(path));
    }

    /**
     * When an extension is found, the field is prefilled with the name up to its last dot and the
     * extension is added back on save, so the user edits only the base name.
     */
    public final void showRenameDialog(final Context context, final String path, final boolean isDocument) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);

        String name = app.util2.AppUtils.getFileName(path);
        final String extension = app.util2.AppUtils.getFileExtension(name);

        builder.setTitle(getString(R.string.rename));

        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.layout_edittext, null);
        final EditText nameInput = layout.findViewById(R.id.playlist_name);
        nameInput.setText(extension != null ? name.substring(0, name.lastIndexOf(".")) : name);
        builder.setView(layout);
        builder.setPositiveButton(getString(android.R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String newName = nameInput.getText().toString();

                        File path1 = new File(path);

                        // DocumentFile.renameTo takes a display name, not a path. On success, the
                        // file's URI is sent to the media scanner.
                        if (isDocument) {
                            DocumentFile file = storageAccess.findDocumentFile(path1);
                            if (file.renameTo(extension != null ? newName + "." + extension : newName)) {
                                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, file.getUri()));
                            } else {
                                Toast.makeText(context, "Rename failed", Toast.LENGTH_LONG).show();
                            }

                            // FileAccessFinishRunnable is posted 400 ms later whether the rename
                            // worked or not.
                            Handler handler1 = new Handler();
                            handler1.postDelayed(new FileAccessFinishRunnable(fayalaccess.this), 400);


                        } else {
                            File newPath = new File(path1.getParent(), extension != null ? newName + "." + extension : newName);

                            // An existing target name only shows a toast. Nothing is posted in
                            // that case, so the screen stays open.
                            if (newPath.exists()) {
                                Toast.makeText(context, R.string.already_avail,
                                        Toast.LENGTH_LONG).show();
                            } else {

                                if (path1.renameTo(newPath)) {
                                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(newPath)));
                                } else {
                                    Toast.makeText(context, "Rename failed", Toast.LENGTH_LONG).show();
                                }
                                Handler handler1 = new Handler();
                                handler1.postDelayed(new FileAccessFinishRunnable(fayalaccess.this), 400);

                            }
                        }
                    }
                });
        builder.setNegativeButton(getString(android.R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        finish();
                    }
                });

        builder.show();
    }

    /**
     * Any non-OK result finishes the screen, though super is still called. Only request 818 with
     * data goes on to save the tree URI, persist read and write permission and rerun the stored
     * operation.
     */
    public void onActivityResult(int i, int r, Intent intent) {
        if (r != RESULT_OK)
            finish();
        if (r == RESULT_OK && intent != null && i == 818) {
            Uri data = intent.getData();
            String val = data + " uri";

            storageAccess.saveTreeUri(intent);
            getContentResolver().takePersistableUriPermission(data, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);

            handleOperation(operation);

        }
        super.onActivityResult(i, r, intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_fayalacess);

        // Any touch on the root layout closes the screen at once.
        findViewById(R.id.layout).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                finish();
                return true;
            }
        });
        storageAccess = new SafHelper(this);
        Bundle bundle    = getIntent().getExtras();
        selectedPaths = bundle.getStringArrayList("paths");
        operation     = bundle.getInt("oprtn");

        // A missing or empty list returns before any action, leaving the screen open with nothing
        // to do.
        if(selectedPaths==null || selectedPaths.size()<1)
            return;
        currentPath = selectedPaths.get(0);
        handleOperation(operation);
    }

    /**
     * 501 always works on the first selected path. The 502 branch checks only currentPath and
     * doesn't test hasPermission; confirmDelete tests each path itself. Any other value does
     * nothing.
     */
    public final void handleOperation(int operation){
        switch (operation){
            case 501:
                String path = selectedPaths.get(0);

                if (AppUtils.isLocalPath(path))
                    showRenameDialog(this, path, false);
                else  if (storageAccess.hasPermission() && getDocumentFile(path) != null)
                        showRenameDialog(this, path, true);
                    else {
                        showLoadingDialog(this);
                    }

                break;
            case 502:
                if (AppUtils.isLocalPath(currentPath)) {
                    confirmDelete(this, selectedPaths);

                } else if (getDocumentFile(currentPath) != null) {
                    confirmDelete(this, selectedPaths);

                } else {
                    showLoadingDialog(this);

                }
                break;
        }
    }
}
