package engine.core.assets;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Loads the game's resources from the MIDlet's jar.
 */
public class GameData {
    /** Throws when the resource is missing or not an image. */
    public static Image loadImage(String path) throws IOException {
        return Image.createImage(path);
    }

    /** A UTF-8 text resource; throws when it is missing. */
    public static String readText(String path) throws IOException {
        InputStream in = GameData.class.getResourceAsStream(path);
        if (in == null) throw new IOException("not found: " + path);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            byte[] buf = new byte[512];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        } finally {
            in.close();
        }
        return new String(out.toByteArray(), "UTF-8");
    }

    /**
     * The lines of a text resource, trimmed, leaving out blank lines and lines that start with
     * "//". A missing resource is reported and reads as no lines.
     */
    public static String[] readLines(String path) {
        Vector lines = new Vector();
        try {
            String text = readText(path);
            int start = 0;
            while (start < text.length()) {
                int end = text.indexOf('\n', start);
                if (end < 0) end = text.length();
                String line = text.substring(start, end).trim();
                start = end + 1;
                if (line.length() > 0 && !line.startsWith("//")) lines.addElement(line);
            }
        } catch (IOException e) {
            System.out.println("readLines " + path + " Error:" + e.toString());
        }
        String[] r = new String[lines.size()];
        lines.copyInto(r);
        return r;
    }
}
