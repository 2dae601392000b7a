package new_project;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The tutorial (100): next, previous, leave; shown again later it starts from the first tip. */
public class TutorialTest {

    private static int tip() {
        return ((Integer) Peek.get("hudPhase")).intValue();
    }

    @Test
    public void tipsForwardBackLeaveAndASecondShowing() {
        Play.toMainMenu();
        Play.mainMenu(0); // new story: intro, pages, hero, rule mode, then the first-game tutorial
        Play.reach(60);
        Play.tap(-7);
        Play.reach(61);
        Play.tap(-7);
        Play.reach(36);
        Play.tap(-5);
        Play.reach(37);
        Play.tap(-5);
        Play.reach(100);
        Host.sleep(300);
        assertEquals(0, tip());
        Play.tap(-5);
        Play.tap(-2);
        Play.tap(-2);
        assertEquals(3, tip());
        Play.tap(-1);
        assertEquals(2, tip());
        Play.tap(-7);
        Play.reach(38); // left the tutorial: on to the match

        // shown again after the story's completion reward and its text page (26 -> 27 -> 100)
        Play.toInGameMenu();
        Play.throughCompletionReward();
        Host.sleep(500);
        assertEquals(100, GameCanvas.currentState);
        assertEquals(0, tip());
        for (int i = 1; i < 7; i++) {
            Play.tap(-6);
            assertEquals(i, tip());
        }
        Play.tap(-6); // past the seventh tip the tutorial ends
        Play.reach(26);
    }
}
