/*
 * Carries one value as both an Object and an int, with a MacAddress type and a unit; toString
 * joins them with commas.
 */
package app.meter.model;

import app.meter.unit.Unit2;
import app.net.mac.MacAddress;

public class DataValue {

    public MacAddress valueType = new MacAddress();

    public Object value;
    public int intValue;
    public Unit2 unit = Unit2.values()[0];

    @Override
    public String toString() {
        return String.format("%1$s, %2$s, %3$s, %4$s", valueType.clone(), value, unit, intValue);
    }

}
