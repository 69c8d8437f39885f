package engine.graphics.text;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws numbers from a strip of ten digit glyphs (0 to 9 side by side) and outlined text.
 */
public class TextPainter {
    /**
     * Draws value left to right from x. digits is the least number of digits shown; with pad
     * set, missing leading digits are drawn as zeros, otherwise the number is drawn without them.
     * A negative value is drawn by its magnitude.
     */
    public static void drawNumber(Graphics g, Image strip, int value, int x, int y, int digitW, int digitH, int digits, boolean pad) {
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        String text = String.valueOf(Math.abs(value));
        while (pad && text.length() < digits) text = "0" + text;
        for (int k = 0; k < text.length(); k++) {
            int digit = text.charAt(k) - '0';
            int left = x + k * digitW;
            g.setClip(left, y, digitW, digitH);
            g.drawImage(strip, left - digit * digitW, y, 0);
        }
        g.setClip(cx, cy, cw, ch);
    }

    /** Draws text in fill colour over a one-pixel outline in outline colour. */
    public static void drawString(Graphics g, String text, int x, int y, int outline, int fill, int anchor) {
        g.setColor(outline);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.setColor(fill);
        g.drawString(text, x, y, anchor);
    }
}
