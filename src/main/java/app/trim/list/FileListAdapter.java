/*
 * Shows a list of file paths in a RecyclerView and binds each row to the file's name, its
 * formatted size and a fixed placeholder cover. The public paths list is set by code outside this
 * adapter, and until it is set the list has zero rows. Each bound row gets a PlayClickListener and
 * a MenuClickListener that both hold the row position. Both read the path back through getPath and
 * use the shared context. Rows whose position is in selectedPositions are drawn in the selected
 * state.
 */
package app.trim.list;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mp.videoplayer.R;

import java.io.File;
import java.util.ArrayList;

import app.util2.AppUtils;
import core.common.ViewInflater;

public class FileListAdapter extends RecyclerView.Adapter {

    public Context context;
    public ArrayList<String> paths;
    public ArrayList<Integer> selectedPositions;

    public FileListAdapter(Context ctx) {
        this.context = ctx;
        selectedPositions = new ArrayList<>();
    }

    /**
     * Any failure is caught and yields an empty string instead of an exception, such as paths
     * still being null or an out-of-range index; for example, position 5 on a three-item list
     * returns "".
     */
    public String getPath(int position) {
        try {
            return this.paths.get(position);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    @Override
    public int getItemCount() {
        // A null paths list throws here and is caught, so the count is 0 until paths is assigned.
        try {
            return this.paths.size();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ItemViewHolder holder_view = (ItemViewHolder) holder;
        File file = new File(this.paths.get(position));
        holder_view.titleView.setText(file.getName());
        // File.length returns 0 for a path that does not exist, so a missing file shows a zero
        // size instead of failing the bind.
        holder_view.sizeView.setText(AppUtils.formatFileSize(file.length()));
        holder_view.coverView.setImageResource(R.drawable.def_img_sml);
        // The bound position is stored in the listeners; the holder's adapter position may be
        // stale or unset while the holder is still being attached.
        int adapterPosition = position;
        if (selectedPositions != null) {
            // Selection is matched by row index, and contains compares the boxed Integer values by
            // equality.
            holder_view.itemView.setSelected(this.selectedPositions.contains(position));
        }
        holder_view.itemView.setOnClickListener(new PlayClickListener(this, adapterPosition));
        holder_view.menuView.setOnClickListener(new MenuClickListener(this, adapterPosition));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = ViewInflater.inflate(parent, R.layout.row_trimmed, parent, false);
        return new ItemViewHolder(v);
    }

    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;
        public TextView sizeView;
        public ImageView coverView;
        public ImageView menuView;

        public ItemViewHolder(View v) {
            super(v);
            this.titleView = (TextView) v.findViewById(R.id.txt_title);
            this.sizeView = (TextView) v.findViewById(R.id.txt_size);
            this.coverView = (ImageView) v.findViewById(R.id.img_cover);
            this.menuView = (ImageView) v.findViewById(R.id.img_menu);
        }
    }

}
