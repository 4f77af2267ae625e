// Stand-in for the FFmpeg-based metadata retriever (FFmpegMediaMetadataRetriever, a native library
// that can't be had here): a plain wrapper over android.media.MediaMetadataRetriever. Times are in
// microseconds; the option values are MediaMetadataRetriever's OPTION_* values.
package com.admob.ads;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

public class FFmpegMeta {
  final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
  String path;

  public void setDataSource(String path) {
    this.path = path;
    retriever.setDataSource(path);
  }

  public void setDataSource(Context context, Uri uri) {
    retriever.setDataSource(context, uri);
  }

  /** Keys: duration (ms), video_width, video_height, rotate, framerate, bitrate, filesize. */
  public String extractMeta(String key) {
    switch (key) {
      case "duration":
        return retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
      case "video_width":
        return retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
      case "video_height":
        return retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
      case "rotate":
        return retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
      case "framerate": {
        // frames over duration, as the platform retriever keeps no frame rate of its own
        String frames = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT);
        String ms = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        return frames == null || ms == null ? null : String.valueOf(Math.round(Long.parseLong(frames) * 1000.0 / Long.parseLong(ms)));
      }
      case "bitrate":
        return retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
      case "filesize":
        return path == null ? null : String.valueOf(new java.io.File(path).length());
      default:
        return null;
    }
  }

  public Bitmap getPicAtTime(long timeUs) {
    return retriever.getFrameAtTime(timeUs);
  }

  public Bitmap getPicAtTime(long timeUs, int option) {
    return retriever.getFrameAtTime(timeUs, option);
  }

  public Bitmap getScaledPicAtTime(long timeUs, int width, int height) {
    return getScaledPicAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST_SYNC, width, height);
  }

  public Bitmap getScaledPicAtTime(long timeUs, int option, int width, int height) {
    Bitmap frame = retriever.getFrameAtTime(timeUs, option);
    return frame == null ? null : Bitmap.createScaledBitmap(frame, width, height, true);
  }

  public void release() {
    try {
      retriever.release();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
