/*
 * Shows the videos of one folder, whose path arrives in the folpath argument, and lets the user
 * play, sort and act on them. LoadFilesTask loads the folder's MediaWrapper list in the
 * background. On the main thread it then fills the adapter and looks up each file's duration,
 * width and height in MediaStore, storing them in adapter.clipInfoMap. A tap plays the whole list
 * starting from the tapped item, while a long press starts a contextual action mode whose selected
 * items go to VideoFileUtils.handleMenuAction. Every load begins through startLoad, which first
 * cancels any unfinished one.
 */
package app.clip.fragment;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mp.videoplayer.R;
import com.mp.videoplayer.video.objct.MediaWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.clip.model.ClipInfo;
import app.filebrowser.EventBusFragment;
import app.media.thumb.ThumbnailManager;
import app.playlist.ui.LockedFileAdapter;
import app.ui.common.ItemClickSupport;
import app.util.AppUtils;
import app.video.library.VideoFileUtils;

/**
 * A simple {@link Fragment} subclass.
 */
public class LockedListFragment extends EventBusFragment {


    /**
     * The load currently running or last run; startLoad replaces it, and cancelLoad clears it
     * while it is unfinished.
     */
    public LoadFilesTask loadTask;
    /**
     * Set from the folpath argument in onCreateView, which runs before onViewCreated, so the first
     * startLoad already has the path.
     */
    public String folderPath;

