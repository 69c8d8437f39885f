/*
 * Stand-in for a sound card, written for this project (see SilentMixerProvider): what the
 * silent mixer and its lines share, which is that they have no controls and tell no listeners.
 */
package host.audio;

import javax.sound.sampled.Control;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;

public abstract class SilentPart implements Line {
    public Control[] getControls() {
        return new Control[0];
    }

    public boolean isControlSupported(Control.Type control) {
        return false;
    }

    public Control getControl(Control.Type control) {
        throw new IllegalArgumentException("no controls");
    }

    public void addLineListener(LineListener listener) {
    }

    public void removeLineListener(LineListener listener) {
    }
}
