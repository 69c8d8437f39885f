package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A box that asks a yes/no question on the soft keys, then plays its remaining stages (a short
 * fade each) and reports finished. The static part draws the title's overlay and corner
 * screens and moves a cursor box through their entries.
 */
public class ChoiceBox {
    static final String QUESTION = "\u662f\u5426\u5f00\u542f\u97f3\u4e50\uff1f";
    static final String[] ENTRIES = new String[]{"\u662f", "\u5426"};
    /** Overlay sub-state: 0 asking, 1 choosing. */
    static int state;
    int width;
    int height;
    int stages;
    boolean framed;
    boolean softKeys;
    /** 0 while asking; then 1 up to stages, each lasting 15 frames. */
    int stage;
    /** Frames spent in the current stage. */
    int timer;
    boolean finished;
    /** The entry under the cursor. */
    int index;

    public ChoiceBox(int width, int height, int stages, boolean framed, boolean softKeys) {
        this.width = width;
        this.height = height;
        this.stages = stages;
        this.framed = framed;
        this.softKeys = softKeys;
    }

    /** Draws the current stage and counts its frame; the last stage ends in finished. */
    public void paint(Graphics g) {
        timer++;
        if (stage == 0) {
            g.setColor(0);
            if (framed) g.drawRect(10, height / 2 - 30, width - 21, 60);
            g.drawString(QUESTION, width / 2, height / 2 - 10, Graphics.HCENTER | Graphics.TOP);
            if (softKeys && timer > 15) {
                g.drawString(ENTRIES[0], 2, height - 2, Graphics.LEFT | Graphics.BOTTOM);
                g.drawString(ENTRIES[1], width - 2, height - 2, Graphics.RIGHT | Graphics.BOTTOM);
            }
        } else {
            int shade = 255 * Math.min(timer, 15) / 15;
            g.setColor(255 - shade, 255 - shade, 255 - shade);
            g.fillRect(0, 0, width, height);
            if (timer >= 15) {
                stage++;
                timer = 0;
                finished = stage >= stages;
            }
        }
    }

    /** Answers the question: true for the accept keys, false for the decline key and others. */
    public boolean answer(int key, int accept, int decline, int five, int fire) {
        boolean yes = key == accept || key == five || key == fire;
        if (yes || key == decline) {
            stage = 1;
            timer = 0;
        }
        return yes;
    }

    public void dispose() {
        finished = true;
    }

    public void reset() {
        index = 0;
    }

    /**
     * Moves the cursor box with up/down; accept, fire or five returns 1, decline returns 0 and
     * puts the overlay back to asking, other keys -1.
     */
    public static int select(int key, int accept, int decline, int fire, int five, ChoiceBox cursor) {
        if (key == decline) {
            state = 0;
            return 0;
        }
        if (key == accept || key == fire || key == five) return 1;
        if (key == 1 || key == 50) cursor.index = (cursor.index + ENTRIES.length - 1) % ENTRIES.length;
        if (key == 6 || key == 56) cursor.index = (cursor.index + 1) % ENTRIES.length;
        return -1;
    }

    /** The overlay: an empty panel with the soft keys while asking, the entries and cursor after. */
    public static void drawOverlay(Graphics g) {
        drawPanel(g, state == 1);
    }

    /** The corner screen: the entries and cursor in a frame. */
    public static void drawFrame(Graphics g) {
        drawPanel(g, true);
    }

    static void drawPanel(Graphics g, boolean choosing) {
        int w = GameCanvas.screenWidth;
        int h = GameCanvas.screenHeight;
        g.setClip(0, 0, w, h);
        g.setColor(24, 120, 210);
        MediaHelper.fillAlphaRect(g, 10, h / 2 - 50, w - 20, 100, 200);
        g.setColor(0xFFFFFF);
        g.drawRect(10, h / 2 - 50, w - 21, 99);
        if (choosing) {
            for (int k = 0; k < ENTRIES.length; k++) {
                g.setColor(k == GameCanvas.instance.cursor.index ? 0xFF0000 : 0xFFFFFF);
                g.drawString(ENTRIES[k], w / 2, h / 2 - 30 + k * 30, Graphics.HCENTER | Graphics.TOP);
            }
        }
        g.setColor(0xFFFFFF);
        g.drawString(ENTRIES[0], 2, h - 2, Graphics.LEFT | Graphics.BOTTOM);
        g.drawString(ENTRIES[1], w - 2, h - 2, Graphics.RIGHT | Graphics.BOTTOM);
    }
}
