/*
 * Holds a Long timestamp and String label, plus a mutable count starting at zero.
 */
package app.ui.common;

public class LongStringPair {

  public Long timestamp;
  public String label;
  public int count;

  public LongStringPair(Long timestamp, String label) {
    this.timestamp = timestamp;
    this.label = label;
  }
}
