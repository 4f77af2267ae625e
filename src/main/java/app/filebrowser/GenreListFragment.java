/*
 * Shows the device's media genres in a swipe-to-refresh list. GenreLoadTask reads the genre cursor
 * off the main thread and, for each genre row, queries that genre's members to fill in a count.
 * The shared genres list changes only in onPostExecute, on the main thread, so the adapter built
 * in onCreate keeps the same list object across reloads. A tap opens the genre's detail list in
 * MainActivity, and a long press opens a menu that acts on the genre's song ids. The inherited
 * registered flag is set after the first completed load and stops a retained instance from
 * reloading when its view is recreated.
 */
package app.filebrowser;

import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.mp.videoplayer.R;
import com.mp.videoplayer.activity.MainActivity;

import app.ui.common.ItemClickSupport;
import app.ui.common.LongStringPair;
import app.ui.library.GenreAdapter;
import app.util.AppUtils;
import app.util.MediaUtils;
import app.playlist.ui2.PlaylistUtils;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Lists genres from queryGenres with 102, each with its member count.
 * Clicks open them as type-102 bucket details.
 */
public class GenreListFragment extends EventBusFragment {
    public static final int initialType = 0;
    /**
     * The adapter holds this exact list object, so reloads must refill it in place with clear and
     * addAll rather than assign a new list.
     */
    public ArrayList<LongStringPair> genres;
    public GenreAdapter adapter;
    public ProgressBar progressBar;
    public SwipeRefreshLayout swipeRefresh;
    /**
     * Holds the most recent load; it is null before the first load and after cancelLoad cancels an
     * unfinished task.
     */
    public GenreLoadTask loadTask;

