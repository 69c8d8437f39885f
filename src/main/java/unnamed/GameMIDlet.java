package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: shows the game canvas and runs its loop; pausing or leaving stops the music.
 */
public class GameMIDlet extends MIDlet {
    GameCanvas canvas;

    protected void startApp() {
        if (canvas == null) {
            canvas = new GameCanvas();
            Display.getDisplay(this).setCurrent(canvas);
            canvas.start();
        }
    }

    protected void pauseApp() {
        MediaHelper.stopMusic();
    }

    protected void destroyApp(boolean unconditional) {
        canvas.running = false;
        MediaHelper.stopMusic();
    }
}
