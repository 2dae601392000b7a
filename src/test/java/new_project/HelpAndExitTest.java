package new_project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Main menu: help (item 3) pages and back; exit (item 5) asks first: "no" keeps the game, "yes" ends it. */
public class HelpAndExitTest {

    @Test
    public void helpPagesFromTheMainMenuThenTheExitQuestion() {
        Play.toMainMenu();
        Play.mainMenu(3);
        Play.reach(32);
        Host.sleep(300);
        assertEquals(0, GameCanvas.select);
        Play.tap(-2);
        Play.tap(-2);
        assertEquals(2, GameCanvas.select);
        Play.tap(-1);
        Play.tap(-1);
        Play.tap(-1);
        assertEquals("pages wrap", 3, GameCanvas.select);
        Play.tap(-7);
        Play.reach(28);

        Host.sleep(300);
        Play.mainMenu(5);
        Play.reach(15);
        assertEquals(35, Camera.dialogParams[2]);
        Host.sleep(1500); // no answer yet: the game waits
        assertEquals(15, GameCanvas.currentState);
        Play.tap(-5); // the default answer, "no"
        Play.reach(28);
        assertTrue(((Boolean) Peek.get("keepRunning")).booleanValue());

        Play.tap(-5);
        Play.reach(15);
        Play.tap(-1);
        Play.tap(-5); // "yes" ends the game
        Host.sleep(500);
        assertFalse(((Boolean) Peek.get("keepRunning")).booleanValue());
    }
}
