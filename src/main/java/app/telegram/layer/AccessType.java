/*
 * Maps four access types to byte codes; each constant's constructor registers itself in byCode
 * under its code. The map is created lazily in getByCode because enum constants are built before
 * static field initializers run, so an initializer on the field would run only after the constants
 * had registered.
 */
package app.telegram.layer;

import java.util.HashMap;

public enum AccessType {
    Type1((byte) 0x8C),
    Type2((byte) 0x8D),
    Type3((byte) 0x8E),
    Type4((byte) 0x8F);

    private AccessType(byte num) {
        getByCode().put(num, this);
    }

    public static HashMap<Byte, AccessType> byCode;

    public static HashMap<Byte, AccessType> getByCode() {
        if (byCode == null) {
            synchronized (AccessType.class) {
                if (byCode == null)
                    byCode = new HashMap<Byte, AccessType>();
            }
        }
        return byCode;

    }
}
