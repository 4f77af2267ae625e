/*
 * Lists the regular files in the audio folder in a RecyclerView built in code, newest first by
 * last-modified time. It reloads that list on the main thread whenever a "filedel" or "fileren"
 * string event arrives. The event subscription lasts from onAttach to onDetach.
 */
package app.video.core.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mp.videoplayer.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import app.trim.list.FileListAdapter;
import app.util.StoragePaths;

/**
 * The saved audio files, newest first, each ready to play, cut, set as ringtone, rename or delete.
 * The list reloads when a file is deleted or renamed.
 */
public class AudioResultDialog extends DialogFragment {

    public FileListAdapter adapter;
    public RecyclerView recyclerView;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDetach() {
        EventBus.getDefault().unregister(this);
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        adapter = new FileListAdapter(getContext());
        recyclerView = new RecyclerView(getContext());
        recyclerView.setId(R.id.tools_result_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
        load();
        return recyclerView;
    }

    public final void load() {
        // The filter keeps only files, so subfolders are left out; listFiles returns null when the
        // folder is missing or unreadable, and that yields an empty list below.
        File[] files = new File(StoragePaths.audioDir).listFiles(File::isFile);
        ArrayList<String> paths = new ArrayList<>();
        if (files != null) {
            // Comparing b before a sorts in descending order, so files modified at 300 and 100
            // come out as 300, then 100.
            Arrays.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
            for (File file : files) {
                paths.add(file.getAbsolutePath());
            }
        }
        adapter.paths = paths;
        adapter.notifyDataSetChanged();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(String event) {
        if ("filedel".equals(event) || "fileren".equals(event)) {
            // An event can arrive after onAttach but before onCreateView has made the adapter, so
            // the reload is skipped in that case.
            if (adapter != null) {
                load();
            }
        }
    }
}
