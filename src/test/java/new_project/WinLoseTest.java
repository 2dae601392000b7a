/*
 * Runs one won and one lost story match from the map, checking money, chances, the opened gate and
 * the retry stake, with bonus values written in before the win so the payout is predictable.
 */
package new_project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J10: a won story match pays the stake and opens the next gate; a lost one costs the stake and offers a retry. */
public class WinLoseTest {

    @Test
    public void winOpensTheNextGateAndLossCostsTheStake() {
        Story.start(false);
        Story.toMenu();
        Story.menuItem(1);
        assertTrue(Story.waitState(80, 20000));
        assertEquals("gate closed beyond point 2", 2, Story.walk(3));
        assertTrue(Story.go(-5, 38));
        assertTrue(Story.through43(16, 30000));
        ((int[][]) Story.get("bonusStats"))[1][1] = 150;
        ((int[]) Story.get("bonusStatus"))[0] = 2;
        Story.endMatch(true);
        assertTrue("reward screen", Story.through43(40, 30000));
        Host.sleep(300);
        // 4150 is the starting 3000 plus the 800 stake, the 150 written into bonusStats and the
        // 200 medal.
        assertEquals("won the stake of 800, 150 shot points and a 200 medal", 4150, Story.at("gameRecord", 3));
        assertEquals("chances back to 3", 3, Story.at("gameRecord", 5));
        assertTrue("back to the map", Story.go(-5, 80));
        assertEquals("the next gate is open", 2, Story.gi("Camera.gatePoint"));
        assertEquals("this point opened its gate", -1, ((byte[][]) Story.get("mapPoints"))[2][1]);
        assertEquals("point 3 can be reached", 3, Story.walk(3));
        assertTrue(Story.go(-5, 38));
        Story.endMatch(false);
        assertTrue("retry or map", Story.through43(51, 30000));
        // 4150 − 1000 = 3150; the retry keeps the same 1000 stake.
        assertEquals("lost the stake of 1000", 3150, Story.at("gameRecord", 3));
        assertTrue("bet again", Story.go(-5, 16));
        assertEquals(1000, Story.gi("stakeAmount"));
    }
}
