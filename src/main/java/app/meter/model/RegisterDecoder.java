package app.meter.model;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

import org.threeten.bp.DateTimeException;
import org.threeten.bp.LocalDateTime;

import app.function.Function5;
import app.meter.unit.Unit2;
import app.net.mac.MacAddress;
import app.net.mac.MacFlag;
import app.brabenor.frame.codes.StandardCodes;

/**
 * A static helper class used to convert M-Bus data records into register values identified by
 * codes in the format A.B.C.D.E.F.
 */
public class RegisterDecoder {

    /**
     * Definitions of the registers that may be decoded.
     */
    public static FieldSpec[] registerDefinitions = {
            new FieldSpec(StandardCodes.ZERO_MEASURE_CODE, Unit2.None, 0xFD11),

            new FieldSpec(StandardCodes.code02, Unit2.None, 0xFD10),

            new FieldSpec(StandardCodes.code03, Unit2.None, 0x78, 0x00, 0, true),

            new FieldSpec(StandardCodes.code04, KeyType.TypeF, StorageFunction.CurrentValue, 0x6D, true),
            new FieldSpec(StandardCodes.code05, KeyType.TypeG, StorageFunction.CurrentValue, 0x6C, true),
            new FieldSpec(StandardCodes.code06, KeyType.TypeG, StorageFunction.SetDateValue, 0x6C, true),

            new FieldSpec(StandardCodes.code07, Unit2.None, 0x74, 0x03, 0, true),
            new FieldSpec(StandardCodes.code07, KeyType.TypeF, StorageFunction.RecentValue, 0x6D, true),
            new FieldSpec(StandardCodes.code07, KeyType.TypeG, StorageFunction.RecentValue, 0x6C, true),

            new FieldSpec(StandardCodes.code08, Unit2.Watt, 0x28, 0x07, -3, true),

            new FieldSpec(StandardCodes.code09, Unit2.DegreeCelsius, 0x58, 0x03, -3, true),

            new FieldSpec(StandardCodes.code10, Unit2.DegreeCelsius, 0x5C, 0x03, -3, true),

            new FieldSpec(StandardCodes.code11, Unit2.None, 0x74, 0x03, 0),

            new FieldSpec(StandardCodes.code08, Unit2.JoulePerHour, 0x30, 0x07, 0, true),

            new FieldSpec(StandardCodes.code12, Unit2.CubicMeterPerHourUncorrected, 0x38, 0x07, -6, true),

            new FieldSpec(StandardCodes.code13, Unit2.CubicMeter, 0x903A, 0x0700, -6),
            new FieldSpec(StandardCodes.code13, Unit2.CubicMeter, 0x90FD3A, 0x070000, -3),

            new FieldSpec(StandardCodes.code14, Unit2.CubicMeter, 0x0010, 0x0007, -6),
            new FieldSpec(StandardCodes.code14, Unit2.CubicMeter, 0x907D, 0x0700, -3),

            new FieldSpec(StandardCodes.code15, Unit2.CubicMeter, 0x903E, 0x0700, -6),
            new FieldSpec(StandardCodes.code15, Unit2.CubicMeter, 0x90FD3E, 0x070000, -3),

            new FieldSpec(StandardCodes.code16, Unit2.CubicMeterPerHourCorrected, 0xB83A, 0x0700, -6),

            new FieldSpec(StandardCodes.code17, Unit2.CubicMeterPerHourCorrected, 0x0038, 0x0007, -6),

            new FieldSpec(StandardCodes.code18, Unit2.CubicMeterPerHourCorrected, 0xB83E, 0x0700, -6),

            new FieldSpec(StandardCodes.code19, Unit2.DegreeCelsius, 0xD83E, 0x0300, -3),

            new FieldSpec(StandardCodes.code20, Unit2.Bar, 0xE83E, 0x0300, -3),
            new FieldSpec(StandardCodes.code20, Unit2.Bar, 0xE8F33E, 0x030000, -6),

            new FieldSpec(StandardCodes.code21, KeyType.DurationValue1, 0x70, 0x03, 0),

            // Energy (Wh)
            new FieldSpec(StandardCodes.code22, Unit2.WattHour, StorageFunction.CurrentValue, 0x0000, 0x07, -3),
            new FieldSpec(StandardCodes.code22, Unit2.WattHour, StorageFunction.CurrentValue, 0xFB00, 0x01, 5),
            new FieldSpec(StandardCodes.code22, Unit2.WattHour, StorageFunction.CurrentValue, 0xFB807D, 0x0100, 8),

            // Energy (J)
            new FieldSpec(StandardCodes.code22, Unit2.Joule, StorageFunction.CurrentValue, 0x0008, 0x07, 0),
            new FieldSpec(StandardCodes.code22, Unit2.Joule, StorageFunction.CurrentValue, 0xFB08, 0x01, 8),
            new FieldSpec(StandardCodes.code22, Unit2.Joule, StorageFunction.CurrentValue, 0xFB887D, 0x0100, 11),

            // Set Date Energy (Wh)
            new FieldSpec(StandardCodes.code23, Unit2.WattHour, StorageFunction.SetDateValue, 0x0000, 0x07, -3),
            new FieldSpec(StandardCodes.code23, Unit2.WattHour, StorageFunction.SetDateValue, 0xFB00, 0x01, 5),
            new FieldSpec(StandardCodes.code23, Unit2.WattHour, StorageFunction.SetDateValue, 0xFB807D, 0x0100, 8),

            // Set Date Energy (J)
            new FieldSpec(StandardCodes.code23, Unit2.Joule, StorageFunction.SetDateValue, 0x0008, 0x07, 0),
            new FieldSpec(StandardCodes.code23, Unit2.Joule, StorageFunction.SetDateValue, 0xFB08, 0x01, 8),
            new FieldSpec(StandardCodes.code23, Unit2.Joule, StorageFunction.SetDateValue, 0xFB887D, 0x0100, 11),

            new FieldSpec(StandardCodes.code24, KeyType.DurationValue1, 0x70, 0x03, 0),

            new FieldSpec(StandardCodes.code25, Unit2.CubicMeterCorrected, StorageFunction.CurrentValue, 0x0010, 0x0007, -6),
            new FieldSpec(StandardCodes.code25, Unit2.CubicMeterCorrected, StorageFunction.CurrentValue, 0x907D, 0x0700, -3),

            new FieldSpec(StandardCodes.code26, Unit2.CubicMeterCorrected, StorageFunction.SetDateValue, 0x0010, 0x0007, -6),
            new FieldSpec(StandardCodes.code26, Unit2.CubicMeterCorrected, StorageFunction.SetDateValue, 0x907D, 0x0700, -3),

            new FieldSpec(StandardCodes.code27, Unit2.UnitlessOrCount, StorageFunction.CurrentValue, 0x6E, 0x00, 0),

            new FieldSpec(StandardCodes.code28, Unit2.UnitlessOrCount, StorageFunction.SetDateValue, 0x6E, 0x00, 0),

            new FieldSpec(StandardCodes.code29, Unit2.CubicMeter, StorageFunction.CurrentValue, 0x0010, 0x0007, -6),
            new FieldSpec(StandardCodes.code29, Unit2.CubicMeter, StorageFunction.CurrentValue, 0x907D, 0x0700, -3),

            new FieldSpec(StandardCodes.code30, Unit2.CubicMeter, StorageFunction.SetDateValue, 0x0010, 0x0007, -6),
            new FieldSpec(StandardCodes.code30, Unit2.CubicMeter, StorageFunction.SetDateValue, 0x907D, 0x0700, -3),

            new FieldSpec(StandardCodes.code31, Unit2.CubicMeterPerHourCorrected, StorageFunction.CurrentValue, 0x0038, 0x0007, -6),

            new FieldSpec(StandardCodes.code32, Unit2.CubicMeter, StorageFunction.CurrentValue, 0x0010, 0x0007, -6),
            new FieldSpec(StandardCodes.code32, Unit2.CubicMeter, StorageFunction.CurrentValue, 0x907D, 0x0700, -3),

            new FieldSpec(StandardCodes.code33, Unit2.CubicMeter, StorageFunction.SetDateValue, 0x0010, 0x0007, -6),
            new FieldSpec(StandardCodes.code33, Unit2.CubicMeter, StorageFunction.SetDateValue, 0x907D, 0x0700, -3),

            new FieldSpec(StandardCodes.code34, Unit2.CubicMeterPerHourCorrected, StorageFunction.CurrentValue, 0x0038, 0x0007, -6),

            new FieldSpec(StandardCodes.code35, Unit2.WattHour, StorageFunction.CurrentValue, 0x0000, 0x07, -3),
            new FieldSpec(StandardCodes.code35, Unit2.WattHour, StorageFunction.CurrentValue, 0xFB00, 0x01, 5),
            new FieldSpec(StandardCodes.code35, Unit2.WattHour, StorageFunction.CurrentValue, 0xFB807D, 0x0100, 8),

            new FieldSpec(StandardCodes.code36, Unit2.WattHour, StorageFunction.RecentValue, 0x0000, 0x07, -3),
            new FieldSpec(StandardCodes.code36, Unit2.WattHour, StorageFunction.RecentValue, 0xFB00, 0x01, 5),
            new FieldSpec(StandardCodes.code36, Unit2.WattHour, StorageFunction.RecentValue, 0xFB807D, 0x0100, 8),

            new FieldSpec(StandardCodes.code37, Unit2.WattHour, StorageFunction.CurrentValue, 0x803C, 0x0700, -3)};

