/*
 * Stand-in for an optical reading head (infrared probe) held at an electricity meter, with the meter behind it
 * (plugin/infrared). The app reaches the head over Bluetooth (RFCOMM serial link of a paired head,
 * opto/BluetoothOptoConnection + EDVogt) or over USB (a CDC serial head, opto/usb/UsbOptoConnection through
 * usb-serial-for-android). Bytes pass between head and meter only while the head's line settings (speed, and
 * where known the frame format) are the meter's; otherwise they are lost, as on the infrared link.
 *  - Bluetooth head: the app's own commands to the head start with 0xFF; "0xFF d" sets the speed to the d-th of
 *    300, 600, ... 115200 baud (the app's Baudrate table). Its frame-format commands carry no bytes in the app,
 *    so the frame format of a Bluetooth head is not checked. Every other byte goes out through the infrared side.
 *  - USB head: a CDC device (communication + data interface, bulk IN/OUT); the line settings come with the CDC
 *    class request SET_LINE_CODING (speed LE32, stop bits, parity, data bits).
 * Meters:
 *  - iecMeter: IEC 62056-21 mode C, 7E1. Sign-on "/?[address]!CRLF" at 300 baud -> identification
 *    "/XXXZident CRLF" (Z = its highest speed); acknowledgement/option select "ACK V Z Y CRLF" with Y = '0' (data
 *    readout) -> switches to speed Z and sends STX, one "code(value)CRLF" per register, "!CRLF", ETX, BCC (XOR of
 *    the bytes after STX up to and including ETX); then back to 300 baud. Anything else at that point: the meter
 *    falls back to waiting for a sign-on. It answers within the standard's reaction time (200..1500 ms): after a
 *    speed change at the moment the head has followed (at most 1500 ms later), so a slow machine doesn't decide.
 *  - smlMeter: a push meter (eHZ) sending its SML file every second at 9600 baud 8N1, built with jsml: open
 *    response with the server id (DIN 43863-5: "1ESY1160012345" -> 0A 01 'E' 'S' 'Y' + the number in 5 bytes),
 *    get-list response with the server id and the registers (unit Wh, scaler -1, value in 0.1 Wh; the current power
 *    1-0:16.7.0 as real meters send it: signed Integer32, unit W, scaler 0), close response.
 */
package device;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.os.Parcelable;

import org.openmuc.jsml.structures.EMessageBody;
import org.openmuc.jsml.structures.Integer32;
import org.openmuc.jsml.structures.Integer8;
import org.openmuc.jsml.structures.OctetString;
import org.openmuc.jsml.structures.SmlList;
import org.openmuc.jsml.structures.SmlListEntry;
import org.openmuc.jsml.structures.SmlMessage;
import org.openmuc.jsml.structures.SmlMessageBody;
import org.openmuc.jsml.structures.SmlUnit;
import org.openmuc.jsml.structures.SmlValue;
import org.openmuc.jsml.structures.Unsigned64;
import org.openmuc.jsml.structures.Unsigned8;
import org.openmuc.jsml.structures.responses.SmlGetListRes;
import org.openmuc.jsml.structures.responses.SmlPublicCloseRes;
import org.openmuc.jsml.structures.responses.SmlPublicOpenRes;
import org.openmuc.jsml.transport.Transport;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

public final class OpticalHead {

    /** Speeds of the head command "0xFF d" (d = '0'..'9'). */
    private static final int[] BAUD = {300, 600, 1200, 2400, 4800, 9600, 19200, 38400, 57600, 115200};
    private static final int SET_LINE_CODING = 0x20;
    private static final byte STX = 2, ETX = 3, ACK = 6;

    private final Meter meter;
    private final ScheduledExecutorService clock;
    private volatile int baud = 300;
    private volatile String frame;          // "7E1" / "8N1"; null = not known (Bluetooth head)
    private volatile Consumer<byte[]> toApp;

