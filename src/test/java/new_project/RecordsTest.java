package new_project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Info screen (main-menu item 4) and the records the finished story enters there. */
public class RecordsTest {

    @Test
    public void aFinishedStoryEntersTheRecordsShownOnTheInfoScreen() {
        Play.toMainMenu();
        Play.mainMenu(4);
        Play.reach(52);
        assertNull("no records yet", GameCanvas.recordNames[0]);
        Play.tap(-7);
        Play.reach(28);

        // the story is finished with 8 opponents beaten: the completion reward (26) as handleNewRole enters it
        GameCanvas.gameRecord[3] = 7000;
        GameCanvas.gameRecord[4] = 8;
        GameCanvas.playerCharacters[0] = 1;
        Play.throughCompletionReward();
        Play.tap(-7);
        Play.reach(43); // "your result entered the records"
        assertNotNull(GameCanvas.recordNames[0]);
        assertEquals(12000, GameCanvas.recordScores[0][1]);
        assertEquals("win rate", 100, GameCanvas.recordScores[0][2]);
        GameCanvas.recordScores[0][1] = 0;
        Camera.reloadProgress();
        assertEquals("kept in the record store", 12000, GameCanvas.recordScores[0][1]);

        Play.tap(-5);
        Play.reach(28);
        Host.sleep(300);
        Play.mainMenu(4);
        Play.reach(52);
        Play.tap(-7);
        Play.reach(28);
    }
}
