package new_project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Left soft key during a match: resume, sound, help, restart (dialog 27, no and yes) and quit. */
public class InGameMenuTest {

    private static void choose(int item) {
        assertEquals(0, Camera.gameMenu[Camera.gameMenu.length - 1]);
        for (int i = 0; i < item; i++) {
            Play.tap(-2);
        }
        assertEquals(item, Camera.gameMenu[Camera.gameMenu.length - 1]);
        Play.tap(-5);
    }

    /** Back in the match: a play state, the dispatcher or a message, not a menu. */
    private static void backInGame() {
        long end = System.currentTimeMillis() + 20000;
        int s;
        while (((s = GameCanvas.currentState) == 30 || s == 31 || s == 32 || s == 15) && System.currentTimeMillis() < end) {
            Host.sleep(20);
        }
        assertTrue("in the match, now " + s, s < 28 && s != 15 || s == 43);
    }

    @Test
    public void everyEntryOfTheInGameMenu() {
        Play.toMainMenu();
        // an exhibition match: players as dialog 24 sets them, then the VS screen as item menu 35 enters it
        Play.call("startGameFlow", 1, 2);
        Play.call("unwindToState", 38);

        Play.toInGameMenu();
        choose(0);
        backInGame();
        Play.toInGameMenu();
        Play.tap(-7); // the right soft key resumes too
        backInGame();

        Play.toInGameMenu();
        choose(1);
        Play.reach(30);
        boolean music = GameCanvas.musicOn;
        Play.tap(-5);
        assertEquals(!music, GameCanvas.musicOn);
        Play.tap(-7);
        backInGame();

        Play.toInGameMenu();
        choose(2);
        Play.reach(32);
        Play.tap(-2);
        assertEquals(1, GameCanvas.select);
        Play.tap(-1);
        Play.tap(-1);
        assertEquals(3, GameCanvas.select);
        Play.tap(-7);
        backInGame();

        Play.toInGameMenu();
        choose(3);
        Play.reach(15);
        assertEquals(27, Camera.dialogParams[2]);
        assertEquals("'no' is the default", 1, Camera.dialogParams[5]);
        Play.tap(-5);
        backInGame();

        Play.toInGameMenu();
        choose(3);
        Play.reach(15);
        Table.set("ruleMode", Integer.valueOf(1));
        Play.tap(-1);
        Play.tap(-5);
        // yes restarts the exhibition: startGameFlow sets rule mode 0 again, then the dispatcher 2 racks
        backInGame();
        assertEquals(0, ((Integer) Peek.get("ruleMode")).intValue());

        Play.toInGameMenu();
        Play.tap(-1);
        assertEquals(4, Camera.gameMenu[Camera.gameMenu.length - 1]);
        Play.tap(-5);
        Host.sleep(500);
        assertFalse("the game loop ends", ((Boolean) Peek.get("keepRunning")).booleanValue());
        assertEquals(-1, ((int[]) Peek.get("stateStack"))[0]);
    }
}
