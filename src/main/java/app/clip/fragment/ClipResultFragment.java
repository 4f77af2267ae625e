/*
 * Shows, in a bottom sheet, the videos found under a path given in the arguments, scanning it on a
 * background AsyncTask and playing the tapped item. newInstance stores the path under
 * "path_value", onCreate reads it back, and onViewCreated starts the first scan unless an earlier
 * one already delivered. startLoad replaces any unfinished task, and cancelLoad stops it and
 * thumbnail work when the view or fragment is destroyed. While attached, the fragment listens on
 * the default EventBus and rescans the same path after file messages.
 */
package app.clip.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mp.videoplayer.R;
import com.mp.videoplayer.video.objct.MediaWrapper;

import app.media.thumb.ThumbnailManager;
import app.playlist.ui.VideoListAdapter;
import app.ui.common.ItemClickSupport;
import app.util.AppUtils;
import app.video.library.VideoFileUtils;

import java.io.File;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Class to represent the result of video clipping operation
 */
public class ClipResultFragment extends BottomSheetFragment {

    //--------------------------------
    // Class Constants
    //--------------------------------

    public static final int DEFAULT_INDEX = 0;

    //--------------------------------
    // Class Data Members
    //--------------------------------

    public LoadTask loadTask;
    /**
     * Created in onCreate, before the list is built, and read by onItemsLoaded, cancelLoad and the
     * item click handler.
     */
    public VideoListAdapter adapter;

    public String path;
    public RecyclerView recyclerView;
    /**
     * Set after the first result arrives, even a null one, so a recreated view does not scan
     * again.
     */
    public boolean loaded;

    //--------------------------------
    // Class Public Methods
    //--------------------------------

    public static ClipResultFragment newInstance(String path) {
        ClipResultFragment rf = new ClipResultFragment();
        Bundle bundle = new Bundle();
        File tempFile = AppUtils.tempAudioFile;
        bundle.putString("path_value", path);
        rf.setArguments(bundle);
        return rf;
    }

    /**
     * Scans one path off the main thread and hands the list to onItemsLoaded on the main thread
     * unless cancelled.
     */
    public class LoadTask extends AsyncTask<String, Object, ArrayList<MediaWrapper>> {

        @Override
        public ArrayList<MediaWrapper> doInBackground(String... params) {
            // Stays null when the task was cancelled before scanning or the scan threw, and
            // onPostExecute then receives that null.
            ArrayList<MediaWrapper> charSequence = null;
            if (!isCancelled())
                try {
                    // Only params[0] is scanned; any further strings passed to execute are
                    // ignored.
                    charSequence = VideoFileUtils.scanPaths(this, getContext(),
                            new String[]{params[0]}, 5, false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            return charSequence;
        }

        @Override
        public void onPostExecute(ArrayList<MediaWrapper> paths) {
            super.onPostExecute(paths);
            try {
                // A cancelled task must not overwrite the list filled by the task that replaced
                // it.
                if (!isCancelled()) {
                    onItemsLoaded(paths);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void onItemsLoaded(ArrayList<MediaWrapper> items) {
        try {
            // Before onCreateView the items are dropped, but loaded is still set below.
            if (recyclerView != null && adapter != null)
                adapter.setItems(items);
        } catch (Exception e) {
            e.printStackTrace();
        }
        loaded = true;
    }

    public final void startLoad(String path) {
        // Starts a fresh task when there is none or the last one has finished.
        if (loadTask == null || loadTask.getStatus() == AsyncTask.Status.FINISHED) {
            loadTask = new LoadTask();
            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, path);
        } else if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadTask.cancel(true);
            loadTask = new LoadTask();
            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, path);
        }
    }

    //--------------------------------
    // Life Cycle Methods
    //--------------------------------

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Registration pairs with unregistering in onDetach, so onMessageEvent is only called
        // while attached.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDetach() {
        EventBus.getDefault().unregister(this);
        super.onDetach();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new VideoListAdapter(getContext(), null);
        File tempFile = AppUtils.tempAudioFile;
        // getArguments() is used without a null check; newInstance always sets the arguments.
        path = getArguments().getString("path_value");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.frgmnt_vidcut_result, container, false);
        // init close button
        view.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        recyclerView = view.findViewById(R.id.recycler_view_ordr);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // Tapping a row plays the whole loaded list, starting at the tapped position.
        ItemClickSupport.getItemClickSupport(recyclerView).onItemClickListener = new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView recyclerView, int position, View v) {

                if (adapter != null) {
                    VideoFileUtils.playVideos(getContext(), VideoFileUtils.extractPaths(adapter.items), position, true);
                }
            }
        };
        recyclerView.setAdapter(adapter);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Skips the scan when an earlier load already delivered, as when the view is rebuilt after
        // onDestroyView.
        if (!loaded)
            startLoad(path);
    }

    public final void cancelLoad() {
        // Only an unfinished task is cancelled and dropped; a finished task's reference is kept.
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadTask.cancel(true);
            loadTask = null;
        }
        // Pending thumbnail work is cancelled through the ThumbnailManager singleton whenever an
        // adapter exists.
        if (adapter != null)
            ThumbnailManager.getInstance().cancelAll();
    }

    @Override
    public void onDestroyView() {
        cancelLoad();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Runs after onDestroyView already called cancelLoad, so usually only the thumbnail cancel
        // repeats here.
        cancelLoad();
        super.onDestroy();
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(String message) {
        // Messages that arrive while a load is still in progress are ignored, not queued.
        if (message == null)
            return;
        else if (!AppUtils.isTaskFinished(loadTask))
            return;
        // Only the "filedel" and "fileren" messages trigger a rescan of the same path.
        if (message.equals("filedel") || message.equals("fileren")) {
            startLoad(path);
        }
    }
}
