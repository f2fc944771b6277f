/*
 * Saves and loads through the pause menu's save screen, the title's load screen and
 * GameCanvas.saveGame and loadGame, with slots kept as record stores save0 to save4. settings[0]
 * names the slot saveGame writes and the load screen's first choice, and is -1 for none. Every
 * test starts and ends with all five slots deleted. Afterwards the settings are written back with
 * the tutorial flag restored.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SaveTest extends GameTest {
    @Before
    public void slotsEmpty() {
        emptySlots();
    }

    @After
    public void restoreSettings() {
        emptySlots();
        // restoreTutorials runs before saveSettings so that the settings written are the restored
        // ones rather than the ones a test left.
        restoreTutorials();
        game.saveSettings();
    }

    private static void emptySlots() {
        for (int i = 0; i < 5; i++) {
            try {
                RecordStore.deleteRecordStore("save" + i);
            } catch (Exception e) {
                // the slot was empty
            }
        }
        game.settings[0] = -1;
    }

    /**
     * The save screen from the pause menu: entry 7 is three rows up from the first.
     */
    private static void openSave() {
        press(-7);
        press(-1);
        press(-1);
        press(-1);
        press(-5);
        // State 9 is the save screen.
        assertEquals(9, top().state);
    }

    /**
     * Map 1 (world-map cell 2), with its arrival dialog closed.
     */
    private static void enterMap1() {
        press(-4);
        press(-4);
        press(-5);
        // Sixteen frames carry the entry into the map until currentMap is set; after one more
        // frame, -7 closes the arrival dialog and no scene is left.
        frames(16);
        assertNotNull(game.currentMap);
        game.frame();
        press(-7);
        assertEquals(0, game.sceneStack.size());
    }

    @Test
    public void saveChoosesSlotsAndAsksBeforeOverwriting() {
        newGame();
        game.money = 4321;
        openSave();
        GameScene save = top();
        // The screen starts on slot 0, which is empty, so there is no preview.
        assertEquals(0, save.choice);
        assertNull(save.previewPixels);
        press(-5);
        // -5 on an empty slot saves at once: settings[0] becomes 0, the preview holds 52 * 64
        // pixels and choiceLabels[1] shows the money.
        assertEquals(0, game.settings[0]);
        assertEquals(52 * 64, save.previewPixels.length);
        assertEquals("4321", save.choiceLabels[1]);
        // Moving to empty slot 1 drops the preview; moving back reads slot 0's labels again.
        press(-4);
        assertEquals(1, save.choice);
        assertNull(save.previewPixels);
        press(-3);
        assertEquals("4321", save.choiceLabels[1]);

        game.money = 99;
        // On a used slot the first -5 only asks; -7 cancels and stays on the save screen, and slot
        // 0 still holds 4321.
        press(-5);
        assertTrue(save.confirmOverwrite);
        press(-7);
        assertFalse(save.confirmOverwrite);
        assertSame(save, top());
        game.loadSavePreview(0);
        assertEquals("4321", game.savePreviewLabels[1]);
        // The first press asks and the second overwrites, so the labels then show 99.
        press(-5);
        press(-5);
        assertFalse(save.confirmOverwrite);
        assertEquals("99", save.choiceLabels[1]);
        press(-7);
        assertEquals(5, top().state);
    }

    @Test
    public void saveInBattleOnlyShowsTheNotice() {
        newGame();
        enterMap1();
        press(-5);
        assertTrue(game.inBattle);
        openSave();
        // In battle the save screen opens on overlay 0, and -5 only returns to state 5: slot 0 has
        // no preview and settings[0] is still -1.
        assertEquals(0, top().overlay);
        press(-5);
        assertEquals(5, top().state);
        game.loadSavePreview(0);
        assertNull(game.savePreviewLabels);
        assertEquals(-1, game.settings[0]);
    }

    @Test
    public void titleLoadsAUsedSlotAndBackReturns() {
        toTitle();
        press(-4);
        // no save: the load entry is skipped
        assertEquals(4, top().cursor);
        newGame();
        game.money = 2468;
        game.settings[0] = 2;
        // saveGame writes slot 2 because settings[0] names it.
        game.saveGame();
        newGame();
        toTitle();
        press(-4);
        // With a save present the load entry at 1 is reached, and the load screen, state 10,
        // starts on slot 2.
        assertEquals(1, top().cursor);
        press(-5);
        assertEquals(10, top().state);
        assertEquals(2, top().choice);
        press(-7);
        assertEquals(0, top().state);
        frames(1);
        assertTrue(top().active);

        press(-5);
        press(-3);
        assertNull(top().previewPixels);
        // -5 on empty slot 1 keeps the load screen and loads nothing, so money stays at 1000, the
        // amount newGame left.
        press(-5);
        assertEquals(10, top().state);
        assertEquals(1000, game.money);
        press(-4);
        press(-5);
        // Loading slot 2 brings back 2468 and leaves a single scene, in state 1.
        assertEquals(2468, game.money);
        assertEquals(1, top().state);
        assertEquals(1, game.sceneStack.size());
    }

    @Test
    public void loadedGameEqualsTheSavedOne() {
        newGame();
        enterMap1();
        int[] ids = {1, 5, 9, 36, 38, 40};
        for (int i = 0; i < ids.length; i++) {
            game.addItem(ids[i]);
        }
        Card weapon = (Card) game.items.elementAt(1);
        Card armor = (Card) game.items.elementAt(2);
        ((Card) game.gems.elementAt(0)).insertInto(weapon);
        ((Card) game.gems.elementAt(1)).insertInto(armor);
        Hero hero = (Hero) game.heroes.elementAt(0);
        hero.weapon = weapon;
        hero.armor = armor;
        hero.statPoints = 1;
        hero.baseStats.values[7] = 1234;
        hero.baseStats.values[8] = 4;
        hero.baseStats.values[9] += 3;
        hero.updateStats();
        game.money = 5555;
        game.questStates[1] = 2;
        game.eventFlags[100] = 3;
        game.unlockedLocations[7] = 1;
        game.mapEntry = 7;
        game.settings[0] = 3;
        // Saved on map 1 into slot 3; the snapshot is taken before newGame replaces the game's
        // fields.
        game.saveGame();
        String saved = snapshot();

        newGame();
        game.settings[0] = 3;
        game.loadGame();
        assertEquals(saved, snapshot());
        assertEquals(1, game.currentMap.id);
        // the arrival event was done before the save
        game.frame();
        assertEquals(0, game.sceneStack.size());
    }

    @Test
    public void saveSurvivesARestart() {
        newGame();
        enterMap1();
        press(-3);
        game.money = 777;
        openSave();
        press(-4);
        press(-5);
        GameCanvas first = game;
        // first keeps the running canvas so that finally can put it back whatever the asserts do.
        try {
            // a restart: a new canvas reads the settings and the save back
            GameCanvas fresh = new GameCanvas(game.midlet);
            assertEquals(1, fresh.settings[0]);
            // game is switched so that press, top and frame drive the new canvas.
            game = fresh;
            fresh.settings[3] = 0;
            fresh.titleScene.open();
            press(-4);
            press(-5);
            assertEquals(1, top().choice);
            press(-5);
            assertEquals(777, fresh.money);
            assertNull(fresh.currentMap);
            assertEquals(1, top().state);
            // The loaded game has no current map and opens in state 1 with prevCell 2, the
            // world-map cell of map 1.
            assertEquals(2, top().prevCell);
        } finally {
            // scenes act on the canvas that built the last of them
            game = first;
            game.resetScenes();
            toTitle();
        }
    }

    /**
     * Writes every compared field into one string, with sockets and worn cards as positions in
     * game.gems and game.items, so two snapshots compare by content rather than by Card objects.
     */
    private static String snapshot() {
        StringBuffer s = new StringBuffer();
        s.append(game.money).append(' ').append(game.mapId).append(' ').append(game.mapEntry).append(' ')
                .append(game.currentMap != null).append(Arrays.toString(game.questStates))
                .append(Arrays.toString(game.eventFlags)).append(Arrays.toString(game.eventDone))
                .append(Arrays.toString(game.unlockedLocations)).append(Arrays.toString(game.unlocks));
        for (int i = 0; i < game.gems.size(); i++) {
            Card gem = (Card) game.gems.elementAt(i);
            s.append(" gem ").append(gem.id).append(gem.inserted);
        }
        for (int i = 0; i < game.items.size(); i++) {
            Card card = (Card) game.items.elementAt(i);
            s.append(" card ").append(card.id);
            for (int j = 0; j < card.socketCount; j++) {
                s.append(',').append(game.gems.indexOf(card.sockets[j]));
            }
        }
        for (int i = 0; i < game.heroes.size(); i++) {
            Hero hero = (Hero) game.heroes.elementAt(i);
            s.append(" hero ").append(hero.type).append(' ').append(hero.statPoints).append(' ')
                    .append(hero.skillPoints).append(Arrays.toString(hero.baseStats.values))
                    .append(Arrays.toString(hero.totalStats.values)).append(game.items.indexOf(hero.weapon))
                    .append(game.items.indexOf(hero.armor));
        }
        return s.toString();
    }
}
