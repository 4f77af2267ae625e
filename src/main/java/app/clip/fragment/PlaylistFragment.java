/*
 * Lists the saved video playlists in a RecyclerView backed by VideoPlaylistAdapter and opens one
 * through MainActivity when it is tapped. PlaylistLoadTask reads the playlists with their counts
 * on a background thread, then sorts them by sortOrder and publishes them on the main thread. A
 * long press starts an ActionMode; its menu items gather the media of the selected playlists and
 * pass them to VideoFileUtils.handleMenuAction. onMessageEvent reloads on the "filedel" and
 * "vidplayslschnged" signals. The retained instance keeps the adapter, loaded and loadTask across
 * view recreation.
 */
package app.clip.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mp.videoplayer.R;
import com.mp.videoplayer.activity.MainActivity;
import com.mp.videoplayer.video.db.AppDatabase;
import com.mp.videoplayer.video.objct.MediaWrapper;

import java.util.ArrayList;
import java.util.Collections;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.data.playlist.VideoPlaylistEntity;
import app.filebrowser.EventBusFragment;
import app.ui.common.ItemClickSupport;
import app.playlist.ui.VideoPlaylistAdapter;
import app.playlist.ui2.PlaylistDialogs;
import app.video.library.VideoFileUtils;
import app.util.AppUtils;
import app.player.core.helper.drag.DragStartListener;
import app.player.core.helper.drag.ItemTouchCallback;

public class PlaylistFragment extends EventBusFragment implements DragStartListener {

    /**
     * Created once in onCreate; it holds the playlists, the selection and the context.
     */
    public VideoPlaylistAdapter adapter;
    /**
     * Flag for item ActionMode.
     */
    public ActionMode actionMode;

    /**
     * Queries in doInBackground and sorts and publishes in onPostExecute, on the main thread.
     */
    public class PlaylistLoadTask extends AsyncTask<Void, Void, ArrayList<VideoPlaylistEntity>> {

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public ArrayList<VideoPlaylistEntity> doInBackground(Void... voids) {
            // The cast expects the DAO to return an ArrayList, which is sorted in place later.
            return (ArrayList<VideoPlaylistEntity>) AppDatabase.getDatabase(getContext()).getVideoPlaylistDao().getPlaylistsWithCount();
        }

        @Override
        public void onPostExecute(ArrayList<VideoPlaylistEntity> items) {
            super.onPostExecute(items);
            // Results of a cancelled load are dropped so they cannot overwrite a newer one.
            if (!isCancelled()) {
                // Ascending by sortOrder: values 2, 0, 1 come out as 0, 1, 2.
                Collections.sort(items, new PlaylistItemComparator(this));
                adapter.items = items;
                adapter.notifyDataSetChanged();
                // Set only after a delivered result, so onViewCreated loads again until one
                // arrives.
                loaded = true;
            }
        }
    }
    /**
     * List is loaded
     */
    public boolean loaded;
    public PlaylistLoadTask loadTask;

    public PlaylistFragment() {
    }

