/*
 * Holds one reading as an identifier, a value typed as Object and a unit, with getters and a
 * comma-separated toString.
 */
package de.quavatra.hydrometer;

public class MeterValue {
    public String obisId;             // z.B. 1-0:1.8.0*0
    /**
     * Typed as Object, so callers must check the type; HydroMeterTelegram stores a Double here.
     */
    public Object meterValue;         // z.B. 91256,151 --> Float oder Double sind hier vorstellbar.
    public String unitOfMeasure;      // z.B. m³

    public MeterValue(String obisId, Object meterValue, String unitOfMeasure) {
        this.obisId = obisId;
        this.meterValue = meterValue;
        this.unitOfMeasure = unitOfMeasure;
    }

    //region getter/setter
    public Object getMeterValue() {
        return meterValue;
    }

    public String getObisId() {
        return obisId;
    }

    public String getUnitOfMeasure() {
        return unitOfMeasure;
    }
    //endregion

    @Override
    public String toString() {
        // Produces, for example, "id, 12.345, m³".
        return String.format("%1$s, %2$s, %3$s", obisId, meterValue, unitOfMeasure);
    }
}
