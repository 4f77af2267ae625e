/*
 * Shows the locked-folders screen: a list of folders, held as Track entries, with options to open,
 * sort or act on several at once. onCreate prepares the directories, removes empty ones and shows
 * the folder list cached as JSON in preferences. LoadFoldersTask then rescans in the background,
 * replaces the adapter data and rewrites the cache. Every new scan goes through reloadFolders, so
 * only one task runs at a time. The loaded flag and setRetainInstance keep one finished scan
 * across view recreation, and a long press starts a contextual action mode whose active state is
 * saved and restored with the instance state.
 */
package app.clip.fragment;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.mp.videoplayer.R;
import com.mp.videoplayer.activity.MainActivity;
import com.mp.videoplayer.video.objct.MediaWrapper;

import java.io.File;
import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.clip.model.Track;
import app.filebrowser.EventBusFragment;
import app.playlist.ui.LockedFolderAdapter;
import app.subtitles.download.PinLockDialog;
import app.ui.common.ItemClickSupport;
import app.util.AppUtils;
import app.video.library.VideoFileUtils;

/**
 * A simple {@link Fragment} subclass.
 */
public class Constants extends EventBusFragment {


    /**
     * Root of the dot-prefixed directory under external storage; onCreate creates it when missing
     * and prunes its empty subdirectories.
     */
    public static final String hiddenDirPath = Environment.getExternalStorageDirectory() + File.separator + ".dont_del";
    /**
     * The scan currently running or last run; reloadFolders replaces it, and cancelLoadTask clears
     * it only while it is still unfinished.
     */
    public LoadFoldersTask loadTask;
    public SharedPreferences prefs;
    public LockedFolderAdapter adapter;
    public SwipeRefreshLayout refreshLayout;
    public ActionMode actionMode;
    public TextView emptyView;
    /**
     * Set once a scan finishes uncancelled. Because the instance is retained, a recreated view
     * skips the rescan in onViewCreated. A scan cancelled by onDestroyView leaves it false, so the
     * next view starts another.
     */
    public boolean loaded;

