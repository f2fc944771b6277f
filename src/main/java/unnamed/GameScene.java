/*
 * Runs one screen of the game at a time (title menu, world map, settings, text pages, dialogs,
 * image loader, save and load slots, quests, skills, equipment, gems, shops and message boxes),
 * with every method switching on state. open resets per-screen fields, pushes the scene on
 * game.sceneStack and calls enter, which requests images through the shared loader scene and then
 * sets active. paint calls enter again while active is false, so a screen that stopped to show a
 * tutorial finishes its setup on a later frame. Confirmations travel through game.confirmCount,
 * which the message scene raises and the caller reads on a later frame.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One scene of the game: menus, dialogs, shops and the resource loader.
 * The behaviour is selected by {@link #state}.
 */
public final class GameScene implements Constants {
    /**
     * Static, so every scene shares the canvas passed to the most recent constructor; key flags,
     * images, settings, the scene stack and the other scenes are all reached through it.
     */
    public static GameCanvas game;
    /**
     * False until enter finishes. paint runs enter instead of drawing while it is false, and a
     * scene clears it before opening another scene on top, so the covered scene neither paints nor
     * handles input until it is entered again.
     */
    public boolean active;

    // frames painted while active, drives the blinking arrows
    public int frameCount;
    /**
     * Fixed by the constructor and never changed here. The values this code handles are 0 title, 1
     * world map, 2 settings, 3 to 4 and 7 scrolling text, 5 pause menu, 6 dialog, 8 loader, 9
     * save, 10 load, 11 quests, 12 skills, 13 equipment, 14 gems, 15 and 23 shops, 16 service
     * menu, 18 event list, 19 map list, 21 message box and 22 message list.
     */
    public int state;

    // text scrolling
    public boolean atStart = false;            // text is scrolled to its start
    /**
     * Set by updateScroll once contentHeight + scrollOffset fits in viewHeight. The quest screen
     * sets atStart and atEnd itself, to hide the up or down arrow of its two quest kinds.
     */
    public boolean atEnd = false;              // text is scrolled to its end
    /**
     * paintPageArrows skips the flagged arrow and then clears both flags, so a screen that wants
     * an arrow hidden must set the flag again on every frame, as the slot screens do at the first
     * and last slot.
     */
    public boolean hidePrev = false;           // hide the left page arrow once
    public boolean hideNext = false;           // hide the right page arrow once
    /**
     * canScrollUp and canScrollDown are both true only when setScroll finds the content taller
     * than the view; paintScrollArrows needs one of them, or forceDraw, to draw an arrow.
     */
    public boolean canScrollUp = false;        // text can scroll up
    public boolean canScrollDown = false;      // text can scroll down
    /**
     * canPrev and canNext are recomputed by each screen just before paintPageArrows and decide
     * whether the left and right arrows appear.
     */
    public boolean canPrev = false;
    public boolean canNext = false;
    /**
     * viewHeight is the height of the visible window, in pixels.
     */
    public int viewHeight = 0;
    /**
     * Pixels moved per up or down press in updateScroll; the text screens pass three line heights,
     * the message box one.
     */
    public int scrollStep = 0;
    /**
     * Total height of the wrapped text, usually the line count times textUtil.lineHeight().
     */
    public int contentHeight = 0;
    /**
     * Added to the text's y position, so it is 0 at the top and goes negative as the reader
     * scrolls down.
     */
    public int scrollOffset = 0;

    // text
    public String[] lines;
    /**
     * textUtil and packReader are static and reset by every constructor from the canvas, so all
     * scenes share one text renderer and one pack reader.
     */
    public static TextUtil textUtil;
    public static ResourcePack packReader;

    // menu
    public int cursor;
    /**
     * stripRow is the strip row of the entry now selected on the title screen; paintScene draws
     * the strip 20 pixels higher for each row.
     */
    public int stripRow = 0;
    /**
     * The strip row of the entry that was selected before the last move; it slides out while
     * stripRow slides in.
     */
    public int prevStripRow = 0;
    /**
     * Cursor before the last left or right move; handleInput copies it into prevStripRow every
     * frame.
     */
    public int prevCursor = 0;
    /**
     * Horizontal offset of the incoming entry: set to +140 or -140 on a move and stepped 20 pixels
     * toward 0 per frame, so it settles after 7 frames.
     */
    public int slideInX = 0;
    /**
     * Offset of the outgoing entry: it starts at 0 on a move and reaches -140 or +140 as slideInX
     * reaches 0; at rest it is -140, off the 158-pixel clip.
     */
    public int slideOutX = -140;

    // pause menu entries
    public static final int[] basicMenu;
    public static final int[] fullMenu;
    /**
     * basicBattleMenu drops entries 4 and 10 and battleMenu drops only 4; choosePauseMenu() uses these
     * two while in battle.
     */
    public static final int[] basicBattleMenu;
    public static final int[] battleMenu;
    /**
     * Static and shared by all scenes; choosePauseMenu() sets it each time the pause menu opens,
     * and paintScene and handleInput index it with cursor.
     */
    public static int[] activeMenu;

    // for state 1
    public boolean moving = false;
    /**
     * Counts frames of a trip: 0 to 10 moves the marker, 11 to 15 holds it at the target, and
     * above 15 ends the trip.
     */
    public int moveTick = 0;
    public int fromCell = 0;
    public int toCell = 0;
    /**
     * prevCell is the cell the marker stands on; curCell is the cell highlighted by the keys and
     * shown by name under the map.
     */
    public int prevCell;
    public int curCell;
    /**
     * Frames on the map; every 6 frames (animTick / 6 % 2) the pointer moves one pixel diagonally.
     */
    public int animTick;

    /**
     * Per map cell: x and y inside the 9-pixel frame, and a value copied into game.mapEntry on
     * travel (0 for every cell). The index also selects unlockedLocations and mapNames; cells 0 to
     * 2 are group cells and cells 3 to 12 belong to those groups in fours.
     */
    public final int[][] cellCoords = {{10, 42, 0}, {60, 26, 0}, {26, 55, 0}, {34, 77, 0}, {95, 75, 0}, {139, 101, 0},
            {126, 113, 0}, {85, 103, 0}, {74, 138, 0}, {102, 138, 0}, {111, 39, 0}, {49, 121, 0}, {33, 101, 0}};

    // for state 2
    public int textTick;

    // for dialog
    public int dialogId;
    /**
     * Wrapped lines per block: one block per page in a dialog, and for a quest block 0 is the
     * title, block 1 a second heading and block 2 the body.
     */
    public String[][] textBlocks;
    /**
     * A multiple of 3, because the dialog box shows three lines and every scroll moves three
     * lines.
     */
    public int pageScroll;      // lines scrolled in the current page
    public int pageLength;      // how many lines in the current page
    /**
     * Also indexes Constants.dialogSpeakers[dialogId], whose length is the number of pages.
     */
    public int pageIndex;

    // for state 8: 0 = nothing to do, 1 = to load, 2 = to unload
    public byte[] slotState;
    /**
     * slotState holds one byte per image (0 to 238). pendingCount counts slots marked 1 or 2, and
     * loadedCount counts images loaded in the current pass; the bar uses their ratio.
     */
    public int loadedCount;
    public int pendingCount;
    /**
     * loadFrom and loadTo bound the slots marked since the last pass. They start as the empty
     * range 238..0 so that the first Math.min and Math.max take the requested bounds.
     */
    public int loadFrom;
    public int loadTo;
    /**
     * loadProgress and loadTarget are percents: the bar fills from loadProgress up to loadTarget
     * as loadedCount approaches pendingCount. setLoadTarget clamps the target to 1 to 100.
     */
    public int loadProgress;
    public int loadTarget;
    /**
     * When false, the loader's paint draws nothing.
     */
    public boolean redraw = true;

    // save slots
    public String[] choiceLabels;
    /**
     * Pixels of the selected slot's preview as given by game.loadSavePreview; null means the slot
     * is empty, so dashes are drawn instead.
     */
    public int[] previewPixels;
    /**
     * The save or load slot shown, 0 to 4; paint adds 1 for the label.
     */
    public int choice;
    /**
     * In the save screen, true after the first fire on a used slot; the next fire saves and Back
     * only clears it.
     */
    public boolean confirmOverwrite;
    /**
     * -1 means no overlay; 0 or above replaces the screen with a notice, whose text depends on the
     * state.
     */
    public int overlay;
    /**
     * Number of slots in the load screen; enter sets it to 5.
     */
    public int choiceCount;

    /**
     * Position in listItems of the quest shown, or -1 when the list is empty.
     */
    public int questIndex = 0;
    /**
     * Only quests whose entry in game.questStates equals this value are listed; the keys keep it
     * at 1 or 2.
     */
    public int questKind = 0;

    /**
     * The list of whatever the scene works on.
     */
    public Vector listItems = new Vector();
    /**
     * "n / m" counter for the quest list; loadQuestText leaves the old text when the list is
     * empty, and paint only draws it when there is something to count.
     */
    public String counterText;
    /**
     * Index in listItems of the hero shown in the skill screen; a byte, so more than 127 heroes
     * would overflow.
     */
    public byte listIndex;
    /**
     * The hero being worked on: the skill screen's hero, the equipment screen's hero, or in the
     * shops the hero wearing the card shown.
     */
    public Hero hero;
    /**
     * Width in pixels of the 100-pixel experience bar; computeExpPercent gives it.
     */
    public int expPercent;
    /**
     * Total experience at which the next level starts; paint shows it as "exp/nextExp".
     */
    public int nextExp;
    /**
     * Per skill group: the index in textRes.skillNames of the group's title, and how many
     * sub-entries follow. For example group 11 is {34, 4}: the title is name 34, rows are names 35
     * to 38, and the row cursor ranges 0 to 3.
     */
    public final int[][] skillRanges = {{0, 3}, {4, 3}, {8, 3}, {12, 3}, {16, 3}, {20, 3}, {0, 0}, {24, 2}, {27, 2},
            {0, 0}, {30, 3}, {34, 4}, {0, 0}, {0, 0}, {39, 4}, {0, 0}};
    /**
     * While true, paintScene shows textRes.miscText[11] instead of the help lines and counts tick
     * down to 0.
     */
    public boolean skillChanged;
    /**
     * Parallel line arrays from buildDiffText or setResult. detailValues holds the old values,
     * detailNewValues the new ones and detailMarks the up, down or equal marks; setResult fills only
     * names and values.
     */
    public String[] detailNames;
    public String[] detailValues;
    public String[] detailNewValues;
    public String[] detailMarks;
    /**
     * savedStatPoints and savedSkillPoints hold statPoints and skillPoints from when allocation began, so Back
     * can restore them and confirming can tell whether anything changed.
     */
    public int savedStatPoints;
    public int savedSkillPoints;
    /**
     * The page shown in the skill screen, indexing skillOrder; page 0 is the stats page.
     */
    public int skillIndex;
    /**
     * Page list built by prepareSkills: 0 first, then every skill group in which the hero has a
     * level.
     */
    public int[] skillOrder;
    /**
     * Saved stat values before allocating points.
     */
    public int[] savedStats = new int[5];
    /**
     * Selected gem in listItems for the gem screen; enter clamps it to the list's end.
     */
    public int listCursor = 0;
    /**
     * Selected card in the equipment list; showEquipItem reads it.
     */
    public int detailCursor;
    /**
     * Selected row in the card's action list; curItem.doAction receives it.
     */
    public int actionCursor;
    /**
     * blinkTick and countTick wrap at 10, and paint uses value / 5 * 2 so the cursor jumps 2
     * pixels every 5 frames.
     */
    public byte blinkTick;
    public byte countTick;

    /**
     * The card shown in the equipment and shop screens, and in the gem screen the item the gems
     * belong to.
     */
    public Card curItem;
    /**
     * 0 = insert a gem into the selected item, 1 = take a gem out of it.
     */
    public int listMode;
    /**
     * The item the gem screen works on; the caller sets it before opening that screen.
     */
    public Card selItem;
    /**
     * The gem shown in the gem screen; enter also uses it as a loop variable.
     */
    public Card curGem;

    /**
     * Position of curItem in listItems in the shop screens.
     */
    public int cardIndex;
    /**
     * In the shops, false shows the buy or sell menu and true the card browser; in state 18, true
     * means the event list was confirmed.
     */
    public boolean inDetail;
    /**
     * The hero whose stats buildDiffText compares; null for gems and cards no hero can use.
     */
    public Hero targetHero;

    /**
     * Per-state timer: the auto-scroll position in state 3, the countdown for the change message
     * in state 12, and a frame count in state 16.
     */
    public int tick;
    /**
     * In the equipment screen, false lists the heroes and true browses the picked hero's cards.
     */
    public boolean inHeroPick;
    public Hero pickedHero = null;
    public int heroCount;
    public int heroCursor = 0;
    /**
     * State 18's step: enter resets it to 0, and handleInput sets it to 1 before confirmation.
     */
    public int subState;

    /**
     * The text passed to setMessage. handleInput compares it by reference with
     * textRes.miscText[15] to decide which key confirms.
     */
    public String message;
    /**
     * rewardA is always shown on the result page. rewardB adds the victory heading and its own row
     * only when it is not 0.
     */
    public int rewardA;
    public int rewardB;
    /**
     * rewardCounts is indexed by item id, and rewardFlags by hero position; setResult replaces an
     * array with nothing but zeros or falses by null.
     */
    public int[] rewardCounts;
    public boolean[] rewardFlags;
    /**
     * Picks between the battle result page (true) and a plain message (false) in state 21.
     */
    public boolean showResult;
    public TextTable textRes;

    // last image index held by each resource pack
    public final int[] packBounds = {47, 84, 137, 180, 238};

    static {
        // Menus are built once here; scenes switch activeMenu between these shared arrays without
        // copying them.
        basicMenu = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
        fullMenu = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
        basicBattleMenu = new int[]{0, 1, 2, 3, 5, 6, 7, 8, 9};
        battleMenu = new int[]{0, 1, 2, 3, 5, 6, 7, 8, 9, 10};
    }

    /**
     * Only the loader (state 8) and the title menu need extra setup; every other screen
     * initialises itself in open and enter.
     */
    public GameScene(GameCanvas gameCanvas, int sceneState) {
        state = sceneState;
        game = gameCanvas;
        textUtil = game.textUtil;
        packReader = game.resourcePack;
        // Every constructor overwrites the static game, textUtil and packReader, so all scenes
        // must be built from the same canvas.
        switch (state) {
            case 0:
                stripRow = 0;
                prevStripRow = 0;
                prevCursor = 0;
                break;
            case 8:
                // One byte per image slot 0 to 238, matching the last index in packBounds.
                slotState = new byte[239];
                for (int i = 0; i < 239; i++) {
                    slotState[i] = 0;
                }
                // Empty range (from above to), so the first toggleRange or releaseRange call sets
                // both ends.
                loadFrom = 238;
                loadTo = 0;
                pendingCount = 0;
                loadedCount = 0;
                loadProgress = 0;
                // The bar fills to 100 percent unless setLoadTarget lowers the target.
                loadTarget = 100;
                break;
            default:
                break;
        }
        textRes = game.textTable;
    }

