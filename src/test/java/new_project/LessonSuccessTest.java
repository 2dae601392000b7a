/*
 * Turns the lesson's aim onto its ball by holding key -3, pots it and follows the lesson back to
 * its menu.
 */
package new_project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LessonSuccessTest {

    @Test
    public void aimingAtTheLessonBallShowsTheTipAndAPotLeadsBackToTheLessonMenu() {
        assertTrue(Modes.toLessonAim());
        assertTrue("turning onto ball 3 snaps the aim and shows the tip", Modes.holdUntil(-3, 43, 20000));
        assertTrue(Modes.pressUntil(-5, 6, 10000));
        assertTrue("shot and result talk", Modes.shoot(6000));
        // Outcome 2 marks a pot here, while the missed shot in the retry test gives 3.
        assertEquals("ball 3 potted", 2, Peek.integer("frameOutcome"));
        assertTrue("a passed lesson leads on to the lesson menu", Modes.pressUntil(-5, 34, 20000));
    }
}
