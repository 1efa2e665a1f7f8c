// Stand-in for com.hoho.android.usbserial.driver.CdcAcmSerialDriver (usb-serial-for-android by mik3y):
// one port over Android's USB host API. Data goes through the bulk IN/OUT endpoints of the first
// interface that has both; setParameters sends the CDC SET_LINE_CODING request.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;

public class CdcAcmSerialDriver implements UsbSerialDriver {

    private final UsbDevice device;
    private final UsbSerialPort port;

    public CdcAcmSerialDriver(UsbDevice device) {
        this.device = device;
        this.port = new CdcAcmSerialPort();
    }

    @Override
    public UsbDevice getDevice() {
        return device;
    }

    @Override
    public List<UsbSerialPort> getPorts() {
        return Collections.singletonList(port);
    }

    /** The first interface with a bulk IN and a bulk OUT endpoint, or null. */
    static UsbInterface findDataInterface(UsbDevice device) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface iface = device.getInterface(i);
            if (findBulk(iface, UsbConstants.USB_DIR_IN) != null && findBulk(iface, UsbConstants.USB_DIR_OUT) != null) {
                return iface;
            }
        }
        return null;
    }

    private static UsbEndpoint findBulk(UsbInterface iface, int direction) {
        for (int i = 0; i < iface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = iface.getEndpoint(i);
            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && endpoint.getDirection() == direction) {
                return endpoint;
            }
        }
        return null;
    }

    private class CdcAcmSerialPort implements UsbSerialPort {

        private static final int USB_RT_ACM = UsbConstants.USB_TYPE_CLASS | 0x01; // class request to an interface
        private static final int SET_LINE_CODING = 0x20;

        private UsbDeviceConnection connection;
        private UsbInterface dataInterface;
        private UsbEndpoint readEndpoint;
        private UsbEndpoint writeEndpoint;
        private UsbRequest readRequest;
        private volatile boolean open;

        @Override
        public synchronized void open(UsbDeviceConnection connection) throws IOException {
            if (open) throw new IOException("Port already open");
            if (connection == null) throw new IOException("No connection to the USB device");
            UsbInterface iface = findDataInterface(device);
            if (iface == null) throw new IOException("USB device has no bulk endpoints");
            // Only the data interface is claimed here. The library's CDC driver also claims the
            // communication interface, the one that line coding is sent to.
            if (!connection.claimInterface(iface, true)) throw new IOException("Could not claim the USB interface");
            UsbRequest request = new UsbRequest();
            UsbEndpoint in = findBulk(iface, UsbConstants.USB_DIR_IN);
            if (!request.initialize(connection, in)) {
                connection.releaseInterface(iface);
                throw new IOException("Could not set up reading from the USB device");
            }
            this.connection = connection;
            this.dataInterface = iface;
            this.readEndpoint = in;
            this.writeEndpoint = findBulk(iface, UsbConstants.USB_DIR_OUT);
            this.readRequest = request;
            open = true;
        }

        @Override
        public synchronized void close() throws IOException {
            if (!open) throw new IOException("Port not open");
            open = false;
            readRequest.close();
            connection.releaseInterface(dataInterface);
            connection.close();
            connection = null;
        }

        @Override
        public boolean isOpen() {
            return open;
        }

        @Override
        public int read(byte[] dest) throws IOException {
            UsbDeviceConnection conn = connection;
            UsbRequest request = readRequest;
            if (!open || conn == null) throw new IOException("Port not open");
            // One request of at most a packet: the device may answer with fewer bytes.
            int length = Math.min(dest.length, Math.max(1, readEndpoint.getMaxPacketSize()));
            ByteBuffer buffer = ByteBuffer.wrap(dest, 0, length);
            if (!request.queue(buffer)) throw new IOException("Reading from the USB device failed");
            UsbRequest done = conn.requestWait();
            if (done != request) throw new IOException("Reading from the USB device was interrupted");
            return buffer.position();
        }

        @Override
        public void write(byte[] src, int timeoutMillis) throws IOException {
            UsbDeviceConnection conn = connection;
            if (!open || conn == null) throw new IOException("Port not open");
            int offset = 0;
            while (offset < src.length) {
                int sent = conn.bulkTransfer(writeEndpoint, src, offset, src.length - offset, timeoutMillis);
                if (sent <= 0) throw new IOException("Writing to the USB device failed at byte " + offset + " of " + src.length);
                offset += sent;
            }
        }

        /** Sends CDC SET_LINE_CODING: baud rate (4 bytes LE), stop bits, parity, data bits. */
        @Override
        public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
            UsbDeviceConnection conn = connection;
            if (!open || conn == null) throw new IOException("Port not open");
            if (baudRate <= 0) throw new IllegalArgumentException("Invalid baud rate: " + baudRate);
            byte stopBitsCode;
            // Only one stop bit, no or even parity and 7 or 8 data bits pass the checks below. The
            // library's CDC driver also takes 1.5 and 2 stop bits, odd, mark and space parity, and
            // 5 or 6 data bits.
            switch (stopBits) {
                case STOPBITS_1: stopBitsCode = 0; break;
                default: throw new IllegalArgumentException("Invalid stop bits: " + stopBits);
            }
            if (parity != PARITY_NONE && parity != PARITY_EVEN) throw new IllegalArgumentException("Invalid parity: " + parity);
            if (dataBits != DATABITS_7 && dataBits != DATABITS_8) throw new IllegalArgumentException("Invalid data bits: " + dataBits);
            byte[] lineCoding = {
                    (byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
                    stopBitsCode, (byte) parity, (byte) dataBits
            };
            int controlInterface = controlInterfaceId();
            int result = conn.controlTransfer(USB_RT_ACM, SET_LINE_CODING, 0, controlInterface, lineCoding, lineCoding.length, 5000);
            if (result != lineCoding.length) throw new IOException("Setting the line coding failed (" + result + ")");
        }

        /** Line coding goes to the CDC communication interface, or to the data interface when there is none. */
        private int controlInterfaceId() {
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                UsbInterface iface = device.getInterface(i);
                if (iface.getInterfaceClass() == UsbConstants.USB_CLASS_COMM) return iface.getId();
            }
            return dataInterface.getId();
        }
    }
}
