/*
 * Stand-in for a sound card, written for this project (see SilentMixerProvider): the mixer
 * that hands out silent output lines.
 */
package host.audio;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;

public class SilentMixer extends SilentPart implements Mixer {
    static final Mixer.Info INFO = new Mixer.Info("Silent output", "unnamed", "Stand-in for a sound card", "1.0") {
    };
    static final Line.Info LINE = new DataLine.Info(SourceDataLine.class, new AudioFormat(44100f, 16, 2, true, false));

    public Mixer.Info getMixerInfo() {
        return INFO;
    }

    public Line.Info[] getSourceLineInfo() {
        return new Line.Info[]{LINE};
    }

    public Line.Info[] getTargetLineInfo() {
        return new Line.Info[0];
    }

    public Line.Info[] getSourceLineInfo(Line.Info info) {
        return isLineSupported(info) ? getSourceLineInfo() : new Line.Info[0];
    }

    public Line.Info[] getTargetLineInfo(Line.Info info) {
        return new Line.Info[0];
    }

    /** Any output line, in any PCM format. */
    public boolean isLineSupported(Line.Info info) {
        return info.getLineClass().isAssignableFrom(SourceDataLine.class);
    }

    public Line getLine(Line.Info info) throws LineUnavailableException {
        if (!isLineSupported(info)) throw new IllegalArgumentException("not supported: " + info);
        return new SilentLine();
    }

    public int getMaxLines(Line.Info info) {
        return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0;
    }

    /**
     * Java Sound's Mixer lists its open source lines here, but this stub gives none, even for
     * lines it has handed out.
     */
    public Line[] getSourceLines() {
        return new Line[0];
    }

    public Line[] getTargetLines() {
        return new Line[0];
    }

    public void synchronize(Line[] lines, boolean maintainSync) {
        throw new IllegalArgumentException("no synchronization");
    }

    public void unsynchronize(Line[] lines) {
    }

    public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
        return false;
    }

    public Line.Info getLineInfo() {
        return new Line.Info(Mixer.class);
    }

    public void open() {
    }

    public void close() {
    }

    /**
     * This stub always returns true, since open and close do nothing here, while a real Mixer
     * reports whether it is open.
     */
    public boolean isOpen() {
        return true;
    }
}
