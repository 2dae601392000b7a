/*
 * Plays a two-seat match from mode item 8: ring, hero, VS screen with matchType 2, a lag by both
 * seats, then the eight potted; the losing seat must get the retry question, selection 21, whose
 * confirm leads back to the VS screen.
 */
package new_project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TwoSeatTest {

    @Test
    public void twoPlayersPlayAndTheLoserIsOfferedARematch() {
        Modes.openItem(8);
        assertTrue("versus ring", Host.waitState(44, 10000));
        Modes.settle();
        Host.key(-5);
        assertTrue("hero", Host.waitState(36, 10000));
        assertTrue(Modes.pressUntil(-5, 37, 10000));
        assertTrue("VS screen", Modes.pressUntil(-5, 38, 10000));
        assertEquals("two seats", 2, GameCanvas.matchType);
        assertTrue("the lag played by both seats: " + Modes.where(), Modes.toMatchAim(90000));
        Modes.potTheEight(true);
        assertTrue("retry question, not the story's bet screen", Modes.pressUntil(-5, 15, 30000));
        Modes.settle();
        assertEquals(21, Peek.integer("lastSelection"));
        Host.key(-5);
        assertTrue("rematch: VS screen again", Host.waitState(38, 10000));
    }
}
