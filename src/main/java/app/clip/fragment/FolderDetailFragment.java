/*
 * Shows the videos of one folder, whose path comes from the "folpath" argument, in a
 * swipe-to-refresh list with tap-to-play and a long-press multi-select action mode handled by
 * VideoFileUtils.handleMenuAction. Every load goes through reloadList, which cancels the previous
 * FolderLoadTask and starts a new one for folderPath. It runs on first view creation, on swipe
 * refresh, after each sort option and on "filedel"/"fileren" EventBus messages. The task first
 * shows a quick query result through publishProgress, then rescans and may replace it. The
 * instance is retained, so adapter, loadTask and the inherited registered flag outlive view
 * rebuilds.
 */
package app.clip.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.mp.videoplayer.R;
import com.mp.videoplayer.video.objct.MediaWrapper;

import app.filebrowser.EventBusFragment;
import app.playlist.ui.VideoSelectionAdapter;

import app.ui.common.ItemClickSupport;
import app.util.AppUtils;
import app.video.library.VideoFileUtils;

import java.util.ArrayList;
import java.util.Objects;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FolderDetailFragment extends EventBusFragment {

    /**
     * Passed as the flag argument of every setRecyclerList call made by the load task.
     */
    public static final int INITIAL_FLAG;

    static {
        INITIAL_FLAG = 0;
    }

    /**
     * Row last tapped for playback; -1 means none and makes onResume skip the rebind.
     */
    public int selectedPosition = -1;

    public FolderLoadTask loadTask;

    public RecyclerView recyclerView;

    public VideoSelectionAdapter adapter;

    public SwipeRefreshLayout swipeRefresh;

    /**
     * Set from the arguments in onCreateView; the refresh, sort and message handlers and
     * onViewCreated all reload with it, so it has to be set before any of them runs.
     */
    public String folderPath;
    public ActionMode actionMode;

    /**
     * Ending the mode by any route clears both the actionMode field and the adapter's selection.
     */
    public final ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
            // The selection is read before the mode is finished, because onDestroyActionMode
            // clears it in the adapter.
            final ArrayList<MediaWrapper> tracks = adapter.getSelectedItems();

            VideoFileUtils.handleMenuAction(getContext(), tracks, item.getItemId(), new VideoFileUtils.ActionCallback() {
                @Override
                public void onDone() {
                    if (mode != null) {
                        mode.finish();
                    }
                }
            });

            if (mode != null) {
                mode.finish();
            }
            return true;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.action_mod_v_list, menu);
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            actionMode = null;
            if (adapter != null) {
                adapter.clearSelection();
            }
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu needs no update on each prepare pass.
            return false;
        }
    };

    public final void reloadList(String path) {
        // Cancelling keeps the old task's late results out of the list: a cancelled task skips
        // onPostExecute, and onProgressUpdate checks isCancelled itself.
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadTask.cancel(true);
        }
        loadTask = new FolderLoadTask();
        // The path is the only task parameter and is read back as foldersPath[0]; the pool
        // executor lets the new task start without waiting behind the cancelled one.
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, path);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        setHasOptionsMenu(true);
        // Created once per retained instance, so rebuilt views reuse the items already loaded.
        adapter = new VideoSelectionAdapter(getContext(), null);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.video_list, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.frgmnt_swipe_recycler, container, false);
        recyclerView = rootView.findViewById(R.id.rv);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        ItemClickSupport.getItemClickSupport(recyclerView).onItemClickListener = new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView recyclerView, int position, View v) {
                if (adapter != null) {
                    // In action mode a tap only toggles the row; otherwise the paths of all loaded
                    // items go to playback with the tapped index, e.g. position 0 starts from the
                    // first path.
                    if (actionMode != null) {
                        adapter.toggleSelection(position);
                    } else {
                        VideoFileUtils.playVideos(getContext(), VideoFileUtils.extractPaths(adapter.items), position, true);

                        selectedPosition = position;
                    }
                }
            }
        };

        ItemClickSupport.getItemClickSupport(recyclerView).onItemLongClickListener = new ItemClickSupport.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(RecyclerView recyclerView, int position, View v) {

                // Returning false while a mode is active leaves the long press unhandled, so no
                // second mode starts and the row is not toggled.
                if (actionMode != null) {
                    return false;
                }
                actionMode = ((AppCompatActivity)getActivity()).startSupportActionMode(actionModeCallback);

                if (adapter != null) {
                    adapter.toggleSelection(position);
                }

                AppUtils.setActionModeBackground(getActivity());

                return true;
            }
        };

        swipeRefresh = rootView.findViewById(R.id.swiperefresh);

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadList(folderPath);
            }

        });
        adapter.context = getActivity();
        recyclerView.setAdapter(adapter);
        // Read before onCreateView returns, so the first reloadList in onViewCreated already has
        // the path; a fragment with no arguments bundle throws here.
        folderPath = getArguments().getString("folpath");
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Consumes only the back key's down event, and only while action mode is active.
                return (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) && (actionMode != null);
            }
        });
        return rootView;
    }

    @Override
    public void onDestroy() {
        stopLoading();

        super.onDestroy();
    }

    /**
     * Called from both onDestroyView and onDestroy, so a running load stops once the view goes
     * away although the retained fragment lives on.
     */
    public final void stopLoading() {
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadTask.cancel(true);
            loadTask = null;
        }

        if (adapter != null) {
            adapter.clearCache();
        }
    }

    @Override
    public void onDestroyView() {
        stopLoading();
        super.onDestroyView();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(String message) {
        if (message != null) {
            // Messages arriving while a load is still running are ignored rather than starting a
            // second reload.
            if (!AppUtils.isTaskFinished(loadTask)) {
                return;
            }
            switch (message) {

                case "filedel":
                case "fileren":
                    reloadList(folderPath);
                    break;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_name:
                // Each sort item passes its own code to util2 AppUtils.cycleSortOrder with the same
                // second value, then reloads the folder so the list is fetched again after the
                // setting changes; returning true marks the item handled.
                app.util2.AppUtils.cycleSortOrder(getActivity(), 106, 5);
                reloadList(folderPath);
                return true;
            case R.id.action_location:
                app.util2.AppUtils.cycleSortOrder(getActivity(), 112, 5);
                reloadList(folderPath);
                return true;
            case R.id.action_date:
                app.util2.AppUtils.cycleSortOrder(getActivity(), 108, 5);
                reloadList(folderPath);
                return true;
            case R.id.action_size:
                app.util2.AppUtils.cycleSortOrder(getActivity(), 110, 5);
                reloadList(folderPath);
                return true;

        }
        // Items not listed above fall through as unhandled.
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Rebinds the row last tapped for playback when the fragment resumes, so that row is
        // redrawn from the adapter's current data.
        if (adapter != null && selectedPosition >= 0) {
            adapter.notifyItemChanged(selectedPosition);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        // Only whether action mode was active is saved; onViewCreated reads the same "actnmd" key
        // to start the mode again.
        boolean a = actionMode != null;
        outState.putBoolean("actnmd", a);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // registered is set by a completed load, so a view recreated over the retained instance
        // skips the load; while it is false a load starts.
        if (!registered) {
            reloadList(folderPath);
        }

        if (savedInstanceState != null) {
            if (savedInstanceState.getBoolean("actnmd", false)) {
                actionMode = ((AppCompatActivity)getActivity()).startSupportActionMode(actionModeCallback);
                AppUtils.setActionModeBackground(getActivity());
            }
        }

    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    /**
     * Loads in two passes on a pool thread: a quick query published as progress, then a scan whose
     * list replaces it only when needed; needUpdate carries that decision from doInBackground to
     * onPostExecute.
     */
    public class FolderLoadTask extends AsyncTask<String, ArrayList<MediaWrapper>, ArrayList<MediaWrapper>> {

        public boolean needUpdate = true;

        @Override
        protected ArrayList<MediaWrapper> doInBackground(String... foldersPath) {
            if (isCancelled()) {
                return null;
            }

            // Show the quick query result first, then rescan; skip the final update if the count did not change.
            int size = 0;
            try {
                ArrayList<MediaWrapper> list = VideoFileUtils.queryVideosInPaths(this, getContext(), new String[]{foldersPath[0]}, 5, false);
                if (list != null) {
                    publishProgress(list);
                    size = list.size();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // If the task is cancelled between passes the scan is skipped and null is returned,
            // which onPostExecute ignores because the task is cancelled.
            if (!isCancelled()) {
                try {
                    ArrayList<MediaWrapper> list = VideoFileUtils.scanPaths(this, getContext(), new String[]{ foldersPath[0]}, 5, false);

                    // size stays 0 when the query returned null or threw. E.g. query 12, scan 12:
                    // needUpdate becomes false and the quick list stays; scan 14: that list is
                    // returned and shown; a null scan result is returned too, and the adapter
                    // receives null.
                    if (list == null || size != list.size()) {
                        return list;
                    } else {
                        needUpdate = false;
                    }

                } catch (Exception e) {
                    // After a scan exception needUpdate is cleared, so onPostExecute keeps the
                    // list already shown.
                    e.printStackTrace();
                    needUpdate = false;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(ArrayList<MediaWrapper> result) {
            super.onPostExecute(result);
            if (!isCancelled()) {

                if (swipeRefresh != null) {
                    swipeRefresh.setRefreshing(false);
                }

                // When needUpdate is false the quick-query list already shown is kept as is.
                if (needUpdate) {
                    setRecyclerList(result, INITIAL_FLAG);
                }
                needUpdate = true;
                registered = true;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Each run starts with needUpdate true and the spinner on; the first progress update
            // or onPostExecute, whichever comes first, turns it off.
            needUpdate = true;
            if (swipeRefresh != null) {
                swipeRefresh.setRefreshing(true);
            }

        }

        @Override
        protected void onProgressUpdate(ArrayList<MediaWrapper>[] values) {
            super.onProgressUpdate(values);

            if (!isCancelled()) {

                try {

                    // values[0] is the only list ever published, the quick-query result.
                    setRecyclerList(values[0], INITIAL_FLAG);

                    if (swipeRefresh != null) {
                        swipeRefresh.setRefreshing(false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

        }

    }

    /**
     * Swaps the adapter's items only when both view and adapter exist; exceptions from setItems
     * are printed and swallowed, so they never reach the task callbacks that call it.
     */
    private void setRecyclerList(ArrayList<MediaWrapper> result, int flag) {
        try {
            if (recyclerView != null && adapter != null) {
                adapter.setItems(result);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
