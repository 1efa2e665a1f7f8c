/*
 * Declared value kinds; DataRecord2 maps each one except None to a category.
 */
package app.meter.model;

public enum DataType3 {
    None,
    AsciiString,
    PositiveBcd,
    NegativBcd,
    BinaryNumber,
    FloatingPointNumber
}
