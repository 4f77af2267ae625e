/*
 * Lists the videos whose paths match text typed into a search view, and plays one when tapped.
 * When the view is created, a LoadTask collects video paths, first from the MediaStore and then by
 * walking mount points read from /proc/mounts; each result replaces mediaList and sets
 * mediaLoaded. Queries of two or more characters start a SearchTask over mediaList, or wait in
 * pendingQuery until loading finishes. Matches go into one adapter that is reattached to each new
 * RecyclerView. The fragment is retained across configuration changes, and destroying the view
 * cancels both tasks.
 */
package com.mp.videoplayer.video.sakalam;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mp.videoplayer.R;
import com.mp.videoplayer.video.objct.MediaWrapper;

import app.ui.common.ItemClickSupport;
import app.filebrowser.EventBusFragment;
import app.util.AppUtils;
import app.playlist.ui.VideoSelectionAdapter;
import app.media.common.video.filter.VideoFileFilter;
import app.video.library.VideoFileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;
import java.util.StringTokenizer;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class sak_search extends EventBusFragment  {
    /**
     * Last tapped row, or -1 if none; onResume rebinds that row after returning from the player.
     */
    public int focusedPosition = -1;
    public VideoSelectionAdapter mediaAdapter;
    public ArrayList<MediaWrapper> mediaList;

    public RecyclerView recyclerView;

    public LoadTask loadTask;
    public SearchTask searchTask;
    /**
     * Set once either the MediaStore list or the full scan result is in mediaList; until then
     * queries are stored instead of run.
     */
    public boolean mediaLoaded;
    public boolean hasPendingQuery = false;
    /**
     * Holds a query typed before loading ends, and after a completed search the last query in
     * lower case, which file delete or rename events rerun.
     */
    public String pendingQuery;


    /**
     * A running search is cancelled so only the newest query fills the adapter; the thread pool
     * executor keeps the search from queuing behind the LoadTask on AsyncTask's default serial
     * executor.
     */
    public final void search(final String query){
        if (searchTask!=null && searchTask.getStatus() != AsyncTask.Status.FINISHED) {
            searchTask.cancel(true);
        }
        searchTask=new SearchTask();
        searchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, query);
    }
    /**
     * References are nulled only for tasks that were still running, so a finished loadTask stays
     * set, and onViewCreated then skips a rescan when restoring state.
     */
    public final void cancelTasks() {
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadTask.cancel(true);
            loadTask = null;
        }
        if (searchTask != null && searchTask.getStatus() != AsyncTask.Status.FINISHED) {
            searchTask.cancel(true);
            searchTask = null;
        }
        if (mediaAdapter != null) {
            mediaAdapter.clearCache();
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps mediaList, the adapter and the task fields on this instance when the activity is
        // recreated.
        setRetainInstance(true);
        setHasOptionsMenu(true);
        mediaList = new ArrayList<>();
        mediaAdapter = new VideoSelectionAdapter(getContext(), null);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.ac_v_search, menu);
        SearchView mSearchView = (SearchView) menu.findItem(R.id.search).getActionView();
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Empty and single-character text is ignored, so the list keeps showing the
                // previous results.
                if (newText != null && newText.length() > 1) {
                    if (mediaLoaded) {
                        search(newText);
                    } else {
                        // Only the latest text is kept; earlier queued queries are overwritten.
                        pendingQuery = newText;
                        hasPendingQuery = true;
                    }
                }
                return true;
            }
        });
        // Opens the search field expanded, ready for typing.
        mSearchView.setIconified(false);
        super.onCreateOptionsMenu(menu, inflater);
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View thisfrg = inflater.inflate(R.layout.frgmnt_album, container, false);
        recyclerView = thisfrg.findViewById(R.id.rv);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        ItemClickSupport itemClickSupport=ItemClickSupport.getItemClickSupport(recyclerView);
        itemClickSupport.onItemClickListener = new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView recyclerView, int position, View v) {


                // Plays just the tapped file as a one-item list starting at index 0; an exception
                // such as an out-of-range position is printed and the tap has no effect.
                if (mediaAdapter != null) {
                    try {
                        ArrayList<String> paths=new ArrayList<>();
                        paths.add(mediaAdapter.items.get(position).path);
                        VideoFileUtils.playVideos(getContext(),paths,0,true);
                        focusedPosition = position;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        recyclerView.setAdapter(mediaAdapter);

        return thisfrg;
    }

    @Override
    public void onViewCreated(View v, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        // With saved state the retained instance already holds the list, so the scan is started
        // only on a fresh creation or when an earlier scan was cancelled with the old view.
        if (savedInstanceState == null || loadTask == null) {
            // A scan still running from an earlier view is cancelled first so two tasks never
            // write mediaList.
            if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
                loadTask.cancel(true);
            }
            loadTask = new LoadTask();
            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void onDestroy() {
        cancelTasks();
        // After the tasks are cancelled the list is dropped; SearchTask checks mediaList for null
        // before reading it.
        mediaList=null;
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        cancelTasks();
        super.onDestroyView();
    }

    /**
     * Events arrive as plain strings on the main thread and are ignored until
     * AppUtils.isTaskFinished reports the load task done; "filedel" and "fileren" rerun the last
     * query, and SearchTask drops paths that no longer exist.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(String name) {
        if (name != null) {
            if(!AppUtils.isTaskFinished(loadTask)){
                return;
            }
            if(name.equals("filedel") || name.equals("fileren")){
                if(pendingQuery!=null){
                    search(pendingQuery);
                }

            }

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mediaAdapter != null && focusedPosition >= 0) {
            mediaAdapter.notifyItemChanged(focusedPosition);
        }
    }



    public class LoadTask extends AsyncTask<Void, ArrayList<MediaWrapper>, ArrayList<MediaWrapper>> {
        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before the scan, so searches in the meantime see an empty
            // list.
            mediaList.clear();
        }

        @Override
        public ArrayList<MediaWrapper> doInBackground(Void... voids) {
            Context context = sak_search.this.requireContext();
            HashMap<Context, VideoFileUtils.CacheEntry> contextCache = VideoFileUtils.contextCache;
            ArrayList<MediaWrapper> ret=null;
            try {
                Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                String[] projection = {"_data"};
                // Only the _data column, the file path, is requested.
                Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
                if (cursor != null) {
                    ret = new ArrayList<>();
                    if (cursor.moveToFirst()) {
                        int count = cursor.getCount();
                        for (int i = 0; i < count; i++) {
                            // Cancelling mid-cursor leaves ret null, so a partial MediaStore list
                            // is never published.
                            if (isCancelled()) {
                                ret = null;
                                break;
                            }
                            String data = cursor.getString(cursor.getColumnIndex("_data"));
                            ret.add(new MediaWrapper(data));
                            cursor.moveToNext();
                        }
                    }
                    cursor.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
                ret = null;
            }
            if (ret != null) {
                ret.size();
                // The MediaStore list is published early so searches can start before the slower
                // disk walk below.
                publishProgress(ret);
            }

            Context appContext = getContext();
            ArrayList<String> mountPoints = new ArrayList<>();
            // The default storage root is always scanned; further mount points are added only once
            // each.
            mountPoints.add(AppUtils.externalStoragePath);
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new FileReader("/proc/mounts"));
                String line;
                while ((line = reader.readLine()) != null) {
                    if (isCancelled()) {
                        return null;
                    }
                    // each line: device, mount point, filesystem type, ...
                    StringTokenizer tokenizer = new StringTokenizer(line, " ");
                    String device = tokenizer.nextToken();
                    String mountPoint = tokenizer.nextToken();
                    String fsType = tokenizer.nextToken();
                    // A mount is kept when it is not already listed, its filesystem type is not
                    // excluded, its path is not under an excluded prefix, its device starts with
                    // an allowed prefix, and its type is supported or its path is under an
                    // included prefix.
                    if (!mountPoints.contains(mountPoint) && !VideoFileUtils.excludedFsTypes.contains(fsType)
                            && !app.util2.AppUtils.startsWithAny(VideoFileUtils.excludedMountPaths, mountPoint)
                            && app.util2.AppUtils.startsWithAny(VideoFileUtils.allowedDevices, device)
                            && (VideoFileUtils.supportedFsTypes.contains(fsType) || app.util2.AppUtils.startsWithAny(VideoFileUtils.includedMountPaths, mountPoint))) {
                        // An earlier entry that lastIndexOfSuffix matches against this mount
                        // point's file name is replaced, so the later line of /proc/mounts wins.
                        int index = app.util2.AppUtils.lastIndexOfSuffix(mountPoints, app.util2.AppUtils.getFileName(mountPoint));
                        if (index > -1) {
                            mountPoints.remove(index);
                        }
                        mountPoints.add(mountPoint);
                    }
                }
            } catch (IOException e) {
                // mount table not readable: scan only the default storage root
            } finally {
                app.util2.AppUtils.closeQuietly(reader);
            }

            // Depth-first walk with an explicit stack instead of recursion, starting from each
            // mount point that exists.
            Stack<File> stack = new Stack<>();
            for (String mountPoint : mountPoints) {
                File root = new File(mountPoint);
                if (root.exists()) {
                    stack.add(root);
                }
            }
            Context applicationContext = appContext.getApplicationContext();
            // The same preference both lets the filter accept hidden entries and disables the
            // .nomedia skip below.
            boolean showHidden = PreferenceManager.getDefaultSharedPreferences(applicationContext)
                    .getBoolean(applicationContext.getString(R.string.pref_show_hidenvid), false);
            VideoFileFilter filter = new VideoFileFilter("excludecomon", showHidden);
            // The walk result replaces the MediaStore list rather than merging with it, so the
            // final list holds only files found on disk.
            ret = new ArrayList<>();
            while (!stack.isEmpty()) {
                if (isCancelled()) {
                    return null;
                }
                File dir = stack.pop();
                String absolutePath = dir.getAbsolutePath();
                // Virtual filesystems under /proc, /sys and /dev are never descended into.
                if (!absolutePath.startsWith("/proc/") && !absolutePath.startsWith("/sys/")
                        && !absolutePath.startsWith("/dev/")) {
                    try {
                        // Resolves symlinks so child paths use the real location; if that fails
                        // the absolute path is kept.
                        absolutePath = dir.getCanonicalPath();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (!showHidden && new File(absolutePath + "/.nomedia").exists()) {
                        continue;
                    }
                    try {
                        String[] children = dir.list();
                        if (children != null) {
                            for (String child : children) {
                                if (isCancelled()) {
                                    return null;
                                }
                                File childFile = new File(absolutePath, child);
                                // The filter decides for files and directories alike: accepted
                                // files become entries, and accepted directories are pushed for
                                // later visits.
                                if (filter.accept(childFile)) {
                                    if (childFile.isFile()) {
                                        ret.add(new MediaWrapper(childFile.getAbsolutePath()));
                                    } else if (childFile.isDirectory()) {
                                        stack.push(childFile);
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        // unreadable folder: skip it
                    }
                }
            }

            return ret;
        }

        @Override
        public void onPostExecute(ArrayList<MediaWrapper> aLong) {
            super.onPostExecute(aLong);
            // A cancelled or failed walk leaves the MediaStore list published earlier in place.
            if (isCancelled() || aLong == null) {
                return;
            }
            // Shallow copy: the list is new, but the MediaWrapper objects are shared.
            mediaList = (ArrayList<MediaWrapper>) aLong.clone();
            mediaLoaded = true;
            // Runs the query typed during loading now that data is available.
            if (hasPendingQuery) {
                hasPendingQuery = false;
                if (pendingQuery != null) {
                    search(pendingQuery);
                }
            }
        }
        @Override
        public void onProgressUpdate(final ArrayList<MediaWrapper>... paths) {
            super.onProgressUpdate(paths);
            try {
                mediaList = (ArrayList<MediaWrapper>) paths[0].clone();
                // Searching is enabled as soon as the MediaStore list arrives; the full scan later
                // replaces it.
                mediaLoaded = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }



    public class SearchTask extends AsyncTask<String, ArrayList<MediaWrapper>, ArrayList<MediaWrapper>> {
        @Override
        public ArrayList<MediaWrapper> doInBackground(String[] objects) {
            final String query = objects[0];

            final ArrayList<MediaWrapper> matches = new ArrayList<>();
            try {

                if(mediaList != null && mediaList.size() > 0) {
                    int i=0;
                    for (MediaWrapper video : mediaList) {
                        if (isCancelled())
                            return null;
                        // Entries without a path are skipped and not counted in i, which drives
                        // progress publishing.
                        if(video.path==null){
                            continue;
                        }
                        ++i;
                        String temp =video.path.toLowerCase();

                        File file = new File(video.path);
                        // Files deleted since loading are left out of the results.
                        if(file.exists()) {

                            // The whole query as a substring of the lowercased path matches first.
                            if (temp.contains(query.toLowerCase())) {
                                if(!matches.contains(video)) {
                                    matches.add(video);
                                }

                            } else {
                                // Otherwise, for a query of several words, any one word is enough;
                                // for example "cat video" against "/sdcard/cat.mp4" matches
                                // through "cat".
                                String[] qarr = query.toLowerCase().split(" ");
                                if (qarr != null && qarr.length > 1) {
                                    for (String s : qarr) {
                                        if (temp.contains(s)) {
                                            if(!matches.contains(video)) {
                                                matches.add(video);
                                            }
                                            break;
                                        }
                                    }
                                }
                            }

                            // Lists over 200 entries publish a snapshot every quarter; with 1000
                            // entries this happens when i reaches 250, 500, 750 and 1000. The copy
                            // keeps the adapter from sharing the list that is still growing.
                            if(mediaList.size() > 200 && (i % (mediaList.size() / 4)) == 0) {
                                publishProgress(new ArrayList<>(matches));
                            }

                        }
                    }
                    // Stored only after a full pass over a non-empty list, so the delete and
                    // rename events rerun this query.
                    pendingQuery = query.toLowerCase();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return matches;
        }

        @Override
        public void onProgressUpdate(final ArrayList<MediaWrapper>... paths) {
            super.onProgressUpdate(paths);
            try {
                // Progress from a search that a newer query cancelled is dropped.
                if (isCancelled())
                    return;
                updateList(paths[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onPostExecute(ArrayList<MediaWrapper> aLong) {
            super.onPostExecute(aLong);
            if (isCancelled() || aLong == null)
                return;
            updateList(aLong);
            aLong.size();
        }

        private void updateList(ArrayList<MediaWrapper> albumList) {

            // The update is dropped, not retried, while RecyclerView is computing layout; the next
            // progress or final result replaces it.
            if (recyclerView != null && !recyclerView.isComputingLayout()) {

                if (mediaAdapter != null) {
                    mediaAdapter.setItems(albumList);
                }
            }
        }


    }
}
