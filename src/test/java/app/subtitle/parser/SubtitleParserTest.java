/*
 * Feeds in-memory subtitle data to SubtitleParser.parse under a file name whose extension matches
 * the format, then checks the entries map and textAt at chosen times. entries is keyed by start
 * time in ms, lines are joined with <br />, and a cue no longer shows at its end time.
 */
package app.subtitle.parser;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** Each format the player looks for, parsed into cues, and the cue shown at a given time. */
public class SubtitleParserTest {
  static ParseContext parse(String name, String text) throws Exception {
    return SubtitleParser.parse(name, text.getBytes(StandardCharsets.UTF_8));
  }

  static String at(ParseContext c, long ms) {
    return SubtitleParser.textAt(c, ms);
  }

  @Test
  public void srtWithLooseTimesAndTwoLines() throws Exception {
    // Starts with a BOM and uses CRLF lines. The second cue's short time 0:0:4.2 parses as 4200
    // ms, and the 3 that follows its text starts cue 3 rather than joining it.
    ParseContext c = parse("a_dwn.srt", "\uFEFF1\r\n00:00:01,500 --> 00:00:03,000\r\nHello\r\n<i>world</i>\r\n\r\n"
        + "2\n0:0:4.2 --> 00:00:05,000\n7\n3\n00:00:06,000 --> 00:00:07,000\nbye\n");
    assertEquals(3, c.entries.size());
    assertEquals("Hello<br /><i>world</i>", at(c, 1500));
    assertEquals("", at(c, 3000));
    assertEquals("7", at(c, 4200));
    assertEquals(4200, c.entries.get(4200).start.millis);
    assertEquals("bye", at(c, 6999));
  }

  @Test
  public void assStylesOverridesAndOverlaps() throws Exception {
    ParseContext c = parse("a.ass", "[V4+ Styles]\nFormat: Name, Fontname, Fontsize\nStyle: Top,Arial,20\n"
        + "[Events]\nFormat: Layer, Start, End, Style, Text\n"
        + "Dialogue: 0,0:00:01.00,0:00:04.00,Top,{\\i1}One, two\\Nthree\n"
        + "Dialogue: 0,0:00:01.00,0:00:02.50,*Top,a<b\n");
    assertEquals("Top", c.entries.get(1000).style.name);
    // Both dialogue lines start at 1000, so the second is stored one ms later, at 1001, and both
    // are kept.
    assertEquals(2500, c.entries.get(1001).end.millis);
    // The override block is dropped, \N becomes a line break and < is escaped. At 2000 both
    // overlapping cues show; at 3000 only the first does.
    assertEquals("One, two<br />three<br />a&lt;b", at(c, 2000));
    assertEquals("One, two<br />three", at(c, 3000));
  }

  @Test
  public void samiSyncsEndAtTheNextOne() throws Exception {
    ParseContext c = parse("a.smi", "<SAMI><BODY><SYNC Start=1000><P Class=ENCC>Hi<br>there\n"
        + "<SYNC Start=2000><P>&nbsp;<SYNC Start=3000><P><font color=red>Red</font></BODY></SAMI>");
    // The &nbsp; sync adds no entry and only ends the first cue at 2000.
    assertEquals(2, c.entries.size());
    assertEquals("Hi<br />there", at(c, 1999));
    assertEquals("", at(c, 2500));
    assertEquals("<font color=red>Red</font>", at(c, 3000));
  }

  @Test
  public void ttmlClockOffsetAndFrameTimes() throws Exception {
    ParseContext c = parse("a.ttml", "<tt xmlns='http://www.w3.org/ns/ttml' xmlns:ttp='http://www.w3.org/ns/ttml#parameter' "
        + "ttp:frameRate='25'><head><styling><style xml:id='s1'/></styling></head><body><div>"
        + "<p begin='00:00:01.250' end='00:00:02:12' style='s1'>A <span>b</span><br/>c</p>"
        + "<p begin='3s' dur='500ms'>d</p></div></body></tt>");
    assertEquals("A b<br />c", at(c, 1250));
    // 02:12 at frame rate 25 is 2 s plus 12 × 40 ms, which is 2480.
    assertEquals(2480, c.entries.get(1250).end.millis);
    assertEquals("s1", c.entries.get(1250).style.name);
    // dur counts from begin: 3 s plus 500 ms ends at 3500.
    assertEquals("d", at(c, 3499));
    assertEquals("", at(c, 3500));
  }

  @Test
  public void microDvdFramesAtTheGivenRate() throws Exception {
    // The first line sets 25 frames per second, so frames 25 to 50 are 1000 to 2000 ms and frames
    // 75 to 100 are 3000 to 4000 ms; {y:i} is dropped and | splits lines.
    ParseContext c = parse("a.txt", "{1}{1}25\n{25}{50}{y:i}One|Two\n{75}{100}Three\n");
    assertEquals("One<br />Two", at(c, 1000));
    assertEquals("Three", at(c, 3000));
    assertEquals("", at(c, 4000));
  }

  @Test
  public void sccPopOnAndRollUp() throws Exception {
    // Pop-on "HI" plus a special character shown at 1 s, erased at 3 s; then roll-up "OK".
    ParseContext c = parse("a.scc", "Scenarist_SCC V1.0\n\n"
        + "00:00:00:00\t9420 9420 9470 9470 c849 91b7\n\n00:00:01;00\t942f 942f\n\n"
        + "00:00:03:00\t942c 942c\n\n00:00:04:00\t9425 9425 4f4b 94ad 94ad\n");
    assertEquals("HI♪", at(c, 1001));
    // The cue is keyed at 1000 and takes its end, 3000, from the later erase.
    assertEquals(3000, c.entries.get(1000).end.millis);
    assertEquals("", at(c, 3100));
    assertEquals("OK", at(c, 4500));
  }

  @Test
  public void ebuStlBlocksWithExtension() throws Exception {
    // A 1024-byte header followed by three 128-byte blocks.
    byte[] d = new byte[1024 + 3 * 128];
    System.arraycopy("850STL25.01".getBytes(StandardCharsets.US_ASCII), 0, d, 0, 11);
    tti(d, 1024, 0, new byte[] {0, 0, 1, 0, 0, 0, 2, 12}, "Line one\u008a");
    // A 0xff block with no times adds its text to the cue before it, so three blocks give two
    // entries.
    tti(d, 1152, 0xff, null, "two");
    tti(d, 1280, 0xff, new byte[] {0, 0, 5, 0, 0, 0, 6, 0}, "Last");
    ParseContext c = SubtitleParser.parse("a.stl", d);
    assertEquals(2, c.entries.size());
    // 2 s plus 12 frames at 25 per second ends at 2480.
    assertEquals("Line one<br />two", at(c, 2479));
    assertEquals("", at(c, 2480));
    assertEquals("Last", at(c, 5000));
  }

  static void tti(byte[] d, int off, int ebn, byte[] times, String text) {
    // Writes the extension number at byte 3 and the eight time bytes at byte 5, then fills the
    // 112-byte text area with 0x8f before copying the text over its start.
    d[off + 3] = (byte) ebn;
    if (times != null)
      System.arraycopy(times, 0, d, off + 5, 8);
    java.util.Arrays.fill(d, off + 16, off + 128, (byte) 0x8f);
    byte[] t = text.getBytes(StandardCharsets.ISO_8859_1);
    System.arraycopy(t, 0, d, off + 16, t.length);
  }
}
