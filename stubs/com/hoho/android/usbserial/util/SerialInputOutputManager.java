// Stand-in for com.hoho.android.usbserial.util.SerialInputOutputManager (usb-serial-for-android by mik3y),
// written from the app's calls: a thread that reads the port and hands each chunk to the listener.
package com.hoho.android.usbserial.util;

import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.util.Arrays;

public class SerialInputOutputManager implements Runnable {

    public interface Listener {
        void onNewData(byte[] data);

        /** The read failed while the port was still open; reading has stopped. */
        void onRunError(Exception e);
    }

    private static final int BUFFER_SIZE = 4096;

    private final UsbSerialPort port;
    private final Listener listener;
    private Thread thread;

    public SerialInputOutputManager(UsbSerialPort port, Listener listener) {
        this.port = port;
        this.listener = listener;
    }

    /** Starts reading on a new thread; it ends when the port is closed or a read fails. */
    public synchronized void start() {
        if (thread != null) throw new IllegalStateException("already started");
        thread = new Thread(this, "SerialInputOutputManager");
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void run() {
        // This manager only reads. The library's manager also writes queued data and has a stop
        // method.
        byte[] buffer = new byte[BUFFER_SIZE];
        try {
            while (port.isOpen()) {
                int length = port.read(buffer);
                if (length > 0) listener.onNewData(Arrays.copyOf(buffer, length));
            }
        } catch (Exception e) {
            // A read that fails because the port was closed meanwhile is the normal end.
            if (port.isOpen()) listener.onRunError(e);
        }
    }
}
