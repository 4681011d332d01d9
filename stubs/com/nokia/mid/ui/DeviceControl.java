/*
 * Stand-in for the Nokia UI API's DeviceControl, which no registry serves. The emulator has no
 * backlight or vibrator: the lights are ignored, and each vibration prints one line.
 */
package com.nokia.mid.ui;

public class DeviceControl {

    public static void setLights(int num, int level) {
    }

    public static void startVibra(int freq, long duration) {
        System.out.println("Vibra: " + freq + "% for " + duration + " ms");
    }

    public static void stopVibra() {
    }
}
