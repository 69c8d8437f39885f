/*
 * Static helpers for the game: drawing an image under one of eight flip or rotate codes through
 * the Nokia DirectGraphics extension, filling a translucent rectangle from an ARGB pixel block,
 * loading images, and playing one MIDI track. The music path keeps a single Player in a static
 * field. playMusic creates, prefetches, sets the volume on and starts it, setVolume needs that
 * player to exist, and stopMusic closes it, with playerStarted recording which state applies.
 * loadData reads a resource of two header bytes, nine length-prefixed UTF-8 strings and an
 * optional image, leaving the strings and header in static fields and using readShort and
 * decodeString for each piece.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import engine.core.assets.GameData;
import engine.ui.BaseCanvas;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class MediaHelper extends BaseCanvas {
    public static final byte KEY_0 = 48;
    public static final byte KEY_1 = 49;
    public static final byte KEY_2 = 50;
    public static final byte KEY_3 = 51;
    public static final byte KEY_4 = 52;
    public static final byte KEY_5 = 53;
    public static final byte KEY_6 = 54;
    public static final byte KEY_7 = 55;
    public static final byte KEY_8 = 56;
    public static final byte KEY_9 = 57;
    public static final byte KEY_STAR = 42;
    public static final byte KEY_POUND = 35;
    public static final byte ACTION_FIRE = 1;
    public static final byte ACTION_LEFT = 6;
    public static final byte ACTION_UP = 2;
    public static final byte ACTION_DOWN = 5;
    public static final byte ACTION_RIGHT = 8;
    public static boolean musicEnabled = true;
    public static final byte SOFT_KEY_LEFT = -6;
    public static final byte SOFT_KEY_RIGHT = -7;
    public static final byte SOFT_KEY_LEFT_ALT = -6;
    public static final byte SOFT_KEY_RIGHT_ALT = -7;
    /**
     * musicOn is the switch playMusic obeys, and playerStarted says whether player holds a started
     * track; together they decide whether playMusic starts, stops or does nothing.
     */
    public static boolean musicOn = false;
    public static Player player = null;
    private static boolean playerStarted;
    /**
     * True only while playMusic runs its single retry, so a second -18 failure does not recurse
     * again.
     */
    private static boolean retrying;
    /**
     * A step from 0 to 4 that setVolume turns into ten times that on the player's 0-100 scale;
     * playMusic reapplies it to each new player.
     */
    public static byte volumeLevel = 4;
    public static String midiFileName = "";
    /**
     * Both tables hold 120 values between -1000 and 1000; cosineTable is sineTable shifted by 30
     * entries, so cosineTable[(i + 30) % 120] equals sineTable[i], e.g. cosineTable[30] and
     * sineTable[0] are both 998.
     */
    public static final int[] sineTable = new int[]{998, 994, 987, 978, 965, 951, 933, 913, 891, 866, 838, 809, 777, 743, 707, 669, 629, 587, 544, 500, 453, 406, 358, 309, 258, 207, 156, 104, 52, 0, -52, -104, -156, -207, -258, -309, -358, -406, -453, -500, -544, -587, -629, -669, -707, -743, -777, -809, -838, -866, -891, -913, -933, -951, -965, -978, -987, -994, -998, -1000, -998, -994, -987, -978, -965, -951, -933, -913, -891, -866, -838, -809, -777, -743, -707, -669, -629, -587, -544, -500, -453, -406, -358, -309, -258, -207, -156, -104, -52, 0, 52, 104, 156, 207, 258, 309, 358, 406, 453, 500, 544, 587, 629, 669, 707, 743, 777, 809, 838, 866, 891, 913, 933, 951, 965, 978, 987, 994, 998, 1000};
    public static final int[] cosineTable = new int[]{52, 104, 156, 207, 258, 309, 358, 406, 453, 500, 544, 587, 629, 669, 707, 743, 777, 809, 838, 866, 891, 913, 933, 951, 965, 978, 987, 994, 998, 1000, 998, 994, 987, 978, 965, 951, 933, 913, 891, 866, 838, 809, 777, 743, 707, 669, 629, 587, 544, 500, 453, 406, 358, 309, 258, 207, 156, 104, 52, 0, -52, -104, -156, -207, -258, -309, -358, -406, -453, -500, -544, -587, -629, -669, -707, -743, -777, -809, -838, -866, -891, -913, -933, -951, -965, -978, -987, -994, -998, -1000, -998, -994, -987, -978, -965, -951, -933, -913, -891, -866, -838, -809, -777, -743, -707, -669, -629, -587, -544, -500, -453, -406, -358, -309, -258, -207, -156, -104, -52, 0};
    public static String[] strings;
    public static byte[] header;

    /**
     * Codes 0 to 7 pick a transform: 0 uses plain Graphics, the others use DirectGraphics with a
     * flip, a rotation or both, and any other code draws nothing. Anchor 0 puts the image's
     * top-left corner at x, y.
     */
    public static void drawTransformedImage(Image image, Graphics g, int transform, int x, int y) {
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        switch(transform) {
            case 0:
                g.drawImage(image, x, y, 0);
                break;
            case 1:
                dg.drawImage(image, x, y, 0, DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_180);
                break;
            case 2:
                dg.drawImage(image, x, y, 0, DirectGraphics.FLIP_HORIZONTAL);
                break;
            case 3:
                dg.drawImage(image, x, y, 0, DirectGraphics.ROTATE_180);
                break;
            case 4:
                dg.drawImage(image, x, y, 0, DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_270);
                break;
            case 5:
                dg.drawImage(image, x, y, 0, DirectGraphics.ROTATE_270);
                break;
            case 6:
                dg.drawImage(image, x, y, 0, DirectGraphics.ROTATE_90);
                break;
            case 7:
                dg.drawImage(image, x, y, 0, DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_90);
        }

    }

    /**
     * Needs a player from playMusic that is at least realized, since it fetches the VolumeControl
     * from it. The level is stored before the switch, so a value outside 0 to 4 stays in
     * volumeLevel but leaves the volume as it was; level 3 sets 30.
     */
    public static void setVolume(int level) {
        VolumeControl control = (VolumeControl)player.getControl("VolumeControl");
        volumeLevel = (byte)level;
        switch(volumeLevel) {
            case 0:
                control.setLevel(0);
                break;
            case 1:
                control.setLevel(10);
                break;
            case 2:
                control.setLevel(20);
                break;
            case 3:
                control.setLevel(30);
                break;
            case 4:
                control.setLevel(40);
        }

    }

    /**
     * Acts only when musicOn and playerStarted disagree: music on with no track starts one, music
     * off with a running track calls stopMusic, and otherwise nothing happens. loopCount goes
     * straight to Player.setLoopCount, where -1 repeats forever.
     */
    public static void playMusic(byte loopCount) {
        if (musicOn && !playerStarted) {
            InputStream stream = null;
            Object loader = new Object();

            try {
                String path = "/" + midiFileName;
                stream = loader.getClass().getResourceAsStream(path);
                player = Manager.createPlayer(stream, "audio/midi");
                player.setLoopCount(loopCount);
                // Prefetching first leaves the player realized, so setVolume can reach its
                // VolumeControl and the stored level applies before start.
                player.prefetch();
                setVolume(volumeLevel);
                player.start();
                playerStarted = true;
            } catch (Exception e) {
                // The player that failed is closed, so it holds no audio. Only a MediaException
                // whose text is exactly "-18" gets one retry at once; any other failure, or a -18
                // on the retry, leaves playerStarted false, so a later call tries again.
                if (player != null) {
                    player.close();
                }
                if (e.toString().equals("javax.microedition.media.MediaException: -18") && !retrying) {
                    // Cleared once the nested call returns, whether or not it succeeded, so a
                    // later fresh attempt may again retry once.
                    retrying = true;
                    playMusic(loopCount);
                    retrying = false;
                }
            }
        } else if (!musicOn && playerStarted) {
            stopMusic();
        }

    }

    /**
     * Realizes and then closes the player and clears playerStarted. If either call throws, the
     * exception is dropped and playerStarted stays true; with no started track it does nothing.
     */
    public static void stopMusic() {
        try {
            if (playerStarted) {
                player.realize();
                player.close();
                playerStarted = false;
            }

        } catch (Exception e) {
        }
    }

    /**
     * Prefixes /exe/ to the name and turns any exception into a printed message and a null return.
     */
    public static Image loadImage(String name) {
        try {
            return GameData.loadImage("/exe/" + name);
        } catch (Exception e) {
            System.out.println("LoadImage " + name + " Error:" + e.toString());
            return null;
        }
    }

    /**
     * For Integer.MIN_VALUE the negation overflows and the same negative number comes back.
     */
    public static int abs(int value) {
        return value >= 0 ? value : -value;
    }

    private static void drawPixels(Graphics g, int[] pixels, int x, int y, int width, int height) {
        g.drawRGB(pixels, 0, width, x, y, width, height, true);
    }

    /**
     * Blends the current colour, with alpha 0 to 255 moved into the top byte, over the rectangle
     * after clamping it to the area from 0,0 to the clip width and height. Example with clip width
     * 240: x -10 and width 50 become x 0 and width 40; x 220 and width 50 become width 20.
     */
    public static void fillAlphaRect(Graphics g, int x, int y, int width, int height, int alpha) {
        int color = g.getColor() | alpha << 24;
        if (x < 0) {
            width += x;
            x = 0;
        }

        if (x + width > g.getClipWidth()) {
            width = g.getClipWidth() - x;
        }

        if (y < 0) {
            height += y;
            y = 0;
        }

        if (y + height > g.getClipHeight()) {
            height = g.getClipHeight() - y;
        }

        // A rectangle wholly outside ends with a negative width or height after clamping and is
        // skipped here.
        if (width >= 0 && height >= 0 && x <= g.getClipWidth() && y <= g.getClipHeight() && x + width >= 0 && y + height >= 0) {
            int[] pixels = new int[width * height];
            fillArray(pixels, width * height, color);
            drawPixels(g, pixels, x, y, width, height);
            pixels = null;
        }
    }

    /**
     * Fills the first length cells with value using about log2(length) copies. For length 5: cell
     * 0 is stored, cell 1 is stored, cells 2-3 are copied from 0-1, and the one-cell tail, cell 4,
     * is stored directly. Length 0 writes nothing.
     */
    public static void fillArray(int[] data, int length, int value) {
        int count = 1;
        int next = 1;
        int pos = 0;

        // sets the first cell, then repeatedly doubles the filled prefix
        while (pos < length) {
            if (count == 1) {
                data[pos] = value;
            } else {
                System.arraycopy(data, 0, data, pos, count);
            }

            pos = next;
            count = next;
            next += pos;
            // When the next doubling would pass length, count shrinks to the cells left so the
            // last copy ends exactly at length; a one-cell remainder takes the direct store
            // because count is then 1.
            if (next >= length) {
                count = length - pos;
                next = length;
            }
        }

    }

    /**
     * Returns the decoded image, or null when the stored image length is zero or reading fails. On
     * failure the error is printed and the strings after the failing one stay null.
     */
    public static Image loadData(String path) {
        Image image = null;
        byte count = 9;
        strings = new String[count];
        header = new byte[2];
        Object loader = new Object();

        try {
            DataInputStream stream = new DataInputStream(loader.getClass().getResourceAsStream(path));
            byte[] single = new byte[1];
            stream.readFully(single);
            header[0] = single[0];
            stream.readFully(single);
            header[1] = single[0];

            int length;
            for(length = 0; length < count; ++length) {
                byte[] lengthBytes = new byte[2];
                stream.readFully(lengthBytes);
                // The mask makes the length unsigned, so bytes FF FF give 65535 rather than -1.
                int stringLength = readShort(lengthBytes) & 0xFFFF;
                byte[] stringBytes = new byte[stringLength];
                stream.readFully(stringBytes);
                strings[length] = decodeString(stringBytes);
                System.out.println("data=" + strings[length]);
            }

            byte[] imageLengthBytes = new byte[2];
            stream.readFully(imageLengthBytes);
            length = readShort(imageLengthBytes) & 0xFFFF;
            if (length != 0) {
                byte[] imageBytes = new byte[length];
                stream.readFully(imageBytes);
                image = Image.createImage(imageBytes, 0, imageBytes.length);
            }

            stream.close();
            imageLengthBytes = null;
            loader = null;
            System.gc();
        } catch (Exception e) {
            System.out.println("LoadData:" + e.toString());
            e.printStackTrace();
        }

        return image;
    }

    // little-endian 16-bit value
    public static short readShort(byte[] bytes) {
        int offset = 0;
        // Masking each byte with 255 stops sign extension: bytes 0x34, 0x12 give 0x1234 = 4660,
        // and 0xFF, 0x00 give 255, not -1.
        short value = (short)(bytes[offset] & 255);
        value = (short)(value | (short)((bytes[offset + 1] & 255) << 8));
        return value;
    }

    /**
     * Decodes the bytes as UTF-8 and trims leading and trailing whitespace; if decoding throws,
     * the error is printed and empty text is returned.
     */
    public static String decodeString(byte[] bytes) {
        String text = "";

        try {
            text = (new String(bytes, "UTF-8")).trim();
        } catch (Exception e) {
            System.out.println("getString:" + e.toString());
        }

        return text;
    }
}
