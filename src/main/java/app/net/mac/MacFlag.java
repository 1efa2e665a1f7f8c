/*
 * Bit masks that choose which octets MacAddress.matches compares, with every constructed flag
 * recorded in a shared map keyed by its bits. Static initialisers run top to bottom, so the map
 * ends up holding the last object built for each bits value.
 */
package app.net.mac;

import java.util.HashMap;

public class MacFlag {
    public static HashMap<Integer,MacFlag> instances = null;
    /**
     * Creates the map lazily under a lock on the class; the constructor calls this while already
     * holding that reentrant lock.
     */
    public static HashMap<Integer,MacFlag> getInstances() {
        if (instances == null) {
            synchronized (MacFlag.class) {
                if (instances == null) 
                    instances = new HashMap<>();
            }
        }

        return instances;
    }

    public int bits;

    public MacFlag(int bits) {
        this.bits = bits;

        synchronized (MacFlag.class) {
            getInstances().put(bits, this);
        }
    }

    // Each construction registers itself, replacing any earlier entry with the same bits.
    public final static MacFlag FLAG_1 = new MacFlag(0x01);
    static {
        // After this line, getInstances().get(0x01) is not FLAG_1, so compare flags by bits, not
        // by identity.
        new MacFlag(0x01);
    }
    public final static MacFlag FLAG_2 = new MacFlag(0x02);
    static {
        new MacFlag(0x02);
    }
    public final static MacFlag FLAG_4 = new MacFlag(0x04);
    static {
        new MacFlag(0x04);
    }
    public final static MacFlag FLAG_8 = new MacFlag(0x08);
    static {
        new MacFlag(0x08);
        new MacFlag(0x0F);
    }
    public final static MacFlag FLAG_16 = new MacFlag(0x10);
    static {
        new MacFlag(0x10);
    }
    /**
     * 0x1C is 0x04|0x08|0x10, so matches compares the third, fourth and fifth octets.
     */
    public final static MacFlag FLAG_28 = new MacFlag(0x1C);
    static {
        new MacFlag(0x1F);
        new MacFlag(0x1F);
    }
    public final static MacFlag FLAG_32 = new MacFlag(0x20);
    static {
        new MacFlag(0x20);
        new MacFlag(0x2F);
        new MacFlag(0x3C);
        // 0x3F sets all six octet bits, so matches compares the whole address.
        new MacFlag(0x3F);
    }
}
