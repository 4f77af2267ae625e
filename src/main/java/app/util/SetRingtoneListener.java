/*
 * Sets an audio file as the phone's default ringtone from a dialog button. After the
 * write-settings check, a background AsyncTask looks the path up in MediaStore, flags that row as
 * a ringtone and points the default ringtone at it. When that succeeds, onPostExecute shows a
 * toast with the file name on the main thread. Files with no MediaStore row are not changed and
 * produce no toast.
 */
package app.util;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.widget.Toast;

import com.mp.videoplayer.R;

import java.io.File;
import java.util.Locale;

public class SetRingtoneListener implements DialogInterface.OnClickListener {

    public final Context context;
    public final String filePath;

    public SetRingtoneListener(Context context, String filePath) {
        this.context = context;
        this.filePath = filePath;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // Stops here if MediaUtils.ensureWriteSettings returns false for this context.
        if (!MediaUtils.ensureWriteSettings(context)) return;
        final File file  = new File(filePath);
        new AsyncTask() {
            @Override
            public Object doInBackground(Object[] objects) {
                try {
                    // The value stays -1 when no row matches, which leads to the false result
                    // below.
                    long songId = -1;
                    // Matches the row whose DATA column equals the exact path string, so a
                    // different spelling of the same file finds nothing.
                    Cursor cursor = MediaUtils.safeQuery(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        MediaUtils.songProjection, MediaStore.MediaColumns.DATA + "=?", new String[] { filePath }, null);
                    if (cursor != null) {
                        // Only the first matching row's id is used.
                        if (cursor.moveToFirst())
                            songId = cursor.getLong(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                        cursor.close();
                    }
                    Uri uri;
                    // Uses the existing MediaStore row; a file with no row is left alone below.
                    if (songId > 0)
                        uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songId);
                    else
                        uri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
                    // Marks the file as a ringtone only, clears the notification, alarm and music
                    // flags, and sets the file name as the title.
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.MediaColumns.DATA, filePath);
                    values.put(MediaStore.MediaColumns.TITLE, file.getName());
                    values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
                    values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
                    values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
                    values.put(MediaStore.Audio.Media.IS_ALARM, false);
                    values.put(MediaStore.Audio.Media.IS_MUSIC, false);
                    // Returning false here leaves the media row and the default ringtone
                    // untouched.
                    if (songId <= 0) return false;
                    context.getContentResolver().update(uri, values, null, null);
                    // Writing the system default needs the write-settings grant; if it is refused,
                    // the exception is caught below and the result is false, though the row update
                    // above has already been applied.
                    RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, uri);
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return false;
            }

            @Override
            public void onPostExecute(Object o) {
                // doInBackground returns a Boolean on every path, so these casts hold.
                super.onPostExecute((Boolean) o);
                if ((Boolean) o) {
                    String msg = null;
                    try {
                        // set_ring is used as a format pattern with the file name as its argument;
                        // if formatting fails, msg stays null.
                        msg = String.format(Locale.getDefault(), context.getString(R.string.set_ring), file.getName());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                    } catch (Exception ee) {
                        ee.printStackTrace();
                    }
                }
            }
        }.execute();
    }
}