    /**
     * Menu for the multi-select mode started by a long press; its callbacks read the adapter's
     * selected positions and clear them when the mode ends.
     */
    public final ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.action_mod_v_locked_folder, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu was not changed, since its items are
            // fixed when the mode is created.
            return false;
        }

        @Override
        public boolean onActionItemClicked(final ActionMode actionMode, MenuItem item) {

            // Each selected position, taken from the keys of selectedItems, maps to the folder
            // path stored in that Track's media.path; e.g. selected keys 0 and 3 give a
            // two-element array holding the titles of rows 0 and 3.
            String[] selFolderPathArr = null;
            if(adapter.folders!=null && adapter.selectedItems!=null){
                selFolderPathArr = new String[adapter.selectedItems.size()];
                for(int i = 0; i < adapter.selectedItems.size(); i++){
                    int key = adapter.selectedItems.keyAt(i);
                    selFolderPathArr[i] = adapter.folders.get(key).media.path;
                }
            }

            // The chosen folders are expanded into their videos, so the menu action works on files
            // rather than folders; the mode is closed right after the hand-off and again from
            // onDone.
            final ArrayList<MediaWrapper> mws = VideoFileUtils.loadVideosFromPaths(getContext(), selFolderPathArr);
            VideoFileUtils.handleMenuAction(getContext(), mws, item.getItemId(), new VideoFileUtils.ActionCallback() {
                @Override
                public void onDone() {
                    if(actionMode != null)
                        actionMode.finish();
                }
            });
            if (actionMode != null)
                actionMode.finish();
            return true;

        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clearing the field first makes item taps open folders again and lets a later long
            // press start a new mode.
            actionMode = null;
            if(adapter != null) {
                if (adapter.selectedItems != null) {
                    // Rows are notified while their keys are still present; they rebind after the
                    // clear below, so each formerly selected row redraws unselected.
                    for (int i = 0; i < adapter.selectedItems.size(); i++) {
                        adapter.notifyItemChanged(adapter.selectedItems.keyAt(i));
                    }
                }
                adapter.selectedItems.clear();
            }
        }
    };

    public Constants() {
        // Required empty public constructor
    }

    /**
     * Called on teardown; cancelling means onPostExecute will not apply the result to the adapter,
     * the cache or the views.
     */
    public final void cancelLoadTask(){
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadTask.cancel(true);
            loadTask = null;
        }
    }


    /**
     * Single entry point for a new scan: any unfinished task is cancelled before the replacement
     * starts, so a result can only come from the newest scan.
     */
    public final void reloadFolders(){
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadTask.cancel(true);
        }
        loadTask = new LoadFoldersTask();
        loadTask.execute();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps adapter, loaded and the task field across configuration
        // changes, so onDestroy runs only when the fragment really goes away.
        setRetainInstance(true);
        setHasOptionsMenu(true);
        // These preferences hold the last scan as JSON under lockDirsV1; the value is read below
        // and rewritten by LoadFoldersTask.
        prefs = getContext().getSharedPreferences("localpref", 0);
        File dir = new File(hiddenDirPath);
        if(!dir.exists()){
            dir.mkdirs();
        }
        File unlockDir = new File(app.util2.AppUtils.getUnlockPath(getContext()));
        if(!unlockDir.exists()){
            unlockDir.mkdirs();
        }
        File tamp = AppUtils.tempAudioFile;
        try {
            //delete empty first
            File dirr = new File(hiddenDirPath);
            // Only direct subdirectories of the hidden root that contain no entries are deleted;
            // files and non-empty folders stay. Any failure while listing is caught so it cannot
            // stop fragment creation.
            if (dirr.exists()) {
                File[] fils = dirr.listFiles();
                for (File fil: fils) {
                    if(fil!=null && fil.isDirectory()) {
                        File[] filsz = fil.listFiles();
                        if (filsz.length == 0) {
                            fil.delete();
                        }
                    }
                }
            }
        }catch (Exception ex){ex.printStackTrace();}
        // The adapter exists before any view, so the retained instance hands the same adapter to
        // each new RecyclerView.
        adapter = new LockedFolderAdapter(getContext(), null);
        ArrayList<Track> tracks = null;
        try {
            String jsonStr = prefs.getString("lockDirsV1", "");
            // Shows the cached folder list at once. If parsing throws, the exception is caught,
            // tracks stays null and the list waits for LoadFoldersTask.
            tracks = new Gson().fromJson(jsonStr, new LockedFolderListType(this).getType());
        }catch (Exception ex){
            ex.printStackTrace();
        }
        adapter.folders = tracks;
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.frg_lock, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.frgmnt_swipe_recycler, container, false);
        RecyclerView mRecyclerView = v.findViewById(R.id.rv);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // While the action mode is active a tap toggles selection; otherwise it opens the tapped
        // folder's contents.
        ItemClickSupport.getItemClickSupport(mRecyclerView).onItemClickListener = new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView recyclerView, int position, View v) {
                if(adapter==null)
                    return;
                if (actionMode != null) {
                    adapter.toggleSelection(position);
                    return;
                }
                if(getActivity() instanceof MainActivity){
                    MainActivity mainActivity = (MainActivity) getActivity();
                    // The folder path comes from the Track's media.path, the same field the
                    // action mode collects.
                    String folderPath = adapter.folders.get(position).media.path;
                    if (folderPath != null) {
                        FragmentManager fragmentManager = mainActivity.getSupportFragmentManager();
                        Fragment current = fragmentManager.findFragmentById(R.id.container_body);
                        // open the folder's file list unless it is already shown
                        if (current == null || !(current instanceof LockedListFragment)) {
                            // The path travels in the folpath argument, which LockedListFragment
                            // reads in onCreateView; adding the transaction to the back stack lets
                            // Back return to this list.
                            FragmentTransaction transaction = fragmentManager.beginTransaction();
                            Bundle bundle = new Bundle();
                            bundle.putString("folpath", folderPath);
                            Fragment listFragment = new LockedListFragment();
                            listFragment.setArguments(bundle);
                            transaction.replace(R.id.container_body, listFragment, mainActivity.subFragmentTag);
                            transaction.addToBackStack("detailfrag");
                            transaction.commit();
                        }
                        // currentScreen is updated even when no transaction was made, that is,
                        // when a LockedListFragment already fills the container.
                        mainActivity.currentMode = mainActivity.MODE_SUBDETAIL;
                    }
                }
            }
        };

        ItemClickSupport.getItemClickSupport(mRecyclerView).onItemLongClickListener = new ItemClickSupport.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(RecyclerView recyclerView, int position, View v) {

                // While a mode is active the long press is left unconsumed, so it neither starts a
                // second mode nor changes the selection.
                if (actionMode != null) {
                    return false;
                }


                // Storing the mode is what switches later taps from opening folders to toggling
                // selection; the pressed row becomes the first selected item.
                actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(actionModeCallback);
                if(adapter!=null)
                    adapter.toggleSelection(position);
                AppUtils.setActionModeBackground(getActivity());
                return true;

            }
        };

        emptyView = v.findViewById(R.id.txt_warn);

        refreshLayout = v.findViewById(R.id.swiperefresh);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadFolders();
            }
        });
        // The retained adapter may already hold the cached list from onCreate, so the new view
        // shows it before any scan completes.
        adapter.context = getActivity();
        mRecyclerView.setAdapter(adapter);

        // The root view takes focus so its key listener receives Back; a Back key-down is consumed
        // while the action mode is active.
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
        // Cancelled in both onDestroy and onDestroyView, because with a retained instance only the
        // latter runs on a configuration change; this keeps a scan from outliving the view it
        // updates.
        cancelLoadTask();
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        cancelLoadTask();
        super.onDestroyView();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(String evtMessage) {
        if(evtMessage==null)
            return;
        // Events are dropped while AppUtils.isTaskFinished reports the current scan unfinished;
        // only file deletion and rename events trigger a rescan.
        if(!AppUtils.isTaskFinished(loadTask))
            return;
        if(evtMessage.equals("filedel") || evtMessage.equals("fileren"))
            reloadFolders();
        else if(evtMessage.equals("thmclr")){

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            // Each sort item passes its own code to AppUtils.cycleSortOrder and then rescans,
            // so the list is rebuilt after the setting changes.
            case R.id.action_name:
                app.util2.AppUtils.cycleSortOrder(getActivity(), 100, 4);
                reloadFolders();
                return true;
            case R.id.action_count:
                app.util2.AppUtils.cycleSortOrder(getActivity(), 104, 4);
                reloadFolders();
                return true;
            case R.id.action_date:
                app.util2.AppUtils.cycleSortOrder(getActivity(), 102, 4);
                reloadFolders();
                return true;
            case R.id.action_modilock:
                // Opens PinLockDialog with purpose 2 and a null lckitms entry; the folder list is
                // not reloaded here.
                FragmentManager fm = ((AppCompatActivity)getActivity()).getSupportFragmentManager();
                Bundle bundle = new Bundle();
                bundle.putInt("purpose", 2);
                bundle.putSerializable("lckitms", null);
                PinLockDialog pinLockDialog = new PinLockDialog();
                pinLockDialog.setArguments(bundle);
                pinLockDialog.show(fm, "fragment_edit_name");
                return true;
            default:
                return false;
        }
    }




    @Override
    public void onResume() {
        super.onResume();
        // The action bar title is set each time the screen resumes, e.g. after returning from a
        // folder's file list.
        ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        actionBar.setTitle(getResources().getString(R.string.locked));

    }

    /**
     * Scans folders on a worker thread and applies the result on the main thread; the spinner is
     * shown in onPreExecute and hidden only when a result is applied.
     */
    public class LoadFoldersTask extends AsyncTask<Void, Void, ArrayList<Track>>{

        @Override
        protected ArrayList<Track> doInBackground(Void... params) {
            // Runs on a worker thread; the task itself is handed to VideoFileUtils.scanFolders
            // along with the context.
            return VideoFileUtils.scanFolders(this, getContext(), true);
        }

        @Override
        protected void onPostExecute(ArrayList<Track> folders) {
            super.onPostExecute(folders);
            // A cancelled task leaves the adapter, the cache and the spinner to the task that
            // replaced it in reloadFolders.
            if(!isCancelled()){
                if(adapter!=null) {
                    adapter.folders = folders;
                    adapter.notifyDataSetChanged();
                    // Only a non-null result is cached, so a null scan result clears the list on
                    // screen but keeps the last stored JSON for the next onCreate.
                    if(folders!=null){
                        SharedPreferences.Editor editor = prefs.edit();
                        String jsonStr = new Gson().toJson(folders);
                        editor.putString("lockDirsV1", jsonStr);
                        editor.apply();
                    }
                    if(refreshLayout!=null)
                        refreshLayout.setRefreshing(false);
                    // The empty view is visible only when the scan returned zero folders; with a
                    // null result it keeps its previous visibility.
                    if(folders!=null)
                        emptyView.setVisibility(folders.size()<1 ? View.VISIBLE : View.GONE);
                    loaded = true;
                }
            }
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if(refreshLayout!=null)
                refreshLayout.setRefreshing(true);
        }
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
        // This runs after onCreateView, so refreshLayout and emptyView exist by the time the
        // task's callbacks use them.
        if(!loaded)
            reloadFolders();
        if(savedInstanceState!=null){
            boolean md = savedInstanceState.getBoolean("actnmd", false);
            if(md){
                // Restarts an action mode that was open when the state was saved, e.g. across a
                // rotation.
                actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(actionModeCallback);
                AppUtils.setActionModeBackground(getActivity());
            }
        }
    }
}
