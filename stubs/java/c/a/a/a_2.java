// Stand-in for the colour picker library's ColorPickerDialog, which no registry serves: a dialog
// with a grid of colour swatches (arguments title_id, columns, size: 1 large, 2 small). g(colors,
// selected) = setColors; a tap on a swatch reports its colour to m (the OnColorSelectedListener)
// and closes the dialog.
package c.a.a;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.GridLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

public class a_2 extends DialogFragment implements b_2.a_2 {

    public int[] colors = new int[0];
    public int selectedColor;
    public b_2.a_2 m;

    public void g(int[] colors, int selectedColor) {
        this.colors = colors;
        this.selectedColor = selectedColor;
    }

    @Override
    public void d(int color) {
        if (m != null) {
            m.d(color);
        }
        dismiss();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        float density = getResources().getDisplayMetrics().density;
        int size = (int) ((args.getInt("size", 2) == 1 ? 64 : 48) * density);
        int margin = (int) (4 * density);
        GridLayout grid = new GridLayout(requireContext());
        grid.setColumnCount(args.getInt("columns", 4));
        grid.setPadding(margin * 4, margin * 4, margin * 4, margin * 4);
        for (int color : colors) {
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.width = size;
            params.height = size;
            params.setMargins(margin, margin, margin, margin);
            grid.addView(new b_2(requireContext(), color, color == selectedColor, this), params);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext()).setView(grid);
        if (args.getInt("title_id", 0) != 0) {
            builder.setTitle(args.getInt("title_id"));
        }
        return builder.create();
    }
}
