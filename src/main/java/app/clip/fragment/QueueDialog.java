/*
 * Shows the play queue in a bottom sheet. Tapping a row switches the hosting VideoPlayActivity to
 * that video, and rows can be reordered by dragging. onCreateView reads the "paths" list and the
 * "currentpos" index from the fragment arguments. It builds a VideoQueueAdapter that marks and
 * scrolls to the current row, and wires an ItemTouchHelper. The adapter starts drags through
 * onStartDrag, because this fragment is passed to it as its DragStartListener. When the view or
 * the fragment is destroyed, the pending loads in the shared ThumbnailManager are cancelled.
 */
package app.clip.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mp.videoplayer.R;
import com.mp.videoplayer.video.activity.VideoPlayActivity;

import app.player.core.helper.drag.DragStartListener;
import app.player.core.helper.drag.ItemTouchCallback;
import app.ui.common.ItemClickSupport;
import app.playlist.ui.VideoQueueAdapter;
import app.media.thumb.ThumbnailManager;

import java.util.ArrayList;

/**
 * Fragment showing a queue of videos.
 */
public class QueueDialog extends BottomSheetFragment
        implements DragStartListener {
    public VideoQueueAdapter adapter;
    public ItemTouchHelper itemTouchHelper;
    public SharedPreferences prefs;

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        // itemTouchHelper is only assigned in onCreateView, so a drag can start only after the
        // view has been built.
        itemTouchHelper.startDrag(viewHolder);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(
                R.layout.lns_vid_qu,
                container,
                false
        );

        // Created on the first view creation only; later view recreations of the same fragment
        // reuse it.
        if (prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(
                    getActivity()
            );
        }

        view.findViewById(R.id.close).
                setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A failure while dismissing is caught and logged instead of being thrown
                        // from the click handler.
                        try {
                            dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

        RecyclerView recyclerView = view.findViewById(R.id.recycler_view_ordr);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        ItemClickSupport.getItemClickSupport(recyclerView).onItemClickListener =
                new ItemClickSupport.OnItemClickListener() {
                    @Override
                    public void onItemClick(RecyclerView recyclerView,
                                            int position,
                                            View v) {
                        VideoPlayActivity viplyr = (VideoPlayActivity) getActivity();

                        try {
                            // The clicked row index is used directly as the playlist index, so the
                            // adapter's order must match playlist; an index past the end throws
                            // inside the try and is only logged.
                            viplyr.currentIndex = position;
                            viplyr.currentPath = viplyr.playlist.get(position);
                            // The previous item's media state is released before playPath opens
                            // the new path.
                            viplyr.releaseMediaState();
                            viplyr.playPath(viplyr.currentPath);
                            if (!viplyr.isPlaying)
                                viplyr.togglePlayPause();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // The sheet closes after every tap, whether or not the switch succeeded.
                        dismiss();
                    }
                };
        // get the video paths
        Bundle args = getArguments();
        // The arguments must carry this list. The adapter shows it in this order, and the click
        // handler treats that order as the activity's playlist order.
        ArrayList<String> paths = args.getStringArrayList("paths");

        adapter = new VideoQueueAdapter(getActivity(), paths, this);
        // get position of current video
        int pos = args.getInt("currentpos");
        // select the current video
        if (adapter != null) {
            // Marks the current row in the adapter; notifyDataSetChanged rebinds the rows so the
            // mark shows.
            adapter.selectedPosition = pos;
            adapter.notifyDataSetChanged();
        }
        //make items have drag capability
        ItemTouchHelper.Callback callback = new ItemTouchCallback(adapter);
        // The callback moves rows inside the adapter. Attaching the helper to the list lets
        // onStartDrag begin drags on its rows.
        itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(recyclerView);

        // attach Adapter to RecyclerView
        recyclerView.setAdapter(adapter);
        // Brings the current row into view. For example, with 40 paths and currentpos 25, the list
        // opens at row 25 instead of row 0.
        recyclerView.scrollToPosition(pos);

        return view;
    }

    @Override
    public void onDestroy() {
        // cancelAll works on the shared singleton, so it cancels every load in its pending list,
        // including loads started outside this dialog.
        if (adapter != null)
            ThumbnailManager.getInstance().cancelAll();
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Fragments run onDestroyView before onDestroy. The second cancelAll then finds an empty
        // list and does nothing.
        if (adapter != null)
            ThumbnailManager.getInstance().cancelAll();
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(@NonNull View view,
                              @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

}
