/*
 * Checks the music switch: the right soft key at the start question leaves music off, and on the
 * sound screen up then fire turns it on, down then fire turns it off.
 */
package new_project;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MusicTest {

    @Test
    public void musicIsSwitchedAtStartAndOnTheSoundScreen() {
        Host.start();
        assertTrue(Host.waitState(29, 30000));
        Host.key(-7);
        assertTrue(Host.waitState(54, 10000));
        assertFalse("right soft key declines music", GameCanvas.musicOn);
        Host.key(53);
        assertTrue(Host.waitState(28, 10000));
        // Six visits in a row. Each time the right soft key must return to the main menu without
        // piling states, so stackTop stays below 3.
        for (int visit = 0; visit < 6; visit++) {
            Host.openMenuItem(2);
            assertTrue(Host.waitState(55, 10000));
            Host.key(-1);
            Host.key(-5);
            assertTrue("music on", GameCanvas.musicOn);
            Host.key(-2);
            Host.key(-5);
            assertFalse("music off", GameCanvas.musicOn);
            Host.key(-7);
            assertTrue(Host.waitState(28, 10000));
            assertTrue("the state stack does not grow", Peek.integer("stackTop") < 3);
        }
    }
}
