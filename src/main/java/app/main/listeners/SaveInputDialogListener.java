/*
 * Dialog button handler that takes the text typed into the input field and trims leading and
 * trailing whitespace and control characters. It stores the trimmed text under the "ntwkrlnk"
 * preference key when preferences exist, then starts playback with a one-item list holding that
 * text. The same trim runs twice, once for the playback list and once for the saved value, and the
 * field is read each time.
 */
package app.main.listeners;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.EditText;

import com.mp.videoplayer.activity.MainActivity;

import app.video.library.VideoFileUtils;

import java.util.ArrayList;

public final class SaveInputDialogListener implements DialogInterface.OnClickListener {
    public final EditText input;
    public final MainActivity activity;

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        EditText editText = this.input;
        MainActivity mainActivity = this.activity;
        MainActivity.Companion companion = MainActivity.Companion;
        ArrayList<String> links = new ArrayList<>();
        String text = editText.getText().toString();
        // trim leading and trailing whitespace
        int end = text.length() - 1;
        boolean startFound = false;
        int start = 0;
        // The scan has two phases: start first moves right past chars <= ' ', then end moves left;
        // for "  a b " start stops at 2 and end at 4, giving "a b".
        while (start <= end) {
            boolean isWhitespace = text.charAt(!startFound ? start : end) <= ' ';
            if (!startFound) {
                if (!isWhitespace) {
                    startFound = true;
                } else {
                    start++;
                }
            } else if (!isWhitespace) {
                break;
            } else {
                end--;
            }
        }
        // For empty or all-blank input, start passes end and the list gets an empty string.
        links.add(text.subSequence(start, end + 1).toString());
        SharedPreferences sharedPreferences = mainActivity.prefs;
        // Without preferences the text is not saved, but playback still starts.
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            String savedText = editText.getText().toString();
            // trim leading and trailing whitespace
            int savedEnd = savedText.length() - 1;
            boolean savedStartFound = false;
            int savedStart = 0;
            while (savedStart <= savedEnd) {
                boolean isSavedWhitespace = savedText.charAt(!savedStartFound ? savedStart : savedEnd) <= ' ';
                if (!savedStartFound) {
                    if (!isSavedWhitespace) {
                        savedStartFound = true;
                    } else {
                        savedStart++;
                    }
                } else if (!isSavedWhitespace) {
                    break;
                } else {
                    savedEnd--;
                }
            }
            edit.putString("ntwkrlnk", savedText.subSequence(savedStart, savedEnd + 1).toString()).commit();
        }
        VideoFileUtils.playVideos(mainActivity, links, 0, false);
    }

    public SaveInputDialogListener(EditText editText, MainActivity mainActivity) {
        this.input = editText;
        this.activity = mainActivity;
    }
}
