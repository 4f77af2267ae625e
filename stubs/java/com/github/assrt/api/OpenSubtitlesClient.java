// Stand-in for the OpenSubtitles XML-RPC client (opensub4j's OpenSubtitlesClient, which Maven
// Central does not serve). Only the members the subtitle download dialog calls.
package com.github.assrt.api;

import com.github.assrt.response.SubtitleFile;
import com.github.assrt.response.SubtitleInfo;

import java.io.File;
import java.io.IOException;
import java.util.List;

public interface OpenSubtitlesClient {
  void login(String user, String password, String language, String userAgent) throws IOException;

  /** Subtitles made for this very video file, found by its OpenSubtitles hash. */
  List<SubtitleInfo> searchSubtitles(String language, File video) throws IOException;

  /** Subtitles whose names hold every word of the query. */
  List<SubtitleInfo> searchSubtitles(String language, String query, String season, String episode) throws IOException;

  List<SubtitleFile> downloadSubtitles(int subtitleFileId) throws IOException;

  void logout() throws IOException;
}
