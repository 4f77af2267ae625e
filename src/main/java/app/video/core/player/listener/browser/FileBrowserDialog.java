package app.video.core.player.listener.browser;

import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.mp.videoplayer.R;
import com.mp.videoplayer.video.widget.folderPath;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Subtitle file browser: the folderPath bar above a list of the current folder's subfolders and
 * subtitle files. Picking a file hands its file URI to the host, which implements
 * OnFileSelectedListener. Shown as a dialog, or placed in a container as a plain fragment.
 */
public class FileBrowserDialog extends DialogFragment implements folderPath.PathListener {
  static final String[] SUBTITLE_EXTENSIONS = {".srt", ".ssa", ".ass", ".scc", ".stl", ".ttml", ".txt", ".smi"};

  public interface OnFileSelectedListener {
    void onFileSelected(Uri uri);
  }

  public String startPath;
  /** Kept as given; every caller asks for mode 0 (pick one file) without multiple picks or new folders. */
  public int mode;
  public boolean allowMultiple;
  public boolean allowCreateDir;
  public folderPath pathBar;
  public ArrayAdapter<String> adapter;
  public final List<File> files = new ArrayList<>();

  public void init(String startPath, int mode, boolean allowMultiple, boolean allowCreateDir) {
    this.startPath = startPath;
    this.mode = mode;
    this.allowMultiple = allowMultiple;
    this.allowCreateDir = allowCreateDir;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View root = inflater.inflate(R.layout.dia_file_browser, container, false);
    pathBar = root.findViewById(R.id.path_bar);
    pathBar.listener = this;
    ListView list = root.findViewById(R.id.file_list);
    adapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, new ArrayList<>());
    list.setAdapter(adapter);
    list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        File file = files.get(position);
        if (file.isDirectory())
          pathBar.setCurrentPath(file, null);
        else
          select(file);
      }
    });
    if (startPath == null || !pathBar.setCurrentPath(new File(startPath), null))
      pathBar.setCurrentPath(Environment.getExternalStorageDirectory(), null);
    return root;
  }

  /** Lists the folder the bar now shows: its parent, then subfolders, then subtitle files, by name. */
  @Override
  public void onPathChanged(File dir) {
    files.clear();
    adapter.clear();
    if (dir.getParentFile() != null) {
      files.add(dir.getParentFile());
      adapter.add("..");
    }
    File[] children = dir.listFiles();
    if (children == null)
      return;
    Arrays.sort(children);
    for (int pass = 0; pass < 2; pass++)
      for (File child : children)
        if (!child.isHidden() && (pass == 0 ? child.isDirectory() : isSubtitle(child))) {
          files.add(child);
          adapter.add(child.getName() + (pass == 0 ? "/" : ""));
        }
  }

  static boolean isSubtitle(File file) {
    String name = file.getName().toLowerCase(Locale.US);
    for (String ext : SUBTITLE_EXTENSIONS)
      if (file.isFile() && name.endsWith(ext))
        return true;
    return false;
  }

  public void select(File file) {
    if (getActivity() instanceof OnFileSelectedListener)
      ((OnFileSelectedListener) getActivity()).onFileSelected(Uri.fromFile(file));
    if (getShowsDialog())
      dismissAllowingStateLoss();
  }
}
