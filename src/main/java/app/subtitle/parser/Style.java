package app.subtitle.parser;

/**
 * A named style that cues refer to (SSA/ASS style lines, TTML styles, SAMI classes).
 */
public class Style {
  public String name;

  public Style(String name) {
    this.name = name;
  }
}
