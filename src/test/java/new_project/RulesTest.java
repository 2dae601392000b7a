/*
 * Checks fouls, turn passing, group assignment, the 8-ball and 9-ball wins, the three-foul loss
 * and the computer's choice of ball. Each case runs in the same order: match resets the round, lay
 * puts only the named balls down, groups or lowest sets what must be hit, then shoot or
 * computerShoots plays the shot and the assertions read the game's static fields. All tests share
 * one game booted once, with its loop paused.
 */
package new_project;

import static new_project.Table.ball;
import static new_project.Table.groups;
import static new_project.Table.i;
import static new_project.Table.lay;
import static new_project.Table.masks;
import static new_project.Table.match;
import static new_project.Table.messages;
import static new_project.Table.shoot;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rule machine (processCollisions, stepRules, updateGame) and the computer's shot search,
 * on tables laid out ball by ball while the game loop is paused. Player 0 shoots unless said.
 * A shot ends a frame through frameOutcome: 2 = the player to move now wins, 3 = loses.
 */
public class RulesTest {

    @BeforeClass
    public static void start() {
        Table.boot();
    }

    /**
     * Checks after a shot that potted none of the shooter's balls: player 1 must be to move, and
     * ball in hand and message 31 must both appear when foul is true and both be absent when it is
     * false.
     */
    private static void turnPassedWithFoul(boolean foul) {
        assertEquals("turn passes", 1, i("activePlayer"));
        assertEquals("ball in hand", foul, Table.ballInHand());
        assertEquals("foul message", foul, messages().contains(Integer.valueOf(31)));
    }

    @Test
    public void foulsPassTheTurnWithTheCueBallInHand() {
        match(0);
        lay(0, 20, 20, 1, 40, 60, 10, 50, 80);
        groups(0);
        shoot(8, 8, 8000);
        assertTrue("cue ball potted", ball(0).potted);
        assertEquals(1, i("activePlayer"));
        assertTrue("scratch: ball in hand", Table.ballInHand());

        match(0);
        // Ball 10 lies on the line from the cue ball at (26,26) to the aim at (16,16), so player
        // 0, given 1-7, first touches an opponent's ball.
        lay(0, 26, 26, 10, 16, 16, 1, 40, 60, 3, 50, 80);
        groups(0);
        shoot(16, 16, 8000);
        turnPassedWithFoul(true); // the other group's ball first

        match(0);
        // The shot runs along y = 90, where no object ball lies, so it touches nothing.
        lay(0, 36, 90, 3, 50, 60, 10, 40, 60, 1, 20, 20);
        groups(0);
        shoot(20, 90, 4000);
        turnPassedWithFoul(true); // no ball touched
    }

    @Test
    public void aMissPassesTheTurnAPotKeepsIt() {
        match(0);
        lay(0, 36, 90, 3, 36, 60, 1, 40, 60, 10, 50, 80, 11, 20, 100);
        groups(0);
        shoot(36, 60, 6000);
        turnPassedWithFoul(false);

        match(0);
        lay(0, 26, 26, 3, 16, 16, 1, 40, 60, 10, 50, 80);
        groups(0);
        shoot(16, 16, 8000);
        assertTrue(ball(3).potted);
        assertEquals("own ball potted: shoot again", 0, i("activePlayer"));
        assertFalse(Table.ballInHand());
    }

    @Test
    public void onAnOpenTableTheFirstPotGivesTheShooterThatGroup() {
        match(0);
        lay(0, 26, 26, 3, 16, 16, 1, 40, 60, 10, 50, 80);
        shoot(16, 16, 8000);
        assertEquals(0, i("activePlayer"));
        // 254 sets bits 1 to 7 (2 + 4 + ... + 128) and 65024 sets bits 9 to 15 (65536 − 512), so
        // the first pot, the 3, gives the shooter the low group.
        assertEquals("shooter: 1-7", 254, masks()[0]);
        assertEquals("opponent: 9-15", 65024, masks()[4]);
        Table.call("resetShotState"); // next turn start
        assertEquals("group message", Arrays.asList(Integer.valueOf(48)), messages());
    }

