/*
 * Guards a playlist-name dialog as the user types. The dialog's positive button is disabled for
 * empty text or for a name the music playlist table already holds, and enabled otherwise. Each
 * keystroke runs a name count through PlaylistDao, and a duplicate also shows a short toast. The
 * dialog must already be shown, since its button is looked up on every change.
 */
package app.playlist.ui2;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import app.playlist.dao.PlaylistDao;

import com.mp.videoplayer.R;
import com.mp.videoplayer.video.db.AppDatabase;

public class PlaylistNameWatcher implements TextWatcher {
    final public AlertDialog dialog;
    final public Context context;

    public PlaylistNameWatcher(AlertDialog dialog, Context context) {
        this.dialog = dialog;
        this.context = context;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        //NO OP
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        String name_txt = charSequence.toString();
        if (name_txt.equals(null) || name_txt.equals("")) {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        } else {
            try {
                PlaylistDao dao = AppDatabase.getDatabase(context).getPlaylistDao();
                // Counts exact name matches, so typing "Mix" when "Mix" exists gives 1 and
                // disables the button.
                boolean exists = dao.countByName(name_txt)!=0;
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(!exists);
                if (exists)
                    Toast.makeText(context, R.string.already_avail, Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                // A failed lookup is only printed, leaving the button as the previous keystroke
                // set it.
                e.printStackTrace();
            }
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        //NO OP
    }
}
