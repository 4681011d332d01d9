/*
 * Stand-in for the Nokia UI API's Sound, which no registry serves. The emulator has no tone
 * player: play prints one line naming the sound (its number in the order the sounds were made),
 * and the sound counts as playing (state 0) for half a second or until stop.
 */
package com.nokia.mid.sound;

public class Sound {

    public static final int FORMAT_TONE = 1;
    private static final long PLAY_MILLIS = 500L;
    private static int made = 0;

    private final int number;
    private final int length;
    private long playingUntil = 0L;

    public Sound(byte[] data, int type) {
        number = made++;
        length = data.length;
    }

    public int getState() {
        return System.currentTimeMillis() < playingUntil ? 0 : 1;
    }

    public void setGain(int gain) {
    }

    public void play(int loop) {
        System.out.println("Sound: playing sound " + number + " (" + length + " bytes)");
        playingUntil = System.currentTimeMillis() + PLAY_MILLIS;
    }

    public void stop() {
        playingUntil = 0L;
    }
}