    /**
     * Cancel the load task if it's running.
     */
    public final void cancelLoad() {
        // A finished task is left in place; only a running or pending one is cancelled and
        // cleared.
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    public final void loadPlaylists() {
        // Cancels an older unfinished load so that only the newest task delivers a result.
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadTask.cancel(true);
        }

        // A new task each time, because an AsyncTask instance can run only once.
        loadTask = new PlaylistLoadTask();
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the adapter and the loaded flag across configuration
        // changes.
        setRetainInstance(true);
        setHasOptionsMenu(true);
        PreferenceManager.getDefaultSharedPreferences(getContext());
        adapter = new VideoPlaylistAdapter(getActivity(), this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frgmnt_vid_playlist, container, false);
        RecyclerView rv = view.findViewById(R.id.rv);
        rv.setLayoutManager(new LinearLayoutManager(getActivity()));
        // In action mode a tap toggles selection; otherwise, only in MainActivity, it opens the
        // tapped playlist by id.
        ItemClickSupport.getItemClickSupport(rv).onItemClickListener = new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView recyclerView, int position, View v) {
                if (adapter == null) return;

                if (actionMode != null) {
                    adapter.toggleSelection(position);
                } else if (getActivity() instanceof MainActivity) {
                    try {
                        // An index that is out of range or a null list throws here and is only
                        // printed.
                        long playlistId = adapter.items.get(position).id;

                        ((MainActivity) getActivity()).openPlaylist(playlistId);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };

        ItemClickSupport.getItemClickSupport(rv).onItemLongClickListener = new ItemClickSupport.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(RecyclerView recyclerView, int position, View v) {
                // A long press does nothing while action mode is open.
                if (actionMode != null) return false;
                // The mode is started before the toggle so that the pressed row becomes the first
                // selected item.
                actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(actionCallback);

                if (adapter != null) {
                    adapter.toggleSelection(position);
                }
                AppUtils.setActionModeBackground(getActivity());
                return true;
            }
        };

        view.findViewById(R.id.new_playlist).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the create-playlist dialog with null as its second argument.
                PlaylistDialogs.showCreatePlaylist(getContext(), null);
            }
        });

        adapter.context = getActivity();
        rv.setAdapter(adapter);
        ItemTouchCallback callback = new ItemTouchCallback(adapter);
        // Stored in a field because onStartDrag uses it to start drags that the adapter requests.
        touchHelper = new ItemTouchHelper(callback);
        touchHelper.attachToRecyclerView(rv);

        view.setFocusableInTouchMode(true);
        // The root view takes focus so that its key listener receives Back presses.
        view.requestFocus();
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK
                        && event.getAction() == KeyEvent.ACTION_DOWN) {
                    // Back key-down is consumed here while action mode is open.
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
    public void onDestroy() {
        cancelLoad();
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Stop the load task
        cancelLoad();

        super.onDestroyView();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(String signal) {
        // Null signals are ignored.
        if (signal == null) return;

        // During a running load, only signals that change playlists are handled; loadPlaylists
        // replaces that load, which may already have read older data.
        if (!AppUtils.isTaskFinished(loadTask) && !signal.equals("filedel") && !signal.equals("vidplayslschnged")) {
            return;
        }

        // Both list-changing signals trigger a full reload; "thmclr" is accepted and does nothing.
        if (signal.equals("filedel") || signal.equals("vidplayslschnged")) {
            loadPlaylists();
        } else if (signal.equals("thmclr")) {

        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Records whether action mode was open so onViewCreated can reopen it.
        outState.putBoolean("actnmd", actionMode != null);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Load the list
        if (!loaded) {
            // Loads only while no result has been delivered yet.
            loadPlaylists();
        }

        if (savedInstanceState != null && savedInstanceState.getBoolean("actnmd", false)) {
            actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(actionCallback);
            AppUtils.setActionModeBackground(getActivity());

        }
    }

    /**
     * Item ActionMode Callback.
     */
    public final ActionMode.Callback actionCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.action_mod_v_playlist, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework that the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Collect the ids of the selected playlists
            long[] ids = null;
            try {
                if (adapter.items != null) {
                    SparseBooleanArray selected = adapter.selectedItems;
                    if (selected != null) {
                        // Sized to the selection count; entry i gives the adapter position
                        // keyAt(i). ids stays null when the list or the selection is null.
                        ids = new long[selected.size()];
                        for (int i = 0; i < adapter.selectedItems.size(); i++) {
                            int position = adapter.selectedItems.keyAt(i);
                            ids[i] = adapter.items.get(position).id;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // A failure while collecting ends the mode without running any action.
                mode.finish();
                return true;
            }
            // Collects the media of every selected playlist for the shared menu handler.
            ArrayList<MediaWrapper> mediaWrappers = PlaylistDialogs.getMediaForPlaylists(getContext(), ids);

            VideoFileUtils.handleMenuAction(getContext(), mediaWrappers, item.getItemId(), new VideoFileUtils.ActionCallback() {
                @Override
                public void onDone() {
                    if (mode != null) {
                        mode.finish();
                    }
                }
            });

            // The mode is finished right away, so onDone may run when it has already ended.
            if (mode != null) {
                mode.finish();
            }
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clearing the field lets a later long press start a new mode.
            actionMode = null;
            if (adapter != null) {
                if (adapter.selectedItems != null) {
                    // Each selected row is notified before the selection is cleared, so its
                    // highlight is redrawn.
                    for (int i = 0; i < adapter.selectedItems.size(); i++) {
                        adapter.notifyItemChanged(adapter.selectedItems.keyAt(i));
                    }
                }
                adapter.selectedItems.clear();
            }
        }

    };


    public ItemTouchHelper touchHelper;

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        // The adapter was given this fragment as its DragStartListener.
        touchHelper.startDrag(viewHolder);
    }
}
