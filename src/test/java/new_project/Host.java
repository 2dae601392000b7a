package new_project;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game the way the phone does, in MicroEmulator's headless host, and sends it keys
 * through the host's display. The MIDlet is loaded by the system class loader so that a test
 * sees the same GameCanvas as the running game.
 */
final class Host {

    private static boolean started;

    private Host() {
    }

    static synchronized void start() {
        if (!started) {
            started = true;
            Headless.main(new String[] {"--appclassloader", "system", "new_project.GameMidlet"});
        }
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(GameMidlet.instance).getDisplayAccess();
    }

    /** Presses and releases one key, leaving the game a few frames to read it. */
    static void key(int code) {
        display().keyPressed(code);
        sleep(120);
        display().keyReleased(code);
        sleep(120);
    }

    /** Waits until the game's state machine is in the given state; false on time-out. */
    static boolean waitState(int state, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (GameCanvas.ballIndex == state) {
                return true;
            }
            sleep(20);
        }
        return GameCanvas.ballIndex == state;
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
