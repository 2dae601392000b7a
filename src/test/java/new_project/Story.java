package new_project;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Test helper for the story tests. It reaches the game through the running MIDlet's class loader,
 * so it works both under Host (system loader) and under a fresh MIDlet class loader per start
 * (start(true) / restart(), a real restart with new static state and the same record stores).
 */
final class Story {

    private Story() {
    }

    /** Starts the game: under Host, or (fresh) in MicroEmulator's own MIDlet class loader. */
    static void start(boolean fresh) {
        if (fresh) {
            Headless.main(new String[] {"new_project.GameMidlet"});
        } else {
            Host.start();
        }
        waitState(29, 60000);
    }

    /** Starts the MIDlet again in the same emulator, after the game ended itself. */
    static void restart() throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (MIDletBridge.getCurrentMIDlet().getClass().getName().startsWith("new_project")
                && System.currentTimeMillis() < end) {
            Host.sleep(50);
        }
        Field f = Common.class.getDeclaredField("instance");
        f.setAccessible(true);
        ((Common) f.get(null)).initMIDlet(true);
        waitState(29, 60000);
    }

    static Class<?> cls(String name) {
        try {
            return MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass("new_project." + name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(name, e);
        }
    }

    private static Field field(String name) throws NoSuchFieldException {
        String c = "GameCanvas";
        int dot = name.indexOf('.');
        if (dot > 0) {
            c = name.substring(0, dot);
            name = name.substring(dot + 1);
        }
        Field f = cls(c).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** A static field by name, "field" of GameCanvas or "Class.field". */
    static Object get(String name) {
        try {
            return field(name).get(null);
        } catch (Exception e) {
            throw new IllegalStateException(name, e);
        }
    }

    static void set(String name, Object v) {
        try {
            field(name).set(null, v);
        } catch (Exception e) {
            throw new IllegalStateException(name, e);
        }
    }

    static int gi(String name) {
        Object v = get(name);
        return v instanceof Boolean ? (((Boolean) v) ? 1 : 0) : ((Number) v).intValue();
    }

    /** Element i of a static int/byte array. */
    static int at(String name, int i) {
        return ((Number) Array.get(get(name), i)).intValue();
    }

    static int state() {
        return gi("currentState");
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess();
    }

    /**
     * Presses and releases a key, holding it until the press has arrived (slot 3 of keyBuffer, the
     * held key) and a frame has taken it (slot 2, cleared by the frame's copy).
     */
    static void key(int code) {
        byte[] kb = (byte[]) get("keyBuffer");
        display().keyPressed(code);
        for (int i = 0; i < 300 && kb[3] != (byte) code; i++) {
            Host.sleep(10);
        }
        for (int i = 0; i < 500 && kb[2] != 0; i++) {
            Host.sleep(10);
        }
        Host.sleep(100);
        display().keyReleased(code);
        Host.sleep(60);
    }

    static boolean waitState(int s, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            try {
                if (state() == s && gi("currentStep") > 0) {
                    return true;
                }
            } catch (RuntimeException notYet) {
                // the MIDlet is not up yet
            }
            Host.sleep(30);
        }
        return false;
    }

    /** Presses a key once and waits until the game leaves the given state. */
    static boolean press(int code, int from) {
        key(code);
        for (int i = 0; i < 1000 && state() == from; i++) {
            Host.sleep(20);
        }
        return state() != from;
    }

    /** Presses a key once and waits for the given state. */
    static boolean go(int code, int to) {
        key(code);
        if (!waitState(to, 20000)) {
            throw new AssertionError("key " + code + " did not lead to " + to + " but to " + state() + "/" + gi("currentStep"));
        }
        return true;
    }

    /** From the music question through the title to the main menu. */
    static void toMenu() {
        go(-7, 54);
        press(53, 54);
        if (!waitState(28, 20000)) {
            throw new AssertionError("no main menu, state " + state());
        }
    }

    /** Main-menu item: moves the cursor down to it, then confirms. */
    static void menuItem(int item) {
        for (int n = 0; n < 20 && gi("select") != item; n++) {
            key(-2);
        }
        press(-5, 28);
    }

    /** Replaces the state on top of the stack, as the game's setState does. */
    static void setState(int s) {
        Array.setInt(get("stateStack"), gi("stackTop"), s);
        set("pendingState", s);
        set("pendingStep", 0);
    }

    /** Ends the story match at the bet screen in state 3: won when seat 0 ends on ball 2. */
    static void endMatch(boolean won) {
        if (!waitState(16, 30000)) {
            throw new AssertionError("no bet screen, state " + state());
        }
        set("playPhase", (byte) 2);
        set("activePlayer", 0);
        set("frameOutcome", (byte) (won ? 2 : 3));
        setState(3);
    }

    /** Walks the map to point p (forward is up, back is down); returns the point reached. */
    static int walk(int p) {
        for (int n = 0, tries = 0; n < 30 && tries < 3 && gi("Camera.mapPosition") != p; n++) {
            int w = gi("Camera.mapPosition");
            key(w < p ? -1 : -2);
            Host.sleep(100);
            tries = gi("Camera.mapPosition") == w ? tries + 1 : 0;
        }
        return gi("Camera.mapPosition");
    }

    /** Closes message boxes (state 43) until the game is in state s. */
    static boolean through43(int s, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (state() == s && gi("currentStep") > 0) {
                Host.sleep(200);
                if (state() == s) {
                    return true;
                }
            }
            if (state() == 43) {
                key(-5);
            }
            Host.sleep(50);
        }
        throw new AssertionError("no state " + s + " but " + state() + "/" + gi("currentStep"));
    }
}
