package app.player.base.video.activity.filepick;

import app.video.core.player.listener.browser.FileBrowserDialog;

/**
 * The subtitle file browser placed in ActivityPicker's container; it picks files the same way.
 */
public class FilePickerFragment extends FileBrowserDialog {

  public interface OnFileSelectedListener extends FileBrowserDialog.OnFileSelectedListener {
  }

  public void configure(String startPath, int mode, boolean allowMultiple, boolean allowCreateDir) {
    init(startPath, mode, allowMultiple, allowCreateDir);
  }
}
