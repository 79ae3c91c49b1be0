/*
 * Stand-in for Nokia's com.nokia.mid.sound.Sound, the phone's speaker (a device): it keeps what it
 * is told (the data, the gain, whether it plays and how many loops) and plays nothing.
 */
package com.nokia.mid.sound;

public class Sound {
    private final byte[] data;
    private int gain;
    private int loops;
    private boolean playing;

    /**
     * Type is ignored here; Nokia's Sound parses the data by it.
     */
    public Sound(byte[] data, int type) {
        this.data = data;
    }

    public void setGain(int gain) {
        this.gain = gain;
    }

    /** A loop count of 0 plays endlessly. */
    public void play(int loops) {
        this.loops = loops;
        this.playing = true;
    }

    public void stop() {
        this.playing = false;
    }
}
