/*
 * Holds one code with its current value, allowed range, digit limits and last known reading, and
 * checks the value against those limits. Values from a plugin are cut to the configured scale when
 * stored. isPlausible later tests the digit counts first and then the range, and treats a null
 * value as plausible. Equality and hash cover the same set of fields, so equal codes hash alike.
 */
package de.norlerex.dev.wfc.model;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

public class Code {
    @SerializedName(value = "id")
    private int id;

    @SerializedName(value = "name")
    private String name;

    @SerializedName(value = "code")
    private String code;

    /**
     * Null when no value is set; each plausibility check passes a null value.
     */
    @SerializedName(value = "value")
    private Double value;

    @SerializedName(value = "minValue")
    private float minValue;

    @SerializedName(value = "maxValue")
    private float maxValue;

    @SerializedName(value = "meterFactor")
    private float meterFactor;

    @SerializedName(value = "selected")
    private Boolean selected;

    @SerializedName(value = "precision")
    private int precision;

    @SerializedName(value = "scale")
    private int scale;

    private Integer meterReadingOrigin;
    @SerializedName(value = "lastMeterReadingValue")
    private Double lastMeterReadingValue;
    @SerializedName(value = "lastMeterReadingDate")
    private Long lastMeterReadingDate;
    private Long meterReadingValueType;

    private boolean isNewAddedCodeFromMeterReading = false;

    private Boolean offPeakFlag;

    public Boolean isOffPeakFlag() {
        return offPeakFlag;
    }

    public void setOffPeakFlag(Boolean offPeakFlag) {
        this.offPeakFlag = offPeakFlag;
    }

    /**
     * Starts selected, with precision and scale -1, so that no digit limit applies until they are
     * set.
     */
    public Code(String code) {
        this.code = code;
        this.selected = true;
        this.precision = -1;
        this.scale = -1;
    }

