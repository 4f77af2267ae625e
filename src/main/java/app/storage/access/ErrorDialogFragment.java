package app.storage.access;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.mp.videoplayer.R;

/**
 * Asks the user to pick the removable volume's root, so that files on it can be changed. The
 * activity receives the pick as request 818 and saves it with SafHelper.saveTreeUri.
 */
public class ErrorDialogFragment extends DialogFragment {
    public static final int REQUEST_TREE = 818;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.sd_access_title)
                .setMessage(R.string.sd_access_message)
                .setPositiveButton(android.R.string.ok, (dialog, which) ->
                        getActivity().startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), REQUEST_TREE))
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
