import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts ZeppelinAttack in MicroEmulator as a phone would, presses its keys and reaches its
 * classes, which MicroEmulator's class loader loads apart from the test's own.
 */
class Midlet {
    // ZeppelinCanvas states: the menu, the settings, instructions and top-score screens
    static final int MENU = 6, SETTINGS = 8, INSTRUCTIONS = 9, SCORES = 10;
    static final int FIRE = Canvas.KEY_NUM5, LEFT = Canvas.KEY_NUM4, RIGHT = Canvas.KEY_NUM6;
    static final int UP = Canvas.KEY_NUM2, DOWN = Canvas.KEY_NUM8, SOFT_KEY = -6;

    interface Check {
        boolean ok() throws Exception;
    }

    /**
     * Set by restart and cleared by end. type and every lookup by class name use it.
     */
    private static ClassLoader loader;

    // MicroEmulator keeps the record stores in files below the home folder it reads once.
    private static final File home = new File(System.getProperty("java.io.tmpdir"), "phone-" + System.nanoTime());

    static {
        // This runs before any emulator class, so all record stores of this run go below a fresh
        // folder.
        System.setProperty("user.home", home.getPath());
    }

    /** Starts the MIDlet on empty record stores and waits for its menu. */
    static void start() throws Exception {
        restart(true);
    }

    /** Ends the running MIDlet as the phone does and starts it again, on the same record stores or on none. */
    static void restart(boolean emptyStores) throws Exception {
        // Ends a MIDlet still running so that two never run at once.
        if (running()) {
            end();
        }
        if (emptyStores) {
            // Deleting the whole folder gives the next start empty record stores.
            delete(home);
        }
        // File record stores stay on disk, so restart(false) finds what the last run saved.
        Headless.main(new String[] {"--rms", "file", "ZeppelinAttack"});
        // Taken from the new MIDlet, so classes resolve to the copies it runs with.
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        waitFor("the menu", () -> num("ZeppelinCanvas", "state") == MENU);
    }

