/*
 * Keeps one shared UhfReaderDevice whose power switch is a SerialPort. Every getInstance call
 * switches the module on, even when the instance already exists. powerOff switches it off but
 * keeps the instance cached.
 */
package com.alreno.uhfreader;

import com.alreno.uhfreaderlib.readerInterface.DevicePowerInterface;
import com.android.hdhe.uhf.reader.SerialPort;

/**
 * Powers the reader module: on at each getInstance, off at powerOff.
 */
public class UhfReaderDevice {
    private static UhfReaderDevice readerDevice;
    private final DevicePowerInterface devicePower = new SerialPort();

    private UhfReaderDevice() {

    }

    public static synchronized UhfReaderDevice getInstance() {
        if (readerDevice == null) {
            readerDevice = new UhfReaderDevice();
        }
        readerDevice.devicePower.uhfPowerOn();
        return readerDevice;
    }

    public void powerOff() {
        devicePower.uhfPowerOff();
    }
}
