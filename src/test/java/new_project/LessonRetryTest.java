/*
 * Misses a lesson shot, answers the retry question and checks that the lesson starts again with a
 * clean outcome, then restarts it once more from the pause menu.
 */
package new_project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LessonRetryTest {

    @Test
    public void aMissedLessonAsksForARetryAndTheLessonStartsAgainAlsoFromThePauseMenu() {
        assertTrue(Modes.toLessonAim());
        assertTrue("straight ahead misses ball 3", Modes.shoot(6000));
        assertEquals("failed", 3, Peek.integer("frameOutcome"));
        assertTrue("retry question", Modes.pressUntil(-5, 15, 20000));
        Modes.settle();
        assertEquals(21, Peek.integer("lastSelection"));
        Host.key(-5);
        assertTrue("the lesson starts again with its intro", Host.waitState(43, 10000));
        assertEquals(0, Peek.integer("frameOutcome"));
        // The entry below the stack top must be the lesson state 21, so the retry re-enters the
        // lesson.
        assertEquals(21, ((int[]) Peek.get("stateStack"))[Peek.integer("stackTop") - 1]);
        assertTrue(Modes.pressUntil(-5, 6, 10000));
        Modes.settle();
        Host.key(-6);
        assertTrue("pause menu", Host.waitState(31, 10000));
        Modes.settle();
        // Three downs reach the pause menu's fourth item, which opens the restart question.
        for (int i = 0; i < 3; i++) {
            Host.key(-2);
        }
        Host.key(-5);
        assertTrue("restart question", Host.waitState(15, 10000));
        Modes.settle();
        // Up moves the answer off the default to yes.
        Host.key(-1);
        Host.key(-5);
        assertTrue("restarted", Host.waitState(43, 10000));
        int[] stack = (int[]) Peek.get("stateStack");
        int top = Peek.integer("stackTop");
        // Counts lesson entries up to and including the top: a restart must replace the lesson's
        // entry, not push a second one.
        int lessons = 0;
        for (int i = 0; i <= top; i++) {
            lessons += stack[i] == 21 ? 1 : 0;
        }
        assertEquals("one lesson entry", 1, lessons);
    }
}
