/*
 * Implements DevicePowerInterface by forwarding UHF power on and off to native methods. The static
 * block loads the devapi and uhf libraries when the class initialises.
 */
package com.android.hdhe.uhf.reader;

import com.alreno.uhfreaderlib.readerInterface.DevicePowerInterface;

public class SerialPort implements DevicePowerInterface{


    public void uhfPowerOn() {
        psampoweron();
    }
    public void uhfPowerOff() {
        psampoweroff();
    }


    public native void psampoweron();
    public native void psampoweroff();


    static {
        System.loadLibrary("devapi");
        System.loadLibrary("uhf");
    }
}
