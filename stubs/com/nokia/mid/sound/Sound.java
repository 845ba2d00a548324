// Stand-in for the Nokia UI API's Sound (no registry serves that API): the tone player is a
// device, so this keeps the state that play, stop and release give it and prints a line at each
// start and stop. A looped sound (play(0)) plays until stopped; a one-shot sound is over as soon
// as it is played.
package com.nokia.mid.sound;

public class Sound {
    public static final int FORMAT_TONE = 1;
    public static final int SOUND_PLAYING = 0;
    private static final int SOUND_STOPPED = 1;

    private byte[] data;
    private int gain = 255;
    private int state = SOUND_STOPPED;

    public Sound(byte[] data, int type) {
        init(data, type);
    }

    public void init(byte[] data, int type) {
        this.data = data;
        state = SOUND_STOPPED;
    }

    public void play(int loops) {
        System.out.println("sound: play " + data.length + " tone bytes, "
                + (loops == 0 ? "looped" : loops + " time(s)") + ", gain " + gain);
        state = loops == 0 ? SOUND_PLAYING : SOUND_STOPPED;
    }

    public void stop() {
        if (state == SOUND_PLAYING) {
            System.out.println("sound: stop " + data.length + " tone bytes");
        }
        state = SOUND_STOPPED;
    }

    public void release() {
        stop();
        data = new byte[0];
    }

    public void setGain(int gain) {
        this.gain = gain;
    }

    public int getState() {
        return state;
    }
}
