/*
 * Lists the videos of one locked folder with decoded titles, durations from clipInfoMap and
 * formatted sizes, and tracks selected positions. Each row has a popup menu whose chosen action
 * goes to VideoFileUtils.handleMenuAction for that one file. On bind, the row's position is stored
 * as the menu button's tag. onClick copies it to the shared menuPosition, which onMenuItemClick
 * reads, so the action applies to the row whose menu was opened last.
 */
package app.playlist.ui;

import android.content.Context;
import android.text.format.DateUtils;
import android.text.format.Formatter;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mp.videoplayer.R;
import com.mp.videoplayer.video.objct.MediaWrapper;

import app.clip.model.ClipInfo;
import app.util.AppUtils;
import app.video.library.VideoFileUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The videos of one locked folder. Their files carry encoded names, so each row shows the decoded
 * name; duration and size come from clipInfoMap, which the owner fills from the media store.
 */
public class LockedFileAdapter extends RecyclerView.Adapter<LockedFileAdapter.LockedFileHolder> implements PopupMenu.OnMenuItemClickListener, View.OnClickListener {

    public Context context;
    public ArrayList<MediaWrapper> files;
    public final SparseBooleanArray selectedItems = new SparseBooleanArray();
    /** Keyed by the hash code of the file path. */
    public Map<Integer, ClipInfo> clipInfoMap = new HashMap<>();
    public int menuPosition;

    public LockedFileAdapter(Context context, ArrayList<MediaWrapper> files) {
        this.context = context;
        this.files = files;
    }

    /** A locked file is named (4-digit code + name) encoded, with the ".@__@" marker after it. */
    public static String decodeName(String fileName) {
        // Removes the marker, passes the rest to AppUtils.safeResult and drops the first four
        // characters. A decoded result of four or fewer characters falls back to the raw file
        // name.
        String decoded = AppUtils.safeResult(fileName.replace(".@__@", ""));
        return decoded.length() > 4 ? decoded.substring(4) : fileName;
    }

    public void toggleSelection(int position) {
        // Entries are deleted instead of being set to false, so the array holds only selected
        // positions. Because it is keyed by position, a selection does not follow a file if the
        // list changes.
        if (selectedItems.get(position, false)) {
            selectedItems.delete(position);
        } else {
            selectedItems.put(position, true);
        }
        notifyItemChanged(position);
    }

    @Override
    public LockedFileHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new LockedFileHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_video_list, parent, false));
    }

    @Override
    public void onBindViewHolder(LockedFileHolder holder, int position) {
        MediaWrapper file = files.get(position);
        holder.title.setText(decodeName(file.name));
        holder.itemView.setSelected(selectedItems.get(position));
        // The key is the path's hashCode and must match how the owner fills the map. A file with
        // no entry shows an empty duration.
        ClipInfo info = clipInfoMap.get(file.path.hashCode());
        // info.title carries milliseconds as text, and integer division truncates them: "125999"
        // becomes 125 seconds.
        holder.duration.setText(info == null ? "" : DateUtils.formatElapsedTime(Long.parseLong(info.title) / 1000));
        holder.size.setText(Formatter.formatFileSize(context, file.length));
        // This is the position at bind time, which onClick reads back.
        holder.menu.setTag(position);
        holder.menu.setOnClickListener(this);
    }

    @Override
    public int getItemCount() {
        return files == null ? 0 : files.size();
    }

    @Override
    public void onClick(View v) {
        menuPosition = (int) v.getTag();
        PopupMenu popupMenu = new PopupMenu(context, v);
        popupMenu.inflate(R.menu.video_context_locked_folder);
        popupMenu.setOnMenuItemClickListener(this);
        popupMenu.show();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // handleMenuAction takes a list, so the chosen file is wrapped in a one-element list.
        // Returning true marks the click as handled.
        ArrayList<MediaWrapper> one = new ArrayList<>();
        one.add(files.get(menuPosition));
        VideoFileUtils.handleMenuAction(context, one, item.getItemId(), null);
        return true;
    }

    /**
     * Looks up its four views once per holder, so binding only sets their content.
     */
    public static class LockedFileHolder extends RecyclerView.ViewHolder {
        public final TextView title, duration, size;
        public final View menu;

        public LockedFileHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.txt_title);
            duration = itemView.findViewById(R.id.txt_duration);
            size = itemView.findViewById(R.id.txt_size);
            menu = itemView.findViewById(R.id.img_menu);
        }
    }
}
