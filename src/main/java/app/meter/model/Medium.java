/*
 * Maps numeric codes to medium constants: each constructor adds its code to a shared HashMap, and
 * fromCode reads codes back from that map. Codes that are not listed, such as 0x1d, are absent
 * from the map.
 */
package app.meter.model;

import java.util.HashMap;

public enum Medium {
    Others(0x00),
    Oil(0x01),
    Electricity(0x02),
    Gas(0x03),
    Heat(0x04),
    Steam(0x05),
    HotWater(0x06),
    Water(0x07),
    HeatCostAllocator(0x08),
    CompressedAir(0x09),
    CoolingLoadMeterVolumeMeasuredAtReturnTemperatureOutlet(0x0a),
    CoolingLoadMeterVolumeMeasuredAtFlowTemperatureInlet(0x0b),
    HeatVolumeMeasuredAtFlowTemperatureInlet(0x0c),
    HeatCoolingLoadMeter(0x0d),
    BusSystemComponent(0x0e),
    UnknownMedium(0x0f),
    ReservedForUtilityMeter1(0x10),
    ReservedForUtilityMeter2(0x11),
    ReservedForUtilityMeter3(0x12),
    ReservedForUtilityMeter4(0x13),
    CalorificValue(0x14),
    HotWaterAbove90Degrees(0x15),
    ColdWater(0x16),
    DualWater(0x17),
    Pressure(0x18),
    AnalogDigitalConverter(0x19),
    SmokeDetector(0x1a),
    RoomSensor(0x1b),
    GasDetector(0x1c),
    BreakerForElectricity(0x20),
    ValveForGas(0x21),
    CustomerUnit(0x25),
    WasteWater(0x28),
    Garbage(0x29),
    CarbonDioxide(0x2a),
    ReservedForSystemDevices(0x30),
    OmsMuc(0x31),
    OmsUnidirectionalRepeater(0x32),
    OmsBidirectionalRepeater(0x33),
    RadioConverterSystemSide(0x36),
    RadioConverterMeterSide(0x37);

    /**
     * Enum constants are built before the static fields are initialized, so the map is made lazily
     * here. Giving byCode an initializer would replace the map after it has been filled.
     */
    Medium(int code) {
        getByCode().put(code, this);
    }

    /**
     * Returns null for an unmapped code. Example: 0x07 gives Water.
     */
    public static Medium fromCode(int code){
        return getByCode().get(code);
    }
    public static HashMap<Integer, Medium> byCode;

    /**
     * The first call comes from the constructor of Others while the class is still initializing.
     */
    public static HashMap<Integer, Medium> getByCode() {
        if (byCode == null) { //Check for the first time
            synchronized (Medium.class) {   //Check for the second time.
                //if there is no instance available... create new one
                if (byCode == null) {
                    byCode = new HashMap<>();
                }
            }
        }
        return byCode;
    }
};
