/*
 * Describes one field of a record: its identifier, unit, key kind, storage function, bit length,
 * bit mask, bit offset and encryption flag. Each constructor fills a different subset of these and
 * sets the rest to None, zero or false. The constructors that take a bitmask then call
 * findLowestBit, so bitIndex holds the position of the mask's lowest set bit; the others leave it
 * at 0. The identifier is cloned in the constructor and again in setIdentifier, so the stored
 * address is never the caller's instance.
 */
package app.meter.model;

import app.meter.unit.Unit2;
import app.net.mac.MacAddress;

public class FieldSpec {

    public Unit2 quantity = Unit2.values()[0];
    public MacAddress identifier = new MacAddress();
    public KeyType kind = KeyType.values()[0];
    public StorageFunction format = StorageFunction.values()[0];
    public int bitLength;
    public int bitOffset;
    public int bitmask;
    public boolean encrypted;
    /**
     * Index of the lowest set bit of bitmask, written by findLowestBit.
     */
    public int bitIndex;

    // bitfield
    public FieldSpec(MacAddress identifier, KeyType kind, int bitLength,
                     int bitmask, int bitOffset) {
        // Bit-field form: quantity is None and kind carries the meaning instead.
        setQuantity(Unit2.None);
        setIdentifier(identifier.clone());
        setBitLength(bitLength);
        setBitmask(bitmask);
        setBitOffset(bitOffset);
        this.encrypted = false;
        this.kind = kind;
        this.format = StorageFunction.None;
        this.findLowestBit(getBitmask());
    }


    // value
    public FieldSpec(MacAddress identifier, Unit2 quantity, int bitLength) {
        // Whole-value form with no mask; bitIndex stays at its default of 0 because findLowestBit
        // is not called.
        setQuantity(quantity);
        setIdentifier(identifier.clone());
        setBitLength(bitLength);
        setBitmask(0);
        setBitOffset(0);
        this.encrypted = false;
        this.kind = KeyType.None;
        this.format = StorageFunction.None;
    }

    // value
    public FieldSpec(MacAddress identifier, Unit2 quantity, int bitLength,
                     int bitmask, int bitOffset) {
        setQuantity(quantity);
        setIdentifier(identifier.clone());
        setBitLength(bitLength);
        setBitmask(bitmask);
        setBitOffset(bitOffset);
        this.encrypted = false;
        this.kind = KeyType.None;
        this.format = StorageFunction.None;
        this.findLowestBit(getBitmask());
    }


    // value
    public FieldSpec(MacAddress identifier, Unit2 quantity, int bitLength, int bitmask, int bitOffset,
                     boolean encrypted) {
        setQuantity(quantity);
        setIdentifier(identifier.clone());
        setBitLength(bitLength);
        setBitmask(bitmask);
        setBitOffset(bitOffset);
        this.encrypted = encrypted;
        this.kind = KeyType.None;
        this.format = StorageFunction.None;
        this.findLowestBit(getBitmask());
    }

    // value
    public FieldSpec(MacAddress identifier, Unit2 quantity, StorageFunction storageFunction, int bitLength, int bitmask, int bitOffset) {
        setQuantity(quantity);
        setIdentifier(identifier.clone());
        setBitLength(bitLength);
        setBitmask(bitmask);
        setBitOffset(bitOffset);
        this.encrypted = false;
        this.kind = KeyType.None;
        this.format = storageFunction;
        this.findLowestBit(getBitmask());
    }

    /**
     * The byte length is stored in bitLength as given, so for specs built here that field holds
     * bytes, not bits.
     */
    public FieldSpec(MacAddress identifier, KeyType kind, StorageFunction storageFunction, int lengthbytes, boolean encrypted) {
        setQuantity(Unit2.None);
        setIdentifier(identifier.clone());
        setBitLength(lengthbytes);
        setBitmask(0);
        setBitOffset(0);
        this.encrypted = encrypted;
        this.kind = kind;
        this.format = storageFunction;
    }

    /**
     * The argument is only tested for zero, while the loop scans the bitmask field, so call this
     * after setBitmask with the same value. Example: for mask 0x0C the loop checks bits 0 and 1,
     * finds bit 2 set and leaves bitIndex at 2.
     */
    public final void findLowestBit(int number) {
        bitIndex = 0;
        if (number == 0)
            return;

        while ((bitmask & (1 << bitIndex)) == 0) {
            bitIndex++;
        }
    }

    public final int getBitmask() {
        return bitmask;
    }

    public final void setBitmask(int value) {
        bitmask = value;
    }

    public final void setIdentifier(MacAddress value) {
        identifier = value.clone();
    }

    public final void setQuantity(Unit2 value) {
        quantity = value;
    }

    public final void setBitOffset(int value) {
        bitOffset = value;
    }

    public final void setBitLength(int value) {
        bitLength = value;
    }
}
