// Stand-in for the Nokia UI API's DeviceControl (no registry serves that API): the vibrator is a
// device, so this only prints what it would do.
package com.nokia.mid.ui;

public class DeviceControl {

    public static void startVibra(int frequency, long duration) {
        System.out.println("vibra: " + duration + " ms at " + frequency + " %");
    }
}
