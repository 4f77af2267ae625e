/*
 * Shows a swipe-to-refresh list of videos filled by a background RecentLoadTask. A tap plays the
 * list starting at the tapped row, and a long press starts a multi-select action mode whose
 * actions go to VideoFileUtils.handleMenuAction. reloadList is the single load entry: it runs on
 * first view creation, on swipe refresh and on "filedel"/"fileren" EventBus messages, and it
 * replaces any running task. The instance is retained, so the adapter and the inherited registered
 * flag survive view rebuilds and the loaded items are reused instead of loaded again.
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
import android.widget.TextView;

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

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DetailFragment extends EventBusFragment {

    /**
     * Row last tapped for playback; -1 means none and makes onResume skip the rebind.
     */
    public int selectedPosition = -1;
    /**
     * Only the most recently started task can deliver results, because a replaced or stopped task
     * is cancelled and a cancelled AsyncTask never reaches onPostExecute.
     */
    public RecentLoadTask loadTask;
    /**
     * Picks the loader: true, the start value, uses loadRecentVideos and false uses
     * scanDeviceVideos; a swipe refresh sets it to false and nothing in this class sets it back,
     * so later reloads in this instance use scanDeviceVideos.
     */
    public boolean fullScan = true;
    public RecyclerView recyclerView;
    public TextView emptyText;
    public VideoSelectionAdapter adapter;

    public SwipeRefreshLayout swipeRefresh;
    public ActionMode actionMode;
    /**
     * Shared by the long-press handler and the restore path in onViewCreated; ending the mode by
     * any route clears both the actionMode field and the adapter's selection.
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

    public final void reloadList() {
        // cancel(true) allows the old task's thread to be interrupted, and its late result is
        // dropped because a cancelled task skips onPostExecute.
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadTask.cancel(true);
        }
        loadTask = new RecentLoadTask();
        // The thread-pool executor lets the new task start at once instead of queuing behind the
        // cancelled one on AsyncTask's default serial executor.
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps adapter, loadTask and registered across configuration
        // changes; only the views are rebuilt in onCreateView.
        setRetainInstance(true);
        setHasOptionsMenu(true);
        // The adapter is created once here rather than with the view, so a rebuilt RecyclerView is
        // handed the items already loaded.
        adapter = new VideoSelectionAdapter(getContext(), null);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.video_recent, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.frgmnt_swipe_recycler, container, false);
        recyclerView = rootView.findViewById(R.id.rv);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        ItemClickSupport.getItemClickSupport(recyclerView).onItemClickListener = new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView recyclerView, int position, View v) {
                if (adapter != null) {
                    // In action mode a tap only toggles the row; otherwise the paths of all loaded
                    // items go to playback with the tapped index, e.g. position 3 in a 10-item
                    // list starts from the fourth path.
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

        emptyText = (TextView) rootView.findViewById(R.id.txt_warn);
        adapter.context = getActivity();
        recyclerView.setAdapter(adapter);

        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swiperefresh);

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                fullScan = false;
                reloadList();
            }

        });

        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Consumes only the back key's down event, and only while action mode is active;
                // every other key event is left for normal handling.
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
     * Also called from onDestroyView, so a load still running when the view goes away is cancelled
     * even though the retained fragment lives on; only an unfinished task is cancelled and
     * dropped.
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
            // Only "filedel" and "fileren" trigger a reload; any other string is ignored.
            switch (message) {

                case "filedel":
                case "fileren":
                    reloadList();
                    break;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {

            case R.id.action_showHiden:
                boolean checked = VideoFileUtils.isShowHiddenEnabled(getContext());
                VideoFileUtils.setShowHidden(getContext(), !checked);

                item.setChecked(!checked);
                // Posting "filedel" drives the reload path in subscribers such as this fragment's
                // onMessageEvent, so the list is fetched again with the new show-hidden setting.
                EventBus.getDefault().post("filedel");
                break;

        }
        // Returns false for every item, including the one handled above.
        return false;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        try {
            // findItem returns null when the menu lacks this item; the resulting exception is
            // caught and printed, so menu preparation continues.
            MenuItem menuItem = menu.findItem(R.id.action_showHiden);
            menuItem.setChecked(VideoFileUtils.isShowHiddenEnabled(getContext()));
        } catch (Exception e) {
            e.printStackTrace();
        }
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

        // Only whether action mode was active is saved, not which rows were selected;
        // onViewCreated reads the same "actnmd" key to start the mode again.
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
            reloadList();
        }
        if (savedInstanceState != null) {
            if (savedInstanceState.getBoolean("actnmd", false)) {

                actionMode = ((AppCompatActivity)getActivity()).startSupportActionMode(actionModeCallback);
                AppUtils.setActionModeBackground(getActivity());
            }
        }

    }

    /**
     * Loads on a pool thread and hands the list to the adapter on the main thread; any exception
     * from the loader becomes a null result.
     */
    public class RecentLoadTask extends AsyncTask<Void, Void, ArrayList<MediaWrapper>> {

        @Override
        protected ArrayList<MediaWrapper> doInBackground(Void... unused) {
            if (isCancelled()) {
                return null;
            }
            try {
                // fullScan is read when the task runs, not when it is created.
                return fullScan ? VideoFileUtils.loadRecentVideos(this, getContext()) : VideoFileUtils.scanDeviceVideos(this, getContext());

            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(ArrayList<MediaWrapper> result) {
            super.onPostExecute(result);
            if (!isCancelled()) {

                // While RecyclerView is computing a layout the adapter update is skipped, yet
                // registered is still set, so that result is only replaced by a later reload.
                if (recyclerView != null && !recyclerView.isComputingLayout() && adapter != null) {
                    adapter.setItems(result);
                }
                registered = true;
                if (swipeRefresh != null) {
                    swipeRefresh.setRefreshing(false);
                }
                // A null result leaves the empty text as it was; an empty list shows it and one or
                // more items hide it, e.g. 5 videos hide it.
                if (result != null) {
                    emptyText.setVisibility(result.size() >= 1 ? View.GONE : View.VISIBLE);
                }

            }
        }

    }
}