    /**
     * Ends the MIDlet as the phone does. Its frame and menu loops are stopped first, since in this
     * JVM nothing else stops them after the MIDlet's end.
     */
    static void end() throws Exception {
        // The states are set on the event thread so no frame sees them half changed.
        onEvents(() -> {
            set("ZeppelinCanvas", "state", 13);
            set("GameCanvas", "gameState", 1);
            return null;
        });
        MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).destroyApp(true);
        // With no loader, running() is false from here on.
        loader = null;
    }

    private static void delete(File file) {
        File[] files = file.listFiles();
        // listFiles gives null for a plain file or missing folder. Children go first, since
        // File.delete fails on a folder that is not empty.
        for (int i = 0; files != null && i < files.length; i++) {
            delete(files[i]);
        }
        file.delete();
    }

    static boolean running() {
        // After end the loader is null, so this is false even if the bridge still returns a
        // MIDlet.
        return loader != null && MIDletBridge.getCurrentMIDlet().getClass().getClassLoader() == loader;
    }

    static void waitFor(String what, Check check) throws Exception {
        // A check is polled every 10 ms for at most 10 s. An exception from the check ends the
        // wait at once.
        long end = System.currentTimeMillis() + 10000;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(10);
        }
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess();
    }

    /** Presses and releases keys one after the other, and waits until the MIDlet has handled them. */
    static void press(int... keys) throws Exception {
        for (int key : keys) {
            display().keyPressed(key);
            // Each key is released at once, so a frame loop reading held keys may miss it. Game
            // tests use hold.
            display().keyReleased(key);
        }
        // The empty job runs on the event thread after the key events queued before it.
        onEvents(() -> null);
    }

    /** Presses a menu key and waits until the menu has painted the result. */
    static void pressAndPaint(int key) throws Exception {
        press(key);
        ((Canvas) get("ZeppelinAttack", "game")).serviceRepaints();
    }

    /** Holds a key down over the game's frames until the check passes. */
    static void hold(int key, String what, Check check) throws Exception {
        display().keyPressed(key);
        try {
            waitFor(what, check);
        } finally {
            display().keyReleased(key);
        }
    }

    /** Runs a job on the MIDlet's event thread, between two of its frames. */
    static <T> T onEvents(Callable<T> job) throws Exception {
        FutureTask<T> task = new FutureTask<T>(job);
        display().getDisplay().callSerially(task);
        // An exception from the job comes back wrapped in an ExecutionException. A job not run
        // within 10 s fails the test.
        return task.get(10, TimeUnit.SECONDS);
    }

    /** Starts a new game from the menu, on its "new game" item, and returns the game canvas. */
    static Object newGame() throws Exception {
        press(FIRE);
        // The field is set before the canvas is shown, so both are waited for.
        waitFor("the game", () -> get("ZeppelinAttack", "gameCanvas") != null
                && display().getCurrent() == get("ZeppelinAttack", "gameCanvas"));
        return get("ZeppelinAttack", "gameCanvas");
    }

    /** Starts a new game and stops its frame loop, so a test can drive it one step at a time. */
    static Object stoppedGame() throws Exception {
        newGame();
        return onEvents(() -> {
            set("GameCanvas", "gameState", 1);
            return get("ZeppelinAttack", "gameCanvas");
        });
    }

    /**
     * Moves the game to a level whose towers are sure to have blocks. The first level's towers may
     * have none, and its "success!" is put away.
     */
    static void towers(Object game) throws Exception {
        onEvents(() -> {
            set(game, "messageVisible", false);
            set(game, "levelWon", false);
            set("ZeppelinAttack", "level", 2);
            return call(game, "initLevel");
        });
    }

    static void resume(Object game) throws Exception {
        onEvents(() -> {
            set("GameCanvas", "gameState", 0);
            return call(game, "waitForFrame", 0L, 0L);
        });
    }

    static Class<?> type(String name) {
        try {
            return loader.loadClass(name);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(Object owner, String name) throws Exception {
        // A class name is resolved through the emulator's loader. The test's own copy of a class
        // would be a different class with different statics.
        Class<?> c = owner instanceof String ? type((String) owner) : owner.getClass();
        // Only fields declared on that exact class are found, not inherited ones.
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** A field of an object, or a static one when owner is a class name. */
    static Object get(Object owner, String name) {
        try {
            return field(owner, name).get(owner instanceof String ? null : owner);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static int num(Object owner, String name) {
        // A field that does not hold an int fails here with a ClassCastException.
        return (Integer) get(owner, name);
    }

    static boolean flag(Object owner, String name) {
        return (Boolean) get(owner, name);
    }

    static Object set(Object owner, String name, Object value) throws Exception {
        field(owner, name).set(owner instanceof String ? null : owner, value);
        return null;
    }

    /** Calls a method by name, static when owner is a class name. */
    static Object call(Object owner, String name, Object... args) throws Exception {
        Class<?> c = owner instanceof String ? type((String) owner) : owner.getClass();
        for (Method m : c.getDeclaredMethods()) {
            // Methods are matched by name and argument count only, and the first declared match is
            // called. invoke unboxes the arguments into primitive parameters.
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(owner instanceof String ? null : owner, args);
            }
        }
        throw new AssertionError("no method " + name);
    }

    /** The records of one of the MIDlet's record stores. */
    static java.util.List<byte[]> records(String store) throws Exception {
        // Fails with RecordStoreNotFoundException if the store was never created.
        javax.microedition.rms.RecordStore rs = javax.microedition.rms.RecordStore.openRecordStore(store, false);
        java.util.List<byte[]> found = new java.util.ArrayList<byte[]>();
        // No filter and no order: the records come in any order.
        javax.microedition.rms.RecordEnumeration re = rs.enumerateRecords(null, null, false);
        while (re.hasNextElement()) {
            found.add(re.nextRecord());
        }
        rs.closeRecordStore();
        return found;
    }

    /** The sprites of one of the game's pools that are in use. */
    static java.util.List<Object> inUse(Object game, String pool, String kind) {
        java.util.List<Object> found = new java.util.ArrayList<Object>();
        for (Object sprite : (Object[]) get(game, pool)) {
            // A pool sprite is in use when its hit flag is set, and it is of the asked kind when
            // that flag is set too.
            if (flag(sprite, "hit") && flag(sprite, kind)) {
                found.add(sprite);
            }
        }
        return found;
    }
}
