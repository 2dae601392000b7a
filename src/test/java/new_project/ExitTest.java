package new_project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExitTest {

    @Test
    public void exitAsksFirstAndThenEndsTheGame() {
        Host.toMainMenu();
        Host.openMenuItem(5);
        assertTrue(Host.waitState(15, 10000));
        Host.sleep(1000);
        assertEquals("waits for an answer", 15, GameCanvas.ballIndex);
        Host.key(-2);
        Host.key(-5);
        for (int i = 0; i < 100 && Peek.gameLoops() > 0; i++) {
            Host.sleep(50);
        }
        assertEquals("the game loop has ended", 0, Peek.gameLoops());
    }
}
