/*
 * Holds a long array and an int count in final fields.
 */
package app.ui.common;

public class LongArrayIndex {

  public final long[] values;
  public final int count;

  public LongArrayIndex(long[] values, int count) {
    this.values = values;
    this.count = count;
  }
}
