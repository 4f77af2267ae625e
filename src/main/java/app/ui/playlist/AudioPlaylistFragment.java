/*
 * Lists the user's playlists in a pull-to-refresh list with a fixed "recently added" row at the
 * top, and lets the user open, reorder, multi-select and act on them. PlaylistLoadTask reads
 * playlist summaries off the main thread, sorts them with ItemComparator and hands the list to the
 * shared adapter. reload and cancelLoad keep at most one live task in loadTask. A long press
 * starts an action mode whose callback turns the adapter's position-keyed selection into playlist
 * ids. EventBus string events trigger a reload or a recolour, and the retained instance with the
 * loaded flag stops a reload each time only the view is rebuilt.
 */
package app.ui.playlist;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.mp.videoplayer.MyApplication;
import com.mp.videoplayer.R;
import com.mp.videoplayer.activity.MainActivity;
import com.mp.videoplayer.video.db.AppDatabase;

import app.filebrowser.EventBusFragment;
import app.ui.common.ItemClickSupport;
import app.util.AppUtils;
import app.util.MediaUtils;
import app.playlist.ui2.PlaylistUtils;
import app.playlist.ui2.PlaylistDeleteListener;
import app.playlist.ui2.NoOpClickListener;
import app.data.playlist.PlaylistEntity;
import app.player.core.helper.drag.DragStartListener;
import app.player.core.helper.drag.ItemTouchCallback;

import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Objects;

import org.greenrobot.eventbus.ThreadMode;

public class AudioPlaylistFragment extends EventBusFragment implements DragStartListener {

    /**
     * Shared by the click handlers, the action mode callback and the load task; its selection is
     * keyed by adapter position, and position 0 is always the synthetic recently-added row.
     */
    public PlaylistAdapter adapter;
    /**
     * Current load; reload replaces it and cancelLoad cancels and clears it.
     */
    public PlaylistLoadTask loadTask;

    public SwipeRefreshLayout swipeRefresh;
    /**
     * Set after the first successful load; with the retained instance it lets onViewCreated skip
     * loading when only the view is rebuilt.
     */
    public boolean loaded;

    public ItemTouchHelper touchHelper;
    public ActionMode actionMode;

