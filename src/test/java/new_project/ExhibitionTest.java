/*
 * Plays quick-start exhibition matches against the computer with a story saved for hero 1, using
 * the Host key presses and the Modes helpers and reading results from GameCanvas and through Peek.
 * A win must unlock the next opponent and, after a yes, lead to a match against that opponent. A
 * loss must lead to the retry question and a rematch. The last checks show that the rematch still
 * uses hero 0 and its name, not the saved story's hero.
 */
package new_project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;
import org.junit.Test;

public class ExhibitionTest {

    /** With a story saved for hero 1, hero 0 is chosen on the lessons' hero screen and kept. */
    @Test
    public void quickStartPlaysAgainstTheComputerAndAWinUnlocksTheNextOpponent() {
        Host.toMainMenu();
        GameCanvas.actorType = 1;
        Camera.saveData();
        Modes.openItem(6);
        assertTrue("hero screen", Host.waitState(36, 10000));
        Modes.settle();
        assertTrue("back to the main menu", Modes.pressUntil(-7, 28, 10000));
        Modes.openItem(7);
        assertTrue("challenge ring", Host.waitState(35, 10000));
        Modes.settle();
        Host.key(-1);
        // Ten samples over about half a second: the ring's last entry must stay 0, so a press
        // repeated by a held key would show.
        for (int i = 0; i < 10; i++) {
            Host.sleep(50);
            assertEquals("one press moves the ring once", 0, Camera.challengeMenu[Camera.challengeMenu.length - 1]);
        }
        Host.key(-2);
        // Seeded so that quick start's draw seats the player as id 1, who bears the hero's name.
        GameCanvas.random = new Random(1);
        Host.key(-5);
        assertTrue("quick start: VS screen", Host.waitState(38, 10000));
        assertTrue("the lag played, the player aims: " + Modes.where(), Modes.toMatchAim(150000));
        assertEquals("exhibition", 0, GameCanvas.matchType);
        int opponent = GameCanvas.playerCharacters[1];
        Modes.potTheEight(false);
        assertTrue("next-opponent question", Modes.pressUntil(-5, 15, 30000));
        Modes.settle();
        assertEquals(24, Peek.integer("lastSelection"));
        // The addition binds before the shift, so for opponent 2 the mask is 1 << 3 = 8.
        assertTrue("next opponent unlocked", (GameCanvas.unlockedRoles & 1 << opponent + 1) != 0);
        answerYesIntoAMatch("next match");
        assertEquals(opponent + 1, GameCanvas.playerCharacters[1]);
        assertTrue(Modes.toMatchAim(150000));
        Modes.potTheEight(true);
        assertTrue("retry question", Modes.pressUntil(-5, 15, 30000));
        Modes.settle();
        assertEquals(21, Peek.integer("lastSelection"));
        answerYesIntoAMatch("rematch");
        assertEquals("the chosen hero, not the story's", 0, GameCanvas.actorType);
        assertEquals(((String[]) Peek.get("nameList"))[0], GameCanvas.playerNames[0]);
    }

    /** Answers yes to the question on screen (dialog 15); the match state 2 follows. */
    private static void answerYesIntoAMatch(String what) {
        Host.key(-5);
        // Waits at most 200 × 50 ms, ten seconds, for the question state 15 to end.
        for (int i = 0; i < 200 && GameCanvas.currentState == 15; i++) {
            Host.sleep(50);
        }
        assertEquals(what, 2, ((int[]) Peek.get("stateStack"))[0]);
    }
}
