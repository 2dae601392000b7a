/*
 * Checks the story and progress saves by setting each kept value to a non-default, saving both
 * records, overwriting memory with other values, then calling initNewGame and expecting every
 * saved value back.
 */
package new_project;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The story record and the progress record give back every value they keep; "continue" loads them. */
public class SaveRoundTripTest {

    @Test
    public void storyAndProgressRoundTrip() {
        Story.start(false);
        int[] rec = {2, 1, 2, 4321, 5, 1};
        int[] bar = {8192, 20480, 2, 2, 400, 16, 1};
        System.arraycopy(rec, 0, GameCanvas.gameRecord, 0, 6);
        System.arraycopy(bar, 0, GameCanvas.barFlags, 0, 7);
        GameCanvas.actorType = 2;
        GameCanvas.storyCompleted = true;
        Camera.mapPosition = 6;
        Camera.gatePoint = 5;
        Camera.mapScroll = 200;
        Camera.stageIndex = 5;
        Camera.boughtItem3 = true;
        Camera.gateStates[6] = 0;
        GameCanvas.mapPoints[4][1] = -1;
        GameCanvas.unlockedRoles = 0x3f;
        // A non-ASCII name checks that text survives the record store.
        GameCanvas.recordNames[0] = "少侠";
        GameCanvas.recordScores[0][1] = 4321;
        Camera.saveData();
        Camera.saveProgress();

        java.util.Arrays.fill(GameCanvas.gameRecord, 0);
        java.util.Arrays.fill(GameCanvas.barFlags, 0);
        GameCanvas.actorType = 0;
        GameCanvas.storyCompleted = false;
        // Each reset value differs from the saved one, so any value not reloaded fails its
        // assertion below.
        Camera.mapPosition = Camera.gatePoint = Camera.mapScroll = Camera.stageIndex = 0;
        Camera.boughtItem3 = false;
        Camera.gateStates[6] = -1;
        GameCanvas.mapPoints[4][1] = 0;
        GameCanvas.unlockedRoles = 7;
        GameCanvas.recordNames[0] = null;
        GameCanvas.recordScores[0][1] = 0;

        // Despite its name, initNewGame must load the saved record here rather than build a new
        // one.
        Camera.initNewGame();
        assertArrayEquals("the saved record, not a new one", rec, GameCanvas.gameRecord);
        assertArrayEquals(bar, GameCanvas.barFlags);
        assertEquals(2, GameCanvas.actorType);
        assertTrue(GameCanvas.storyCompleted);
        assertEquals(6, Camera.mapPosition);
        assertEquals(5, Camera.gatePoint);
        assertEquals(200, Camera.mapScroll);
        assertEquals(5, Camera.stageIndex);
        assertTrue(Camera.boughtItem3);
        assertEquals(0, Camera.gateStates[6]);
        assertEquals(-1, GameCanvas.mapPoints[4][1]);
        assertEquals(0x3f, GameCanvas.unlockedRoles);
        assertEquals("少侠", GameCanvas.recordNames[0]);
        assertEquals(4321, GameCanvas.recordScores[0][1]);
    }
}
