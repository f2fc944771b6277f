/*
 * The program: holds the game's data, the key flags, the scene stack and the loop. Each frame the
 * top scene of sceneStack handles the keys if it is active, the key flags of the frame are
 * cleared and the top scene is painted. With no scene open on a map, the map paints and reads
 * the keys. Canvas states: 1 loading at start, 0 the title, 2 the world map, 5 map mapId.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas extends Canvas implements Runnable {
    public GameMidlet midlet;
    // the loop runs while this is its thread
    public Thread thread;
    public int state;

    public TextUtil textUtil = new TextUtil();
    public ResourcePack resourcePack = new ResourcePack();
    public TextTable textTable = new TextTable();
    public Image[] images = new Image[239];
    // the picture screens draw as their backdrop
    public Image background = Image.createImage(176, 208);
    public Graphics bufferGraphics = background.getGraphics();
    // the title strip's arrow, 16 x 20 pixels of ARGB 4444; blank until there is art for it
    public short[] arrowPixels = new short[16 * 20];

    public Vector sceneStack = new Vector();
    public GameScene titleScene;
    public GameScene worldMapScene;
    public GameScene settingsScene;
    public GameScene introScene;
    public GameScene aboutScene;
    public GameScene homeScene;
    public GameScene dialogScene;
    public GameScene tutorialScene;
    public GameScene tipsScene;
    public GameScene loaderScene;
    public GameScene saveScene;
    public GameScene loadScene;
    public GameScene questScene;
    public GameScene skillScene;
    public GameScene equipScene;
    public GameScene gemScene;
    public GameScene shopScene;
    public GameScene cityScene;
    public GameScene serviceScene;
    public GameScene mapListScene;
    public GameScene messageScene;
    public GameScene helpScene;
    public GameScene payShopScene;

    // keys pressed this frame; OK is the left soft key and Back the right one
    public boolean keyUp;
    public boolean keyDown;
    public boolean keyLeft;
    public boolean keyRight;
    public boolean keyFire;
    public boolean keyOk;
    public boolean keyBack;
    public boolean keyAny;
    // left and right held down, from the phone's key repeat to the key's release
    public boolean keyLeftHeld;
    public boolean keyRightHeld;
    public int keyCode;

    /**
     * 0 the last used save slot or -1, 2 the volume, 3 tutorials on (1) or off (0); kept in the
     * record store "settings".
     */
    public byte[] settings = {-1, 0, 60, 1, 0};
    public byte[] tutorialShown = new byte[18];
    // hints shown by showHint, once per message of messages.utf
    public boolean[] hintShown = new boolean[18];

    // the game
    public Vector heroes = new Vector();
    // equipment cards
    public Vector items = new Vector();
    // gem cards, free or set in a card
    public Vector gems = new Vector();
    public int money;
    // per quest: 0 none, 1 open, 2 done
    public byte[] questStates = new byte[24];
    public byte[] eventFlags = new byte[169];
    public byte[] eventDone = new byte[12];
    public byte[] unlockedLocations = new byte[13];
    // 3: the pause menu's hints entry
    public byte[] unlocks = new byte[4];
    public int mapId;
    public int mapEntry;
    public boolean inBattle;
    public Hero leader;
    public boolean filterQuestsByMap;
    public boolean autoScroll;

    // the map stand-in, its event, and the events whose screens are open
    public GameMap currentMap;
    public MapEvent currentEvent;
    public Vector pendingEvents = new Vector();

    public int confirmCount;
    public int purchaseResult;
    // what the billing request sends
    public String payTarget = "10669000";
    public String payCode = "CARD";

    public String[] savePreviewLabels;
    public int[] savePreviewPixels;

    public boolean running;
    public byte[] cachedData;
    public byte[] tutorialCache;
    public int pendingAction;

    public GameCanvas(GameMidlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
        byte[] saved = readRecord("settings", 1);
        if (saved != null) {
            settings = saved;
        }
        resetScenes();
    }

    public void run() {
        state = 1;
        titleScene.open();
        state = 0;
        while (thread == Thread.currentThread()) {
            long start = System.currentTimeMillis();
            frame();
            long wait = 50 - (System.currentTimeMillis() - start);
            if (wait > 0) {
                try {
                    Thread.sleep(wait);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    /**
     * One frame: the keys go to the top scene, or with no scene on a map to the map after its
     * ready event has run; then the flags are cleared and the screen painted.
     */
    public void frame() {
        if (sceneStack.size() > 0) {
            GameScene top = (GameScene) sceneStack.lastElement();
            if (top.active) {
                top.handleInput();
            }
        } else if (currentMap != null) {
            // with no screen open, the screens of the events run so far are closed
            pendingEvents.removeAllElements();
            if (currentEvent != null && eventDone[currentEvent.id] == 0 && currentEvent.isReady()) {
                runPendingEvent();
            } else {
                currentMap.handleInput();
            }
        }
        keyUp = false;
        keyDown = false;
        keyLeft = false;
        keyRight = false;
        keyFire = false;
        keyOk = false;
        keyBack = false;
        keyAny = false;
        repaint();
        serviceRepaints();
    }

    protected void paint(Graphics g) {
        // the screens use the top 208 rows; the rest of the phone's screen stays black
        g.setClip(0, 208, getWidth(), getHeight() - 208);
        g.setColor(0);
        g.fillRect(0, 208, getWidth(), getHeight() - 208);
        g.setClip(0, 0, 176, 208);
        if (sceneStack.size() > 0) {
            ((GameScene) sceneStack.lastElement()).paint(g);
        } else if (currentMap != null) {
            currentMap.paint(g);
        }
    }

    protected void keyPressed(int code) {
        keyCode = code;
        keyAny = true;
        switch (code) {
            case -1:
                keyUp = true;
                break;
            case -2:
                keyDown = true;
                break;
            case -3:
                keyLeft = true;
                break;
            case -4:
                keyRight = true;
                break;
            case -5:
                keyFire = true;
                break;
            case -6:
                keyOk = true;
                break;
            case -7:
                keyBack = true;
                break;
            default:
                break;
        }
    }

    protected void keyRepeated(int code) {
        if (code == -3) {
            keyLeftHeld = true;
        } else if (code == -4) {
            keyRightHeld = true;
        }
    }

    protected void keyReleased(int code) {
        if (code == -3) {
            keyLeftHeld = false;
        } else if (code == -4) {
            keyRightHeld = false;
        }
    }

    /**
     * Creates every scene anew, so none holds a hero, card or list of a game that was left, and
     * leaves the map.
     */
    public void resetScenes() {
        titleScene = new GameScene(this, 0);
        worldMapScene = new GameScene(this, 1);
        settingsScene = new GameScene(this, 2);
        introScene = new GameScene(this, 3);
        aboutScene = new GameScene(this, 4);
        homeScene = new GameScene(this, 5);
        dialogScene = new GameScene(this, 6);
        tutorialScene = new GameScene(this, 6);
        tipsScene = new GameScene(this, 7);
        loaderScene = new GameScene(this, 8);
        saveScene = new GameScene(this, 9);
        loadScene = new GameScene(this, 10);
        questScene = new GameScene(this, 11);
        skillScene = new GameScene(this, 12);
        equipScene = new GameScene(this, 13);
        gemScene = new GameScene(this, 14);
        shopScene = new GameScene(this, 15);
        cityScene = new GameScene(this, 16);
        serviceScene = new GameScene(this, 18);
        mapListScene = new GameScene(this, 19);
        messageScene = new GameScene(this, 21);
        helpScene = new GameScene(this, 22);
        payShopScene = new GameScene(this, 23);
        currentMap = null;
        currentEvent = null;
        pendingEvents.removeAllElements();
        filterQuestsByMap = false;
    }

    /**
     * Carries out the state just set: state 5 enters map mapId, any other opens the world map with
     * the marker on the cell of map mapId, and after a new game the prologue over it.
     */
    public void changeState() {
        inBattle = false;
        if (state == 5) {
            while (sceneStack.size() > 0) {
                ((GameScene) sceneStack.elementAt(0)).close();
            }
            resetScenes();
            currentMap = new GameMap(this, mapId);
            currentEvent = new MapEvent(this, mapId);
            filterQuestsByMap = true;
            return;
        }
        // open resets the scenes, so the world map is kept here
        GameScene worldMap = worldMapScene;
        worldMap.prevCell = mapId + 1;
        worldMap.curCell = mapId + 1;
        worldMap.open();
        if (autoScroll) {
            worldMap.paint(bufferGraphics);
            dimScreen(bufferGraphics, 6, 6, 6, 60);
            introScene.open();
        }
    }

    /**
     * Darkens the picture in the buffer towards the colour r, g, b (in sixteenths), by level
     * percent, and draws it with g.
     */
    public void dimScreen(Graphics g, int r, int gr, int b, int level) {
        int[] pixels = new int[176 * 208];
        background.getRGB(pixels, 0, 176, 0, 0, 176, 208);
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            int red = ((p >> 16 & 255) * (100 - level) + r * 16 * level) / 100;
            int green = ((p >> 8 & 255) * (100 - level) + gr * 16 * level) / 100;
            int blue = ((p & 255) * (100 - level) + b * 16 * level) / 100;
            pixels[i] = 0xFF000000 | red << 16 | green << 8 | blue;
        }
        g.drawRGB(pixels, 0, 176, 0, 0, 176, 208, false);
    }

    public void saveSettings() {
        writeRecord("settings", settings, null);
    }

    /**
     * Opens hint id (message id of messages.utf) once, while tutorials are on and no hint is open.
     */
    public void showHint(int id) {
        if (settings[3] == 0 || hintShown[id] || sceneStack.contains(tipsScene)) {
            return;
        }
        hintShown[id] = true;
        // from now on the pause menu lists the hints
        unlocks[3] = 1;
        tipsScene.dialogId = id;
        tipsScene.open();
    }

    /**
     * A party of one hero of each type, money to shop with, quest 1 open and world-map cells 0 to
     * 2; the world map then opens with the prologue.
     */
    public void newGame() {
        heroes.removeAllElements();
        items.removeAllElements();
        gems.removeAllElements();
        for (int type = 0; type < 3; type++) {
            heroes.addElement(new Hero(type));
        }
        leader = (Hero) heroes.elementAt(0);
        money = 1000;
        questStates = new byte[24];
        questStates[1] = 1;
        eventFlags = new byte[169];
        eventDone = new byte[12];
        unlockedLocations = new byte[13];
        for (int i = 0; i < 3; i++) {
            unlockedLocations[i] = 1;
        }
        unlocks = new byte[4];
        hintShown = new boolean[18];
        mapId = -1;
        mapEntry = 0;
        state = 2;
        autoScroll = true;
    }

    public void runPendingEvent() {
        pendingEvents.addElement(currentEvent);
        eventDone[currentEvent.id] = 1;
        currentEvent.run();
    }

    public Hero findHero(int type) {
        for (int i = 0; i < heroes.size(); i++) {
            Hero member = (Hero) heroes.elementAt(i);
            if (member.type == type) {
                return member;
            }
        }
        return null;
    }

    public void addItem(int id) {
        if (id >= 36) {
            gems.addElement(new Card(id));
        } else {
            items.addElement(new Card(id));
        }
    }
    /**
     * Saves the game in slot settings[0]: record 1 of the slot's store is the preview (five
     * labels and a 52 x 64 picture of the buffer), record 2 the game.
     */
    public void saveGame() {
        ByteArrayOutputStream preview = new ByteArrayOutputStream();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        try {
            DataOutputStream out = new DataOutputStream(preview);
            int done = 0;
            for (int i = 0; i < questStates.length; i++) {
                if (questStates[i] == 2) {
                    done++;
                }
            }
            Calendar now = Calendar.getInstance();
            out.writeUTF(textTable.mapNames[mapId + 1]);
            out.writeUTF(String.valueOf(money));
            out.writeUTF("Lv" + (leader.baseStats.values[8] + 1));
            out.writeUTF(done + "/" + questStates.length);
            out.writeUTF(twoDigits(now.get(Calendar.MONTH) + 1) + "-" + twoDigits(now.get(Calendar.DAY_OF_MONTH)) + " "
                    + twoDigits(now.get(Calendar.HOUR_OF_DAY)) + ":" + twoDigits(now.get(Calendar.MINUTE)));
            int[] pixels = new int[176 * 208];
            background.getRGB(pixels, 0, 176, 0, 0, 176, 208);
            for (int y = 0; y < 64; y++) {
                for (int x = 0; x < 52; x++) {
                    out.writeInt(pixels[y * 208 / 64 * 176 + x * 176 / 52]);
                }
            }
            out = new DataOutputStream(data);
            out.writeInt(money);
            out.writeInt(mapId);
            out.writeInt(mapEntry);
            out.writeBoolean(currentMap != null);
            out.write(questStates);
            out.write(eventFlags);
            out.write(eventDone);
            out.write(unlockedLocations);
            out.write(unlocks);
            out.writeShort(gems.size());
            for (int i = 0; i < gems.size(); i++) {
                out.writeByte(((Card) gems.elementAt(i)).id);
            }
            out.writeShort(items.size());
            for (int i = 0; i < items.size(); i++) {
                Card card = (Card) items.elementAt(i);
                out.writeByte(card.id);
                for (int j = 0; j < card.socketCount; j++) {
                    out.writeShort(gems.indexOf(card.sockets[j]));
                }
            }
            out.writeShort(heroes.size());
            for (int i = 0; i < heroes.size(); i++) {
                Hero hero = (Hero) heroes.elementAt(i);
                out.writeByte(hero.type);
                out.writeInt(hero.statPoints);
                out.writeInt(hero.skillPoints);
                for (int j = 0; j < hero.baseStats.values.length; j++) {
                    out.writeInt(hero.baseStats.values[j]);
                }
                out.writeShort(items.indexOf(hero.weapon));
                out.writeShort(items.indexOf(hero.armor));
            }
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
        writeRecord("save" + settings[0], preview.toByteArray(), data.toByteArray());
        saveSettings();
    }

    private static String twoDigits(int value) {
        return value < 10 ? "0" + value : String.valueOf(value);
    }

    /**
     * Reads the preview of a slot into savePreviewLabels and savePreviewPixels, both null for an
     * empty slot.
     */
    public void loadSavePreview(int slot) {
        savePreviewLabels = null;
        savePreviewPixels = null;
        byte[] record = readRecord("save" + slot, 1);
        if (record == null) {
            return;
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
        try {
            String[] labels = new String[5];
            for (int i = 0; i < labels.length; i++) {
                labels[i] = in.readUTF();
            }
            int[] pixels = new int[52 * 64];
            for (int i = 0; i < pixels.length; i++) {
                pixels[i] = in.readInt();
            }
            savePreviewLabels = labels;
            savePreviewPixels = pixels;
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }

    /**
     * Restores the game of slot settings[0] and goes where the party was.
     */
    public void loadGame() {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(readRecord("save" + settings[0], 2)));
        boolean onMap;
        try {
            money = in.readInt();
            mapId = in.readInt();
            mapEntry = in.readInt();
            onMap = in.readBoolean();
            in.readFully(questStates);
            in.readFully(eventFlags);
            in.readFully(eventDone);
            in.readFully(unlockedLocations);
            in.readFully(unlocks);
            gems.removeAllElements();
            for (int i = in.readShort(); i > 0; i--) {
                gems.addElement(new Card(in.readByte()));
            }
            items.removeAllElements();
            for (int i = in.readShort(); i > 0; i--) {
                Card card = new Card(in.readByte());
                for (int j = 0; j < card.socketCount; j++) {
                    int gem = in.readShort();
                    if (gem >= 0) {
                        card.sockets[j] = (Card) gems.elementAt(gem);
                        card.sockets[j].inserted = true;
                    }
                }
                items.addElement(card);
            }
            heroes.removeAllElements();
            for (int i = in.readShort(); i > 0; i--) {
                Hero hero = new Hero(in.readByte());
                hero.statPoints = in.readInt();
                hero.skillPoints = in.readInt();
                for (int j = 0; j < hero.baseStats.values.length; j++) {
                    hero.baseStats.values[j] = in.readInt();
                }
                int weapon = in.readShort();
                int armor = in.readShort();
                hero.weapon = weapon >= 0 ? (Card) items.elementAt(weapon) : null;
                hero.armor = armor >= 0 ? (Card) items.elementAt(armor) : null;
                hero.updateStats();
                heroes.addElement(hero);
            }
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
        leader = (Hero) heroes.elementAt(0);
        saveSettings();
        autoScroll = false;
        state = onMap ? 5 : 2;
        changeState();
    }

    /**
     * Replaces the record store name with one holding the given records, in order; a null second
     * record is left out.
     */
    private void writeRecord(String name, byte[] first, byte[] second) {
        try {
            try {
                RecordStore.deleteRecordStore(name);
            } catch (RecordStoreException e) {
                // there was none yet
            }
            RecordStore store = RecordStore.openRecordStore(name, true);
            store.addRecord(first, 0, first.length);
            if (second != null) {
                store.addRecord(second, 0, second.length);
            }
            store.closeRecordStore();
        } catch (RecordStoreException e) {
            throw new RuntimeException(e.toString());
        }
    }

    /**
     * Record id of the store name, or null when there is no such store.
     */
    private byte[] readRecord(String name, int id) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            byte[] record = store.getRecord(id);
            store.closeRecordStore();
            return record;
        } catch (RecordStoreException e) {
            return null;
        }
    }
}
