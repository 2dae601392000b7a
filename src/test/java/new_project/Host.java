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

    /**
     * Presses one key and holds it until the host has handed it to the game and a frame has taken
     * it, then releases it and leaves the game a frame to act on it.
     */
    static void key(int code) {
        DisplayAccess display = display();
        display.keyPressed(code);
        long end = System.currentTimeMillis() + 5000;
        while (GameCanvas.keyBuffer[3] != (byte) code && System.currentTimeMillis() < end) {
            sleep(5);
        }
        while (GameCanvas.keyBuffer[2] != 0 && System.currentTimeMillis() < end) {
            sleep(5);
        }
        sleep(60);
        display.keyReleased(code);
        sleep(120);
    }

    /**
     * Waits until the game's state machine is in the given state and past its entry step, so that
     * a key sent next is read by the state's own logic; false on time-out.
     */
    static boolean waitState(int state, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (inState(state)) {
                return true;
            }
            sleep(20);
        }
        return inState(state);
    }

    private static boolean inState(int state) {
        return GameCanvas.currentState == state && Peek.integer("currentStep") > 0;
    }

    /** From start-up through the music question (music on) and the title to the main menu. */
    static void toMainMenu() {
        start();
        waitState(29, 30000);
        key(-6);
        waitState(54, 10000);
        key(53);
        waitState(28, 10000);
    }

    /** Moves the main menu's highlight to an item and opens it. */
    static void openMenuItem(int item) {
        for (int i = 0; i < 6 && GameCanvas.select != item; i++) {
            key(-2);
        }
        key(-5);
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
