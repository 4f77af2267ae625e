/*
 * Builds a fake external storage holding a 70000-byte video and a subtitle-library folder, opens
 * the download dialog for that video over Wi-Fi, and checks which library entries each search
 * returns. The static videoPath is set before the dialog is shown, because the prefilled name
 * "Some Movie" is expected to come from it. A chosen result is then passed to the static
 * startDownload. It is expected to write the file into the subtitle folder under the video's base
 * name and close the dialog. A second dialog repeats the download to show that an attempt that
 * fails leaves the earlier file in place.
 */
package app.subtitles.download;

import static launcher.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Environment;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.github.assrt.response.SubtitleInfo;
import com.mp.videoplayer.R;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** Searches the local subtitle library by the typed name and by the video's hash, then downloads. */
@RunWith(RobolectricTestRunner.class)
public class SubtitleDownloadDialogTest {
  @Test
  public void searchesByNameAndByHashThenCopiesTheChoiceBesideTheDownloads() throws Exception {
    File storage = Environment.getExternalStorageDirectory();
    File video = new File(storage, "Some Movie.mp4");
    Files.write(video.toPath(), new byte[70000]);
    File library = new File(storage, "subtitle-library");
    // The eng folder is made first because Files.write does not create parent folders; mkdirs
    // creates subtitle-library along the way.
    new File(library, "eng").mkdirs();
    write(new File(library, "eng/some.movie.2020.srt"), "1\n00:00:01,000 --> 00:00:02,000\nHi\n");
    // This French file shares the stem but is expected not to come back from the name search,
    // which yields only the eng .srt.
    write(new File(library, "some.movie.fre.srt"), "x");
    // 70000 zero bytes hash to their size.
    write(new File(library, "eng/0000000000011170.ass"), "y");

    FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    ConnectivityManager cm = (ConnectivityManager) host.getSystemService(Context.CONNECTIVITY_SERVICE);
    // Reports the active network as Wi-Fi, so any connectivity check the dialog makes sees a
    // connection.
    NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
    shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
    shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), wifi);
    SubtitleDownloadDialog.videoPath = video.getPath();
    SubtitleDownloadDialog dialog = new SubtitleDownloadDialog();
    dialog.show(host.getSupportFragmentManager(), "down");
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("Some Movie", dialog.nameEditText.getText().toString());

    // The name filled in counts only once edited, so the first search goes by the video's hash.
    dialog.getView().findViewById(R.id.btn_ok).performClick();
    // The result list is awaited with waitFor rather than by idling the looper once, since the
    // search result is not in place right after the click.
    waitFor(() -> dialog.adapter.subtitles != null);
    List<SubtitleInfo> found = dialog.adapter.subtitles;
    // Only the hash-named .ass comes first, which shows the untouched prefilled name was not used
    // for this search.
    assertEquals("ass", found.get(0).getFormat());
    SubtitleInfo byHash = found.get(0);

    // The typed lower-case name is expected to match the dotted some.movie.2020.srt file name.
    dialog.nameEditText.setText("some movie");
    dialog.getView().findViewById(R.id.btn_ok).performClick();
    // This wait only means something if the new search clears the list first; otherwise it would
    // pass at once on the old results.
    waitFor(() -> dialog.adapter.subtitles != null);
    found = dialog.adapter.subtitles;
    assertEquals(1, found.size());
    assertEquals("some.movie.2020.srt", found.get(0).getFileName());

    // Downloads the hash result. Its content "y" should land as subtitle/Some Movie.ass, taking
    // the video's name and the subtitle's extension, and the dialog should dismiss itself.
    SubtitleDownloadDialog.startDownload(dialog, byHash, video.getPath());
    waitFor(() -> !dialog.isAdded());
    assertEquals("y", new String(Files.readAllBytes(new File(storage, "subtitle/Some Movie.ass").toPath())));
    assertFalse(dialog.isAdded());

    // A download that fails, here with no session, leaves that subtitle in place.
    SubtitleDownloadDialog again = new SubtitleDownloadDialog();
    again.show(host.getSupportFragmentManager(), "down");
    shadowOf(Looper.getMainLooper()).idle();
    SubtitleDownloadDialog.startDownload(again, byHash, video.getPath());
    // Waiting for the dialog to leave shows that the failing path dismisses it too.
    waitFor(() -> !again.isAdded());
    assertEquals("y", new String(Files.readAllBytes(new File(storage, "subtitle/Some Movie.ass").toPath())));
  }

  /**
   * Writes the text with the platform default charset; the parent folder must already exist.
   */
  static void write(File f, String text) throws Exception {
    Files.write(f.toPath(), text.getBytes());
  }
}
