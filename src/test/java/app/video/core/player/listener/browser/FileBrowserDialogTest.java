/*
 * Checks the file browser in two forms: as a dialog fragment whose host activity records the Uri
 * it is handed, and as the picker activity that returns the choice as its result. In the dialog
 * test, a temporary tree holds a folder, a .srt inside it and an .mp4 beside it. The listing is
 * read back through the adapter to show that folders end in a slash, ".." comes first and the .mp4
 * is left out. Clicking a folder opens it and updates the path bar, and clicking a file reports it
 * and closes the dialog.
 */
package app.video.core.player.listener.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import app.player.base.video.activity.filepick.FilePickerFragment;
import com.mp.videoplayer.R;
import com.mp.videoplayer.video.activity.filepick.ActivityPicker;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileBrowserDialogTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Keeps the last Uri the dialog reports, or null if none has arrived.
   */
  public static class Host extends FragmentActivity implements FileBrowserDialog.OnFileSelectedListener {
    Uri picked;

    @Override
    public void onFileSelected(Uri uri) {
      picked = uri;
    }
  }

  @Test
  public void listsFoldersAndSubtitlesAndHandsThePickedFileToTheHost() throws Exception {
    File root = tmp.getRoot();
    new File(root, "sub").mkdir();
    File srt = new File(root, "sub/movie.srt");
    srt.createNewFile();
    new File(root, "movie.mp4").createNewFile();
    Host host = Robolectric.buildActivity(Host.class).setup().get();
    FileBrowserDialog dialog = new FileBrowserDialog();
    // init runs before show so the dialog opens at the temporary root.
    dialog.init(root.getPath(), 0, false, false);
    dialog.show(host.getSupportFragmentManager(), "subtitle");
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(Arrays.asList("..", "sub/"), Arrays.asList(items(dialog)));
    ListView list = dialog.getView().findViewById(R.id.file_list);
    // No row view is passed; the click is identified by position 1, the entry after "..", which
    // here is sub/.
    list.performItemClick(null, 1, 1);
    assertEquals(Arrays.asList("..", "movie.srt"), Arrays.asList(items(dialog)));
    assertEquals(new File(root, "sub").getPath(), dialog.pathBar.editText.getText().toString());
    // Position 1 is now movie.srt, so this click picks a file instead of opening a folder; the
    // idle lets the dismissal finish.
    list.performItemClick(null, 1, 1);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(Uri.fromFile(srt), host.picked);
    assertFalse(dialog.isAdded());
  }

  @Test
  public void pickerActivityReturnsThePickedFile() throws Exception {
    File srt = tmp.newFile("a.ass");
    // The picker takes its starting folder from this extra, which makes a.ass the entry at
    // position 1, after "..".
    Intent intent = new Intent().putExtra("subtle.intent.init_path", tmp.getRoot().getPath());
    ActivityPicker picker = Robolectric.buildActivity(ActivityPicker.class, intent).setup().get();
    // The picker is expected to have added its fragment under the tag filepick during setup.
    FilePickerFragment fragment = (FilePickerFragment) picker.getSupportFragmentManager().findFragmentByTag("filepick");
    ListView list = fragment.getView().findViewById(R.id.file_list);
    list.performItemClick(null, 1, 1);
    // Picking a file finishes the activity and sets RESULT_OK with the file's Uri as the result
    // data.
    assertTrue(picker.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
    assertEquals(Uri.fromFile(srt), shadowOf(picker).getResultIntent().getData());
  }

  /**
   * Copies the adapter's current entries into an array, so a whole listing can be compared with
   * Arrays.asList in one assertion.
   */
  static String[] items(FileBrowserDialog dialog) {
    String[] items = new String[dialog.adapter.getCount()];
    for (int i = 0; i < items.length; i++)
      items[i] = dialog.adapter.getItem(i);
    return items;
  }
}