    /**
     * Uses the same defaults as the one-argument constructor.
     */
    public Code(String name, String code) {
        this.name = name;
        this.code = code;
        this.selected = true;
        this.precision = -1;
        this.scale = -1;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    public Double getValue() {
        return value;
    }

    public float getMinValue() {
        return minValue;
    }

    public float getMaxValue() {
        return maxValue;
    }

    public float getMeterFactor() {
        return meterFactor;
    }

    public int getPrecision() {
        return precision;
    }

    public int getScale() {
        return scale;
    }

    public Boolean getSelected() { return selected; }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setValue(Double value) {
        this.value = value;
    }

    /**
     * Truncates the value to the configured scale before storing it, whereas setValue stores it
     * unchanged; for example, with scale 2, 2.999 is stored as 2.99.
     */
    public void setValueFromPlugin(Double value){
        this.value = correctScale(value);
    }

    public void setMinValue(float minValue) {
        this.minValue = minValue;
    }

    public void setMaxValue(float maxValue) {
        this.maxValue = maxValue;
    }

    public void setMeterFactor(float meterFactor) {
        this.meterFactor = meterFactor;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public void setSelected(Boolean selected) { this.selected = selected; }

    public Integer getMeterReadingOrigin() {
        return meterReadingOrigin;
    }

    public void setMeterReadingOrigin(Integer meterReadingOrigin) {
        this.meterReadingOrigin = meterReadingOrigin;
    }

    @Override
    public String toString() {
        return code;
    }

    public boolean isNewAddedCodeFromMeterReading() {
        return isNewAddedCodeFromMeterReading;
    }

    public void setNewAddedCodeFromMeterReading(boolean newAddedCodeFromMeterReading) {
        isNewAddedCodeFromMeterReading = newAddedCodeFromMeterReading;
    }

    public Double getLastMeterReadingValue() {
        return lastMeterReadingValue;
    }

    public Long getLastMeterReadingDate() {
        return lastMeterReadingDate;
    }

    public void setLastMeterReadingValue(Double lastMeterReadingValue) {
        this.lastMeterReadingValue = lastMeterReadingValue;
    }

    public void setLastMeterReadingDate(Long lastMeterReadingDate) {
        this.lastMeterReadingDate = lastMeterReadingDate;
    }

    public Long getMeterReadingValueType() {
        return meterReadingValueType;
    }

    /**
     * True only for value type 10; a null type counts as false.
     */
    public boolean isReadMeterThroughCustomer() {
        return meterReadingValueType != null && meterReadingValueType == 10;
    }

    /**
     * Sets the type, writing 10 for true and 1 for false, so the no-argument form then reports the
     * same flag.
     */
    public void isReadMeterThroughCustomer(boolean throughCustomer) {
        meterReadingValueType = throughCustomer ? 10L : 1L;
    }

    public void setMeterReadingValueType(Long meterReadingValueType) {
        this.meterReadingValueType = meterReadingValueType;
    }

    /**
     * Compares id, range, factor, digit limits, the new-code flag, name, code, value, selection
     * and last reading. meterReadingOrigin, meterReadingValueType and offPeakFlag are ignored, so
     * codes that differ only there are equal. Floats go through Float.compare, under which NaN
     * equals NaN.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Code code1 = (Code) o;

        if (id != code1.id) return false;
        if (Float.compare(code1.minValue, minValue) != 0) return false;
        if (Float.compare(code1.maxValue, maxValue) != 0) return false;
        if (Float.compare(code1.meterFactor, meterFactor) != 0) return false;
        if (precision != code1.precision) return false;
        if (scale != code1.scale) return false;
        if (isNewAddedCodeFromMeterReading != code1.isNewAddedCodeFromMeterReading) return false;
        if (!Objects.equals(name, code1.name)) return false;
        if (!Objects.equals(code, code1.code)) return false;
        if (!Objects.equals(value, code1.value)) return false;
        if (!Objects.equals(selected, code1.selected)) return false;
        if (!Objects.equals(lastMeterReadingValue, code1.lastMeterReadingValue)) return false;
        if (!Objects.equals(lastMeterReadingDate, code1.lastMeterReadingDate)) return false;
        return true;
    }

    /**
     * Combines exactly the fields that equals compares, with 31 as multiplier, so equal codes give
     * equal hashes; nulls and zero floats contribute 0.
     */
    @Override
    public int hashCode() {
        int result = id;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (code != null ? code.hashCode() : 0);
        result = 31 * result + (value != null ? value.hashCode() : 0);
        result = 31 * result + (minValue != +0.0f ? Float.floatToIntBits(minValue) : 0);
        result = 31 * result + (maxValue != +0.0f ? Float.floatToIntBits(maxValue) : 0);
        result = 31 * result + (meterFactor != +0.0f ? Float.floatToIntBits(meterFactor) : 0);
        result = 31 * result + precision;
        result = 31 * result + scale;
        result = 31 * result + (selected != null ? selected.hashCode() : 0);
        result = 31 * result + (lastMeterReadingValue != null ? lastMeterReadingValue.hashCode() : 0);
        result = 31 * result + (lastMeterReadingDate != null ? lastMeterReadingDate.hashCode() : 0);
        result = 31 * result + (isNewAddedCodeFromMeterReading ? 1 : 0);
        return result;
    }

    /**
     * Stops at the first failed check, so with scale 2 a value of 12.345 fails before its range is
     * looked at.
     */
    public boolean isPlausible() {
        if (!validateScaleAndPrecision()) {
            return false;
        }

        boolean inRange = isInRange();
        if (!inRange) {
            return false;
        }
        return inRange;
    }

    /**
     * Cuts, without rounding, the fraction digits past scale by splitting the plain decimal text
     * at the point; a scale of -1 or a short enough fraction returns the value as given. With
     * scale 0, 3.7 becomes "3." and parses to 3.0; negative values keep their sign, so -1.2345 at
     * scale 1 gives -1.2.
     */
    private Double correctScale(Double value){
        if (value == null) {
            return null;
        }
        // Plain decimal digits (Double.toString writes 1.24005E8 for 124005000.0); a whole number
        // of that size has no fraction to cut.
        String[] scalePrecisionArray = java.math.BigDecimal.valueOf(value).toPlainString().split("\\.");
        if (scalePrecisionArray.length < 2) return value;
        String scaleValue = scalePrecisionArray[1];
        if (this.scale > -1 && scaleValue.length() > this.scale) {
            return Double.parseDouble(scalePrecisionArray[0] + "." + scaleValue.substring(0, scale));
        } else {
            return value;
        }
    }

    /**
     * Counts the fraction digits after trailing zeros are removed, and the characters before the
     * point, then compares them with scale and precision where those are not -1. With scale 2 and
     * precision 3, 123.450 becomes 123.45 and passes, while 1234.5 fails on precision. A minus
     * sign is part of the integer text, so -12.5 counts as precision 3.
     */
    private boolean validateScaleAndPrecision() {
        if (value == null) {
            return true;
        }
        String[] scalePrecisionArray = java.math.BigDecimal.valueOf(value).stripTrailingZeros().toPlainString().split("\\.");
        // Integral values have no fraction (or a fraction of exactly "0"), which counts as scale 0;
        // for example, 12.5 gives scale 1 and precision 2.
        int realScale = scalePrecisionArray.length < 2 || scalePrecisionArray[1].equals("0")?0:scalePrecisionArray[1].length();
        int realPrecision = scalePrecisionArray[0].length();
        if (this.scale > -1 && realScale > this.scale) {
            return false;
        }
        if (this.precision > -1 && realPrecision > this.precision) {
            return false;
        }

        return true;
    }

    /**
     * Bounds are inclusive and compared after widening the floats to double; with min 0 and max
     * 100, 100.0 passes and 100.5 fails.
     */
    private boolean isInRange() {
        if (value == null) {
            return true;
        }

        // A range of 0 to 0 means no range is configured, so any value passes.
        if (this.minValue == 0 && this.maxValue == 0) {
            return true;
        }
        if (this.value < this.minValue || this.value > this.maxValue) {
            return false;
        }
        return true;
    }
}
