/*
 * Follows a new story from the main-menu item through the intro, pages, hero choice, rule mode and
 * tutorial to the VS screen, the bet and the lag. The checks along the way read the values the
 * story has set by then, so the order of the calls matters.
 */
package new_project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J3: a new story from the main menu through intro, pages, hero, rule mode, tutorial, VS and bet to the lag. */
public class NewStoryTest {

    @Test
    public void newStoryReachesTheLagAsAStoryMatch() {
        Story.start(false);
        Story.toMenu();
        Story.menuItem(0);
        assertTrue("intro", Story.waitState(60, 20000));
        assertTrue("story pages", Story.go(-7, 61));
        assertTrue("hero choice", Story.go(-7, 36));
        // The hero ring starts on 0, so one right press gives actorType 1.
        Story.key(-4);
        assertEquals("right turns the ring to hero 1", 1, Story.gi("actorType"));
        assertTrue("rule mode", Story.go(-5, 37));
        // Picking hero 1 has already set item 2's flag before any shop.
        assertEquals("hero 1's grant is item 2", 1, Story.at("barFlags", 2));
        Story.key(-1);
        assertEquals("up moves to the variant", 1, Story.gi("select"));
        assertTrue("first game: tutorial", Story.go(-5, 100));
        assertEquals("rule mode saved in the record", 1, Story.at("gameRecord", 2));
        // Fire through the tutorial tips while state 100 lasts, with at most seven presses.
        for (int tip = 0; tip < 7 && Story.state() == 100; tip++) {
            Story.key(-5);
        }
        assertTrue("VS screen", Story.waitState(38, 20000));
        assertEquals("a story match", 1, Story.gi("matchType"));
        assertEquals("the chosen rule mode is played", 1, Story.gi("ruleMode"));
        String[] names = (String[]) Story.get("playerNames");
        assertEquals("hero name", "姬红泪", names[0]);
        assertEquals("first opponent", Camera.texts[7][101], names[1]);
        assertTrue("the welcome message queued by the tutorial gate", Story.waitState(43, 20000));
        assertTrue("bet screen", Story.through43(16, 30000));
        // The stake comes from the first row of the bet levels, the one for the first opponent.
        assertEquals("stake of the first opponent", Camera.betLevels[0][0], Story.gi("stakeAmount"));
        assertTrue("the bet leads into the lag", Story.press(-5, 16));
        Host.sleep(300);
        // The lag state sits at the bottom of the state stack, which shows the bet screen has been
        // popped.
        assertEquals("the lag is the bottom state", 1, Story.at("stateStack", 0));
        assertEquals("lag rules", 1, Story.gi("playPhase"));
        // Here the stake is kept as 500, unlike the continued story in MapShopTest, where 500
        // could not cover 800 and wagerAmount stayed 0.
        assertEquals("the stake is kept", 500, Story.gi("wagerAmount"));
    }
}
