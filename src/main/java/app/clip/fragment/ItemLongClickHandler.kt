/*
 * Starts the contextual action mode on a long press of a selectable row and selects that row. It
 * returns false while a mode is already open, leaving the press unconsumed, and true otherwise,
 * even for header rows.
 */
package app.clip.fragment

import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import app.ui.common.ItemClickSupport
import app.util.AppUtils

internal class ItemLongClickHandler(private val listFragment: VideoFolderFragment) :
    ItemClickSupport.OnItemLongClickListener {

    override fun onItemLongClick(recyclerView: RecyclerView, position: Int, v: View?): Boolean {
        if (listFragment.actionMode != null) {
            return false
        }

        // Start the CAB with the fragment's ActionMode.Callback
        if (listFragment.hasLastPlayed && position > listFragment.headerCount || !listFragment.hasLastPlayed && position > listFragment.headerCount - 1) {
            // The fragment keeps the returned mode, and that makes later taps toggle selection.
            listFragment.actionMode = (listFragment.activity!! as AppCompatActivity)
                .startSupportActionMode(listFragment.actionModeCallback)
            listFragment.adapter?.toggleSelection(position)
            AppUtils.setActionModeBackground(listFragment.activity)
        }
        return true
    }
}
