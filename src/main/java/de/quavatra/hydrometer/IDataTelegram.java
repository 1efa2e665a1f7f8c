package de.quavatra.hydrometer;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Lifecycle: setData first, then decrypt for encrypted telegrams, then read values.
 */
public interface IDataTelegram {

    boolean getIsEncrypted();
    String  getManufacturer();
    String  getMeterMedium();
    int     getMeterNumber();

    // Methode liefert eine Liste der Zählerwerte mit ihrer Einheit
    ArrayList<MeterValue> getMeterValues();

    boolean decrypt(final byte[] encryptionKey);
    boolean setData(final byte[] telegramData) throws IOException;
}
