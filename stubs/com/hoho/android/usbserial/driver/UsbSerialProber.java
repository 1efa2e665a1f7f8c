// Stand-in for com.hoho.android.usbserial.driver.UsbSerialProber (usb-serial-for-android by mik3y), written
// from the app's calls. Every attached USB device with a pair of bulk endpoints counts as a serial device
// (CdcAcmSerialDriver); there is no table of chip vendors.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class UsbSerialProber {

    private static final UsbSerialProber DEFAULT = new UsbSerialProber();

    public static UsbSerialProber getDefaultProber() {
        return DEFAULT;
    }

    /** Drivers for the attached devices that can carry serial data, ordered by device name. */
    public List<UsbSerialDriver> findAllDrivers(UsbManager usbManager) {
        List<UsbDevice> devices = new ArrayList<>(usbManager.getDeviceList().values());
        // The sort by device name is added here. The library keeps the order of the UsbManager's
        // device map and adds only devices that match its probe table.
        devices.sort(Comparator.comparing(UsbDevice::getDeviceName));
        List<UsbSerialDriver> drivers = new ArrayList<>();
        for (UsbDevice device : devices) {
            if (CdcAcmSerialDriver.findDataInterface(device) != null) {
                drivers.add(new CdcAcmSerialDriver(device));
            }
        }
        return drivers;
    }
}
