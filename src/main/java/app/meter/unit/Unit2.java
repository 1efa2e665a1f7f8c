package app.meter.unit;

import java.util.HashMap;

/**
 * Unit codes as single bytes; gaps in the sequence have no constant, so lookup for those codes
 * returns null.
 */
public enum Unit2 {

    None((byte) 0x00), // Unitless, nonmeasured
    Year((byte) 0x01), // Time units: Years, Months, Week, Days, Hours, Minutes, Seconds
    Month((byte) 0x02), // Time units: Years, Months, Week, Days, Hours, Minutes, Seconds
    Week((byte) 0x03), // Time units: Years, Months, Week, Days, Hours, Minutes, Seconds
    Day((byte) 0x04), // Time units: Years, Months, Week, Days, Hours, Minutes, Seconds
    Hour((byte) 0x05), // Time units: Years, Months, Week, Days, Hours, Minutes, Seconds
    Minute((byte) 0x06), // Time units: Years, Months, Week, Days, Hours, Minutes, Seconds
    Second((byte) 0x07), // Time units: Years, Months, Week, Days, Hours, Minutes, Seconds
    DegreeAngle((byte) 0x08), // Deg. Degree Angle
    DegreeCelsius((byte) 0x09), // °C Degree Celsius
    Currency((byte) 0x0A), // Currency Units
    Meter((byte) 0x0B), // Length (L)
    MeterPerSecond((byte) 0x0C), // m/s Speed (L/t)
    CubicMeter((byte) 0x0D), // m³ Volume (L³)
    CubicMeterCorrected((byte) 0x0E), // m³ Volume (L³)
    CubicMeterPerHourUncorrected((byte) 0x0F), // m³/h Volume Flow (L³/t)
    CubicMeterPerHourCorrected((byte) 0x10), // m³/h Volume Flow (L³/t)
    CubicMeterPerDayUncorrected((byte) 0x11), // m³/d Volume Flow (L³/t)
    CubicMeterPerDayCorrected((byte) 0x12), // m³/d Volume Flow (L³/t)
    Litre((byte) 0x13), // l = m³*10^-3 Volume (L³)
    KiloGram((byte) 0x14), // kg Mass (M)
    Newton((byte) 0x15), // N Force (M L/t²)
    NewtonMeter((byte) 0x16), // Nm Energy (M L²/t²)
    Pascal((byte) 0x17), // Pa Pressure (M/(L t²))
    Bar((byte) 0x18), // bar = 10^5 Pa Pressure (M/(L t²))
    Joule((byte) 0x19), // J Energy (M L²/t²)
    JoulePerHour((byte) 0x1A), // J/h Energy per time
    Watt((byte) 0x1B), // W Power = energy / time (M L²/(t³))
    VoltAmpere((byte) 0x1C), // VA Volt-Ampere (ML^2/t^3)
    Var((byte) 0x1D), // VAR Volt-Ampere-Reactive (var) (ML^2/t^3)
    WattHour((byte) 0x1E), // Wh Energy = power & time (M L^2/t^2)
    VoltAmpereHour((byte) 0x1F), // VAh Volt-Ampere-Hours (ML^2/t^2)
    VarHour((byte) 0x20), // VARh Volt-Ampere-Reactive-Hours (var.h) (ML^2/t^2)
    Ampere((byte) 0x21), // A Electric Current (A)
    Coulomb((byte) 0x22), // C Electric Charge (At)
    Volt((byte) 0x23), // V Electric Potential [Voltage] (ML^2/(At^3))
    VoltPerMeter((byte) 0x24), // V/m = N/C Electric Field Strength (MLt^-3A^-1)
    Farad((byte) 0x25), // F = C/V Electric Capacitance (M^-1L^-2t^4A^2)
    Ohm((byte) 0x26), // R = V/A Electric Resistance (ML^2/(t^3 A^2))
    Resistivity((byte) 0x27), // Ohm.m Electric Resistivity (ML^3/(t^3 A^2))
    Weber((byte) 0x28), // Wb Magnetic Flux (ML^2/(t^2 A))
    Tesla((byte) 0x29), // T = Wb/m² Magnetic Flux Density (M/(t^2 A))
    AmperPerMeter((byte) 0x2A), // A/m Magnetic Field Strength (A/L)
    Henry((byte) 0x2B), // H = Wb/A Inductance (L²*M/(T²*I²))
    Hertz((byte) 0x2C), // Hz Frequency (1/t)


    VoltSquaredHours((byte) 0x30), // V^2h = volt x volt x time
    AmpereSquaredHours((byte) 0x31), // A^2h = Ampere x Ampere x time
    KilogramPerSecond((byte) 0x32), // kg/s = mass x time^-1 Mass flow (M/t)
    Siemens((byte) 0x33), // S = ohm^-1 = A/V Conductance (M^-1L^-2t^3I2)
    Kelvin((byte) 0x34), // K Temperature

    Percent((byte) 0x38), // %

    AmpereHour((byte) 0x39), // Ah

    WatthourPerCubicmeter((byte) 0x3C), //Wh/m^3
    JoulePerCubicmeter((byte) 0x3D), //J/m^3
    MolePercent((byte) 0x3E), //Mol %
    GramPerCubicmeter((byte) 0x3F), //g/m^3
    PascalSecond((byte) 0x40), // Pa s


    /**
     * The two top codes sit apart from the contiguous range and are still in the map.
     */
    OtherUnit((byte) 0xFE), // other unit
    UnitlessOrCount((byte) 0xFF); // dimension-less / count

    /**
     * Enum constants are built before static field initializers run, so the map is created lazily
     * here instead of in a field initializer that would overwrite it.
     */
    Unit2(byte unitCode) {
        getByCode().put(unitCode, this);
    }

    /**
     * Filled by the constructors during class initialization; it is public and mutable, so entries
     * can be changed from outside.
     */
    public static HashMap<Byte, Unit2> byCode;

    public static HashMap<Byte, Unit2> getByCode() {
        // The map is filled while the class initializes on one thread, so the double check only
        // guards the first creation.
        if (byCode == null) { //Check for the first time
            synchronized (Unit2.class) {   //Check for the second time.
                //if there is no instance available... create new one
                if (byCode == null) {
                    byCode = new HashMap<>();
                }
            }
        }
        return byCode;
    }

}
