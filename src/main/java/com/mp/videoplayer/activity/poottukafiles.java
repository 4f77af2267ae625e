/*
 * Locks or unlocks videos passed as serialized MediaWrapper items, after a confirmation screen;
 * operation code 679 selects lock mode. Locking moves each local file into a per-folder directory
 * under Constants.hiddenDirPath, gives it an encoded, random-prefixed name ending in ".@__@" and
 * records the new-to-original path pair in the "locks" preferences. Unlocking moves files back
 * using that record or a rebuilt name. If no PIN is stored, locking opens PinLockDialog instead.
 * Items that are not local are collected and renamed in place by ProcessTask through the shared
 * static SafHelper, and changes are announced with the "fileren" EventBus event.
 */
package com.mp.videoplayer.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import org.greenrobot.eventbus.EventBus;

import com.mp.videoplayer.R;
import com.mp.videoplayer.video.objct.MediaWrapper;

import app.util2.AppUtils;
import app.subtitles.download.PinLockDialog;
import app.clip.fragment.Constants;
import app.util.MediaUtils;
import app.storage.access.SafHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;

public class poottukafiles extends LanguageActivity {
    /**
     * Static, so it is shared by all instances; it is created in the click handler before
     * ProcessTask needs it.
     */
    public static SafHelper fileManager;
    public ArrayList<MediaWrapper> mediaItems = null;
    public Button deleteButton;
    public SharedPreferences prefs;
    /**
     * True when the "oprtn" extra equals 679, and it drives the prompt, the button label and both
     * task branches.
     */
    public boolean lockMode = false;
    public ProcessTask currentTask;
    public int operation;

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent intent) {
        // On an OK result for request code 818, the tree URI is saved and persistable read/write
        // permission is taken; no operation is retried here.
        if (resultCode == Activity.RESULT_OK && intent != null) {
            if (requestCode == 818) {
                Uri treeUri = intent.getData();
                fileManager.saveTreeUri(intent);
                getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Touching outside the dialog window does not close it, so only Cancel or a completed
        // action ends it.
        setFinishOnTouchOutside(false);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean isBlackTheme = prefs.getBoolean("key_blk_thme", false);
        // The theme is set before super.onCreate so that it applies to the window.
        if (isBlackTheme)
            this.setTheme(R.style.Theme_AppCompat_Translucent);
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.layout_confirm_delete);
        // The dialog window spans the full width and fits its content in height.
        getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        TextView prompt = (TextView) findViewById(R.id.prompt);

        deleteButton = (Button) findViewById(R.id.delete);
        deleteButton.setOnClickListener(clickListener);
        findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        Bundle bundle = getIntent().getExtras();

        mediaItems = (ArrayList<MediaWrapper>) getIntent().getSerializableExtra("lckitms");

        operation = bundle.getInt("oprtn");
        lockMode = (operation == 679);

        // Builds the prompt; locking two items A and B gives "<lock> 2 <video> ?", a blank line,
        // then "1.A" and "2.B".
        StringBuilder builderrr = new StringBuilder();
        builderrr.append(lockMode ? getString(R.string.lock) : getString(R.string.unlock));
        builderrr.append(" ");
        String names = null;
        if (mediaItems != null) {
            try {
                int size = mediaItems.size();
                if (size >= 1) {
                    StringBuilder namesBuilder = new StringBuilder();
                    namesBuilder.append(size + " " + getString(R.string.video) + " ?");
                    namesBuilder.append(System.getProperty("line.separator"));
                    for (int i = 0; i < size; i++) {
                        MediaWrapper mediaItem = mediaItems.get(i);
                        namesBuilder.append(System.getProperty("line.separator"));
                        // Locked titles are encoded and carry a 4-character prefix
                        String name = !lockMode ? app.util.AppUtils.safeResult(mediaItem.name).substring(4) : mediaItem.name;
                        namesBuilder.append((i + 1) + "." + name);
                    }
                    names = namesBuilder.toString();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                names = "";
            }
        }
        builderrr.append(names);
        prompt.setText(builderrr.toString());

        // The confirm button is labelled lock or unlock to match the mode.
        deleteButton.setText(lockMode ? R.string.lock : R.string.unlock);
    }

    /**
     * Moves local files directly and gathers non-local ones into invalidItems, which then start
     * ProcessTask; moveFailed keeps the screen open if any local move fails.
     */
    public final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ArrayList<MediaWrapper> invalidItems = null;
            boolean moveFailed = false;

            if (lockMode) {
                if (mediaItems != null && mediaItems.size() != 0) {
                    SharedPreferences locksPref = getSharedPreferences("locks", 0);
                    SharedPreferences.Editor locks = locksPref.edit();
                    // A stored "pass" value other than the "nopass" default means a PIN exists and
                    // locking can proceed.
                    boolean isPassNotSet = locksPref.getString("pass", "nopass").equals("nopass");
                    if (!isPassNotSet) {
                        invalidItems = new ArrayList<>();
                        for (MediaWrapper mediaItem : mediaItems) {
                            String path = mediaItem.path;
                            if (path == null) continue;
                            // Non-local items are skipped here and renamed later by ProcessTask.
                            if (!app.util.AppUtils.isLocalPath(path)) {
                                invalidItems.add(mediaItem);
                                continue;
                            }
                            // Move the file into the hidden locked folder and remember its original path
                            File oldfile = new File(path);
                            // The hidden subfolder is named after the encoded name of the file's
                            // parent folder, so files from one folder stay together.
                            String parentDirName = app.util.AppUtils.urlEncodeBase64(oldfile.getParentFile().getName());
                            File newfile = new File(Constants.hiddenDirPath + File.separator + parentDirName);
                            if (!newfile.exists()) newfile.mkdirs();
                            // Prefixing a random code before encoding gives distinct names for
                            // equal file names, and the ".@__@" ending marks a locked file.
                            newfile = new File(newfile, File.separator + app.util.AppUtils.urlEncodeBase64(new StringBuilder().append(AppUtils.randomCode()).append(oldfile.getName()).toString()) + ".@__@");
                            if (!oldfile.renameTo(newfile)) {
                                moveFailed = true;
                                continue;
                            }
                            // The key is the new absolute path and the value the original path,
                            // which the unlock branch looks up by the locked file's path.
                            locks.putString(newfile.getAbsolutePath(), path).apply();
                        }

                        // The success toast appears only when every item was local and moved;
                        // "fileren" is posted either way.
                        if (invalidItems.size() == 0 && !moveFailed)
                            Toast.makeText(poottukafiles.this, R.string.locked,
                                    Toast.LENGTH_LONG).show();
                        EventBus.getDefault().post("fileren");
                    } else {
                        // Without a PIN nothing is moved, and PinLockDialog gets purpose 1 and the
                        // items instead.
                        try {
                            FragmentManager ft = getSupportFragmentManager();
                            PinLockDialog dialog = new PinLockDialog();
                            Bundle args = new Bundle();
                            args.putInt("purpose", 1);
                            args.putSerializable("lckitms", mediaItems);
                            dialog.setArguments(args);
                            dialog.show(ft, "fragment_edit_name");
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            } else {
                SharedPreferences lockPref = getSharedPreferences("locks", 0);
                invalidItems = new ArrayList<MediaWrapper>();
                File oldfile;
                String defaultPath = AppUtils.getUnlockPath(poottukafiles.this);
                String defaultName;

                for (MediaWrapper mediaItem : mediaItems) {
                    String path = mediaItem.path;

                    // Only paths under externalStoragePath are moved back directly; other
                    // non-local paths go to ProcessTask, and other local paths are left alone.
                    if (path.startsWith(app.util.AppUtils.externalStoragePath)) {
                        if (!app.util.AppUtils.isLocalPath(path)) continue;

                        oldfile = new File(path);
                        File newfile;
                        String value = lockPref.getString(path, null);
                        // With no saved original path, the name is rebuilt from the file name
                        // without the marker and the lock's 4-digit code, or "video_<code>.mp4" if that fails. It goes into
                        // the unlock folder. On a name clash a random number from 0 to 99999 is
                        // put in front.
                        if (value == null) {
                            defaultName = app.util.AppUtils.safeResult(oldfile.getName().replaceAll(".@__@", ""));
                            defaultName = defaultName.length() <= 4 ? "video_" + AppUtils.randomCode() + ".mp4" : defaultName.substring(4);
                            newfile = new File(defaultPath + File.separator + defaultName);
                            if (newfile.exists())
                                newfile = new File(defaultPath + File.separator + new Random().nextInt(100000) + defaultName);
                        } else {
                            // A saved original path is restored as it is, including its folder.
                            newfile = new File(value);
                        }
                        try {
                            // Missing parent folders are created so the move back can succeed.
                            if (!newfile.getParentFile().exists())
                                newfile.getParentFile().mkdirs();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        if (!oldfile.renameTo(newfile)) moveFailed = true;
                    } else {
                        if (!app.util.AppUtils.isLocalPath(path)) {
                            invalidItems.add(mediaItem);
                        }
                    }
                }

                EventBus.getDefault().post("fileren");
            }

            // Any running task is cancelled before a new one starts, so only one ProcessTask
            // renames at a time.
            if (invalidItems != null && invalidItems.size() > 0) {
                // Files outside local storage are handled through the storage access framework
                if (fileManager == null) {
                    fileManager = new SafHelper(poottukafiles.this);
                }
                if (currentTask != null && currentTask.getStatus() != ProcessTask.Status.FINISHED)
                    currentTask.cancel(true);
                currentTask = new ProcessTask();
                currentTask.execute();
            } else {
                // Closes only when a PIN exists and no local move failed; otherwise the screen
                // stays, for example behind PinLockDialog.
                boolean isPassNotSet = getSharedPreferences("locks", 0).getString("pass", "nopass").equals("nopass");

                if (!isPassNotSet && !moveFailed)
                    finish();
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // An unfinished task is cancelled, and onPostExecute then returns early without touching
        // the views.
        if (currentTask != null && currentTask.getStatus() != ProcessTask.Status.FINISHED) {
            currentTask.cancel(true);
            currentTask = null;
        }
    }

    /**
     * Renames the non-local items in place through fileManager and sets success to false if
     * permission is missing or the rename result is 4.
     */
    public class ProcessTask extends AsyncTask<Object, Object, Object> {
        public boolean success = true;

        public ProcessTask() {
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // The button stays disabled while the task runs and is enabled again in onPostExecute.
            deleteButton.setEnabled(false);
        }

        @Override
        public Object doInBackground(Object... params) {
            if (isCancelled()) return null;
            if (lockMode) {
                SafHelper spm = fileManager;
                SharedPreferences prefs = getSharedPreferences("locks", 0);
                SharedPreferences.Editor locks = prefs.edit();

                ArrayList<MediaWrapper> mediaItems = poottukafiles.this.mediaItems;
                boolean filessanskg = true;

                if (mediaItems != null && mediaItems.size() >= 1) {
                    File oldfile;
                    for (MediaWrapper mediaItem : mediaItems) {
                        String path = mediaItem.path;
                        // Only non-null, non-local paths that still exist are handled; the rest
                        // are skipped without affecting success.
                        if (path == null || app.util.AppUtils.isLocalPath(path)) continue;
                        oldfile = new File(path);
                        if (oldfile.exists()) {
                            if (spm.hasPermission()) {
                                // Uses the same encoded random-prefix name with the ".@__@" ending
                                // as a local lock, but keeps the file in its folder.
                                String newName = app.util.AppUtils.urlEncodeBase64(new StringBuilder().append(AppUtils.randomCode()).append(oldfile.getName()).toString()) + ".@__@";
                                int result = spm.renameFile(path, newName);
                                // On result 6, the new file name maps to the old file name, not
                                // full paths, which the unlock branch looks up by file name.
                                if (result == 6) {
                                    locks.putString(newName, oldfile.getName()).apply();
                                }
                                // Result 4, or missing permission below, shows the fragment
                                // dialog, marks failure and stops the loop.
                                if (4 == result) {
                                    MediaUtils.showFragmentDialog(poottukafiles.this);
                                    filessanskg = false;
                                    break;
                                }
                                oldfile.getName();
                            } else {
                                MediaUtils.showFragmentDialog(poottukafiles.this);
                                filessanskg = false;
                                break;
                            }
                        }
                    }
                }
                success = filessanskg;
            } else {
                SafHelper spm = fileManager;
                SharedPreferences prefs = getSharedPreferences("locks", 0);

                ArrayList<MediaWrapper> mediaItems = poottukafiles.this.mediaItems;
                boolean filessanskg = true;

                if (mediaItems != null && mediaItems.size() >= 1) {
                    File oldfile;
                    File newfile;
                    for (MediaWrapper mediaItem : mediaItems) {
                        String path = mediaItem.path;
                        if (path == null || app.util.AppUtils.isLocalPath(path)) continue;
                        oldfile = new File(path);

                        if (oldfile.exists()) {
                            if (spm.hasPermission()) {
                                // Looks up the original name by the locked file's name, as stored
                                // by the lock branch; the name is rebuilt if it is absent.
                                String defaultName = prefs.getString(oldfile.getName(), null);

                                String name = null;
                                if (defaultName == null) {
                                    name = app.util.AppUtils.safeResult(oldfile.getName().replaceAll(".@__@", ""));
                                    name = name.length() <= 4 ? "video_" + AppUtils.randomCode() + ".mp4" : name.substring(4);
                                } else
                                    name = defaultName;
                                int result = spm.renameFile(path, name);
                                if (4 == result) {
                                    MediaUtils.showFragmentDialog(poottukafiles.this);
                                    filessanskg = false;
                                    break;
                                }
                                oldfile.getName();
                            } else {
                                MediaUtils.showFragmentDialog(poottukafiles.this);
                                filessanskg = false;
                                break;
                            }
                        }
                    }
                    // "fileren" is posted here on success and again in onPostExecute.
                    if (filessanskg)
                        EventBus.getDefault().post("fileren");
                }
                success = filessanskg;
            }
            return null;
        }

        @Override
        public void onPostExecute(Object result) {
            super.onPostExecute(result);
            // Skips the UI work when the activity is closing or the task was cancelled.
            if (isFinishing()) return;
            if (isCancelled()) return;
            try {
                deleteButton.setEnabled(true);
                if (success) {
                    // On success the activity closes 300 ms later unless it is already finishing;
                    // on failure it stays open with the button enabled again.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!isFinishing()) {
                                try {
                                    EventBus.getDefault().post("fileren");
                                } catch (Throwable th) {
                                    th.printStackTrace();
                                }
                                finish();
                            }
                        }
                    }, 300);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
