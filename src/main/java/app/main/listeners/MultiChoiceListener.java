/*
 * Keeps a multi-choice dialog's checked array and a list of selected item strings in step as the
 * user toggles entries, updating the caller's own objects in place.
 */
package app.main.listeners;

import android.content.DialogInterface;

import java.util.ArrayList;

public class MultiChoiceListener implements DialogInterface.OnMultiChoiceClickListener {
    public final boolean[] checkedStates;
    public final String[] items;
    public final ArrayList selectedList;

    public MultiChoiceListener(boolean[] checkedStates, String[] items, ArrayList selectedList) {
        this.checkedStates = checkedStates;
        this.items = items;
        this.selectedList = selectedList;
    }

    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        // which indexes both arrays, so checkedStates and items must have the same order and
        // length.
        this.checkedStates[which] = isChecked;
        String path = this.items[which];
        if (isChecked) {
            this.selectedList.add(path);
            return;
        }
        // remove(Object) drops only the first equal string, which matters if items holds
        // duplicates.
        this.selectedList.remove(path);
    }
}
