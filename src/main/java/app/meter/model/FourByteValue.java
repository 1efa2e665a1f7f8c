/*
 * Holds a record's raw context bytes and folds at most the first four into a big-endian int, so
 * {0x01, 0x02} gives 258.
 */
package app.meter.model;

/**
 * Reads up to the first four bytes as a big-endian value.
 */
public class FourByteValue {

  public byte[] bytes;

  public final int toInt() {
    int value = 0;
    for (int i = 0; i < 4 && i < bytes.length; i++) {
      value <<= 8;
      value |= bytes[i] & 0xFF;
    }
    return value;
  }
}
