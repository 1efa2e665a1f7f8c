// Stand-in for com.hoho.android.usbserial.driver.UsbSerialDriver (usb-serial-for-android by mik3y), written
// from the app's calls: a USB device with its serial ports.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

import java.util.List;

public interface UsbSerialDriver {

    UsbDevice getDevice();

    List<UsbSerialPort> getPorts();
}