    /**
     * Interprets the records of a telegram, decoding known registers.
     *
     * @param telegram The telegram.
     * @param callback The collector that receives the decoded values.
     */
    public static void decodeReadings(TelegramParser telegram, Function5<DataRecord2, MacAddress, Object, Unit2, Integer> callback) {

        // The telegram must be a TelegramParser, because the records and the device type are read
        // from that class. Any other Telegram makes this cast throw ClassCastException.
        TelegramParser parser = (TelegramParser) telegram;

        // check for known signatures
        for (DataRecord2 reading : parser.records) {

            // obtain the variables required to decode
            Medium medium = parser.getDeviceType();
            int valueCode = reading.context.toInt();
            int tariff = reading.valueInfo.tariff;

            // attempt to match this with one of our specifications
            FieldSpec spec = null;
            byte medcode = unitCode(medium);
            // This scans every definition for each record. Definitions that share a code are told
            // apart only by the medium filter and the tariff rule below.
            for (FieldSpec candidate : registerDefinitions) {

                // check if the code identifier is relevant for this meter
                if (!candidate.encrypted) {
                    // An A code of 0 accepts any medium, and any other A code must equal the
                    // device's medium code. Specs flagged as encrypted skip this filter and get
                    // their A code from the medium further down.
                    byte flag = candidate.identifier.getFirstOctet();
                    if (flag != 0 && flag != medcode) {
                        continue;
                    }
                }

                // the value kind with ordinal 1 requires no tariff, those with ordinals 2 and 3 require one
                int kind = candidate.format.ordinal();
                // These checks depend on the declaration order of the enum behind
                // candidate.format. Reordering that enum changes which specs need a tariff.
                if (kind == 1) {
                    if (tariff != 0) {
                        continue;
                    }
                } else if (kind == 2 || kind == 3) {
                    if (tariff == 0) {
                        continue;
                    }
                }

                // if the context code is an exact match, use this declaration
                if (((~candidate.bitmask) & valueCode) == candidate.bitLength) {
                    spec = candidate;
                    break;
                }
            }

            DecodedValue decoded;

            // check if a declaration was successfully found
            if (spec == null) {

                // without a declaration the record keeps the broadcast code and is not collected
                decoded = new DecodedValue();
                decoded.reading = reading;
                // BROADCAST serves as the "no register" marker that is checked before collecting.
                decoded.obisCode = MacAddress.BROADCAST.clone();
                decoded.value = null;
                decoded.unit = Unit2.None;
                decoded.scale = 0;

            } else {

                // define the short name for this register
                MacAddress shortName = spec.identifier;
                byte code_a = shortName.getFirstOctet();
                byte code_b = shortName.getSecondOctet();
                byte code_c = shortName.getThirdOctet();
                byte code_d = shortName.getFourthOctet();
                byte code_e = shortName.getFifthOctet();
                byte code_f = shortName.getSixthOctet();

                // prepare a code to slice
                MacAddress obisCode = new MacAddress(new byte[]{
                        code_a,
                        code_b,
                        code_c,
                        code_d,
                        code_e,
                        code_f
                });

                // if a non-zero storage code is present, incorporate that in the definition
                // (the E code becomes X in the format A.B.C.D.X.F)
                int storageCode = reading.valueInfo.storage;
                // The storage number replaces the E octet, and the cast keeps only its low 8 bits.
                // Each of the rewrites below clears only its own octet before setting it, so they
                // do not disturb one another.
                if (storageCode != 0) {
                    byte newCode = (byte) storageCode;
                    obisCode.value = obisCode.value
                            .and(new BigInteger("FFFFFFFF00FF", 16))
                            .or(new BigInteger(new byte[]{newCode}).shiftLeft(8));
                }

                // if a non-zero tariff code is present, incorporate that in the definition (the
                // F code becomes X in the format A.B.C.D.E.X)
                if (reading.valueInfo.tariff != 0) {

                    // only the value kinds with ordinals 0 and 2 carry the tariff
                    int kind = spec.format.ordinal();
                    // The tariff replaces the F octet only for these two kinds. For other kinds
                    // the tariff is still required by the match above but is not written into the
                    // code.
                    if (kind == 0 || kind == 2) {
                        byte newCode = (byte) reading.valueInfo.tariff;
                        obisCode.value = obisCode.value
                                .and(new BigInteger("FFFFFFFFFF00", 16))
                                .or(new BigInteger(new byte[]{newCode}));
                    }
                }

                // for these declarations the medium code of the device fills the A code
                if (spec.encrypted) {
                    // This sets the top octet (shift 40), which is the A code. Here it is the
                    // device's medium code and may be 0 when the medium is not mapped.
                    byte newCode = unitCode(medium);
                    obisCode.value = obisCode.value
                            .and(new BigInteger("00FFFFFFFFFF", 16))
                            .or(new BigInteger(new byte[]{newCode}).shiftLeft(40));
                }

                // the subunit fills the B code
                byte subCode = (byte) reading.valueInfo.subunit;
                // The B octet is always overwritten, even with 0. This means a non-zero B in a
                // definition never survives.
                obisCode.value = obisCode.value
                        .and(new BigInteger("FF00FFFFFFFF", 16))
                        .or(new BigInteger(new byte[]{subCode}).shiftLeft(32));

                // determine the value by the ordinal of the record's value type
                Object value;
                switch (reading.getValueType().ordinal()) {

                    case 1: {

                        // The comparison uses the whole code, which already holds the subunit,
                        // storage and tariff. Because of that, only records whose changes leave
                        // exactly this code get the text treatment.
                        MacAddress idDateAndTime = new MacAddress((byte) 0, (byte) 0, (byte) 96, (byte) 1, (byte) 9, (byte) 255);

                        // if the ID is for date and time, try interpreting this as a string
                        if (Objects.equals(obisCode.value, idDateAndTime.value)) {

                            // if the data is composed of printable ASCII, parse it as such
                            if (reading.data != null && reading.data.length != 0) {
                                // The labeled block lets the loop leave early. On any byte outside
                                // 0x20..0x7E, allascii stays false. Empty or null data never
                                // reaches this point and is returned as is.
                                boolean allascii = false;
                                testAscii:
                                {
                                    for (byte b : reading.data) {
                                        if (b < 0x20 || b > 0x7e) {
                                            break testAscii;
                                        }
                                    }
                                    allascii = true;
                                }
                                if (allascii) {
                                    value = new String(reading.data, StandardCharsets.US_ASCII);
                                    // This break leaves the switch, so the byte array assignment
                                    // below is skipped.
                                    break;
                                }
                            }
                        }

                        // otherwise, return as a byte array
                        value = reading.data;
                        break;
                    }

                    case 2: {

                        // if we are expecting a date object and we have a long, attempt to parse it
                        MacAddress idDate = new MacAddress((byte) 0, (byte) 0, (byte) 0, (byte) 1, (byte) 2, (byte) 0);
                        MacAddress idTime = new MacAddress((byte) 0, (byte) 0, (byte) 0, (byte) 1, (byte) 10, (byte) 0);
                        MacAddress idDateMax = new MacAddress((byte) 0, (byte) 0, (byte) 0, (byte) 9, (byte) 1, (byte) 0);
                        MacAddress idTimeMax = new MacAddress((byte) 0, (byte) 0, (byte) 0, (byte) 9, (byte) 2, (byte) 0);

                        if (obisCode.matches(idDate, MacFlag.FLAG_28)
                                || obisCode.matches(idTime, MacFlag.FLAG_28)
                                || obisCode.matches(idDateMax, MacFlag.FLAG_28)
                                || obisCode.matches(idTimeMax, MacFlag.FLAG_28)) {

                            // The value starts as null so that any failed date parse falls through
                            // to the numeric value below.
                            value = null;

                            // try to parse data as a date
                            if (reading.data != null) {

                                DataFieldType status = reading.valueInfo.status;
                                if (status == DataFieldType.Integer16) {

                                    // attempt to extract date
                                    long l = reading.getLongValue();
                                    // A value of all ones (0xFFFF) marks an invalid date. In this
                                    // layout the day is in bits 0 to 4, the month in bits 8 to 11,
                                    // and the year in bits 12 to 15 (its high part) joined with
                                    // bits 5 to 7 (its low part). For example, high 0b0011 with
                                    // low 0b000 gives y = 24.
                                    if (l != 0xFFFF) {
                                        int d = (int) (l & 0b11111);
                                        int m = (int) ((l & 0b1111_00000000)) >> 8;
                                        int y = (int) ((l & 0b1111_000_0000_00000) >> 9 | (l & 0b111_00000) >> 5);

                                        // parse date components
                                        if (d != 0 && m != 0) {
                                            // Two-digit years up to 80 map to 20xx and higher ones
                                            // to 19xx. For example, 24 gives 2024 and 95 gives
                                            // 1995. A day or month of 0 leaves the value null, so
                                            // the numeric fallback is used.
                                            try {
                                                value = LocalDateTime.of(y <= 80 ? 2000 + y : 1900 + y, m, d, 0, 0);
                                            } catch (DateTimeException e) {
                                                value = null;
                                            }
                                        }
                                    }

                                } else if (status == DataFieldType.Integer32) {

                                    // attempt to extract date
                                    long l = reading.getLongValue();
                                    // A value of all ones marks an invalid date. The minute is in
                                    // bits 0 to 5, the hour in bits 8 to 12, the day in bits 16 to
                                    // 20, and the month in bits 24 to 27. The year is built from
                                    // bits 28 to 31 (its high part) and bits 21 to 23 (its low
                                    // part).
                                    if (l != 0xFFFFFFFFL) {
                                        int d = (int) (l & 0x1F0000L) >> 16;
                                        int m = (int) (l & 0xF000000L) >> 24;
                                        int y = (int) ((l & ~0xFFFFFFFL) >> 25 | (l & 0xE00000L) >> 21);

                                        // parse hh and mm
                                        int hh = (int) (l & 0b00011111_00000000) >> 8;
                                        int mm = (int) (l & 0b00111111);

                                        // parse date components
                                        if (d != 0 && m != 0) {
                                            try {
                                                value = LocalDateTime.of(y <= 80 ? 2000 + y : 1900 + y, m, d, hh, mm, 0);
                                            } catch (DateTimeException e) {
                                                value = null;
                                            }
                                        }
                                    }
                                }
                            }

                            // if parsing failed to create a valid date, use numeric value
                            if (value == null) {
                                // When parsing is skipped or fails, the raw number is returned
                                // instead of a date.
                                value = reading.getLongValue();
                            }

                        } else {

                            // for all other values, use numeric value
                            value = reading.getLongValue();
                        }

                        break;
                    }

                    default:
                        // Other value types are still collected, but with a null value.
                        value = null;
                }

                // A bitmask of 0 gives a fixed scale of 0. Otherwise the masked bits, shifted down
                // by bitIndex, are added to bitOffset. For example, with bitOffset -3, bitmask
                // 0x07, bitIndex 0 and valueCode 0x05, the scale is -3 + 5 = 2.
                int scale = spec.bitmask == 0 ? 0 : spec.bitOffset + ((valueCode & spec.bitmask) >>> spec.bitIndex);

                decoded = new DecodedValue();
                decoded.reading = reading;
                // The code is cloned so that the collected value does not share the working
                // MacAddress.
                decoded.obisCode = obisCode.clone();
                decoded.value = value;
                decoded.unit = spec.quantity;
                decoded.scale = scale;
            }

            // append to collector, skipping records without a register code
            MacAddress code = decoded.obisCode.clone();
            // The callback must be a RecordCollector, because the callback is never invoked and
            // results are only added to its registers list. Any other Function5 makes this cast
            // throw.
            RecordCollector collector = (RecordCollector) callback;
            // BROADCAST is the marker for records that matched no definition, and these are
            // dropped. A matched record whose code happens to equal BROADCAST would also be
            // dropped.
            if (MacAddress.differs(code, MacAddress.BROADCAST)) {
                DataValue register = new DataValue();
                register.valueType = code;
                register.value = decoded.value;
                register.unit = decoded.unit;
                register.intValue = decoded.scale;
                collector.records.add(register);
            }
        }
    }