    public LockedFileAdapter adapter;
    public RecyclerView recyclerView;
    public ActionMode actionMode;
    /**
     * Menu for the multi-select mode; its callbacks turn the adapter's selected positions into
     * media items and clear the selection when the mode ends.
     */
    public final ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.action_mod_v_locked_list, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false reports no menu change, since the items are fixed at creation.
            return false;
        }

        @Override
        public boolean onActionItemClicked(final ActionMode actionMode, MenuItem item) {

            // The keys of selectedItems index adapter.files directly, so the action receives the
            // same MediaWrapper objects the list shows; with no files or no selection the list
            // stays empty.
            final ArrayList<MediaWrapper> mws = new ArrayList<>();
            if(adapter.files!=null && adapter.selectedItems!=null){
                for(int i = 0; i < adapter.selectedItems.size(); i++){
                    int key = adapter.selectedItems.keyAt(i);
                    mws.add(adapter.files.get(key));
                }
            }
            VideoFileUtils.handleMenuAction(getContext(), mws, item.getItemId(), new VideoFileUtils.ActionCallback() {
                @Override
                public void onDone() {
                    if(actionMode != null)
                        actionMode.finish();
                }
            });
            // The mode is closed right after the action is handed off and again from onDone; the
            // null check guards both calls.
            if (actionMode != null)
                actionMode.finish();
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clearing the field first makes taps play videos again.
            actionMode = null;
            if(adapter != null) {
                if (adapter.selectedItems != null) {
                    // Rows are notified before the selection is cleared; they rebind afterwards
                    // and redraw unselected.
                    for (int i = 0; i < adapter.selectedItems.size(); i++) {
                        adapter.notifyItemChanged(adapter.selectedItems.keyAt(i));
                    }
                }
                adapter.selectedItems.clear();
            }
        }
    };

    public LockedListFragment() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        setHasOptionsMenu(true);
        // The adapter starts with no files and is kept by the retained instance, so later views
        // show the same data.
        adapter = new LockedFileAdapter(getContext(), null);
    }

    /**
     * Every caller shown passes folderPath here, and doInBackground hands it to
     * loadVideosFromPaths as a one-element array. Any unfinished load is cancelled first, so only
     * the newest result reaches the adapter.
     */
    public final void startLoad(String sortOrder){
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadTask.cancel(true);
        }
        loadTask = new LoadFilesTask();
        loadTask.execute(sortOrder);
    }
    
    /**
     * Besides cancelling an unfinished load, this asks ThumbnailManager to cancel all its queued
     * work whenever an adapter exists.
     */
    public final void cancelLoad(){
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadTask.cancel(true);
            loadTask = null;
        }
        if(adapter!=null)
            ThumbnailManager.getInstance().cancelAll();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.frgmnt_album, container, false);
        recyclerView = v.findViewById(R.id.rv);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        ItemClickSupport.getItemClickSupport(recyclerView).onItemClickListener = new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView recyclerView, int position, View v) {
                if (adapter != null) {
                    if (actionMode != null) {
                        adapter.toggleSelection(position);
                        return;
                    }

                    //open video player
                    ArrayList<String> paths = VideoFileUtils.extractPaths(adapter.files);

                    // The player receives the paths of every file in the list, so the tapped
                    // position indexes into the whole folder's list rather than a single file.
                    VideoFileUtils.playVideos(getContext(), paths,
                            position, true);

                }
            }
        };

        ItemClickSupport.getItemClickSupport(recyclerView).onItemLongClickListener = new ItemClickSupport.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(RecyclerView recyclerView, int position, View v) {

                if (actionMode != null) {
                    return false;
                }

                // Start the CAB using the ActionMode.Callback defined above
                actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(actionModeCallback);
                // The pressed row becomes the first selected item; storing actionMode just above
                // is what switches later taps to toggling selection.
                if(adapter!=null)
                    adapter.toggleSelection(position);
                AppUtils.setActionModeBackground(getActivity());
                return true;
            }
        };

        adapter.context = getActivity();
        recyclerView.setAdapter(adapter);
        // The folder screen always sets folpath when it opens this fragment; reading it here keeps
        // it ready before onViewCreated starts the load.
        folderPath = getArguments().getString("folpath");

        // Focus lets the key listener receive Back; the Back key-down is consumed while the action
        // mode is active.
        v.setFocusableInTouchMode(true);
        v.requestFocus();
        v.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if( keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN)
                {
                    if(actionMode != null)
                        return true;
                }
                return false;
            }
        });
        return v;
    }

    @Override
    public void onDestroy() {
        // Load and thumbnail work is stopped both when the view goes and when the fragment is
        // destroyed.
        cancelLoad();
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        cancelLoad();
        super.onDestroyView();

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(String evtMessage) {
        if(evtMessage==null)
            return;
        // Ignored while the current load is unfinished; deletion and rename events reload the same
        // folder.
        if(!AppUtils.isTaskFinished(loadTask))
            return;
        if(evtMessage.equals("filedel") || evtMessage.equals("fileren"))
            startLoad(folderPath);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.video_list, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id==R.id.action_name) {
            // Each sort item hands cycleSortOrder its own code, then reloads the folder so the
            // list is rebuilt.
            app.util2.AppUtils.cycleSortOrder(getActivity(), 106, 5);
            startLoad(folderPath);
            return true;

        }else if (id==R.id.action_location) {
            app.util2.AppUtils.cycleSortOrder(getActivity(), 112, 5);
            startLoad(folderPath);
            return true;

        }else if (id==R.id.action_size) {
            app.util2.AppUtils.cycleSortOrder(getActivity(), 110, 5);
            startLoad(folderPath);
            return true;

        }else if (id==R.id.action_date) {
            app.util2.AppUtils.cycleSortOrder(getActivity(), 108, 5);
            startLoad(folderPath);
            return true;

        }
        return false;
    }



    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only whether the mode was active is saved; onViewCreated restarts the mode from this
        // flag.
        boolean md = actionMode!=null;
        outState.putBoolean("actnmd", md);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // LoadFilesTask sets registered once a load finishes uncancelled, so a recreated view of
        // the retained instance reuses the loaded list instead of starting another load.
        if(!registered)
            startLoad(folderPath);
        if(savedInstanceState!=null){
            boolean md = savedInstanceState.getBoolean("actnmd", false);
            if(md){
                actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(actionModeCallback);
                AppUtils.setActionModeBackground(getActivity());
            }
        }
    }

    /**
     * Loads the file entries on a worker thread; the MediaStore lookup and the adapter update run
     * in onPostExecute on the main thread.
     */
    public class LoadFilesTask extends AsyncTask<String, Void, ArrayList<MediaWrapper>>{

        @Override
        protected ArrayList<MediaWrapper> doInBackground(String... sortOrders) {
            ArrayList<MediaWrapper> vids = null;
            // A task cancelled before it starts working returns null without loading; a loading
            // error is caught and also yields null.
            if(!isCancelled()) {
                try {
                    vids = VideoFileUtils.loadVideosFromPaths(getContext(), new String[]{sortOrders[0]});
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return vids;
        }

        @Override
        protected void onPostExecute(ArrayList<MediaWrapper> mediaWrappers) {
            super.onPostExecute(mediaWrappers);
            if(!isCancelled()){
                // The result is applied only when no layout pass is running, because RecyclerView
                // rejects notifyDataSetChanged during layout. Otherwise the result is dropped,
                // while registered is still set.
                if(recyclerView!=null && !recyclerView.isComputingLayout()){
                    if(adapter!=null){
                        // A null result clears the list.
                        adapter.files = mediaWrappers;
                        if(mediaWrappers!=null){
                            try {
                                int size = mediaWrappers.size();
                                String[] filePaths = new String[size];
                                for (int i = 0; i < size; i++) {
                                    filePaths[i] = mediaWrappers.get(i).path;
                                }
                                // With zero files no query is made, since an IN clause needs at
                                // least one placeholder.
                                if(size>=1) {
                                    // There is one ? per path, bound to filePaths, so paths need
                                    // no escaping; e.g. three files give DATA IN (?,?,?).
                                    StringBuilder where = new StringBuilder(MediaStore.Video.VideoColumns.DATA
                                            + " IN ("
                                            + TextUtils.join(",",
                                            Collections.nCopies(size, "?"))
                                            + ")");
                                    Cursor cursor = adapter.context.getContentResolver().
                                            query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                                                    new String[]{MediaStore.Video.Media.DATA, MediaStore.Video.Media.DURATION, MediaStore.Video.Media.WIDTH, MediaStore.Video.Media.HEIGHT},
                                                    where.toString(), filePaths, null);
                                    if (cursor != null) {
                                        if (cursor.moveToFirst()) {

                                            for (int j = 0, rows = cursor.getCount(); j < rows; j++) {
                                                // Each row is keyed by the hashCode of its DATA
                                                // path, the same string the query matched against a
                                                // MediaWrapper path.
                                                int id = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA)).hashCode();
                                                String duration = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DURATION));
                                                String height = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.HEIGHT));
                                                String width = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.WIDTH));
                                                // Rows missing duration, width or height are
                                                // skipped, so those files get no ClipInfo.
                                                if (adapter.clipInfoMap != null && duration != null && height != null && width != null)
                                                    adapter.clipInfoMap.put(id, new ClipInfo(duration, width, height));
                                                cursor.moveToNext();
                                            }
                                        }
                                        cursor.close();
                                    }

                                }
                            }catch (Exception ex){ex.printStackTrace();}
                        }
                        // This still runs when the MediaStore lookup fails, because that failure
                        // is caught above, so the file list still shows.
                        adapter.notifyDataSetChanged();
                    }
                }
                // Marks that a load has completed; onViewCreated checks this flag.
                registered = true;
            }
        }
    }

}
