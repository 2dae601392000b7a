/*
 * Opens main menu items and returns from each with key -7, then checks that up wraps and that new
 * story opens its intro.
 */
package new_project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MainMenuTest {

    @Test
    public void eachItemOpensItsScreenAndBackReturnsToTheMenu() {
        Host.toMainMenu();
        assertEquals(28, GameCanvas.currentState);
        // Pairs of a menu item and the state its screen must reach; item 3, for example, opens
        // state 32.
        int[][] itemAndScreen = {{3, 32}, {4, 52}, {2, 55}};
        for (int i = 0; i < itemAndScreen.length; i++) {
            Host.openMenuItem(itemAndScreen[i][0]);
            assertTrue("item " + itemAndScreen[i][0], Host.waitState(itemAndScreen[i][1], 10000));
            Host.key(-7);
            assertTrue("back from " + itemAndScreen[i][1], Host.waitState(28, 10000));
        }
        Host.key(-1);
        assertEquals("up wraps to the last item", 8, GameCanvas.select);
        Host.openMenuItem(0);
        assertTrue("new story opens the intro", Host.waitState(60, 10000));
    }
}
