// Stand-in for opensub4j's SubtitleInfo search result (not served by Maven Central).
package com.github.assrt.response;

public class SubtitleInfo {
  public final int id;
  public final String fileName;
  public final String format;
  public final String language;

  public SubtitleInfo(int id, String fileName, String format, String language) {
    this.id = id;
    this.fileName = fileName;
    this.format = format;
    this.language = language;
  }

  public int getSubtitleFileId() {
    return id;
  }

  public String getFileName() {
    return fileName;
  }

  public String getFormat() {
    return format;
  }

  public String getLanguage() {
    return language;
  }
}
