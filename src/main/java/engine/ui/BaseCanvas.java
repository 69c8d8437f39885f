package engine.ui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The full-screen canvas every game screen draws on. Until a subclass paints, the screen is
 * cleared to black.
 */
public class BaseCanvas extends Canvas {
    public BaseCanvas() {
        setFullScreenMode(true);
    }

    protected void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
    }
}
