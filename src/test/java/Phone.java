import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the built suite (target/gallery.jar with its JAD) in MicroEmulator's Headless mode, with
 * memory RMS, and drives it the way a phone user does: keys go through the emulator's display.
 * The MIDlet's classes live in MicroEmulator's own class loader, so they are reached by
 * reflection.
 */
final class Phone {
    /**
     * Raw key codes passed to the emulator's display for the left and right soft keys.
     */
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;

    final MIDlet midlet;

    private Phone(MIDlet midlet) {
        this.midlet = midlet;
    }

    /** Starts the suite with memory RMS, so it starts as on a new phone. */
    static Phone start() throws Exception {
        return launch("memory");
    }

    /**
     * Starts the suite with RMS kept in files under the user.home set by the build, so a later
     * start finds what an earlier one stored.
     */
    static Phone restart() throws Exception {
        return launch("file");
    }

    /** Forgets what earlier restarts stored. */
    static void wipeStores() throws Exception {
        java.nio.file.Path dir = new java.io.File(System.getProperty("user.home"), ".microemulator").toPath();
        if (java.nio.file.Files.exists(dir)) {
            try (java.util.stream.Stream<java.nio.file.Path> all = java.nio.file.Files.walk(dir)) {
                // Reverse order deletes children before their directories; failed deletes are
                // ignored.
                all.sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
    }

    private static Phone launch(String rms) throws Exception {
        // The previous MIDlet is remembered so the wait below needs a newly started instance.
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] {"--rms", rms, "--appclasspath", System.getProperty("suite.jar"),
                "--propertiesjad", System.getProperty("suite.jad"), "GalleryMidlet"});
        // Polls every 50 ms for up to 20 s.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            MIDlet m = MIDletBridge.getCurrentMIDlet();
            if (m != null && m != before && m.getClass().getName().equals("GalleryMidlet")) {
                return new Phone(m);
            }
            Thread.sleep(50);
        }
        throw new AssertionError("GalleryMidlet did not start");
    }

    /** Options (left soft key), then the entry of that name in the open menu, then Fire. */
    void option(String name) throws Exception {
        press(LEFT_SOFT);
        Object renderer = type("ListRenderer");
        // At most ten menu entries are tried before failing.
        for (int i = 0; i < 10; i++) {
            // ContentCanvas keeps its menu in actionList; the other canvases keep it in menuItems.
            java.util.Vector<?> menu = (java.util.Vector<?>) get(screen(), screen().getClass().getName()
                    .equals("ContentCanvas") ? "actionList" : "menuItems");
            // ListRenderer's static "selected" is the highlighted menu index.
            if (get(menu.elementAt((Integer) get(renderer, "selected")), "name").equals(name)) {
                game(Canvas.FIRE);
                return;
            }
            game(Canvas.DOWN);
        }
        throw new AssertionError("no option " + name);
    }

    /** Exits through Options > Exit on home and waits for the MIDlet to end. */
    void exit() throws Exception {
        option("Exit");
        waitUntil("MIDlet ended", 5000, () -> MIDletBridge.getCurrentMIDlet() != midlet);
    }

    Displayable screen() {
        return Display.getDisplay(midlet).getCurrent();
    }

    String screenName() {
        Displayable d = screen();
        return d == null ? null : d.getClass().getName();
    }

    /** Waits until the current screen is of the named class; returns it. */
    Displayable waitFor(String className, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (className.equals(screenName())) {
                return screen();
            }
            Thread.sleep(50);
        }
        throw new AssertionError("expected " + className + " but the screen is " + screenName());
    }

    /** Waits for a screen of the named class other than the given one. */
    Object waitUntil2(String className, Object notThis) throws Exception {
        waitUntil("a new " + className, 10000, () -> className.equals(screenName()) && screen() != notThis);
        return screen();
    }

    /** Waits until the condition holds. */
    void waitUntil(String what, long millis, Check check) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            try {
                // Any exception from the check counts as "not yet", such as a missing field while
                // another screen shows, and the check runs again 50 ms later.
                if (check.holds()) {
                    return;
                }
            } catch (Exception notYet) {
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out waiting for " + what + "; screen is " + screenName());
    }

    interface Check {
        boolean holds() throws Exception;
    }

    void press(int keyCode) throws Exception {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(keyCode);
        // The pause gives the MIDlet time to handle one key before the next arrives.
        Thread.sleep(150);
    }

    /** Presses the key that the current canvas maps to a game action (Canvas.FIRE, DOWN, ...). */
    void game(int action) throws Exception {
        // The current screen must be a Canvas, or the cast fails.
        press(((Canvas) screen()).getKeyCode(action));
    }

    Class<?> type(String name) throws Exception {
        // The suite's classes load only through the MIDlet's class loader.
        return Class.forName(name, true, midlet.getClass().getClassLoader());
    }

    static Object get(Object target, String name) throws Exception {
        // A Class target reads a static field; otherwise the instance field is searched up through
        // the superclasses.
        Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target instanceof Class ? null : target);
            } catch (NoSuchFieldException next) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    Object get(String className, String name) throws Exception {
        return get(type(className), name);
    }

    /** Calls a method by name and argument count; statics take the Class as target. */
    static Object call(Object target, String name, Object... args) throws Exception {
        Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
        for (; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                // The first method with a matching name and argument count wins; overloads of
                // equal arity are not told apart.
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(target instanceof Class ? null : target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    Object make(String className, Object... args) throws Exception {
        for (java.lang.reflect.Constructor<?> k : type(className).getDeclaredConstructors()) {
            if (k.getParameterTypes().length == args.length) {
                k.setAccessible(true);
                return k.newInstance(args);
            }
        }
        throw new NoSuchMethodException(className);
    }

    /** The names of the open options menu of a canvas (NameSize entries). */
    static String names(java.util.Vector<?> entries) throws Exception {
        StringBuilder b = new StringBuilder();
        for (Object e : entries) {
            // Gives names separated by ", " and an empty string for an empty vector.
            b.append(b.length() == 0 ? "" : ", ").append(get(e, "name"));
        }
        return b.toString();
    }
}
