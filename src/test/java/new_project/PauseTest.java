/*
 * Hides the game behind a Form at the main menu and expects the pause state 53. It then calls
 * pauseApp and startApp, and checks that the left soft key brings back state 28 with one
 * GameCanvas.run loop.
 */
package new_project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class PauseTest {

    @Test
    public void hidingPausesAndAResumeRunsOneLoop() throws Exception {
        Host.toMainMenu();
        Display.getDisplay(GameMidlet.instance).setCurrent(new Form("call"));
        assertTrue("hidden game pauses", Host.waitState(53, 10000));
        MIDletBridge.getMIDletAccess(GameMidlet.instance).pauseApp();
        MIDletBridge.getMIDletAccess(GameMidlet.instance).startApp();
        // Gives the restarted loop time to start before the key is sent.
        Host.sleep(500);
        Host.key(-6);
        assertTrue("the saved state comes back", Host.waitState(28, 10000));
        // A resume that started a second loop beside the first would count 2 here.
        assertEquals("one game loop after the resume", 1, Peek.gameLoops());
    }
}