    private OpticalHead(Meter meter) {
        this.meter = meter;
        this.clock = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "optical head");
            t.setDaemon(true);
            return t;
        });
        meter.head = this;
        meter.start();
    }

    /** A head at an IEC 62056-21 meter: identification without "/" and CRLF, registers code -> value. */
    public static OpticalHead atIecMeter(String identification, Map<String, String> registers) {
        return new OpticalHead(new IecMeter(identification, registers));
    }

    /** A head at an SML push meter with that server id (DIN 43863-5 form); registers OBIS "1-0:1.8.1*255" -> kWh ("1-0:16.7.0*255" -> W). */
    public static OpticalHead atSmlMeter(String serverId, Map<String, Double> registers) {
        return new OpticalHead(new SmlMeter(serverId, registers));
    }

    // ---------------------------------------------------------------- Bluetooth side

    /** The app's RFCOMM link is up: what it writes arrives in fromApp, the head answers into toApp. */
    public void bluetoothConnected(InputStream fromApp, OutputStream toApp) {
        frame = null;
        this.toApp = bytes -> {
            try { toApp.write(bytes); toApp.flush(); } catch (IOException e) { /* link gone */ }
        };
        reader("optical head (Bluetooth)", fromApp, true);
    }

    // ---------------------------------------------------------------- USB side

    /** The head as a USB device: CDC communication interface and data interface with bulk IN and OUT. */
    public UsbDevice usbDevice() {
        UsbInterface comm = new UsbInterface(0, 0, "CDC control", UsbConstants.USB_CLASS_COMM, 2, 1);
        comm.setEndpoints(new Parcelable[]{new UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, 16, 10)});
        UsbInterface data = new UsbInterface(1, 0, "CDC data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        // One byte per packet: Robolectric's UsbRequest completes only when the whole requested length has come.
        data.setEndpoints(new Parcelable[]{
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 1, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 1, 0)});
        UsbConfiguration config = new UsbConfiguration(1, "IR head", 0x80, 50);
        config.setInterfaces(new Parcelable[]{comm, data});
        return new UsbDevice.Builder("/dev/bus/usb/001/004", 0x0403, 0x6015, 0, 0, 0, "IR", "USB optical head", "1.00",
                new UsbConfiguration[]{config}, "IR0001", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "IR0001";
                    }
                });
    }

    /** The app has claimed the data interface: its bulk OUT data arrives in fromApp, bulk IN data goes to toApp. */
    public void usbOpened(InputStream fromApp, Consumer<byte[]> toApp) {
        this.toApp = bytes -> {
            try { toApp.accept(bytes); } catch (RuntimeException e) { /* no read queued yet: lost */ }
        };
        reader("optical head (USB)", fromApp, false);
    }

    /** A class request to the CDC interface; SET_LINE_CODING sets speed and frame format. */
    public void usbControl(int request, byte[] data) {
        if (request != SET_LINE_CODING || data == null || data.length < 7) return;
        baud = (data[0] & 0xFF) | (data[1] & 0xFF) << 8 | (data[2] & 0xFF) << 16 | (data[3] & 0xFF) << 24;
        char parity = data[5] == 0 ? 'N' : data[5] == 1 ? 'O' : data[5] == 2 ? 'E' : '?';
        frame = "" + data[6] + parity + (data[4] == 0 ? 1 : 2);
    }

    // ---------------------------------------------------------------- between app, head and meter

    private void reader(String name, InputStream fromApp, boolean headCommands) {
        Thread t = new Thread(() -> {
            try {
                int b;
                while ((b = fromApp.read()) != -1) {
                    if (headCommands && b == 0xFF) {
                        int d = fromApp.read() - '0';
                        if (d >= 0 && d < BAUD.length) baud = BAUD[d];
                    } else if (lineIs(meter.baud, meter.frame)) {
                        final int c = b;
                        clock.execute(() -> meter.receive((byte) c));
                    }
                }
            } catch (IOException e) {
                // the app closed the link
            }
        }, name);
        t.setDaemon(true);
        t.start();
    }

    private boolean lineIs(int meterBaud, String meterFrame) {
        return baud == meterBaud && (frame == null || frame.equals(meterFrame));
    }

    /** The meter sends: the app gets it only if the head's line is the meter's. */
    private void fromMeter(byte[] bytes) {
        Consumer<byte[]> out = toApp;
        if (out != null && lineIs(meter.baud, meter.frame)) out.accept(bytes);
    }

    private abstract static class Meter {
        OpticalHead head;
        volatile int baud;
        final String frame;

        Meter(int baud, String frame) {
            this.baud = baud;
            this.frame = frame;
        }

        void start() {}

        void receive(byte b) {}
    }

    private static final class IecMeter extends Meter {
        private final String identification;
        private final Map<String, String> registers;
        private final StringBuilder line = new StringBuilder();
        private boolean identified;

        IecMeter(String identification, Map<String, String> registers) {
            super(300, "7E1");
            this.identification = identification;
            this.registers = registers;
        }

        @Override
        void receive(byte b) {
            line.append((char) (b & 0x7F));
            if (line.length() < 2 || line.charAt(line.length() - 2) != '\r' || line.charAt(line.length() - 1) != '\n') return;
            String message = line.toString();
            line.setLength(0);
            int signOn = message.lastIndexOf("/?");
            if (signOn >= 0 && message.endsWith("!\r\n")) {
                identified = true;
                answer(200, ("/" + identification + "\r\n").getBytes(StandardCharsets.US_ASCII));
            } else if (identified && message.length() == 6 && message.charAt(0) == ACK
                    && (message.charAt(1) == '0' || message.charAt(1) == '1') && message.charAt(3) == '0'
                    && message.charAt(2) >= '0' && message.charAt(2) <= maxBaudChar()) {
                identified = false;
                int newBaud = BAUD[message.charAt(2) - '0'];
                baud = newBaud;
                long waited = 0;
                while (head.baud != newBaud && waited < 1500) { sleep(10); waited += 10; }
                answer(Math.max(0, 200 - waited), dataBlock());
                baud = 300;
            } else {
                identified = false;   // not a message of the sign-on: wait for the next sign-on
            }
        }

        private char maxBaudChar() {
            return identification.charAt(3);
        }

        private byte[] dataBlock() {
            StringBuilder data = new StringBuilder();
            for (Map.Entry<String, String> r : registers.entrySet()) data.append(r.getKey()).append('(').append(r.getValue()).append(")\r\n");
            data.append("!\r\n");
            byte[] body = (data.toString() + (char) ETX).getBytes(StandardCharsets.US_ASCII);
            byte bcc = 0;
            for (byte c : body) bcc ^= c;
            byte[] block = new byte[body.length + 2];
            block[0] = STX;
            System.arraycopy(body, 0, block, 1, body.length);
            block[block.length - 1] = (byte) (bcc & 0x7F);
            return block;
        }

        private void answer(long delayMillis, byte[] bytes) {
            sleep(delayMillis);
            head.fromMeter(bytes);
        }
    }

    private static final class SmlMeter extends Meter {
        private final byte[] file;

        SmlMeter(String serverId, Map<String, Double> registers) {
            super(9600, "8N1");
            this.file = smlFile(serverIdBytes(serverId), registers);
        }

        @Override
        void start() {
            head.clock.scheduleWithFixedDelay(() -> head.fromMeter(file), 0, 1, TimeUnit.SECONDS);
        }

        /** "1ESY1160012345": 0x0A, 1, 'E' 'S' 'Y', 1160012345 as 5 bytes big-endian. */
        private static byte[] serverIdBytes(String id) {
            byte[] b = new byte[10];
            b[0] = 0x0A;
            b[1] = (byte) (id.charAt(0) - '0');
            byte[] maker = id.substring(1, 4).getBytes(StandardCharsets.US_ASCII);
            System.arraycopy(maker, 0, b, 2, 3);
            long number = Long.parseLong(id.substring(4));
            for (int i = 9; i >= 5; i--) { b[i] = (byte) number; number >>= 8; }
            return b;
        }

        private static byte[] smlFile(byte[] serverId, Map<String, Double> registers) {
            try {
                SmlListEntry[] entries = new SmlListEntry[registers.size() + 1];
                entries[0] = new SmlListEntry(obis("1-0:0.0.9*255"), null, null, null, null, new SmlValue(new OctetString(serverId)), null);
                int i = 1;
                for (Map.Entry<String, Double> r : registers.entrySet()) {
                    if (r.getKey().startsWith("1-0:16.7.0")) {
                        entries[i++] = new SmlListEntry(obis(r.getKey()), null, null, new SmlUnit(new Unsigned8(27)), new Integer8((byte) 0),
                                new SmlValue(new Integer32((int) Math.round(r.getValue()))), null);
                        continue;
                    }
                    long tenthWh = Math.round(r.getValue() * 10_000);
                    entries[i++] = new SmlListEntry(obis(r.getKey()), null, null, new SmlUnit(new Unsigned8(30)), new Integer8((byte) -1),
                            new SmlValue(new Unsigned64(tenthWh)), null);
                }
                SmlMessage open = new SmlMessage(new OctetString("1"), new Unsigned8(0), new Unsigned8(0), new SmlMessageBody(EMessageBody.OPEN_RESPONSE.id(),
                        new SmlPublicOpenRes(null, null, new OctetString("F1"), new OctetString(serverId), null, null)));
                SmlMessage list = new SmlMessage(new OctetString("2"), new Unsigned8(0), new Unsigned8(0), new SmlMessageBody(EMessageBody.GET_LIST_RESPONSE.id(),
                        new SmlGetListRes(null, new OctetString(serverId), obis("1-0:98.10.255*255"), null, new SmlList(entries), null, null)));
                SmlMessage close = new SmlMessage(new OctetString("3"), new Unsigned8(0), new Unsigned8(0), new SmlMessageBody(EMessageBody.CLOSE_RESPONSE.id(),
                        new SmlPublicCloseRes(null)));
                ByteArrayOutputStream messages = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(messages);
                open.encode(out);
                list.encode(out);
                close.encode(out);
                ByteArrayOutputStream file = new ByteArrayOutputStream();
                new Transport().send(new DataOutputStream(file), messages.toByteArray());
                return file.toByteArray();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        /** "1-0:1.8.1*255" -> 01 00 01 08 01 FF. */
        private static OctetString obis(String code) {
            String[] p = code.split("[-:.*]");
            byte[] b = new byte[6];
            for (int i = 0; i < 6; i++) b[i] = (byte) Integer.parseInt(p[i]);
            return new OctetString(b);
        }
    }

    private static void sleep(long millis) {
        try { Thread.sleep(millis); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }
}
