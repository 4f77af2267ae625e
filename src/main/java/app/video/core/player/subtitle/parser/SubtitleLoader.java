package app.video.core.player.subtitle.parser;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import app.subtitle.parser.ParseContext;
import app.subtitle.parser.SubtitleParser;
import d.c.b.a.a.b.b_2;

/**
 * Shows an external subtitle file on the player's subtitle view: a LoadTask parses the file off
 * the main thread, then every 100 ms the view gets the cues that cover the player's position plus
 * the delay.
 */
public class SubtitleLoader implements Runnable {
  public static final long TICK_MS = 100;
  public final TextView view;
  public b_2 player;
  /** Added to the player's position in milliseconds, so a positive delay shows cues earlier. */
  public int delay;
  public ParseContext context;
  public LoadTask task;
  public String shown = "";
  public final Handler handler = new Handler(Looper.getMainLooper());

  public SubtitleLoader(TextView view) {
    this.view = view;
  }

  /**
   * Ends the load or display in progress and clears the view on the main thread (the player's
   * release calls this from a background task); the delay is kept.
   */
  public void stop() {
    if (task != null)
      task.cancel(true);
    task = null;
    context = null;
    handler.removeCallbacks(this);
    handler.post(() -> show(""));
  }

  @Override
  public void run() {
    if (context == null || player == null)
      return;
    try {
      show(SubtitleParser.textAt(context, player.getCurrentPosition() + delay));
    } catch (Exception e) {
      e.printStackTrace();
    }
    handler.postDelayed(this, TICK_MS);
  }

  void show(String text) {
    if (view != null && !text.equals(shown)) {
      shown = text;
      view.setText(Html.fromHtml(text));
    }
  }

  public class LoadTask extends AsyncTask<String, Void, ParseContext> {
    public LoadTask() {
      task = this;
    }

    @Override
    public ParseContext doInBackground(String... paths) {
      try {
        File file = new File(paths[0]);
        return SubtitleParser.parse(file.getName(), Files.readAllBytes(file.toPath()));
      } catch (Exception e) {
        e.printStackTrace();
        return null;
      }
    }

    @Override
    public void onPostExecute(ParseContext parsed) {
      // A newer load or a stop since this one started wins.
      if (task != this || parsed == null)
        return;
      task = null;
      context = parsed;
      handler.removeCallbacks(SubtitleLoader.this);
      run();
    }
  }
}
