package unnamed;

import javax.microedition.media.Manager;

/**
 * Sound effects: each cue is a short tone, a step higher per cue number. Effects play only while
 * MediaHelper.musicEnabled is set; a device that cannot play tones stays silent.
 */
public class Sound {
    public void play(int cue, boolean once) {
        if (!MediaHelper.musicEnabled) return;
        try {
            Manager.playTone(60 + cue * 2, once ? 120 : 400, 60);
        } catch (Exception e) {
        }
    }
}
