package engine.world;

import engine.core.Offsets;

/**
 * The viewport: its top-left corner in map pixels. Callers set this frame's step per axis, then
 * apply it with update(); the result stays inside the map, lower edge first, so on a map
 * narrower than the screen the upper clamp wins.
 */
public class Camera {
    static int x;
    static int y;
    static int speedX;
    static int speedY;
    /** Screen size in pixels, set by the canvas. */
    public static int screenW;
    public static int screenH;

    public static int getX() {
        return x;
    }

    public static int getY() {
        return y;
    }

    public static void setSpeedX(int step) {
        speedX = step;
    }

    public static void setSpeedY(int step) {
        speedY = step;
    }

    public static void update() {
        x = clamp(x + speedX, Offsets.getMapWidth() - screenW);
        y = clamp(y + speedY, Offsets.getMapHeight() - screenH);
    }

    static int clamp(int value, int max) {
        if (value < 0) value = 0;
        if (value > max) value = max;
        return value;
    }

    public static void setCameraPosition(int px, int py) {
        x = px;
        y = py;
    }

    /** Back to the map's top-left corner, standing still. */
    public static void reset() {
        x = 0;
        y = 0;
        speedX = 0;
        speedY = 0;
    }
}
