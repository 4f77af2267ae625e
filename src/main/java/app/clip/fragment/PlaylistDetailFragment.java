/*
 * Shows the videos of one playlist, chosen by the "playlistId" argument, in a RecyclerView backed
 * by VideoDetailsAdapter. DetailLoadTask reads that playlist's entries on a background thread,
 * deletes entries whose file no longer exists and sorts them by position. Back on the main thread
 * it hands the list to the adapter and caches duration and size from MediaStore. A long press
 * starts an ActionMode in which taps toggle selection and menu items remove or act on the selected
 * videos. Removal posts "vidplayslschnged", and onMessageEvent answers that by reloading; loaded,
 * loadTask and actionMode are shared between lifecycle callbacks, listeners and the task.
 */
package app.clip.fragment;

import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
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
import com.mp.videoplayer.video.objct.MediaWrapper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.filebrowser.EventBusFragment;
import app.ui.common.ItemClickSupport;
import app.playlist.ui.VideoDetailsAdapter;
import app.playlist.dao.VideoPlaylistDao;
import app.data.playlist.VideoPlaylistDetailEntity;
import app.clip.model.ClipInfo;
import app.media.thumb.ThumbnailManager;
import app.video.library.VideoFileUtils;
import app.util.AppUtils;
import app.player.core.helper.drag.DragStartListener;
import app.player.core.helper.drag.ItemTouchCallback;

public class PlaylistDetailFragment extends EventBusFragment implements DragStartListener {

    /**
     * Read from the arguments in onCreate and 0 when absent; the load task queries details for
     * this single id.
     */
    public long playlistId;

    /**
     * The latest load started by loadItems; cancelLoad nulls it only while it is unfinished.
     */
    public DetailLoadTask  loadTask;
    /**
     * Set on the first delivered result; onViewCreated skips reloading while it is true, so a
     * retained instance keeps its list across view recreation.
     */
    public boolean         loaded;
    public TextView        emptyView;
    /**
     * Created once in onCreate; it holds the videos, the selection, the metadata cache and the
     * context that the task and the listeners use.
     */
    public VideoDetailsAdapter adapter;


    /**
     * Flag for item ActionMode.
     */
    public ActionMode actionMode;



    /**
     * Loads, prunes and sorts the playlist entries in doInBackground, then publishes them and
     * caches their metadata in onPostExecute.
     */
    public class DetailLoadTask extends AsyncTask<Void,Void,ArrayList<VideoPlaylistDetailEntity>> {

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public ArrayList<VideoPlaylistDetailEntity> doInBackground(Void... voids) {
            // The cast expects the DAO to return an ArrayList; the list must be mutable because
            // the loop below removes from it.
            ArrayList<VideoPlaylistDetailEntity> videos = (ArrayList<VideoPlaylistDetailEntity>) AppDatabase.getDatabase(getContext())
                    .getVideoPlaylistDao().getDetailsByPlaylistIds(new long[]{playlistId});


            // An explicit iterator lets entries be removed during the walk without a
            // ConcurrentModificationException.
            Iterator<VideoPlaylistDetailEntity> iter = videos.iterator();

            while (iter.hasNext()) {
                VideoPlaylistDetailEntity video = iter.next();

                // An entry whose file is gone from disk is deleted from the database and dropped
                // from the result, so it never reaches the adapter.
                if (!new File(video.videoPath)
                        .exists()) {

                    AppDatabase.getDatabase(getContext()).getVideoPlaylistDao()
                            .deleteDetails(video);

                    iter.remove();
                }
            }

            // Ascending by position: entries at positions 3, 1, 2 come out as 1, 2, 3.
            Collections.sort(videos, new MediaItemComparator(this));
            return videos;
        }

