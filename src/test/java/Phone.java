import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Socket;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.util.MIDletSystemProperties;

/**
 * Runs the MIDlet in MicroEmulator's headless host, as a phone would, and plays it through its
 * keys. The game's classes live in the host's MIDlet class loader, so they are reached by
 * reflection.
 */
final class Phone {

    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int SELECT = -5;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;

    /**
     * There is one server process for the whole JVM. running is the last MIDlet started.
     */
    private static Process server;
    private static Phone running;

    final MIDlet midlet;
    final Object canvas;

    private Phone(MIDlet midlet) throws Exception {
        this.midlet = midlet;
        this.canvas = get(midlet, "canvas");
    }

    /** Starts the MIDlet afresh (a new class loader and an empty record store) on its sound prompt. */
    static Phone start() throws Exception {
        // Only a MIDlet that is still current is destroyed, so one that already exited is not
        // ended twice.
        if (running != null && MIDletBridge.getCurrentMIDlet() == running.midlet) {
            call(running.midlet, "destroyApp", true);
            call(running.midlet, "notifyDestroyed");
        }
        // The windowed host takes this from its device setup; the headless one leaves it unset.
        MIDletSystemProperties.setProperty("microedition.profiles", "MIDP-2.0");
        // Test classes are on the MIDlet's class path for test resources such as /lines.txt. The
        // JAD supplies the url and shop attributes.
        Headless.main(new String[] {"--device", "org/microemu/device/large/device.xml",
            "--appclasspath", "target/classes", "--appclasspath", "target/test-classes",
            "--propertiesjad", "rhythm-lanes.jad", "MainMidlet"});
        running = new Phone(MIDletBridge.getCurrentMIDlet());
        running.waitScreen(10);
        return running;
    }

    /** Starts the server stand-in of stubs/ once for the whole run, on port 80. */
    static void startServer() throws Exception {
        if (server == null) {
            // Runs the server's single source file with the JDK that runs the tests.
            String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
            server = new ProcessBuilder(java, "stubs/GameServer.java").redirectErrorStream(true)
                .redirectOutput(new File("target/game-server.log")).start();
            // The shutdown hook kills the server when the test JVM exits.
            Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        }
        // This wait also runs on later calls, so each call returns only once port 80 accepts a
        // connection.
        waitFor("the server stand-in", () -> {
            try (Socket socket = new Socket("localhost", 80)) {
                return true;
            } catch (IOException e) {
                return false;
            }
        });
    }

    /**
     * Holds a key for about 250 ms, and on until the 83 ms timer has ticked twice, so it polls the
     * key even when a repaint holds it up; then lets it go.
     */
    void press(int... keys) throws Exception {
        for (int key : keys) {
            call(canvas, "keyPressed", key);
            long start = System.currentTimeMillis();
            int ticks = 0;
            Object last = get(canvas, "frameCounter");
            // A press needs both 250 ms and two frameCounter changes, since a short press could
            // end before any tick sees it.
            while (System.currentTimeMillis() - start < 250 || ticks < 2) {
                Thread.sleep(5);
                Object now = get(canvas, "frameCounter");
                if (!now.equals(last)) {
                    ticks++;
                    last = now;
                }
                // A stopped frameCounter would otherwise block this loop forever.
                if (System.currentTimeMillis() - start > 5000) {
                    throw new AssertionError("the game's timer stopped");
                }
            }
            call(canvas, "keyReleased", key);
            // The pause lets a tick see the key up before the next key is pressed.
            Thread.sleep(150);
        }
    }

    /** Presses a key that leads to a screen, and waits for that screen. */
    void pressTo(int key, int screen) throws Exception {
        press(key);
        waitScreen(screen);
    }

    int screen() throws Exception {
        return (Integer) get(canvas, "screen");
    }

    /** Waits for a screen and for the slide into it to end, since keys wait for that too. */
    void waitScreen(int id) throws Exception {
        try {
            waitFor("screen " + id, () -> screen() == id && !(Boolean) get(canvas, "transitionActive"));
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + ", still on screen " + screen());
        }
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitFor(String what, Condition condition) throws Exception {
        // Every wait allows 20 s, checking every 20 ms.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** From the sound prompt: sound on, past the title, to the main menu. */
    Phone toMenu() throws Exception {
        pressTo(LEFT_SOFT, 11);
        // The '5' key leaves the title screen.
        pressTo('5', 12);
        return this;
    }

    /** From the menu: Play opens the settings, whose left soft key starts play. */
    Phone toPlay() throws Exception {
        pressTo(LEFT_SOFT, 89);
        pressTo(LEFT_SOFT, 90);
        return this;
    }

    /** Opens a menu entry the cursor does not stop on, as a test may: cursor set, then select. */
    void openMenuEntry(int entry) throws Exception {
        set(canvas, "menuCursor", (byte) entry);
        press(LEFT_SOFT);
    }

    /** A new score client, which loads the score record as the title screen's does. */
    Object newInviteClient() throws Exception {
        // This takes the first public constructor and expects it to take the MIDlet.
        return gameClass("InviteClient").getConstructors()[0].newInstance(midlet);
    }

    Class<?> gameClass(String name) throws Exception {
        // The test's own class loader would load a second copy of the class, with statics apart
        // from the game's.
        return midlet.getClass().getClassLoader().loadClass(name);
    }

    static Object get(Object target, String name) throws Exception {
        // A Class target reads a static field.
        return field(target, name).get(target instanceof Class ? null : target);
    }

    static void set(Object target, String name, Object value) throws Exception {
        field(target, name).set(target instanceof Class ? null : target, value);
    }

    /** Calls a method by name, public or not; int, byte and boolean arguments match primitives. */
    static Object call(Object target, String name, Object... args) throws Exception {
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                // Methods match by name and argument count only, so the first overload found with
                // that count wins. invoke unboxes Integer, Byte and Boolean arguments to
                // primitives.
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(target instanceof Class ? null : target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static Field field(Object target, String name) throws Exception {
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                // getDeclaredField sees only one class's own fields, which is why the loop walks
                // up the superclasses.
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }
}