    /**
     * Gets the medium code (the A code) for a given device type.
     *
     * @param medium The device type.
     * @return The corresponding code. If there is no matching code, a value of 0 will be
     * returned.
     */
    public static byte unitCode(Medium medium) {
        // This mapping follows the declaration order of Medium, so inserting or reordering
        // constants there silently changes the medium codes. Several device types share a code,
        // for example 7, 22 and 23 all map to 8.
        switch (medium.ordinal()) {
            case 2:
                return 1;
            case 3:
                return 7;
            case 4:
                return 6;
            case 6:
                return 9;
            case 7:
            case 22:
            case 23:
                return 8;
            case 8:
                return 4;
            case 10:
            case 11:
                return 5;
            case 12:
            case 13:
                return 6;
            default:
                return 0;
        }
    }

    /**
     * Contains information on decoded values.
     */
    public static final class DecodedValue {

        /**
         * The reading this has been decoded from.
         */
        public DataRecord2 reading;

        /**
         * The object identifier code.
         */
        public MacAddress obisCode = new MacAddress();

        /**
         * The value.
         */
        public Object value;

        /**
         * The measurement unit.
         */
        public Unit2 unit;

        /**
         * The exponent of the unit to be applied.
         */
        public int scale;

        /**
         * A copy of the decoded value.
         *
         * @return The cloned object.
         */
        @Override
        public DecodedValue clone() {
            DecodedValue copy = new DecodedValue();
            copy.reading = reading;
            // The code is copied, while the reading and the value are shared with the original.
            copy.obisCode = obisCode.clone();
            copy.value = value;
            copy.unit = unit;
            copy.scale = scale;
            return copy;
        }
    }
}
