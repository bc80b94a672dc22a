package com.alreno.uhfreaderlib.readerInterface;

/**
 * Stand-in for the vendor's reader library: how the library switches the reader module's power.
 */
public interface DevicePowerInterface {
    void uhfPowerOn();

    void uhfPowerOff();
}