    /**
     * Prepares the scene's resources and data; called when it opens or resumes.
     */
    public final void enter() {
        switch (state) {
            case 0:
                // The title screen first marks every loaded image for release, then re-requests
                // only images 4 to 13, so the loader frees everything else in the same pass.
                game.loaderScene.releaseAll();
                game.loaderScene.toggleRange(13, 13);
                game.loaderScene.toggleRange(4, 12);
                game.loaderScene.open();
                game.autoScroll = false;
                break;
            case 1: {
                // Replaced with an empty array so that cached data can be freed.
                game.cachedData = new byte[0];
                animTick = 0;
                game.loaderScene.toggleRange(14, 16);
                game.loaderScene.toggleRange(4, 12);
                game.loaderScene.toggleRange(220, 221);
                game.loaderScene.open();
                break;
            }
            case 2:
                cursor = 0;
                game.loaderScene.toggleRange(4, 12);
                game.loaderScene.open();
                // Tutorial 10 runs once, only while settings[3] (switched in the settings screen)
                // is not 0; tutorialShown[10] is set before the tutorial opens, so the next enter
                // skips it.
                if (game.tutorialShown[10] == 0 && game.settings[3] != 0) {
                    game.tutorialShown[10] = 1;
                    game.tutorialCache = null;
                    active = false;
                    game.tutorialScene.dialogId = 10;
                    game.tutorialScene.open();
                    return;
                }
                break;
            case 3: {
                game.loaderScene.toggleRange(4, 12);
                game.loaderScene.open();
                DataInputStream stream = TextUtil.openStream(getClass().getResourceAsStream("/res/1.utf"));
                lines = textUtil.wrap(TextUtil.readString(stream, 0), 154);
                TextUtil.closeStream(stream);
                // 140 / lineHeight * lineHeight rounds the view down to whole lines; with 13-pixel
                // lines that is 10 * 13 = 130 pixels, and each press scrolls 39.
                setScroll(140 / textUtil.lineHeight() * textUtil.lineHeight(), lines.length * textUtil.lineHeight(),
                        3 * textUtil.lineHeight(), 0);
                // Starts the automatic scroll 10 pixels below the top, because paint draws at
                // scrollOffset - tick.
                tick = -10;
                break;
            }
            case 4: {
                game.loaderScene.toggleRange(4, 12);
                game.loaderScene.open();
                DataInputStream stream = TextUtil.openStream(getClass().getResourceAsStream("/res/2.utf"));
                lines = textUtil.wrap(TextUtil.readString(stream, 0), 120);
                TextUtil.closeStream(stream);
                setScroll(140 / textUtil.lineHeight() * textUtil.lineHeight(), lines.length * textUtil.lineHeight(),
                        3 * textUtil.lineHeight(), 0);
                System.out.println("fm.getHeight():" + textUtil.lineHeight() + " "
                        + lines.length * textUtil.lineHeight());
                break;
            }
            case 5:
                game.loaderScene.toggleRange(4, 12);
                game.loaderScene.open();
                break;
            case 6: {
                pageScroll = 0;
                pageIndex = 0;
                System.gc();
                // Dialogs are stored 55 per file. For example dialog 82 reads entry 82 % 55 = 27
                // of dialogs1.utf; every string in the entry becomes one page.
                String path = "/res/dialogs" + dialogId / 55 + ".utf";
                DataInputStream stream = TextUtil.openStream(getClass().getResourceAsStream(path));
                // The explicit collections around the read give memory back between steps that
                // allocate large strings.
                System.gc();
                String[] texts = TextUtil.readStrings(stream, dialogId % 55);
                TextUtil.closeStream(stream);
                System.gc();
                textBlocks = new String[texts.length][];
                for (int i = 0; i < textBlocks.length; i++) {
                    textBlocks[i] = textUtil.wrap(texts[i], 90);
                    // Each raw string is dropped once it is wrapped, so only the wrapped copy
                    // stays.
                    texts[i] = null;
                }
                // Dialogs always start on page 0; pageLength tells handleInput when three-line
                // scrolling must switch to the next page.
                pageLength = textBlocks[0].length;
                game.loaderScene.toggleRange(4, 12);
                game.loaderScene.toggleRange(17, 26);
                game.loaderScene.open();
                break;
            }
            case 7: {
                game.loaderScene.toggleRange(4, 12);
                game.loaderScene.open();
                DataInputStream stream = TextUtil.openStream(getClass().getResourceAsStream("/res/messages.utf"));
                // Message dialogId of messages.utf is wrapped to 120 pixels and scrolls three
                // lines at a time in a 160-pixel window.
                lines = textUtil.wrap(TextUtil.readString(stream, dialogId), 120);
                TextUtil.closeStream(stream);
                setScroll(160, lines.length * textUtil.lineHeight(), 3 * textUtil.lineHeight(), 0);
                break;
            }
            case 8: {
                // Set first because the loader paints itself during loading and paint would call
                // enter again while active were false.
                active = true;
                // A progress value left at the target from the last pass restarts the bar at 0.
                if (loadProgress >= loadTarget) {
                    loadProgress = 0;
                }
                // Nothing marked: close at once, so the caller's open returns with nothing done.
                if (pendingCount == 0) {
                    close();
                    return;
                }
                // Releases every image marked 2 before loading any, so the memory is free for the
                // new images.
                for (int i = loadFrom; i <= loadTo; i++) {
                    if (slotState[i] == 2) { // remove
                        game.images[i] = null;
                        pendingCount--;
                        slotState[i] = 0;
                    }
                }
                System.gc();
                // If the pass only released images, nothing is left to load and the pack files
                // stay closed.
                if (pendingCount == 0) {
                    close();
                    return;
                }
                loadedCount = 0;
                // Index of the first image held by the pack being checked; packBounds gives each
                // pack's last index, so pack 1 starts at 48 and pack 2 at 85.
                int startIndexInPak = 0;
                for (int pak = 0; pak < packBounds.length; pak++) {
                    int endIndex = packBounds[pak];
                    // Packs that end before loadFrom are skipped without opening them.
                    if (loadFrom <= endIndex) {
                        int drawStepCounter = 0;
                        packReader.open("/res/res" + pak + ".pak", (byte) 83, getClass());
                        // skip the images before the range
                        packReader.skip(loadFrom - startIndexInPak);
                        endIndex = Math.min(loadTo, endIndex);
                        // Walks loadFrom up to the end of the range or of this pack; each slot
                        // reads one entry or skips one, so the reader stays in step with the
                        // indexes.
                        for (int i = loadFrom; i <= endIndex; i++) {
                            if (slotState[i] == 1) { // to load
                                byte[] data = packReader.read();
                                game.images[i] = Image.createImage(data, 0, data.length);
                                loadedCount++;
                                // draw the progress from time to time
                                if (drawStepCounter < 0) {
                                    drawStepCounter = 3;
                                    game.repaint();
                                    game.serviceRepaints();
                                    System.gc();
                                } else {
                                    drawStepCounter--;
                                }
                            } else {
                                packReader.skip(1);
                            }
                            // Every slot in the walked range is cleared, including ones not
                            // marked, so the table is all 0 after the pass.
                            slotState[i] = 0;
                        }
                        packReader.close();
                        // The range ends in this pack, so no later pack is opened.
                        if (loadTo <= endIndex) {
                            break;
                        }
                        // The next pack continues from its own first image.
                        loadFrom = endIndex + 1;
                    }
                    // Also runs for skipped packs, so startIndexInPak always points at the first
                    // image of the next pack.
                    startIndexInPak = endIndex + 1;
                }
                game.repaint();
                game.serviceRepaints();
                // close empties the range and the counts; loadProgress is set after it so the bar
                // shows full until the next pass resets it.
                close();
                loadProgress = loadTarget;
                redraw = true;
                return;
            }
            case 9:
                game.loaderScene.toggleRange(4, 12);
                game.loaderScene.open();
                overlay = -1;
                // The save screen in battle only shows a notice (noticeText[6]) and closes on the
                // next key.
                if (game.inBattle) {
                    overlay = 0;
                    active = true;
                    return;
                }
                // settings[0] is the last used slot, -1 when none; Math.max turns -1 into slot 0.
                choice = Math.max(0, game.settings[0]);
                confirmOverwrite = false;
                loadChoicePreview((byte) choice);
                if (game.tutorialShown[8] == 0 && game.settings[3] != 0) {
                    game.tutorialShown[8] = 1;
                    game.tutorialCache = null;
                    active = false;
                    game.tutorialScene.dialogId = 8;
                    game.tutorialScene.open();
                    return;
                }
                break;
            case 10:
                game.loaderScene.toggleRange(4, 12);
                game.loaderScene.open();
                // Starts on the last used slot, or slot 0 when settings[0] is -1.
                choice = Math.max(0, game.settings[0]);
                choiceCount = 5;
                loadChoicePreview((byte) choice);
                if (game.tutorialShown[9] == 0 && game.settings[3] != 0) {
                    game.tutorialShown[9] = 1;
                    game.tutorialCache = null;
                    active = false;
                    game.tutorialScene.dialogId = 9;
                    game.tutorialScene.open();
                    return;
                }
                break;
            case 11:
                game.loaderScene.toggleRange(4, 12);
                game.loaderScene.open();
                // Opens on quests with state 1; loadQuestList fills listItems and loads the first
                // text.
                questKind = 1;
                loadQuestList();
                if (game.tutorialShown[13] == 0 && game.settings[3] != 0) {
                    game.tutorialShown[13] = 1;
                    game.tutorialCache = null;
                    active = false;
                    game.tutorialScene.dialogId = 13;
                    game.tutorialScene.open();
                    return;
                }
                break;
            case 12:
                game.loaderScene.toggleRange(17, 26);
                game.loaderScene.toggleRange(4, 12);
                game.loaderScene.open();
                // Picks listIndex's hero (0 from open) and builds its pages before the screen
                // shows.
                prepareSkills();
                if (game.tutorialShown[16] == 0 && game.settings[3] != 0) {
                    game.tutorialShown[16] = 1;
                    active = false;
                    game.tutorialScene.dialogId = 16;
                    game.tutorialScene.open();
                    return;
                }
                break;
            case 13:
                if (game.tutorialShown[12] == 0 && game.settings[3] != 0) {
                    game.tutorialShown[12] = 1;
                    game.tutorialCache = null;
                    active = false;
                    game.tutorialScene.dialogId = 12;
                    game.tutorialScene.open();
                    return;
                }
                // Drops the request state of every loaded image; the hero pick then re-requests
                // the images for the cards it shows.
                game.loaderScene.releaseAll();
                // No items at all: show noticeText[4] instead of the hero list.
                if (!inHeroPick && game.items.size() <= 0) {
                    overlay = 1;
                    active = true;
                    return;
                }
                // Re-entered while browsing a hero's cards, for example after returning from
                // another screen, so the card icons are requested again.
                if (inHeroPick) {
                    if (listItems.size() > 0) {
                        Enumeration enumeration = listItems.elements();
                        while (enumeration.hasMoreElements()) {
                            Card card = (Card) enumeration.nextElement();
                            // Card ids map to icon images: 18 to 23 share image 214, 24 to 26
                            // image 215, 27 to 29 image 216, 30 to 35 image 217, 36 to 40 use 218
                            // to 222 (id + 182), and lower ids use 196 + id, so id 5 uses 201.
                            if (card.id >= 18 && card.id < 24) {
                                game.loaderScene.toggleRange(214, 214);
                            } else if (card.id >= 24 && card.id < 27) {
                                game.loaderScene.toggleRange(215, 215);
                            } else if (card.id >= 27 && card.id < 30) {
                                game.loaderScene.toggleRange(216, 216);
                            } else if (card.id >= 30 && card.id < 36) {
                                game.loaderScene.toggleRange(217, 217);
                            } else if (card.id >= 36 && card.id < 41) {
                                game.loaderScene.toggleRange(196 + card.id - 14, 196 + card.id - 14);
                            } else {
                                game.loaderScene.toggleRange(196 + card.id, 196 + card.id);
                            }
                        }
                        // Image 218 and images 181 to 195 are requested for every card list,
                        // whatever cards it holds.
                        game.loaderScene.toggleRange(218, 218);
                        game.loaderScene.toggleRange(181, 195);
                        showEquipItem();
                    } else {
                        overlay = 1;
                    }
                }
                game.loaderScene.toggleRange(4, 12);
                game.loaderScene.open();
                break;
            case 14:
                overlay = -1;
                listItems.removeAllElements();
                // listMode comes from the caller; with any other value the list stays empty and
                // the empty notice is shown.
                if (listMode == 1) {
                    // gems inserted in the selected item
                    curItem = selItem;
                    for (int i = 0; i < curItem.sockets.length; i++) {
                        curGem = curItem.sockets[i];
                        if (curGem != null && curGem.inserted) {
                            listItems.addElement(curGem);
                        }
                    }
                } else if (listMode == 0) {
                    // free gems
                    curItem = selItem;
                    for (int i = 0; i < game.gems.size(); i++) {
                        curGem = (Card) game.gems.elementAt(i);
                        if (!curGem.inserted) {
                            listItems.addElement(curGem);
                        }
                    }
                }
                // the gem icons, 218 to 222 (id + 182)
                game.loaderScene.toggleRange(218, 222);
                game.loaderScene.toggleRange(4, 12);
                game.loaderScene.open();
                // Nothing to insert or remove: show noticeText[1], and handleInput ignores
                // everything but Back.
                if (listItems.size() == 0) {
                    overlay = 0;
                    active = true;
                    return;
                }
                // Keeps the remembered cursor inside the new, possibly shorter list.
                if (listCursor >= listItems.size() - 1) {
                    listCursor = listItems.size() - 1;
                }
                showListItem();
                if (game.tutorialShown[14] == 0 && game.settings[3] != 0) {
                    game.tutorialShown[14] = 1;
                    game.tutorialCache = null;
                    active = false;
                    game.tutorialScene.dialogId = 14;
                    game.tutorialScene.open();
                    return;
                }
                break;
            case 15:
            case 23:
                overlay = -1;
                game.loaderScene.toggleRange(4, 12);
                // Requests every card icon (196 to 223) and the images 181 to 195 the card drawing
                // uses, since a shop can show any card.
                game.loaderScene.toggleRange(196, 223);
                game.loaderScene.toggleRange(181, 195);
                game.loaderScene.open();
                blinkTick = 0;
                break;
            case 16:
                // Resets the frame counter used by paint.
                tick = 0;
                game.loaderScene.toggleRange(15, 15);
                game.loaderScene.toggleRange(4, 12);
                game.loaderScene.toggleRange(196, 223);
                game.loaderScene.toggleRange(9, 12);
                game.loaderScene.toggleRange(17, 26);
                game.loaderScene.toggleRange(181, 195);
                game.loaderScene.open();
                if (game.tutorialShown[15] == 0 && game.settings[3] != 0) {
                    game.tutorialShown[15] = 1;
                    game.tutorialCache = null;
                    // paint this scene as the background of the tutorial
                    game.bufferGraphics.setClip(0, 0, 176, 208);
                    active = true;
                    paint(game.bufferGraphics);
                    game.dimScreen(game.bufferGraphics, 6, 6, 6, 60);
                    active = false;
                    game.tutorialScene.dialogId = 15;
                    game.tutorialScene.open();
                    return;
                }
                break;
            case 18:
                game.loaderScene.toggleRange(196, 223);
                game.loaderScene.toggleRange(4, 12);
                game.loaderScene.toggleRange(17, 26);
                game.loaderScene.toggleRange(9, 12);
                game.loaderScene.open();
                // With no heroes the screen closes at once and enter still sets active at the end.
                heroCount = game.heroes.size();
                if (heroCount > 0) {
                    heroCursor = 0;
                    pickedHero = (Hero) game.heroes.elementAt(heroCursor);
                } else {
                    close();
                }
                inDetail = false;
                break;
            case 19:
                game.loaderScene.toggleRange(4, 12);
                game.loaderScene.open();
                break;
            case 21:
                game.loaderScene.toggleRange(4, 12);
                game.loaderScene.open();
                // Tutorial 17 only shows for a battle result in which some hero was flagged.
                if (game.tutorialShown[17] == 0 && game.settings[3] != 0 && rewardFlags != null) {
                    game.tutorialShown[17] = 1;
                    game.tutorialCache = null;
                    active = false;
                    game.tutorialScene.dialogId = 17;
                    game.tutorialScene.open();
                    return;
                }
                break;
            case 22:
                game.loaderScene.toggleRange(4, 12);
                game.loaderScene.open();
                cursor = 0;
                // Starts on message 0 of messages.utf.
                loadMessages();
                break;
            default:
                break;
        }
        active = true;
    }

    /**
     * Pushes this scene on the scene stack and starts it.
     */
    public final void open() {
        switch (state) {
            case 0: {
                // close removes the scene at index 0 each time, so this loop ends with an empty
                // stack.
                while (game.sceneStack.size() > 0) {
                    ((GameScene) game.sceneStack.elementAt(0)).close();
                }
                game.resetScenes();
                // The title opens on entry 0 with no slide, and leaves battle mode.
                cursor = 0;
                stripRow = cursor;
                prevCursor = cursor;
                prevStripRow = cursor;
                game.inBattle = false;
                break;
            }
            case 1:
                while (game.sceneStack.size() > 0) {
                    ((GameScene) game.sceneStack.elementAt(0)).close();
                }
                game.resetScenes();
                break;
            case 5:
                cursor = 0;
                // Picks the pause menu entries for this visit; activeMenu is static and shared.
                choosePauseMenu();
                break;
            case 12:
                tick = 0;
                skillChanged = false;
                // Opens in hero-pick mode with the party copied into listItems in order.
                cursor = -2;
                listIndex = 0;
                listItems.removeAllElements();
                for (int i = 0; i < game.heroes.size(); i++) {
                    listItems.addElement(game.heroes.elementAt(i));
                }
                break;
            case 13: {
                detailCursor = 0;
                actionCursor = 0;
                overlay = -1;
                cursor = 0;
                blinkTick = 0;
                countTick = 0;
                inHeroPick = false;
                // Pauses every scene already on the stack, and game.running too, while equipment
                // is edited.
                Enumeration enumeration = game.sceneStack.elements();
                while (enumeration.hasMoreElements()) {
                    ((GameScene) enumeration.nextElement()).active = false;
                }
                game.running = false;
                break;
            }
            case 15:
            case 16:
            case 23:
                cursor = 0;
                inDetail = false;
                break;
            case 18:
                subState = 0;
                break;
            default:
                break;
        }
        // enter sets it back to true unless it stops for a tutorial.
        active = false;
        game.sceneStack.addElement(this);
        enter();
    }

    /**
     * Per-state cleanup, then the scene leaves the stack. Closing a scene that is not on the stack
     * is harmless, since removeElement ignores it.
     */
    public final void close() {
        switch (state) {
            case 2:
                game.saveSettings();
                break;
            case 3:
                game.autoScroll = false;
                break;
            case 5: {
                // The pause menu removes itself first, then closes every scene above the map
                // screens (states 1 and 16), scanning from the top because each close shrinks the
                // stack.
                game.sceneStack.removeElement(this);
                for (int i = game.sceneStack.size() - 1; i >= 0; i--) {
                    GameScene scene = (GameScene) game.sceneStack.elementAt(i);
                    if (scene.state != 1 && scene.state != 16) {
                        scene.close();
                    }
                }
                // Resumes a map event that was waiting: it needs a map and an event, no queued
                // events, the event not yet done, and isReady true.
                if (game.currentMap != null && game.currentEvent != null && game.pendingEvents.size() <= 0
                        && game.eventDone[game.currentEvent.id] == 0 && game.currentEvent.isReady()) {
                    game.runPendingEvent();
                }
                break;
            }
            case 6:
                textBlocks = null;
                // Dialog 80 is always followed by dialog 81.
                if (dialogId == 80) {
                    game.dialogScene.dialogId = 81;
                    game.dialogScene.open();
                }
                break;
            case 8:
                // Resets the loader to the empty range so that the next requests start a new pass.
                loadFrom = 238;
                loadTo = 0;
                pendingCount = 0;
                loadedCount = 0;
                break;
            case 9:
                // Marks images 4 to 12 for release when the save screen closes.
                game.loaderScene.releaseRange(4, 12);
                choiceLabels = null;
                previewPixels = null;
                break;
            case 13:
                // Equipment changes during a battle refresh the leader's base stats before the
                // battle goes on.
                if (game.inBattle) {
                    game.leader.baseStats.refresh();
                }
                detailNames = null;
                detailValues = null;
                detailNewValues = null;
                detailMarks = null;
                break;
            case 15:
            case 23:
                cursor = 0;
                detailNames = null;
                detailValues = null;
                detailNewValues = null;
                detailMarks = null;
                break;
            case 16:
                cursor = 0;
                break;
            case 18:
                textBlocks = null;
                break;
            case 21:
                lines = null;
                detailValues = null;
                break;
            case 22:
                lines = null;
                break;
            default:
                break;
        }
        // Removing by identity means scenes below this one, now on top, receive input again.
        active = false;
        game.sceneStack.removeElement(this);
    }

