/*
 * Tests Ball.simulate on tables laid through Table while the game loop is paused. Each case resets
 * with match(0), lays the balls in table units, sets the aim and power, fires and steps the
 * simulation. The y values are stored negated and scaled by U, as the check -y / U shows.
 */
package new_project;

import static new_project.Table.U;
import static new_project.Table.ball;
import static new_project.Table.lay;
import static new_project.Table.match;
import static new_project.Table.shoot;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Ball.simulate: ball against ball, against a cushion, into a pocket (game loop paused). */
public class PhysicsTest {

    @BeforeClass
    public static void start() {
        Table.boot();
    }

    @Test
    public void aStraightHitStopsTheCueBallAndDrivesTheObjectBallOn() {
        match(0);
        // The cue ball is at (36, 90) and the 3 at (36, 60). With y negated, aim (0, U) runs
        // straight from 90 toward 60.
        lay(0, 36, 90, 3, 36, 60);
        int[] aim = (int[]) Table.get("aimVec");
        aim[0] = 0;
        aim[1] = U;
        Table.set("shotPower", Integer.valueOf(6000));
        Table.call("applyShot", ball(0), Boolean.FALSE);
        int start = ball(0).speed;
        // Step until the 3 starts moving, at most 200 steps.
        for (int n = 0; n < 200 && ball(3).speed == 0; n++) {
            Ball.simulate(66);
        }
        assertEquals("cue ball stops at the contact", 0, ball(0).speed);
        // At contact the centres are 4.5 units apart, so the cue ball rests at 64.5, within 0.2.
        assertEquals("touching the 3", 60 + 4.5, -ball(0).y / (double) U, 0.2);
        assertTrue("the 3 takes most of the speed", ball(3).speed > start * 3 / 4);
        // A straight-on hit: y speed above 16000 and almost no x speed.
        assertTrue("straight on", ball(3).velocity[1] > 16000 && Math.abs(ball(3).velocity[0]) < 400);
    }

    @Test
    public void aCushionMirrorsTheBallAndSlowsIt() {
        match(0);
        lay(0, 30, 60);
        int[] aim = (int[]) Table.get("aimVec");
        // x falls toward the left cushion while y climbs up the table.
        aim[0] = -U; // 45 degrees into the left cushion, up the table
        aim[1] = U;
        Table.set("shotPower", Integer.valueOf(6000));
        // Reset pairCount so the loop stops at the first collision it records.
        Table.set("pairCount", Integer.valueOf(0));
        Table.call("applyShot", ball(0), Boolean.FALSE);
        int before = 0;
        for (int n = 0; n < 300 && Table.i("pairCount") == 0; n++) {
            // Keeps the speed from the step before the hit, for the slowdown check.
            before = ball(0).speed;
            Ball.simulate(66);
        }
        // This asserts that the pair's second entry has type 8, the cushion, and not a ball.
        assertEquals("a cushion", 8, ((Ball[][]) Table.get("collisionPairs"))[0][1].type);
        assertTrue("x turned back", ball(0).velocity[0] > 10000);
        assertTrue("y kept", ball(0).velocity[1] > 10000);
        assertTrue("slower", ball(0).speed < before * 3 / 4);
    }

    @Test
    public void aBallRunningIntoAPocketDropsAndOneBesideItDoesNot() {
        match(0);
        // The cue ball is at (26, 26) and the 3 at (16, 16), so shooting at the 3 drives it along
        // the diagonal into the top-left corner. The 5 at (50, 60) is out of the way.
        lay(0, 26, 26, 3, 16, 16, 5, 50, 60);
        shoot(16, 16, 8000);
        assertTrue("3 potted", ball(3).potted);
        assertTrue("into the top left pocket", ball(3).target != null && ball(3).target.x < 12 * U);
        assertFalse(ball(0).potted);
        assertEquals("the pocket animation", 1, ball(3).sprite.animation);
        // Drawing the pocket frame must not throw.
        ball(3).sprite.drawPartsLarge(); // the pocket frame has a part to draw

        match(0);
        lay(0, 36, 60, 3, 36, 40);
        shoot(36, 40, 8000); // straight up the middle: the top cushion, no pocket
        assertFalse("no pocket there", ball(3).potted);
    }
}
