package app.clip.fragment

import android.app.Dialog
import android.content.DialogInterface
import android.widget.FrameLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.mp.videoplayer.R

/**
 * Forces a bottom sheet dialog fully open when shown, instead of its default peek height.
 */
internal class BottomSheetExpander(private val dialog: Dialog) : DialogInterface.OnShowListener {

    override fun onShow(dialogInterface: DialogInterface) {

        // The sheet view exists only once the dialog is shown; the !! below throws if the layout
        // lacks this id.
        val bottomSheet = dialog.findViewById<FrameLayout>(R.id.design_bottom_sheet)

        // create the bottomsheet behaviour from the view
        val behavior = BottomSheetBehavior.from(bottomSheet!!)

        // set the behaviour state to expanded
        behavior.state = BottomSheetBehavior.STATE_EXPANDED
    }

}
