/*
 * Stand-in for the game's map and battle engine, which is not part of this code. Map m shows its
 * name and its keys on a blank screen. Back opens the pause menu; Left leaves for the world map;
 * Fire starts a battle and Fire again wins it, giving money, experience and a gem; Up opens the
 * map list and Down the pay shop.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class GameMap {
    public GameCanvas game;
    public int id;

    public GameMap(GameCanvas game, int id) {
        this.game = game;
        this.id = id;
    }

    public void handleInput() {
        if (game.keyBack) {
            openOverMap(game.homeScene);
            return;
        }
        if (game.keyFire || game.keyOk) {
            if (game.inBattle) {
                win();
            } else {
                game.inBattle = true;
                game.leader = (Hero) game.heroes.elementAt(0);
            }
            return;
        }
        if (game.inBattle) {
            return;
        }
        if (game.keyLeft) {
            game.state = 2;
            game.changeState();
        } else if (game.keyUp) {
            openOverMap(game.mapListScene);
        } else if (game.keyDown) {
            game.payShopScene.open();
        }
    }

    /**
     * Ends the battle in victory: money, experience for every hero (levelling up by the rule of
     * the skill screen's experience bar), a gem, and the result page.
     */
    private void win() {
        game.inBattle = false;
        int exp = 40 + id * 20;
        int money = 100 + id * 50;
        game.money += money;
        boolean[] levelled = new boolean[game.heroes.size()];
        GameScene scene = game.messageScene;
        for (int i = 0; i < game.heroes.size(); i++) {
            Hero hero = (Hero) game.heroes.elementAt(i);
            hero.baseStats.values[7] += exp;
            scene.hero = hero;
            scene.computeExpPercent();
            while (hero.baseStats.values[7] >= scene.nextExp) {
                hero.baseStats.values[8]++;
                hero.statPoints += 5;
                hero.skillPoints++;
                levelled[i] = true;
                scene.computeExpPercent();
            }
            hero.updateStats();
        }
        scene.hero = null;
        int[] found = new int[41];
        found[36 + id % 5] = 1;
        game.addItem(36 + id % 5);
        scene.setResult(exp, money, found, levelled);
        openOverMap(scene);
    }

    private void openOverMap(GameScene scene) {
        paint(game.bufferGraphics);
        game.dimScreen(game.bufferGraphics, 6, 6, 6, 60);
        scene.open();
    }

    public void paint(Graphics g) {
        g.setClip(0, 0, 176, 208);
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
        TextUtil.resetGraphics(g);
        TextUtil text = game.textUtil;
        text.drawString(game.textTable.mapNames[id + 1], 88, 20, 17);
        String[] keys;
        if (game.inBattle) {
            keys = new String[]{"战斗中", "确定键：取胜", "右软键：菜单"};
        } else {
            keys = new String[]{"确定键：战斗", "左键：世界地图", "上键：地图列表", "下键：商城", "右软键：菜单"};
        }
        text.drawLines(keys, 88, 60, 130, 0, 17, true);
    }
}
