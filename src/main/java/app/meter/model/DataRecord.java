/*
 * Holds a record's status and its tariff, storage and subunit numbers; a new instance starts at
 * NoData and zeros.
 */
package app.meter.model;

public class DataRecord {

    public DataFieldType status = DataFieldType.NoData;

    public int tariff = 0;
    public int storage = 0;
    public int subunit = 0;

    public DataRecord() {
        // initializes the FunctionType code table
        FunctionType function = FunctionType.InstantaneousValue;
        tariff = 0;
        storage = 0;
        subunit = 0;
    }

}
