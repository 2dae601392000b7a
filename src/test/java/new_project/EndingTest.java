/*
 * Plays the story mode through its last stage and the completion sequence with the Story helper,
 * checking each step by the state number it must reach. Where reaching a point by play would be
 * slow, Story.set forces it: first the gate point, then a record of eight wins. The phases run as
 * one sequence because each starts from the menu the one before left.
 */
package new_project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * J11: the last stage ends in the ending; the completion reward runs 26, 27, 100 and back to the
 * menu; "continue" then shows the finished story, and a new story starts from the first opponent.
 */
public class EndingTest {

    @Test
    public void lastStageEndingAndCompletionReward() {
        Story.start(false);
        Story.toMenu();
        Story.menuItem(1);
        assertTrue(Story.waitState(80, 20000));
        Story.set("Camera.gatePoint", 8);
        assertEquals("all gates open: the last point", 8, Story.walk(8));
        assertTrue(Story.go(-5, 38));
        assertEquals("the last opponent", Camera.texts[7][109], ((String[]) Story.get("playerNames"))[1]);
        Story.endMatch(true);
        assertTrue(Story.through43(40, 30000));
        assertTrue("ending", Story.go(-5, 81));
        assertTrue("ending leaves to the menu", Story.go(-7, 28));

        Story.menuItem(1);
        assertTrue(Story.waitState(80, 20000));
        // Index 3 holds 3000 and index 4 the eight opponents beaten; the reward must lift index 3
        // to 3000 + 5000 = 8000.
        Story.set("gameRecord", new int[] {2, 1, 0, 3000, 8, 3});
        assertTrue("all eight beaten: completion reward", Story.go(-5, 26));
        assertEquals("5000 reward", 8000, Story.at("gameRecord", 3));
        assertTrue("reward text", Story.go(-5, 27));
        assertTrue("tutorial after the reward text", Story.go(-5, 100));
        // At most seven presses, and they stop once state 100 is left, so a short tutorial is not
        // overrun.
        for (int tip = 0; tip < 7 && Story.state() == 100; tip++) {
            Story.key(-5);
        }
        assertTrue("no freeze: ranking message, then the menu", Story.through43(28, 30000));

        Story.menuItem(1);
        assertTrue("continue shows the finished story", Story.waitState(50, 20000));
        // The state is checked again after a pause, so a screen that passes straight on fails.
        Host.sleep(500);
        assertEquals(50, Story.state());
        assertTrue(Story.go(-5, 28));

        Story.menuItem(0);
        assertTrue(Story.waitState(60, 20000));
        assertTrue(Story.go(-7, 61));
        assertTrue(Story.go(-7, 36));
        assertTrue(Story.go(-5, 37));
        assertTrue("a new story shows the tutorial again", Story.go(-5, 100));
        for (int tip = 0; tip < 7 && Story.state() == 100; tip++) {
            Story.key(-5);
        }
        assertTrue(Story.waitState(38, 20000));
        assertEquals("a new story starts at the first opponent", Camera.texts[7][101], ((String[]) Story.get("playerNames"))[1]);
        assertEquals(0, Story.at("gameRecord", 4));
    }
}
