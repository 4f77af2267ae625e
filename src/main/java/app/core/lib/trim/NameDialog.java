/*
 * Builds an AlertDialog with a single-line field prefilled with the given title. Save puts the
 * typed text in the Message's obj and sends it to the Message's target Handler.
 */
package app.core.lib.trim;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Message;
import android.widget.EditText;

import com.mp.videoplayer.R;

/**
 * Asks for the output name; Save hands it to the message's target.
 */
public class NameDialog extends AlertDialog {

    public NameDialog(Context context, Resources resources, String title, final Message message) {
        super(context);
        // The dialog's title always comes from the title string resource, while the title argument
        // only prefills the field.
        setTitle(resources.getString(R.string.title));
        final EditText nameEdit = new EditText(context);
        // The id lets the view system save and restore the typed text when the dialog is
        // recreated.
        nameEdit.setId(R.id.tools_name_edit);
        nameEdit.setSingleLine(true);
        nameEdit.setText(title);
        setView(nameEdit);
        setButton(BUTTON_POSITIVE, resources.getString(R.string.save), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                message.obj = nameEdit.getText().toString();
                message.sendToTarget();
            }
        });
        // A null listener means Cancel only dismisses, so the Message is never sent.
        setButton(BUTTON_NEGATIVE, resources.getString(R.string.cancel), (OnClickListener) null);
    }
}
