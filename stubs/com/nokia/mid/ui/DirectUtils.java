/*
 * Stand-in for the Nokia UI API (com.nokia.mid.ui), written for this project.
 * It covers only the members the game calls; it is not the vendor's library.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

/** Entry point that wraps a MIDP Graphics in a DirectGraphics. */
public class DirectUtils {
    private DirectUtils() {
    }

    /** Returns a DirectGraphics that draws through the given MIDP Graphics. */
    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphics(g);
    }
}
