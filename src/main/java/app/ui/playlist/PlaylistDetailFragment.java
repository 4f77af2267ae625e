/*
 * Shows the tracks of one playlist, chosen by the playlistId argument, and lets the user play,
 * reorder, multi-select and remove them. The SortOrder task loads the playlist's tracks in the
 * background, prunes and deletes entries whose files no longer exist, sorts the rest and hands
 * them to the shared adapter. A long press starts an action mode whose select-all checkbox,
 * per-row toggles and title are kept in step through selectAll and toggleSelection. Removing
 * tracks posts "playslschnged", and this fragment and other subscribers answer it by reloading.
 */
package app.ui.playlist;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mp.videoplayer.R;
import com.mp.videoplayer.activity.MainActivity;
import com.mp.videoplayer.video.db.AppDatabase;

import app.filebrowser.EventBusFragment;
import app.ui.common.ItemClickSupport;
import app.util.AppUtils;
import app.util.MediaUtils;
import app.playlist.ui2.PlaylistUtils;
import app.playlist.dao.PlaylistDao;
import app.data.playlist.PlaylistSongEntity;
import app.player.core.helper.drag.DragStartListener;
import app.player.core.helper.drag.ItemTouchCallback;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.greenrobot.eventbus.ThreadMode;

public class PlaylistDetailFragment extends EventBusFragment implements DragStartListener {

    /**
     * Read once from the arguments in onCreate; 0 when the argument is absent.
     */
    public long playlistId;
    public TrackListAdapter adapter;
    /**
     * selectAll mirrors the action mode's select-all checkbox and is reset whenever any row is
     * deselected.
     */
    public boolean loaded, selectAll = false;
    /**
     * Current load task; reload replaces it and cancelLoad cancels and clears it.
     */
    public SortOrder loadTask;
    /**
     * Shown only when a finished load returns no tracks.
     */
    public TextView emptyWarning;

    public ActionMode actionMode;