        @Override
        public void onPostExecute(ArrayList<VideoPlaylistDetailEntity> items) {

            super.onPostExecute(items);
            // Results of a cancelled load are dropped so they cannot overwrite a newer one.
            if (!isCancelled()) {
                if (adapter != null) {
                    if (items != null) {
                        // An empty list, for example size 0, shows the warning text; any other
                        // size hides it.
                        emptyView.setVisibility(items.size() < 1 ? View.VISIBLE : View.GONE);
                    }
                    loaded = true;
                }
                VideoDetailsAdapter detailsAdapter = adapter;
                // The adapter takes the list as is, including null.
                detailsAdapter.videos = items;
                if (items != null) {
                    // Cache duration and resolution of the videos from MediaStore
                    try {
                        ArrayList<String> paths = new ArrayList<>();
                        for (VideoPlaylistDetailEntity entity : items) {
                            paths.add(entity.videoPath);
                        }
                        if (paths.size() >= 1) {
                            int size = paths.size();
                            String[] selectionArgs = new String[size];
                            paths.toArray(selectionArgs);
                            // One placeholder per path: for three paths the selection is "_data IN
                            // (?,?,?)", with the paths bound as arguments rather than joined into
                            // the SQL.
                            String selection = "_data IN (" + TextUtils.join(",", Collections.nCopies(size, "?")) + ")";
                            Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                            String[] projection = {"_data", "duration", "width", "height"};
                            // Uses the adapter's context, which onCreateView sets to the activity.
                            Cursor cursor = detailsAdapter.context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
                            if (cursor != null) {
                                if (cursor.moveToFirst()) {
                                    int count = cursor.getCount();
                                    for (int i = 0; i < count; i++) {
                                        // The cache is keyed by String.hashCode of the path, so
                                        // readers must look it up with the same hash.
                                        int pathHash = cursor.getString(cursor.getColumnIndex("_data")).hashCode();
                                        String duration = cursor.getString(cursor.getColumnIndex("duration"));
                                        String height = cursor.getString(cursor.getColumnIndex("height"));
                                        String width = cursor.getString(cursor.getColumnIndex("width"));
                                        Map<Integer, ClipInfo> metadataCache = detailsAdapter.metadataCache;
                                        // Rows missing any of duration, height or width are not
                                        // cached.
                                        if (metadataCache != null && duration != null && height != null && width != null) {
                                            metadataCache.put(pathHash, new ClipInfo(duration, width, height));
                                        }
                                        cursor.moveToNext();
                                    }
                                }
                                cursor.close();
                            }
                        }
                    } catch (Exception e) {
                        // A failure while caching metadata is only printed; the list is still
                        // shown by the notify below.
                        e.printStackTrace();
                    }
                }
                // Redraws the whole list, whether or not the metadata step succeeded.
                detailsAdapter.notifyDataSetChanged();
            }
        }
    }



    public PlaylistDetailFragment() {}

