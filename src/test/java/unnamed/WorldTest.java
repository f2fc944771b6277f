/*
 * Follows a party from a new game across the world map into maps, battles, the capital's service
 * menu and the pause menu, checking states, cursors and game data after each step. The helpers
 * build on each other: toFirstMap enters map 0 and closes its arrival dialog, toMap goes on from
 * there to any map through the map list, and toCity travels to cell 0 until its service menu is
 * up. until covers waits of no fixed length, such as travel and loading. Screens are told apart by
 * the state of the scene on top of the stack.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.junit.Test;

public class WorldTest extends GameTest {
    /**
     * Runs frames until done holds, capped at 1000 so a wait that never ends fails the assert
     * instead of hanging the test.
     */
    static void until(BooleanSupplier done) {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            game.frame();
        }
        assertTrue(done.getAsBoolean());
    }

    /** A new game, then from the world map to map 0 with its arrival dialog closed. */
    static void toFirstMap() {
        newGame();
        // Right selects cell 1, whose Fire travels to map 0; one more frame runs the map's event
        // and Back closes its dialog.
        press(-4);
        press(-5);
        until(() -> game.currentMap != null);
        game.frame();
        press(-7);
    }

    /** Map m through the map list; its event has not run yet. */
    static void toMap(int m) {
        toFirstMap();
        // Up on the map opens the map list on entry 0; m Downs pick entry m and Fire enters map m.
        press(-1);
        for (int i = 0; i < m; i++) {
            press(-2);
        }
        press(-5);
    }

    static void toCity() {
        newGame();
        // Fire on cell 0 travels to the capital; state 16 is its service menu.
        press(-5);
        until(() -> top().state == 16);
    }

    @Test
    public void newGameStartsThePartyAndThePrologueScrollsByItselfAndCloses() {
        toTitle();
        // Fire on the title's first entry starts a new game: the prologue, state 3, scrolls by
        // itself over the world map, state 1, its tick counting one per frame.
        press(-5);
        assertEquals(3, top().state);
        assertTrue(game.autoScroll);
        assertEquals(1, ((GameScene) game.sceneStack.elementAt(0)).state);
        int tick = top().tick;
        frames(5);
        assertEquals(tick + 5, top().tick);
        // Once the prologue closes, the world map is on top with three heroes, some money, quest 1
        // in state 1 and the first three of 13 cells open.
        until(() -> top().state != 3);
        assertEquals(1, top().state);
        assertFalse(game.autoScroll);
        assertEquals(3, game.heroes.size());
        assertTrue(game.money > 0);
        assertEquals(1, game.questStates[1]);
        assertArrayEquals(new byte[]{1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, game.unlockedLocations);
    }

    @Test
    public void worldMapArrowsSkipLockedCells() {
        newGame();
        GameScene map = top();
        assertEquals(0, map.curCell);
        // Right runs 0, 1, 2 and wraps to 0; Left from 0 wraps to 2; Down from 2 gives 0 and Up
        // from 0 gives 2, moving only among open cells.
        int[] keys = {-4, -4, -4, -3, -2, -1};
        int[] cells = {1, 2, 0, 2, 0, 2};
        for (int i = 0; i < keys.length; i++) {
            press(keys[i]);
            assertEquals(cells[i], map.curCell);
        }
        // up from group 2 skips locked group 1
        game.unlockedLocations[1] = 0;
        press(-1);
        assertEquals(0, map.curCell);
        // a sub-cell of group 1 (cell 7) goes up to its group once that is open
        game.unlockedLocations[7] = 1;
        press(-3);
        assertEquals(7, map.curCell);
        // Up from cell 7 stays put while group 1 is locked and reaches cell 1 once it opens;
        // prevCell is still 0.
        press(-1);
        assertEquals(7, map.curCell);
        game.unlockedLocations[1] = 1;
        press(-1);
        assertEquals(1, map.curCell);
        assertEquals(0, map.prevCell);
    }

    @Test
    public void fireTravelsIntoAMapWhoseEventShowsOnceAndLeftReturnsToItsCell() {
        newGame();
        GameScene world = top();
        press(-4);
        press(-5);
        // Five frames into the trip the world map is still moving, with moveTick counting them.
        frames(5);
        assertTrue(world.moving);
        assertEquals(5, world.moveTick);
        until(() -> game.currentMap != null);
        assertEquals(5, game.state);
        assertEquals(0, game.currentMap.id);
        // Arrival sets state 5, loads map 0 and filters quests by the map; the next frame runs the
        // event, dialog 70, and marks eventDone[0].
        assertTrue(game.filterQuestsByMap);
        game.frame();
        assertEquals(70, top().dialogId);
        assertEquals(1, game.eventDone[0]);
        press(-7);
        frames(3);
        assertEquals(0, game.sceneStack.size());
        // Left on the map returns to the world map with prevCell on cell 1, where the trip began,
        // and clears map, event and quest filter.
        press(-3);
        world = top();
        assertEquals(1, world.state);
        assertEquals(1, world.prevCell);
        assertNull(game.currentMap);
        assertNull(game.currentEvent);
        assertFalse(game.filterQuestsByMap);
        // back to cell 0: the marker moves there and the service menu opens
        press(-3);
        press(-5);
        until(() -> top().state == 16);
        assertEquals(0, world.prevCell);
    }

    @Test
    public void serviceMenuRowsAndBack() {
        toCity();
        GameScene city = top();
        // Up from row 0 wraps to 2 and Down wraps back to 0, so the menu has three rows.
        press(-1);
        assertEquals(2, city.cursor);
        press(-2);
        assertEquals(0, city.cursor);
        // Rows 0 and 1 open states 18 and 15; Back returns to the same service menu scene and Down
        // moves on to the next row.
        int[] screens = {18, 15};
        for (int row = 0; row < 2; row++) {
            press(-5);
            assertEquals(screens[row], top().state);
            press(-7);
            assertSame(city, top());
            press(-2);
        }
        // From row 2, Back opens the pause menu, state 5, and Back again returns to the city; Fire
        // on row 2 leaves for the world map, state 1.
        press(-7);
        assertEquals(5, top().state);
        press(-7);
        assertSame(city, top());
        press(-5);
        assertEquals(1, top().state);
    }

    @Test
    public void battleEndsInTheResultPageWithTheGainsInTheData() {
        toMap(1);
        // The next frame runs map 1's event, dialog 71, which Back closes.
        game.frame();
        assertEquals(71, top().dialogId);
        press(-7);
        Hero first = (Hero) game.heroes.elementAt(0);
        int money = game.money;
        int gems = game.gems.size();
        // The first Fire starts a battle led by the first hero; the second wins it and opens the
        // result page, state 21.
        press(-5);
        assertTrue(game.inBattle);
        assertSame(first, game.leader);
        press(-5);
        GameScene result = top();
        assertEquals(21, result.state);
        assertTrue(result.showResult);
        // GameMap.win gives 40 + 20 * id experience and 100 + 50 * id money, so 60 and 150 on map
        // 1; the first hero's values[7] ends at 60 and values[8] at 1.
        assertEquals(60, result.rewardA);
        assertEquals(150, result.rewardB);
        assertEquals(money + 150, game.money);
        assertEquals(60, first.baseStats.values[7]);
        assertEquals(1, first.baseStats.values[8]);
        // The gem found is 36 + id % 5 = 37 on map 1, counted once in rewardCounts and added to
        // gems.
        assertTrue(result.rewardFlags[0]);
        assertEquals(1, result.rewardCounts[37]);
        assertEquals(gems + 1, game.gems.size());
        // Back closes the result page, leaving the map on its own with the battle over.
        press(-7);
        assertEquals(0, game.sceneStack.size());
        assertFalse(game.inBattle);
    }

    @Test
    public void mapTenShowsDialogs80Then81() {
        toMap(10);
        game.frame();
        assertEquals(80, top().dialogId);
        // Flag 168 is 158 + 10, set by map 10's event; Back on dialog 80 brings up 81, and Back on
        // 81 closes it.
        assertEquals(1, game.eventFlags[168]);
        press(-7);
        assertEquals(81, top().dialogId);
        press(-7);
        frames(3);
        assertEquals(0, game.sceneStack.size());
    }

    @Test
    public void pauseMenuEntriesOpenTheirScreensAndBackAnswersNo() {
        newGame();
        // With unlocks[3] set, Back on the world map opens a pause menu of 11 entries.
        game.unlocks[3] = 1;
        press(-7);
        GameScene pause = top();
        assertEquals(5, pause.state);
        assertEquals(11, GameScene.activeMenu.length);
        // States opened by rows 1 to 10 in order; the pause menu keeps its cursor when it returns,
        // so one Down per pass reaches the next row.
        int[] screens = {11, 13, 12, 14, 2, 3, 9, 21, 21, 7};
        for (int i = 0; i < screens.length; i++) {
            press(-2);
            press(-5);
            assertEquals(screens[i], top().state);
            // the equipment screen first clears its "no cards" notice
            for (int k = 0; k < 2 && top() != pause; k++) {
                press(-7);
            }
            frames(1);
            assertSame(pause, top());
            // Back leaves every screen, the confirmations of state 21 included, with confirmCount
            // still 0, as a No would.
            assertEquals(0, game.confirmCount);
        }
        // The eleventh Down wraps to row 0, whose Fire resumes the world map.
        press(-2);
        press(-5);
        assertEquals(1, top().state);
    }

    @Test
    public void pauseMenuOnAMapIsShorterInBattleAndToTitleLeavesTheMap() {
        toFirstMap();
        // Fire starts a battle; Back during it opens the shorter battle menu.
        press(-5);
        press(-7);
        assertSame(GameScene.basicBattleMenu, GameScene.activeMenu);
        // entry 8 is row 7 of the battle menu
        press(-1);
        press(-1);
        press(-5);
        assertEquals(21, top().state);
        // -6 accepts the question; two frames later the title is on top, with the map, its event
        // and the battle cleared.
        press(-6);
        frames(2);
        assertEquals(0, top().state);
        assertNull(game.currentMap);
        assertNull(game.currentEvent);
        assertFalse(game.inBattle);
    }

    @Test
    public void eventListReportsNothingThenTheVisitOfMapOne() {
        toCity();
        press(-5);
        GameScene list = top();
        // Fire opens the first entry's detail; dialogId -1 means there is no dialog to play yet,
        // and Fire closes it.
        press(-5);
        assertTrue(list.inDetail);
        assertEquals(-1, list.dialogId);
        press(-5);
        assertFalse(list.inDetail);
        // leave, visit map 1 (cell 2), come back to cell 0
        press(-7);
        press(-1);
        press(-5);
        press(-3);
        press(-5);
        until(() -> game.currentMap != null);
        game.frame();
        // Map 1's event sets flag 159 = 158 + 1; the party then leaves by Left to cell 2 and Down
        // to cell 0.
        assertEquals(1, game.eventFlags[159]);
        press(-7);
        press(-3);
        press(-2);
        press(-5);
        until(() -> top().state == 16);
        // Back at the capital, the detail now plays dialog 82 and moves quest 1 to state 2 and
        // quest 15 to state 1.
        press(-5);
        press(-5);
        assertEquals(82, top().dialogId);
        assertEquals(2, game.questStates[1]);
        assertEquals(1, game.questStates[15]);
        // Back on the dialog returns to the list, state 18; three Rights from cell 0 then reach
        // cell 3, where Right from 2 wrapped to 0 before, so the visit opened it.
        press(-7);
        assertEquals(18, top().state);
        press(-7);
        press(-1);
        press(-5);
        GameScene world = top();
        press(-4);
        press(-4);
        press(-4);
        assertEquals(3, world.curCell);
    }

    @Test
    public void mapListEntersTheChosenMapAndMerchantOpens() {
        toFirstMap();
        // Down on the map opens the pay shop, state 23; after Back, Up opens the map list, state
        // 19.
        press(-2);
        assertEquals(23, top().state);
        press(-7);
        press(-1);
        GameScene list = top();
        assertEquals(19, list.state);
        // Up from entry 0 wraps to 11, so the list has 12 entries; two Downs give 0 and 1.
        press(-1);
        assertEquals(11, list.cursor);
        press(-2);
        press(-2);
        assertEquals(1, list.cursor);
        // Back closes the list without travelling: the stack is empty and map 0 is still current.
        press(-7);
        assertEquals(0, game.sceneStack.size());
        assertEquals(0, game.currentMap.id);
        press(-1);
        press(-2);
        press(-5);
        // Map 2 is entered, and its event shows dialog 72 = 70 + 2.
        assertEquals(2, game.currentMap.id);
        game.frame();
        assertEquals(72, top().dialogId);
    }

    @Test
    public void pauseMenuHintsShowOneAfterAnotherOnceOnlyWithTutorialsOn() {
        // A fresh array of 18 flags marks every hint as not yet shown.
        game.hintShown = new boolean[18];
        newGame();
        press(-7);
        frames(2);
        assertEquals(5, top().state);
        // Tutorials are switched on only after the pause menu is up; from then each frame opens
        // the next unseen hint, state 7, in the order 3, 5, 8, 7, 10.
        game.settings[3] = 1;
        int[] order = {3, 5, 8, 7, 10};
        for (int i = 0; i < order.length; i++) {
            game.frame();
            assertEquals(7, top().state);
            assertEquals(order[i], top().dialogId);
            int size = game.sceneStack.size();
            // Asking for another hint while one is open pushes no scene.
            game.showHint(0);
            assertEquals(size, game.sceneStack.size());
            press(-7);
        }
        frames(2);
        assertEquals(5, top().state);
        // After all five are seen, Back closes the pause menu and a second Back opens it again
        // with no hint over it.
        press(-7);
        press(-7);
        frames(2);
        assertEquals(5, top().state);
    }
}
