/*
 * Uses the same self-registering code table as DataFieldType for four storage function codes.
 * Looking up any other code returns null from the HashMap.
 */
package app.meter.model;

import java.util.HashMap;

public enum StorageFunction {

  None(0x00),
  CurrentValue(0x01),
  RecentValue(0x02),
  SetDateValue(0x03),
  ;

  public static HashMap<Integer, StorageFunction> byCode;

  StorageFunction(int i) {
    getByCode().put(i, this);
  }

  public static HashMap<Integer, StorageFunction> getByCode() {
    if (byCode == null) {
      synchronized (StorageFunction.class) {
        if (byCode == null) {
          byCode = new HashMap<>();
        }
      }
    }
    return byCode;
  }

}
