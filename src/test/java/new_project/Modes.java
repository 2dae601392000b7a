package new_project;

/** Steps shared by the lesson and match tests (h7): main-menu items 6..8, lessons, match ends. */
final class Modes {

    private Modes() {
    }

    /** Moves the main-menu highlight up (6 lessons, 7 challenge, 8 versus) and opens the item. */
    static void openItem(int item) {
        if (GameCanvas.currentState != 28) {
            Host.toMainMenu();
        }
        for (int i = 0; i < 9 && GameCanvas.select != item; i++) {
            Host.key(-1);
        }
        Host.key(-5);
    }

    /** Presses a key until the game is in the given state; false on time-out. */
    static boolean pressUntil(int key, int state, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (GameCanvas.currentState != state && System.currentTimeMillis() < end) {
            Host.key(key);
            Host.waitState(state, 400);
        }
        return GameCanvas.currentState == state;
    }

    /** Holds a key down until the game is in the given state; false on time-out. */
    static boolean holdUntil(int key, int state, long millis) {
        Host.display().keyPressed(key);
        boolean reached = Host.waitState(state, millis);
        Host.display().keyReleased(key);
        return reached;
    }

    /** Lessons item, hero 2 (she sets the power with left/right), rule mode 0: the lesson menu. */
    static boolean toLessonMenu() {
        openItem(6);
        Host.waitState(36, 10000);
        for (int i = 0; i < 10 && GameCanvas.actorType != 2; i++) {
            Host.key(-3);
        }
        return pressUntil(-5, 37, 10000) && pressUntil(-5, 34, 10000);
    }

    /** Opens lesson 0 and closes its intro: the aim state 6 of the lesson. */
    static boolean toLessonAim() {
        return toLessonMenu() && pressUntil(-5, 43, 10000) && pressUntil(-5, 6, 10000);
    }

    /** From the aim state: fire, raise the power bar to at least power, fire; waits for the result talk. */
    static boolean shoot(int power) {
        if (!pressUntil(-5, 9, 10000)) {
            return false;
        }
        fireAt(power);
        return Host.waitState(13, 20000) && Host.waitState(43, 30000);
    }

    /**
     * In the power bar state: raises the bar with the right key (hero 2) or lets it run (the
     * others) until it is between power and power + 4000, then fires.
     */
    private static void fireAt(int power) {
        // A few frames without a key first: the bar's cap is set only on such a frame.
        Host.sleep(500);
        Host.display().keyPressed(-4);
        for (int i = 0; i < 1000 && (Peek.integer("powerGauge") < power || Peek.integer("powerGauge") > power + 4000); i++) {
            Host.sleep(5);
        }
        Host.display().keyReleased(-4);
        Host.key(-5);
    }

    /** Plays on with fire (lag shots, talks, placing the cue ball) until a player aims in state 6. */
    static boolean toMatchAim(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            int s = GameCanvas.currentState;
            if (s == 6 && ((int[]) Peek.get("stateStack"))[0] == 2) {
                return true;
            }
            if (s == 5 || s == 6 || s == 8 || s == 9 || s == 15 || s == 43) {
                Host.key(-5);
            } else {
                Host.sleep(100);
            }
        }
        return false;
    }

    /** Waits until the current state runs its step 1, so a menu or dialog keeps the next press. */
    static void settle() {
        for (int i = 0; i < 250 && Peek.integer("currentStep") != 1; i++) {
            Host.sleep(20);
        }
        Host.sleep(100);
    }

    /** The state and the stack, for a failure message. */
    static String where() {
        int[] stack = (int[]) Peek.get("stateStack");
        StringBuffer b = new StringBuffer("state ").append(GameCanvas.currentState).append(", stack");
        for (int i = 0; i <= Peek.integer("stackTop"); i++) {
            b.append(' ').append(stack[i]);
        }
        return b.toString();
    }

    /**
     * From the aim state, on a table laid after the break: the shooter snaps onto the first legal
     * ball with '1' and shoots. With its group down the 8 is that ball and goes in (the frame is
     * won); early, ball 1 of its group is left and knocks the 8 in (the frame is lost).
     */
    static void potTheEight(boolean early) {
        // The shooter's own aim: step 1 of state 6, no message waiting, the seat change shown.
        for (int i = 0; i < 600 && !(GameCanvas.currentState == 6 && Peek.integer("currentStep") == 1
                && Peek.integer("messagesQueued") == Peek.integer("messagesShown")
                && Peek.integer("activeSeat") == Peek.integer("activePlayer")); i++) {
            if (GameCanvas.currentState == 43) {
                Host.key(-5);
            }
            Host.sleep(50);
        }
        Table.pause();
        int p = Table.i("activePlayer");
        if (early) {
            Table.lay(0, 30, 30, 1, 20, 20, 8, 11, 11, 10, 50, 80);
        } else {
            Table.lay(0, 26, 26, 8, 16, 16, 10, 50, 80);
        }
        Table.set("breakDone", Boolean.TRUE);
        Table.groups(p);
        if (!early) {
            Table.masks()[p << 2] = Table.masks()[(p << 2) + 1] = 256;
        }
        Table.call("collectTargets");
        Table.resume();
        for (int i = 0; i < 5 && Peek.integer("targetSlot") < 0; i++) {
            Host.key('1');
        }
        Host.key(-5);
        Host.waitState(9, 5000);
        fireAt(8000);
    }
}
