// Stand-in for com.hoho.android.usbserial.driver.UsbSerialPort (usb-serial-for-android by mik3y), written
// from the app's calls: one serial port of a USB device. CdcAcmSerialDriver gives the implementation over
// Android's USB host API; a test may give its own.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;

/**
 * Unlike the library's interface, read here takes no timeout argument, and only the line-setting
 * constants the app uses are defined.
 */
public interface UsbSerialPort {

    int DATABITS_7 = 7;
    int DATABITS_8 = 8;

    int STOPBITS_1 = 1;

    int PARITY_NONE = 0;
    int PARITY_EVEN = 2;

    /** Claims the port's interface on an opened connection; the port owns the connection from now on. */
    void open(UsbDeviceConnection connection) throws IOException;

    /** Releases the interface and closes the connection. */
    void close() throws IOException;

    boolean isOpen();

    /** Blocks until data arrives and copies it into dest; returns the number of bytes read. */
    int read(byte[] dest) throws IOException;

    /** Writes all of src, each transfer waiting at most timeoutMillis. */
    void write(byte[] src, int timeoutMillis) throws IOException;

    void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException;
}
