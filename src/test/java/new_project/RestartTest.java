package new_project;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * J19: a story is played to its first win, the game is closed from its menu and started again
 * (a new MIDlet class loader, so every static starts afresh; the same record store), and
 * "continue" brings back the story where it was saved.
 */
public class RestartTest {

    @Test
    public void progressSurvivesARestart() throws Exception {
        Story.start(true);
        Story.toMenu();
        Story.menuItem(0);
        assertTrue(Story.waitState(60, 20000));
        assertTrue(Story.go(-7, 61));
        assertTrue(Story.go(-7, 36));
        Story.key(-3);
        assertEquals("left turns the ring to hero 2", 2, Story.gi("actorType"));
        assertTrue(Story.go(-5, 37));
        Story.key(-2);
        assertEquals("down wraps to 9-ball", 2, Story.gi("select"));
        assertTrue(Story.go(-5, 100));
        for (int tip = 0; tip < 7 && Story.state() == 100; tip++) {
            Story.key(-5);
        }
        Story.endMatch(true);
        assertTrue(Story.through43(40, 30000));
        assertTrue(Story.go(-5, 80));
        int[] saved = ((int[]) Story.get("gameRecord")).clone();
        assertEquals("won the first stake", 3500, saved[3]);
        assertTrue("map to the menu", Story.go(-7, 28));
        Story.menuItem(5);
        assertTrue("exit question", Story.waitState(15, 20000));
        Story.key(-1);
        Story.key(-5);

        Story.restart();
        assertEquals("a fresh start", 0, Story.gi("actorType"));
        Story.toMenu();
        Story.menuItem(1);
        assertTrue("continue", Story.waitState(80, 20000));
        assertArrayEquals("progress, money, mode and chances", saved, (int[]) Story.get("gameRecord"));
        assertEquals("hero", 2, Story.gi("actorType"));
        assertEquals("9-ball", 2, Story.gi("ruleMode"));
        assertEquals("the won gate stays open", 2, Story.gi("Camera.gatePoint"));
        assertEquals("so point 3 can be reached", 3, Story.walk(3));
    }
}
