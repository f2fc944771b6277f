/*
 * Checks the title screen and the screens it leads to (settings, intro, help and dialogs), plus
 * two utilities: line wrapping in TextUtil and reading entries from a resource pack. Tests start
 * from the harness's toTitle and move the menu with slide, which reads the cursor only after the
 * slide has settled. settings[0] decides whether the load entries appear and settings[3] whether
 * tutorials show; tests that change the slot value put it back at the end.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class TitleTest extends GameTest {
    /**
     * Moves the title cursor with one key and lets the slide settle.
     */
    static int slide(int code) {
        press(code);
        frames(7);
        return top().cursor;
    }

    @Test
    public void startLoadsTheTitleImagesOnly() {
        toTitle();
        assertEquals(0, top().state);
        assertTrue(top().active);
        // Startup loads images 4 to 13 only, leaving 14 for later, and has no loads pending.
        for (int i = 4; i <= 13; i++) {
            assertNotNull(game.images[i]);
        }
        assertNull(game.images[14]);
        assertEquals(0, game.loaderScene.pendingCount);
    }

    @Test
    public void titleMenuSkipsEntryThreeAndWithoutSaveTheLoadEntries() {
        byte slot = game.settings[0];
        // A settings[0] of -1 hides the two load entries; the old value is kept in slot and
        // restored at the end.
        game.settings[0] = -1;
        toTitle();
        // Without a save, Right from entry 0 runs 4, 5, 6, 7 and wraps to 0, and Left runs the
        // same ring backwards; entries 1 to 3 are skipped.
        assertEquals(4, slide(-4));
        assertEquals(5, slide(-4));
        assertEquals(6, slide(-4));
        assertEquals(7, slide(-4));
        assertEquals(0, slide(-4));
        assertEquals(7, slide(-3));
        assertEquals(6, slide(-3));
        assertEquals(5, slide(-3));
        assertEquals(4, slide(-3));
        assertEquals(0, slide(-3));
        // With slot 0 set, the load entries 1 and 2 reappear, but Right from 2 still jumps over 3
        // to 4.
        game.settings[0] = 0;
        assertEquals(1, slide(-4));
        assertEquals(2, slide(-4));
        assertEquals(4, slide(-4));
        game.settings[0] = slot;
    }

    @Test
    public void titleEntriesOpenTheirScreensOverTheTitle() {
        byte slot = game.settings[0];
        game.settings[0] = 0;
        // Pairs of title entry and the state of the screen it opens: entry 2 gives state 2, 4
        // gives 3, 5 gives 4 and 6 gives 22.
        int[][] entries = {{2, 2}, {4, 3}, {5, 4}, {6, 22}};
        for (int i = 0; i < entries.length; i++) {
            toTitle();
            while (top().cursor != entries[i][0]) {
                slide(-4);
            }
            press(-5);
            // Tutorial hints are closed first so the top scene is the entry's own screen, sitting
            // over the title for a stack of two.
            closeTutorials();
            assertEquals(entries[i][1], top().state);
            assertEquals(2, game.sceneStack.size());
            // Back closes the screen; one frame later the title is on top and active again.
            press(-7);
            frames(1);
            assertEquals(0, top().state);
            assertTrue(top().active);
        }
        game.settings[0] = slot;
    }

    @Test
    public void settingsTurnTutorialsOffAndKeepItAcrossARestart() {
        toTitle();
        game.settingsScene.open();
        closeTutorials();
        // Left in the settings sets the tutorial setting, settings[3], to 0.
        press(-3);
        assertEquals(0, game.settings[3]);
        press(-7);
        assertEquals(0, top().state);
        // A second GameCanvas built on the same midlet also has settings[3] at 0.
        GameCanvas restarted = new GameCanvas(game.midlet);
        game.resetScenes();
        assertEquals(0, restarted.settings[3]);
        // Tutorials are off now, so the settings screen is used without closing hints; Right turns
        // them back on and Fire leaves.
        game.settingsScene.open();
        frames(1);
        press(-4);
        assertEquals(1, game.settings[3]);
        press(-5);
        restarted = new GameCanvas(game.midlet);
        game.resetScenes();
        assertEquals(1, restarted.settings[3]);
    }

    @Test
    public void introScrollsByThreeLinesBetweenItsEnds() {
        toTitle();
        game.introScene.open();
        frames(1);
        GameScene intro = top();
        // One scroll step is three text lines; scrollOffset goes negative as the text moves up.
        int step = 3 * game.textUtil.lineHeight();
        assertTrue(intro.atStart);
        assertFalse(intro.atEnd);
        // Up at the start is ignored: the offset stays 0.
        press(-1);
        assertEquals(0, intro.scrollOffset);
        press(-2);
        assertEquals(-step, intro.scrollOffset);
        assertFalse(intro.atStart);
        // Down is repeated until atEnd; a further Down leaves the offset where it is, and Up moves
        // back one step.
        while (!intro.atEnd) {
            press(-2);
        }
        int end = intro.scrollOffset;
        press(-2);
        assertEquals(end, intro.scrollOffset);
        press(-1);
        assertEquals(end + step, intro.scrollOffset);
        // -6 closes the intro and returns to the title.
        press(-6);
        assertEquals(0, top().state);
    }

    @Test
    public void helpListStepsThroughEighteenMessages() {
        toTitle();
        game.helpScene.open();
        frames(1);
        GameScene help = top();
        String[] first = help.lines;
        // Left on the first message is ignored, Right steps to the next with different lines, and
        // twenty more Rights stop at the last of 18, index 17, where canNext is false.
        press(-3);
        assertEquals(0, help.cursor);
        press(-4);
        assertEquals(1, help.cursor);
        assertFalse(first[0].equals(help.lines[0]));
        for (int i = 0; i < 20; i++) {
            press(-4);
        }
        assertEquals(17, help.cursor);
        assertFalse(help.canNext);
        press(-7);
        assertEquals(0, top().state);
    }

    @Test
    public void dialogPagesThreeLinesAtATimeAndEightyLeadsToEightyOne() {
        toTitle();
        game.dialogScene.dialogId = 80;
        game.dialogScene.open();
        frames(1);
        GameScene dialog = top();
        int expected = 0;
        for (int i = 0; i < dialog.textBlocks.length; i++) {
            // Each block pages three lines at a time, so its page count is its lines rounded up
            // over 3: (n + 2) / 3, e.g. 7 lines give 9 / 3 = 3 pages.
            expected += (dialog.textBlocks[i].length + 2) / 3;
        }
        // One text block per speaker of dialog 80.
        assertEquals(Constants.dialogSpeakers[80].length, dialog.textBlocks.length);
        // Every Fire but the last turns a page of dialog 80; the Fire on its last page switches to
        // 81.
        for (int i = 0; i < expected; i++) {
            assertEquals(80, dialog.dialogId);
            press(-5);
        }
        // the same scene shows dialog 81 from its first page
        assertEquals(6, top().state);
        assertEquals(81, top().dialogId);
        assertEquals(0, top().pageIndex);
        press(-7);
        assertEquals(0, top().state);
    }

    @Test
    public void wrapBreaksAtLineBreaksWordsAndAnyChineseCharacter() {
        TextUtil text = game.textUtil;
        // A trailing line break adds no empty line, and empty text gives one empty line rather
        // than none.
        assertArrayEquals(new String[]{"ab", "cd"}, text.wrap("ab\ncd\n", 176));
        assertArrayEquals(new String[]{""}, text.wrap("", 176));
        // At exactly the width of "one two", those two words share a line and "three" moves to the
        // next.
        int width = text.stringWidth("one two");
        assertArrayEquals(new String[]{"one two", "three"}, text.wrap("one two three", width));
        String chinese = "资源载入中资源载入中";
        // Chinese text may break between any two characters: at the width of three characters the
        // first line holds three, every line fits, and the joined lines give back the input with
        // nothing dropped.
        String[] lines = text.wrap(chinese, text.stringWidth("资源载"));
        assertEquals("资源载", lines[0]);
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            assertTrue(text.stringWidth(lines[i]) <= text.stringWidth("资源载"));
            joined.append(lines[i]);
        }
        assertEquals(chinese, joined.toString());
    }

    @Test
    public void packReadsTheImagesInOrderAndRefusesAnotherFormat() {
        ResourcePack pack = new ResourcePack();
        // The format byte must match the pack: 83 opens it, while 84 makes open throw; skip(13)
        // passes 13 entries so read returns the 14th, a 158 by 190 image.
        pack.open("/res/res0.pak", (byte) 83, getClass());
        pack.skip(13);
        byte[] data = pack.read();
        Image image = Image.createImage(data, 0, data.length);
        assertEquals(158, image.getWidth());
        assertEquals(190, image.getHeight());
        pack.close();
        try {
            pack.open("/res/res0.pak", (byte) 84, getClass());
            fail();
        } catch (RuntimeException expected) {
            // not a pack of this format
        }
    }
}
