/*
 * Walks through the hero, mode and lesson menu screens, checks lesson action type 11, and steps
 * back to the mode choice.
 */
package new_project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LessonMenuTest {

    @Test
    public void theLessonsItemLeadsThroughHeroAndModeToTheLessonMenu() {
        assertTrue("lessons: hero 36, mode 37, lesson menu 34", Modes.toLessonMenu());
        assertEquals("lesson kind", 11, Peek.integer("actionType"));
        Host.key(-7);
        assertTrue("back to the mode choice", Host.waitState(37, 10000));
    }
}