    /**
     * Cancel the load task of media items if it's running.
     */
    public final void cancelLoad() {
        // A finished task is left in place; only a running or pending one is cancelled and
        // cleared.
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    public final void loadItems() {
        // Cancels an older unfinished load so that only the newest task delivers a result.
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadTask.cancel(true);
        }

        // A new task each time, because an AsyncTask instance can run only once.
        loadTask = new DetailLoadTask();
        // The thread pool lets this load run alongside other tasks instead of queuing on the
        // serial default executor.
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the adapter, loaded and loadTask across configuration
        // changes.
        setRetainInstance(true);
        setHasOptionsMenu(true);
        if (getArguments() != null) {
            playlistId = getArguments().getLong("playlistId", 0);
        }

        PreferenceManager.getDefaultSharedPreferences(getContext());
        // Built before any view exists; its context is set again in onCreateView.
        adapter = new VideoDetailsAdapter(getActivity(),this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.video_folder, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.frgmnt_album,container, false);
        RecyclerView rv = v.findViewById(R.id.rv);
        rv.setLayoutManager(new LinearLayoutManager(getActivity()));
        // In action mode a tap toggles selection; otherwise, only when hosted by MainActivity, it
        // plays all paths in list order starting at the tapped index.
        ItemClickSupport.getItemClickSupport(rv).onItemClickListener = new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView recyclerView, int position, View v) {
                if (adapter == null) return;
                if(actionMode != null){
                    adapter.toggleSelection(position);
                } else if (getActivity() instanceof MainActivity) {
                    try {
                        ArrayList<String> paths = new ArrayList<>();
                        for (VideoPlaylistDetailEntity entity : adapter.videos) {
                            paths.add(entity.videoPath);
                        }

                        // Passes every path of the list together with the tapped position.
                        VideoFileUtils.playVideos(getContext(), paths, position, true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };

        ItemClickSupport.getItemClickSupport(rv).onItemLongClickListener = new ItemClickSupport.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(RecyclerView recyclerView, int position, View v) {
                // Returns false while action mode is already open, leaving the long press
                // unhandled.
                if(actionMode != null){
                    return false;
                }
                // The mode is started before the toggle so that the pressed row becomes the first
                // selected item.
                actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(actionCallback);

                if(adapter != null) {
                    adapter.toggleSelection(position);
                }
                AppUtils.setActionModeBackground(getActivity());
                return true;
            }
        };
        emptyView = (TextView)v.findViewById(R.id.txt_warn);

        // The task's MediaStore query reads its content resolver from this context.
        adapter.context = getActivity();
        rv.setAdapter(adapter);
        ItemTouchCallback callback = new ItemTouchCallback(adapter);
        // Stored in a field because onStartDrag uses it to start drags that the adapter requests.
        touchHelper = new ItemTouchHelper(callback);
        touchHelper.attachToRecyclerView(rv);

        v.setFocusableInTouchMode(true);
        // The root view takes focus so that its key listener receives Back presses.
        v.requestFocus();
        v.setOnKeyListener( new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                if( keyCode == KeyEvent.KEYCODE_BACK
                        && event.getAction() == KeyEvent.ACTION_DOWN )
                {
                    // Back key-down is consumed here while action mode is open; in every other
                    // case the event passes on.
                    if(actionMode != null){
                        return true;
                    }
                }
                return false;
            }
        } );
        return v;
    }

    @Override
    public void onDestroy() {
        if (adapter != null) {
            // Pending thumbnail work is cancelled through the shared ThumbnailManager before the
            // load is stopped.
            ThumbnailManager.getInstance().cancelAll();
        }
        cancelLoad();
        super.onDestroy();

    }

    @Override
    public void onDestroyView() {
        if (adapter != null) {
            ThumbnailManager.getInstance().cancelAll();
        }
        // Stop the load task
        cancelLoad();

        super.onDestroyView();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(String signal)
    {
        // Null signals are ignored.
        if (signal == null) return;

        // During a running load, only signals that change the list are handled; loadItems
        // replaces that load, which may already have read older data.
        if (!AppUtils.isTaskFinished(loadTask) && !signal.equals("filedel") && !signal.equals("vidplayslschnged")) {
            return;
        }

        // Both list-changing signals trigger a full reload; "thmclr" is accepted and does nothing.
        if (signal.equals("filedel") || signal.equals("vidplayslschnged")) {
            loadItems();
        } else if (signal.equals("thmclr")) {

        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Records whether action mode was open so onViewCreated can reopen it after recreation.
        outState.putBoolean("actnmd", actionMode != null);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Load the list
        if (!loaded) {
            // Loads only while no result has been delivered yet.
            loadItems();
        }

        // Reopens action mode when the saved state says it was open.
        if(savedInstanceState != null && savedInstanceState.getBoolean("actnmd", false)) {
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
            mode.getMenuInflater().inflate(R.menu.action_mod_v_playlist_details, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework that the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            if (item.getItemId() == R.id.action_remove) {
                VideoPlaylistDao dao = AppDatabase.getDatabase(getContext()).getVideoPlaylistDao();
                // Selected entries, or none if they can't be collected
                VideoPlaylistDetailEntity[] selectedVideos = new VideoPlaylistDetailEntity[0];
                try {
                    if (adapter.videos != null) {
                        SparseBooleanArray selected = adapter.selectedItems;
                        if (selected != null) {
                            // Sized to the selection count; entry i of the sparse array gives the
                            // adapter position keyAt(i).
                            VideoPlaylistDetailEntity[] videos = new VideoPlaylistDetailEntity[selected.size()];
                            for (int i = 0; i < adapter.selectedItems.size(); i++) {
                                int position = adapter.selectedItems.keyAt(i);
                                videos[i] = adapter.videos.get(position);
                            }
                            selectedVideos = videos;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // With nothing collected, the array stays empty and no entries are deleted.
                dao.deleteDetails(selectedVideos);

                // Triggers the reload in onMessageEvent; PlaylistFragment also reloads on this
                // signal.
                EventBus.getDefault().post("vidplayslschnged");
            } else {
                ArrayList<MediaWrapper> mediaWrappers = new ArrayList<>();
                try {
                    if (adapter.videos != null && adapter.selectedItems != null) {
                        for (int i = 0; i < adapter.selectedItems.size(); i++) {
                            int position = adapter.selectedItems.keyAt(i);
                            // Each selected entry is wrapped by its file path for the shared menu
                            // handler.
                            mediaWrappers.add(new MediaWrapper(adapter.videos.get(position).videoPath));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // handleMenuAction receives the menu item id and finishes the mode through onDone.
                VideoFileUtils.handleMenuAction(getContext(), mediaWrappers, item.getItemId(), new VideoFileUtils.ActionCallback() {
                    @Override
                    public void onDone() {
                        if (mode != null) {
                            mode.finish();
                        }
                    }
                });
            }


            // The mode is finished right away after any item, so onDone may run when it has
            // already ended.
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
                    // Each selected row is notified before the selection is cleared; clearing
                    // first would lose the positions to redraw.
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
        // The adapter was given this fragment as its DragStartListener, and touchHelper is set in
        // onCreateView.
        touchHelper.startDrag(viewHolder);
    }

}
