/*
 * An equipment card (ids 0 to 35; part 0 weapon, 1 armour) with sockets for gems, or a gem card
 * (ids 36 to 40) that can be set in one.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Card {
    public int id;
    public int part;
    public int socketCount;
    public Card[] sockets;
    // a gem set in a card
    public boolean inserted;
    /**
     * The actions offered in the equipment screen, as indexes of textTable.actionNames: 0 wear, 1
     * take off, 2 put a gem in, 3 take a gem out.
     */
    public int[] actions;

    public Card(int id) {
        this.id = id;
        part = Constants.cardParts[id];
        socketCount = Constants.cardSockets[id];
        sockets = new Card[socketCount];
    }

    public int getPrice() {
        return Constants.cardPrices[id];
    }

    public int getHeroType() {
        return Constants.cardHeroTypes[id];
    }

    /**
     * Draws the card's icon at x, y and below it its sockets with the gems set in them.
     */
    public void paint(Graphics g, int x, int y, GameCanvas game) {
        int image;
        if (id >= 18 && id < 24) {
            image = 214;
        } else if (id >= 24 && id < 27) {
            image = 215;
        } else if (id >= 27 && id < 30) {
            image = 216;
        } else if (id >= 30 && id < 36) {
            image = 217;
        } else if (id >= 36) {
            image = id + 182;
        } else {
            image = 196 + id;
        }
        g.drawImage(game.images[image], x, y, 0);
        // image 181 is an empty socket, 182 to 186 the small gems 36 to 40
        for (int i = 0; i < socketCount; i++) {
            g.drawImage(game.images[181], x + 3 + i * 15, y + 35, 0);
            if (sockets[i] != null) {
                g.drawImage(game.images[sockets[i].id + 146], x + 3 + i * 15, y + 35, 0);
            }
        }
    }

    /**
     * Lists what can be done with the card: wear or take off, then put a gem in while a socket is
     * free and take one out while one is set.
     */
    public void prepareActions(GameCanvas game) {
        int[] found = new int[3];
        int count = 0;
        found[count++] = 0;
        for (int i = 0; i < game.heroes.size(); i++) {
            Hero member = (Hero) game.heroes.elementAt(i);
            if (member.weapon == this || member.armor == this) {
                found[0] = 1;
            }
        }
        boolean free = false;
        boolean set = false;
        for (int i = 0; i < socketCount; i++) {
            if (sockets[i] == null) {
                free = true;
            } else {
                set = true;
            }
        }
        if (free) {
            found[count++] = 2;
        }
        if (set) {
            found[count++] = 3;
        }
        actions = new int[count];
        System.arraycopy(found, 0, actions, 0, count);
    }

    /**
     * Runs action i for the hero of the equipment screen; the gem actions open the gem screen on
     * this card.
     */
    public void doAction(int i, GameScene scene) {
        GameCanvas game = GameScene.game;
        switch (actions[i]) {
            case 0:
                if (part == 0) {
                    scene.hero.weapon = this;
                } else {
                    scene.hero.armor = this;
                }
                scene.hero.updateStats();
                scene.showEquipItem();
                break;
            case 1:
                if (scene.hero.weapon == this) {
                    scene.hero.weapon = null;
                } else if (scene.hero.armor == this) {
                    scene.hero.armor = null;
                }
                scene.hero.updateStats();
                scene.showEquipItem();
                break;
            default:
                game.gemScene.selItem = this;
                game.gemScene.listMode = actions[i] - 2;
                scene.active = false;
                game.gemScene.open();
                break;
        }
    }

    /**
     * Sets this gem in the first free socket of the card; nothing happens without a card or a
     * free socket.
     */
    public void insertInto(Card card) {
        if (card == null) {
            return;
        }
        for (int i = 0; i < card.socketCount; i++) {
            if (card.sockets[i] == null) {
                card.sockets[i] = this;
                inserted = true;
                return;
            }
        }
    }

    public void removeFrom(Card card) {
        for (int i = 0; i < card.socketCount; i++) {
            if (card.sockets[i] == this) {
                card.sockets[i] = null;
                inserted = false;
            }
        }
    }
}
