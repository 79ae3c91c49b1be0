/*
 * Loads a set of sound clips chosen by soundCount and plays them when the game asks. The
 * constructor reads one block of /s.map, then loads each listed clip from a resource named by its
 * decimal id. trigger maps a step number to a clip slot through stepSounds and plays that clip,
 * while a negative step stops the current one. playingIndex tracks the clip last started.
 */
import com.nokia.mid.sound.Sound;

import java.io.InputStream;

public class SoundPlayer {
    public static int soundCount;
    public static int loopCount = 1;
    public static int soundMode;
    public byte[] soundIds = new byte[8];
    public byte[] triggerMap;
    public byte[] stepSounds = new byte[8];
    public int playingIndex = -1;
    private Sound[] sounds;
    private static int maxGain = 8;

    public SoundPlayer() {
        int skipBefore;
        int skipAfter;
        // /s.map begins with four 16-byte blocks of 8 clip ids and 8 step-to-slot bytes, one block
        // for each soundCount of 1, 2, 4 or 8. Skipping before and after reads one block and
        // leaves the stream at the shared trigger map; any other count loads nothing.
        switch (soundCount) {
            case 1:
                skipBefore = 0;
                skipAfter = 48;
                break;
            case 2:
                skipBefore = 16;
                skipAfter = 32;
                break;
            case 4:
                skipBefore = 32;
                skipAfter = 16;
                break;
            case 8:
                skipBefore = 48;
                skipAfter = 0;
                break;
            default:
                return;
        }

        InputStream in = GameBase.openResource("/s.map");
        try {
            in.skip(skipBefore);

            int i;
            for (i = 0; i < 8; i++) {
                this.soundIds[i] = (byte) in.read();
            }

            for (i = 0; i < 8; i++) {
                this.stepSounds[i] = (byte) in.read();
            }

            in.skip(skipAfter);
            // A length byte precedes the trigger map that follows the four blocks.
            byte mapLen = (byte) in.read();
            this.triggerMap = new byte[mapLen];

            for (i = 0; i < mapLen; i++) {
                this.triggerMap[i] = (byte) in.read();
            }

            in.close();
            in = null;
        } catch (Exception ex) {
            try {
                in.close();
            } catch (Exception closing) {
            }
            return;
        }

        this.sounds = new Sound[soundCount];
        byte[][] audioData = new byte[soundCount][];

        for (int i = 0; i < soundCount; i++) {
            byte id = this.soundIds[i];
            // An id byte of 255 reads as -1 and marks an empty slot. A failed load stops the loop,
            // leaving later slots null, which trigger checks for.
            if (id != -1) {
                try {
                    // For example, id 5 loads the resource "/5".
                    audioData[i] = GameBase.readResource("/" + Integer.toString(id),
                            false);
                    this.sounds[i] = new Sound(audioData[i], 1);
                } catch (Exception ex) {
                    return;
                }
            }
        }

    }

    public void trigger(int index) {
        if (soundCount != 0) {
            if (index < 0) {
                if (this.playingIndex >= 0) {
                    this.stopSound();
                }

            } else {
                byte sound = this.stepSounds[index];
                // Steps that map outside 0 to soundCount-1 or to an unloaded slot are ignored.
                if (sound >= 0 && sound < soundCount && this.sounds[sound] != null) {
                    this.playSound(sound);
                }
            }
        }
    }

    private void playSound(int index) {
        try {
            // The gain works out to 255*8/9 = 226.
            this.sounds[index].setGain(255 * maxGain / 9);
            // Both -1 and values of 255 or more are stored back as 0 before playing.
            if (loopCount == -1 || loopCount >= 255) {
                loopCount = 0;
            }

            this.sounds[index].play(loopCount);
            // Set only after play succeeds.
            this.playingIndex = index;
        } catch (Exception ex) {
        }

    }

    public void stopSound() {
        try {
            this.sounds[this.playingIndex].stop();
            this.playingIndex = -1;
        } catch (Exception ex) {
        }

    }

    public void stopAll() {
        try {
            for (int i = 0; i < this.sounds.length; i++) {
                if (this.sounds[i] != null) {
                    this.sounds[i].stop();
                }
            }

            this.playingIndex = -1;
        } catch (Exception ex) {
        }

    }
}