    public final ActionMode.Callback actionCallback = new ActionMode.Callback() {
        // Called when the action mode is created
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Inflate a menu resource providing context menu items
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.action_mod_m_playlist_det, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            try {
                MenuItem m = menu.findItem(R.id.action_selectall);
                CheckBox cb = (CheckBox) m.getActionView();
                // The listener is removed before setChecked, so restoring the checkbox from
                // selectAll does not fire the handler and rebuild the selection.
                cb.setOnCheckedChangeListener(null);
                cb.setChecked(selectAll);
                cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        selectAll = isChecked;
                        if (adapter != null) {
                            adapter.selection.clear();
                            // Checking selects every position from 0 to getItemCount()-1, e.g. 4
                            // rows give keys 0, 1, 2 and 3; unchecking leaves the selection empty.
                            if (isChecked) {
                                int cnt = adapter.getItemCount();
                                for (int i = 0; i < cnt; i++) {
                                    adapter.selection.put(i, true);
                                }
                            }
                            adapter.notifyDataSetChanged();
                        }
                        // The title shows the count, such as "4 selected".
                        actionMode.setTitle(new StringBuilder().append(adapter.selection != null ? adapter.selection.size() : 0).append(" ").append(getString(R.string.selected)).toString());
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Returning false reports the menu as unchanged; only the checkbox state was set.
            return false;
        }

        @Override
        public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
            // Remove collects the selected track entities by position and deletes them from the
            // playlist in one DAO call.
            if (item.getItemId() == R.id.action_remove) {
                PlaylistDao dao = AppDatabase.getDatabase(getContext()).getPlaylistDao();
                Objects.requireNonNull(adapter);
                ArrayList<PlaylistSongEntity> selectedSongs = new ArrayList<>();
                try {
                    if (adapter.songs != null && adapter.selection != null) {
                        for (int i = 0; i < adapter.selection.size(); i++) {
                            int key = adapter.selection.keyAt(i);
                            selectedSongs.add(adapter.songs.get(key));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                dao.deleteTracks(selectedSongs);
                // This fragment's own onMessageEvent receives the broadcast and reloads, so the
                // removed rows disappear.
                EventBus.getDefault().post("playslschnged");
                if (mode != null)
                    mode.finish();
                return true;
            }
            // Other menu items map the selected positions to song ids and pass them with the item
            // id to MediaUtils.handleSongAction; ids stays null when songs or the selection is
            // missing.
            Objects.requireNonNull(adapter);
            long[] ids = null;
            try {
                if (adapter.songs != null) {
                    SparseBooleanArray selection = adapter.selection;
                    if (selection != null) {
                        ids = new long[selection.size()];
                        for (int i = 0; i < adapter.selection.size(); i++) {
                            int key = adapter.selection.keyAt(i);
                            ids[i] = adapter.songs.get(key).songId;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            MediaUtils.handleSongAction(getContext(), ids, item.getItemId(), false, new MediaUtils.ActionFinishedListener() {
                @Override
                public void onFinished() {
                    if (mode != null)
                        mode.finish();
                }
            });
            // Finished right away too, so the mode closes without waiting for the listener.
            if (mode != null)
                mode.finish();
            return true;
        }

        // Called when the user exits the action mode
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            actionMode = null;
            if (adapter != null) {
                // Clears every selection and redraws all rows, which also covers a select-all
                // selection.
                adapter.selection.clear();
                adapter.notifyDataSetChanged();
            }
        }
    };
    public ItemTouchHelper touchHelper;

    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained instance keeps adapter, loaded and loadTask across configuration changes.
        setRetainInstance(true);
        setHasOptionsMenu(true);
        final Bundle args = getArguments();
        if (args != null) {
            playlistId = args.getLong("playlistId", 0);
        }
        PreferenceManager.getDefaultSharedPreferences(getContext());
        adapter = new TrackListAdapter(getLifecycleActivity(), this);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.frgmnt_album, container, false);
        final RecyclerView rv = view.findViewById(R.id.rv);
        rv.setLayoutManager(new LinearLayoutManager(getLifecycleActivity()));

        final ItemClickSupport itemClick = ItemClickSupport.getItemClickSupport(rv);
        itemClick.onItemClickListener = new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView rv, int position, View view) {
                // While the action mode is open a tap toggles the row; otherwise the song ids of
                // the whole playlist are passed with the tapped position to MediaUtils.playAll.
                if (adapter != null) {
                    if (actionMode != null) {
                        toggleSelection(PlaylistDetailFragment.this, position);
                    } else {
                        if (getLifecycleActivity() instanceof MainActivity) {
                            try {
                                Context context = getContext();
                                getContext();
                                ArrayList<PlaylistSongEntity> songs = adapter.songs;
                                long[] ids;
                                if (songs != null && songs.size() > 0) {
                                    int size = songs.size();
                                    ids = new long[songs.size()];
                                    for (int i = 0; i < size; i++) {
                                        ids[i] = songs.get(i).songId;
                                    }
                                } else {
                                    // An empty or unloaded list passes PlaylistUtils.emptyIds
                                    // instead of null.
                                    ids = PlaylistUtils.emptyIds;
                                }
                                MediaUtils.playSongs(context, ids, position, false);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        };

        ItemClickSupport.getItemClickSupport(rv).onItemLongClickListener = new ItemClickSupport.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(RecyclerView rv, int position, View view) {
                // A long press while the mode is open does nothing; otherwise it opens the mode
                // and selects the pressed row, with no row excluded because this list has no
                // synthetic entry.
                if (actionMode != null) {
                    return false;
                }
                actionMode = ((AppCompatActivity) getLifecycleActivity()).startSupportActionMode(actionCallback);
                toggleSelection(PlaylistDetailFragment.this, position);
                AppUtils.setActionModeBackground(getLifecycleActivity());
                return true;
            }
        };
        emptyWarning = view.findViewById(R.id.txt_warn);
        rv.setAdapter(adapter);

        final ItemTouchCallback callback = new ItemTouchCallback(adapter) {
            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
            }
        };

        touchHelper = new ItemTouchHelper(callback);
        touchHelper.attachToRecyclerView(rv);

        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (actionMode != null) {
                        return true;
                    }
                }
                return false;
            }
        });
        return view;
    }

    // Toggles the item at the given position and updates the action mode title
    public static void toggleSelection(PlaylistDetailFragment fragment, int position) {
        TrackListAdapter adapter = fragment.adapter;
        if (adapter != null) {
            boolean removed = false;
            // The selection keeps only selected keys: a selected position is deleted rather than
            // set to false, so size() is always the selected count.
            if (adapter.selection.get(position, false)) {
                adapter.selection.delete(position);
                removed = true;
            } else {
                adapter.selection.put(position, true);
            }
            adapter.notifyDataSetChanged();
            // Deselecting a row while selectAll is set clears the flag and invalidates the mode,
            // which reruns onPrepareActionMode to uncheck the checkbox without firing its
            // listener.
            if (removed && fragment.selectAll) {
                fragment.selectAll = false;
                fragment.actionMode.invalidate();
            }
            SparseBooleanArray selection = fragment.adapter.selection;
            // The title is rebuilt after every toggle, e.g. with 3 selected, deselecting one shows
            // "2 selected".
            fragment.actionMode.setTitle(new StringBuilder().append(selection != null ? selection.size() : 0).append(" ").append(fragment.getString(R.string.selected)).toString());
        }
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        // touchHelper exists only after onCreateView, so drags can only start once the view is
        // built.
        touchHelper.startDrag(viewHolder);
    }