    /**
     * Cancels only a task that is pending or running. A finished task stays referenced, which lets
     * AppUtils.isTaskFinished in onMessageEvent see a completed load.
     */
    public final void cancelLoad() {
        if(loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    /**
     * An unfinished task is cancelled before a new one starts, so only the newest task publishes
     * results, because a cancelled AsyncTask never reaches onPostExecute.
     */
    public final void reloadAlbums() {
        if(loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED)
            loadTask.cancel(true);
        loadTask = new GenreLoadTask();
        loadTask.execute();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // After the first load completes, registered is true, so a retained instance whose view is
        // recreated keeps its list and skips the query.
        if (!registered) {
            reloadAlbums();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps genres, adapter and any running loadTask across
        // configuration changes, and onCreate is not repeated.
        setRetainInstance(true);
        genres = new ArrayList<>();
        adapter = new GenreAdapter(getLifecycleActivity(), genres);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frgmnt_swipe_recycler, container, false);
        RecyclerView rv = (RecyclerView) view.findViewById(R.id.rv);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar2);
        RecyclerView.LayoutManager lm = new LinearLayoutManager(getLifecycleActivity());
        rv.setLayoutManager(lm);
        rv.setAdapter(adapter);

        ItemClickSupport.getItemClickSupport(rv).onItemClickListener = new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView recyclerView, int position, View v) {
                // Here the pair's timestamp field carries the genre id, taken from cursor column 0
                // in doInBackground.
                final long genreId = genres.get(position).timestamp;
                // Only a MainActivity host can open the detail list; under any other host a tap
                // does nothing.
                if(getLifecycleActivity() instanceof MainActivity) {
                    MainActivity activity = (MainActivity) getLifecycleActivity();
                    // Type 102 matches the case in TrackDetailsFragment.loadCursor that parses
                    // this string back into a long genre id.
                    activity.openBucketDetail(String.valueOf(genreId), 102);
                }
            }
        };
        ItemClickSupport.getItemClickSupport(rv).onItemLongClickListener = new ItemClickSupport.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(RecyclerView recyclerView, int position, View v) {
                final long genreId = genres.get(position).timestamp;
                // The ids are read once, only to decide whether to show the menu. A null result
                // still consumes the long press. Each menu action fetches the ids again when it
                // runs.
                long [] mList = MediaUtils.getGenreSongIds(getLifecycleActivity(), genreId);
                if(mList == null)
                    return true;
                PopupMenu popupMenu = new PopupMenu(getContext(), v.findViewById(R.id.img_menu));
                popupMenu.inflate(R.menu.context_music_album);
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.action_play:
                                // Posting to a Handler created on the main thread defers the work
                                // until the click callback has returned.
                                new Handler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        MediaUtils.playSongs(getLifecycleActivity(),
                                                MediaUtils.readAllIds(MediaUtils.queryGenreMembers(getLifecycleActivity(), genreId)), 0, false);
                                    }
                                });
                                break;
                            case R.id.playlist_next:
                                new Handler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        MediaUtils.addSongsToQueue(getLifecycleActivity(), MediaUtils.getGenreSongIds(getLifecycleActivity(), genreId), 2);
                                    }
                                });
                                break;
                            case R.id.action_addtoqueue:
                                new Handler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        MediaUtils.addSongsToQueue(getLifecycleActivity(), MediaUtils.getGenreSongIds(getLifecycleActivity(), genreId), 3);
                                    }
                                });
                                break;
                            case R.id.action_addtoplaylist:
                                new Handler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        PlaylistUtils.addToPlaylist(getLifecycleActivity(), MediaUtils.getGenreSongIds(getLifecycleActivity(), genreId));
                                    }
                                });
                                break;
                            case R.id.action_send:
                                // Send and delete run at once inside the click callback rather
                                // than being posted.
                                MediaUtils.shareSongs(getLifecycleActivity(), MediaUtils.getGenreSongIds(getLifecycleActivity(), genreId), false);
                                break;
                            case R.id.action_delete:
                                MediaUtils.deleteSongs(getLifecycleActivity(), MediaUtils.getGenreSongIds(getLifecycleActivity(), genreId));
                                break;
                        }
                        // Every item, including one matched by no case, is reported as handled.
                        return true;
                    }
                });
                popupMenu.show();
                return true;
            }
        };

        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swiperefresh);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh restarts the load; the spinner stops in onPostExecute, or stays
                // on if the task is cancelled.
                reloadAlbums();
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        // The task writes to progressBar and swipeRefresh, which belong to this view, so it is
        // stopped before the view goes.
        cancelLoad();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        cancelLoad();
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(String action) {
        if(action == null)
            return;
        // An event that arrives while a load is unfinished is dropped, so a "filedel" burst does
        // not restart the query many times.
        if(!AppUtils.isTaskFinished(loadTask))
            return;

        switch (action) {
            case "filedel":
                reloadAlbums();
                break;
            // "thmclr" is accepted but changes nothing here.
            case "thmclr":

                break;
        }
    }

    /**
     * Raw AsyncTask whose result is an ArrayList of LongStringPair, or null when the genre cursor
     * could not be opened or the task was cancelled.
     */
    public class GenreLoadTask extends AsyncTask {
        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // progressBar is used without a null check, so reloadAlbums must run only after
            // onCreateView has set it.
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public Object doInBackground(Object... params) {
            if(isCancelled())
                return null;
            // Column 0 is read as the genre id and column 1 as its name.
            Cursor cursor = MediaUtils.queryCategory(getLifecycleActivity(), 102);
            if(cursor != null) {
                ArrayList<LongStringPair> al = new ArrayList<LongStringPair>();
                while (cursor.moveToNext()) {
                    // Cancellation is checked per row, and the outer cursor is closed on this
                    // path.
                    if (isCancelled()) {
                        cursor.close();
                        return null;
                    }
                    LongStringPair pair = null;
                    // A failure while reading one genre is caught inside the loop, so the other
                    // rows still load.
                    try {
                        long id = cursor.getLong(0);
                        String name = cursor.getString(1);
                        pair = new LongStringPair(id, name);
                        // Each genre's members come from the "external" volume's Members URI for
                        // that genre id.
                        Uri uri = MediaStore.Audio.Genres.Members.getContentUri("external", id);
                        String[] projection2 = new String[]{MediaStore.Audio.Genres.Members.DISPLAY_NAME};
                        Cursor cursor2 = getContext().getContentResolver().query(uri, projection2, null, null, null);
                        if (cursor2 != null) {
                            // The count is set only when the members cursor has at least one row.
                            // A genre with 12 members gets count 12, and an empty genre keeps the
                            // count the pair was built with.
                            if (cursor2.moveToFirst())
                                pair.count = cursor2.getCount();

                            cursor2.close();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    al.add(pair);
                }
                cursor.close();
                return al;
            }
            // A null genre cursor yields a null result, which onPostExecute treats as "keep the
            // current list".
            return null;
        }

        @Override
        public void onPostExecute(Object result) {
            super.onPostExecute(result);
            // Both views are null-checked because the task may finish after the view has been
            // destroyed.
            if(progressBar != null)
                progressBar.setVisibility(View.INVISIBLE);
            if(isCancelled())
                return;
            if(swipeRefresh != null)
                swipeRefresh.setRefreshing(false);
            // On a null result the old list stays, but the adapter is still notified and
            // registered is still set.
            if(result != null) {
                genres.clear();
                genres.addAll((ArrayList<LongStringPair>) result);
            }
            adapter.notifyDataSetChanged();
            registered = true;
        }
    }
}