    /**
     * Callback for the multi-select action mode, started by a long press or restored from saved
     * state.
     */
    public final ActionMode.Callback actionCallback = new ActionMode.Callback() {
        // Called when the action mode is created
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Inflate a menu resource providing context menu items
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.action_mod_m_playlist, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Hides the select-all entry of the inflated menu; returning false tells the framework
            // the menu was not otherwise changed.
            try {
                MenuItem m = menu.findItem(R.id.action_selectall);
                m.setVisible(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Maps each selected position to its playlist id, e.g. selection keys {2, 5} give ids
            // {playlists[2].playlistId, playlists[5].playlistId}; ids stays null if no list has
            // been loaded yet.
            Objects.requireNonNull(adapter);
            long[] ids = null;
            try {
                if (adapter.playlists != null) {
                    ids = new long[adapter.selection.size()];
                    for (int i = 0; i < adapter.selection.size(); i++) {
                        int key = adapter.selection.keyAt(i);
                        ids[i] = adapter.playlists.get(key).playlistId;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Delete asks for confirmation first: the dialog lists the selected names numbered
            // from 1, such as "1. Road\n2. Gym\n", and PlaylistDeleteListener acts only when the
            // positive button is pressed.
            if (item.getItemId() == R.id.action_delete) {
                Context ctx = getContext();
                androidx.appcompat.app.AlertDialog.Builder alertDialog = new androidx.appcompat.app.AlertDialog.Builder(ctx);
                alertDialog.setTitle(R.string.delete);
                int i = 1;
                StringBuilder msg = new StringBuilder();
                for (String playlist : AppDatabase.getDatabase(ctx).getPlaylistDao().getPlaylistNames(ids)) {
                    msg.append(i++).append(". ").append(playlist).append("\n");
                }

                alertDialog.setMessage(msg.toString());
                alertDialog.setPositiveButton(ctx.getString(R.string.delete), new PlaylistDeleteListener(ctx, ids));
                alertDialog.setNegativeButton(android.R.string.cancel, new NoOpClickListener());
                alertDialog.show();
                // The action mode closes as soon as the dialog is shown, not when the user answers
                // it.
                if (mode != null)
                    mode.finish();
                return true;
            }
            // Every other menu item works on the songs of all selected playlists, gathered through
            // PlaylistUtils and passed with the item id to MediaUtils.handleSongAction.
            MediaUtils.handleSongAction(getContext(), PlaylistUtils.getSongIdsForPlaylists(getContext(), ids), item.getItemId(), false, new MediaUtils.ActionFinishedListener() {
                @Override
                public void onFinished() {
                    if (mode != null)
                        mode.finish();
                }
            });
            // Finished right away as well, so the mode closes without waiting for the listener.
            if (mode != null)
                mode.finish();
            return true;
        }

        // Called when the user exits the action mode
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            actionMode = null;
            if (adapter != null) {
                if (adapter.selection != null) {
                    // Each selected row is notified before the selection is cleared, because the
                    // keys are needed to know which rows to redraw; the rebinds run later and show
                    // the rows unselected.
                    for (int i = 0; i < adapter.selection.size(); i++) {
                        adapter.notifyItemChanged(adapter.selection.keyAt(i));
                    }
                }
                adapter.selection.clear();
            }
        }
    };
    /**
     * Gates the refresh spinner in PlaylistLoadTask.onPreExecute.
     */
    public boolean showRefresh = true;

    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained instance keeps adapter, loaded and loadTask across configuration changes,
        // so only the view is recreated.
        setRetainInstance(true);
        setHasOptionsMenu(true);
        adapter = new PlaylistAdapter(getLifecycleActivity(), this);
        // Copies the app-wide theme colour into the adapter before any row is bound.
        int themeColor = MyApplication.themeColor;
        if (adapter.highlightColor != themeColor) {
            adapter.highlightColor = themeColor;
        }
    }

    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.frgmnt_swipe_recycler, container, false);
        swipeRefresh = view.findViewById(R.id.swiperefresh);

        final RecyclerView rv = view.findViewById(R.id.rv);
        rv.setLayoutManager(new LinearLayoutManager(getLifecycleActivity()));

        final ItemClickSupport itemClick = ItemClickSupport.getItemClickSupport(rv);
        itemClick.onItemClickListener = new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView rv, int position, View view) {
                // While the action mode is open a tap toggles selection; otherwise it opens the
                // tapped playlist, or the bucket detail screen for the recently-added row, and
                // navigation only runs when the host is MainActivity.
                if (adapter != null) {
                    if (actionMode != null) {
                        // Row 0 is the synthetic recently-added entry, so it can never become
                        // selected.
                        if (position < 1)
                            return;
                        adapter.toggleSelection(position);
                    } else {
                        if (getLifecycleActivity() instanceof MainActivity) {
                            try {
                                long plId = adapter.playlists.get(position).playlistId;
                                // 1000001 marks the "recently added" entry
                                if ((int) plId != 1000001) {
                                    ((MainActivity) getLifecycleActivity()).openPlaylistItems(plId);
                                } else {
                                    ((MainActivity) getLifecycleActivity()).openBucketDetail("recent", 105);
                                }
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
                Objects.requireNonNull(adapter);
                // A long press on row 0 is ignored for the same reason, and one while the mode is
                // already open does nothing, so the mode is started only once.
                if (position < 1)
                    return false;
                if (actionMode != null) {
                    return false;
                }
                actionMode = ((AppCompatActivity) getLifecycleActivity()).startSupportActionMode(actionCallback);
                if (adapter != null)
                    adapter.toggleSelection(position);
                AppUtils.setActionModeBackground(getLifecycleActivity());
                return true;
            }
        };

        rv.setAdapter(adapter);

        // Rows can be dragged up or down to reorder them; the swipe flags are 0, so swiping does
        // nothing.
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
                // While the action mode is open the back key-down is consumed here and not passed
                // on.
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

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        // touchHelper is created in onCreateView, so drags can only start once the view exists.
        touchHelper.startDrag(viewHolder);
    }

    @Override
    public void onDestroy() {
        cancelLoad();
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Cancelling in both onDestroyView and onDestroy keeps a pending task from writing into a
        // torn-down view.
        cancelLoad();
        super.onDestroyView();
    }

    public final void cancelLoad() {
        // Only an unfinished task is cancelled and dropped; a finished one stays in loadTask.
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    public final void reload() {
        // The old task is cancelled but not awaited; its onPostExecute checks isCancelled, so its
        // result cannot overwrite the newer task's.
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadTask.cancel(true);
        }
        loadTask = new PlaylistLoadTask();
        // THREAD_POOL_EXECUTOR lets the load run alongside other AsyncTasks instead of queuing
        // behind them on the serial executor.
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(String event) {
        if (event != null) {
            // Events that arrive while AppUtils.isTaskFinished reports the current load as
            // unfinished are dropped, not queued.
            if (!AppUtils.isTaskFinished(loadTask)) {
                return;
            }
            switch (event) {
                // Both events reload the whole list from the database.
                case "filedel":
                case "playslschnged":
                    reload();
                    break;
                // Pushes a changed theme colour into the adapter and redraws every row.
                case "thmclr":
                    if (adapter != null) {
                        int themeColor = MyApplication.themeColor;
                        if (adapter.highlightColor != themeColor) {
                            adapter.highlightColor = themeColor;
                        }
                    }
                    adapter.notifyDataSetChanged();
                    break;
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Records whether the action mode was open so that onViewCreated can reopen it after
        // recreation.
        outState.putBoolean("actnmd", actionMode != null);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Only the first view creation loads; later ones reuse the list held by the retained
        // adapter.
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

    public class PlaylistLoadTask extends AsyncTask<Void, Void, ArrayList<PlaylistEntity>> {
        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // The spinner is shown only if the view has been created and showRefresh is set.
            if (swipeRefresh != null && showRefresh)
                swipeRefresh.setRefreshing(true);
        }

        @Override
        public ArrayList<PlaylistEntity> doInBackground(Void... voids) {
            // The cast requires the DAO to return an ArrayList instance.
            PlaylistUtils.ensurePlaylists(getContext());
            return (ArrayList<PlaylistEntity>) AppDatabase.getDatabase(getContext()).getPlaylistDao().getPlaylistSummaries();
        }

        @Override
        public void onPostExecute(ArrayList<PlaylistEntity> playlists) {
            super.onPostExecute(playlists);
            // A cancelled task leaves the spinner and the adapter untouched.
            if (!this.isCancelled()) {
                swipeRefresh.setRefreshing(false);
                // The list is sorted by ascending sortOrder first, and the recently-added entry is
                // then inserted at index 0, so it is always the top row and every real playlist
                // shifts down one position.
                Collections.sort(playlists, new ItemComparator(this));
                PlaylistEntity recentlyAdded = new PlaylistEntity(getString(R.string.recently_added), -1);
                // Fixed id of the "recently added" entry
                recentlyAdded.playlistId = 1000001L;
                playlists.add(0, recentlyAdded);
                adapter.playlists = playlists;
                adapter.notifyDataSetChanged();
                loaded = true;
            }
        }
    }

}
