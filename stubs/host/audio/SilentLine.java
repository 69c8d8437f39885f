/*
 * Stand-in for a sound card, written for this project (see SilentMixerProvider): an output
 * line that discards what is written, blocking the writer as long as playing it would take.
 */
package host.audio;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.SourceDataLine;

public class SilentLine extends SilentPart implements SourceDataLine {
    AudioFormat format = new AudioFormat(44100f, 16, 2, true, false);
    int bufferSize = 44100;
    boolean open;
    boolean running;
    long frames;
    long startedAt;
    long framesAtStart;

    public void open(AudioFormat format, int bufferSize) {
        this.format = format;
        if (bufferSize > 0) this.bufferSize = bufferSize;
        open = true;
    }

    public void open(AudioFormat format) {
        open(format, 0);
    }

    public void open() {
        open = true;
    }

    /** Takes the bytes, then waits until the time they would play has passed. */
    public int write(byte[] b, int off, int len) {
        int frameSize = Math.max(1, format.getFrameSize());
        if (!running) start();
        frames += len / frameSize;
        long due = startedAt + (frames - framesAtStart) * 1000L / Math.max(1, (long) format.getFrameRate()) - 100;
        long wait = due - System.currentTimeMillis();
        if (wait > 0) {
            try {
                Thread.sleep(wait);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return len;
    }

    /**
     * SourceDataLine.drain blocks until the queued data has played, but this stub returns at once,
     * since write has already waited.
     */
    public void drain() {
    }

    public void flush() {
    }

    public void start() {
        running = true;
        startedAt = System.currentTimeMillis();
        framesAtStart = frames;
    }

    public void stop() {
        running = false;
    }

    public boolean isRunning() {
        return running;
    }

    public boolean isActive() {
        return running;
    }

    public AudioFormat getFormat() {
        return format;
    }

    public int getBufferSize() {
        return bufferSize;
    }

    /**
     * A real line reports the bytes that can be written without blocking, but this stub always
     * reports the whole buffer size.
     */
    public int available() {
        return bufferSize;
    }

    public int getFramePosition() {
        return (int) frames;
    }

    public long getLongFramePosition() {
        return frames;
    }

    public long getMicrosecondPosition() {
        return (long) (frames * 1000000L / Math.max(1f, format.getFrameRate()));
    }

    public float getLevel() {
        return 0f;
    }

    public javax.sound.sampled.Line.Info getLineInfo() {
        return SilentMixer.LINE;
    }

    public void close() {
        open = false;
        running = false;
    }

    public boolean isOpen() {
        return open;
    }
}
