/*
 * Turns a tap on a cutter row's menu button into a long click on that row, so the row's long-click
 * handler does the work.
 */
package app.ui.library;

import android.view.View;

public class CutterMenuClickListener implements View.OnClickListener {
    public final CutterAdapter.CutterViewHolder holder;

    public CutterMenuClickListener(CutterAdapter adapter, CutterAdapter.CutterViewHolder holder) {
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {
        holder.itemView.performLongClick();
    }

}
