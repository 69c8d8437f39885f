/*
 * Stand-in for the Nokia UI API (com.nokia.mid.ui), written for this project.
 * It covers only the members the game calls; it is not the vendor's library.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Draws flipped and rotated images by mapping a manipulation value onto a MIDP 2.0
 * Graphics.drawRegion transform.
 */
public class DirectGraphics {
    /** Mirror about the vertical axis (left and right swap). */
    public static final int FLIP_HORIZONTAL = 8192;
    /** Mirror about the horizontal axis (top and bottom swap). */
    public static final int FLIP_VERTICAL = 16384;
    /** Rotations are counter-clockwise, in degrees. */
    public static final int ROTATE_90 = 90;
    public static final int ROTATE_180 = 180;
    public static final int ROTATE_270 = 270;

    private final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    /**
     * Draws img at (x, y) with the given anchor (0 means TOP|LEFT). manipulation is a
     * counter-clockwise rotation of 0, 90, 180 or 270 degrees, optionally combined with
     * FLIP_HORIZONTAL and/or FLIP_VERTICAL; the rotation is applied first, then the flips.
     */
    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        if (img == null) {
            throw new NullPointerException();
        }
        int transform = toSpriteTransform(manipulation);
        if (anchor == 0) {
            anchor = Graphics.TOP | Graphics.LEFT;
        }
        graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
    }

    /**
     * Converts a manipulation value to a Sprite.TRANS_* constant. A Sprite transform is
     * "mirror (optional), then rotate clockwise by cw degrees"; the state (mirror, cw) is built
     * up by applying the counter-clockwise rotation first and then each flip.
     */
    static int toSpriteTransform(int manipulation) {
        boolean flipH = (manipulation & FLIP_HORIZONTAL) != 0;
        boolean flipV = (manipulation & FLIP_VERTICAL) != 0;
        int ccw = manipulation & ~(FLIP_HORIZONTAL | FLIP_VERTICAL);
        if (ccw % 90 != 0) {
            throw new IllegalArgumentException("bad manipulation: " + manipulation);
        }
        boolean mirror = false;
        // A counter-clockwise rotation is the opposite clockwise rotation.
        int cw = normalize(-ccw);
        if (flipH) {
            // A horizontal mirror after rotating cw equals mirroring first, then rotating -cw.
            mirror = !mirror;
            cw = normalize(-cw);
        }
        if (flipV) {
            // A vertical flip is a horizontal mirror followed by a 180 degree rotation.
            mirror = !mirror;
            cw = normalize(180 - cw);
        }
        switch (cw) {
            case 0:
                return mirror ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
            case 90:
                return mirror ? Sprite.TRANS_MIRROR_ROT90 : Sprite.TRANS_ROT90;
            case 180:
                return mirror ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_ROT180;
            default:
                return mirror ? Sprite.TRANS_MIRROR_ROT270 : Sprite.TRANS_ROT270;
        }
    }

    private static int normalize(int degrees) {
        int d = degrees % 360;
        return d < 0 ? d + 360 : d;
    }
}
