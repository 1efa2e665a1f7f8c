/*
 * Holds a 48-bit MAC address as an unsigned BigInteger, built from six bytes or a ready value,
 * with each octet read back by masking and shifting. The octet getters feed matches, which
 * compares only the octets chosen by a MacFlag, and toString, which prints them as unsigned
 * decimals. Equality and hashing go by the stored value alone.
 */
package app.net.mac;

import java.math.BigInteger;
import java.util.Objects;

public final class MacAddress {
    /**
     * Forty-eight one bits, the largest value that fits in six octets.
     */
    public static final BigInteger MAX_ADDRESS = new BigInteger("FFFFFFFFFFFF",16);
    public static MacAddress BROADCAST = new MacAddress(MAX_ADDRESS);

    /**
     * The no-arg constructor leaves this null, and hashCode and the octet getters dereference it,
     * so it must be set before they are called.
     */
    public BigInteger value;

    /**
     * Flag bit 0x01 selects the first octet, 0x02 the second, and so on up to 0x20 for the sixth;
     * octets that are not selected are ignored. With flag bits 0x03, any two addresses starting
     * with the same first two octets match. With no bits set the result is true, and a null flag
     * or mac throws NullPointerException.
     */
    public boolean matches(MacAddress mac, MacFlag flag) {
        if ((flag.bits & MacFlag.FLAG_1.bits) != 0)
            if (this.getFirstOctet() != mac.getFirstOctet())
                return false;

        if ((flag.bits & MacFlag.FLAG_2.bits) != 0)
            if (this.getSecondOctet() != mac.getSecondOctet())
                return false;

        if ((flag.bits & MacFlag.FLAG_4.bits) != 0)
            if (this.getThirdOctet() != mac.getThirdOctet())
                return false;

        if ((flag.bits & MacFlag.FLAG_8.bits) != 0)
            if (this.getFourthOctet() != mac.getFourthOctet())
                return false;

        if ((flag.bits & MacFlag.FLAG_16.bits) != 0)
            if (this.getFifthOctet() != mac.getFifthOctet())
                return false;

        if ((flag.bits & MacFlag.FLAG_32.bits) != 0)
            if (this.getSixthOctet() != mac.getSixthOctet())
                return false;

        return true;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null)
            return false;
        if (obj instanceof MacAddress) {
            MacAddress mac = (MacAddress)obj;
            return Objects.equals(this.value, mac.value);
        }
        return false;
    }

    public static boolean differs(MacAddress a1, MacAddress a2) {
        a1 = a1.clone();
        a2 = a2.clone();
        return !Objects.equals(a1.value, a2.value);
    }

    public MacAddress() {}

    /**
     * The signum-1 BigInteger constructor reads each byte as unsigned, so (byte)0xFF adds 255
     * rather than -1 before it is shifted into place; bytes 1,2,3,4,5,6 give 0x010203040506.
     */
    public MacAddress(byte a, byte b, byte c, byte d, byte e, byte f) {
        BigInteger val = new BigInteger(1, new byte[] { a })
        .shiftLeft(40)
        .or(new BigInteger(1,new byte[] { b }).shiftLeft(32))
        .or(new BigInteger(1, new byte[] { c }).shiftLeft(24))
        .or(new BigInteger(1,new byte[] { d }).shiftLeft(16))
        .or(new BigInteger(1,new byte[] { e }).shiftLeft(8))
        .or(new BigInteger(1,new byte[] { f }));

        this.value = val;
    }

    public MacAddress(BigInteger value) {
        this.value = value;
    }

    /**
     * Uses the same packing as the six-byte constructor, with value[0] as the first octet; an
     * array of any other length throws IllegalArgumentException before any element is read.
     */
    public MacAddress(byte[] value) {
        if (value.length != 6) throw new IllegalArgumentException("value must be 6 bytes longvalue");

        BigInteger val = new BigInteger(1, new byte[] { value[0] })
                .shiftLeft(40)
                .or(new BigInteger(1,new byte[] { value[1] }).shiftLeft(32))
                .or(new BigInteger(1,new byte[] { value[2] }).shiftLeft(24))
                .or(new BigInteger(1,new byte[] { value[3] }).shiftLeft(16))
                .or(new BigInteger(1,new byte[] { value[4] }).shiftLeft(8))
                .or(new BigInteger(1,new byte[] { value[5] }));

        this.value = val;
    }

    public byte getFirstOctet() {
        // Masks bits 40-47 only, so bits above 47 never reach any octet;
        // BROADCAST reads as 255 in each.
        BigInteger temp = this.value.and(new BigInteger("FF0000000000",16));
        temp = temp.shiftRight(40);
        // byteValue keeps the low eight bits as a signed byte, so octet 255 comes back as -1;
        // callers that need 0 to 255 mask with 0xFF, as toString does.
        return temp.byteValue();
    }

    public byte getSecondOctet() {
        BigInteger temp = this.value.and(new BigInteger("00FF00000000",16));
        temp = temp.shiftRight(32);
        return temp.byteValue();
    }

    public byte getThirdOctet() {
        BigInteger temp = this.value.and(new BigInteger("0000FF000000",16));
        temp = temp.shiftRight(24);
        return temp.byteValue();
    }

    @Override
    public MacAddress clone() {
        MacAddress macAddress = new MacAddress();
        // The copy shares the BigInteger reference; BigInteger is immutable, so neither copy can
        // change the other's value through it.
        macAddress.value = this.value;
        return macAddress;
    }

    public byte getFourthOctet() {
        BigInteger temp = this.value.and(new BigInteger("000000FF0000",16));
        temp = temp.shiftRight(16);
        return temp.byteValue();
    }

    public byte getFifthOctet() {
        BigInteger temp = this.value.and(new BigInteger("00000000FF00",16));
        temp = temp.shiftRight(8);
        return temp.byteValue();
    }

    public byte getSixthOctet() {
        BigInteger temp = this.value.and(new BigInteger("0000000000FF",16));
        return temp.byteValue();
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        // Separators differ between octets, so BROADCAST prints as 255-255:255.255.255*255.
        return String.format(
                "%1$s-%2$s:%3$s.%4$s.%5$s*%6$s",
                this.getFirstOctet() & 0xFF,
                this.getSecondOctet() & 0xFF,
                this.getThirdOctet() & 0xFF,
                this.getFourthOctet() & 0xFF,
                this.getFifthOctet() & 0xFF,
                this.getSixthOctet() & 0xFF
        );
    }
}
