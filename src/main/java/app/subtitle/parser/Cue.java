package app.subtitle.parser;

/**
 * One subtitle cue: shown from start until end, with its text as simple HTML (line breaks are
 * "<br />") and the style it names, if any.
 */
public class Cue {
  public Style style;
  public Timestamp start;
  public Timestamp end;
  public String content = "";
}
