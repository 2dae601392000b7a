/*
 * Plays a continued story from the main menu onto the map, into the shop and up to the bet, with
 * the money in gameRecord slot 3. Each step starts from the state the step before it left, so the
 * calls must run in this order. The numbers follow from 3000 starting money, a price of 2500 for
 * item 2 and a stake of 800.
 */
package new_project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J4-J7: continue to the map, walk it up to the gate, shop with the story money, bet short of money. */
public class MapShopTest {

    @Test
    public void continueWalkShopAndBet() {
        Story.start(false);
        Story.toMenu();
        Story.menuItem(1);
        assertTrue("continue leads to the map", Story.waitState(80, 20000));
        assertEquals("a story", 1, Story.gi("matchType"));
        assertEquals("starting money", 3000, Story.at("gameRecord", 3));
        assertEquals("forward stops at the closed gate", 2, Story.walk(5));
        assertEquals("back to the shopkeeper", 1, Story.walk(1));
        assertTrue("shopkeeper", Story.go(-5, 56));
        assertTrue("shop", Story.go(53, 49));
        Story.key(-4);
        Story.key(-4);
        assertEquals("item 2", 2, Story.gi("shopCursor"));
        // Two downs moved the cursor from 0 to 2, and fire buys it: 3000 - 2500 leaves 500.
        Story.key(-5);
        assertEquals("2500 paid", 500, Story.at("gameRecord", 3));
        assertEquals("item 2 bought", 1, Story.at("barFlags", 2));
        // A second fire on item 2 charges nothing. Then down to item 3 and fire: its 5000 is more
        // than the 500 left, so nothing is paid.
        Story.key(-5);
        Story.key(-4);
        Story.key(-5);
        assertEquals("bought once; item 3 costs 5000", 500, Story.at("gameRecord", 3));
        assertEquals(0, Story.at("barFlags", 3));
        assertTrue("back to the shopkeeper", Story.go(-7, 56));
        assertTrue("back to the map", Story.go(53, 80));
        assertEquals(2, Story.walk(2));
        assertTrue("next opponent", Story.go(-5, 38));
        assertEquals("opponent of stage 1", Camera.texts[7][103], ((String[]) Story.get("playerNames"))[1]);
        assertTrue("bet screen", Story.through43(16, 30000));
        assertEquals("stake of stage 1", 800, Story.gi("stakeAmount"));
        assertTrue("the bet leads into the lag", Story.press(-5, 16));
        // The purse holds 500 and the stake is 800, so wagerAmount stays 0.
        assertEquals("500 cannot cover 800: no stake", 0, Story.gi("wagerAmount"));
    }
}
