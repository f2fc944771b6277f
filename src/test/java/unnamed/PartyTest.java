/*
 * Drives the pause-menu screens frame by frame on a new game through key codes, and checks both
 * what screen() paints and the hero, card and gem fields behind it. Each test opens a new game
 * first and goes back to the title afterwards. menu walks the pause menu to one entry value, card
 * adds a card and hands back the new object, and hero reads the party. In these tests -7 opens the
 * pause menu and backs out of screens, -5 confirms, and the other negative codes move cursors or
 * change values.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The pause menu's quest, skill, equipment and gem screens, and the party rules under them.
 */
public class PartyTest extends GameTest {
    @Before
    public void startNewGame() {
        newGame();
    }

    @After
    public void backToTitle() {
        toTitle();
    }

    /**
     * Opens the pause menu, unless it is open, and its entry (a value of activeMenu).
     */
    static void menu(int entry) {
        // Press -7 only while the pause menu is not on the stack, so a call made from inside it
        // does not press the same key again.
        if (!game.sceneStack.contains(game.homeScene)) {
            press(-7);
        }
        frames(1);
        // Steps the cursor with -2 until the entry value under it is the wanted one, so the entry
        // has to be present in activeMenu for the loop to end.
        while (GameScene.activeMenu[top().cursor] != entry) {
            press(-2);
        }
        press(-5);
        // Two more frames let the chosen screen come up before the caller reads top().
        frames(2);
    }

    static Card card(int id) {
        game.addItem(id);
        // Ids below 36 are looked up in game.items and the rest in game.gems, taking the last
        // element as the card addItem just added.
        return (Card) (id < 36 ? game.items : game.gems).lastElement();
    }

    static Hero hero(int i) {
        return (Hero) game.heroes.elementAt(i);
    }

    @Test
    public void questsListOpenAndDoneQuests() {
        // With quest state 3 set to 1, the open list counts two entries and starts at 1 / 2.
        game.questStates[3] = 1;
        menu(1);
        assertSame(game.questScene, top());
        String shown = screen();
        assertTrue(shown, shown.contains("回报王都") && shown.contains("1 / 2") && shown.contains("进行中的任务"));
        press(-4);
        assertTrue(screen().contains("|沼泽迷雾|") && screen().contains("2 / 2"));
        // A further -4 on the last entry keeps 2 / 2 instead of wrapping.
        press(-4);
        assertTrue(screen().contains("2 / 2"));
        // -2 switches to the done list, which is empty in a new game and then shows no counter; -1
        // goes back to the open list.
        press(-2);
        shown = screen();
        assertTrue(shown, shown.contains("没有任务") && shown.contains("已完成的任务") && !shown.contains(" / "));
        press(-1);
        assertTrue(screen().contains("回报王都"));
        press(-7);
        assertSame(game.homeScene, top());
    }

    @Test
    public void questsOnAMapAreThatMapsOnly() {
        game.questStates[3] = 1;
        game.questStates[13] = 1;
        // Enters map 1 through changeState with state 5, where the open list again reads 1 / 2 but
        // holds a different second entry than at the capital.
        game.mapId = 1;
        game.state = 5;
        game.changeState();
        game.eventDone[1] = 1;
        menu(1);
        String shown = screen();
        assertTrue(shown, shown.contains("回报王都") && shown.contains("1 / 2"));
        press(-4);
        assertTrue(screen().contains("井边的草药"));
    }

    @Test
    public void skillsPickAHeroAPageAndSpend() {
        menu(3);
        GameScene scene = game.skillScene;
        // All three heroes of a new game start with both stat points and skill points to spend.
        for (int i = 2; i >= 0; i--) {
            assertTrue(hero(i).statPoints > 0 && hero(i).skillPoints > 0);
        }
        press(-4);
        assertSame(hero(1), scene.hero);
        assertTrue(scene.skillOrder.length > 1);
        press(-5);
        assertTrue(screen().contains("属性页面"));
        // -4 turns from the stat page to the fire group page, -5 lists that group's skills and -2
        // moves down one skill.
        press(-4);
        assertTrue(screen().contains("火系："));
        press(-5);
        assertTrue(screen().contains("火球："));
        press(-2);
        assertTrue(screen().contains("烈焰："));
        // -4 on a skill writes 2 into the fire group value 43 of both baseStats and totalStats and
        // spends a point, leaving 2; the -5 after it only confirms and keeps that value.
        press(-4);
        assertEquals(2, hero(1).baseStats.values[43]);
        assertEquals(2, hero(1).totalStats.values[43]);
        assertEquals(2, hero(1).skillPoints);
        press(-5);
        assertTrue(screen().contains("点数分配已生效"));
        assertEquals(2, hero(1).baseStats.values[43]);
    }

