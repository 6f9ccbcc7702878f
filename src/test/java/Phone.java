import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.media.Player;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the MIDlet once per JVM in MicroEmulator's headless mode, sends key codes as
 * the phone does, and reads the game's own fields.
 */
class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static GameMidlet midlet;
    static DanceCanvas canvas;

    static synchronized DanceCanvas start() {
        if (canvas == null) {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[]{"--appclassloader", "system", "GameMidlet"});
            midlet = (GameMidlet) MIDletBridge.getCurrentMIDlet();
            canvas = midlet.canvas;
            // the test thread acts in the MIDlet's context, as the host's threads do
            MIDletBridge.setThreadMIDletContext(MIDletBridge.getMIDletContext(midlet));
            settle();
        }
        return canvas;
    }

    /** Starts the game and answers the sound prompt; returns once the main menu is up. */
    static DanceCanvas toMenu(int answer) {
        start();
        press(answer);
        waitFor(0, 10000);
        return canvas;
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** Presses a key and releases it once the game thread has handled the press. */
    static void press(int key) {
        display().keyPressed(key);
        settle();
        long end = System.currentTimeMillis() + 2000;
        while (((Boolean) get(canvas, "keyPending")).booleanValue() && System.currentTimeMillis() < end) {
            sleep(5);
        }
        display().keyReleased(key);
        settle();
    }

    /** Returns once the display's event queue has delivered every key event sent before. */
    static void settle() {
        final Object done = new Object();
        final boolean[] ran = new boolean[1];
        synchronized (done) {
            Display.getDisplay(midlet).callSerially(new Runnable() {
                public void run() {
                    synchronized (done) {
                        ran[0] = true;
                        done.notifyAll();
                    }
                }
            });
            long end = System.currentTimeMillis() + 2000;
            while (!ran[0] && System.currentTimeMillis() < end) {
                try {
                    done.wait(50);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    /** Makes the screen current, as another app or a call would, and waits until it is. */
    static void show(Displayable screen) {
        Display.getDisplay(midlet).setCurrent(screen);
        long end = System.currentTimeMillis() + 2000;
        while (display().getCurrent() != screen && System.currentTimeMillis() < end) {
            sleep(5);
        }
        settle();
    }

    /** From a round: PAUSE, QUIT, YES; returns in the main menu. */
    static void quitRound() {
        press(SOFT_RIGHT);
        press(DOWN, 2);
        press(FIRE);
        press(SOFT_LEFT);
        waitFor(0, 0);
    }

    static void press(int key, int times) {
        for (int i = 0; i < times; i++) {
            press(key);
        }
    }

    static void waitFor(int state, long millis) {
        waitUntil("state", state, millis);
    }

    /** Waits until the canvas's int field holds the value. */
    static void waitUntil(String field, int value, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (getInt(canvas, field) != value) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(field + " " + getInt(canvas, field) + ", waited for " + value);
            }
            sleep(10);
        }
    }

    static Player player() {
        return ((Player[]) get(canvas, "musicPlayers"))[0];
    }

    static void waitForMusic(boolean started) {
        long end = System.currentTimeMillis() + 5000;
        while ((player().getState() == Player.STARTED) != started) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("music started: " + !started);
            }
            sleep(10);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static Object get(Object o, String name) {
        try {
            return field(o.getClass(), name).get(o);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static int getInt(Object o, String name) {
        return ((Integer) get(o, name)).intValue();
    }

    static void set(Object o, String name, Object value) {
        try {
            field(o.getClass(), name).set(o, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static Object call(Object o, String name, Object... args) {
        try {
            for (Method m : o.getClass().getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(o, args);
                }
            }
            throw new NoSuchMethodException(name);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static Field field(Class c, String name) throws NoSuchFieldException {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
