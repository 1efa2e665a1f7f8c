/*
 * Maps the sixteen four-bit data field codes to constants. Each constant registers itself in
 * byCode while the enum initializes, and parseRecords looks up DIF low nibbles there.
 */
package app.meter.model;

import java.util.HashMap;

public enum DataFieldType {

  NoData(0),
  Integer8(1),
  Integer16(2),
  Integer24(3),
  Integer32(4),
  Real32(5),
  Integer48(6),
  Integer64(7),
  SelectionforReadout(8),
  Bcd2Digit(9),
  Bcd4Digit(10),
  Bcd6Digit(11),
  Bcd8Digit(12),
  VariableLength(13),
  Bcd12Digit(14),
  SpecialFunctions(15),
  ;

  public static HashMap<Integer, DataFieldType> byCode;

  DataFieldType(int i) {
    getByCode().put(i, this);
  }

  /**
   * Creates the map lazily because constant constructors run before static initializers; byCode
   * has no initializer, so the map built here is kept.
   */
  public static HashMap<Integer, DataFieldType> getByCode() {
    if (byCode == null) {
      synchronized (DataFieldType.class) {
        if (byCode == null) {
          byCode = new HashMap<>();
        }
      }
    }
    return byCode;
  }

}