    @Test
    public void pointsStopAtTheirLimitsAndBackUndoes() {
        menu(3);
        Hero hero = hero(0);
        // Hero 0 starts with strength 8 and 5 stat points, and -3 at strength 8 changes nothing.
        press(-5);
        press(-5);
        press(-3);
        assertEquals(8, hero.baseStats.values[9]);
        // Six presses of -4 stop after five, at 13, once the points run out, and totalStats
        // follows each step.
        for (int i = 0; i < 6; i++) {
            press(-4);
        }
        assertEquals(13, hero.baseStats.values[9]);
        assertEquals(0, hero.statPoints);
        assertEquals(13, hero.totalStats.values[9]);
        press(-3);
        assertEquals(1, hero.statPoints);
        // -7 gives back every change made on the page: strength 8 and 5 points again.
        press(-7);
        assertEquals(8, hero.totalStats.values[9]);
        assertEquals(5, hero.statPoints);
        press(-4);
        // Skill 40 is set to 24 before the page opens: the two -4 presses raise it only to 25,
        // spending one of three points, and the two -3 presses lower it only back to 24.
        hero.baseStats.values[40] = 24;
        press(-5);
        press(-4);
        press(-4);
        assertEquals(25, hero.baseStats.values[40]);
        assertEquals(2, hero.skillPoints);
        press(-3);
        press(-3);
        assertEquals(24, hero.baseStats.values[40]);
        assertEquals(3, hero.skillPoints);
        hero.weapon = card(5);
        hero.updateStats();
        screen();
        assertTrue(top().canNext);
        assertFalse(top().canPrev);
    }

    @Test
    public void equipmentWearsAndTakesOffCards() {
        Card sword = card(0);
        Card mail = card(6);
        Card staff = card(12);
        menu(2);
        press(-5);
        // Of the three cards only the sword and the mail are listed for hero 0; the staff later
        // goes to hero 1.
        assertEquals(2, top().listItems.size());
        String shown = screen();
        assertTrue(shown, shown.contains("铁剑") && shown.contains("攻击:") && shown.contains("装备"));
        int attack = hero(0).totalStats.values[16];
        // Wearing card 0 adds its 5 to attack, value 16, and a second -5 takes it off and removes
        // the 5 again.
        press(-5);
        assertSame(sword, hero(0).weapon);
        assertEquals(attack + 5, hero(0).totalStats.values[16]);
        assertTrue(screen().contains("卸下"));
        press(-5);
        assertNull(hero(0).weapon);
        assertEquals(attack, hero(0).totalStats.values[16]);
        press(-4);
        assertSame(mail, top().curItem);
        press(-7);
        press(-2);
        press(-2);
        press(-5);
        assertTrue(screen().contains("没有装备"));
        press(-5);
        hero(1).weapon = staff;
        press(-7);
        assertSame(game.homeScene, top());
        // By the time -7 reaches the pause menu, value 18 in totalStats carries the 5 of the staff
        // set directly on hero 1.
        assertEquals(hero(1).baseStats.values[18] + 5, hero(1).totalStats.values[18]);
    }

    @Test
    public void equipmentWithoutCardsShowsTheNotice() {
        menu(2);
        assertTrue(screen().contains("没有装备"));
        press(-7);
        press(-7);
        assertSame(game.homeScene, top());
    }

