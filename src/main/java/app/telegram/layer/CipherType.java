/*
 * Registers two cipher types by integer code through the same lazily created map; Telegram looks
 * up its top three header bits here, and codes 2 to 7 find no entry.
 */
package app.telegram.layer;

import java.util.HashMap;

public enum CipherType {
    None(0x00),
    Aes128Ctr(0x01);

    private CipherType(int number) {
        getByCode().put(number, this);
    }

    public static HashMap<Integer, CipherType> byCode;

    public static HashMap<Integer, CipherType> getByCode() {
        if (byCode == null) {
            synchronized (CipherType.class) {
                if (byCode == null)
                    byCode = new HashMap<Integer, CipherType>();
            }
        }
        return byCode;
    }
}
