// Stand-in for opensub4j's OpenSubtitlesClientImpl (not served by Maven Central); the online
// service can't be reached here. In its place it searches the subtitle files under a library
// folder on this machine: the system property "subtitle.library", else <storage>/subtitle-library.
// A file's language is its folder's name or the part before its extension when that has three
// letters (Films/eng/Movie.srt, Movie.eng.srt). The URL given is not used.
package com.github.assrt.impl;

import android.os.Environment;

import com.github.assrt.api.OpenSubtitlesClient;
import com.github.assrt.response.SubtitleFile;
import com.github.assrt.response.SubtitleInfo;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class OpenSubtitlesClientImpl implements OpenSubtitlesClient {
  static final String[] FORMATS = {"srt", "ssa", "ass", "scc", "stl", "ttml", "txt", "smi"};
  /** Files found by the searches so far; a result's id is its index here. */
  final List<File> found = new ArrayList<>();
  boolean loggedIn;

  public OpenSubtitlesClientImpl(URL serverUrl) {
  }

  File library() {
    return new File(System.getProperty("subtitle.library",
        new File(Environment.getExternalStorageDirectory(), "subtitle-library").getPath()));
  }

  @Override
  public void login(String user, String password, String language, String userAgent) throws IOException {
    if (!library().isDirectory())
      throw new IOException("no subtitle library at " + library());
    loggedIn = true;
  }

  @Override
  public List<SubtitleInfo> searchSubtitles(String language, File video) throws IOException {
    String hash = hash(video);
    return search(language, name -> name.contains(hash));
  }

  @Override
  public List<SubtitleInfo> searchSubtitles(String language, String query, String season, String episode)
      throws IOException {
    String[] words = (query + " " + season + " " + episode).toLowerCase(Locale.US).split("[^\\p{L}\\p{N}]+");
    return search(language, name -> {
      for (String word : words)
        if (!name.contains(word))
          return false;
      return true;
    });
  }

  interface NameTest {
    boolean matches(String lowerCaseName);
  }

  List<SubtitleInfo> search(String language, NameTest test) throws IOException {
    if (!loggedIn)
      throw new IOException("not logged in");
    List<File> files = new ArrayList<>();
    collect(library(), files);
    Collections.sort(files);
    List<SubtitleInfo> result = new ArrayList<>();
    for (File file : files) {
      String name = file.getName();
      String lang = language(file);
      if (test.matches(name.toLowerCase(Locale.US))
          && (language == null || language.isEmpty() || lang.isEmpty() || lang.equalsIgnoreCase(language))) {
        found.add(file);
        result.add(new SubtitleInfo(found.size() - 1, name, name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US), lang));
      }
    }
    return result;
  }

  static void collect(File dir, List<File> files) {
    File[] children = dir.listFiles();
    if (children == null)
      return;
    for (File child : children) {
      if (child.isDirectory())
        collect(child, files);
      else
        for (String format : FORMATS)
          if (child.getName().toLowerCase(Locale.US).endsWith("." + format))
            files.add(child);
    }
  }

  static String language(File file) {
    String[] parts = file.getName().split("\\.");
    if (parts.length > 2 && parts[parts.length - 2].matches("[A-Za-z]{3}"))
      return parts[parts.length - 2].toLowerCase(Locale.US);
    String folder = file.getParentFile().getName();
    return folder.matches("[A-Za-z]{3}") ? folder.toLowerCase(Locale.US) : "";
  }

  /**
   * The OpenSubtitles hash: the file size plus the 64-bit little-endian words of its first and
   * last 64 KiB, as 16 hex digits.
   */
  static String hash(File video) throws IOException {
    try (RandomAccessFile in = new RandomAccessFile(video, "r")) {
      long size = in.length();
      long sum = size;
      int chunk = (int) Math.min(65536, size);
      for (long start : new long[] {0, Math.max(0, size - 65536)}) {
        byte[] b = new byte[chunk];
        in.seek(start);
        in.readFully(b);
        for (int i = 0; i + 8 <= chunk; i += 8) {
          long word = 0;
          for (int k = 7; k >= 0; k--)
            word = (word << 8) | (b[i + k] & 0xff);
          sum += word;
        }
      }
      return String.format(Locale.US, "%016x", sum);
    }
  }

  @Override
  public List<SubtitleFile> downloadSubtitles(int subtitleFileId) throws IOException {
    if (subtitleFileId < 0 || subtitleFileId >= found.size())
      throw new IOException("no subtitle " + subtitleFileId);
    List<SubtitleFile> files = new ArrayList<>();
    files.add(new SubtitleFile(found.get(subtitleFileId)));
    return files;
  }

  @Override
  public void logout() {
    loggedIn = false;
  }
}
