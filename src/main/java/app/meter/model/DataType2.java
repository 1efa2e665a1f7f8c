/*
 * Names four value kinds, with Unknown as the first constant.
 */
package app.meter.model;

public enum DataType2 {

    Unknown,
    String,
    Integer,
    Float;

}
