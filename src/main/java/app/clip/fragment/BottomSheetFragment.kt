package app.clip.fragment

import android.app.Dialog
import android.os.Bundle
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

open class BottomSheetFragment : BottomSheetDialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)

        // The behavior should be set in the callback
        // because at OnCreationDialog the view is null
        dialog.setOnShowListener(BottomSheetExpander(dialog))

        return dialog
    }

    companion object {
        /**
         * Fixed at 0 and shared by all instances.
         */
        val initialMode = 0
    }
}
