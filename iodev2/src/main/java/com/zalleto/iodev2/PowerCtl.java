/*
 * Declares native methods, each passing one int on_off argument to the native library; the Java
 * side keeps no state.
 */
package com.zalleto.iodev2;

public class PowerCtl {

    static {
        // Runs once at class initialization, so the library loads before any native method here is
        // called.
        System.loadLibrary("native-lib");
    }

    public native void scan_power(int on_off);
    public native void scan_trig(int on_off);
    public native void scan_pwrdwn(int on_off);
    public native void scan_wakeup(int on_off);

    public native void identity_uhf_power(int on_off);
    public native void identity_ctl(int on_off);
    public native void uhf_ctl(int on_off);
    public native void sub_board_power(int on_off);
    public native void psam_ctl(int on_off);


}
