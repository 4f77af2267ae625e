/*
 * Shows the device's albums in a pull-to-refresh grid, loading a cursor off the main thread with
 * AlbumLoader and handing it to an AlbumAdapter created once in onCreate. A tap opens a detail
 * screen through MainActivity. A long press starts a contextual action mode, during which taps
 * toggle adapter positions in selectedIds, the same list the adapter was given. Action items turn
 * those positions into keys, then song ids, for MediaUtils.handleSongAction. Sort choices, swipe
 * refresh and a "filedel" bus event all go through startLoad, which cancels any unfinished loader
 * before starting a new one.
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
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.mp.videoplayer.R;
import com.mp.videoplayer.activity.MainActivity;

import app.ui.common.ItemClickSupport;
import app.ui.library.AlbumAdapter;
import app.util.AppUtils;
import app.util.MediaUtils;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AlbumGridFragment extends EventBusFragment implements AlbumAdapter.AlbumClickListener {

    public static final int initialSort = 0;
    public RecyclerView recyclerView;
    public AlbumAdapter adapter;
    public ProgressBar progressBar;
    public TextView emptyText;
    public SwipeRefreshLayout swipeRefresh;
    /**
     * Holds the adapter positions checked in action mode. The same list object is passed to the
     * adapter in onCreate, and this class only ever adds to, removes from or clears it, never
     * replacing it.
     */
    public ArrayList<Integer> selectedIds = null;
    public ActionMode actionMode;
    /**
     * The most recent loader; startLoad overwrites it and cancelLoader nulls it only while it is
     * still pending or running.
     */
    public AlbumLoader loadTask;

    /**
     * Cancels an unfinished loader with interruption and drops the reference; a task that already
     * finished is left in place.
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
        // A retained instance skips onCreate on configuration changes, so the adapter, its
        // listener and selectedIds survive rotation and only the views are rebuilt.
        setRetainInstance(true);
        setHasOptionsMenu(true);
        selectedIds = new ArrayList<>();
        // The adapter starts without a cursor; AlbumLoader.onPostExecute supplies one through
        // swapCursor.
        adapter = new AlbumAdapter(getLifecycleActivity(), null, selectedIds);
        adapter.listener = this;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.frg_album, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each sort choice stores a column name through MediaUtils and then reloads so the new
        // order shows at once; unknown items return false, leaving them to other handlers.
        switch (item.getItemId()) {
            case R.id.action_defaulto:
                MediaUtils.setAlbumSortOrder(getLifecycleActivity(), "album_key");
                break;
            case R.id.action_album:
                MediaUtils.setAlbumSortOrder(getLifecycleActivity(), "album");
                break;
            case R.id.action_artist:
                MediaUtils.setAlbumSortOrder(getLifecycleActivity(), "artist");
                break;
            case R.id.action_songsn:
                MediaUtils.setAlbumSortOrder(getLifecycleActivity(), "numsongs");
                break;
            default:
                return false;
        }
        startLoad();
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only whether action mode was active is saved; the selection itself lives on in the
        // retained selectedIds.
        if (actionMode != null)
            outState.putBoolean("actnmd", true);
        else
            outState.putBoolean("actnmd", false);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // This class sets registered once a loader has delivered its cursor, so a view rebuilt
        // over an already loaded retained instance does not query again.
        if (!registered) {
            startLoad();
        }
        // restore the action mode that was active before recreation
        if (savedInstanceState != null && savedInstanceState.getBoolean("actnmd", false)) {
            // Restarting with the same callback brings back the same menu, and the positions still
            // in selectedIds stay marked.
            actionMode = ((AppCompatActivity) getLifecycleActivity()).startSupportActionMode(actionModeCallback);
            AppUtils.setActionModeBackground(getLifecycleActivity());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.frgmnt_swipe_recycler, container, false);
        emptyText = (TextView) view.findViewById(R.id.txt_warn);
        recyclerView = (RecyclerView) view.findViewById(R.id.rv);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar2);
        int cols;
        // The grid has 6 columns on a landscape tablet, 4 on a landscape phone, 3 on a portrait
        // tablet and 2 on a portrait phone.
        if (getLifecycleActivity().getResources().getBoolean(R.bool.islandscape)) {
            cols = getLifecycleActivity().getResources().getBoolean(R.bool.isTablet) ? 6 : 4;
        } else {
            cols = getLifecycleActivity().getResources().getBoolean(R.bool.isTablet) ? 3 : 2;
        }
        GridLayoutManager layoutManager = new GridLayoutManager(getLifecycleActivity(), cols);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        ItemClickSupport.getItemClickSupport(recyclerView).onItemClickListener = new ItemClickSupport.OnItemClickListener() {

            @Override
            public void onItemClick(RecyclerView recyclerView, int position, View v) {
                // In action mode a tap only toggles the position and redraws that one row;
                // otherwise the row's key goes to openBucketDetail with 101, and only when the
                // host is a MainActivity.
                if (null != actionMode) {
                    if (selectedIds != null) {
                        toggleSelection(AlbumGridFragment.this, position);
                        ((AlbumAdapter) AlbumGridFragment.this.recyclerView.getAdapter()).notifyItemChanged(position);
                    }
                } else {
                    if (getLifecycleActivity() instanceof MainActivity) {
                        String itemKey = adapter.getItemKey(position);
                        ((MainActivity) getLifecycleActivity()).openBucketDetail(itemKey, 101);
                    }
                }
            }
        };

        ItemClickSupport.getItemClickSupport(recyclerView).onItemLongClickListener = new ItemClickSupport.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(RecyclerView recyclerView, int position, View v) {
                // A long press while a mode is already active does nothing and returns false, so a
                // second mode is never started.
                if (null != actionMode) {
                    return false;
                }
                // actionMode is set before the toggle, so later taps take the selection branch and
                // the long-pressed item becomes the first selection.
                actionMode = ((AppCompatActivity) getLifecycleActivity()).startSupportActionMode(actionModeCallback);
                if (selectedIds != null) {
                    toggleSelection(AlbumGridFragment.this, position);
                    ((AlbumAdapter) AlbumGridFragment.this.recyclerView.getAdapter()).notifyItemChanged(position);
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
        // The root view takes focus so its key listener gets key events; a Back key-down is
        // reported as handled only while action mode is active, and all other keys fall through.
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

    /**
     * Cancelling the previous task keeps its onPostExecute from running, so only the newest
     * query's cursor reaches the adapter.
     */
    public final void startLoad() {
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            // cancel previous loading task
            loadTask.cancel(true);
        }
        loadTask = new AlbumLoader();
        loadTask.execute();
    }

    /**
     * Positions are boxed Integers, so removal goes by value. Toggling 5 in [5] removes the value
     * 5 and leaves []; remove(5) with an int would instead try to remove index 5 and throw.
     */
    public static void toggleSelection(AlbumGridFragment fragment, int pos) {
        if (fragment.selectedIds.contains(pos))
            fragment.selectedIds.remove(Integer.valueOf(pos));
        else fragment.selectedIds.add(pos);
    }

    @Override
    public void onDestroy() {
        // onDestroy runs only when the retained fragment is finally removed, so the loader is
        // cancelled here as well as in onDestroyView.
        cancelLoader();
        if (adapter.cursor != null)
            adapter.cursor.close();
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // onDestroyView runs on every view teardown, including rotation, so no loader outlives the
        // views that its onPostExecute updates.
        cancelLoader();
        super.onDestroyView();
    }

    /**
     * Shared by the long-press handler and by the restore in onViewCreated, so both modes show the
     * same menu and cleanup.
     */
    public final ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode am, Menu menu) {
            MenuInflater inflater = am.getMenuInflater();
            inflater.inflate(R.menu.frg_action_mod, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode am, Menu menu) {
            // Returning false tells the framework that the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(final ActionMode am, MenuItem item) {
            try {
                Cursor cursor = adapter.cursor;
                if (cursor != null) {
                    // Selected positions are read from the adapter's cursor as keys, the keys are
                    // resolved to song ids, and those ids go to handleSongAction with the clicked
                    // item id. The mode is finished only from its completion callback; an
                    // exception is printed and swallowed, and the mode stays open.
                    String[] keys = MediaUtils.readStringsAt(cursor, selectedIds, 101);
                    long[] ids = MediaUtils.getSongIdsFor(getContext(), keys, 101);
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
            // Clearing actionMode returns taps to navigation; the whole list is redrawn because
            // any row may have been marked.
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
        // An event is dropped unless AppUtils.isTaskFinished accepts the current loadTask.
        if (!AppUtils.isTaskFinished(loadTask))
            return;
        // "thmclr" is accepted but triggers nothing, "filedel" reloads, and any other string is
        // ignored.
        switch (event) {
            case "thmclr":
                break;
            case "filedel":
                startLoad();
                break;
        }
    }

    /**
     * A raw AsyncTask whose Object result is the cursor from MediaUtils.queryCategory for 101,
     * cast back to Cursor when it is delivered on the main thread.
     */
    public class AlbumLoader extends AsyncTask {

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public Object doInBackground(Object... objects) {
            return MediaUtils.queryCategory(getContext(), 101);
        }

        @Override
        public void onPostExecute(Object result) {
            super.onPostExecute(result);
            // The progress bar is hidden before the cancellation check, so it never stays visible
            // after a load ends.
            if (null != progressBar) {
                progressBar.setVisibility(View.INVISIBLE);
            }
            if (isCancelled())
                return;
            if (null != swipeRefresh) {
                swipeRefresh.setRefreshing(false);
            }
            // Only a null result shows the empty text; a cursor with no rows keeps it hidden.
            emptyText.setVisibility(result == null ? View.VISIBLE : View.GONE);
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
