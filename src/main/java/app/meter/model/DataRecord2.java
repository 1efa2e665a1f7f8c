/*
 * Holds one record's raw value bytes together with type hints, and turns those bytes into a long.
 * getValueType decides the value category, first from dataType and, only when that is None, from
 * the ordinal of valueInfo.status. getLongValue returns 0 unless the category is Integer; it then
 * decodes data by the same status ordinal, either as little-endian binary or as BCD through
 * MeterDataCodec. Every case it cannot handle also yields 0, so a result of 0 does not tell a real
 * zero from a failure.
 */
package app.meter.model;

import de.quavatra.hydrometer.ByteLists;
import app.meter.codec.MeterDataCodec;

import java.util.List;

public class DataRecord2 {

    public DataRecord valueInfo = new DataRecord();

    public byte[] data;

    public FourByteValue context = new FourByteValue();
    public DataType3 dataType = DataType3.None;
    /**
     * Passed inverted as the last argument of decodeBcdLong; the no-argument constructor sets it
     * to true.
     */
    public boolean reversed;

    public DataRecord2(boolean reversBcd) {
        this.reversed = reversBcd;
    }

    public DataRecord2() {
        this(true);
    }

    public final long getLongValue() {
        if (data == null)
            return 0;

        DataType2 type = getValueType();

        if (type != DataType2.Integer)
            return 0;

        // cases are the ordinals of the data field coding, values are little-endian
        switch (valueInfo.status.ordinal()) {

            // Even when dataType alone made the type Integer, decoding still depends on the status
            // ordinal, and an ordinal outside these cases returns 0.
            case 1:
                return data[0];
            case 2:
                // Example: data {0x34, 0x12} gives 0x1234 = 4660; masking with 0xFF keeps each
                // byte unsigned before the shift.
                return (data[1] & 0xFF) << 8 | (data[0] & 0xFF);
            case 3:
                return (data[2] & 0xFF) << 16 | (data[1] & 0xFF) << 8 | (data[0] & 0xFF);
            case 4:
                return (data[3] & 0xFF) << 24 | (data[2] & 0xFF) << 16 | (data[1] & 0xFF) << 8 | (data[0] & 0xFF);
            case 6: {
                // This case needs exactly six bytes and returns 0 for any other length.
                if (data.length != 6)
                    return 0;
                return (long) (data[5] & 0xFF) << 40 | (long) (data[4] & 0xFF) << 32 | (long) (data[3] & 0xFF) << 24 |
                        (data[2] & 0xFF) << 16 | (data[1] & 0xFF) << 8 | (data[0] & 0xFF);
            }
            case 7:
                return (long) (data[7] & 0xFF) << 56 | (long) (data[6] & 0xFF) << 48 | (long) (data[5] & 0xFF) << 40 |
                        (long) (data[4] & 0xFF) << 32 | (long) (data[3] & 0xFF) << 24 | (data[2] & 0xFF) << 16 |
                        (data[1] & 0xFF) << 8 | (data[0] & 0xFF);

            case 9:
            case 10:
            case 11:
            case 12:
            case 14:
                // Works on a copy, so clearing the sign nibble below leaves data unchanged for
                // later calls.
                byte[] reversedData = new byte[data.length];
                System.arraycopy(data, 0, reversedData, 0, data.length);

                byte last = reversedData[reversedData.length - 1];
                boolean negat = false;
                // Example: a last byte of 0xF3 is reduced to 0x03 before decoding, and the decoded
                // value is then negated.
                if ((last & 0xF0) == 0xF0) {
                    // an upper nibble of 0xF in the last byte marks a negative value
                    negat = true;
                    reversedData[reversedData.length - 1] = (byte) (last & 0x0F);
                }
                List<Byte> list = ByteLists.toByteList(reversedData);

                // Only the low nibble of each byte is checked; a digit above 9 gives 0 rather than
                // an exception.
                for (int i = 0; i < reversedData.length; i++) {
                    byte lsb = (byte) (list.get(i) & 0x0F);
                    if (lsb > 9)
                        return 0;
                }

                if (negat)
                    return -(long) MeterDataCodec.decodeBcdLong(list, 0, list.size(), !reversed);
                else
                    return (long) MeterDataCodec.decodeBcdLong(list, 0, list.size(), !reversed);

            default:
                return 0;
        }
    }

    public final DataType2 getValueType() {

        switch (dataType) {
            case None:
                break;
            case BinaryNumber:
            case NegativBcd:
            case PositiveBcd:
                return DataType2.Integer;
            case AsciiString:
                return DataType2.String;
            case FloatingPointNumber:
                return DataType2.Float;
        }

        // cases are the ordinals of the data field coding
        switch (valueInfo.status.ordinal()) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 6:
            case 7:
            case 9:
            case 10:
            case 11:
            case 12:
            case 14:
                return DataType2.Integer;
            case 5:
                return DataType2.Float;
            default:
                break;
        }

        return DataType2.Unknown;
    }

    @Override
    public String toString() {
        // %02X prints the context value as at least two uppercase hex digits, for example "VIF:
        // 0A", followed by the status name.
        int vif = context.toInt();
        return String.format("VIF: %1$02X, %2$s", vif, valueInfo.status);
    }
}
