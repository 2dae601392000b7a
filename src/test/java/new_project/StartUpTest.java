/*
 * Starts the game, waits for the splash and the music question, makes that screen's frames fail to
 * draw for half a second, then checks a key still moves the game on.
 */
package new_project;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartUpTest {

    @Test
    public void startUpReachesTheSplashAndTheMusicQuestion() {
        Host.start();
        assertTrue("splash", Host.waitState(0, 5000));
        assertTrue("music question after the logos", Host.waitState(29, 20000));
        Object image = Table.get("musicImage");
        Table.set("musicImage", null); // the music question's frames fail to draw
        Host.sleep(500);
        Table.set("musicImage", image);
        Host.key(-6);
        assertTrue("the game goes on after a frame that failed to draw", Host.waitState(54, 10000));
    }
}
