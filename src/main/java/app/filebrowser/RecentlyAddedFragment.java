/*
 * Shows the tracks returned by MediaUtils.queryRecentlyAdded in a list that can be refreshed by
 * swiping. TrackLoadTask runs the query off the main thread and hands the resulting cursor to a
 * TrackAdapter. A tap plays the whole cursor starting at that row. A long press starts a selection
 * mode: taps then toggle row positions in selectedPositions, and the toolbar menu is replaced with
 * a selection menu. Each row's menu button opens a popup of actions for that one track. Selection
 * actions run over the ids at the selected positions and end the mode when they finish.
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
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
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

public class RecentlyAddedFragment extends EventBusFragment implements TrackAdapter.TrackClickListener {

    public TrackAdapter adapter;
    public RecyclerView recyclerView;
    public SwipeRefreshLayout swipeRefresh;
    public TrackLoadTask loadTask;
    public ProgressBar progressBar;
    /**
     * Adapter positions of the selected rows. This same list object is handed to TrackAdapter, so
     * the adapter sees changes made here without being told. The elements are Integer objects, so
     * removal has to go through Integer.valueOf (see toggleSelection).
     */
    public ArrayList<Integer> selectedPositions;

    /**
     * True from the first long press until exitSelectionMode. It decides whether a tap toggles or
     * plays, and whether onCreateOptionsMenu reapplies the selection menu.
     */
    public boolean selectionMode = false;
    public static final int DEFAULT_REQUEST = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance survives activity recreation, and with it the adapter, cursor, selection
        // list and any running loadTask. Because of that, onViewCreated reloads only if no cursor
        // has been delivered yet.
        setRetainInstance(true);
        setHasOptionsMenu(true);
        selectedPositions = new ArrayList<>();
        // The adapter starts with no cursor and shows rows only after TrackLoadTask swaps one in.
        // It is built here, not in onCreateView, so a new view reuses the retained adapter.
        adapter = new TrackAdapter(getLifecycleActivity(), null, selectedPositions);
        adapter.listener = this;
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        // While selecting, the toolbar's own menu is cleared and refilled with the selection menu.
        // The menu passed in is not changed by this branch.
        if (selectionMode)
            inflateSelectionMenu();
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
                // In selection mode a tap toggles the row. notifyItemChanged rebinds only that row
                // so its selected state redraws. Deselecting the last row also ends the mode
                // inside toggleSelection.
                if (selectionMode) {
                    toggleSelection(RecentlyAddedFragment.this, position);
                    recyclerView.getAdapter().notifyItemChanged(position);
                } else {
                    final Cursor cu = ((TrackAdapter) recyclerView.getAdapter()).cursor;
                    if (cu != null)
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                // All ids of the cursor are passed with the tapped position as the
                                // start index. Tapping row 4 of 10 queues all 10 ids and starts
                                // playback at the fifth.
                                MediaUtils.playSongs(getLifecycleActivity(), MediaUtils.readAllIds(cu), position, false);
                            }
                        });
                }
            }
        };
        ItemClickSupport.getItemClickSupport(recyclerView).onItemLongClickListener = new ItemClickSupport.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(RecyclerView parent, int position, View v) {
                // Only the first long press enters the mode and swaps the menu. Later long presses
                // just toggle their row like a tap.
                if (!selectionMode) {
                    selectionMode = true;
                    inflateSelectionMenu();
                }
                if (selectedPositions != null) {
                    toggleSelection(RecentlyAddedFragment.this, position);
                    recyclerView.getAdapter().notifyItemChanged(position);
                }
                return true;
            }
        };
        swipeRefresh = v.findViewById(R.id.swiperefresh);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A swipe reruns the query. The swipe indicator is turned off again in
                // onPostExecute.
                loadTracks();
            }
        });
        // Back key leaves the selection mode
        v.setFocusableInTouchMode(true);
        // The root view has to be focusable and actually focused for its key listener to receive
        // the back key.
        v.requestFocus();
        v.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean consumed = false;
                // Only ACTION_DOWN of back is examined. Outside selection mode false is returned,
                // so the host handles back as usual.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        try {
                            if (selectionMode) {
                                consumed = true;
                                exitSelectionMode();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                return consumed;
            }
        });
        return v;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // registered becomes true only when a cursor has been delivered, so a retained instance
        // whose view is rebuilt keeps its existing cursor and does not query again.
        if (!registered) {
            loadTracks();
        }
    }

    /**
     * Raw AsyncTask: the query runs in doInBackground, and the cursor is applied on the main
     * thread in onPostExecute.
     */
    public class TrackLoadTask extends AsyncTask {

        @Override
        public Object doInBackground(Object... objects) {
            return MediaUtils.queryRecentlyAdded(getContext());
        }

        @Override
        public void onPostExecute(Object o) {
            super.onPostExecute(o);
            // Both indicators are turned off before the cancellation check, so they stop even when
            // the result is dropped.
            if (progressBar != null)
                progressBar.setVisibility(View.INVISIBLE);
            if (swipeRefresh != null)
                swipeRefresh.setRefreshing(false);
            if (isCancelled())
                return;
            // The new cursor replaces the adapter's previous one and becomes the cursor that taps,
            // popups and selection actions read.
            adapter.swapCursor((Cursor) o);
            // Read by onViewCreated to skip the initial load when the view is recreated.
            registered = true;

        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // This runs on the main thread before the query. progressBar must already be set, so
            // loadTracks has to follow onCreateView.
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onCancelled(Object o) {
            // A cancelled task does not reach onPostExecute, so its cursor is closed here.
            if (o != null)
                ((Cursor) o).close();
        }
    }


    @Override
    public void onItemClick(View v, final int pos) {
        final Cursor cursor = ((TrackAdapter) recyclerView.getAdapter()).cursor;
        if (cursor == null) return;
        if (cursor.getCount() < 1) return;
        try {
            // Positions the adapter's shared cursor on the tapped row so the column reads below
            // take that row's values. The cursor is left at that row afterwards.
            cursor.moveToPosition(pos);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        String title = cursor.getString(cursor
                .getColumnIndex(MediaStore.Audio.Media.TITLE));
        // The id is read once and captured, so each popup action targets this track even if the
        // cursor moves before the user picks.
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
                                // The last argument is 2 here and 3 for both add-to-queue entries.
                                // The values are passed to MediaUtils unchanged.
                                MediaUtils.addSongsToQueue(getContext(), new long[]{id},
                                        2);
                                break;
                            case R.id.action_play: {
                                // A one-element id array with start index 0 plays just this track.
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
                                        // opened, not only the tapped track.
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
                        // Every item, including ids not listed above, is reported as handled.
                        return true;
                    }
                });
        micon.show();
    }

    /**
     * The reference is dropped only when an unfinished task is cancelled. A finished task stays
     * referenced so onMessageEvent can see that it finished.
     */
    public final void cancelLoad() {
        if (loadTask != null)
            if (loadTask.getStatus() != AsyncTask.Status.FINISHED) {
                loadTask.cancel(true);
                loadTask = null;
            }
    }

    /**
     * An unfinished previous task is cancelled first. A fresh task is always created because an
     * AsyncTask instance can execute only once.
     */
    public final void loadTracks() {
        if (loadTask != null)
            if (loadTask.getStatus() != AsyncTask.Status.FINISHED) {
                loadTask.cancel(true);
            }
        loadTask = new TrackLoadTask();
        loadTask.execute();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_addtoplaylist:
            case R.id.action_addtoqueue:
            case R.id.action_delete:
            case R.id.action_playnextc:
            case R.id.action_send:
            case R.id.action_playsel: {
                Cursor cursor = ((TrackAdapter) recyclerView.getAdapter()).cursor;
                if (cursor != null)
                    MediaUtils.handleSongAction(getLifecycleActivity(), MediaUtils.readIdsAtPositions(cursor, selectedPositions), item.getItemId(), false, new MediaUtils.ActionFinishedListener() {
                        @Override
                        public void onFinished() {
                            exitSelectionMode();
                        }
                    });
                return true;
            }
            default:
                return false;
        }
    }

    /**
     * Works on an explicit instance. Integer.valueOf makes remove(Object) run instead of
     * remove(int index). For [5, 2, 9], toggling 2 with remove(2) would drop the 9 instead of the
     * 2. Removing the last entry ends selection mode.
     */
    public static void toggleSelection(RecentlyAddedFragment instance, int pos) {

        if (instance.selectedPositions.contains(pos)) {
            instance.selectedPositions.remove(Integer.valueOf(pos));
            if (instance.selectedPositions.size() < 1) {
                instance.exitSelectionMode();
            }
        } else {
            instance.selectedPositions.add(pos);
        }
    }

    /**
     * Looks up the toolbar in the host activity and replaces its menu items. With no toolbar found
     * nothing changes, although selectionMode may already be true. The fragment must be attached.
     */
    public final void inflateSelectionMenu() {
        FragmentActivity activity = getLifecycleActivity();
        Toolbar t = activity.findViewById(R.id.toolbar);
        if (t != null) {
            t.getMenu().clear();
            t.inflateMenu(R.menu.frg_action_mod);
        }
    }

    /**
     * Clears the shared list, then notifyDataSetChanged redraws every row as unselected.
     * Invalidating the menu rebuilds it, and since selectionMode is now false, onCreateOptionsMenu
     * no longer reapplies the selection menu. The host must be an AppCompatActivity.
     */
    public final void exitSelectionMode() {
        selectionMode = false;
        if (selectedPositions != null) {
            selectedPositions.clear();
            recyclerView.getAdapter().notifyDataSetChanged();
        }
        AppCompatActivity appCompatActivity = (AppCompatActivity) getLifecycleActivity();
        appCompatActivity.supportInvalidateOptionsMenu();
    }

    @Override
    public void onDestroyView() {
        // Stops an unfinished query when the view is torn down.
        cancelLoad();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Also stops it when the fragment itself is destroyed.
        cancelLoad();
        if (adapter.cursor != null)
            adapter.cursor.close();
        super.onDestroy();
    }

    /**
     * Delivered on the main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(String event) {
        if (event != null) {
            // While a load is still running the event is ignored, so a second query is not started
            // over it.
            if (!AppUtils.isTaskFinished(loadTask)) return;
            // A "filedel" event rereads the tracks.
            if (event.equals("filedel")) {
                loadTracks();
                return;
            }
            event.equals("thmclr");
        }
    }
}
