package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Test helper: runs the real MIDlet in the emulator's headless device inside the test JVM and
 * drives its canvas frame by frame. The MIDlet's classes live in the emulator's class loader, so
 * they are reached by reflection.
 */
public class Game {
    static ClassLoader loader;
    final Object canvas;
    final Image screen = Image.createImage(240, 320);

    Game(Object canvas) throws Exception {
        this.canvas = canvas;
        set(canvas, "running", Boolean.FALSE);
    }

    /** A new game canvas; the first call starts the MIDlet, later ones build a fresh canvas. */
    static Game start() throws Exception {
        if (loader == null) {
            System.setProperty("java.awt.headless", "true");
            org.microemu.app.Headless.main(new String[]{"--resizableDevice", "240", "320", "--rms", "memory", "unnamed.GameMIDlet"});
            loader = org.microemu.MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
            return new Game(get(type("GameCanvas"), "instance"));
        }
        // a fresh start has the music off, as a new MIDlet process would
        call(type("MediaHelper"), "stopMusic");
        set(type("MediaHelper"), "musicOn", Boolean.FALSE);
        set(type("MediaHelper"), "midiFileName", "");
        return new Game(type("GameCanvas").getDeclaredConstructor().newInstance());
    }

    static Class type(String name) throws Exception {
        return loader.loadClass("unnamed." + name);
    }

    /** One loop pass: tick, then paint into the screen image. */
    void frame() throws Exception {
        call(canvas, "tick");
        call(canvas, "paint", screen.getGraphics());
    }

    void frames(int n) throws Exception {
        for (int k = 0; k < n; k++) frame();
    }

    /** Presses and releases a device key code, a frame after each. */
    void key(int code) throws Exception {
        call(canvas, "keyPressed", new Integer(code));
        frame();
        call(canvas, "keyReleased", new Integer(code));
        frame();
    }

    int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    /** A field by dotted path from the canvas, e.g. "menuScreen.screenState". */
    Object get(String path) throws Exception {
        Object o = canvas;
        String[] names = path.split("\\.");
        for (int k = 0; k < names.length; k++) o = get(o, names[k]);
        return o;
    }

    int num(String path) throws Exception {
        return ((Number) get(path)).intValue();
    }

    static Field field(Class c, String name) throws Exception {
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** A field of an object, or a static field when target is a Class. */
    static Object get(Object target, String name) throws Exception {
        boolean isStatic = target instanceof Class;
        return field(isStatic ? (Class) target : target.getClass(), name).get(isStatic ? null : target);
    }

    static void set(Object target, String name, Object value) throws Exception {
        boolean isStatic = target instanceof Class;
        field(isStatic ? (Class) target : target.getClass(), name).set(isStatic ? null : target, value);
    }

    /** Calls a method by name and argument count. */
    static Object call(Object target, String name, Object... args) throws Exception {
        boolean isStatic = target instanceof Class;
        for (Class c = isStatic ? (Class) target : target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(isStatic ? null : target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }
}
