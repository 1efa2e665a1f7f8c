/*
 * Stand-in for a paired wireless M-Bus radio receiver (868 MHz, Bluetooth serial link) with radio meters around
 * it, for the radio reading (plugin/funk: FunkBluetoothConnection + DiehlFunkBluetoothReceiver,
 * MultiFunkMeterReading). The app's commands to the receiver carry no bytes in the app, so the receiver does not
 * wait for them: it passes on what it hears, one telegram at a time, the next once the app has read the one
 * before (the app reads what is buffered and takes it only if it is exactly one telegram).
 * Receiver frame, as the app reads it: byte 0 a start byte, byte 1 n = the length of the radio frame from its
 * L-field on, bytes 2 .. n+1 the radio frame, then 10 bytes of the receiver's own: two status bytes, the RSSI,
 * seven more (zero here). The app takes bytes 3 .. n+1 (C-field on) as the telegram.
 * Radio frame (EN 13757-4, OMS): L, C = 0x44 (SND-NR), manufacturer (3 letters, 5 bits each, LE), identification
 * number (8 BCD digits, LE), version, device type (medium), CI = 0x7A (short transport header): access number
 * (counts up with each telegram), status, configuration field (LE). Data: one data record, the volume
 * (DIF 0x04 = 32 bit integer, VIF 0x13 = litres).
 *  - plain meter: configuration field 0x0000, the record as it is.
 *  - encrypted meter: security mode 5 (configuration field bits 8..12 = 5, bits 4..7 = number of 16-byte blocks),
 *    AES-128 CBC with the meter's key; IV = manufacturer, identification number, version, device type, then the
 *    access number 8 times; the plain text starts with 0x2F 0x2F and is filled up with 0x2F.
 *  - meter encrypting in the extended link layer: CI = 0x8D (ELL with session number) before the transport header:
 *    communication control 0x20, access number, session number (4 bytes LE, its top 3 bits 001 = AES-128 CTR);
 *    what follows is AES-128 CTR encrypted with the meter's key: the payload CRC (EN 13757-4 CRC over the rest,
 *    high byte first), then the short transport header with configuration field 0x0000 and the record.
 *    IV = manufacturer, identification number, version, device type, communication control, session number,
 *    frame number (2 bytes) and block counter, both 0.
 */
