/*
 * Parses a raw telegram into a TelegramParser and, when it is encrypted, decrypts it afterwards.
 * parse must run first: it reads the header, parses the layers and decodes plain records. decrypt
 * then works on that same parser and stores the outcome in decryptOk.
 */
package app.meter.model;

import de.quavatra.hydrometer.ByteLists;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import app.meter.codec.MeterDataCodec;
import app.telegram.layer.Payload;
import lombok.SneakyThrows;

public class TelegramReader {

  public TelegramParser telegram;
  public boolean decryptOk;

  /**
   * Each call replaces telegram. Returns false only for an unencrypted telegram without record
   * bytes; for an encrypted one, records stay empty until decrypt.
   */
  public boolean parse(byte[] input) throws IOException {
    telegram = new TelegramParser();
    List<Byte> telegram8 = ByteLists.toByteList(input);
    ByteArrayInputStream stream = new ByteArrayInputStream(ByteLists.toArray(telegram8));
    Payload header = new Payload();
    telegram.header = header;
    boolean result = true;
    // the first byte is skipped
    MeterDataCodec.readBytes(stream, 1);
    // Reads two manufacturer bytes, then six more. The first four of those six are decoded as BCD
    // into length, and the sixth goes through Medium.fromCode.
    header.bytes = MeterDataCodec.readBytes(stream, 2);
    header.data = MeterDataCodec.readBytes(stream, 6);
    header.label = MeterDataCodec.decodeManufacturer(ByteLists.toByteList(header.bytes), 0);
    header.length = MeterDataCodec.decodeBcdInt(ByteLists.toByteList(header.data), 0, 4, false);
    header.cipherType = Medium.fromCode(header.data[5]);
    telegram.parseLayers(stream);
    if (!telegram.isEncrypted()) {
      byte[] data = null;
      // Uses the same source as TelegramParser.decrypt: the TPL mac, with APL bytes as a fallback
      // only when a TPL exists. A leading 0x2F starts parsing at offset 2.
      if (telegram.transportLayer != null) {
        data = telegram.transportLayer.mac;
        if (data == null && telegram.applicationLayer != null)
          data = telegram.applicationLayer.rawBytes;
      }
      if (data == null) {
        result = false;
      } else {
        telegram.parseRecords(ByteLists.toByteList(data), data.length > 0 && data[0] == 0x2F ? 2 : 0);
      }
    }
    return result;
  }

  /**
   * SneakyThrows lets the wrapped Exception escape undeclared. Because decryptOk is set in
   * finally, it is false after an exception and also false when parse never ran.
   */
  @SneakyThrows
  public boolean decrypt(byte[] obis) {
    if (telegram != null) {
      boolean result = false;
      try {
        result = telegram.decrypt(obis);
      } catch (IOException | NoSuchPaddingException | InvalidKeyException
               | NoSuchAlgorithmException | IllegalBlockSizeException
               | BadPaddingException | InvalidAlgorithmParameterException e) {
        throw new Exception("Decryption Error " + e.getMessage(), e);
      } finally {
        decryptOk = result;
      }
      return result;
    }
    decryptOk = false;
    return false;
  }
}
