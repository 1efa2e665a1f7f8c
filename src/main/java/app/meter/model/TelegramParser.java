/*
 * Splits a received meter telegram into its layers and data records, and decrypts it with an AES
 * key supplied by the caller. parseLayers reads one CI byte at a time and fills the public layer
 * fields. decrypt reads those fields and picks one of three schemes: AES-CTR for an encrypted
 * extended link layer, or CMAC-checked or plain AES-CBC according to the transport layer's
 * encryption mode. It then hands the plaintext to parseRecords, which refills the records list.
 * The header field must be set and parseLayers run before decrypt, isEncrypted or getDeviceType,
 * because all of them read these fields.
 */
package app.meter.model;

import de.quavatra.hydrometer.ByteLists;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import app.meter.codec.MeterDataCodec;
import app.telegram.layer.AccessType;
import app.telegram.layer.CipherType;
import app.telegram.layer.EncryptionMode;
import app.telegram.layer.ExtendedHeader;
import app.telegram.layer.Payload;
import app.telegram.layer.SecurityHeader;
import app.telegram.layer.SecurityMode;
import app.telegram.layer.SendCodeChecker;
import app.telegram.layer.Telegram;

public class TelegramParser implements DataMarker {

  /**
   * Supplies the two manufacturer bytes (bytes[0..1]) and six address and medium bytes
   * (data[0..5]) used to build IVs, and cipherType, which getDeviceType uses as a fallback medium.
   */
  public Payload header;
  /**
   * The extended link layer
   */
  public Telegram extendedLinkLayer;
  /**
   * The authentication and fragmentation layer (optional)
   */
  public SecurityHeader authentication;
  /**
   * the transport layer (optional)
   */
  public ExtendedHeader transportLayer;
  /**
   * The application layer (optional)
   */
  public SendCodeChecker applicationLayer;

  // Records
  public ArrayList<DataRecord2> records = new ArrayList<>();

  /**
   * Returns true when isEncrypted finds nothing to decrypt, and false when a tag does not match, a
   * decryption yields nothing or the mode is not handled; obis is used as the AES key in every
   * branch. A true result does not guarantee fresh records: in the ordinal-3 branch, records are
   * only reparsed when the plaintext starts with 0x2F.
   */
  public final boolean decrypt(byte[] obis) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
    NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
    if (!isEncrypted()) return true;
    if (extendedLinkLayer != null && extendedLinkLayer.content != null) {
      byte[] content = extendedLinkLayer.content;

      // IV layout: bytes 0-1 are manufacturer, 2-7 are header data, 8 is the ELL flags, 9-12 are
      // accessValue in little-endian order and 13-15 stay zero. For example, accessValue
      // 0x12345678 gives iv[9..12] = 78 56 34 12.
      byte[] iv = new byte[16];
      byte[] macInput = new byte[content.length];
      byte[] header = this.header.bytes;
      byte[] values = this.header.data;
      iv[0] = header[0]; // manufacturer
      iv[1] = header[1]; // manufacturer
      iv[2] = values[0]; // address A0
      iv[3] = values[1]; // address A1
      iv[4] = values[2]; // address A2
      iv[5] = values[3]; // address A3
      iv[6] = values[4];
      iv[7] = values[5]; // medium
      iv[8] = extendedLinkLayer.flags; // communication control
      iv[9] = (byte) extendedLinkLayer.accessValue; // session number, little-endian
      iv[10] = (byte) (extendedLinkLayer.accessValue >> 8);
      iv[11] = (byte) (extendedLinkLayer.accessValue >> 16);
      iv[12] = (byte) (extendedLinkLayer.accessValue >> 24);
      // frame number and block counter stay 0

      Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
      cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(obis, "AES"), new IvParameterSpec(iv));
      // CTR mode with NoPadding accepts content of any length and returns plaintext of the same
      // length, so no block alignment is needed here.
      byte[] plain = cipher.doFinal(content);
      // the decrypted content starts with the 2-byte payload CRC, then the next layer
      parseLayers(new ByteArrayInputStream(plain, 2, plain.length - 2));
      // Record bytes come from the trailing bytes of the decrypted transport layer, or from the
      // application layer's raw bytes if those are absent. Both are only looked at when the
      // plaintext contained a transport layer; otherwise the method returns false.
      byte[] decrypted = null;
      if (transportLayer != null) {
        decrypted = transportLayer.mac;
        if (decrypted == null && applicationLayer != null)
          decrypted = applicationLayer.rawBytes;
      }

