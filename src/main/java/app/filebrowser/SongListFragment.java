/*
 * Lists the tracks from MediaUtils.getAllSongsCursor in a list that can be refreshed by swiping,
 * with options-menu entries that change the sort order and reload. Selection runs through a
 * support ActionMode. The mode's presence, not a flag, switches taps between playing and toggling
 * rows in selectedPositions, which the adapter shares. Ending the mode, by a finished action or
 * otherwise, clears the selection in onDestroyActionMode. Whether the mode was active is saved in
 * the instance state and restarted after recreation. Each row's menu button opens a popup of
 * actions for that one track, and a string bus event can trigger a reload.
 */
package app.filebrowser;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.mp.videoplayer.R;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.ui.common.ItemClickSupport;
import app.playlist.ui2.PlaylistUtils;
import app.ui.library.TrackAdapter;
import app.util.AppUtils;
import app.util.MediaUtils;

public class SongListFragment extends EventBusFragment implements TrackAdapter.TrackClickListener {

    public TrackAdapter adapter;
    public RecyclerView recyclerView;
    public SwipeRefreshLayout swipeRefresh;
    public TrackListLoadTask loadTask;
    public ProgressBar progressBar;
    /**
     * Adapter positions of the selected rows. This is the same list object the adapter was built
     * with, so the adapter sees changes made here.
     */
    public ArrayList<Integer> selectedPositions;
    /**
     * Non-null while the contextual bar is shown. It is set on a long press or on restore, and
     * nulled in onDestroyActionMode.
     */
    public ActionMode actionMode;