    @Override
    public void onDestroy() {
        cancelLoad();
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        cancelLoad();
        super.onDestroyView();
    }

    public final void cancelLoad() {
        // Only an unfinished task is cancelled and dropped.
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    public final void reload() {
        // The old task is cancelled, not awaited; its onPostExecute checks isCancelled, so a stale
        // result is discarded.
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadTask.cancel(true);
        }
        loadTask = new SortOrder();
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(String event) {
        if (event != null) {
            // Events are dropped while AppUtils.isTaskFinished reports the current load as
            // unfinished.
            if (!AppUtils.isTaskFinished(loadTask)) {
                return;
            }
            switch (event) {
                case "filedel":
                case "playslschnged":
                    reload();
                    break;
                // Redraws the rows on this event without reloading from the database.
                case "com.android.music.metachanged_aby":
                    notifyListChanged();
                    break;
            }
        }
    }

    private void notifyListChanged() {
        // Nothing happens unless the adapter exists and MediaUtils.service is set; both calls are
        // wrapped so that a failure does not leave the event handler.
        if (adapter != null && MediaUtils.service != null) {
            try {
                MediaUtils.service.getAudioId();
            } catch (Exception e) {
            }
            try {
                adapter.notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Read in onViewCreated to reopen the action mode after recreation.
        outState.putBoolean("actnmd", actionMode != null);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Only the first view creation loads; afterwards the retained adapter keeps the list.
        if (!loaded) {
            reload();
        }
        if (savedInstanceState != null) {
            if (savedInstanceState.getBoolean("actnmd", false)) {
                actionMode = ((AppCompatActivity) getLifecycleActivity()).startSupportActionMode(actionCallback);
                AppUtils.setActionModeBackground(getLifecycleActivity());
            }
        }
    }

    /**
     * The task stored in loadTask; it loads, prunes and sorts the tracks of playlistId.
     */
    public class SortOrder extends AsyncTask<Void, Void, ArrayList<PlaylistSongEntity>> {
        @Override
        public ArrayList<PlaylistSongEntity> doInBackground(Void... voids) {
            PlaylistDao dao = AppDatabase.getDatabase(getContext()).getPlaylistDao();
            List<PlaylistSongEntity> songs = dao.getTracksForPlaylists(new long[]{playlistId});
            Iterator<PlaylistSongEntity> it = songs.iterator();
            ArrayList<PlaylistSongEntity> songsDelete = new ArrayList<>();
            boolean deleted = false;
            while (it.hasNext()) {
                PlaylistSongEntity track = it.next();
                // Tracks whose path no longer exists on disk are removed through the iterator so
                // the loop can continue, e.g. 5 tracks with 2 missing files return 3 and queue 2
                // for deletion.
                if (!new File(track.path).exists()) {
                    songsDelete.add(track);
                    it.remove();
                    deleted = true;
                }
            }
            // The delete is issued once, and only when something was pruned.
            if (deleted)
                AppDatabase.getDatabase(getContext()).getPlaylistDao().deleteTracks(songsDelete);
            // Sorted with PositionComparator after pruning; the cast requires the DAO to have
            // returned an ArrayList.
            Collections.sort(songs, new PositionComparator(this));
            return (ArrayList<PlaylistSongEntity>) songs;
        }

        @Override
        public void onPostExecute(ArrayList<PlaylistSongEntity> songs) {
            super.onPostExecute(songs);
            // A cancelled task leaves the adapter and the empty warning untouched.
            if (!this.isCancelled()) {
                if (adapter != null) {
                    if (songs != null) {
                        // The empty warning is shown for zero tracks and hidden otherwise.
                        emptyWarning.setVisibility(songs.size() < 1 ? View.VISIBLE : View.GONE);
                    }
                    loaded = true;
                }
                adapter.songs = songs;
                adapter.notifyDataSetChanged();
            }
        }
    }
}
