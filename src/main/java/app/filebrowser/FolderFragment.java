/*
 * Shows a directory's audio files, and its subfolders that appear to hold audio, in a
 * RecyclerView. The user can move up and down the tree, play a file, or select rows and run bulk
 * actions on them. listEntries builds the sorted entry array kept in currentFiles, and
 * buildDisplayNames turns it into the adapter's path strings; when hasParent is true a "..." row
 * is added first, so list position p maps to currentFiles[p - 1]. The first listing runs in
 * LoadFilesTask, while later navigation calls listEntries directly on the main thread. A sticky
 * path stored in shared preferences overrides the starting directory.
 */
package app.filebrowser;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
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

import com.mp.videoplayer.R;
import com.mp.videoplayer.activity.MainActivity;

import app.audio.FileFormats;
import app.ui.common.ItemClickSupport;
import app.ui.common.LongArrayIndex;
import app.ui.library.FileListAdapter;
import app.util.AppUtils;
import app.util.MediaUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FolderFragment extends EventBusFragment implements FileListAdapter.AdapterCallback {

    public RecyclerView recyclerView;
    public LinearLayoutManager layoutManager;
    /**
     * Directory whose entries are on screen; goUp, row taps, resetStickyPath and onCreateView move
     * it.
     */
    public File currentDir;
    /**
     * Entries behind the list, folders first and then tracks; null until the first listing
     * arrives.
     */
    public File[] currentFiles;
    public FileListAdapter adapter;
    /**
     * Holds adapter positions, so with hasParent they include the "..." offset; the adapter is
     * given this same list object.
     */
    public ArrayList<Integer> selectedPositions;
    /**
     * Non-null while the contextual action bar is open, which turns taps into selection toggles
     * instead of navigation.
     */
    public ActionMode actionMode;

    /**
     * Static cache of folder paths from MediaUtils.getMediaFolders, shared by every instance; null
     * means it must be loaded again.
     */
    public static ArrayList<String> mediaFolders;
    /**
     * True when position 0 is the "..." row that goes up one level.
     */
    public boolean hasParent = true;
    public ProgressBar progressBar;
    /**
     * Lets resetStickyPath act at most once for this instance.
     */
    public boolean storageChecked = false;
    /**
     * When true, containsAudio also looks at a folder's own files if the folder is not in the
     * media list.
     */
    public boolean deepScan;
    public SharedPreferences prefs;
    public LoadFilesTask loadTask;


    /**
     * Drops the cached folder list so the next containsAudio call asks MediaUtils again; called
     * after the view is destroyed and after file change messages.
     */
    public final void clearMediaCache() {
        if (mediaFolders != null) {
            mediaFolders.clear();
            mediaFolders = null;
        }
    }

    /**
     * Reads the text after the last dot, upper-cases it and asks FileFormats.parseFormat for a
     * type; any non-zero type counts as audio. Example: "song.flac" gives "FLAC". A name with no
     * dot, or only a leading dot as in ".hidden", has no extension and returns false.
     */
    public static boolean isAudioFile(String path) {
        String ext = null;

        int i = path.lastIndexOf('.');
        if (i > 0) {
            ext = path.substring(i + 1);
        }
        if (ext == null) {
            return false;
        }
        try {
            // A parser exception is swallowed, so unknown extensions simply count as not audio.
            int fileType = FileFormats.parseFormat(ext.toUpperCase());
            if (fileType != 0) {
                return true;
            }
        } catch (Exception ignored) {

        }
        return false;
    }

    /**
     * Moves currentDir to its parent and lists it. If that listing is null (empty, unreadable or
     * failed), the back key path (displaySdcard false) clears hasParent and redraws the current
     * entries without the "..." row. The "..." row path instead shows a made-up root list of primary
     * external storage plus one removable volume.
     */
    public final void goUp(boolean displaySdcard) {
        String sdcard;
        try {
            currentDir = currentDir.getParentFile();
            hasParent = currentDir.getParent() != null;
            File[] files = listEntries();

            if (files == null) {
                if (!displaySdcard) {
                    hasParent = false;
                    adapter.displayNames = buildDisplayNames();
                    adapter.notifyDataSetChanged();
                    return;
                }
                List<File> storages = new ArrayList<>();
                storages.add(new File(Environment.getExternalStorageDirectory().getAbsolutePath()));
                try {

                    // The SECONDARY_STORAGE variable is the first guess for the removable volume;
                    // on API 23 and up it is replaced below when a removable external cache dir
                    // exists.
                    sdcard = System.getenv("SECONDARY_STORAGE");

                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                        File[] externalDirs = getContext().getExternalCacheDirs();
                        for (File file : externalDirs) {
                            if (Environment.isExternalStorageRemovable(file)) {
                                String subPath = "/Android";
                                // External cache dirs sit under
                                // <volume>/Android/data/<package>/cache, so the text before the
                                // first "/Android" is the volume root. Example:
                                // "/storage/card/Android/data/x/cache" gives "/storage/card".
                                sdcard = file.getPath().split(subPath)[0];
                                break;
                            }
                        }
                    }

                    // If no volume was found, sdcard is null and the File constructor throws
                    // NullPointerException; the catch then leaves only primary storage in the
                    // list.
                    storages.add(new File(sdcard));

                } catch (Exception e) {
                    e.printStackTrace();

                }
                files = storages.toArray(new File[storages.size()]);
            }
            currentFiles = files;

            adapter.displayNames = buildDisplayNames();
            adapter.selectedPositions = selectedPositions;
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the adapter's pin icon by comparing currentDir with the sticky path, then builds one
     * name per list row. Example: three entries with hasParent gives four names: "..." followed by
     * three absolute paths. If currentFiles is null, the exception is caught and the empty array
     * is returned.
     */
    public final String[] buildDisplayNames() {
        String[] displayNames = new String[0];

        try {
            // This is for keeping if the current shown folder is sticky or not

            if ((adapter != null) && (prefs != null)) {
                // "--" is the default that stands for no sticky path, so it never equals a real
                // absolute path.
                if (currentDir.getAbsolutePath().equals(prefs.getString("STICKDPATH", "--")))
                    adapter.pinIcon = R.drawable.ic_pin;
                else
                    adapter.pinIcon = R.drawable.ic_unpin;
            }
            displayNames = new String[currentFiles.length + (hasParent ? 1 : 0)];
            if (hasParent) {
                displayNames[0] = "...";
            }
            for (int i = 0; i < currentFiles.length; i++) {
                // Unreadable entries leave a null slot instead of being removed, which keeps names
                // aligned with currentFiles indexes.
                if (currentFiles[i].canRead()) {
                    displayNames[hasParent ? i + 1 : i] = currentFiles[i].getAbsolutePath();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return displayNames;
    }

    /**
     * A folder counts as holding audio when its path is in the cached media folder list. With
     * deepScan it also counts when one of the folder's first 21 listed entries is a file whose
     * name ends in "mp3". The counter goes up before the test, so the entry that makes it 21 is
     * the last one examined.
     */
    public final boolean containsAudio(String folderPath) {
        if (mediaFolders == null) {
            mediaFolders = new ArrayList<>();
            // If MediaUtils returns null the cache stays null, so the next call asks again.
            mediaFolders = MediaUtils.getAudioFolders(getLifecycleActivity());
        }

        if (mediaFolders == null) {
            return false;
        }

        if (mediaFolders.contains(folderPath))
            return true;

        if (deepScan) {
            File[] files = new File(folderPath).listFiles();
            int counter = 0;
            for (File file : files) {
                counter++;
                if (file != null) {
                    if ((!file.isDirectory()) && (file.getName().toLowerCase().endsWith("mp3"))) {
                        return true;
                    }
                }
                if (counter > 20) {
                    return false;
                }
            }
        }

        return false;
    }

    /**
     * Returns null for an empty or unreadable directory or on any exception, and callers treat
     * null as nothing to show. If every entry is filtered out, the result is an empty array, not
     * null. The filtering calls containsAudio for each folder, which can load the media folder
     * cache.
     */
    public final File[] listEntries() {
        try {
            File[] files = currentDir.listFiles();

            if (files == null || files.length == 0) {
                return null;
            }
            List<File> folders = new ArrayList<>();
            List<File> tracks = new ArrayList<>();

            for (File f : files) {
                // Unreadable entries are dropped here, before the directory test.
                if (!f.canRead()) continue;

                if (f.isDirectory()) {
                    try {
                        if (f.isHidden()) continue;
                        String path = f.getAbsolutePath();
                        // Folders are skipped when they hold a .nomedia marker or lie under /proc,
                        // /sys or /dev.
                        if ((new File(path + "/.nomedia").exists()) || (path.startsWith("/proc/")) || (path.startsWith("/sys/")) || (path.startsWith("/dev/"))) {
                            continue;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (containsAudio(f.getAbsolutePath()))
                        folders.add(f);
                } else {
                    String path = f.getName();
                    if (isAudioFile(path)) {
                        tracks.add(f);
                    }
                }
            }

            Collections.sort(tracks, new FileNameComparator());
            Collections.sort(folders, new FileNameComparator());
            // Inserting the folders at index 0 puts all folders before all tracks, each group in
            // name order.
            tracks.addAll(0, folders);

            return tracks.toArray(new File[tracks.size()]);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Compares names ignoring case, so "abc" and "ABC" compare equal; Collections.sort is stable
     * and keeps such entries in listing order.
     */
    public static class FileNameComparator implements Comparator<File> {
        @Override
        public int compare(File left, File right) {
            return left.getName().toLowerCase().compareTo(
                    right.getName().toLowerCase());
        }
    }

    /**
     * Cancels a previous unfinished task before starting a new one, so an older result cannot
     * overwrite the newer directory; onPostExecute also checks isCancelled.
     */
    public final void loadFolder() {
        try {
            if ((loadTask != null) && (loadTask.getStatus() != AsyncTask.Status.FINISHED)) {
                loadTask.cancel(true);
            }
            loadTask = new LoadFilesTask();
            loadTask.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A retained instance keeps currentDir, the adapter and the selection across configuration
     * changes. The adapter starts with no names and is filled when the first listing finishes.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        setHasOptionsMenu(true);
        prefs = getLifecycleActivity().getSharedPreferences("aby", Context.MODE_PRIVATE);
        selectedPositions = new ArrayList<>();
        adapter = new FileListAdapter(getLifecycleActivity(), null, selectedPositions);
        adapter.callback = this;
    }


    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Saves the path under "pd" and the action mode flag under "actnmd"; onCreateView and
     * onViewCreated read them back.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        if (currentDir != null) {
            savedInstanceState.putString("pd", currentDir.getAbsolutePath());
        }
        savedInstanceState.putBoolean("actnmd", actionMode != null);
        super.onSaveInstanceState(savedInstanceState);
    }


    /**
     * Picks the start directory in this order: the saved path if it still exists, otherwise
     * primary external storage. A readable sticky path overrides either choice. Any exception,
     * such as a missing "pd" key giving a null path to the File constructor, falls back to
     * external storage.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.frgmnt_folder, container, false);
        recyclerView = (RecyclerView) v.findViewById(R.id.recyclerview_folder);
        progressBar = (ProgressBar) v.findViewById(R.id.progressBar2);
        layoutManager = new LinearLayoutManager(getLifecycleActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        try {
            if (savedInstanceState != null) {
                File tProposed = new File(savedInstanceState.getString("pd"));
                if (tProposed.exists()) {
                    currentDir = tProposed;

                } else {
                    currentDir = Environment.getExternalStorageDirectory();
                }
            } else {
                currentDir = Environment.getExternalStorageDirectory();
            }

            // Sticky path initialization
            if ((prefs != null) && (!prefs.getString("STICKDPATH", "--").equals("--"))) {
                File file = new File(prefs.getString("STICKDPATH", "--"));
                if ((file.exists()) && (file.canRead())) {
                    currentDir = new File(prefs.getString("STICKDPATH", "--"));
                }
            }

        } catch (Exception e) {
            currentDir = Environment.getExternalStorageDirectory();
            e.printStackTrace();
        }

        // The first listing runs in the background; progressBar must already be assigned because
        // onPreExecute shows it.
        loadFolder();

        final FolderFragment thisObj = this;
        ItemClickSupport.getItemClickSupport(recyclerView).onItemClickListener = new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView recyclerView, int position, View v) {
                synchronized (this) {
                    // In action mode a tap only toggles the row, and only that row is redrawn.
                    if (actionMode != null) {
                        if (selectedPositions != null) {
                            toggleSelection(thisObj, position);
                            ((FileListAdapter) (FolderFragment.this.recyclerView.getAdapter())).notifyItemChanged(position);
                        }
                    } else if ((!hasParent) || (position != 0)) {
                        if (currentFiles == null)
                            return;
                        if (currentFiles.length < 1)
                            return;
                        // Ignores taps past the end of the entries. Example: hasParent with 5
                        // entries and position 6 gives index 5, which is not below 5.
                        if ((hasParent ? position - 1 : position) >= currentFiles.length) {
                            return;
                        }

                        try {
                            if (currentFiles[hasParent ? position - 1 : position].isDirectory()) {
                                String path = currentFiles[hasParent ? position - 1 : position].getAbsolutePath();
                                if (path != null) {
                                    // Excluded folders are not opened; the tap is passed to the
                                    // row's img_menu view as a click.
                                    List<String> excludedDirs = MediaUtils.getExcludedDirs(getLifecycleActivity());
                                    if ((excludedDirs != null) && (excludedDirs.contains(path))) {
                                        View imgMenu = v.findViewById(R.id.img_menu);
                                        if (imgMenu != null) {
                                            imgMenu.performClick();
                                            return;
                                        }
                                    }
                                }
                                currentDir = currentFiles[hasParent ? position - 1 : position];
                                hasParent = true;
                                // Listed on the main thread; if the result is null the adapter is
                                // left as it was, though currentDir has already moved.
                                currentFiles = listEntries();
                                if (currentFiles != null) {
                                    adapter.displayNames = buildDisplayNames();
                                    adapter.selectedPositions = selectedPositions;
                                    adapter.notifyDataSetChanged();
                                }
                            } else {
                                final int finalPosition = position;
                                // The Handler is made on the main thread, so playback runs there
                                // after this click handler returns.
                                Handler handler = new Handler();
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            LongArrayIndex ids = MediaUtils.getFolderSongs(getLifecycleActivity(), currentFiles[hasParent ? finalPosition - 1 : finalPosition]);
                                            // A count of -1 triggers a media scan of the file,
                                            // then playSongs is called with the ids from the
                                            // earlier lookup.
                                            if (ids.count == -1) {
                                                MediaUtils.scanMediaFile(getLifecycleActivity(), currentFiles[hasParent ? finalPosition - 1 : finalPosition], true);
                                            }
                                            MediaUtils.playSongs(getLifecycleActivity(), ids.values, ids.count, false);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        goUp(true);
                    }
                }

            }
        };
        ItemClickSupport.getItemClickSupport(recyclerView).onItemLongClickListener = new ItemClickSupport.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(RecyclerView recyclerView, int position, View v) {
                // Returning false while action mode is already open leaves the long press
                // unconsumed.
                if (actionMode != null) {
                    return false;
                }
                actionMode = ((AppCompatActivity) getLifecycleActivity()).startSupportActionMode(actionCallback);
                if (selectedPositions != null) {
                    toggleSelection(thisObj, position);
                    ((FileListAdapter) (FolderFragment.this.recyclerView.getAdapter())).notifyItemChanged(position);
                }
                AppUtils.setActionModeBackground(getLifecycleActivity());

                return true;
            }
        };
        // The root view must hold focus for this key listener to receive the back key.
        v.setFocusableInTouchMode(true);
        v.requestFocus();
        v.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // Back is consumed on key up; on key down the result of onKey decides, so false
                // passes the press on to the activity.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        return FolderFragment.this.onKey();
                    }
                    return true;
                }
                return false;
            }
        });

        return v;
    }


    // Handles the back key; returns false when there is no parent folder to go up to
    private boolean onKey() {
        // Navigation happens only inside MainActivity with no action mode; in every other case the
        // press is still reported as handled.
        try {
            if (getLifecycleActivity() instanceof MainActivity) {
                if (actionMode == null) {
                    if (!hasParent) {
                        return false;
                    }
                    goUp(false);
                }

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();

    }


    @Override
    public void onDestroy() {
        // Cancelling stops a pending onPostExecute from touching views after destruction.
        if ((loadTask != null) && (loadTask.getStatus() != AsyncTask.Status.FINISHED)) {
            loadTask.cancel(true);
            loadTask = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        try {
            if ((loadTask != null) && (loadTask.getStatus() != AsyncTask.Status.FINISHED)) {
                loadTask.cancel(true);
                loadTask = null;
            }
            // Clearing the static cache makes the next view rebuild it from MediaUtils.
            clearMediaCache();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroyView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            default:
                break;
        }
        // No items are handled here, so false lets other handlers take the selection.
        return false;
    }

    /**
     * Never selects the "..." row. Removal uses Integer.valueOf so List.remove drops the matching
     * value instead of the element at that index.
     */
    public static void toggleSelection(FolderFragment frgmnt, int position) {
        try {
            if ((frgmnt.hasParent) && (position == 0)) {
                return;
            }
            if (frgmnt.selectedPositions.contains(position))
                frgmnt.selectedPositions.remove(Integer.valueOf(position));
            else
                frgmnt.selectedPositions.add(position);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Callback for the contextual action bar opened by a long press or by onViewCreated.
     */
    public final ActionMode.Callback actionCallback = new ActionMode.Callback() {


        @Override
        public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
            final MenuInflater inflator = actionMode.getMenuInflater();
            inflator.inflate(R.menu.frg_action_mod, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {

            // False reports that the menu was not changed.
            return false;
        }

        // Collects selected folders that are not excluded, and selected files, as paths.
        // MediaUtils turns both into song ids, and the two arrays are joined, folder ids first.
        // Example: 2 folder ids and 3 file ids give an array of 5 with the file ids from index 2.
        // handleSongAction then runs the chosen item and closes the action mode when it finishes.
        @Override
        public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
            String[] folderSelectedPaths = null;
            if (currentFiles != null) {
                try {
                    ArrayList<Integer> selected = selectedPositions;
                    List<String> selectedFolders = new ArrayList<>();
                    List<String> excludedDirs = MediaUtils.getExcludedDirs(getLifecycleActivity());
                    for (Integer position : selected) {
                        // Skips the "..." row when hasParent is true.
                        if (hasParent ? position - 1 < 0 : position < 0) {
                            continue;
                        }
                        if (currentFiles[hasParent ? position - 1 : position].isDirectory()) {
                            String path = currentFiles[hasParent ? position - 1 : position].getAbsolutePath();
                            if ((path != null) && ((excludedDirs == null) || (!excludedDirs.contains(path)))) {
                                selectedFolders.add(currentFiles[hasParent ? position - 1 : position].getAbsolutePath());
                            }
                        }
                    }
                    folderSelectedPaths = selectedFolders.toArray(new String[selectedFolders.size()]);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            String[] songSelectedPaths = null;
            if (currentFiles != null) {
                try {
                    ArrayList<Integer> selected = selectedPositions;
                    List<String> SelectedfileSongs = new ArrayList<>();
                    for (Integer position : selected) {
                        // Only non-directory entries count as selected songs here.
                        if (!currentFiles[hasParent ? position - 1 : position].isDirectory()) {
                            SelectedfileSongs.add(currentFiles[hasParent ? position - 1 : position].getAbsolutePath());
                        }
                    }
                    songSelectedPaths = SelectedfileSongs.toArray(new String[SelectedfileSongs.size()]);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }


            long[] folderListIds = MediaUtils.getSongIdsInFolders(getLifecycleActivity(), folderSelectedPaths);
            long[] fileListIds = MediaUtils.getSongIdsForPaths(getLifecycleActivity(), songSelectedPaths);

            // When neither lookup produced ids nothing is run and the action bar stays open.
            if ((folderListIds == null) && (fileListIds == null)) {
                return true;
            }
            long[] toutalListIds = new long[((folderListIds == null) ? 0 : folderListIds.length) + ((fileListIds == null) ? 0 : fileListIds.length)];
            if (folderListIds != null) {
                System.arraycopy(folderListIds, 0, toutalListIds, 0, folderListIds.length);
            }
            if (fileListIds != null) {
                System.arraycopy(fileListIds, 0, toutalListIds, (folderListIds == null) ? 0 : folderListIds.length, fileListIds.length);
            }
            MediaUtils.handleSongAction(getLifecycleActivity(), toutalListIds, menuItem.getItemId(), false, new MediaUtils.ActionFinishedListener() {
                @Override
                public void onFinished() {
                    if (actionMode != null) {
                        actionMode.finish();
                    }
                }
            });
            return true;
        }


        @Override
        public void onDestroyActionMode(ActionMode actionMode) {
            // Clearing the field sends taps back to navigation; emptying the shared selection and
            // refreshing every row removes the highlights.
            FolderFragment.this.actionMode = null;
            if (selectedPositions != null) {
                selectedPositions.clear();
                recyclerView.getAdapter().notifyDataSetChanged();
            }

        }
    };

    /**
     * EventBus delivers String events on the main thread. They are ignored while
     * AppUtils.isTaskFinished reports the load task unfinished, so a relist cannot clash with the
     * background listing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(String msg) {
        if (msg != null) {
            if (!AppUtils.isTaskFinished(loadTask)) {
                return;
            }
            switch (msg) {
                // "thmclr" is accepted but does nothing here.
                case "thmclr":
                    break;
                case "filedel":
                case "fileren":
                    clearMediaCache();
                    try {
                        // Saves the first visible position and its pixel offset, relists, then
                        // restores them. Example: position 7 at top -40 is restored with
                        // scrollToPositionWithOffset(7, -40).
                        int index = layoutManager.findFirstVisibleItemPosition();
                        View v = recyclerView.getChildAt(0);
                        int top = (v == null) ? 0 : (v.getTop() - recyclerView.getPaddingTop());
                        currentFiles = listEntries();
                        adapter.displayNames = buildDisplayNames();
                        adapter.selectedPositions = selectedPositions;
                        adapter.notifyDataSetChanged();
                        if (index != -1) {
                            layoutManager.scrollToPositionWithOffset(index, top);
                        }

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Reopens the action bar when one was open at save time; the "actnmd" flag comes from
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            boolean actionMode = savedInstanceState.getBoolean("actnmd", false);
            if (actionMode) {
                this.actionMode = ((AppCompatActivity) getLifecycleActivity()).startSupportActionMode(actionCallback);
                AppUtils.setActionModeBackground(getLifecycleActivity());
            }
        }
    }


    /**
     * Runs at most once per instance. When the directory being shown is the sticky path, it resets
     * the preference to "--", switches to primary external storage and reloads. storageChecked is
     * set even when the paths differ.
     */
    public static void resetStickyPath(FolderFragment folderFragment) {
        if (!folderFragment.storageChecked) {
            try {
                if ((folderFragment.prefs != null) && (folderFragment.currentDir.getAbsolutePath().equals(folderFragment.prefs.getString("STICKDPATH", "--")))) {
                    folderFragment.prefs.edit().putString("STICKDPATH", "--").apply();
                    folderFragment.currentDir = Environment.getExternalStorageDirectory();
                    folderFragment.loadFolder();
                }
                folderFragment.storageChecked = true;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Background loader. doInBackground calls listEntries on a worker thread, which reads
     * currentDir and fills mediaFolders. onPostExecute runs on the main thread and either installs
     * the result or, on null, calls resetStickyPath.
     */
    public class LoadFilesTask extends AsyncTask {

        @Override
        public Object doInBackground(Object[] params) {
            if (isCancelled()) {
                return null;
            }
            return listEntries();
        }

        @Override
        public void onPostExecute(Object o) {
            super.onPostExecute(o);
            if (isCancelled()) {
                return;
            }
            if (progressBar != null) {
                progressBar.setVisibility(View.INVISIBLE);
            }
            // A null listing is taken as an unusable directory, which can clear a sticky path once
            // per instance.
            if (o == null) {
                resetStickyPath(FolderFragment.this);
                return;
            }
            currentFiles = (File[]) o;
            adapter.displayNames = buildDisplayNames();
            adapter.selectedPositions = selectedPositions;
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // Needs onCreateView to have assigned progressBar before the first execute.
            progressBar.setVisibility(View.VISIBLE);
        }
    }


}
