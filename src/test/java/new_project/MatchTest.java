package new_project;

import static new_project.Table.U;
import static new_project.Table.ball;
import static new_project.Table.i;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.function.Consumer;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One match against the computer, played with keys in the running game: the lag, aim, target,
 * spin, power and shot, the computer's turns, ball in hand both ways and the end of the frame.
 * The tests run in order on the same match.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MatchTest {

    interface Until {
        boolean done();
    }

    private static boolean computerLagged;

    /** From test f on, the computer's strokes go out with no power (a foul), so it cannot end the frame. */
    private static boolean tame;

    /** Title, main menu, then the game's own exhibition entry: startGameFlow and the VS screen. */
    @BeforeClass
    public static void start() {
        Host.start();
        until("the music question", 60000, () -> GameCanvas.currentState == 29 && i("currentStep") == 1);
        press(-6);
        until("the title", 20000, () -> GameCanvas.currentState == 54 && i("currentStep") == 1);
        press(-5);
        until("the main menu", 20000, () -> GameCanvas.currentState == 28 && i("currentStep") == 1);
        Host.sleep(1000);
        Table.pause();
        Table.call("startGameFlow", Integer.valueOf(-1), Integer.valueOf(-1));
        GameCanvas.unwindToState(38);
        Table.resume();
    }

    /** Presses a key and keeps it down until a frame has taken it (a slow frame would miss it). */
    private static void press(int key) {
        Host.display().keyPressed(key);
        byte[] kb = (byte[]) Table.get("keyBuffer");
        for (int n = 0; n < 400 && kb[3] != (byte) key; n++) {
            Host.sleep(5); // the host delivers the key on its own thread
        }
        for (int n = 0; n < 200 && kb[2] == (byte) key; n++) {
            Host.sleep(10);
        }
        Host.sleep(120); // let that frame read it before the release clears the slots
        Host.display().keyReleased(key);
        Host.sleep(60);
    }

    private static void hold(int key, long ms) {
        Host.display().keyPressed(key);
        Host.sleep(ms);
        Host.display().keyReleased(key);
        Host.sleep(150);
    }

    /** Power bar: fire once the running bar reaches the given power. */
    private static void fireAt(int power) {
        long end = System.currentTimeMillis() + 20000;
        while (i("powerGauge") < power || i("powerGauge") > power + 5000) {
            assertTrue("power bar stuck at " + i("powerGauge"), System.currentTimeMillis() < end);
            Host.sleep(5);
        }
        press(-5);
    }

    /**
     * Lets the match run until done, reading every message and taking the player's turns with
     * no power (a foul that hands the computer the cue ball, so no frame ends by accident).
     */
    private static void until(String what, long ms, Until u) {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            int s = GameCanvas.currentState;
            int step = i("currentStep");
            boolean r = ready();
            if (u.done()) {
                return;
            }
            assertTrue("waiting for " + what + " in state " + s, System.currentTimeMillis() < end);
            if (s == 19 && i("playPhase") == 1) {
                computerLagged = true;
            }
            if (tame && s == 11 && i("activePlayer") == 1 && i("shotPower") > 0) {
                Table.pause();
                Table.set("shotPower", Integer.valueOf(0));
                Table.resume();
            }
            if (s == 5 && r && Ball.overlapsAny(ball(0))) {
                hold(-1, 200);
            } else if ((s == 43 || s == 8 || s == 9) && step == 1 || (s == 6 || s == 5) && r) {
                press(-5);
            } else {
                Host.sleep(20);
            }
        }
    }

    private static boolean playerAims() {
        return GameCanvas.currentState == 6 && i("activePlayer") == 0 && ready();
    }

    /** Step 1 of the state with no message waiting (one would open state 43 first). */
    private static boolean ready() {
        return i("currentStep") == 1 && i("messagesQueued") == i("messagesShown");
    }

    /** What a Camera routine draws on a blank screen, as RGB pixels. */
    private static int[] draw(Consumer<Graphics> paint) {
        Image im = Image.createImage(240, 320);
        paint.accept(im.getGraphics());
        int[] px = new int[240 * 320];
        im.getRGB(px, 0, 240, 0, 0, 240, 320);
        return px;
    }

    /** Share of the points r0..r1 pixels out from the cue ball along (dx, dy) with colour c within w pixels. */
    private static double along(int[] px, int c, double dx, double dy, int r0, int r1, int w) {
        int x0 = Camera.toScreenXWide((ball(0).x >> 14) + GameCanvas.tableOffsetX);
        int y0 = Camera.toScreenYWide(-(ball(0).y >> 14));
        double d = Math.hypot(dx, dy);
        int in = 0, hit = 0;
        for (int r = r0; r <= r1; r++) {
            int x = (int) Math.round(x0 + r * dx / d), y = (int) Math.round(y0 + r * dy / d);
            if (x > 58 && x < 239 && y > 0 && y < 319) {
                in++;
                for (int k = 0; k < (2 * w + 1) * (2 * w + 1); k++) {
                    int qx = x + k % (2 * w + 1) - w, qy = y + k / (2 * w + 1) - w;
                    if (qy >= 0 && qy < 320 && qx < 240 && (px[qy * 240 + qx] & 0xFFFFFF) == c) {
                        hit++;
                        break;
                    }
                }
            }
        }
        return in < 4 ? 1 : hit / (double) in;
    }

    private static double pullBackLimit() {
        int[] a = (int[]) Table.get("aimVec");
        return Math.toDegrees(Math.atan2(a[1], a[0]));
    }

    @Test
    public void a_theLagDecidesWhoBreaks() {
        until("the player's lag", 30000, () -> GameCanvas.currentState == 8 && ready());
        assertEquals("lag", 1, i("playPhase"));
        for (int n = 1; n < 16; n++) {
            assertTrue("only the cue ball", ball(n).potted);
        }
        press(-5);
        assertTrue(Host.waitState(9, 5000));
        fireAt(10000);
        until("the match", 90000, () -> i("playPhase") == 2 && (GameCanvas.currentState == 6 || GameCanvas.currentState == 19));
        assertTrue("the computer shot its lag ball too", computerLagged);
    }

    @Test
    public void b_heldArrowsTurnTheAimFasterAndOneJumpsToALegalBall() {
        until("the player's turn", 120000, MatchTest::playerAims);
        double before = pullBackLimit();
        hold(-4, 600);
        double turned = before - pullBackLimit();
        turned = (turned + 360) % 360;
        assertTrue("turned right with speed-up: " + turned, turned > 12 && turned < 180);
        press('1');
        int[] a = (int[]) Table.get("aimVec");
        int mask = Table.masks()[1];
        boolean onTarget = false;
        for (int n = 1; n < 16; n++) {
            Ball b = ball(n);
            long dx = b.x - ball(0).x, dy = b.y - ball(0).y;
            if (!b.potted && (mask & 1 << n) != 0 && Math.abs(dx * a[1] - dy * a[0]) < 50L * Math.abs(dx * a[0] + dy * a[1]) / 1000
                    && dx * a[0] + dy * a[1] > 0) {
                onTarget = true;
            }
        }
        assertTrue("aims at a legal ball", onTarget);
        assertTrue("aim line", along(draw(Camera::drawAimLine), 0xFFFFFF, a[0], -a[1], 1, 12, 1) > 0.3);
        GameCanvas.cueStick.update(); // as paint does before the overlay: the stick's place for this aim
        // the stick's tip is placed in whole table units (about 2.5 pixels), apart from the cue ball's
        assertTrue("cue stick", along(draw(Camera::drawOverlay), 0xE8C888, -a[0], a[1], 24, 44, 3) > 0.6);
    }

    @Test
    public void c_zeroOpensTheTipPointAndArrowsMoveIt() {
        press('0');
        assertTrue(Host.waitState(7, 5000));
        hold(-1, 300);
        int[] tip = (int[]) Table.get("spinPoint");
        assertTrue("up moves the tip up: " + tip[1], tip[1] < 0 && tip[0] == 0);
        int[] px = draw(Camera::drawSpinSelector);
        int y = 0, n = 0;
        for (int k = 0; k < px.length; k++) {
            if ((px[k] & 0xFFFFFF) == 0xD01010) {
                y += k / 240;
                n++;
            }
        }
        assertTrue("the tip is drawn above the centre", n > 0 && y / n < 215);
        press(-5);
        assertTrue("fire goes on to power", Host.waitState(9, 5000));
        assertTrue("tip kept", tip[1] < 0);
    }

    @Test
    public void d_thePowerBarRunsAndFireShoots() {
        int[] at = new int[32];
        for (int n = 0; n < 16; n++) {
            at[2 * n] = ball(n).x;
            at[2 * n + 1] = ball(n).y;
        }
        fireAt(7000);
        assertTrue("cue strike", Host.waitState(11, 10000));
        int power = i("shotPower");
        assertTrue("power from the bar: " + power, power >= 7000);
        until("the balls to stop", 30000, () -> GameCanvas.currentState == 14);
        int moved = 0;
        for (int n = 0; n < 16; n++) {
            if (ball(n).x != at[2 * n] || ball(n).y != at[2 * n + 1]) {
                moved++;
            }
        }
        assertTrue("balls rolled: " + moved, moved >= 2);
    }

    @Test
    public void e_theComputerTakesItsTurn() {
        until("the computer's turn", 120000, () -> i("activePlayer") == 1 && (GameCanvas.currentState == 19 || GameCanvas.currentState == 18));
        int cue = ball(0).y;
        until("the computer's shot", 30000, () -> GameCanvas.currentState == 13 && i("activePlayer") == 1);
        assertEquals("its search finished", -1, i("aiState"));
        assertTrue("with power", i("shotPower") > 0);
        until("the shot's end", 30000, () -> GameCanvas.currentState == 14);
        assertTrue("the cue ball moved", ball(0).y != cue || ball(0).potted);
    }

    @Test
    public void f_afterTheComputersFoulThePlayerPlacesTheCueBall() {
        tame = true;
        until("the player's ball in hand", 120000, () -> GameCanvas.currentState == 5 && ready());
        int x = ball(0).x;
        hold(-4, 400);
        assertTrue("right moves it", ball(0).x > x);
        while (Ball.overlapsAny(ball(0))) {
            hold(-1, 200);
        }
        int px = ball(0).x, py = ball(0).y;
        press(-5);
        until("aiming from there", 20000, MatchTest::playerAims);
        assertTrue("left where placed", ball(0).x == px && ball(0).y == py);
    }

    @Test
    public void g_afterThePlayersFoulTheComputerPlacesTheCueBall() {
        Table.pause();
        int[] a = (int[]) Table.get("aimVec");
        a[0] = 0;
        a[1] = -U; // down the table, away from the balls
        Table.resume();
        press(-5);
        until("the power bar", 5000, () -> GameCanvas.currentState == 9 && ready());
        press(-5); // hardly any power: the cue ball touches nothing
        until("the computer's ball in hand", 30000, () -> GameCanvas.currentState == 18);
        assertEquals(1, i("activePlayer"));
        until("its stroke", 30000, () -> GameCanvas.currentState == 10);
        assertTrue("placed clear of the balls", !Ball.overlapsAny(ball(0)));
    }

    @Test
    public void h_pottingTheEightLastWinsTheFrame() {
        until("the player's turn", 60000, MatchTest::playerAims);
        Table.pause();
        Table.lay(0, 26, 26, 8, 16, 16, 10, 50, 80);
        Table.groups(0);
        Table.masks()[0] = Table.masks()[1] = 256;
        Table.call("collectTargets");
        Table.resume();
        press('1');
        int[] a = (int[]) Table.get("aimVec");
        assertTrue("aims at the 8", a[0] < 0 && Math.abs(a[0] + a[1]) < U / 100);
        press(-5);
        until("the power bar", 10000, () -> GameCanvas.currentState == 9 && i("currentStep") == 1);
        fireAt(8000);
        until("the end of the frame", 60000, () -> GameCanvas.currentState == 4 || GameCanvas.currentState == 23);
        assertEquals("won", 4, GameCanvas.currentState);
        assertEquals(0, i("resultCode"));
    }
}