    @Test
    public void theEightBallWinsOnlyAfterTheGroup() {
        match(0);
        lay(0, 26, 26, 8, 16, 16, 1, 40, 60, 10, 50, 80);
        groups(0);
        shoot(16, 16, 8000);
        assertTrue(ball(8).potted);
        // frameOutcome is read for the player now to move; activePlayer stays 0, so 3 is the
        // shooter's loss.
        assertEquals("8 too early: the shooter loses", 3, i("frameOutcome"));
        assertEquals(0, i("activePlayer"));

        match(0);
        lay(0, 26, 26, 8, 16, 16, 10, 50, 80);
        groups(0);
        // 256 is 1 << 8, so only the 8 is left to play and the same pot now wins.
        masks()[0] = masks()[1] = 256; // 1-7 cleared: the 8 is next
        shoot(16, 16, 8000);
        assertEquals("8 after the group: the shooter wins", 2, i("frameOutcome"));
        assertEquals(0, i("activePlayer"));
    }

    @Test
    public void nineBallLowestFirstThenTheNineWins() {
        match(2);
        lay(0, 26, 26, 3, 16, 16, 2, 40, 60, 9, 50, 80);
        // Sets activeBall 2 and masks 1 and 5 to 1 << 2 = 4, so the 3, first on the aim line, is a
        // wrong first touch.
        Table.lowest(2);
        shoot(16, 16, 8000);
        turnPassedWithFoul(true); // 3 before 2

        match(2);
        lay(0, 26, 26, 2, 16, 16, 3, 40, 60, 9, 50, 80);
        Table.lowest(2);
        shoot(16, 16, 8000);
        assertEquals("2 potted: shoot again", 0, i("activePlayer"));
        assertEquals("3 is next", 3, i("activeBall"));
        assertEquals(1 << 3, masks()[1]);

        match(2);
        // The cue ball, the 2 and the 9 lie on one diagonal, so the legal hit on the 2 drives it
        // into the 9.
        lay(0, 30, 30, 2, 23, 23, 9, 16, 16, 3, 50, 80);
        Table.lowest(2);
        shoot(23, 23, 10000);
        assertTrue("9 potted off the 2", ball(9).potted);
        assertEquals("the shooter wins", 2, i("frameOutcome"));
        assertEquals(0, i("activePlayer"));
    }

    @Test
    public void threeFoulsInARowLoseAtNineBall() {
        match(2);
        lay(0, 36, 90, 2, 50, 20, 3, 40, 60, 9, 50, 80);
        Table.lowest(2);
        // Each pass gives the shot back to player 0 and puts the cue ball at (36,90) again, with y
        // negated as lay does, so the same player fouls three times running.
        for (int k = 1; k <= 3; k++) {
            Table.set("activePlayer", Integer.valueOf(0));
            ball(0).setPosition(36 * Table.U, -90 * Table.U);
            shoot(20, 90, 1000);
            assertEquals("foul " + k, k, ((int[]) Table.get("foulStreak"))[0]);
        }
        assertEquals(Arrays.asList(Integer.valueOf(32), Integer.valueOf(38)), messages());
        assertEquals("the other player wins", 2, i("frameOutcome"));
        assertEquals(1, i("activePlayer"));
    }

    /** The computer (player 1, the steadiest opponent) plans and plays its shot. */
    private static void computerShoots() {
        // The search plays for activePlayer; play then launches whatever aimVec and shotPower the
        // search left.
        Table.set("activePlayer", Integer.valueOf(1));
        ((int[]) Table.get("owners"))[1] = 0;
        ((int[]) Table.get("playerCharacters"))[1] = 8;
        Table.think();
        Table.play();
    }

    @Test
    public void theComputerPotsItsOwnBall() {
        match(0);
        lay(0, 30, 30, 10, 20, 20, 1, 40, 60, 3, 50, 80, 11, 40, 100);
        groups(0);
        computerShoots();
        assertTrue("10 potted", ball(10).potted);
        assertFalse(ball(0).potted);
        assertEquals("shoots again", 1, i("activePlayer"));
    }

    @Test
    public void theComputerPlaysItsGroupNotTheEasierBall() {
        match(0);
        // The 3 is the easy pot but belongs to player 0; the computer's only group ball here is
        // the 12.
        lay(0, 26, 26, 3, 16, 16, 12, 50, 60, 1, 40, 100);
        groups(0);
        computerShoots();
        assertFalse("the 3 is not its ball", ball(3).potted);
        assertFalse("no foul", Table.ballInHand());
    }
}
