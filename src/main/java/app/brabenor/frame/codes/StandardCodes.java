/*
 * Defines a fixed table of shared code constants. Each one is built once, when the class
 * initializes, by parsing a twelve-digit hexadecimal literal as a BigInteger and wrapping it in a
 * MacAddress. Callers read them directly as static fields; nothing here computes them or looks
 * them up by value. FieldSpec clones any identifier it is given, so building a spec from one of
 * these constants never stores the shared instance itself.
 */
package app.brabenor.frame.codes;

import app.net.mac.MacAddress;

import java.math.BigInteger;

/**
 * Holds only static constants, and the class is final, so the set grows only by adding further
 * fields here, never through a subclass.
 */
public final class StandardCodes {

    /**
     * Parsing with radix 16 drops leading zeros, so the literal's twelve-digit width is not kept
     * in the BigInteger; any fixed byte length of the address comes from how MacAddress takes the
     * number. A literal with an invalid hex digit would throw during class initialization and make
     * every constant here unusable.
     */
    public static final MacAddress ZERO_MEASURE_CODE = new MacAddress(new BigInteger("0000600109FF", 16));
    /**
     * Constants code02 through code37 are told apart only by their literals, so choose one by
     * comparing the literal, not the name.
     */
    public static final MacAddress code02 = new MacAddress(new BigInteger("000060010AFF", 16));
    public static final MacAddress code03 = new MacAddress(new BigInteger("0000600100FF", 16));
    public static final MacAddress code04 = new MacAddress(new BigInteger("0100000901FF", 16));
    public static final MacAddress code05 = new MacAddress(new BigInteger("0100000902FF", 16));
    public static final MacAddress code06 = new MacAddress(new BigInteger("000000010AFF", 16));
    public static final MacAddress code07 = new MacAddress(new BigInteger("0000000102FF", 16));
    public static final MacAddress code08 = new MacAddress(new BigInteger("0000080000FF", 16));
    public static final MacAddress code09 = new MacAddress(new BigInteger("00000A0000FF", 16));
    public static final MacAddress code10 = new MacAddress(new BigInteger("00000B0000FF", 16));
    public static final MacAddress code11 = new MacAddress(new BigInteger("0000838301FF", 16));
    public static final MacAddress code12 = new MacAddress(new BigInteger("0000090000FF", 16));
    public static final MacAddress code13 = new MacAddress(new BigInteger("0700030000FF", 16));
    public static final MacAddress code14 = new MacAddress(new BigInteger("0700030100FF", 16));
    public static final MacAddress code15 = new MacAddress(new BigInteger("0700030200FF", 16));
    public static final MacAddress code16 = new MacAddress(new BigInteger("07002B0F00FF", 16));
    public static final MacAddress code17 = new MacAddress(new BigInteger("07002B1000FF", 16));
    public static final MacAddress code18 = new MacAddress(new BigInteger("07002B1100FF", 16));
    public static final MacAddress code19 = new MacAddress(new BigInteger("0700290200FF", 16));
    public static final MacAddress code20 = new MacAddress(new BigInteger("07002A0200FF", 16));
    public static final MacAddress code21 = new MacAddress(new BigInteger("070000081CFF", 16));
    public static final MacAddress code22 = new MacAddress(new BigInteger("0600010000FF", 16));
    public static final MacAddress code23 = new MacAddress(new BigInteger("0600010200FF", 16));
    public static final MacAddress code24 = new MacAddress(new BigInteger("0600000805FF", 16));
    public static final MacAddress code25 = new MacAddress(new BigInteger("0600020000FF", 16));
    public static final MacAddress code26 = new MacAddress(new BigInteger("0600020200FF", 16));
    public static final MacAddress code27 = new MacAddress(new BigInteger("0400010000FF", 16));
    public static final MacAddress code28 = new MacAddress(new BigInteger("0400010200FF", 16));
    public static final MacAddress code29 = new MacAddress(new BigInteger("0800010000FF", 16));
    public static final MacAddress code30 = new MacAddress(new BigInteger("0800010200FF", 16));
    public static final MacAddress code31 = new MacAddress(new BigInteger("0800020000FF", 16));
    public static final MacAddress code32 = new MacAddress(new BigInteger("0900010000FF", 16));
    public static final MacAddress code33 = new MacAddress(new BigInteger("0900010200FF", 16));
    public static final MacAddress code34 = new MacAddress(new BigInteger("0900020000FF", 16));
    public static final MacAddress code35 = new MacAddress(new BigInteger("0100010800FF", 16));
    public static final MacAddress code36 = new MacAddress(new BigInteger("0100010800FF", 16));
    public static final MacAddress code37 = new MacAddress(new BigInteger("0100020800FF", 16));
}
