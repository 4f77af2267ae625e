/*
 * Lists the tracks of one bucket, one genre or the recently added set, chosen by the "bucketname"
 * and "type" arguments, through a cursor held by TrackAdapter. A row tap plays the whole cursor
 * from that row, or toggles the row's selection while a contextual action mode is open. A long
 * press opens that mode, and its items act on the selected positions through
 * MediaUtils.handleSongAction. selectedIds is shared with the adapter so selected rows can be
 * drawn, and it is cleared when the mode ends. The adapter's own click callback opens a per-track
 * popup menu. A "filedel" event reloads the cursor.
 */
package app.filebrowser;

import android.database.Cursor;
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

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mp.videoplayer.MyApplication;
import com.mp.videoplayer.R;

import androidx.core.graphics.ColorUtils;
import app.util.AppUtils;
import app.util.MediaUtils;
import app.playlist.ui2.PlaylistUtils;
import app.ui.common.ItemClickSupport;
import app.ui.library.TrackAdapter;

import java.util.ArrayList;
import java.util.Random;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TrackDetailsFragment extends EventBusFragment implements TrackAdapter.TrackClickListener {
    /**
     * Both fields are read from the arguments in onCreateView and reused by onMessageEvent to
     * rerun the same query.
     */
    public String bucketName;
    public int type;
    public RecyclerView recyclerView;

    public TrackAdapter adapter;
    /**
     * Non-null exactly while the contextual mode is open; row taps, long presses and the back key
     * all branch on it.
     */
    public ActionMode actionMode;
    /**
     * Holds adapter positions, not media ids. The same list is passed to the adapter, so it sees
     * changes once notified.
     */
    public ArrayList<Integer> selectedIds;

    public final ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
            MenuInflater inflater = actionMode.getMenuInflater();
            inflater.inflate(R.menu.action_mod_m_details, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
            // Returning false tells the framework that the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(final ActionMode actionMode, MenuItem menuItem) {
            if(recyclerView == null)
                return true;
            TrackAdapter tAdapter = (TrackAdapter) recyclerView.getAdapter();
            Cursor cursor = tAdapter.cursor;
            // Selected positions become media ids through the adapter's current cursor; for
            // example, positions [0, 3] yield the ids of rows 0 and 3. The mode closes only when
            // handleSongAction reports it has finished.
            if(cursor != null)
                MediaUtils.handleSongAction(getLifecycleActivity(), MediaUtils.readIdsAtPositions(cursor, selectedIds),
                        menuItem.getItemId(), false, new MediaUtils.ActionFinishedListener() {
                            @Override
                            public void onFinished() {
                                if (actionMode != null)
                                    actionMode.finish();
                            }
                        });
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode actionMode) {
            // Clearing the field first makes later taps play again instead of toggling. The
            // selection is then emptied and every row redrawn to drop its highlight.
            TrackDetailsFragment.this.actionMode = null;
            if(selectedIds != null) {
                selectedIds.clear();
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    };

    /**
     * Removal passes Integer.valueOf so that ArrayList.remove(Object) deletes the value. With a
     * plain int, remove(5) on the list [5] would target index 5 and throw.
     */
    public static void toggleSelection(TrackDetailsFragment fragment, int pos) {
        if(fragment.selectedIds.contains(pos))
            fragment.selectedIds.remove(Integer.valueOf(pos));
        else fragment.selectedIds.add(Integer.valueOf(pos));
    }

    /**
     * Moves the adapter's shared cursor to the row and reads its title and id. A null or empty
     * cursor, or a failed move, returns without a menu.
     */
    @Override
    public void onItemClick(final View v, final int pos) {
        TrackAdapter trackAdapter = (TrackAdapter) recyclerView.getAdapter();
        Cursor cursor = trackAdapter.cursor;
        if(cursor == null)
            return;
        if(cursor.getCount() < 1)
            return;
        try {
            cursor.moveToPosition(pos);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        final String title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
        final long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media._ID));

        PopupMenu popupMenu = new PopupMenu(getContext(), v.findViewById(R.id.img_menu));
        popupMenu.inflate(R.menu.context_music_track);
        // The listener keeps this cursor reference, and "queue all" later reads every row from it.
        popupMenu.setOnMenuItemClickListener(new PopupMenuListener(this, id, pos, cursor, title));
        popupMenu.show();
    }

    /**
     * A static nested class with an explicit fragment reference, instead of an inner class holding
     * one implicitly.
     */
    private static class PopupMenuListener implements PopupMenu.OnMenuItemClickListener {
        private final TrackDetailsFragment fragment;
        private final long id;
        private final int position;
        private final Cursor cursor;
        private final String title;

        PopupMenuListener(TrackDetailsFragment fragment, long id, int pos, Cursor cursor, String title) {
            this.fragment = fragment;
            this.id = id;
            this.position = pos;
            this.cursor = cursor;
            this.title = title;
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            switch (item.getItemId()) {
                case R.id.action_play:
                    // Play and "queue all" are posted to the main looper; the other items run at
                    // once in the callback.
                    new Handler().post(new PlayTrackRunnable(this));
                    break;
                case R.id.action_cut:
                    app.util2.AppUtils.startCut(MediaUtils.getSongPath(fragment.getContext(), id));
                    break;
                case R.id.playlist_next:
                    MediaUtils.addSongsToQueue(fragment.getContext(), new long[]{id}, 2);
                    break;
                case R.id.action_setring:
                    MediaUtils.showSetRingtoneDialog(fragment.getContext(), id);
                    break;
                case R.id.action_send:
                    MediaUtils.shareSongs(fragment.getContext(), new long[]{id}, false);
                    break;
                case R.id.action_addtoqueue:
                    MediaUtils.addSongsToQueue(fragment.getContext(), new long[]{id}, 3);
                    break;
                case R.id.action_addtoqueue_all:
                    new Handler().post(new QueueAllRunnable(this));
                    break;
                case R.id.action_addtoplaylist:
                    PlaylistUtils.addToPlaylist(fragment.getContext(), new long[]{id});
                    break;
                case R.id.action_search:
                    MediaUtils.showSearchOrLyrics(fragment.getLifecycleActivity(), id, 103);
                    break;
                case R.id.action_details:
                    MediaUtils.showSongDetails(fragment.getContext(), id);
                    break;
                case R.id.action_delete:
                    MediaUtils.deleteSongs(fragment.getLifecycleActivity(), new long[]{id});
                    break;
            }
            return true;
        }

        private static class PlayTrackRunnable implements Runnable {
            private final PopupMenuListener menuListener;

            PlayTrackRunnable(PopupMenuListener menuListener) {
                this.menuListener = menuListener;
            }
            @Override
            public void run() {
                // Playback gets a single-id list, so it starts at index 0.
                MediaUtils.playSongs(menuListener.fragment.getContext(), new long[]{menuListener.id}, 0, false);
            }
        }

        private static class QueueAllRunnable implements Runnable {
            private final PopupMenuListener menuListener;

            QueueAllRunnable(PopupMenuListener menuListener) {
                this.menuListener = menuListener;
            }
            @Override
            public void run() {
                // Uses the cursor captured when the menu opened, not whatever cursor the adapter
                // holds when this runs.
                MediaUtils.addSongsToQueue(menuListener.fragment.getContext(), MediaUtils.readAllIds(menuListener.cursor), 3);
            }
        }
    }

    /**
     * Types 100 and 101 query by bucket, 102 treats the name as a genre id and 105 is recently added. An unlisted type
     * leaves the cursor null, which empties the adapter.
     */
    public void loadCursor(String name, int type) {
        Cursor cursor = null;
        switch (type) {
            case 100:
            case 101:
                // The type is passed through, so queryChildSongs itself tells 100 from 101.
                cursor = MediaUtils.queryChildSongs(getLifecycleActivity(), name, type);
                break;
            case 102:
                // This throws NumberFormatException if the name is not numeric, so only numeric
                // genre ids may be sent with type 102.
                cursor = MediaUtils.queryGenreMembers(getLifecycleActivity(), Long.valueOf(name.trim()));
                break;
            case 105:
                // The name plays no part in the recently added query.
                cursor = MediaUtils.queryRecentlyAdded(getContext());
                break;
        }
        if(adapter != null)
            adapter.swapCursor(cursor);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Reopens the contextual mode if it was open when state was saved. The bundle stores only
        // that flag; the selected positions survive only in the retained instance's list.
        if (savedInstanceState != null) {
            if (savedInstanceState.getBoolean("actnmd", false)) {
                actionMode = ((AppCompatActivity) getLifecycleActivity())
                        .startSupportActionMode(actionModeCallback);
                AppUtils.setActionModeBackground(getLifecycleActivity());
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps selectedIds and the adapter across configuration changes.
        setRetainInstance(true);
        setHasOptionsMenu(true);
        selectedIds = new ArrayList<>();
        // The adapter starts without a cursor; loadCursor fills it in onCreateView.
        adapter = new TrackAdapter(getContext(), null, selectedIds);
        // Sends the adapter's own click callback to onItemClick, which opens the per-track popup.
        adapter.listener = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frgmnt_details, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview_details);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        View shuffleHol = view.findViewById(R.id.shufle_hol);
        // 0.2 × 255 truncates to 51, so the shuffle bar gets the primary colour at about 20%
        // opacity.
        int tColor = ColorUtils.setAlphaComponent(MyApplication.primaryColor, (int) (0.2 * 255));
        shuffleHol.setBackgroundColor(tColor);

        bucketName = getArguments().getString("bucketname");
        // getInt returns 0 when "type" is absent, and 0 matches no case in loadCursor, so the list
        // stays empty.
        type = getArguments().getInt("type");

        ItemClickSupport.getItemClickSupport(recyclerView).onItemClickListener = new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView recyclerView, int position, View v) {
                // In selection mode a tap toggles that position and redraws only that row.
                if(actionMode != null) {
                    if (selectedIds != null) {
                        toggleSelection(TrackDetailsFragment.this, position);
                        ((TrackAdapter) TrackDetailsFragment.this.recyclerView.getAdapter()).notifyItemChanged(position);
                    }
                } else {
                    TrackAdapter trackAdapter = (TrackAdapter) TrackDetailsFragment.this.recyclerView.getAdapter();
                    // Otherwise every id in the cursor is played, starting at the tapped adapter
                    // position, which is also the cursor row.
                    final Cursor cursor = trackAdapter.cursor;
                    if(cursor != null)
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                MediaUtils.playSongs(getContext(), MediaUtils.readAllIds(cursor), position, false);
                            }
                        });
                }
            }
        };

        ItemClickSupport.getItemClickSupport(recyclerView).onItemLongClickListener = new ItemClickSupport.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(RecyclerView recyclerView, int position, View v) {
                // Returns false while the mode is already open, so the long press is not consumed.
                if(actionMode != null)
                    return false;
                // Start the CAB using the ActionMode.Callback defined above
                actionMode = ((AppCompatActivity) getLifecycleActivity()).startSupportActionMode(actionModeCallback);
                if(selectedIds != null) {
                    toggleSelection(TrackDetailsFragment.this, position);
                    ((TrackAdapter) TrackDetailsFragment.this.recyclerView.getAdapter()).notifyItemChanged(position);
                }
                AppUtils.setActionModeBackground(getLifecycleActivity());
                return true;
            }
        };

        shuffleHol.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TrackAdapter trackAdapter = (TrackAdapter) recyclerView.getAdapter();
                final Cursor cursor = trackAdapter.cursor;
                if(cursor != null)
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                long[] ids = MediaUtils.readAllIds(cursor);
                                // nextInt(count) gives a start index from 0 to count − 1; with 10
                                // rows that is 0 to 9. An empty cursor starts at 0 instead,
                                // because nextInt rejects a bound of 0.
                                int count = cursor.getCount();
                                // play from a random position
                                MediaUtils.playSongs(getContext(), ids,
                                        count <= 0 ? 0 : new Random().nextInt(count), false);
                            } catch (Exception e) {
                                // Any failure in reading or starting playback is caught so that
                                // the posted runnable does not throw on the main thread.
                                e.printStackTrace();
                            }
                        }
                    });
            }
        });

        // The query runs on the main thread each time the view is created.
        loadCursor(bucketName, type);

        // The root view must be focusable and focused to receive key events through the listener
        // below.
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setOnKeyListener(new View.OnKeyListener()
        {
            @Override
            public boolean onKey( View v, int keyCode, KeyEvent event )
            {
                // A back key press is consumed only while the contextual mode is open; otherwise
                // it passes on.
                return keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN
                        && actionMode != null;
            }
        } );

        return view;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(String action) {
        if(action == null)
            return;
        switch (action) {
            case "filedel":
                // Requeries with the saved bucket name and type, so rows for deleted files drop
                // out of the list.
                loadCursor(bucketName, type);
                break;
            case "thmclr":

                break;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves whether the contextual mode is open, for onViewCreated to restore.
        outState.putBoolean("actnmd", actionMode != null);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Returning false leaves every options item for other handlers.
        return false;
    }
}
