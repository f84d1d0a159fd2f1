/*
 * Stand-in for the native serial-port library (a device's driver, not rebuilt here). It opens the
 * device path for reading and writing; the line settings (baud rate, parity, data and stop bits)
 * are taken, not applied.
 */
package android_serialport_api;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class SerialPort {
    private final FileInputStream inputStream;
    private final FileOutputStream outputStream;

    public SerialPort(File device, int baudrate, int parity, int dataBits, int stopBits) throws IOException {
        inputStream = new FileInputStream(device);
        outputStream = new FileOutputStream(device);
    }

    public FileInputStream getInputStream() {
        return inputStream;
    }

    public FileOutputStream getOutputStream() {
        return outputStream;
    }

    /** Drops the input that is waiting unread. */
    public void tcflush() throws IOException {
        int available = inputStream.available();
        if (available > 0) {
            inputStream.read(new byte[available]);
        }
    }

    public void close() {
        try {
            inputStream.close();
            outputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
