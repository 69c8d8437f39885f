/*
 * Stand-in for a sound card, written for this project: a Java Sound mixer whose output line
 * plays nothing, taking the audio at the speed a real card would. The emulator's MIDI player
 * renders through Java Sound, which needs an output line; a machine without a sound device (a
 * virtual display, CI) has none. Java Sound lists its own mixers first, so a machine that has
 * a sound card keeps using it.
 */
package host.audio;

import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

public class SilentMixerProvider extends MixerProvider {
    static final SilentMixer MIXER = new SilentMixer();

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[]{SilentMixer.INFO};
    }

    public Mixer getMixer(Mixer.Info info) {
        if (info == null || info.equals(SilentMixer.INFO)) return MIXER;
        throw new IllegalArgumentException("no such mixer: " + info);
    }
}
