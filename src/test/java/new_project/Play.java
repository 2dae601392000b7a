package new_project;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

/** Plays the game through Host the way a player does; reflection only to read or set up state. */
final class Play {

    private Play() {
    }

    /** Holds a key until the game loop has taken it, then releases it. */
    static void tap(int code) {
        Host.display().keyPressed(code);
        long end = System.currentTimeMillis() + 5000;
        while (GameCanvas.keyBuffer[3] != (byte) code && System.currentTimeMillis() < end) {
            Host.sleep(5);
        }
        while (GameCanvas.keyBuffer[2] != 0 && System.currentTimeMillis() < end) {
            Host.sleep(5);
        }
        Host.sleep(150);
        if (org.microemu.MIDletBridge.getMIDletContext(GameMidlet.instance) == null) {
            return; // the key quit the game
        }
        Host.display().keyReleased(code);
        while (GameCanvas.keyBuffer[3] != 0 && System.currentTimeMillis() < end) {
            Host.sleep(5);
        }
        Host.sleep(60);
    }

    static void reach(int state) {
        assertTrue("state " + state + ", now " + GameCanvas.currentState, Host.waitState(state, 60000));
    }

    /** Starts the game and answers the music question and the title: the main menu. */
    static void toMainMenu() {
        Host.start();
        reach(29);
        tap(-5);
        reach(54);
        tap(-5);
        reach(28);
        Host.sleep(300);
    }

    /** In the main menu: down to the item, then fire. */
    static void mainMenu(int item) {
        for (int i = 0; i < 6 && GameCanvas.select != item; i++) {
            tap(-2);
        }
        assertTrue(GameCanvas.select == item);
        tap(-5);
    }

    /** Dismisses messages and presses the left soft key in a play state until the in-game menu (31) is up. */
    static int toInGameMenu() {
        long end = System.currentTimeMillis() + 60000;
        int from = -1;
        while (GameCanvas.currentState != 31 && System.currentTimeMillis() < end) {
            int s = GameCanvas.currentState;
            if (s == 43 || s == 16) {
                tap(-5);
            } else if (s >= 5 && s <= 11 || s == 13 || s == 19) {
                from = s;
                tap(-6);
            } else {
                Host.sleep(20);
            }
        }
        reach(31);
        Host.sleep(200);
        return from;
    }

    /** The story's completion reward as handleNewRole enters it: 26, its text page 27, then the tutorial 100. */
    static void throughCompletionReward() {
        call("unwindToState", 26);
        reach(26);
        Host.sleep(300);
        tap(-5);
        reach(27);
        Host.sleep(300);
        tap(-5);
        reach(100);
    }

    /** Calls one of the game's own static methods taking ints. */
    static void call(String name, int... args) {
        try {
            Class<?>[] types = new Class<?>[args.length];
            Object[] values = new Object[args.length];
            for (int i = 0; i < args.length; i++) {
                types[i] = int.class;
                values[i] = Integer.valueOf(args[i]);
            }
            Method m = GameCanvas.class.getDeclaredMethod(name, types);
            m.setAccessible(true);
            m.invoke(null, values);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