      if (decrypted == null) {
        return false;
      } else {
        parseRecords(ByteLists.toByteList(decrypted), 0);
      }
      return true;
    } else if (transportLayer != null) {
      // A null encryption mode maps to -1 and so ends in the default branch, which returns false.
      switch (transportLayer.configField.getEncryptionMode() == null ? -1 : transportLayer.configField.getEncryptionMode().ordinal()) {
        case 3 -> {
          byte[] aad;
          int offset;

          // AAD layout: keyIndex, the four authentication payload bytes, the two authentication iv
          // bytes when the encrypted flag is set, then the transport payload, then its trailing
          // bytes. For example, with the flag clear, a 12-byte payload and 32 trailing bytes, aad
          // is 49 bytes: payload at 5..16 and trailing bytes at 17..48.
          if (authentication.encrypted) {
            offset = 7;
            aad = new byte[transportLayer.mac.length + transportLayer.payload.length + 7];
          } else {
            offset = 5;
            aad = new byte[transportLayer.mac.length + transportLayer.payload.length + 5];
          }
          aad[0] = authentication.keyIndex;
          aad[1] = authentication.payload[0];
          aad[2] = authentication.payload[1];
          aad[3] = authentication.payload[2];
          aad[4] = authentication.payload[3];
          if (authentication.encrypted) {
            aad[5] = authentication.iv[0];
            aad[6] = authentication.iv[1];
          }
          System.arraycopy(transportLayer.payload, 0, aad, offset, transportLayer.payload.length);
          System.arraycopy(transportLayer.mac, 0, aad, offset + transportLayer.payload.length, transportLayer.mac.length);

          // Key-derivation input: the first byte is 0x01 for the key that checks the tag and is
          // reset to 0x00 below for the decryption key. It is followed by the four authentication
          // payload bytes, the first four header.data bytes and seven 0x07 bytes.
          byte[] iv = new byte[]
            {
              0x01,
              authentication.payload[0],
              authentication.payload[1],
              authentication.payload[2],
              authentication.payload[3],
              header.data[0],
              header.data[1],
              header.data[2],
              header.data[3],
              0x07,
              0x07,
              0x07,
              0x07,
              0x07,
              0x07,
              0x07
            };

          // The inner CMAC derives a key from obis, and the outer CMAC over aad yields the tag.
          // Only as many leading bytes as authentication.mac holds are compared; an 8-byte mac
          // checks tag[0..7].
          byte[] key = MeterDataCodec.computeCmac(MeterDataCodec.computeCmac(obis, iv), aad);

          /* Verify the data */
          byte[] tag = Arrays.copyOfRange(key, 0, authentication.mac.length);
          if (!Arrays.equals(tag, authentication.mac)) {
            return false;
          } else {
            // decrypt data
            iv[0] = 0x00;
            // The decryption key is derived from the same input with the first byte set to 0x00.
            // The counter is passed only as aesDecrypt's length gate, so a counter of zero or less
            // returns an empty list and leads to false.
            key = MeterDataCodec.computeCmac(obis, iv);
            List<Byte> decrypted = aesDecrypt(transportLayer.mac, key, new byte[16], transportLayer.configField.getCounter());
            if (decrypted.isEmpty()) {
              return false;
            }
            // Records are parsed only when the plaintext starts with 0x2F, starting at index 2;
            // otherwise the branch still returns true and records keep their previous contents.
            if (decrypted.get(0).equals((byte) 0x2F)) {
              parseRecords(decrypted, 2);
            }
          }
        }
        case 2 -> {
          // Here obis is the key itself with no derivation, and the IV is the manufacturer bytes,
          // six header data bytes and the transport CI field repeated eight times.
          List<Byte> decrypted = aesDecrypt(transportLayer.mac, obis, new byte[]
            {
              header.bytes[0],
              header.bytes[1],
              header.data[0],
              header.data[1],
              header.data[2],
              header.data[3],
              header.data[4],
              header.data[5],
              transportLayer.ciField,
              transportLayer.ciField,
              transportLayer.ciField,
              transportLayer.ciField,
              transportLayer.ciField,
              transportLayer.ciField,
              transportLayer.ciField,
              transportLayer.ciField
            }, transportLayer.configField.getCounter());
          if (decrypted.isEmpty()) {
            return false;
          }
          // A leading 0x2F means parsing starts two bytes in; otherwise it starts at the first
          // byte.
          parseRecords(decrypted, decrypted.get(0).equals((byte) 0x2F) ? 2 : 0);
        }
        default -> {
          return false;
        }
      }
      return true;
    }
    return false;
  }

  /**
   * The medium comes from the header unless a transport layer was read through the branch that
   * sets hasExtension to false, which reads its own medium byte. With no header it is null; with a
   * header lacking cipherType it is Others.
   */
  public final Medium getDeviceType() {
    return
      (transportLayer == null || transportLayer.hasExtension) ?
        header == null ?
          null :
          header.cipherType == null ?
            Medium.Others :
            header.cipherType :
        transportLayer.cipherType;
  }

  /**
   * Each record is a DIF with optional DIFEs, a VIF with optional VIFEs, then data whose size
   * depends on the DIF code. Bytes that run short end parsing early, keeping the records already
   * added.
   */
  public final void parseRecords(List<Byte> obis, int offset) {
    records.clear();
    int index = offset;
    // The last byte never starts a record, and a 0x2F or 0x0F byte in DIF position ends the loop.
    while (index < obis.size() - 1 && !obis.get(index).equals((byte) 0x2F) && !obis.get(index).equals((byte) 0x0F)) {
      DataRecord2 dataRecord = new DataRecord2(true);

      DataRecord valueInfo = dataRecord.valueInfo;
      // DIF bits: the low nibble selects the data field type, bits 4-5 the function and bit 6 the
      // lowest tariff bit.
      valueInfo.status = DataFieldType.getByCode().get(obis.get(index) & 0x0F);
      // the function field is looked up but not stored
      FunctionType.getByCode().get(obis.get(index) & 0x30);
      valueInfo.tariff = (obis.get(index) & 0x40) >> 6;
      valueInfo.subunit = 0;

      // extension bytes
      int offsetNext = 1;
      // Each DIFE adds four tariff bits above the bits already set, two storage bits and one
      // subunit bit, until a byte with bit 7 clear. For example, DIF 0x84 followed by DIFE 0x10
      // gives storage 1 and tariff 0, and leaves offsetNext at 2.
      if ((obis.get(index) & 0x80) != 0) {
        int tShift = 1;
        int iShift = 0;
        do {
          if (index + offsetNext >= obis.size()) {
            return;
          }
          valueInfo.tariff |= (obis.get(index + offsetNext) & 0x0F) << tShift;
          tShift += 4;
          valueInfo.storage |= ((obis.get(index + offsetNext) & 0x30) >> 4) << iShift;
          iShift += 2;
          valueInfo.subunit |= ((obis.get(index + offsetNext) & 0x40) >> 6) << (offsetNext - 1);
        } while ((obis.get(index + offsetNext++) & 0x80) != 0);
      }

      List<Byte> difvifs = obis.subList(index, index + offsetNext);
      byte[] obis2 = new byte[difvifs.size()];
      for (int i = 0; i < difvifs.size(); i++) {
        obis2[i] = difvifs.get(i);
      }
      FourByteValue fourByteValue = dataRecord.context;
      if (index + offsetNext >= obis.size()) {
        return;
      }
      // The VIF and every VIFE chained by bit 7 go into context. For example, 0xFD followed by
      // 0x17 gives contextLength 2.
      int contextLength = 1;
      if ((obis.get(index + offsetNext) & 0x80) != 0) {
        int skip;
        for (skip = 0; index + offsetNext + skip < obis.size() && (obis.get(index + offsetNext + skip) & 0x80) != 0; skip++)
          ;
        contextLength = skip + 1;
      }
      if (index + offsetNext + contextLength > obis.size()) {
        return;
      }
      fourByteValue.bytes = new byte[contextLength];
      for (int i = 0; i < fourByteValue.bytes.length; i++) {
        fourByteValue.bytes[i] = obis.get(index + offsetNext + i);
      }
      offsetNext += contextLength;
      // For fixed types the size comes from the table below, and VariableLength reads its size
      // from the data itself. The whole data block is skipped for NoData.
      if (valueInfo.status != DataFieldType.NoData) {
        int vSize = 0;
        switch (valueInfo.status) {
          case Integer8,
            Bcd2Digit -> vSize = 1;
          case Integer16,
            Bcd4Digit -> vSize = 2;
          case Integer24,
            Bcd6Digit -> vSize = 3;
          case Integer32,
            Real32,
            Bcd8Digit -> vSize = 4;
          case Integer48,
            Bcd12Digit -> vSize = 6;
          case Integer64,
            SpecialFunctions -> vSize = 8;
          case VariableLength -> {
            if (index + offsetNext >= obis.size()) {
              return;
            }
            // The length byte selects the data type. Values up to 0xBF are ASCII of that length;
            // 0xC0-0xCF, 0xD0-0xDF, 0xE0-0xEF and 0xF0-0xFA subtract their base to give the byte
            // count. For example, 0xC3 means three positive BCD bytes.
            vSize = obis.get(index + offsetNext) & 0xFF;
            if (vSize <= 0xBF) {
              dataRecord.dataType = DataType3.AsciiString;
              ++offsetNext;
              if (index + offsetNext + vSize > obis.size()) {
                return;
              }
              if (vSize > 0) {
                dataRecord.data = new byte[vSize];
                for (int i = 0; i < vSize; i++) {
                  // ASCII bytes are stored in reverse order, while the other variable-length types
                  // keep their received order.
                  dataRecord.data[vSize - 1 - i] = obis.get(index + offsetNext + i);
                }
              }
            } else {
              if (vSize >= 0xC0 && vSize <= 0xCF) {
                dataRecord.dataType = DataType3.PositiveBcd;
                ++offsetNext;
                vSize -= 0xC0;
              } else if (vSize >= 0xD0 && vSize <= 0xDF) {
                dataRecord.dataType = DataType3.NegativBcd;
                ++offsetNext;
                vSize -= 0xD0;
              } else if (vSize >= 0xD0 && vSize <= 0xDF) {
                dataRecord.dataType = DataType3.PositiveBcd;
                ++offsetNext;
                vSize -= 0xD0;
              } else if (vSize >= 0xE0 && vSize <= 0xEF) {
                dataRecord.dataType = DataType3.BinaryNumber;
                ++offsetNext;
                vSize -= 0xE0;
              } else if (vSize >= 0xF0 && vSize <= 0xFA) {
                dataRecord.dataType = DataType3.FloatingPointNumber;
                ++offsetNext;
                vSize -= 0xF0;
              } else {
                vSize = 0;
              }
              if (index + offsetNext + vSize > obis.size()) {
                return;
              }
              if (vSize > 0) {
                dataRecord.data = new byte[vSize];
                for (int i = 0; i < vSize; i++) {
                  dataRecord.data[i] = obis.get(index + offsetNext + i);
                }
              }
            }
          }
          case NoData, SelectionforReadout -> vSize = 0;
        }
        if (valueInfo.status != DataFieldType.VariableLength) {
          if (index + offsetNext + vSize > obis.size()) {
            return;
          }
          dataRecord.data = new byte[vSize];
          for (int i = 0; i < vSize; i++) {
            dataRecord.data[i] = obis.get(index + offsetNext + i);
          }
        }
        offsetNext += vSize;
      }
      if (offsetNext == 0)
        break;
      index += offsetNext;
      // Records whose value type resolves to Unknown are consumed but not added to records.
      if (dataRecord.getValueType() != DataType2.Unknown)
        records.add(dataRecord);
    }
  }

  /**
   * Reads a CI byte and parses the layer it selects, then repeats while bytes remain; CI bytes it
   * does not recognize are skipped one at a time. The transport and application branches read all
   * remaining bytes, so the loop ends after them. It always returns true.
   */
  public final boolean parseLayers(ByteArrayInputStream stream) throws IOException {
    while (stream.available() > 0) {
      byte ci = (byte) stream.read();
      // Both sides are signed bytes, so 0x8C..0x8F is the contiguous range -116..-113 and the
      // comparison holds.
      if (ci >= (byte) 0x8C && ci <= (byte) 0x8F) {
        // extended link layer
        extendedLinkLayer = new Telegram();
        if (ci < (byte) 0x8C || ci > (byte) 0x8F) {
          throw new IllegalArgumentException(String.format("CI = %1$.2X not supported for ELL", ci));
        }
        extendedLinkLayer.accessType = AccessType.getByCode().get(ci);
        extendedLinkLayer.flags = (byte) stream.read();
        stream.read();
        // Bytes that are not kept are still read so that the stream stays aligned with the next
        // field. Type1 reads nothing more, Type2 goes straight to parseHeader, Type3 reads only
        // the skipped eight bytes, and other types do both.
        if (extendedLinkLayer.accessType != AccessType.Type1) {
          if (extendedLinkLayer.accessType != AccessType.Type2) {
            MeterDataCodec.readBytes(stream, 2);
            MeterDataCodec.readBytes(stream, 4);
            stream.read();
            Medium.fromCode(stream.read());
          }
          if (extendedLinkLayer.accessType != AccessType.Type3) {
            extendedLinkLayer.parseHeader(stream);
          }
        }
      } else if (ci == (byte) 0x90) {
        authentication = new SecurityHeader();
        if (ci != (byte) 0x90) {
          throw new IllegalArgumentException(String.format("CI = %1$.2X not supported for AFL", ci));
        }
        stream.read();
        stream.read();
        // Message-control bits: 0x20 security control, 0x10 the two-byte iv, 0x08 the four-byte
        // payload, 0x04 MAC, 0x02 a two-byte key field. The reads below follow the order of these
        // fields in the stream.
        int messageControl = stream.read();
        boolean afcMacPresent = (messageControl & 0b00000100) != 0;
        int secSyn = messageControl & 0b00010000;
        boolean securityPresent = (messageControl & 0b00001000) != 0;
        boolean afcKeyPresent = (messageControl & 0b00000010) != 0;
        boolean secConPresent = (messageControl & 0b00100000) != 0;

        if (secConPresent) {
          authentication.keyIndex = (byte) stream.read();
          boolean encrypted = (authentication.keyIndex & 0x40) != 0;
          authentication.encrypted = encrypted;
          authentication.securityMode = SecurityMode.getByCode().get((byte) (authentication.keyIndex & 0x0F));
        }
        if (afcKeyPresent) {
          // The following two byte is the vector
          stream.read(new byte[2]);
        }
        if (securityPresent) {
          byte[] kc = new byte[4];
          stream.read(kc);
          authentication.payload = kc.clone();
        }
        if (afcMacPresent) {
          // The MAC length comes from the security mode's ordinal: 1 to 4 give 4, 8, 12 or 16
          // bytes, and other ordinals leave mac unset.
          switch (authentication.securityMode.ordinal()) {
            case 1 -> {
              byte[] mac = new byte[4];
              stream.read(mac);
              authentication.mac = mac.clone();
            }
            case 2 -> {
              byte[] mac = new byte[8];
              stream.read(mac);
              authentication.mac = mac.clone();
            }
            case 3 -> {
              byte[] mac = new byte[12];
              stream.read(mac);
              authentication.mac = mac.clone();
            }
            case 4 -> {
              byte[] mac = new byte[16];
              stream.read(mac);
              authentication.mac = mac.clone();
            }
            default -> {
            }
          }
        }
        if (secSyn != 0) {
          byte[] kc = new byte[2];
          stream.read(kc);
          authentication.iv = kc.clone();
        }
      } else if (ExtendedHeader.isDecryptedCode(ci) || ExtendedHeader.isEncryptedCode(ci)) {
        transportLayer = new ExtendedHeader();

        if (!ExtendedHeader.isDecryptedCode(ci) && !ExtendedHeader.isEncryptedCode(ci)) {
          throw new IllegalArgumentException(String.format("CI = %1$.2X not supported for TPL", ci));
        }
        transportLayer.flags = ci;
        // The header bytes are counted and then re-read after reset; this works because
        // ByteArrayInputStream ignores mark's limit.
        int amountBefore = stream.available();
        stream.mark(0);
        if (ExtendedHeader.isDecryptedCode(transportLayer.flags)) {
          transportLayer.hasExtension = true;
          transportLayer.parseHeader(stream);
        } else if (ExtendedHeader.isEncryptedCode(transportLayer.flags)) {
          transportLayer.hasExtension = false;
          byte[] buf = new byte[4];
          stream.read(buf, 0, 4);
          transportLayer.sequence = MeterDataCodec.decodeBcdInt(ByteLists.toByteList(buf), 0, 4, false);

          byte[] buf2 = new byte[2];
          stream.read(buf2, 0, 2);
          MeterDataCodec.decodeManufacturer(ByteLists.toByteList(buf2), 0);
          stream.read();
          transportLayer.cipherType = Medium.fromCode(stream.read());
          transportLayer.parseHeader(stream);
        }
        int amountDecoded = amountBefore - stream.available();
        stream.reset();

        // The payload is the CI byte followed by the header bytes exactly as received, which the
        // ordinal-3 branch of decrypt puts into its AAD. For example, a 10-byte header gives an
        // 11-byte payload.
        byte[] payload = new byte[amountDecoded + 1];
        payload[0] = ci;
        stream.read(payload, 1, amountDecoded);
        transportLayer.payload = payload;
        if (transportLayer.flags != 0x8A && transportLayer.flags != 0x8B) {
          // All bytes after the header go into mac, which decrypt treats as the data to decrypt or
          // parse.
          byte[] buf3 = new byte[stream.available()];
          stream.read(buf3, 0, buf3.length);
          transportLayer.mac = buf3;
        }
      } else if (SendCodeChecker.isSendCode(ci)) {
        applicationLayer = new SendCodeChecker();
        if (SendCodeChecker.isSendCode(ci)) {
          // The application layer takes every remaining byte unparsed.
          int length = stream.available();
          byte[] applicationData = new byte[length];
          stream.read(applicationData, 0, length);
          applicationLayer.rawBytes = applicationData;
        } else {
          throw new IllegalArgumentException(String.format("CI = %1$.2X not supported for APL", ci));
        }
      } else {
        // Everything else is not yet supported
      }
    }
    return true;
  }

  /**
   * A present extended link layer with a cipher decides alone; otherwise the transport layer's
   * encryption mode decides, and with neither layer the result is false.
   */
  public final boolean isEncrypted() {
    if (extendedLinkLayer != null && extendedLinkLayer.cipher != CipherType.None) {
      return true;
    }

    if (transportLayer != null) {
      return transportLayer.configField.getEncryptionMode() != EncryptionMode.NoEncryption;
    }

    return false;
  }

  /**
   * Decrypts input with AES-CBC and no padding, returning the plaintext as a list. length only
   * gates the call: a value of zero or less, or any exception, such as input that is not a
   * multiple of 16 bytes, gives an empty list, which callers treat as failure.
   */
  public final ArrayList<Byte> aesDecrypt(byte[] input, byte[] key, byte[] iv, int length) {
    ArrayList<Byte> decrypted = new ArrayList<>();
    if (length > 0) {
      try {
        // Create an instance of the AES algorithm in CBC mode
        SecretKeySpec secretKey = new SecretKeySpec(key, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(iv));

        // Perform decryption
        byte[] plainTextBytes = cipher.doFinal(input);
        return new ArrayList<>(ByteLists.toByteList(plainTextBytes));
      } catch (Exception e) {
        return new ArrayList<>();
      }
    }
    return decrypted;
  }
}