    @Test
    public void gemsGoInAndOutThroughTheCardsActions() {
        Card sword = card(3);
        Card ruby = card(36);
        Card emerald = card(38);
        menu(2);
        press(-5);
        // A card that is not worn offers equip (0) and insert gem (2).
        assertArrayEquals(new int[]{0, 2}, sword.actions);
        press(-2);
        press(-5);
        frames(2);
        assertSame(game.gemScene, top());
        assertTrue(screen().contains("红宝石："));
        press(-4);
        assertTrue(screen().contains("绿宝石："));
        // The emerald goes into socket 0 and is marked inserted while the ruby stays free, and the
        // screen returns to the equipment list, which now offers to take the gem out.
        press(-5);
        frames(2);
        assertSame(emerald, sword.sockets[0]);
        assertTrue(emerald.inserted && !ruby.inserted);
        assertSame(game.equipScene, top());
        assertTrue(screen().contains("取出宝石"));
        press(-2);
        press(-2);
        press(-5);
        frames(2);
        // The take-out list holds only the gem sitting in the card.
        assertEquals(1, top().listItems.size());
        assertTrue(screen().contains("绿宝石："));
        press(-5);
        assertNull(sword.sockets[0]);
        assertFalse(emerald.inserted);
    }

    @Test
    public void gemScreenFromThePauseMenuListsFreeGems() {
        menu(4);
        assertTrue(screen().contains("没有可用的宝石"));
        press(-7);
        // With the ruby in card 1, the sapphire is the only free gem the screen lists.
        card(36).insertInto(card(1));
        Card sapphire = card(37);
        menu(4);
        assertEquals(1, top().listItems.size());
        assertTrue(screen().contains("蓝宝石："));
        // From the pause menu, -5 on a gem returns to the pause menu without inserting it.
        press(-5);
        assertSame(game.homeScene, top());
        assertFalse(sapphire.inserted);
    }

    @Test
    public void combineAppliesCardsThenTheirGems() {
        Hero hero = hero(0);
        hero.weapon = card(5);
        hero.armor = card(6);
        card(36).insertInto(hero.weapon);
        hero.updateStats();
        // strength 8 + 5 + 2; attack 15 * 2 + 5 / 2 from it, then + 30 + 5
        assertEquals(15, hero.totalStats.values[9]);
        assertEquals(67, hero.totalStats.values[16]);
        assertEquals(9 + 4, hero.totalStats.values[17]);
        assertEquals(2, hero.totalStats.values[40]);
        // baseStats keeps strength 8 and attack 18, which is 8 * 2 + 5 / 2, because combine fills
        // a new Stats.
        assertEquals(8, hero.baseStats.values[9]);
        assertEquals(18, hero.baseStats.values[16]);
    }

    @Test
    public void aHerosCardsAreItsTypesWithItsOwnWornFirst() {
        Card sword = card(0);
        Card mail = card(6);
        Card saber = card(1);
        card(12);
        // A second hero of type 0 wears card 2, and that card is left out of hero 0's list, as is
        // the staff of another type.
        Hero twin = new Hero(0);
        twin.weapon = card(2);
        game.heroes.addElement(twin);
        hero(0).weapon = saber;
        hero(0).armor = mail;
        game.equipScene.collectItems(hero(0));
        // Hero 0's own worn cards come first, armour before weapon, then the free sword.
        assertArrayEquals(new Object[]{mail, saber, sword}, game.equipScene.listItems.toArray());
    }

    @Test
    public void socketsTakeGemsOnlyWhileFree() {
        Card saber = card(1);
        Card ruby = card(36);
        Card sapphire = card(37);
        ruby.insertInto(saber);
        sapphire.insertInto(saber);
        // Once the ruby sits in socket 0, the sapphire is refused by card 1 and then by card 0, so
        // it stays free.
        sapphire.insertInto(card(0));
        assertSame(ruby, saber.sockets[0]);
        assertFalse(sapphire.inserted);
        hero(0).weapon = saber;
        // prepareActions rebuilds actions: worn with a gem gives 1 and 3, worn without one gives 1
        // and 2.
        saber.prepareActions(game);
        assertArrayEquals(new int[]{1, 3}, saber.actions);
        ruby.removeFrom(saber);
        saber.prepareActions(game);
        assertArrayEquals(new int[]{1, 2}, saber.actions);
        assertFalse(ruby.inserted);
    }
}
