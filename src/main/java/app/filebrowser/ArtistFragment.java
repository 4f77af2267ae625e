/*
 * Lists the device's artists in a vertical pull-to-refresh list, loading a cursor in ArtistLoader
 * and swapping it into an ArtistAdapter that is built once and kept across configuration changes.
 * A tap opens a detail screen through MainActivity, and a long press starts an action mode that
 * collects adapter positions in selectedIds. Action items map those positions to keys and song ids
 * for MediaUtils.handleSongAction. Sort choices, pull-to-refresh and "filedel" events reload
 * through startLoad, which cancels an unfinished loader first. Only the action-mode flag goes into
 * the saved bundle.
 */
package app.filebrowser;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.mp.videoplayer.R;
import com.mp.videoplayer.activity.MainActivity;

import app.ui.common.ItemClickSupport;
import app.ui.library.ArtistAdapter;
import app.util.AppUtils;
import app.util.MediaUtils;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ArtistFragment extends EventBusFragment implements ArtistAdapter.ArtistClickListener {

    public static final int initialSort = 0;
    public RecyclerView recyclerView;
    public ArtistAdapter adapter;
    public ProgressBar progressBar;
    public SwipeRefreshLayout swipeRefresh;
    /**
     * The selection list handed to the adapter in onCreate; it is only changed in place, so the
     * adapter and this fragment always share one list.
     */
    public ArrayList<Integer> selectedIds = null;
    public ActionMode actionMode;
    public ArtistLoader loadTask;

    /**
     * Stops and forgets a loader that has not finished; a finished task stays referenced.
     */
    public final void cancelLoader() {
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the adapter and selection through rotation, with onCreate
        // running only once.
        setRetainInstance(true);
        setHasOptionsMenu(true);
        selectedIds = new ArrayList<>();
        adapter = new ArtistAdapter(getLifecycleActivity(), null, selectedIds);
        adapter.listener = this;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.frg_artist, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Stores the chosen sort column and reloads at once; items not listed return false so
        // other handlers can take them.
        switch (item.getItemId()) {
            case R.id.action_defaulto:
                MediaUtils.setArtistSortOrder(getLifecycleActivity(), "artist_key");
                break;
            case R.id.action_artist:
                MediaUtils.setArtistSortOrder(getLifecycleActivity(), "artist");
                break;
            case R.id.action_songsn:
                MediaUtils.setArtistSortOrder(getLifecycleActivity(), "number_of_tracks");
                break;
            default:
                return false;
        }
        startLoad();
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only a flag is stored, because the retained selectedIds already carries the selection.
        if (actionMode != null)
            outState.putBoolean("actnmd", true);
        else
            outState.putBoolean("actnmd", false);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // registered is set by onPostExecute in this class, so a rebuilt view whose data already
        // loaded skips the query.
        if (!registered) {
            startLoad();
        }
        // restore the action mode that was active before recreation
        if (savedInstanceState != null && savedInstanceState.getBoolean("actnmd", false)) {
            // Reopens action mode with the shared callback; positions still in selectedIds remain
            // marked.
            actionMode = ((AppCompatActivity) getLifecycleActivity()).startSupportActionMode(actionModeCallback);
            AppUtils.setActionModeBackground(getLifecycleActivity());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.frgmnt_swipe_recycler, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.rv);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar2);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getLifecycleActivity());

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        ItemClickSupport.getItemClickSupport(recyclerView).onItemClickListener = new ItemClickSupport.OnItemClickListener() {

            @Override
            public void onItemClick(RecyclerView recyclerView, int position, View v) {
                // During action mode a tap toggles one position and redraws only that row;
                // otherwise the row key and 100 go to openBucketDetail, and only when hosted by
                // MainActivity.
                if (null != actionMode) {
                    if (selectedIds != null) {
                        toggleSelection(ArtistFragment.this, position);
                        ((ArtistAdapter) ArtistFragment.this.recyclerView.getAdapter()).notifyItemChanged(position);
                    }
                } else {
                    if (getLifecycleActivity() instanceof MainActivity) {
                        String itemKey = adapter.getItemKey(position);
                        ((MainActivity) getLifecycleActivity())
                                .openBucketDetail(itemKey, 100);
                    }
                }
            }
        };

        ItemClickSupport.getItemClickSupport(recyclerView).onItemLongClickListener = new ItemClickSupport.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(RecyclerView recyclerView, int position, View v) {
                // A long press during an active mode is ignored and returns false.
                if (null != actionMode) {
                    return false;
                }
                // Setting actionMode first sends later taps to selection, and the pressed row
                // becomes the first one selected.
                actionMode = ((AppCompatActivity) getLifecycleActivity()).startSupportActionMode(actionModeCallback);
                if (selectedIds != null) {
                    toggleSelection(ArtistFragment.this, position);
                    ((ArtistAdapter) ArtistFragment.this.recyclerView.getAdapter()).notifyItemChanged(position);
                }
                AppUtils.setActionModeBackground(getLifecycleActivity());
                return true;
            }
        };
        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swiperefresh);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {


            @Override
            public void onRefresh() {
                startLoad();
            }
        });
        // Focus lets the key listener receive events; it consumes a Back key-down only while
        // action mode is active.
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                return (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN && actionMode != null);
            }
        });
        return view;
    }

    public final void startLoad() {
        // The replaced task is cancelled so that its result is never delivered, leaving the
        // adapter with the newest cursor only.
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            // cancel previous loading task
            loadTask.cancel(true);
        }
        loadTask = new ArtistLoader();
        loadTask.execute();
    }

    /**
     * Removal is by boxed value: toggling 3 in [3] gives [], whereas remove(3) on the int would
     * target index 3 and throw.
     */
    public static void toggleSelection(ArtistFragment fragment, int pos) {
        if (fragment.selectedIds.contains(pos))
            fragment.selectedIds.remove(Integer.valueOf(pos));
        else fragment.selectedIds.add(pos);
    }

    @Override
    public void onDestroy() {
        // Needed along with onDestroyView, because this retained fragment reaches onDestroy only
        // when it is finally removed.
        cancelLoader();
        if (adapter.cursor != null)
            adapter.cursor.close();
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Runs on every view teardown, rotation included, so a pending loader never updates views
        // that are gone.
        cancelLoader();
        super.onDestroyView();
    }

    public final ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode am, Menu menu) {
            MenuInflater inflater = am.getMenuInflater();
            inflater.inflate(R.menu.frg_action_mod, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode am, Menu menu) {
            return false;
        }

        @Override
        public boolean onActionItemClicked(final ActionMode am, MenuItem item) {
            try {
                // The cursor comes from the RecyclerView's current adapter, cast to ArtistAdapter,
                // which is the adapter that onCreateView installs.
                Cursor cursor = ((ArtistAdapter) recyclerView.getAdapter()).cursor;
                if (cursor != null) {
                    // Positions become keys and then song ids for handleSongAction; the mode
                    // closes only from the completion callback, and any exception is printed while
                    // the mode stays open.
                    String[] keys = MediaUtils.readStringsAt(cursor, selectedIds, 100);
                    long[] ids = MediaUtils.getSongIdsFor(getContext(), keys, 100);
                    MediaUtils.handleSongAction(getLifecycleActivity(), ids, item.getItemId(), false,
                            new MediaUtils.ActionFinishedListener() {
                                @Override
                                public void onFinished() {
                                    if (null != am) {
                                        am.finish();
                                    }
                                }
                            });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode am) {
            // Returns taps to navigation and clears the marks, redrawing every row since any of
            // them could be checked.
            actionMode = null;
            if (null != selectedIds) {
                selectedIds.clear();
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    };

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(String event) {
        if (event == null)
            return;
        // Events are skipped unless AppUtils.isTaskFinished accepts the current loader; only
        // "filedel" triggers a reload.
        if (!AppUtils.isTaskFinished(loadTask))
            return;
        switch (event) {
            case "thmclr":
                break;
            case "filedel":
                startLoad();
                break;
        }
    }

    public class ArtistLoader extends AsyncTask {

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // The spinner is shown as the load starts and is hidden again in onPostExecute.
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public Object doInBackground(Object... objects) {
            // Runs on a worker thread; the Object it returns is the cursor that onPostExecute
            // casts and swaps in.
            return MediaUtils.queryCategory(getContext(), 100);
        }

        @Override
        public void onPostExecute(Object result) {
            super.onPostExecute(result);
            if (null != progressBar) {
                progressBar.setVisibility(View.INVISIBLE);
            }
            if (isCancelled())
                return;
            if (null != swipeRefresh) {
                swipeRefresh.setRefreshing(false);
            }
            adapter.swapCursor((Cursor) result);
            registered = true;
        }

        @Override
        public void onCancelled(Object result) {
            super.onCancelled(result);
            if (result instanceof Cursor) {
                ((Cursor) result).close();
            }
        }
    }
}
