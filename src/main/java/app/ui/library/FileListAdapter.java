/*
 * Binds folder-browser rows from displayNames, taking each row's File from the hosting
 * FolderFragment's currentFiles, which the callback field must point at. When the fragment has a
 * parent, row 0 is the up row whose icon toggles the pinned start folder, and every file index is
 * one less than its row. Folder rows are dimmed and offer exclude or include depending on the
 * excluded list read in the constructor; file rows get the file menu.
 */
package app.ui.library;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mp.videoplayer.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.filebrowser.FileMenuClickListener;
import app.filebrowser.FileMenuListener;
import app.filebrowser.FolderFragment;
import app.util.MediaUtils;

/**
 * Rows of the folder browser: "..." (going up, with the pin that keeps this folder as the start
 * folder), then folders holding audio, then audio files. Each folder or file row has its menu.
 */
public class FileListAdapter extends RecyclerView.Adapter<FileListAdapter.FileViewHolder> {

    /** Implemented by the FolderFragment that hosts the list. */
    public interface AdapterCallback {
    }

    public final Context context;
    public String[] displayNames;
    /**
     * Positions drawn as activated; it may be null, in which case no row is.
     */
    public ArrayList<Integer> selectedPositions;
    public List<String> excludedPaths;
    public int pinIcon = R.drawable.ic_unpin;
    /**
     * Cast to FolderFragment on every bind, so it must be set to one before the first row is
     * bound.
     */
    public AdapterCallback callback;

    public FileListAdapter(Context context, String[] displayNames, ArrayList<Integer> selectedPositions) {
        this.context = context;
        this.displayNames = displayNames;
        this.selectedPositions = selectedPositions;
        this.excludedPaths = MediaUtils.getExcludedDirs(context);
    }

    @Override
    public int getItemCount() {
        // A null name array shows an empty list.
        return displayNames == null ? 0 : displayNames.length;
    }

    @Override
    public FileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new FileViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.lin_row_file, parent, false));
    }

    @Override
    public void onBindViewHolder(final FileViewHolder holder, final int position) {
        final FolderFragment fragment = (FolderFragment) callback;
        String name = displayNames[position];
        holder.itemView.setActivated(selectedPositions != null && selectedPositions.contains(position));
        // Alpha is reset first because a recycled holder may still be dimmed from an excluded
        // folder.
        holder.itemView.setAlpha(1f);
        if (fragment.hasParent && position == 0) {
            holder.title.setText(name);
            holder.icon.setImageResource(R.drawable.ic_folder_audio);
            holder.menu.setImageResource(pinIcon);
            holder.menu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String dir = fragment.currentDir.getAbsolutePath();
                    // The preference holds "--" when nothing is pinned; pressing the icon on the
                    // pinned folder clears it, and on any other folder pins this one.
                    boolean pinned = dir.equals(fragment.prefs.getString("STICKDPATH", "--"));
                    fragment.prefs.edit().putString("STICKDPATH", pinned ? "--" : dir).apply();
                    // The names are rebuilt and only row 0 is redrawn, so the up row reflects the
                    // new state.
                    displayNames = fragment.buildDisplayNames();
                    notifyItemChanged(0);
                }
            });
            return;
        }
        // With an up row present, row 1 maps to currentFiles[0].
        final File file = fragment.currentFiles[fragment.hasParent ? position - 1 : position];
        // The title is the file's own name rather than the display name, unless the display name
        // is null, which leaves it blank.
        holder.title.setText(name == null ? "" : file.getName());
        holder.menu.setImageResource(R.drawable.ic_more);
        if (file.isDirectory()) {
            // Exclusion is an exact match of absolute paths, so a folder inside an excluded one is
            // not dimmed.
            final boolean excluded = excludedPaths != null && excludedPaths.contains(file.getAbsolutePath());
            holder.icon.setImageResource(R.drawable.ic_folder_audio);
            holder.itemView.setAlpha(excluded ? 0.5f : 1f);
            holder.menu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PopupMenu popup = new PopupMenu(context, v);
                    popup.inflate(R.menu.context_music_folder);
                    // Exactly one of exclude and include is visible, and the same excluded flag
                    // goes to the listener.
                    popup.getMenu().findItem(R.id.action_exclude).setVisible(!excluded);
                    popup.getMenu().findItem(R.id.action_include).setVisible(excluded);
                    popup.setOnMenuItemClickListener(new FileMenuClickListener(fragment, file.getAbsolutePath(), excluded));
                    popup.show();
                }
            });
        } else {
            holder.icon.setImageResource(R.drawable.ic_music_file);
            holder.menu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PopupMenu popup = new PopupMenu(context, v);
                    popup.inflate(R.menu.context_music_file);
                    // The position is read when the menu opens, not when the row was bound, and it
                    // counts the up row too.
                    popup.setOnMenuItemClickListener(new FileMenuListener(fragment, holder.getAdapterPosition()));
                    popup.show();
                }
            });
        }
    }

    /**
     * Holds the icon, title and menu views, found once per inflated row.
     */
    public static class FileViewHolder extends RecyclerView.ViewHolder {
        public final ImageView icon;
        public final TextView title;
        public final ImageView menu;

        public FileViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.img_thumb);
            title = itemView.findViewById(R.id.txt_title);
            menu = itemView.findViewById(R.id.img_menu);
        }
    }
}
