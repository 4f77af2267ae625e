/*
 * Shows the output settings of the AudioEditor held in targetEditor and writes any edits back to
 * it. targetEditor must be assigned before the dialog is created, because onCreateDialog reads it
 * at once to fill the fields. Only the OK button copies the values back, so Cancel or dismissal
 * leaves the editor unchanged. Numeric fields go through number, which clamps negatives to 0 and
 * keeps the previous value when the text does not parse.
 */
package app.core.lib.trim;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.mp.videoplayer.R;
import com.mp.videoplayer.cutter.AudioEditor;

/**
 * The cutter's output settings: format, bitrate, volume, fades and silence, and whether to save
 * through ffmpeg. Lengths are in seconds.
 */
public class EditNameDialog extends DialogFragment {

    /**
     * This is static, so every instance shares it, and a dialog that is recreated reads whichever
     * editor it holds at that moment.
     */
    public static AudioEditor targetEditor;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final View view = requireActivity().getLayoutInflater().inflate(R.layout.dialog_cut_settings, null);
        final AudioEditor editor = targetEditor;
        final Spinner format = view.findViewById(R.id.cut_format);
        final Spinner bitrate = view.findViewById(R.id.cut_bitrate);
        final EditText volume = view.findViewById(R.id.cut_volume);
        final EditText fadeIn = view.findViewById(R.id.cut_fade_in);
        final EditText fadeOut = view.findViewById(R.id.cut_fade_out);
        final EditText silenceBefore = view.findViewById(R.id.cut_silence_before);
        final EditText silenceAfter = view.findViewById(R.id.cut_silence_after);
        final CheckBox ffmpeg = view.findViewById(R.id.cut_use_ffmpeg);
        String[] formats = getResources().getStringArray(R.array.tools_cut_formats);
        for (int i = 0; i < formats.length; i++) {
            // The entry equal to the editor's extension is selected. With no match the spinner
            // keeps its default item, and if entries repeat, the last match wins.
            if (formats[i].equals(editor.outputExtension)) format.setSelection(i);
        }
        volume.setText(String.valueOf(editor.volumePercent));
        fadeIn.setText(String.valueOf(editor.fadeInLength));
        fadeOut.setText(String.valueOf(editor.fadeOutLength));
        // The silence fields are backed by fadeInMs and fadeOutMs, which OK writes back in the
        // same pairing.
        silenceBefore.setText(String.valueOf(editor.fadeInMs));
        silenceAfter.setText(String.valueOf(editor.fadeOutMs));
        ffmpeg.setChecked(editor.useFfmpeg);
        return new AlertDialog.Builder(requireActivity())
                .setView(view)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    editor.outputExtension = format.getSelectedItem().toString();
                    // Only the chosen position is passed, and buildBitrateArg turns it into the
                    // argument that is stored.
                    editor.bitrateArg = editor.buildBitrateArg(bitrate.getSelectedItemPosition());
                    editor.volumePercent = number(volume, editor.volumePercent);
                    editor.fadeInLength = number(fadeIn, editor.fadeInLength);
                    editor.fadeOutLength = number(fadeOut, editor.fadeOutLength);
                    editor.fadeInMs = number(silenceBefore, editor.fadeInMs);
                    editor.fadeOutMs = number(silenceAfter, editor.fadeOutMs);
                    editor.useFfmpeg = ffmpeg.isChecked();
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }

    private static int number(EditText edit, int fallback) {
        try {
            // For example, "-5" parses and is clamped to 0, while "", "12a" or a value too large
            // for an int throws and returns the fallback.
            return Math.max(0, Integer.parseInt(edit.getText().toString().trim()));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