package device;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class RadioReceiver {

    private static final byte START = (byte) 0xA5;
    private static final int WATER = 0x07;

    private final List<Meter> meters;
    private final int rssi;

    /** A receiver that hears these meters, each with that signal strength (0..255 as the receiver reports it). */
    public RadioReceiver(int rssi, Meter... meters) {
        this.rssi = rssi;
        this.meters = Arrays.asList(meters);
    }

    /** A water meter sending its volume in litres; key = its AES-128 key, or null for a meter sending in plain. */
    public static Meter waterMeter(String manufacturer, String number, long litres, byte[] key) {
        return new Meter(manufacturer, number, WATER, litres, key, false);
    }

    /** A water meter sending its volume in litres, encrypted in the extended link layer with its AES-128 key. */
    public static Meter linkLayerEncryptedWaterMeter(String manufacturer, String number, long litres, byte[] key) {
        return new Meter(manufacturer, number, WATER, litres, key, true);
    }

    /**
     * The app's RFCOMM link is up: the receiver writes into toApp; appSide is the app's end of the link, whose
     * buffer the receiver waits to be read before it sends the next telegram.
     */
    public void bluetoothConnected(OutputStream toApp, InputStream appSide) {
        Thread t = new Thread(() -> {
            try {
                for (int i = 0; ; i = (i + 1) % meters.size()) {
                    toApp.write(frame(meters.get(i).telegram()));
                    toApp.flush();
                    while (appSide.available() > 0) Thread.sleep(20);
                    Thread.sleep(200);
                }
            } catch (IOException | InterruptedException e) {
                // the app closed the link
            }
        }, "radio receiver");
        t.setDaemon(true);
        t.start();
    }

    private byte[] frame(byte[] radioFrame) {
        int n = radioFrame.length;
        byte[] frame = new byte[n + 12];
        frame[0] = START;
        frame[1] = (byte) n;
        System.arraycopy(radioFrame, 0, frame, 2, n);
        frame[n + 4] = (byte) rssi;
        return frame;
    }

    public static final class Meter {
        private final byte[] manufacturer;
        private final byte[] id;
        private final int medium;
        private final long litres;
        private final byte[] key;
        private final boolean linkLayerEncrypted;
        private int access;

        private Meter(String manufacturer, String number, int medium, long litres, byte[] key, boolean linkLayerEncrypted) {
            int code = ((manufacturer.charAt(0) - 64) << 10) | ((manufacturer.charAt(1) - 64) << 5) | (manufacturer.charAt(2) - 64);
            this.manufacturer = new byte[]{(byte) code, (byte) (code >> 8)};
            this.id = new byte[4];
            for (int i = 0; i < 4; i++) {
                int digits = Integer.parseInt(number.substring(6 - 2 * i, 8 - 2 * i));
                id[i] = (byte) ((digits / 10) << 4 | digits % 10);
            }
            this.medium = medium;
            this.litres = litres;
            this.key = key;
            this.linkLayerEncrypted = linkLayerEncrypted;
        }

        /** The next telegram the meter sends: radio frame from the L-field on. */
        synchronized byte[] telegram() {
            access = (access + 1) & 0xFF;
            byte[] record = {0x04, 0x13, (byte) litres, (byte) (litres >> 8), (byte) (litres >> 16), (byte) (litres >> 24)};
            byte[] data = record;
            int config = 0;
            if (key != null && !linkLayerEncrypted) {
                int blocks = (2 + record.length + 15) / 16;
                byte[] plain = new byte[blocks * 16];
                Arrays.fill(plain, (byte) 0x2F);
                System.arraycopy(record, 0, plain, 2, record.length);
                data = encrypt(plain);
                config = 0x0500 | blocks << 4;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(0);   // L-field, set below
            out.write(0x44);
            out.write(manufacturer, 0, 2);
            out.write(id, 0, 4);
            out.write(1);   // version
            out.write(medium);
            ByteArrayOutputStream transport = linkLayerEncrypted ? new ByteArrayOutputStream() : out;
            transport.write(0x7A);
            transport.write(access);
            transport.write(0);   // status
            transport.write(config);
            transport.write(config >> 8);
            transport.write(data, 0, data.length);
            if (linkLayerEncrypted) {
                int session = 0x20000000 | access << 4 | 0x5;   // AES-128 CTR, time = access number, session 5
                out.write(0x8D);
                out.write(0x20);   // communication control
                out.write(access);
                for (int i = 0; i < 4; i++) out.write(session >> 8 * i);
                byte[] rest = transport.toByteArray();
                int crc = crc(rest);
                byte[] plain = new byte[rest.length + 2];
                plain[0] = (byte) (crc >> 8);
                plain[1] = (byte) crc;
                System.arraycopy(rest, 0, plain, 2, rest.length);
                byte[] encrypted = encryptCtr(plain, session);
                out.write(encrypted, 0, encrypted.length);
            }
            byte[] frame = out.toByteArray();
            frame[0] = (byte) (frame.length - 1);
            return frame;
        }

        private byte[] encrypt(byte[] plain) {
            byte[] iv = ivHead();
            Arrays.fill(iv, 8, 16, (byte) access);
            return aes("AES/CBC/NoPadding", iv, plain);
        }

        private byte[] encryptCtr(byte[] plain, int session) {
            byte[] iv = ivHead();
            iv[8] = 0x20;
            for (int i = 0; i < 4; i++) iv[9 + i] = (byte) (session >> 8 * i);
            return aes("AES/CTR/NoPadding", iv, plain);
        }

        /** An IV whose first half is the meter's manufacturer, address, version and medium. */
        private byte[] ivHead() {
            byte[] iv = new byte[16];
            System.arraycopy(manufacturer, 0, iv, 0, 2);
            System.arraycopy(id, 0, iv, 2, 4);
            iv[6] = 1;
            iv[7] = (byte) medium;
            return iv;
        }

        private byte[] aes(String transformation, byte[] iv, byte[] plain) {
            try {
                Cipher aes = Cipher.getInstance(transformation);
                aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
                return aes.doFinal(plain);
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }

        /** EN 13757-4 CRC: polynomial 0x3D65, start 0, complemented. */
        private static int crc(byte[] data) {
            int crc = 0;
            for (byte b : data) {
                crc ^= (b & 0xFF) << 8;
                for (int i = 0; i < 8; i++) crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x3D65 : crc << 1;
            }
            return ~crc & 0xFFFF;
        }
    }
}
