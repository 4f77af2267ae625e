/*
 * Holds subtitle parse results: cues kept sorted by integer key in a TreeMap, styles looked up by
 * name, and a text log of non-fatal errors that begins with a fixed header.
 */
package app.subtitle.parser;

import java.util.Hashtable;
import java.util.TreeMap;

public class ParseContext {

  public Hashtable<String, Style> stylesByName;
  public final TreeMap<Integer, Cue> entries;
  public String errorLog;

  public ParseContext()
  {
    this.stylesByName = new Hashtable<String, Style>();
    this.entries = new TreeMap();
    this.errorLog =
      "List of non fatal errors produced during parsing:\n\n";
  }

  /**
   * Replaces the style table with only the styles some cue still uses, keeping the first one seen
   * per name in ascending key order; cues without a style are skipped.
   */
  public void rebuildStyleMap() {
    Hashtable<String, Style> newStylesByName = new Hashtable<String, Style>();
    for (Cue entry : this.entries.values()) {
      if (entry.style != null) {
        if (!newStylesByName.containsKey(entry.style.name)) {
          newStylesByName.put(entry.style.name, entry.style);
        }
      }
    }
    this.stylesByName = newStylesByName;
  }
}
