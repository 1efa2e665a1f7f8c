/*
 * Wraps a TelegramReader behind IDataTelegram. setData replaces the reader with a fresh one and
 * parses the raw bytes, decrypt hands the key to that reader, and the getters read the parsed
 * telegram, returning false, null or 0 while no telegram exists. So callers run setData first,
 * then decrypt if the telegram is encrypted, then the getters. getMeterValues decodes readings
 * only for unencrypted or successfully decrypted telegrams and keeps only whole-number values
 * scaled by a power of ten.
 */
package de.quavatra.hydrometer;

import app.meter.model.DataValue;
import app.meter.model.RecordCollector;
import app.meter.model.RegisterDecoder;
import app.meter.model.TelegramReader;

import java.io.IOException;
import java.util.ArrayList;

public class HydroMeterTelegram implements IDataTelegram {

    /**
     * Replaced on every setData call, so the decryption result of an earlier telegram does not
     * carry over to the next one.
     */
    public TelegramReader omsTelegramWrapper = new TelegramReader();

    //region getter / setter
    @Override
    public boolean getIsEncrypted() {
        return (!(omsTelegramWrapper.telegram == null) ? omsTelegramWrapper.telegram.isEncrypted(): false);
    }

    @Override
    public String getManufacturer() {
        return (!(omsTelegramWrapper.telegram==null) && !(omsTelegramWrapper.telegram.header==null)) ? omsTelegramWrapper.telegram.header.label: null;
    }


    @Override
    public String getMeterMedium() {
        return (!(omsTelegramWrapper.telegram==null) && !(omsTelegramWrapper.telegram.getDeviceType()==null)) ? omsTelegramWrapper.telegram.getDeviceType().toString(): null;
    }

    @Override
    public int getMeterNumber() {

        // Stays 0 when no telegram has been parsed or neither source below is present.
        int result = 0;

        if(omsTelegramWrapper.telegram!=null) {
            // Without an extension, the transport layer's sequence is used; with an extension or
            // no transport layer, the header's length is used instead.
            if(omsTelegramWrapper.telegram.transportLayer != null && omsTelegramWrapper.telegram.transportLayer.hasExtension == false) {
                result = omsTelegramWrapper.telegram.transportLayer.sequence;
            } else {
                if(omsTelegramWrapper.telegram.header != null) {
                    result = omsTelegramWrapper.telegram.header.length;
                }
            }
        }

        return result;
    }

    @Override
    public ArrayList<MeterValue> getMeterValues() {

        // Stays null, so the method returns null rather than an empty list when nothing is parsed
        // or an encrypted telegram was not decrypted.
        ArrayList<DataValue> telegramData = null;

        // Daten nur auswerten, wenn das Telegramm unverschlüsselt ist
        // oder die Entschlüsselung erfolgreich war.
        if(omsTelegramWrapper.telegram!=null
                && (omsTelegramWrapper.decryptOk || !omsTelegramWrapper.telegram.isEncrypted()) ) {
            telegramData = new ArrayList<DataValue>();
            // The RecordCollector adds each decoded reading to telegramData.
            RegisterDecoder.decodeReadings(omsTelegramWrapper.telegram, new RecordCollector(omsTelegramWrapper, telegramData));
        }

        // und die Ausgabe-Liste mit den Meter-Daten
        ArrayList<MeterValue> outputData = null;

        if(telegramData!=null) {
            outputData = new ArrayList<MeterValue>();
            for (DataValue item : telegramData) {
                // nur ganzzahlige Werte werden übernommen
                if (item.value!=null && item.value.getClass() == Long.class) {
                    // intValue acts as a decimal exponent: value 12345 with intValue -3 gives
                    // 12.345.
                    double dspValue = (long)item.value * Math.pow(10, (double)item.intValue);

                    outputData.add(new MeterValue(
                            item.valueType.toString(),
                            Double.valueOf(dspValue),
                            item.unit.toString()));
                }
            }
        }

        return outputData;
    }

    @Override
    public boolean decrypt(final byte[] encryptionKey) {
        return (omsTelegramWrapper==null) ? false: omsTelegramWrapper.decrypt(encryptionKey);
    }

    @Override
    public boolean setData(final byte[] telegramData) throws IOException {

        // eine OMS-Telegramm Instanz erstellen (Hilfsklasse)
        omsTelegramWrapper = new TelegramReader();
        // The previous reader is discarded even when parsing fails, so the getters then see only
        // this telegram.
        return omsTelegramWrapper.parse(telegramData);
    }
    //endregion
}
