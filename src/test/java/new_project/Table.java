package new_project;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Test-side access to the game's match code: private fields and methods by reflection, tables
 * laid out ball by ball, and shots run through the game's own shot, rule and AI code while the
 * game loop is paused.
 */
final class Table {

    static final int U = 16384;

    private Table() {
    }

    /** Starts the game and stops its loop at the music question, with the table built. */
    static void boot() {
        Host.start();
        if (!Host.waitState(29, 60000)) {
            throw new IllegalStateException("no start-up");
        }
        pause();
    }

    /** Stops the game loop and paint (both run only while GameMidlet.paused is false). */
    static void pause() {
        GameMidlet.paused = true;
        Host.sleep(300);
    }

    static void resume() {
        GameMidlet.paused = false;
    }

    static Object get(String name) {
        try {
            return field(name).get(null);
        } catch (Exception e) {
            throw new IllegalStateException(name, e);
        }
    }

    static int i(String name) {
        Object o = get(name);
        return o instanceof Boolean ? ((Boolean) o ? 1 : 0) : ((Number) o).intValue();
    }

    static boolean is(String name) {
        return ((Boolean) get(name)).booleanValue();
    }

    static void set(String name, Object v) {
        try {
            Field f = field(name);
            Class<?> t = f.getType();
            if (v instanceof Integer && t == byte.class) {
                v = Byte.valueOf(((Integer) v).byteValue());
            } else if (v instanceof Integer && t == boolean.class) {
                v = Boolean.valueOf(((Integer) v) != 0);
            }
            f.set(null, v);
        } catch (Exception e) {
            throw new IllegalStateException(name, e);
        }
    }

    static Object call(String name, Object... args) {
        try {
            for (Method m : GameCanvas.class.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(null, args);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(name, e);
        }
        throw new IllegalStateException("no method " + name);
    }

    private static Field field(String name) throws NoSuchFieldException {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Ball ball(int n) {
        return GameCanvas.balls[n];
    }

    static int[] masks() {
        return (int[]) get("ballMasks");
    }

    /** A match of the given rule mode after the break, player 0 to shoot, queue emptied. */
    static void match(int mode) {
        set("ruleMode", Integer.valueOf(mode));
        set("activePlayer", Integer.valueOf(0));
        set("cueBallPlaced", Boolean.FALSE);
        call("startRound");
        set("messagesShown", get("messagesQueued"));
        set("breakDone", Boolean.TRUE);
        set("canShoot", Boolean.TRUE);
        set("visitsLeft", Integer.valueOf(1));
    }

    /** Only the listed balls on the table: number, x, y (table units, y down the table). */
    static void lay(int... spec) {
        for (int n = 0; n < 16; n++) {
            ball(n).potted = true;
            ball(n).finished = true;
        }
        for (int k = 0; k < spec.length; k += 3) {
            Ball b = ball(spec[k]);
            b.potted = false;
            b.finished = false;
            b.target = null;
            b.speed = 0;
            b.spin[0] = b.spin[1] = 0;
            b.sprite.setAnimation(2); // resting, as a ball put back on the table is, not in the pocket animation
            b.setPosition(spec[k + 1] * U, -spec[k + 2] * U);
            b.update();
        }
        Ball.syncMirrors();
    }

    /** Player p gets balls 1-7, the other 9-15. */
    static void groups(int p) {
        call("assignGroups", Integer.valueOf(p), Integer.valueOf(1 - p));
    }

    /** 9-ball: ball n is the one to hit first. */
    static void lowest(int n) {
        set("activeBall", Integer.valueOf(n));
        masks()[1] = masks()[5] = 1 << n;
        set("tableOpen", Boolean.FALSE);
    }

    /** Aims the cue ball at table point (x, y) and plays the shot with the given power. */
    static void shoot(int x, int y, int power) {
        int[] aim = (int[]) get("aimVec");
        aim[0] = x * U - ball(0).x;
        aim[1] = -y * U - ball(0).y;
        set("shotPower", Integer.valueOf(power));
        play();
    }

    /** The shot as states 13 and 14 run it: launch, roll until all stop, judge, apply. */
    static void play() {
        set("messagesShown", get("messagesQueued"));
        Ball.syncMirrors();
        set("pairCount", Integer.valueOf(0));
        set("flagBits", Integer.valueOf(0));
        call("applyShot", ball(0), Boolean.FALSE);
        set("cueBallInHand", Boolean.FALSE);
        roll();
        call("processCollisions");
        call("updateGame");
    }

    /** Ball.simulate in frames of 66 until nothing moves. */
    static void roll() {
        for (int n = 0; n < 3000; n++) {
            Ball.movingMask = 0;
            Ball.simulate(66);
            if (Ball.movingMask == 0) {
                return;
            }
        }
        throw new IllegalStateException("balls never stop");
    }

    /** The computer's search for the active player, as state 19 runs it. */
    static void think() {
        set("aiState", Integer.valueOf(0));
        call("tickAiTurn", Integer.valueOf(0), Integer.valueOf(0));
        for (int n = 0; i("aiState") != -1; n++) {
            if (n > 1000) {
                throw new IllegalStateException("search never ends");
            }
            call("tickAiTurn", Integer.valueOf(i("aiState")), Integer.valueOf(1));
        }
    }

    /** Message ids queued since the shot began. */
    static List<Integer> messages() {
        List<Integer> l = new ArrayList<Integer>();
        int[] t = (int[]) get("messageIds");
        for (int k = i("messagesShown"); k < i("messagesQueued"); k++) {
            l.add(Integer.valueOf(t[k % 3]));
        }
        return l;
    }

    /** The opponent gets the cue ball in hand (what the dispatcher reads). */
    static boolean ballInHand() {
        return is("cueBallInHand") && !is("cueBallPlaced");
    }
}
