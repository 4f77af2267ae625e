// Stand-in for opensub4j's SubtitleFile download result (not served by Maven Central). Its content
// is saved as <storage>/subtitle/<video name>_dwn.srt (or .<format>), where the player looks first.
package com.github.assrt.response;

import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class SubtitleFile {
  public final File source;
  public String videoPath;
  public String subtitleFormat;

  public SubtitleFile(File source) {
    this.source = source;
  }

  public void setVideoPath(String videoPath) {
    this.videoPath = videoPath;
  }

  public void setSubtitleFormat(String subtitleFormat) {
    this.subtitleFormat = subtitleFormat;
  }

  public Content getContent() {
    return new Content();
  }

  public class Content {
    /** Copies the subtitle beside the other downloads; false when it could not be written. */
    public Boolean getContent() {
      String name = new File(videoPath).getName();
      if (name.lastIndexOf('.') > 0)
        name = name.substring(0, name.lastIndexOf('.'));
      String format = subtitleFormat == null ? "srt" : subtitleFormat.toLowerCase();
      File dir = new File(Environment.getExternalStorageDirectory(), "subtitle");
      File target = new File(dir, name + (format.equals("srt") ? "_dwn.srt" : "." + format));
      try {
        dir.mkdirs();
        Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return true;
      } catch (IOException e) {
        e.printStackTrace();
        return false;
      }
    }
  }
}
