/*
 * Opens a popup menu for one row of FileListAdapter and carries out the chosen action on that
 * row's file: play, cut, rename, delete, share, set as ringtone, or show details. The path is
 * looked up through the adapter when a menu item is clicked, not when the menu opens, using the
 * position fixed at bind time. Delete and share receive a one-element list built from that path.
 * The item handler returns false after whichever branch ran.
 */
package app.trim.list;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.FileProvider;

import com.admob.ads.FFmpegMeta;
import com.mp.videoplayer.R;

import java.io.File;
import java.util.ArrayList;

import app.util2.AppUtils;
import app.util.CancelDialogListener;
import app.util.CloseDialogListener;
import app.util.DismissListener;
import app.util.MediaUtils;
import app.util.SetRingtoneListener;

public class MenuClickListener implements View.OnClickListener {

    /**
     * The adapter supplies the paths and context that every action reads, and position is the row
     * index captured when the row was bound.
     */
    public final FileListAdapter adapter;
    public final int position;

    public MenuClickListener(FileListAdapter adp, int pos) {
        adapter = adp;
        position = pos;
    }

    @Override
    public void onClick(View v) {
        // The popup anchors to the clicked view, which in FileListAdapter is the row's menu icon.
        PopupMenu popupMenu = new PopupMenu(adapter.context, v);
        popupMenu.getMenuInflater().inflate(R.menu.context_music_cut, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The path is resolved on each item click, and an invalid position gives an empty
                // path from getPath rather than an exception.
                String my_path = adapter.getPath(position);
                ArrayList<String> my_paths = new ArrayList<>();
                my_paths.add(my_path);

                switch (item.getItemId()) {
                    case R.id.action_play:
                        MediaUtils.openAudioFile(adapter.context, my_path);
                        break;
                    case R.id.action_cut: {
                        AppUtils.startCut(my_path);
                        String[] strings = MediaUtils.songProjection;
                        break;
                    }
                    case R.id.action_rename:
                        AppUtils.showRenameDialog(adapter.context, my_path);
                        break;
                    case R.id.action_delete:
                        AppUtils.showDeleteDialog(adapter.context, my_paths);
                        break;
                    case R.id.action_send: {
                        Context context = adapter.context;
                        String[] strings = MediaUtils.songProjection;
                        if (my_paths.size() < 1) {
                            break;
                        }
                        ArrayList<Uri> uris = new ArrayList<>();
                        // Files that no longer exist are skipped. A FileProvider failure for one
                        // file is logged without stopping the loop, and if no URI is collected no
                        // chooser is shown.
                        for (String path : my_paths) {
                            try {
                                File file = new File(path);
                                if (file.exists()) {
                                    // getUriForFile throws IllegalArgumentException when the
                                    // authority or the file's location is not covered by a
                                    // FileProvider the app registers; that exception is caught
                                    // just below.
                                    uris.add(FileProvider.getUriForFile(context, "com.mp.videoplayer.provider", file));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        if (uris.size() > 0) {
                            Intent intent = new Intent();
                            // One URI uses ACTION_SEND with an audio type, and two or more use
                            // SEND_MULTIPLE with a wildcard type; with a single path in my_paths,
                            // only the first branch can run here.
                            if (uris.size() == 1) {
                                intent.setAction("android.intent.action.SEND");
                                intent.setType("audio/*");
                            } else {
                                intent.setType("*/*");
                                intent.setAction("android.intent.action.SEND_MULTIPLE");
                            }
                            intent.putExtra("android.intent.extra.SUBJECT", "");
                            intent.putExtra("android.intent.extra.TEXT", "");
                            // A single file goes under STREAM as one URI; several go as a list.
                            if (uris.size() == 1) {
                                intent.putExtra("android.intent.extra.STREAM", uris.get(0));
                            } else {
                                intent.putParcelableArrayListExtra("android.intent.extra.STREAM", uris);
                            }
                            context.startActivity(Intent.createChooser(intent, context.getString(R.string.send)));
                        }
                        break;
                    }
                    case R.id.action_setring: {
                        Context context = adapter.context;
                        String[] strings = MediaUtils.songProjection;
                        // getPath returns an empty string rather than null on a bad position, so
                        // both cases are checked.
                        if (my_path == null || my_path.isEmpty()) {
                            break;
                        }
                        // This is called before the dialog is built, and the ringtone is only set
                        // when OK triggers SetRingtoneListener with this path.
                        MediaUtils.ensureWriteSettings(context);
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        // The title shows the set-as-ringtone label with the value from
                        // getFileNameWithoutExtension on a second line.
                        builder.setTitle(context.getResources().getString(R.string.setasringtone) + "\n"
                                + AppUtils.getFileNameWithoutExtension(my_path));
                        builder.setNegativeButton(android.R.string.cancel, new CancelDialogListener());
                        builder.setPositiveButton(context.getResources().getString(android.R.string.ok),
                                new SetRingtoneListener(context, my_path));
                        builder.create().show();
                        break;
                    }
                    case R.id.action_details: {
                        Context context = adapter.context;
                        File file = new File(my_path);
                        String[] strings = MediaUtils.songProjection;
                        file.getPath();
                        try {
                            // A directory gets a title-and-location dialog only, while any other
                            // path is probed with FFmpegMeta for its duration.
                            if (file.isDirectory()) {
                                String[] labels = {context.getString(R.string.title), context.getString(R.string.location)};
                                StringBuilder message = new StringBuilder();
                                try {
                                    message.append(labels[0]).append(" : ")
                                            .append(file.getName()).append(System.getProperty("line.separator"))
                                            .append(System.getProperty("line.separator")).append(labels[1])
                                            .append(" : ").append(file.getAbsolutePath());
                                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                    builder.setTitle(file.getName());
                                    builder.setMessage(message);
                                    builder.setPositiveButton(android.R.string.ok, new CloseDialogListener());
                                    builder.create().show();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // Breaking here skips the probe below, so no FFmpegMeta object is
                                // created for a directory.
                                break;
                            }
                            // The object is created before the try so that the finally block can
                            // release it whatever happens during probing.
                            FFmpegMeta meta = new FFmpegMeta();
                            String[] labels = {context.getString(R.string.title), context.getString(R.string.duration),
                                    context.getString(R.string.location)};
                            StringBuilder message = new StringBuilder();
                            try {
                                meta.setDataSource(file.getAbsolutePath());
                                message.append(labels[0]).append(" : ").append(file.getName());
                                // Long.parseLong throws NumberFormatException for a null or
                                // non-numeric value; the catch below only logs it, and no dialog
                                // appears for that file.
                                long duration = Long.parseLong(meta.extractMeta("duration"));
                                // Each label after the first is preceded by two line separators,
                                // which gives title, blank line, duration, blank line, location.
                                message.append(System.getProperty("line.separator"))
                                        .append(System.getProperty("line.separator")).append(labels[1]).append(" : ")
                                        .append(AppUtils.formatDuration(duration))
                                        .append(System.getProperty("line.separator"))
                                        .append(System.getProperty("line.separator")).append(labels[2]).append(" : ")
                                        .append(file.getPath());
                                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                builder.setTitle(file.getName());
                                builder.setMessage(message);
                                // This dialog offers only a cancel button, while the directory
                                // dialog has OK.
                                builder.setNegativeButton(android.R.string.cancel, new DismissListener());
                                builder.create().show();
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                // Release runs whether or not the probe succeeded.
                                meta.release();
                            }
                        } catch (Exception e) {
                            // This catches failures outside the probe, such as from isDirectory or
                            // from reading string resources.
                            e.printStackTrace();
                        }
                        break;
                    }
                    default:
                        break;
                }
                // Returning false tells PopupMenu that the click was not consumed, whichever
                // action ran.
                return false;
            }
        });
        popupMenu.show();
    }
}
