package engine.core.assets;

import javax.microedition.lcdui.Image;

/**
 * Loads the game's resources from the MIDlet's jar.
 */
public class GameData {
    /** Throws when the resource is missing or not an image. */
    public static Image loadImage(String path) throws java.io.IOException {
        return Image.createImage(path);
    }
}
