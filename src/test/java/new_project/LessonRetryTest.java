package new_project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LessonRetryTest {

    @Test
    public void aMissedLessonAsksForARetryAndStartsTheLessonAgain() {
        assertTrue(Modes.toLessonAim());
        assertTrue("straight ahead misses ball 3", Modes.shoot(6000));
        assertEquals("failed", 3, Peek.integer("lastActiveBall"));
        assertTrue("retry question", Modes.pressUntil(-5, 15, 20000));
        assertEquals(21, Peek.integer("lastSelection"));
        Host.key(-5);
        assertTrue("the lesson starts again with its intro", Host.waitState(43, 10000));
        assertEquals(0, Peek.integer("lastActiveBall"));
        assertEquals(21, ((int[]) Peek.get("stateStack"))[Peek.integer("stackTop") - 1]);
    }
}