    public static final int DEFAULT_REQUEST = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained instance keeps the adapter, cursor and selection across activity
        // recreation. onViewCreated relies on this to skip reloading.
        setRetainInstance(true);
        setHasOptionsMenu(true);
        selectedPositions = new ArrayList<>();
        adapter = new TrackAdapter(getLifecycleActivity(), null, selectedPositions);
        adapter.listener = this;
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        // The sort entries are added to the menu passed in. Their clicks are handled in
        // onOptionsItemSelected.
        inflater.inflate(R.menu.frg_songs, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.frgmnt_swipe_recycler, container, false);
        recyclerView = v.findViewById(R.id.rv);
        progressBar = v.findViewById(R.id.progressBar2);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getLifecycleActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        ItemClickSupport.getItemClickSupport(recyclerView).onItemClickListener = new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView parent, final int position, View v) {
                // While the action mode is shown, a tap toggles its row and rebinds only that row.
                // An empty selection does not end the mode.
                if (actionMode != null) {
                    if (selectedPositions != null) {
                        toggleSelection(SongListFragment.this, position);
                        recyclerView.getAdapter().notifyItemChanged(position);
                    }
                } else {
                    final Cursor cu = ((TrackAdapter) recyclerView.getAdapter()).cursor;
                    if (cu != null)
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                MediaUtils.playSongs(getLifecycleActivity(), MediaUtils.readAllIds(cu), position, false);
                            }
                        });
                }
            }
        };
        ItemClickSupport.getItemClickSupport(recyclerView).onItemLongClickListener = new ItemClickSupport.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(RecyclerView parent, int position, View v) {
                // With a mode already shown, further long presses are not handled and do not
                // toggle.
                if (actionMode != null) {
                    return false;
                }
                // Starting the mode invokes onCreateActionMode, which inflates the selection menu.
                // The first long-pressed row becomes the first selection.
                actionMode = ((AppCompatActivity) getLifecycleActivity()).startSupportActionMode(actionCallback);
                if (selectedPositions != null) {
                    toggleSelection(SongListFragment.this, position);
                    recyclerView.getAdapter().notifyItemChanged(position);
                }

                AppUtils.setActionModeBackground(getLifecycleActivity());
                return true;
            }
        };
        swipeRefresh = v.findViewById(R.id.swiperefresh);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadTracks();
            }
        });
        // The root view has to be focusable and focused to receive the back key in its listener.
        v.setFocusableInTouchMode(true);
        v.requestFocus();
        v.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Back key is consumed while the action mode is shown
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        if (actionMode != null) {
                            // The down event of back is consumed while the mode is shown, so the
                            // host does not act on it.
                            return true;
                        }
                    }
                }
                return false;
            }
        });
        return v;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // registered is set only when a cursor arrives, so a recreated view of the retained
        // instance reuses the existing cursor.
        if (!registered) {
            loadTracks();
        }
        if (savedInstanceState != null) {
            // Only the flag is saved. The selected positions are whatever selectedPositions holds
            // in this instance.
            if (savedInstanceState.getBoolean("actnmd", false)) {
                actionMode = ((AppCompatActivity) getLifecycleActivity()).startSupportActionMode(actionCallback);
                AppUtils.setActionModeBackground(getLifecycleActivity());
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Records whether the action mode was open so onViewCreated can start it again.
        outState.putBoolean("actnmd", actionMode != null);
        super.onSaveInstanceState(outState);
    }

    /**
     * The query runs in doInBackground, and the adapter and indicators are updated on the main
     * thread.
     */
    public class TrackListLoadTask extends AsyncTask {

        @Override
        public Object doInBackground(Object... objects) {
            return MediaUtils.getAllSongsCursor(getContext());
        }

        @Override
        public void onCancelled(Object o) {
            if (o != null)
                ((Cursor) o).close();
        }

        @Override
        public void onPostExecute(Object o) {
            super.onPostExecute(o);
            if (progressBar != null)
                progressBar.setVisibility(View.INVISIBLE);
            // For a cancelled task only the progress bar is hidden. The swipe indicator and the
            // adapter's cursor are left as they are.
            if (isCancelled())
                return;
            if (swipeRefresh != null)
                swipeRefresh.setRefreshing(false);
            // The new cursor replaces the adapter's previous one and becomes the cursor that taps,
            // popups and selection actions read.
            adapter.swapCursor((Cursor) o);
            registered = true;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // Runs before the query on the main thread. progressBar must already exist, so
            // loadTracks has to follow onCreateView.
            progressBar.setVisibility(View.VISIBLE);
        }
    }


    @Override
    public void onItemClick(View v, final int pos) {
        final Cursor cursor = ((TrackAdapter) recyclerView.getAdapter()).cursor;
        if (cursor == null) return;
        if (cursor.getCount() < 1) return;
        try {
            cursor.moveToPosition(pos);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        String title = cursor.getString(cursor
                .getColumnIndex(MediaStore.Audio.Media.TITLE));
        // The id is captured so every popup action targets this row even if the shared cursor
        // moves later.
        final long id = cursor.getLong(cursor
                .getColumnIndex(MediaStore.Audio.Media._ID));
        PopupMenu micon = new PopupMenu(getContext(), v.findViewById(R.id.img_menu));
        micon.inflate(R.menu.context_music_track);
        micon.setOnMenuItemClickListener(
                new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(final MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.playlist_next:
                                // The last argument is 2 here and 3 for the add-to-queue entries.
                                // The values are passed through to MediaUtils unchanged.
                                MediaUtils.addSongsToQueue(getContext(), new long[]{id},
                                        2);
                                break;
                            case R.id.action_play: {
                                new Handler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        MediaUtils.playSongs(getContext(), new long[]{id}, 0, false);
                                    }
                                });
                            }
                            break;
                            case R.id.action_addtoplaylist: {
                                PlaylistUtils.addToPlaylist(getContext(), new long[]{id});
                            }
                            break;
                            case R.id.action_addtoqueue: {
                                MediaUtils.addSongsToQueue(getContext(), new long[]{id},
                                        3);
                            }
                            break;
                            case R.id.action_addtoqueue_all: {
                                new Handler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Queues every id in the cursor captured when the popup
                                        // opened.
                                        MediaUtils.addSongsToQueue(getContext(), MediaUtils.readAllIds(cursor),
                                                3);
                                    }
                                });
                            }
                            break;
                            case R.id.action_search: {
                                MediaUtils.showSearchOrLyrics(getLifecycleActivity(), id, 103);
                            }
                            break;
                            case R.id.action_send: {
                                MediaUtils.shareSongs(getContext(), new long[]{id}, false);
                            }
                            break;
                            case R.id.action_delete: {
                                MediaUtils.deleteSongs(getLifecycleActivity(), new long[]{id});
                            }
                            break;
                            case R.id.action_cut: {
                                String[] p = MediaUtils.songProjection;
                                app.util2.AppUtils.startCut(MediaUtils.getSongPath(getContext(), id));
                            }
                            break;
                            case R.id.action_details: {
                                MediaUtils.showSongDetails(getContext(), id);
                            }
                            break;
                            case R.id.action_setring: {
                                MediaUtils.showSetRingtoneDialog(getContext(), id);
                            }
                            break;

                        }
                        // Any item, including one not listed, is reported as handled.
                        return true;
                    }
                });
        micon.show();
    }

    /**
     * The reference is nulled only for a task that was cancelled here. A finished task stays so
     * isTaskFinished can see it.
     */
    public final void cancelLoad() {
        if (loadTask != null)
            if (loadTask.getStatus() != AsyncTask.Status.FINISHED) {
                loadTask.cancel(true);
                loadTask = null;
            }
    }

    /**
     * An unfinished previous task is cancelled, and a new task is always made because an AsyncTask
     * runs only once.
     */
    public final void loadTracks() {
        if (loadTask != null)
            if (loadTask.getStatus() != AsyncTask.Status.FINISHED) {
                loadTask.cancel(true);
            }
        loadTask = new TrackListLoadTask();
        loadTask.execute();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_defaulto:
                MediaUtils.setSongSortOrder(getLifecycleActivity(), MediaStore.Audio.AudioColumns.TITLE);
                loadTracks();
                return true;
            case R.id.action_artist:
                MediaUtils.setSongSortOrder(getLifecycleActivity(), MediaStore.Audio.AudioColumns.ARTIST);
                loadTracks();
                return true;
            case R.id.action_album:
                MediaUtils.setSongSortOrder(getLifecycleActivity(), MediaStore.Audio.AudioColumns.ALBUM);
                loadTracks();
                return true;
            case R.id.action_date:
                MediaUtils.setSongSortOrder(getLifecycleActivity(), MediaStore.Audio.AudioColumns.DATE_ADDED);
                loadTracks();
                return true;
            case R.id.action_duration:
                MediaUtils.setSongSortOrder(getLifecycleActivity(), MediaStore.Audio.AudioColumns.DURATION);
                loadTracks();
                return true;
            case R.id.action_title:
                MediaUtils.setSongSortOrder(getLifecycleActivity(), MediaStore.Audio.AudioColumns.TITLE);
                loadTracks();
                return true;
            default:
                return false;
        }
    }

    /**
     * Integer.valueOf makes remove(Object) run rather than remove(int index). With [5, 2, 9],
     * remove(2) would drop 9. Unlike the selection fragment, removing the last entry leaves the
     * action mode open.
     */
    public static void toggleSelection(SongListFragment instance, int pos) {

        if (instance.selectedPositions.contains(pos))
            instance.selectedPositions.remove(Integer.valueOf(pos));
        else {
            instance.selectedPositions.add(pos);
        }
    }


    /**
     * Drives the contextual bar. Creation inflates the selection menu, an item click runs the
     * selected action, and destruction resets the selection state.
     */
    public final ActionMode.Callback actionCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(final ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.frg_action_mod, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
            // Any item id is forwarded, and MediaUtils chooses the action. With no cursor nothing
            // runs and the mode stays open.
            Cursor cursor = ((TrackAdapter) recyclerView.getAdapter()).cursor;
            if (cursor != null)
                MediaUtils.handleSongAction(getLifecycleActivity(), MediaUtils.readIdsAtPositions(cursor, selectedPositions), item.getItemId(), false, new MediaUtils.ActionFinishedListener() {
                    @Override
                    public void onFinished() {
                        // Finishing the mode leads to onDestroyActionMode, which clears the
                        // selection.
                        if (mode != null)
                            mode.finish();
                    }
                });
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // With actionMode null, taps play again and a long press can start a new mode.
            // Clearing the list and redrawing every row removes the selected look.
            actionMode = null;
            if (selectedPositions != null) {
                selectedPositions.clear();
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    };


    @Override
    public void onDestroyView() {
        // Stops an unfinished query when the view goes away.
        cancelLoad();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        cancelLoad();
        if (adapter.cursor != null)
            adapter.cursor.close();
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(String event) {
        if (event != null) {
            if (!AppUtils.isTaskFinished(loadTask)) return;
            if (event.equals("filedel")) {
                loadTracks();
                return;
            }
            event.equals("thmclr");
        }
    }
}