    /**
     * Each frame calls enter again while the scene is inactive, which completes a deferred setup
     * such as after a tutorial; only active frames count towards frameCount and the blinking.
     */
    public final void paint(Graphics g) {
        if (!active) {
            enter();
            return;
        }
        frameCount++;
        paintScene(g);
    }

    /**
     * Draws the screen for the current state in a 176 x 208 frame. Most text goes through
     * textUtil; arrows and soft-key labels come from the paint helpers, which read canPrev,
     * canNext, atStart and the other flags the screen sets just before.
     */
    public final void paintScene(Graphics g) {
        System.out.println(state);
        TextUtil.resetGraphics(g);
        switch (state) {
            case 0: {
                g.setClip(0, 0, 176, 208);
                paintBackground(g);
                // The strip shows one 20-pixel row in the 158 x 20 window; 180 - 20 * row moves
                // the wanted row into it.
                g.setClip(9, 180, 158, 20);
                g.drawImage(game.images[4], 86 + slideInX, 180 - 20 * stripRow, 17);
                g.drawImage(game.images[4], 86 + slideOutX, 180 - 20 * prevStripRow, 17);
                DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
                // The two drawPixels calls mirror the same 16 x 20 arrow pixels on both ends of
                // the strip, the second one transformed by 8192.
                directGraphics.drawPixels(game.arrowPixels, true, 0, 16, 9, 180, 16, 20, 0, 4444);
                directGraphics.drawPixels(game.arrowPixels, true, 0, 16, 151, 180, 16, 20,
                        DirectGraphics.FLIP_HORIZONTAL, 4444);
                paintPageArrows(g, 17, 190, 141, true);
                paintSoftKeys(g, 0, 1, false);
                return;
            }
            case 1:
                animTick++;
                g.setClip(0, 0, 176, 208);
                paintBackground(g);
                // Unlocked cells get a marker: image 221 on a highlighted cell other than the one
                // the party stands on, image 220 otherwise.
                for (int i = 0; i < game.unlockedLocations.length; i++) {
                    if (game.unlockedLocations[i] != 0) {
                        if (curCell == i && curCell != prevCell) {
                            g.drawImage(game.images[221], 9 + cellCoords[i][0] - 2, 9 + cellCoords[i][1] - 2, 0);
                        } else {
                            g.drawImage(game.images[220], 9 + cellCoords[i][0] - 2, 9 + cellCoords[i][1] - 2, 0);
                        }
                    }
                }
                if (!moving) {
                    g.drawImage(game.images[16], cellCoords[prevCell][0] + 9 - 5, 9 + cellCoords[prevCell][1] - 9, 3);
                    // The pointer sits 10 pixels right of the highlighted cell and moves one pixel
                    // diagonally every 6 frames.
                    g.drawImage(game.images[15], cellCoords[curCell][0] + 9 + 10 + animTick / 6 % 2,
                            9 + cellCoords[curCell][1] - 3 - animTick / 6 % 2, 33);
                } else if (moveTick <= 10) {
                    // Linear movement over 10 frames; from cell 0 (10, 42) to cell 1 (60, 26) at
                    // moveTick 5 gives dx = 50 * 5 / 10 = 25 and dy = -16 * 5 / 10 = -8.
                    int dx = (cellCoords[toCell][0] - cellCoords[fromCell][0]) * moveTick / 10;
                    int dy = (cellCoords[toCell][1] - cellCoords[fromCell][1]) * moveTick / 10;
                    g.drawImage(game.images[16], 9 + cellCoords[fromCell][0] + dx - 5,
                            9 + cellCoords[prevCell][1] + dy - 9, 3);
                } else {
                    g.drawImage(game.images[16], cellCoords[toCell][0] + 9 - 5, 9 + cellCoords[toCell][1] - 9, 3);
                }
                textUtil.drawString(textRes.mapNames[curCell], 88, 182, 17);
                paintSoftKeys(g, 0, 1, false);
                return;
            case 2: {
                textTick++;
                g.drawImage(game.background, 0, 0, 0);
                int width = game.textUtil.stringWidth(textRes.settingsText[1]);
                // Pins the cursor to row 1 on every frame, so only the second row, settings[3], is
                // drawn with the pointer and arrows.
                cursor = 1;
                g.drawImage(game.images[7], 32 - textTick / 6 % 2, 62 + cursor * game.textUtil.lineHeight() - 3, 24);
                textUtil.drawString(textRes.settingsText[4], 34, 62 + textUtil.lineHeight(), 20);
                if (game.settings[3] != 0) {
                    game.textUtil.drawString(textRes.settingsText[0], 116, 62 + game.textUtil.lineHeight(), 17);
                } else {
                    game.textUtil.drawString(textRes.settingsText[1], 116, 62 + game.textUtil.lineHeight(), 17);
                }
                switch (cursor) {
                    case 0:
                        if (game.settings[2] > 90) {
                            canNext = false;
                        } else {
                            canNext = true;
                        }
                        if (game.settings[2] < 10) {
                            canPrev = false;
                        } else {
                            canPrev = true;
                        }
                        paintPageArrows(g, 81, 69, 74, false);
                        break;
                    case 1:
                        // Arrows show only where a change is possible: on "on" only the left one,
                        // on "off" only the right one.
                        if (game.settings[3] != 0) {
                            canNext = false;
                            canPrev = true;
                        } else {
                            canNext = true;
                            canPrev = false;
                        }
                        paintPageArrows(g, 107,
                                62 + cursor * game.textUtil.lineHeight() + game.textUtil.lineHeight() / 2, width,
                                false);
                        break;
                    default:
                        break;
                }
                paintSoftKeys(g, -1, 1, false);
                return;
            }
            case 3:
                g.drawImage(game.background, 0, 0, 0);
                if (game.autoScroll) {
                    // Auto-scroll moves the text up one pixel per frame and hides the scroll
                    // arrows and soft keys.
                    textUtil.drawLines(lines, 83, 27, viewHeight, scrollOffset - tick, 1, true);
                    return;
                }
                textUtil.drawLines(lines, 83, 27, viewHeight, scrollOffset, 1, true);
                paintScrollArrows(g, 88, 27, viewHeight, false);
                paintSoftKeys(g, -1, 1, false);
                return;
            case 4:
                g.drawImage(game.background, 0, 0, 0);
                textUtil.drawLines(lines, 88, 27, viewHeight, scrollOffset, 1, true);
                paintScrollArrows(g, 88, 27, viewHeight, false);
                paintSoftKeys(g, -1, 1, false);
                return;
            case 5:
                textTick++;
                g.drawImage(game.background, 0, 0, 0);
                g.setClip(0, 0, 176, 208);
                // The pointer sits 3 pixels left of the centred entry text and moves one pixel
                // every 6 frames.
                g.drawImage(game.images[7],
                        88 - game.textUtil.stringWidth(textRes.pauseMenuText[activeMenu[cursor]]) / 2
                                - textTick / 6 % 2 - 3,
                        22 + cursor * game.textUtil.lineHeight() - 3, 24);
                for (int i = 0; i < activeMenu.length; i++) {
                    game.textUtil.drawString(textRes.pauseMenuText[activeMenu[i]], 88, 22 + i * textUtil.lineHeight(),
                            5);
                }
                paintSoftKeys(g, 0, 1, false);
                return;
            case 6: {
                TextUtil.resetGraphics(g);
                // The speaker's portrait is anchored at the bottom left and the text box is drawn
                // to its right; pageScroll lines are scrolled off by a negative offset.
                int portraitY = 208 - game.images[9].getHeight() + 9;
                g.setClip(0, 0, 176, 208);
                g.drawImage(game.images[9], 0, 208, 36);
                g.drawImage(game.images[26], 0, portraitY, 36);
                g.setClip(0, 0, 176, 208);
                g.drawImage(game.images[Constants.portraitImages[Constants.dialogSpeakers[dialogId][pageIndex]]], 9,
                        199, 36);
                textUtil.drawLines(textBlocks[pageIndex], 108, 147, 3 * textUtil.lineHeight(),
                        -textUtil.lineHeight() * pageScroll, 1, true);
                paintSoftKeys(g, -1, 1, false);
                return;
            }
            case 7:
                g.setClip(0, 0, 176, 208);
                g.drawImage(game.background, 0, 0, 0);
                game.textUtil.drawLines(lines, 83, 22, viewHeight, scrollOffset, 1, true);
                paintScrollArrows(g, 88, 22, viewHeight, false);
                paintSoftKeys(g, -1, 1, false);
                return;
            case 8:
                // With redraw off the loader draws nothing.
                if (!redraw) {
                    return;
                }
                // Canvas state 1 gets a full black screen with a centred caption; other states
                // keep the screen as it is and only show the bar.
                if (game.state == 1) {
                    g.setClip(0, 0, 176, 208);
                    g.setColor(0);
                    g.fillRect(0, 0, 176, 208);
                    g.setColor(255, 255, 255);
                    g.drawString("资源载入中", 88, 104, 17);
                }
                g.setColor(0, 0, 0);
                g.fillRect(9, 181, 158, 19);
                g.setColor(33, 33, 16);
                g.fillRect(11, 183, 154, 14);
                g.setColor(82, 85, 65);
                // Width for loadTarget 100, loadProgress 0, 5 of 10 images loaded: (100 * 5 / 10 +
                // 0) = 50 percent, and 158 * 50 / 100 - 6 = 73 pixels.
                g.fillRect(12, 184,
                        158 * ((loadTarget - loadProgress) * loadedCount / pendingCount + loadProgress) / 100 - 6, 12);
                return;
            case 9: {
                g.drawImage(game.background, 0, 0, 0);
                if (overlay >= 0) {
                    switch (overlay) {
                        case 0:
                            textUtil.drawString(textRes.noticeText[6], 88, 94, 3);
                            paintSoftKeys(g, -1, 1, true);
                            break;
                        default:
                            break;
                    }
                    return;
                }
                paintSoftKeys(g, 0, 1, true);
                // Asks the player to confirm overwriting the slot instead of showing it.
                if (confirmOverwrite) {
                    g.setClip(9, 9, 158, 190);
                    textUtil.drawString(textRes.miscText[1], 88, 104, 3);
                    g.setClip(9, 9, 158, 190);
                    textUtil.drawString(textRes.miscText[2], 88, 119, 3);
                    return;
                }
                if (previewPixels == null) {
                    g.setClip(9, 9, 158, 190);
                    for (int i = 0; i < textRes.saveLabels.length; i++) {
                        textUtil.drawString(textRes.saveLabels[i], 15, 90 + i * 15, 0);
                    }
                    textUtil.drawString("-", 80, 90, 0);
                    textUtil.drawString("-", 80, 105, 0);
                    textUtil.drawString("-", 80, 120, 0);
                    textUtil.drawString("-", 80, 135, 0);
                    textUtil.drawString("-", 80, 150, 0);
                } else {
                    g.setClip(9, 9, 158, 190);
                    DirectUtils.getDirectGraphics(g).drawPixels(previewPixels, false, 0, 52, 20, 20, 52, 64, 0, 8888);
                    for (int i = 0; i < textRes.saveLabels.length; i++) {
                        textUtil.drawString(textRes.saveLabels[i], 15, 90 + i * 15, 0);
                    }
                    // The labels from game.savePreviewLabels are drawn in the order 0, 4, 2, 3, 1,
                    // one per 15-pixel row next to textRes.saveLabels.
                    textUtil.drawString("" + choiceLabels[0], 55, 90, 0);
                    textUtil.drawString("" + choiceLabels[4], 55, 105, 0);
                    textUtil.drawString("" + choiceLabels[2], 55, 120, 0);
                    textUtil.drawString("" + choiceLabels[3], 55, 135, 0);
                    textUtil.drawString("" + choiceLabels[1], 55, 150, 0);
                }
                textUtil.drawString(textRes.miscText[0] + (choice + 1), 88, 182, 17);
                // Hides the left arrow on slot 0 and the right arrow on slot 4 for this frame.
                if (choice == 0) {
                    hidePrev = true;
                } else if (choice == 4) {
                    hideNext = true;
                }
                paintPageArrows(g, 40, 190, 90, true);
                return;
            }
            case 10: {
                g.drawImage(game.background, 0, 0, 0);
                if (previewPixels == null) {
                    g.setClip(9, 9, 158, 190);
                    for (int i = 0; i < textRes.saveLabels.length; i++) {
                        textUtil.drawString(textRes.saveLabels[i], 15, 90 + i * 15, 0);
                    }
                    textUtil.drawString("-", 80, 90, 0);
                    textUtil.drawString("-", 80, 105, 0);
                    textUtil.drawString("-", 80, 120, 0);
                    textUtil.drawString("-", 80, 135, 0);
                    textUtil.drawString("-", 80, 150, 0);
                } else {
                    g.setClip(9, 9, 158, 190);
                    DirectUtils.getDirectGraphics(g).drawPixels(previewPixels, false, 0, 52, 20, 20, 52, 64, 0, 8888);
                    for (int i = 0; i < textRes.saveLabels.length; i++) {
                        textUtil.drawString(textRes.saveLabels[i], 15, 90 + i * 15, 0);
                    }
                    textUtil.drawString("" + choiceLabels[0], 55, 90, 0);
                    textUtil.drawString("" + choiceLabels[4], 55, 105, 0);
                    textUtil.drawString("" + choiceLabels[2], 55, 120, 0);
                    textUtil.drawString("" + choiceLabels[3], 55, 135, 0);
                    textUtil.drawString("" + choiceLabels[1], 55, 150, 0);
                }
                textUtil.drawString(textRes.miscText[0] + (choice + 1), 88, 182, 17);
                if (choice == 0) {
                    hidePrev = true;
                } else if (choice == choiceCount - 1) {
                    hideNext = true;
                }
                paintPageArrows(g, 40, 190, 90, true);
                paintSoftKeys(g, 0, 1, true);
                return;
            }
            case 11:
                g.drawImage(game.background, 0, 0, 0);
                g.setClip(0, 0, 176, 208);
                g.drawImage(game.images[9], 0, 208, 36);
                // Block 0 and block 1 show only their first line; the body is drawn up to 190
                // pixels high without scrolling.
                game.textUtil.drawString(textBlocks[0][0], 88, 24, 17);
                game.textUtil.drawString(textBlocks[1][0], 88, 39, 17);
                game.textUtil.drawLines(textBlocks[2], 88, 54, 190, 0, 1, true);
                if (listItems.size() > 0) {
                    game.textUtil.drawString(counterText, 135, 10, 0);
                }
                if (listItems.size() > 1) {
                    canPrev = true;
                    canNext = true;
                    if (questIndex == 0) {
                        hidePrev = true;
                    }
                    if (questIndex == listItems.size() - 1) {
                        hideNext = true;
                    }
                } else {
                    canPrev = false;
                    canNext = false;
                }
                // The arrows around the title step through quests; they are hidden at either end
                // by hidePrev and hideNext.
                paintPageArrows(g, 20, 32, 130, false);
                g.setClip(0, 0, 176, 208);
                game.textUtil.drawString(textRes.questKindNames[questKind - 1], 88, 182, 17);
                // Up and down arrows for switching the quest kind; loadQuestList's atStart and
                // atEnd hide the arrow that has no further kind.
                paintScrollArrows(g, 88, 185, 9, true);
                paintSoftKeys(g, -1, 1, false);
                return;
            case 12:
                g.setClip(0, 0, 176, 208);
                g.drawImage(game.background, 0, 0, 0);
                // The portrait is clipped to a 40 x 52 box, the first frame of the image given by
                // heroPortraits[hero.type].
                g.setClip(15, 10, 40, 52);
                g.drawImage(game.images[Constants.heroPortraits[hero.type]], 15, 10, 0);
                g.setClip(9, 9, 158, 190);
                game.textUtil.drawString(hero.baseStats.values[7] + "/" + nextExp, 65, 12, 0);
                // experience bar
                g.setColor(255, 238, 170);
                g.drawRect(65, 23, 100, 10);
                g.fillRect(65, 23, expPercent, 10);
                game.textUtil.drawString(textRes.statNames[6], 65, 34, 0);
                // The level is stored from 0 and shown from 1.
                game.textUtil.drawString("" + (hero.baseStats.values[8] + 1), 110, 34, 0);
                if (skillChanged) {
                    tick--;
                    if (tick <= 0) {
                        skillChanged = false;
                    }
                    textUtil.drawString(textRes.miscText[11], 88, 180, 17);
                } else {
                    textUtil.drawLines(lines, 88, 170, 187, 0, 17, true);
                }
                // In hero pick the arrows frame the portrait; in page pick they frame the page
                // title.
                if (cursor == -2) {
                    canPrev = listIndex > 0;
                    canNext = listIndex < listItems.size() - 1;
                    paintPageArrows(g, 15, 35, 40, false);
                }
                if (cursor == -1) {
                    canPrev = skillIndex > 0;
                    canNext = skillIndex < skillOrder.length - 1;
                    paintPageArrows(g, 75, 57, 75, false);
                }
                g.setClip(0, 0, 176, 208);
                switch (skillIndex) {
                    case 0: {
                        game.textUtil.drawString(textRes.statTitles[0], 112, 50, 17);
                        game.textUtil.drawString(textRes.statNames[7], 20, 140, 0);
                        game.textUtil.drawString("" + hero.statPoints, 150, 140, 0);
                        // The stats page shows the five base values at indexes 9 to 13 of
                        // baseStats next to the same indexes of totalStats.
                        for (int i = 0; i < 5; i++) {
                            int base = hero.baseStats.values[9 + i];
                            int total = hero.totalStats.values[9 + i];
                            game.textUtil.drawString(textRes.statNames[i], 30, 65 + i * 15, 0);
                            game.textUtil.drawString("" + base, 103, 65 + i * 15, 8);
                            game.textUtil.drawString("/", 117, 65 + i * 15, 1);
                            game.textUtil.drawString("" + total, 141, 65 + i * 15, 8);
                        }
                        // While allocating, the right arrow needs free points and the left one a
                        // value above its saved start, matching the limits in handleInput.
                        if (cursor >= 0) {
                            canNext = hero.statPoints > 0;
                            canPrev = savedStats[cursor] < hero.baseStats.values[9 + cursor];
                            paintPageArrows(g, 90, 75 + cursor * 15, 15, false);
                            g.setClip(0, 0, 176, 208);
                            g.drawImage(game.images[7], 10, 78 + (cursor - 1) * 15, 0);
                        }
                        break;
                    }
                    default: {
                        // A group's rows are skillNames[first + 1 .. first + count]; row r shows
                        // level / (r + 1). For example level 6 gives 6, 3 and 2, and a negative
                        // level shows "-".
                        int first = skillRanges[skillOrder[skillIndex]][0];
                        int last = first + skillRanges[skillOrder[skillIndex]][1];
                        // Skill slots are stored one above the level shown, so a slot of 1 shows
                        // level 0.
                        int level = hero.totalStats.values[40 + skillOrder[skillIndex]] - 1;
                        game.textUtil.drawString(textRes.skillNames[first], 112, 50, 17);
                        textUtil.drawString("[+" + hero.skillPoints + "]", 140, 80, 0);
                        game.textUtil.drawString("" + level, 120, 80, 0);
                        textUtil.drawString(textRes.skillLabels[5], 30, 80, 0);
                        int row = 0;
                        for (int i = first + 1; i <= last; i++) {
                            textUtil.drawString(textRes.skillNames[i], 30, 95 + row * 15, 0);
                            int value = level / (row + 1);
                            game.textUtil.drawString(
                                    value < 0 ? "-" : "" + value, 120, 95 + row * 15, 0);
                            row++;
                        }
                        if (cursor >= 0) {
                            int slot = skillOrder[skillIndex] + 40;
                            // The level is capped at 25 and can go no lower than the value saved
                            // when allocation began.
                            canNext = hero.skillPoints > 0 && hero.baseStats.values[slot] < 25;
                            canPrev = hero.baseStats.values[slot] > savedStats[0];
                            paintPageArrows(g, 118, 87, 10, false);
                            g.setClip(0, 0, 176, 208);
                            g.drawImage(game.images[7], 10, 92 + cursor * 15, 0);
                        }
                        break;
                    }
                }
                paintSoftKeys(g, 0, 1, true);
                return;
            case 13: {
                // equipment of a hero
                g.setClip(0, 0, 176, 208);
                g.drawImage(game.background, 0, 0, 0);
                paintFrameClipped(g);
                paintSoftKeys(g, 0, 1, false);
                if (overlay != -1) {
                    g.setClip(0, 0, 176, 208);
                    textUtil.drawString(textRes.noticeText[4], 88, 104, 3);
                    paintSoftKeys(g, -1, 1, true);
                    return;
                }
                // Hero list: the pointer moves 15 pixels per row; the card browser below runs only
                // once a hero is picked.
                if (!inHeroPick) {
                    g.setClip(0, 0, 176, 208);
                    g.drawImage(game.images[7], 20, 20 + 15 * cursor, 0);
                    for (int i = 0; i < game.heroes.size(); i++) {
                        Hero member = (Hero) game.heroes.elementAt(i);
                        textUtil.drawString(member.name, 50, 20 + 15 * i, 0);
                    }
                    break;
                }
                paintPageArrows(g, 45, 17, 110, false);
                g.setClip(0, 0, 176, 208);
                game.textUtil.drawString("" + (detailCursor + 1) + "/" + listItems.size(), 30, 9, 8);
                g.setClip(0, 0, 176, 208);
                textUtil.drawString(textRes.itemNames[curItem.id], 103, 8, 17);
                if (hero != null) {
                    g.setClip(0, 0, 176, 208);
                    try {
                        // Icon 9 of the hero's type; any exception while drawing it is printed and
                        // the frame goes on.
                        g.drawImage(game.images[Constants.heroIcons[hero.type][9]], 90, 26, 0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (detailNames != null) {
                        g.setClip(0, 0, 176, 208);
                    }
                    // Four parallel columns: names from x 20, old values right-aligned at 120, the
                    // new values right-aligned at 160 and the marks from 130.
                    textUtil.drawLines(detailNames, 20, 85, 100, 0, 0, true);
                    if (detailValues != null) {
                        textUtil.drawLines(detailValues, 120, 85, 100, 0, 8, true);
                    }
                    if (detailNewValues != null) {
                        textUtil.drawLines(detailNewValues, 160, 85, 100, 0, 8, true);
                    }
                    if (detailMarks != null) {
                        textUtil.drawLines(detailMarks, 130, 85, 100, 0, 0, true);
                    }
                }
                countTick++;
                if (countTick >= 10) {
                    countTick = 0;
                }
                if (actionCursor >= 0) {
                    g.setClip(0, 0, 176, 208);
                    g.drawImage(game.images[7], 30 - countTick / 5 * 2, 170 + actionCursor * 10 - 11, 0);
                }
                // One 10-pixel row per action; actionCursor's pointer is drawn 11 pixels above its
                // row.
                for (int i = 0; i < curItem.actions.length; i++) {
                    game.textUtil.drawString(textRes.actionNames[curItem.actions[i]], 50, 160 + i * 10, 0);
                }
                curItem.paint(g, 30, 25, game);
                // A green frame marks the card the hero wears as weapon (part 0) or armour (part
                // 1).
                if (hero != null && (curItem.part == 0 && curItem == hero.weapon
                        || curItem.part == 1 && curItem == hero.armor)) {
                    g.setClip(0, 0, 176, 208);
                    g.setColor(63, 255, 17);
                    g.drawRect(30, 25, 49, 49);
                    return;
                }
                break;
            }
            case 14:
                g.setClip(0, 0, 176, 208);
                g.drawImage(game.background, 0, 0, 0);
                paintSoftKeys(g, 0, 1, false);
                if (overlay != -1) {
                    textUtil.drawString(textRes.noticeText[1], 88, 104, 3);
                    paintSoftKeys(g, -1, 1, true);
                    return;
                }
                g.setClip(25, 25, 16, 16);
                curGem.paint(g, 9, 9, game);
                g.setClip(0, 0, 176, 208);
                game.textUtil.drawString(textRes.itemNames[curGem.id], 70, 10, 0);
                game.textUtil.drawString("" + (listCursor + 1), 29, 9, 8);
                game.textUtil.drawString(" / " + listItems.size(), 29, 9, 0);
                if (listCursor <= 0) {
                    canPrev = false;
                } else {
                    canPrev = true;
                }
                if (listCursor >= listItems.size() - 1) {
                    canNext = false;
                } else {
                    canNext = true;
                }
                textUtil.drawLines(lines, 9, 50, 100, 0, 0, true);
                paintPageArrows(g, 20, 33, 25, false);
                return;
            case 15: {
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, 176, 208);
                if (overlay >= 0) {
                    paintSoftKeys(g, -1, 1, true);
                    switch (overlay) {
                        case 0:
                            // noticeText[2 + cursor] is the empty-list notice for buying (2) or
                            // selling (3); overlay 1 shows noticeText[5].
                            g.setClip(9, 9, 158, 190);
                            textUtil.drawString(textRes.noticeText[2 + cursor], 88, 104, 3);
                            paintFrame(g);
                            return;
                        case 1:
                            g.setClip(9, 9, 158, 190);
                            textUtil.drawString(textRes.noticeText[5], 88, 104, 3);
                            paintFrame(g);
                            return;
                        default:
                            break;
                    }
                }
                if (!inDetail) {
                    g.setClip(9, 9, 158, 190);
                    for (int i = 0; i < 2; i++) {
                        textUtil.drawString(textRes.shopText[i], 98, 90 + 15 * i, 17);
                    }
                    blinkTick++;
                    if (blinkTick >= 10) {
                        blinkTick = 0;
                    }
                    g.setClip(9, 9, 158, 190);
                    g.drawImage(game.images[7], 61 - blinkTick / 5 * 2, 87 + 15 * cursor, 0);
                    paintFrame(g);
                    paintSoftKeys(g, 0, 1, false);
                    return;
                }
                if (targetHero != null) {
                    g.setClip(67, 70, 20, 20);
                    g.drawImage(game.images[Constants.heroIcons[targetHero.type][9]], 67, 70, 0);
                } else if (curItem.id <= 35) {
                    textUtil.drawString(textRes.noticeText[7], 88, 95, 1);
                }
                // Gems have description lines; equipment has the stat columns from buildDiffText.
                if (lines != null) {
                    textUtil.drawLines(lines, 19, 80, 100, 0, 0, true);
                } else {
                    g.setClip(9, 9, 158, 190);
                    if (detailNames != null) {
                        textUtil.drawLines(detailNames, 20, 100, 100, 0, 0, true);
                    }
                    if (detailValues != null) {
                        textUtil.drawLines(detailValues, 100, 100, 100, 0, 8, true);
                    }
                    if (detailNewValues != null) {
                        textUtil.drawLines(detailNewValues, 145, 100, 100, 0, 8, true);
                    }
                    if (detailMarks != null) {
                        textUtil.drawLines(detailMarks, 105, 100, 100, 0, 0, true);
                    }
                }
                if (cardIndex > 0) {
                    canPrev = true;
                } else {
                    canPrev = false;
                }
                if (cardIndex < listItems.size() - 1) {
                    canNext = true;
                } else {
                    canNext = false;
                }
                g.setClip(9, 9, 158, 190);
                game.textUtil.drawString("" + (cardIndex + 1) + "/" + listItems.size(), 39, 10, 8);
                paintPageArrows(g, 24, 32, 128, false);
                g.setClip(9, 9, 158, 190);
                textUtil.drawString(textRes.itemNames[curItem.id], 108, 15, 17);
                curItem.paint(g, 15, 40, game);
                if (targetHero != null && (curItem == targetHero.weapon || curItem == targetHero.armor)) {
                    g.setClip(15, 40, 50, 50);
                    g.setColor(0, 255, 0);
                    g.drawRect(15, 40, 49, 49);
                }
                paintFrame(g);
                int price;
                // Buying shows the full price and hides the left soft key with shopText[5] when
                // the money is short; selling shows half the price.
                if (cursor == 0) {
                    game.textUtil.drawString(textRes.shopText[6], 58, 10, 1);
                    price = curItem.getPrice();
                    if (curItem.getPrice() > game.money) {
                        game.textUtil.drawString(textRes.shopText[5], 88, 184, 1);
                        paintSoftKeys(g, -1, 1, false);
                    } else {
                        paintSoftKeys(g, 0, 1, false);
                    }
                } else {
                    price = curItem.getPrice() / 2;
                    game.textUtil.drawString(textRes.shopText[7], 58, 10, 1);
                    paintSoftKeys(g, 0, 1, false);
                }
                g.setClip(9, 9, 158, 190);
                game.textUtil.drawString(textRes.shopText[2], 80, 39, 0);
                game.textUtil.drawString(textRes.shopText[3], 80, 53, 0);
                game.textUtil.drawString("" + game.money, 147, 39, 8);
                game.textUtil.drawString("" + price, 147, 53, 8);
                return;
            }
            case 16:
                g.setColor(0);
                g.fillRect(0, 0, 176, 208);
                tick++;
                // tick counts up to 10 and restarts at 0.
                if (tick != 5 && tick >= 10) {
                    tick = 0;
                }
                g.setClip(0, 0, 176, 208);
                g.fillRect(0, 0, 176, 208);
                textUtil.drawString(Constants.serviceMenuText[0], 98, 30, 17);
                for (int i = 0; i < 3; i++) {
                    textUtil.drawString(Constants.serviceMenuText[i + 1], 98, 90 + 15 * i, 17);
                }
                blinkTick++;
                if (blinkTick >= 10) {
                    blinkTick = 0;
                }
                g.setClip(9, 9, 158, 190);
                g.drawImage(game.images[7], 38 - blinkTick / 5 * 2, 87 + 15 * cursor, 0);
                paintFrame(g);
                paintSoftKeys(g, 0, 1, false);
                return;
            case 18:
                g.setClip(9, 9, 158, 190);
                g.setColor(0, 0, 0);
                g.fillRect(9, 9, 158, 190);
                paintFrameClipped(g);
                // No hero picked means the list is empty; only the frame is drawn.
                if (pickedHero == null) {
                    return;
                }
                TextUtil.resetGraphics(g);
                paintSoftKeys(g, 0, 1, true);
                if (!inDetail) {
                    g.setClip(0, 0, 176, 208);
                    g.drawImage(game.images[12], 9, 30, 0);
                    g.drawImage(game.images[12], 9, 138, 0);
                    textUtil.drawString(textRes.eventListText[1], 88, 13, 17);
                    g.drawImage(game.images[7], 68, 10, 17);
                    return;
                }
                switch (subState) {
                    case 1:
                        g.setClip(0, 0, 176, 208);
                        g.drawImage(game.images[12], 9, 30, 0);
                        g.drawImage(game.images[12], 9, 138, 0);
                        // dialogId stays -1 when the confirmation found no event flag, so
                        // miscText[17] is shown.
                        if (dialogId == -1) {
                            textUtil.drawString(textRes.miscText[17], 88, 165, 17);
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 19:
                g.drawImage(game.background, 0, 0, 0);
                // Lists map names 1 to 12 with the pointer left of the centred name at the cursor,
                // 11 pixels per row.
                g.drawImage(game.images[7], 88 - game.textUtil.stringWidth(textRes.mapNames[cursor + 1]) / 2 - 3,
                        30 + cursor * 11 - 3, 24);
                for (int i = 0; i < 12; i++) {
                    game.textUtil.drawString(textRes.mapNames[i + 1], 88, 30 + 11 * i, 17);
                }
                paintSoftKeys(g, 0, 1, true);
                return;
            case 21: {
                int row = 0;
                g.drawImage(game.background, 0, 0, 0);
                // Rows are 13 pixels apart; the optional victory rows push the rewardA row from
                // row 0 to row 4.
                if (showResult) {
                    paintSoftKeys(g, -1, 0, true);
                    if (rewardB != 0) {
                        g.setClip(0, 0, 176, 208);
                        textUtil.drawString("战斗胜利！", 88, 40, 17);
                        row = 2;
                        textUtil.drawString(textRes.miscText[7], 88, 56, 17);
                        row++;
                        textUtil.drawString(textRes.miscText[9], 20, 69, 0);
                        textUtil.drawString("" + rewardB, 156, 69, 24);
                        row++;
                    }
                    g.setClip(0, 0, 176, 208);
                    textUtil.drawString(textRes.miscText[8], 20, 30 + row * 13, 0);
                    g.setClip(0, 0, 176, 208);
                    textUtil.drawString("" + rewardA, 156, 30 + row * 13, 24);
                    row++;
                    if (detailNames != null) {
                        row++;
                        g.setClip(0, 0, 176, 208);
                        textUtil.drawString(textRes.miscText[10], 20, 25 + row * 13, 0);
                        TextUtil.resetGraphics(g);
                        g.setClip(0, 0, 176, 208);
                        // The item and hero list scrolls in a 70-pixel window set up by setResult.
                        textUtil.drawLines(detailNames, 14, 120, viewHeight, scrollOffset, 0, true);
                        g.setClip(0, 0, 176, 208);
                        textUtil.drawLines(detailValues, 157, 120, viewHeight, scrollOffset, 24, true);
                        paintScrollArrows(g, 88, 120, viewHeight, false);
                        return;
                    }
                    break;
                }
                paintSoftKeys(g, 0, 1, true);
                g.setClip(0, 0, 176, 208);
                textUtil.drawLines(lines, 88, 80, 80, 0, 17, true);
                return;
            }
            case 22:
                g.drawImage(game.background, 0, 0, 0);
                g.setClip(0, 0, 176, 208);
                // The counter shows the message number out of 18.
                textUtil.drawString("" + (cursor + 1) + "/" + 18, 49, 9, 8);
                textUtil.drawLines(lines, 83, 22, viewHeight, scrollOffset, 1, true);
                paintScrollArrows(g, 88, 22, viewHeight, false);
                paintPageArrows(g, 20, 16, 40, false);
                paintSoftKeys(g, -1, 1, false);
                break;
            case 23: {
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, 176, 208);
                if (overlay >= 0) {
                    paintSoftKeys(g, -1, 1, true);
                    switch (overlay) {
                        case 0:
                            g.setClip(9, 9, 158, 190);
                            textUtil.drawString(textRes.noticeText[2 + cursor], 88, 104, 3);
                            paintFrame(g);
                            return;
                        case 1:
                            g.setClip(9, 9, 158, 190);
                            textUtil.drawString(textRes.noticeText[5], 88, 104, 3);
                            paintFrame(g);
                            return;
                        default:
                            break;
                    }
                }
                if (!inDetail) {
                    return;
                }
                if (targetHero != null) {
                    g.setClip(67, 70, 20, 20);
                    g.drawImage(game.images[Constants.heroIcons[targetHero.type][9]], 67, 70, 0);
                } else if (curItem.id <= 35) {
                    textUtil.drawString(textRes.noticeText[7], 88, 95, 1);
                }
                if (lines != null) {
                    textUtil.drawLines(lines, 19, 80, 100, 0, 0, true);
                } else {
                    g.setClip(9, 9, 158, 190);
                    if (detailNames != null) {
                        textUtil.drawLines(detailNames, 20, 100, 100, 0, 0, true);
                    }
                    if (detailValues != null) {
                        textUtil.drawLines(detailValues, 100, 100, 100, 0, 8, true);
                    }
                    if (detailNewValues != null) {
                        textUtil.drawLines(detailNewValues, 145, 100, 100, 0, 8, true);
                    }
                    if (detailMarks != null) {
                        textUtil.drawLines(detailMarks, 105, 100, 100, 0, 0, true);
                    }
                }
                if (cardIndex > 0) {
                    canPrev = true;
                } else {
                    canPrev = false;
                }
                if (cardIndex < listItems.size() - 1) {
                    canNext = true;
                } else {
                    canNext = false;
                }
                g.setClip(9, 9, 158, 190);
                game.textUtil.drawString("" + (cardIndex + 1) + "/" + listItems.size(), 39, 10, 8);
                paintPageArrows(g, 24, 32, 128, false);
                g.setClip(9, 9, 158, 190);
                textUtil.drawString(textRes.itemNames[curItem.id], 108, 15, 17);
                curItem.paint(g, 15, 40, game);
                if (targetHero != null && (curItem == targetHero.weapon || curItem == targetHero.armor)) {
                    g.setClip(15, 40, 50, 50);
                    g.setColor(0, 255, 0);
                    g.drawRect(15, 40, 49, 49);
                }
                paintFrame(g);
                if (cursor == 0) {
                    game.textUtil.drawString(textRes.shopText[6], 58, 10, 1);
                    // game.purchaseResult: 1 shows a success line, -1 a failure line, 0 nothing;
                    // handleInput resets it when the card changes or the shop closes.
                    if (game.purchaseResult == 1) {
                        game.textUtil.drawString("购买成功！", 88, 184, 1);
                    } else if (game.purchaseResult == -1) {
                        game.textUtil.drawString("购买失败！", 88, 184, 1);
                    }
                    paintSoftKeys(g, 0, 1, false);
                } else {
                    game.textUtil.drawString(textRes.shopText[7], 58, 10, 1);
                    paintSoftKeys(g, 0, 1, false);
                }
                g.setClip(9, 9, 158, 190);
                game.textUtil.drawString(textRes.shopText[2], 80, 39, 0);
                game.textUtil.drawString(textRes.shopText[3], 80, 53, 0);
                game.textUtil.drawString("" + game.money, 147, 39, 8);
                // The price column shows a fixed price label instead of the card's price.
                game.textUtil.drawString("2元", 147, 53, 8);
                return;
            }
            default:
                break;
        }
    }

    /**
     * Reads the canvas's key flags for one frame and acts for the current state. Confirmations go
     * through game.messageScene: the caller becomes inactive, the message scene raises
     * game.confirmCount when confirmed, and the caller acts on that count on a later frame.
     */
    public final void handleInput() {
        switch (state) {
            case 0:
                // Moves only while no slide is running; slideInX is 0 at rest.
                if (game.keyLeft && slideInX == 0) {
                    prevCursor = cursor;
                    cursor--;
                    // Entry 3 has no action and is always skipped.
                    if (cursor == 3) {
                        cursor--;
                    }
                    if (cursor < 0) {
                        cursor = 7;
                    }
                    // no save: skip the load entry
                    if (game.settings[0] == -1 && cursor == 2) {
                        cursor = 0;
                    }
                    slideInX = -140;
                    slideOutX = 0;
                }
                if (game.keyRight && slideInX == 0) {
                    prevCursor = cursor;
                    cursor++;
                    if (cursor == 3) {
                        cursor++;
                    }
                    if (cursor > 7) {
                        cursor = 0;
                    }
                    if (game.settings[0] == -1 && cursor == 1) {
                        cursor = 4;
                    }
                    slideInX = 140;
                    slideOutX = 0;
                }
                stripRow = cursor;
                prevStripRow = prevCursor;
                // Moves the slides 20 pixels per frame; from 140 they take 7 frames to reach 0.
                if (slideInX > 0) {
                    slideInX -= 20;
                    slideOutX -= 20;
                }
                if (slideInX < 0) {
                    slideInX += 20;
                    slideOutX += 20;
                }
                if (!game.keyOk && !game.keyFire) {
                    break;
                }
                // Confirming stops any slide at once.
                slideInX = 0;
                slideOutX = -140;
                switch (cursor) {
                    case 0:
                        close();
                        game.newGame();
                        game.changeState();
                        break;
                    case 1:
                        active = false;
                        paintBackground(game.bufferGraphics);
                        game.dimScreen(game.bufferGraphics, 6, 6, 6, 60);
                        game.loadScene.open();
                        break;
                    case 2:
                        active = false;
                        // The title is painted into the buffer and dimmed to serve as the backdrop
                        // of the screen opened on top.
                        paintBackground(game.bufferGraphics);
                        game.dimScreen(game.bufferGraphics, 6, 6, 6, 60);
                        game.settingsScene.open();
                        break;
                    case 4:
                        active = false;
                        paintBackground(game.bufferGraphics);
                        game.dimScreen(game.bufferGraphics, 2, 3, 1, 60);
                        game.introScene.open();
                        break;
                    case 5:
                        active = false;
                        paintBackground(game.bufferGraphics);
                        game.dimScreen(game.bufferGraphics, 2, 3, 1, 60);
                        game.aboutScene.open();
                        break;
                    case 6:
                        active = false;
                        paintBackground(game.bufferGraphics);
                        game.dimScreen(game.bufferGraphics, 2, 3, 1, 60);
                        game.helpScene.open();
                        break;
                    case 7:
                        game.midlet.quit();
                        break;
                    default:
                        break;
                }
                return;
            case 1:
                if (game.keyBack) {
                    // Back paints the map into the buffer, dims it as the backdrop and opens the
                    // home scene over the map.
                    paint(game.bufferGraphics);
                    game.dimScreen(game.bufferGraphics, 6, 6, 6, 60);
                    active = false;
                    game.homeScene.open();
                    return;
                }
                if (!moving) {
                    if (!game.keyFire && !game.keyOk) {
                        // Cells 0 to 2 are groups and cell c from 3 up is sub-cell (c - 3) % 4 of
                        // group (c - 3) / 4; for example cell 9 is sub-cell 2 of group 1.
                        int groupId = curCell < 3 ? curCell : (curCell - 3) / 4;
                        int cellId = curCell < 3 ? -1 : (curCell - 3) % 4;
                        if (game.keyUp) {
                            // From a sub-cell, up and down go to the parent group when it is
                            // unlocked and otherwise stay put.
                            if (cellId != -1) {
                                if (game.unlockedLocations[groupId] != 0) {
                                    cellId = -1;
                                }
                            } else {
                                // Between group cells the loop wraps 0 to 2 until it finds an
                                // unlocked group, so at least one group must be unlocked.
                                do {
                                    if (--groupId < 0) {
                                        groupId = 2;
                                    }
                                } while (game.unlockedLocations[groupId] == 0);
                            }
                            curCell = cellId == -1 ? groupId : groupId * 4 + cellId + 3;
                            return;
                        }
                        if (game.keyDown) {
                            if (cellId != -1) {
                                if (game.unlockedLocations[groupId] != 0) {
                                    cellId = -1;
                                }
                            } else {
                                do {
                                    if (++groupId > 2) {
                                        groupId = 0;
                                    }
                                } while (game.unlockedLocations[groupId] == 0);
                            }
                            curCell = cellId == -1 ? groupId : groupId * 4 + cellId + 3;
                            return;
                        }
                        // Left and right step through all 13 cells with wrap-around, skipping
                        // locked ones.
                        if (game.keyLeft) {
                            do {
                                curCell--;
                                if (curCell < 0) {
                                    curCell = 12;
                                }
                            } while (game.unlockedLocations[curCell] == 0);
                            return;
                        }
                        if (game.keyRight) {
                            do {
                                curCell++;
                                if (curCell >= 13) {
                                    curCell = 0;
                                }
                            } while (game.unlockedLocations[curCell] == 0);
                            return;
                        }
                        break;
                    }
                    // Starting a trip to the same cell begins at frame 10, so only the short hold
                    // is played.
                    fromCell = prevCell;
                    toCell = curCell;
                    if (fromCell == toCell) {
                        moveTick = 10;
                    } else {
                        moveTick = 0;
                    }
                    moving = true;
                    return;
                }
                moveTick++;
                // Frame 16 ends the trip: the party stands on toCell, and any cell but 0 starts
                // map curCell - 1 through canvas state 5; cell 0 opens the city scene.
                if (moveTick > 15) {
                    prevCell = toCell;
                    moving = false;
                    moveTick = 0;
                    if (curCell >= 1) {
                        game.mapId = curCell - 1;
                        game.mapEntry = cellCoords[curCell][2];
                        game.state = 5;
                        close();
                        game.changeState();
                        return;
                    }
                    game.cityScene.open();
                    return;
                }
                if (game.keyAny) {
                    // A key during a trip jumps to the hold's last frame, so the next frame ends
                    // it.
                    moveTick = 15;
                    return;
                }
                break;
            case 2:
                if (game.keyUp) {
                    cursor--;
                }
                if (game.keyDown) {
                    cursor++;
                }
                // Wraps the row to 0 or 1; adding 2 keeps -1 positive.
                cursor = (cursor + 2) % 2;
                switch (cursor) {
                    case 0: {
                        // Volume moves in steps of 20 and is clamped to 0 to 100.
                        if (game.keyLeft) {
                            game.settings[2] -= 20;
                        }
                        if (game.keyRight) {
                            game.settings[2] += 20;
                        }
                        if (game.settings[2] < 0) {
                            game.settings[2] = 0;
                        }
                        if (game.settings[2] >= 100) {
                            game.settings[2] = 100;
                        }
                        break;
                    }
                    case 1:
                        if (game.keyLeft) {
                            // settings[3] is 0 or 1; the tutorials only appear while it is 1.
                            game.settings[3] = 0;
                        }
                        if (game.keyRight) {
                            game.settings[3] = 1;
                        }
                        break;
                    default:
                        break;
                }
                // Back, fire or OK all close; close saves the settings.
                if (!game.keyBack && !game.keyFire && !game.keyOk) {
                    break;
                }
                close();
                return;
            case 3:
                if (!game.autoScroll) {
                    updateScroll();
                } else if (tick < lines.length * textUtil.lineHeight()) {
                    tick++;
                } else {
                    close();
                }
                // Hints 0 and 14 are requested once the reader reaches the end.
                if (atEnd) {
                    game.showHint(0);
                    game.showHint(14);
                }
                if (!game.keyBack && !game.keyFire && !game.keyOk) {
                    break;
                }
                close();
                return;
            case 4:
                updateScroll();
                if (!game.keyBack && !game.keyFire && !game.keyOk) {
                    break;
                }
                close();
                return;
            case 5: {
                // Requests the pause menu's hints every frame; what showHint does with them is up
                // to the canvas.
                game.showHint(3);
                game.showHint(5);
                game.showHint(8);
                game.showHint(7);
                game.showHint(10);
                if (game.keyUp) {
                    cursor--;
                }
                if (game.keyDown) {
                    cursor++;
                }
                int last = activeMenu.length - 1;
                if (cursor < 0) {
                    cursor = last;
                } else if (cursor > last) {
                    cursor = 0;
                }
                // the confirmation of entries 8 and 9 came back
                if (game.confirmCount > 0) {
                    switch (activeMenu[cursor]) {
                        case 8:
                            game.confirmCount = 0;
                            cursor = 0;
                            while (game.sceneStack.size() > 0) {
                                ((GameScene) game.sceneStack.elementAt(0)).close();
                            }
                            game.resetScenes();
                            game.titleScene.open();
                            break;
                        case 9:
                            game.midlet.quit();
                            break;
                        default:
                            break;
                    }
                }
                if (game.keyBack) {
                    close();
                    return;
                }
                if (!game.keyOk && !game.keyFire) {
                    break;
                }
                // The action comes from the entry's value, not its row, so reduced menus keep each
                // entry's meaning.
                switch (activeMenu[cursor]) {
                    case 0:
                        close();
                        break;
                    case 1:
                        game.questScene.open();
                        break;
                    case 2:
                        active = false;
                        game.equipScene.open();
                        break;
                    case 3:
                        active = false;
                        game.skillScene.open();
                        break;
                    case 4:
                        active = false;
                        game.gemScene.open();
                        break;
                    case 5:
                        active = false;
                        game.settingsScene.open();
                        break;
                    case 6:
                        active = false;
                        game.introScene.open();
                        break;
                    case 7:
                        active = false;
                        game.saveScene.open();
                        break;
                    case 8:
                        active = false;
                        game.confirmCount = 0;
                        // Entries 8 and 9 both ask the same question; the answer is handled above
                        // on a later frame.
                        game.messageScene.setMessage(textRes.miscText[12]);
                        game.messageScene.open();
                        return;
                    case 9:
                        active = false;
                        game.confirmCount = 0;
                        game.messageScene.setMessage(textRes.miscText[12]);
                        game.messageScene.open();
                        return;
                    case 10:
                        active = false;
                        game.tipsScene.open();
                        break;
                    default:
                        break;
                }
                return;
            }
            case 6:
                if (game.keyBack) {
                    close();
                    return;
                }
                // Fire, OK and down advance three lines; past the last line they go to the next
                // page, and past the last page they close the dialog.
                if (game.keyFire || game.keyOk || game.keyDown) {
                    pageScroll += 3;
                    if (pageScroll >= pageLength) {
                        // next page
                        pageIndex++;
                        if (pageIndex >= Constants.dialogSpeakers[dialogId].length) {
                            close();
                            return;
                        }
                        pageScroll = 0;
                        pageLength = textBlocks[pageIndex].length;
                    }
                }
                if (game.keyUp) {
                    pageScroll -= 3;
                    if (pageScroll < 0) {
                        if (pageIndex > 0) {
                            // back to the end of the previous page
                            pageIndex--;
                            pageLength = textBlocks[pageIndex].length;
                            pageScroll = (pageLength - 1) / 3 * 3;
                        } else {
                            pageScroll = 0;
                        }
                    }
                }
                if (game.keyLeft) {
                    if (pageIndex > 0) {
                        pageIndex--;
                        pageScroll = 0;
                        pageLength = textBlocks[pageIndex].length;
                    } else {
                        pageScroll = 0;
                    }
                }
                // Right skips to the next page at once, or closes after the last page.
                if (game.keyRight) {
                    pageIndex++;
                    if (pageIndex >= Constants.dialogSpeakers[dialogId].length) {
                        close();
                        return;
                    }
                    pageScroll = 0;
                    pageLength = textBlocks[pageIndex].length;
                    return;
                }
                break;
            case 7:
                updateScroll();
                if (!game.keyBack && !game.keyFire && !game.keyOk) {
                    break;
                }
                close();
                return;
            case 9: {
                if (overlay >= 0) {
                    switch (overlay) {
                        case 0:
                            // The in-battle notice closes on Back, fire or OK.
                            if (!game.keyBack && !game.keyFire && !game.keyOk) {
                                break;
                            }
                            close();
                            break;
                        default:
                            break;
                    }
                    return;
                }
                // The slot moves only while no overwrite question is shown, and stays within 0 to
                // 4.
                int oldChoice = choice;
                if (!confirmOverwrite) {
                    if (game.keyLeft) {
                        choice--;
                    } else if (game.keyRight) {
                        choice++;
                    }
                    if (choice < 0) {
                        choice = 0;
                    } else if (choice >= 5) {
                        choice = 4;
                    }
                }
                if (oldChoice != choice) {
                    loadChoicePreview((byte) choice);
                }
                if (game.keyFire || game.keyOk) {
                    // settings[4] equal to 1 hands the save to the canvas as pendingAction 2
                    // instead of saving here.
                    if (game.settings[4] == 1) {
                        game.pendingAction = 2;
                    } else if (previewPixels != null && !confirmOverwrite) {
                        // ask before overwriting the slot
                        confirmOverwrite = true;
                    } else {
                        // Saves to the slot, reloads its preview and clears the question.
                        saveSlot((byte) choice);
                        loadChoicePreview((byte) choice);
                        confirmOverwrite = false;
                    }
                }
                if (game.keyBack) {
                    if (confirmOverwrite) {
                        confirmOverwrite = false;
                        return;
                    }
                    close();
                    return;
                }
                break;
            }
            case 10: {
                int oldChoice = choice;
                if (game.keyLeft) {
                    choice--;
                } else if (game.keyRight) {
                    choice++;
                }
                if (choice < 0) {
                    choice = 0;
                } else if (choice >= choiceCount) {
                    choice = choiceCount - 1;
                }
                if (oldChoice != choice) {
                    loadChoicePreview((byte) choice);
                }
                // Loading needs a used slot; empty slots have no preview pixels.
                if ((game.keyFire || game.keyOk) && previewPixels != null) {
                    loadSlot((byte) choice);
                }
                if (game.keyBack) {
                    close();
                    return;
                }
                break;
            }
            case 11:
                if (game.keyUp) {
                    // Switching kind reloads the list only when the kind actually changed; the
                    // ends clamp without reloading.
                    questKind--;
                    if (questKind < 1) {
                        questKind = 1;
                    } else {
                        loadQuestList();
                    }
                } else if (game.keyDown) {
                    questKind++;
                    if (questKind > 2) {
                        questKind = 2;
                    } else {
                        loadQuestList();
                    }
                } else if (game.keyRight && listItems.size() > 0) {
                    // Quest paging clamps at both ends and reloads the text only on a real move.
                    questIndex++;
                    if (questIndex >= listItems.size()) {
                        questIndex = listItems.size() - 1;
                    } else {
                        loadQuestText();
                    }
                } else if (game.keyLeft && listItems.size() > 0) {
                    questIndex--;
                    if (questIndex < 0) {
                        questIndex = 0;
                    } else {
                        loadQuestText();
                    }
                }
                // Back, OK or fire close the quest screen and drop its text.
                if (!game.keyBack && !game.keyOk && !game.keyFire) {
                    break;
                }
                close();
                lines = null;
                return;
            case 12:
                if (cursor == -2) {
                    // choosing the hero
                    if (game.keyBack) {
                        close();
                        return;
                    }
                    if (!game.keyFire && !game.keyOk) {
                        // Each move to another hero runs prepareSkills, which resets the pages and
                        // help text.
                        if (game.keyRight && listIndex < listItems.size() - 1) {
                            listIndex++;
                            prepareSkills();
                            return;
                        }
                        if (game.keyLeft && listIndex > 0) {
                            listIndex--;
                            prepareSkills();
                            return;
                        }
                        return;
                    }
                    // Entering page pick shows the stats page's help text, table 0 entry 0.
                    chooseSkillTable(0, 0);
                    cursor = -1;
                    return;
                }
                if (cursor == -1) {
                    // choosing the page
                    game.showHint(11);
                    game.showHint(4);
                    game.showHint(13);
                    if (game.keyBack) {
                        // Back returns to hero pick when there is more than one hero; otherwise it
                        // closes the screen.
                        if (listItems.size() > 1) {
                            if (listItems.size() > 1) {
                                cursor = -2;
                                lines = textUtil.wrap(textRes.miscText[18], 120);
                                return;
                            }
                            cursor = -1;
                            chooseSkillTable(0, 0);
                            return;
                        }
                        close();
                        return;
                    }
                    if (game.keyFire || game.keyOk) {
                        // Snapshots the points and values to undo to: all five base stats for page
                        // 0, or the one skill slot for a skill page, all in savedStats.
                        if (skillIndex == 0) {
                            savedStatPoints = hero.statPoints;
                            for (int i = 9; i <= 13; i++) {
                                savedStats[i - 9] = hero.baseStats.values[i];
                            }
                            cursor = 0;
                            chooseSkillTable(skillOrder[skillIndex], 1);
                        } else {
                            savedSkillPoints = hero.skillPoints;
                            savedStats[0] = hero.baseStats.values[40 + skillOrder[skillIndex]];
                            cursor = 0;
                            chooseSkillTable(skillOrder[skillIndex] + 1, 1);
                        }
                    }
                    if (game.keyRight && skillIndex < skillOrder.length - 1) {
                        skillIndex++;
                        // Moving between pages loads the page's help text; table 0 for the stats
                        // page, group + 1 for a skill page.
                        chooseSkillTable(skillOrder[skillIndex] + (skillIndex == 0 ? 0 : 1), 0);
                    }
                    if (game.keyLeft && skillIndex > 0) {
                        skillIndex--;
                        chooseSkillTable(skillOrder[skillIndex] + (skillIndex == 0 ? 0 : 1), 0);
                    }
                    return;
                }
                // allocating points
                if (skillIndex == 0) {
                    game.showHint(1);
                } else {
                    game.showHint(2);
                }
                if (game.keyBack) {
                    // undo the changes
                    if (skillIndex == 0) {
                        hero.statPoints = savedStatPoints;
                        for (int i = 9; i <= 13; i++) {
                            hero.baseStats.values[i] = savedStats[i - 9];
                        }
                        chooseSkillTable(skillOrder[skillIndex], 0);
                    } else {
                        hero.skillPoints = savedSkillPoints;
                        hero.baseStats.values[40 + skillOrder[skillIndex]] = savedStats[0];
                        chooseSkillTable(skillOrder[skillIndex] + 1, 0);
                    }
                    hero.updateStats();
                    skillChanged = false;
                    cursor = -1;
                    return;
                }
                if (!game.keyFire && !game.keyOk) {
                    // Rows: 5 stats on page 0, or the group's sub-entry count on a skill page,
                    // wrapping at both ends.
                    int maxCursor = 4;
                    if (skillIndex != 0) {
                        maxCursor = skillRanges[skillOrder[skillIndex]][1] - 1;
                    }
                    int oldCursor = cursor;
                    if (game.keyUp) {
                        cursor--;
                    }
                    if (game.keyDown) {
                        cursor++;
                    }
                    if (cursor < 0) {
                        cursor = maxCursor;
                    }
                    if (cursor > maxCursor) {
                        cursor = 0;
                    }
                    switch (skillIndex) {
                        case 0:
                            // A row change only updates the help text for that row; values change
                            // on a later frame.
                            if (oldCursor != cursor) {
                                chooseSkillTable(skillOrder[skillIndex], cursor + 1);
                                return;
                            }
                            // Right or a held right spends one point per frame; left gives one
                            // back but never below the saved value.
                            if ((game.keyRight || game.keyRightHeld) && hero.statPoints > 0) {
                                hero.baseStats.values[9 + cursor]++;
                                hero.statPoints--;
                                hero.updateStats();
                            }
                            if (!game.keyLeft && !game.keyLeftHeld
                                    || savedStats[cursor] >= hero.baseStats.values[9 + cursor]) {
                                return;
                            }
                            hero.baseStats.values[9 + cursor]--;
                            hero.statPoints++;
                            hero.updateStats();
                            return;
                        default: {
                            if (oldCursor != cursor) {
                                chooseSkillTable(skillOrder[skillIndex] + 1, cursor + 1);
                                return;
                            }
                            int slot = skillOrder[skillIndex] + 40;
                            // Skill levels also stop at 25.
                            if ((game.keyRight || game.keyRightHeld) && hero.skillPoints > 0
                                    && hero.baseStats.values[slot] < 25) {
                                hero.baseStats.values[slot]++;
                                hero.skillPoints--;
                                hero.updateStats();
                            }
                            if (!game.keyLeft && !game.keyLeftHeld || hero.baseStats.values[slot] <= savedStats[0]) {
                                return;
                            }
                            hero.baseStats.values[slot]--;
                            hero.skillPoints++;
                            hero.updateStats();
                            return;
                        }
                    }
                }
                // confirm the changes
                hero.updateStats();
                // Any real change shows miscText[11] for 20 frames.
                tick = 20;
                if (skillIndex == 0) {
                    if (hero.statPoints != savedStatPoints) {
                        skillChanged = true;
                    }
                } else if (hero.skillPoints != savedSkillPoints) {
                    skillChanged = true;
                }
                // Confirming returns to hero pick with more than one hero, otherwise to page pick.
                if (listItems.size() > 1) {
                    cursor = -2;
                    lines = textUtil.wrap(textRes.miscText[18], 120);
                    return;
                }
                cursor = -1;
                chooseSkillTable(0, 0);
                return;
            case 13: {
                if (overlay != -1) {
                    // Any confirming key clears the notice and returns to the hero list.
                    if (game.keyFire || game.keyOk || game.keyBack) {
                        inHeroPick = false;
                        overlay = -1;
                    }
                    return;
                }
                game.showHint(9);
                if (game.keyBack) {
                    if (inHeroPick) {
                        inHeroPick = false;
                    } else {
                        // Leaving the screen recalculates every hero, so equipment changes count.
                        Enumeration enumeration = game.heroes.elements();
                        while (enumeration.hasMoreElements()) {
                            ((Hero) enumeration.nextElement()).updateStats();
                        }
                        close();
                    }
                }
                if (!inHeroPick) {
                    if (game.keyUp) {
                        cursor--;
                    }
                    if (game.keyDown) {
                        cursor++;
                    }
                    if (cursor < 0) {
                        cursor = 0;
                    } else if (cursor >= game.heroes.size()) {
                        cursor = game.heroes.size() - 1;
                    }
                    if (!game.keyOk && !game.keyFire) {
                        break;
                    }
                    inHeroPick = true;
                    // Picking a hero fills listItems with its cards and requests their icons
                    // before showing the first card.
                    hero = (Hero) game.heroes.elementAt(cursor);
                    collectItems(hero);
                    if (listItems.size() > 0) {
                        Enumeration enumeration = listItems.elements();
                        while (enumeration.hasMoreElements()) {
                            Card card = (Card) enumeration.nextElement();
                            if (card.id >= 18 && card.id < 24) {
                                game.loaderScene.toggleRange(214, 214);
                            } else if (card.id >= 24 && card.id < 27) {
                                game.loaderScene.toggleRange(215, 215);
                            } else if (card.id >= 27 && card.id < 30) {
                                game.loaderScene.toggleRange(216, 216);
                            } else if (card.id >= 30 && card.id < 36) {
                                game.loaderScene.toggleRange(217, 217);
                            } else if (card.id >= 36 && card.id < 41) {
                                game.loaderScene.toggleRange(196 + card.id - 14, 196 + card.id - 14);
                            } else {
                                game.loaderScene.toggleRange(196 + card.id, 196 + card.id);
                            }
                        }
                        game.loaderScene.toggleRange(218, 218);
                        game.loaderScene.toggleRange(181, 195);
                        game.loaderScene.open();
                        detailCursor = 0;
                        showEquipItem();
                        return;
                    }
                    // A hero with no cards gets noticeText[4].
                    overlay = 1;
                    return;
                }
                blinkTick++;
                if (blinkTick >= 10) {
                    blinkTick = 0;
                }
                if (game.keyLeft && detailCursor > 0) {
                    detailCursor--;
                    showEquipItem();
                    return;
                }
                if (game.keyRight && detailCursor < listItems.size() - 1) {
                    detailCursor++;
                    showEquipItem();
                    return;
                }
                if (game.keyUp && actionCursor > 0) {
                    actionCursor--;
                }
                // actionCursor stays within the current card's actions.
                if (game.keyDown && actionCursor < curItem.actions.length - 1) {
                    actionCursor++;
                }
                if (!game.keyOk && !game.keyFire || actionCursor == -1) {
                    break;
                }
                // The card runs action actionCursor and may use this scene's fields.
                curItem.doAction(actionCursor, this);
                return;
            }
            case 14:
                game.showHint(6);
                // Back closes but the frame goes on, so the list below still reacts to other keys
                // held in the same frame.
                if (game.keyBack) {
                    close();
                }
                if (overlay != -1) {
                    return;
                }
                if (game.keyLeft && listCursor > 0) {
                    listCursor--;
                    showListItem();
                    return;
                }
                if (game.keyRight && listCursor < listItems.size() - 1) {
                    listCursor++;
                    showListItem();
                    return;
                }
                if (!game.keyOk && !game.keyFire) {
                    break;
                }
                // listMode 0 puts the shown gem into curItem and 1 takes it out; both close the
                // screen.
                if (listMode == 0) {
                    curGem.insertInto(curItem);
                    close();
                    return;
                }
                if (listMode == 1) {
                    curGem.removeFrom(curItem);
                    close();
                    return;
                }
                break;
            case 15:
                if (overlay != -1) {
                    if (game.keyFire || game.keyOk || game.keyBack) {
                        overlay = -1;
                    }
                    return;
                }
                if (game.keyBack) {
                    if (inDetail) {
                        inDetail = false;
                        return;
                    }
                    close();
                    return;
                }
                if (!inDetail) {
                    game.showHint(12);
                    // Two entries: 0 buy, 1 sell.
                    if (game.keyUp && cursor > 0) {
                        cursor--;
                    }
                    if (game.keyDown && cursor < 1) {
                        cursor++;
                    }
                    if (!game.keyFire && !game.keyOk) {
                        break;
                    }
                    // Lists are rebuilt each time so they match the latest unlocks and inventory.
                    cardIndex = 0;
                    collectShopItems();
                    if (listItems.size() <= 0) {
                        overlay = 0;
                        return;
                    }
                    inDetail = true;
                    curItem = (Card) listItems.elementAt(cardIndex);
                    showCard();
                    return;
                }
                if (game.keyLeft && cardIndex > 0) {
                    cardIndex--;
                    showCard();
                    return;
                }
                if (game.keyRight && cardIndex < listItems.size() - 1) {
                    cardIndex++;
                    showCard();
                    return;
                }
                if (cursor == 0) {
                    // buy
                    if (game.confirmCount > 0) {
                        game.confirmCount = 0;
                        game.money -= curItem.getPrice();
                        game.addItem(curItem.id);
                        showCard();
                        return;
                    }
                    // No question is asked when the money is short.
                    if (!game.keyFire && !game.keyOk || game.money < curItem.getPrice()) {
                        break;
                    }
                    // The shop is painted into the buffer and dimmed as the message's backdrop.
                    game.bufferGraphics.setClip(0, 0, 176, 208);
                    game.shopScene.paint(game.bufferGraphics);
                    game.dimScreen(game.bufferGraphics, 6, 6, 6, 60);
                    game.messageScene.setMessage(textRes.miscText[16]);
                    active = false;
                    game.confirmCount = 0;
                    game.messageScene.open();
                    return;
                }
                // sell
                if (game.confirmCount > 0) {
                    // The first confirmation of selling a worn card asks miscText[15] without
                    // resetting the count; that message needs the star key, which raises the count
                    // to 2 and lets the sale through.
                    if (game.confirmCount < 2 && hero != null && (hero.weapon == curItem || hero.armor == curItem)) {
                        // the item is worn, ask again
                        game.messageScene.setMessage(textRes.miscText[15]);
                        active = false;
                        game.messageScene.open();
                        return;
                    }
                    game.confirmCount = 0;
                    if (hero != null) {
                        // A worn card is taken off before it is sold.
                        if (hero.weapon == curItem) {
                            hero.weapon = null;
                        } else if (hero.armor == curItem) {
                            hero.armor = null;
                        }
                    }
                    game.money += curItem.getPrice() / 2;
                    // Gems held in its sockets leave game.gems with the card.
                    for (int i = 0; i < curItem.socketCount; i++) {
                        if (curItem.sockets[i] != null) {
                            game.gems.removeElement(curItem.sockets[i]);
                        }
                    }
                    game.gems.removeElement(curItem);
                    game.items.removeElement(curItem);
                    listItems.removeElement(curItem);
                    // Keeps cardIndex on the list; an emptied list leaves the browser and shows
                    // the empty notice.
                    if (cardIndex >= listItems.size()) {
                        cardIndex = listItems.size() - 1;
                    }
                    if (cardIndex < 0) {
                        inDetail = false;
                        overlay = 0;
                        return;
                    }
                    showCard();
                    return;
                }
                if (!game.keyFire && !game.keyOk) {
                    break;
                }
                game.bufferGraphics.setClip(0, 0, 176, 208);
                game.shopScene.paint(game.bufferGraphics);
                game.dimScreen(game.bufferGraphics, 6, 6, 6, 60);
                game.messageScene.setMessage(textRes.miscText[14]);
                active = false;
                game.confirmCount = 0;
                game.messageScene.open();
                return;
            case 16:
                if (game.keyBack) {
                    // Back paints this menu into the buffer, dims it and opens the home scene over
                    // it.
                    paint(game.bufferGraphics);
                    game.dimScreen(game.bufferGraphics, 6, 6, 6, 60);
                    game.homeScene.open();
                    return;
                }
                if (game.keyUp) {
                    cursor--;
                }
                if (game.keyDown) {
                    cursor++;
                }
                // Three rows wrapping at both ends: 0 service scene, 1 shop, 2 close.
                if (cursor < 0) {
                    cursor = 2;
                }
                if (cursor >= 3) {
                    cursor = 0;
                }
                if (!game.keyFire && !game.keyOk) {
                    break;
                }
                switch (cursor) {
                    case 0:
                        active = false;
                        game.serviceScene.open();
                        break;
                    case 1:
                        active = false;
                        game.shopScene.open();
                        break;
                    case 2:
                        close();
                        return;
                    default:
                        break;
                }
                return;
            case 18:
                if (!inDetail) {
                    if (game.keyBack) {
                        close();
                    }
                    // Set every frame before confirmation, so the switch below always takes case
                    // 1.
                    subState = 1;
                    if (!game.keyFire && !game.keyOk) {
                        break;
                    }
                    inDetail = true;
                    switch (subState) {
                        case 1:
                            // the first pending event flag picks the dialog to show
                            dialogId = -1;
                            if (game.eventFlags[159] == 1) {
                                game.questStates[1] = 2;
                                game.questStates[15] = 1;
                                game.eventFlags[159] = 0;
                                dialogId = 82;
                                game.unlockedLocations[3] = 1;
                            } else if (game.eventFlags[160] == 1) {
                                game.questStates[9] = 1;
                                game.eventFlags[160] = 0;
                                dialogId = 83;
                                game.unlockedLocations[4] = 1;
                            } else if (game.eventFlags[161] == 1) {
                                game.questStates[16] = 1;
                                game.eventFlags[161] = 0;
                                dialogId = 84;
                                game.unlockedLocations[5] = 1;
                            } else if (game.eventFlags[162] == 1) {
                                game.questStates[12] = 1;
                                game.eventFlags[162] = 0;
                                dialogId = 85;
                                game.unlockedLocations[6] = 1;
                            } else if (game.eventFlags[163] == 1) {
                                game.questStates[17] = 1;
                                game.eventFlags[163] = 0;
                                dialogId = 86;
                                game.unlockedLocations[7] = 1;
                            } else if (game.eventFlags[164] == 1) {
                                game.questStates[13] = 1;
                                game.eventFlags[164] = 0;
                                dialogId = 87;
                                game.unlockedLocations[8] = 1;
                            } else if (game.eventFlags[165] == 1) {
                                game.questStates[18] = 1;
                                game.eventFlags[165] = 0;
                                dialogId = 88;
                                game.items.addElement(new Card(29));
                                game.unlockedLocations[9] = 1;
                            } else if (game.eventFlags[166] == 1) {
                                game.questStates[19] = 1;
                                game.eventFlags[166] = 0;
                                dialogId = 89;
                                game.unlockedLocations[10] = 1;
                            } else if (game.eventFlags[167] == 1) {
                                game.questStates[21] = 1;
                                game.eventFlags[167] = 0;
                                dialogId = 90;
                                game.unlockedLocations[11] = 1;
                            } else if (game.eventFlags[168] == 1) {
                                game.questStates[23] = 1;
                                game.eventFlags[168] = 0;
                                dialogId = 91;
                                game.unlockedLocations[12] = 1;
                            }
                            if (dialogId >= 0) {
                                game.dialogScene.dialogId = dialogId;
                                active = false;
                                // inDetail flips back to false, so the list shows again when the
                                // dialog closes.
                                inDetail = !inDetail;
                                game.dialogScene.open();
                            }
                            break;
                        default:
                            break;
                    }
                    return;
                }
                // After confirmation, Back, fire or OK return to the list.
                if (game.keyBack) {
                    inDetail = false;
                }
                updateScroll();
                if (!game.keyFire && !game.keyOk) {
                    break;
                }
                inDetail = false;
                return;
            case 19:
                if (game.keyUp) {
                    cursor--;
                }
                if (game.keyDown) {
                    cursor++;
                }
                // Twelve maps wrapping at both ends; confirming starts map cursor through canvas
                // state 5 and also closes the home scene.
                if (cursor < 0) {
                    cursor = 11;
                }
                if (cursor >= 12) {
                    cursor = 0;
                }
                if (game.keyOk || game.keyFire) {
                    game.mapId = cursor;
                    game.mapEntry = 0;
                    game.state = 5;
                    close();
                    game.homeScene.close();
                    game.changeState();
                }
                if (game.keyBack) {
                    close();
                    return;
                }
                break;
            case 21:
                updateScroll();
                // A result page closes on Back, OK or fire.
                if (showResult) {
                    if (!game.keyBack && !game.keyOk && !game.keyFire) {
                        break;
                    }
                    close();
                    return;
                }
                // this message must be confirmed with the star key
                if (message == textRes.miscText[15]) {
                    // Key code 42 is the star key; only it confirms this message.
                    if (game.keyCode == Canvas.KEY_STAR) {
                        game.confirmCount++;
                        close();
                        return;
                    }
                } else if (game.keyOk || game.keyFire) {
                    game.confirmCount++;
                    close();
                    return;
                }
                if (game.keyBack) {
                    // Back cancels: the count drops to 0, so the caller does nothing.
                    game.confirmCount = 0;
                    close();
                    return;
                }
                break;
            case 22:
                // Eighteen messages; each move reloads the text and resets the scroll.
                if (game.keyRight && cursor < 17) {
                    cursor++;
                    loadMessages();
                    return;
                }
                if (game.keyLeft && cursor > 0) {
                    cursor--;
                    loadMessages();
                    return;
                }
                updateScroll();
                if (!game.keyBack && !game.keyFire && !game.keyOk) {
                    break;
                }
                close();
                break;
            case 23:
                if (overlay != -1) {
                    if (game.keyFire || game.keyOk || game.keyBack) {
                        overlay = -1;
                    }
                    return;
                }
                if (game.keyBack) {
                    close();
                    game.purchaseResult = 0;
                    return;
                }
                // This shop has no menu: the first frame builds the full list and opens the
                // browser directly.
                if (!inDetail) {
                    cardIndex = 0;
                    buildAllItems();
                    if (listItems.size() <= 0) {
                        overlay = 0;
                        return;
                    }
                    inDetail = true;
                    curItem = (Card) listItems.elementAt(cardIndex);
                    showCard();
                }
                if (game.keyLeft && cardIndex > 0) {
                    cardIndex--;
                    showCard();
                    game.purchaseResult = 0;
                    return;
                }
                if (game.keyRight && cardIndex < listItems.size() - 1) {
                    cardIndex++;
                    showCard();
                    game.purchaseResult = 0;
                    return;
                }
                if (cursor == 0) {
                    // buy with a payment
                    if (game.confirmCount > 0) {
                        // The confirmed purchase adds the card only when Requirement.request
                        // returns true; either way purchaseResult records the outcome for paint.
                        if (Requirement.request(game.payTarget, game.payCode, 0)) {
                            game.confirmCount = 0;
                            game.purchaseResult = 1;
                            game.addItem(curItem.id);
                            showCard();
                            return;
                        }
                        game.confirmCount = 0;
                        game.purchaseResult = -1;
                    }
                    if (!game.keyFire && !game.keyOk) {
                        break;
                    }
                    game.bufferGraphics.setClip(0, 0, 176, 208);
                    game.payShopScene.paint(game.bufferGraphics);
                    game.dimScreen(game.bufferGraphics, 6, 6, 6, 60);
                    game.messageScene.setMessage(textRes.miscText[16]);
                    active = false;
                    game.confirmCount = 0;
                    game.messageScene.open();
                    return;
                }
                // Selling works as in the other shop, including the second star-key question for a
                // worn card.
                if (game.confirmCount > 0) {
                    if (game.confirmCount < 2 && hero != null && (hero.weapon == curItem || hero.armor == curItem)) {
                        game.messageScene.setMessage(textRes.miscText[15]);
                        active = false;
                        game.messageScene.open();
                        return;
                    }
                    game.confirmCount = 0;
                    if (hero != null) {
                        if (hero.weapon == curItem) {
                            hero.weapon = null;
                        } else if (hero.armor == curItem) {
                            hero.armor = null;
                        }
                    }
                    game.money += curItem.getPrice() / 2;
                    for (int i = 0; i < curItem.socketCount; i++) {
                        if (curItem.sockets[i] != null) {
                            game.gems.removeElement(curItem.sockets[i]);
                        }
                    }
                    game.gems.removeElement(curItem);
                    game.items.removeElement(curItem);
                    listItems.removeElement(curItem);
                    if (cardIndex >= listItems.size()) {
                        cardIndex = listItems.size() - 1;
                    }
                    if (cardIndex < 0) {
                        inDetail = false;
                        overlay = 0;
                        return;
                    }
                    showCard();
                    return;
                }
                if (!game.keyFire && !game.keyOk) {
                    break;
                }
                game.bufferGraphics.setClip(0, 0, 176, 208);
                game.payShopScene.paint(game.bufferGraphics);
                game.dimScreen(game.bufferGraphics, 6, 6, 6, 60);
                game.messageScene.setMessage(textRes.miscText[14]);
                active = false;
                game.confirmCount = 0;
                game.messageScene.open();
                return;
            default:
                break;
        }
    }

    /**
     * Draws the title art (image 13) or the map (image 14) inside the frame made of images 9 to
     * 12; other states draw nothing.
     */
    public final void paintBackground(Graphics g) {
        switch (state) {
            case 0:
                g.setClip(0, 0, 176, 208);
                g.drawImage(game.images[13], 9, 9, 0);
                g.drawImage(game.images[12], 9, 0, 0);
                g.drawImage(game.images[10], 0, 0, 0);
                g.drawImage(game.images[11], 176, 0, 24);
                g.drawImage(game.images[9], 0, 208, 36);
                return;
            case 1:
                g.setClip(0, 0, 176, 208);
                g.drawImage(game.images[14], 9, 9, 0);
                g.drawImage(game.images[12], 9, 0, 0);
                g.drawImage(game.images[10], 0, 0, 0);
                g.drawImage(game.images[11], 176, 0, 24);
                g.drawImage(game.images[9], 0, 208, 36);
                break;
            default:
                break;
        }
    }

    /**
     * Collects the shop's items (up to the last unlocked location) or the player's items for sale.
     */
    public final void collectShopItems() {
        listItems.removeAllElements();
        int lastLocation = 0;
        for (int i = 1; i < game.unlockedLocations.length; i++) {
            if (game.unlockedLocations[i] != 0) {
                lastLocation = i;
            }
        }
        if (cursor == 0) {
            // the store's list
            for (int i = 0; i < 41; i++) {
                if (Constants.itemUnlockLocation[i] <= lastLocation) {
                    listItems.addElement(new Card(i));
                }
            }
        } else {
            // the player's list
            for (int i = 0; i < game.items.size(); i++) {
                listItems.addElement(game.items.elementAt(i));
            }
            for (int i = 0; i < game.gems.size(); i++) {
                Card card = (Card) game.gems.elementAt(i);
                if (!card.inserted) {
                    listItems.addElement(card);
                }
            }
        }
    }

    /**
     * Collects every item for purchase, or the player's items for sale.
     */
    public final void buildAllItems() {
        // Like collectShopItems but without the unlock filter, so all 41 cards are for sale.
        listItems.removeAllElements();
        if (cursor == 0) {
            for (int i = 0; i < 41; i++) {
                listItems.addElement(new Card(i));
            }
        } else {
            for (int i = 0; i < game.items.size(); i++) {
                listItems.addElement(game.items.elementAt(i));
            }
            for (int i = 0; i < game.gems.size(); i++) {
                Card card = (Card) game.gems.elementAt(i);
                if (!card.inserted) {
                    listItems.addElement(card);
                }
            }
        }
    }

    /**
     * Collects the quests in the current state ({@link #questKind}).
     */
    public final void loadQuestList() {
        // Kind 1 hides the up arrow and kind 2 the down one.
        atStart = questKind == 1;
        atEnd = questKind == 2;
        listItems.removeAllElements();
        for (int i = 0; i < game.questStates.length; i++) {
            // With filterQuestsByMap set, a quest shows only when its location is mapId or -mapId
            // - 1; for map 3 that is 3 or -4.
            if (game.questStates[i] == questKind && (!game.filterQuestsByMap
                    || Constants.questLocations[i] == game.mapId || Constants.questLocations[i] == -game.mapId - 1)) {
                listItems.addElement(new int[]{i});
            }
        }
        // Gives 0 for a list with quests and -1 for an empty one, so loadQuestText shows the first
        // quest or entry 0.
        questIndex = Math.min(0, listItems.size() - 1);
        loadQuestText();
    }

    /**
     * Entry 0 of quests.utf stands for "no quest" and quest q is entry q + 1; each entry holds the
     * blocks that paint shows, wrapped to 120 pixels.
     */
    public final void loadQuestText() {
        int index = 0;
        if (questIndex >= 0) {
            index = ((int[]) listItems.elementAt(questIndex))[0] + 1;
            counterText = "" + (questIndex + 1) + " / " + listItems.size();
        }
        DataInputStream stream = TextUtil.openStream(getClass().getResourceAsStream("/res/quests.utf"));
        String[] texts = TextUtil.readStrings(stream, index);
        TextUtil.closeStream(stream);
        System.gc();
        textBlocks = new String[texts.length][];
        for (int i = 0; i < texts.length; i++) {
            textBlocks[i] = textUtil.wrap(texts[i], 120);
            texts[i] = null;
        }
        System.gc();
    }

    /**
     * Computes the experience needed for the next level and returns the progress in percent.
     */
    public final int computeExpPercent() {
        // Level 0 needs 50 experience and each level needs 1.5 times the previous step, rounded
        // down: steps 50, 75, 112, so totals 50, 125, 237.
        int total = 50;
        int level = hero.baseStats.values[8];
        int exp = hero.baseStats.values[7];
        int step = 50;
        for (int i = 0; i < level; i++) {
            step = step * 3 / 2;
            total += step;
        }
        nextExp = total;
        // Percent of the current step; at level 1 with 80 experience: (80 - 50) * 100 / 75 = 40.
        return (exp - (total - step)) * 100 / step;
    }

    public final void loadSlot(byte slot) {
        // Makes the slot the current one and loads it.
        game.settings[0] = slot;
        game.loadGame();
    }

    public final void loadChoicePreview(byte slot) {
        // The canvas fills savePreviewLabels and savePreviewPixels; this scene keeps references to
        // them.
        game.loadSavePreview(slot);
        choiceLabels = game.savePreviewLabels;
        previewPixels = game.savePreviewPixels;
    }

    public final void saveSlot(byte slot) {
        // Makes the slot the current one and saves into it.
        game.settings[0] = slot;
        game.saveGame();
    }

    /**
     * Marks the loaded images in [from, to] to be unloaded.
     */
    public final void releaseRange(int from, int to) {
        loadFrom = Math.min(loadFrom, from);
        loadTo = Math.max(loadTo, to);
        for (int i = from; i <= to; i++) {
            // Only loaded images with no pending mark are marked; the range only grows.
            if (slotState[i] == 0 && game.images[i] != null) {
                slotState[i] = 2;
                pendingCount++;
            }
        }
    }

    /**
     * Marks every loaded image to be unloaded.
     */
    public final void releaseAll() {
        // Marks are rebuilt from scratch: every loaded image becomes 2 and every empty slot 0, so
        // earlier load requests are dropped.
        pendingCount = 0;
        for (int i = 0; i <= 238; i++) {
            if (game.images[i] != null) {
                slotState[i] = 2;
                pendingCount++;
            } else {
                slotState[i] = 0;
            }
        }
        loadFrom = 0;
        loadTo = 238;
    }

    /**
     * Requests the images in [from, to]: missing ones get loaded, ones marked for unloading are kept.
     */
    public final void toggleRange(int from, int to) {
        loadFrom = Math.min(loadFrom, from);
        loadTo = Math.max(loadTo, to);
        for (int i = from; i <= to; i++) {
            // A missing image is marked for loading; an image marked for release is kept and its
            // mark dropped; marks of 1 stay as they are.
            switch (slotState[i]) {
                case 0:
                    if (game.images[i] == null) {
                        slotState[i] = 1;
                        pendingCount++;
                    }
                    break;
                case 2:
                    slotState[i] = 0;
                    pendingCount--;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Requests every image whose entry in the bitmap is not zero.
     */
    public final void markFromBitmap(byte[] bitmap) {
        // Same rules as toggleRange for every slot whose bitmap byte is not zero; the bitmap must
        // hold at least 239 bytes.
        for (int i = 0; i < 239; i++) {
            if (bitmap[i] != 0) {
                switch (slotState[i]) {
                    case 0:
                        if (game.images[i] == null) {
                            slotState[i] = 1;
                            loadFrom = Math.min(loadFrom, i);
                            loadTo = Math.max(loadTo, i);
                            pendingCount++;
                        }
                        break;
                    case 2:
                        slotState[i] = 0;
                        pendingCount--;
                        break;
                    default:
                        break;
                }
            }
        }
    }

    public final void setLoadTarget(int target) {
        // Clamps to 1 to 100; for example 150 becomes 100 and 0 becomes 1.
        loadTarget = Math.max(1, Math.min(100, target));
    }

    /**
     * Paints the blinking left and right arrows around a value.
     */
    public final void paintPageArrows(Graphics g, int x, int y, int width, boolean forceDraw) {
        // Image 6 holds the left and right arrows side by side; each half is clipped out and both
        // move outward by one pixel every 6 frames.
        int arrowWidth = game.images[6].getWidth() / 2;
        int leftX = x - arrowWidth - 1;
        int rightX = x + width + 2;
        int arrowY = y - game.images[6].getHeight() / 4;
        int shift = frameCount / 6 % 2;
        if ((canPrev || forceDraw) && !hidePrev) {
            g.setClip(leftX - shift, arrowY, arrowWidth, 8);
            g.drawImage(game.images[6], leftX - shift, arrowY, 20);
        }
        if ((canNext || forceDraw) && !hideNext) {
            g.setClip(rightX + shift, arrowY, arrowWidth, 8);
            // The image is shifted left by half its width so the clip shows its right-hand arrow.
            g.drawImage(game.images[6], rightX - arrowWidth + shift, arrowY, 20);
        }
        hidePrev = false;
        hideNext = false;
    }

    /**
     * Paints the soft key labels; a negative frame hides the label.
     */
    public final void paintSoftKeys(Graphics g, int leftFrame, int rightFrame, boolean forceDraw) {
        // Nothing is drawn into the off-screen buffer, so dimmed backdrops carry no soft-key
        // labels.
        if (g == game.bufferGraphics) {
            return;
        }
        switch (state) {
            // Image 8 is a strip of 12-pixel labels; the frame number picks one. The title shows
            // only the left label at the bottom edge, and the dialog only the right one beside the
            // text box.
            case 0: {
                int height = game.images[8].getHeight();
                if (leftFrame >= 0) {
                    int top = 208 - height;
                    g.setClip(1, top, 12, height);
                    g.drawImage(game.images[8], 1 - leftFrame * 12, top, 20);
                    return;
                }
                break;
            }
            case 6: {
                int height = game.images[8].getHeight();
                if (rightFrame >= 0) {
                    g.setClip(153, 127, 12, height);
                    g.drawImage(game.images[8], 153 - rightFrame * 12, 127, 20);
                    return;
                }
                break;
            }
            default: {
                int height = game.images[8].getHeight();
                if (leftFrame >= 0) {
                    int top = 207 - height - 9;
                    g.setClip(9, top, 12, height);
                    g.drawImage(game.images[8], 9 - leftFrame * 12, top, 20);
                }
                if (rightFrame >= 0) {
                    int top = 207 - height - 9;
                    g.setClip(153, top, 12, height);
                    g.drawImage(game.images[8], 153 - rightFrame * 12, top, 20);
                }
                break;
            }
        }
    }

    /**
     * Paints the blinking up and down arrows of a scrolling text.
     */
    public final void paintScrollArrows(Graphics g, int x, int y, int height, boolean forceDraw) {
        // Image 5 holds the up and down arrows; a quarter-width clip at x shows the up arrow, and
        // the down arrow is drawn one half-width further left so its part falls in the same clip.
        int frameWidth = game.images[5].getWidth() / 2;
        int clipWidth = frameWidth / 2;
        int offset = frameWidth / 4;
        int topY = y - game.images[5].getHeight();
        int bottomY = y + height;
        int shift = frameCount / 6 % 2;
        g.setClip(x - offset, 0, clipWidth, 208);
        if ((canScrollUp || forceDraw) && !atStart) {
            g.drawImage(game.images[5], x - offset - (atStart ? clipWidth : 0), topY - shift, 20);
        }
        if ((canScrollDown || forceDraw) && !atEnd) {
            g.drawImage(game.images[5], x - offset - frameWidth - (atEnd ? clipWidth : 0), bottomY + shift, 20);
        }
    }

    public final void updateScroll() {
        // Text that fits never scrolls, and atStart and atEnd keep their old values.
        if (contentHeight > viewHeight) {
            if (game.keyUp && !atStart) {
                // Up moves the text down (offset grows toward 0) and down moves it up; a step can
                // overshoot the end, and the flags below stop further moves.
                scrollOffset += scrollStep;
            } else if (game.keyDown && !atEnd) {
                scrollOffset -= scrollStep;
            }
            if (scrollOffset >= 0) {
                atStart = true;
            } else {
                atStart = false;
            }
            // With content 260, view 130 and step 39, four presses down give an offset of -156;
            // 260 - 156 = 104 is at most 130, so the end is reached.
            if (contentHeight + scrollOffset <= viewHeight) {
                atEnd = true;
                return;
            }
            atEnd = false;
        }
    }

    public final void setScroll(int viewHeight, int contentHeight, int scrollStep, int scrollOffset) {
        this.viewHeight = viewHeight;
        this.contentHeight = contentHeight;
        this.scrollStep = scrollStep;
        this.scrollOffset = scrollOffset;
        // Arrows only appear when the text is taller than the view.
        if (this.contentHeight <= this.viewHeight) {
            canScrollUp = false;
            canScrollDown = false;
        } else {
            canScrollUp = true;
            canScrollDown = true;
        }
        // Computes atStart and atEnd for the new text with no key applied.
        updateScroll();
    }

    public final void setMessage(String message) {
        this.message = message;
        showResult = false;
        // The message box wraps to 120 pixels and scrolls one line per press in a 190-pixel view.
        lines = textUtil.wrap(message, 120);
        setScroll(190, lines.length * textUtil.lineHeight(), textUtil.lineHeight(), 0);
    }

    /**
     * Shows the result of a battle: the rewards, the items found and the heroes that learned something.
     */
    public final void setResult(int rewardA, int rewardB, int[] rewardCounts, boolean[] rewardFlags) {
        this.rewardFlags = rewardFlags;
        showResult = true;
        this.rewardA = rewardA;
        this.rewardB = rewardB;
        this.rewardCounts = rewardCounts;
        boolean empty = true;
        detailNames = null;
        detailValues = null;
        // An array with nothing but zeros or falses is replaced by null, so paint can tell
        // "nothing found" by null alone.
        if (this.rewardCounts != null) {
            for (int i = 0; i < this.rewardCounts.length; i++) {
                if (this.rewardCounts[i] > 0) {
                    empty = false;
                }
            }
            if (empty) {
                this.rewardCounts = null;
            }
        }
        boolean noFlags = true;
        if (this.rewardFlags != null) {
            for (int i = 0; i < this.rewardFlags.length; i++) {
                if (this.rewardFlags[i]) {
                    noFlags = false;
                }
            }
            if (noFlags) {
                this.rewardFlags = null;
            }
        }
        String names = "";
        String values = "";
        // Flagged heroes come first, each with miscText[50], then every item found with its count;
        // both columns end each row with a newline so the wrapped lines stay paired.
        if (this.rewardFlags != null) {
            for (int i = 0; i < game.heroes.size(); i++) {
                if (this.rewardFlags[i]) {
                    names += ((Hero) game.heroes.elementAt(i)).name + "\n";
                    values += textRes.miscText[50] + "\n";
                }
            }
        }
        if (this.rewardCounts != null && this.rewardCounts.length > 0) {
            for (int i = 0; i < this.rewardCounts.length; i++) {
                if (this.rewardCounts[i] > 0) {
                    names += textRes.itemNames[i] + "\n";
                    values += " " + this.rewardCounts[i] + "\n";
                }
            }
        }
        // Only when there is something to list do the columns get built and a 70-pixel scroll
        // window set up.
        if (this.rewardCounts != null || this.rewardFlags != null) {
            detailNames = textUtil.wrap(names, 120);
            detailValues = textUtil.wrap(values, 120);
            setScroll(70, detailValues.length * textUtil.lineHeight(), textUtil.lineHeight(), 0);
        }
    }

    public final void showListItem() {
        curGem = (Card) listItems.elementAt(listCursor);
        // Gem descriptions start at id 36, so only gem cards may be shown here.
        lines = textUtil.wrap(textRes.itemDescriptions[curGem.id - 36], 120);
    }

    /**
     * Shows the selected shop item: a description for gems, the stat changes for equipment.
     */
    public final void showCard() {
        curItem = (Card) listItems.elementAt(cardIndex);
        lines = null;
        // Gems (id 36 and up) only get a description and no target hero.
        if (curItem.id >= 36) {
            lines = textUtil.wrap(textRes.itemDescriptions[curItem.id - 36], 120);
            targetHero = null;
            return;
        }
        targetHero = game.findHero(curItem.getHeroType());
        hero = null;
        // hero ends up as the last party member wearing this card, or null.
        for (int i = 0; i < game.heroes.size(); i++) {
            Hero member = (Hero) game.heroes.elementAt(i);
            if (curItem == member.weapon || curItem == member.armor) {
                hero = member;
            }
        }
        buildDiffText();
    }

    /**
     * Paints the frame around the screen.
     */
    public final void paintFrame(Graphics g) {
        // Draws the frame images 9 to 12 over the whole screen.
        g.setClip(0, 0, 176, 208);
        g.drawImage(game.images[12], 9, 0, 20);
        g.drawImage(game.images[10], 0, 0, 20);
        g.drawImage(game.images[11], 176, 0, 24);
        g.drawImage(game.images[9], 0, 208, 36);
    }

    /**
     * Shows the selected item of the hero's equipment list.
     */
    public final void showEquipItem() {
        if (curItem != null) {
            // Drops the action list of the card left, so only the shown card holds one.
            curItem.actions = null;
        }
        curItem = (Card) listItems.elementAt(detailCursor);
        canPrev = detailCursor > 0;
        canNext = detailCursor < listItems.size() - 1;
        // Only equipment gets a stat comparison and fresh actions.
        if (curItem.id < 36) {
            targetHero = hero;
            buildDiffText();
            curItem.prepareActions(game);
        }
        if (actionCursor < 0) {
            actionCursor = 0;
        }
        // Keeps actionCursor inside the new card's actions.
        if (actionCursor > curItem.actions.length - 1) {
            actionCursor = curItem.actions.length - 1;
        }
    }

    public final void loadMessages() {
        // Eighteen messages, 0 to 17; the arrows hide at either end.
        canPrev = cursor > 0;
        canNext = cursor < 17;
        DataInputStream stream = TextUtil.openStream(getClass().getResourceAsStream("/res/messages.utf"));
        lines = textUtil.wrap(TextUtil.readString(stream, cursor), 130);
        TextUtil.closeStream(stream);
        setScroll(160, lines.length * textUtil.lineHeight(), 3 * textUtil.lineHeight(), 0);
    }

    /**
     * Loads the description of entry {@code entry} of skill table {@code table}.
     */
    public final void chooseSkillTable(int table, int entry) {
        // Each table has 6 entries; table 3 entry 1 is entry 19, reached by reading and dropping
        // the 19 before it.
        int index = table * 6 + entry;
        DataInputStream stream = TextUtil.openStream(getClass().getResourceAsStream("/res/skills.utf"));
        for (int i = 0; i < index; i++) {
            textUtil.readEntry(stream);
        }
        lines = textUtil.wrap(textUtil.readEntry(stream), 160);
        TextUtil.closeStream(stream);
    }

    /**
     * Builds the difference between the stats with the current equipment and with the selected item.
     */
    public final void buildDiffText() {
        // Only weapons (part 0) and armour (part 1) with a target hero are compared; everything
        // else clears the columns.
        if (curItem.part != 1 && curItem.part != 0 || targetHero == null) {
            detailNames = null;
            detailValues = null;
            detailNewValues = null;
            detailMarks = null;
            return;
        }
        String names = "";
        String before = "";
        String arrows = "";
        String after = "";
        // oldStats uses the hero's current gear, tempStats leaves the card's slot empty, and
        // currentStats puts the card in that slot.
        Stats oldStats = targetHero.baseStats.combine(targetHero, targetHero.armor, targetHero.weapon);
        Stats tempStats;
        Stats currentStats;
        if (curItem.part == 0) {
            tempStats = targetHero.baseStats.combine(targetHero, targetHero.armor, null);
            currentStats = targetHero.baseStats.combine(targetHero, targetHero.armor, curItem);
        } else {
            tempStats = targetHero.baseStats.combine(targetHero, null, targetHero.weapon);
            currentStats = targetHero.baseStats.combine(targetHero, curItem, targetHero.weapon);
        }
        // A stat is listed when the card itself changes it, that is when currentStats differs from
        // tempStats. Stats 27 to 32 are shown divided by 20, so 140 shows as 7.
        for (int j = 27; j <= 32; j++) {
            if (currentStats.values[j] != tempStats.values[j]) {
                names += textRes.attributeNames[j] + ":\n";
                before += oldStats.values[j] / 20 + "\n";
                // The mark is character 2 of miscText[74] when equal, 0 when the new value is
                // higher and 1 when lower.
                arrows += (oldStats.values[j] == currentStats.values[j] ? textRes.miscText[74].charAt(2)
                        : oldStats.values[j] < currentStats.values[j] ? textRes.miscText[74].charAt(0)
                        : textRes.miscText[74].charAt(1)) + "\n";
                after += currentStats.values[j] / 20 + "\n";
            }
        }
        for (int j = 21; j <= 23; j++) {
            if (currentStats.values[j] != tempStats.values[j]) {
                names += textRes.attributeNames[j] + ":\n";
                before += oldStats.values[j] + "\n";
                after += currentStats.values[j] + "\n";
                arrows += (oldStats.values[j] == currentStats.values[j] ? textRes.miscText[74].charAt(2)
                        : oldStats.values[j] < currentStats.values[j] ? textRes.miscText[74].charAt(0)
                        : textRes.miscText[74].charAt(1)) + "\n";
            }
        }
        for (int j = 9; j <= 20; j++) {
            if (currentStats.values[j] != tempStats.values[j]) {
                names += textRes.attributeNames[j] + ":\n";
                before += oldStats.values[j] + "\n";
                after += currentStats.values[j] + "\n";
                arrows += (oldStats.values[j] == currentStats.values[j] ? textRes.miscText[74].charAt(2)
                        : oldStats.values[j] < currentStats.values[j] ? textRes.miscText[74].charAt(0)
                        : textRes.miscText[74].charAt(1)) + "\n";
            }
        }
        for (int j = 33; j <= 35; j++) {
            if (currentStats.values[j] != tempStats.values[j]) {
                names += textRes.attributeNames[j] + ":\n";
                before += oldStats.values[j] + "\n";
                after += currentStats.values[j] + "\n";
                arrows += (oldStats.values[j] == currentStats.values[j] ? textRes.miscText[74].charAt(2)
                        : oldStats.values[j] < currentStats.values[j] ? textRes.miscText[74].charAt(0)
                        : textRes.miscText[74].charAt(1)) + "\n";
            }
        }
        // Stats 36 to 38 are shown with a percent sign.
        for (int j = 36; j <= 38; j++) {
            if (currentStats.values[j] != tempStats.values[j]) {
                names += textRes.attributeNames[j] + ":\n";
                before += oldStats.values[j] + "%\n";
                after += currentStats.values[j] + "%\n";
                arrows += (oldStats.values[j] == currentStats.values[j] ? textRes.miscText[74].charAt(2)
                        : oldStats.values[j] < currentStats.values[j] ? textRes.miscText[74].charAt(0)
                        : textRes.miscText[74].charAt(1)) + "\n";
            }
        }
        // Skill slots 40 to 56 are shown one lower, as in the skill screen.
        for (int j = 40; j <= 56; j++) {
            if (currentStats.values[j] != tempStats.values[j]) {
                names += textRes.attributeNames[j] + ":\n";
                before += (oldStats.values[j] - 1) + "\n";
                after += (currentStats.values[j] - 1) + "\n";
                arrows += (oldStats.values[j] == currentStats.values[j] ? textRes.miscText[74].charAt(2)
                        : oldStats.values[j] < currentStats.values[j] ? textRes.miscText[74].charAt(0)
                        : textRes.miscText[74].charAt(1)) + "\n";
            }
        }
        // The after values go to detailNewValues and the marks to detailMarks; the paint code places
        // those columns to match.
        detailNames = textUtil.wrap(names, 120);
        detailValues = textUtil.wrap(before, 120);
        detailNewValues = textUtil.wrap(after, 120);
        detailMarks = textUtil.wrap(arrows, 120);
    }

    /**
     * Selects the hero at {@link #listIndex} and lists its stat page and learned skills.
     */
    public final void prepareSkills() {
        // Recalculates the hero first so the shown totals are current.
        hero = (Hero) listItems.elementAt(listIndex);
        hero.updateStats();
        if (listItems.size() > 1) {
            cursor = -2;
            lines = textUtil.wrap(textRes.miscText[18], 120);
        } else {
            cursor = -1;
            chooseSkillTable(0, 0);
        }
        skillIndex = 0;
        expPercent = computeExpPercent();
        // 18 places fit page 0 and all 17 groups; the array is then trimmed to the pages used.
        skillOrder = new int[18];
        int size = 0;
        // page 0 is the stats page
        skillOrder[0] = 0;
        size++;
        for (int i = 0; i < 17; i++) {
            if (hero.baseStats.values[i + 40] > 0) {
                skillOrder[size] = i;
                size++;
            }
        }
        int[] trimmed = new int[size];
        System.arraycopy(skillOrder, 0, trimmed, 0, trimmed.length);
        skillOrder = trimmed;
        // Points are snapshotted here too, so a later compare in the confirm step has a baseline.
        savedSkillPoints = hero.skillPoints;
        savedStatPoints = hero.statPoints;
    }

    /**
     * Gets all equipment for the target hero, with its current equipment first.
     */
    public final void collectItems(Hero target) {
        listItems.removeAllElements();
        // Starts with every item for this hero's type, then removes cards any hero wears,
        // including the target's.
        for (int i = 0; i < game.items.size(); i++) {
            Card item = (Card) game.items.elementAt(i);
            if (item.getHeroType() == target.type) {
                listItems.addElement(item);
            }
        }
        for (int i = 0; i < game.heroes.size(); i++) {
            Hero member = (Hero) game.heroes.elementAt(i);
            if (member.weapon != null) {
                listItems.removeElement(member.weapon);
            }
            if (member.armor != null) {
                listItems.removeElement(member.armor);
            }
        }
        // Puts the target's own gear in front: armour is inserted last, so the order is armour,
        // weapon, then the rest.
        if (target.weapon != null) {
            listItems.insertElementAt(target.weapon, 0);
        }
        if (target.armor != null) {
            listItems.insertElementAt(target.armor, 0);
        }
    }

    /**
     * Chooses the pause menu entries.
     */
    public final void choosePauseMenu() {
        // Picks the pause menu entries: in battle the lists without entry 4, and the unlock at
        // index 3 adds entry 10.
        if (game.inBattle) {
            if (game.unlocks[3] != 0) {
                activeMenu = battleMenu;
                return;
            }
            activeMenu = basicBattleMenu;
            return;
        }
        if (game.unlocks[3] != 0) {
            activeMenu = fullMenu;
            return;
        }
        activeMenu = basicMenu;
    }

    /**
     * Paints the frame around the screen, clipping the bottom border.
     */
    public final void paintFrameClipped(Graphics g) {
        // Same frame as paintFrame, but the bottom border is clipped to the last 9 rows.
        g.setClip(0, 0, 176, 208);
        g.drawImage(game.images[12], 9, 0, 20);
        g.drawImage(game.images[10], 0, 0, 20);
        g.drawImage(game.images[11], 176, 0, 24);
        g.setClip(0, 199, 176, 10);
        g.drawImage(game.images[9], 0, 208, 36);
    }
}
