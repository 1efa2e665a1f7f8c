/*
 * Adapts one decoded register into a DataValue and appends it to a list the caller owns.
 */
package app.meter.model;

import java.util.ArrayList;

import app.meter.unit.Unit2;
import app.function.Function5;
import app.net.mac.MacAddress;

public class RecordCollector implements Function5<DataRecord2, MacAddress, Object, Unit2, Integer> {

  public final ArrayList records;

  /**
   * meterReader is not kept. records is the caller's list itself, so every apply call shows up
   * there.
   */
  public RecordCollector(TelegramReader meterReader, ArrayList records) {
    this.records = records;
  }

  /**
   * Collects one decoded register as a DataValue, the form HydroMeterTelegram reads from records.
   */
  @Override
  public void apply(DataRecord2 reading, MacAddress code, Object value, Unit2 unit, Integer scale) {
    DataValue register = new DataValue();
    register.valueType = code;
    register.value = value;
    register.unit = unit;
    // The scale argument is stored in intValue.
    register.intValue = scale;
    records.add(register);
  }
}
