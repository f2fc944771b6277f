/*
 * Drives the shop screens through the shared GameTest harness, which presses keys, runs frames and
 * reads the drawn text and the scene stack. shopMenu reaches the capital's shop by travelling from
 * a new game. payShop enters map 0 directly and opens the pay shop from it. Each test starts from
 * one of these, then buys or sells, confirming through answer, which expects the question screen
 * on top. Money, the item and gem lists and the hero's equipment are checked after each step, and
 * the static Requirement.paid flag is cleared after every test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ShopTest extends GameTest {
    @After
    public void unpaid() {
        // The flag is static and payShopAddsTheCardWhenPaid sets it, so without this reset a pay
        // shop test run later would see a paid request.
        Requirement.paid = false;
    }

    /**
     * A new game, the trip to the capital (cell 0) and the service menu's shop row; the shop's
     * own menu is open on buy.
     */
    private static GameScene shopMenu() {
        newGame();
        press(-5);
        // Sixteen frames are enough for the trip to cell 0 to finish and its service menu to open;
        // the assert below fails if the trip takes longer.
        frames(16);
        assertSame(game.cityScene, top());
        // From the first row, one Down reaches the shop row.
        press(-2);
        press(-5);
        assertSame(game.shopScene, top());
        return top();
    }

    /**
     * A new game on map 0 with its arrival dialog read, then Down: the pay shop.
     */
    private static GameScene payShop() {
        newGame();
        // Setting state 5 and calling changeState enters map mapId without the world map trip; the
        // frame that follows runs the map's arrival event.
        game.mapId = 0;
        game.state = 5;
        game.changeState();
        frames(1);
        // Each Fire pages the arrival dialog on; the cap of ten presses keeps a dialog that never
        // closes from hanging the test, and the assert after the loop then reports it.
        for (int i = 0; i < 10 && game.sceneStack.size() > 0; i++) {
            press(-5);
        }
        assertEquals(0, game.sceneStack.size());
        press(-2);
        assertSame(game.payShopScene, top());
        frames(1);
        return top();
    }

    /**
     * Answers the open question with key, then lets the asking screen act on it.
     */
    private static void answer(int key) {
        assertSame(game.messageScene, top());
        press(key);
        frames(2);
    }

    @Test
    public void buyShowsTheOpenLocationsCardsAndBuysOnOk() {
        GameScene shop = shopMenu();
        press(-5);
        // cells 0 to 2 are open: the cards of locations 1 and 2
        assertEquals(13, shop.listItems.size());
        for (int i = 0; i < shop.listItems.size(); i++) {
            // Each listed card's unlock location, looked up by its id, must be one of the open
            // cells.
            assertTrue(Constants.itemUnlockLocation[((Card) shop.listItems.elementAt(i)).id] <= 2);
        }
        String first = screen();
        assertEquals(0, shop.curItem.id);
        // Each expected text is checked with bars on both sides, so it must match a whole entry of
        // screen(), not a piece of a longer one; 100 is the price and 1000 the starting money.
        for (String s : new String[]{"铁剑", "100", "1000", "#196", "#190", "攻击:", "+", "[OK]"}) {
            assertTrue(s + " in " + first, first.contains("|" + s + "|"));
        }
        press(-4);
        String second = screen();
        assertTrue(second, second.contains("|钢剑|") && second.contains("|250|"));
        // Left from the second card steps back to the first, index 0.
        press(-3);
        assertEquals(0, shop.cardIndex);

        press(-5);
        // Answering with -7 declines: money and items stay unchanged and the shop stays open for
        // the next try.
        answer(-7);
        assertEquals(1000, game.money);
        assertEquals(0, game.items.size());

        press(-5);
        answer(-6);
        // Answering with -6 accepts: the price is taken once, 1000 - 100 = 900, and card 0 lands
        // in the items list while the shop stays on top.
        assertEquals(900, game.money);
        assertEquals(1, game.items.size());
        assertEquals(0, ((Card) game.items.elementAt(0)).id);
        assertSame(shop, top());
    }

    @Test
    public void aGemShowsItsDescriptionInsteadOfAHero() {
        GameScene shop = shopMenu();
        press(-5);
        // Twelve Rights from the first of the 13 cards reach the last, which here is item 36, a
        // gem.
        for (int i = 0; i < 12; i++) {
            press(-4);
        }
        assertEquals(36, shop.curItem.id);
        assertNull(shop.targetHero);
        String shown = screen();
        // Only the first line of the gem's description, wrapped to a width of 120, is checked;
        // #190, shown with the hero comparison in the first test, must be absent.
        assertTrue(shown, shown.contains("|" + game.textUtil.wrap(game.textTable.itemDescriptions[0], 120)[0] + "|"));
        assertFalse(shown, shown.contains("#190"));
    }

    @Test
    public void tooLittleMoneyHidesOkAndAsksNothing() {
        GameScene shop = shopMenu();
        press(-5);
        // 99 is one short of the first card's price of 100, so the shortage text shows in place of
        // OK.
        game.money = 99;
        String shown = screen();
        assertTrue(shown, shown.contains("|金钱不足|"));
        assertFalse(shown, shown.contains("[OK]"));
        // Fire then -6 would accept a question if one were asked; two frames later nothing has
        // changed, so Fire opened no question.
        press(-5);
        press(-6);
        frames(2);
        assertSame(shop, top());
        assertEquals(99, game.money);
        assertEquals(0, game.items.size());
    }

    @Test
    public void sellTakesOffAWornCardOnlyOnStarAndItsGemsGoWithIt() {
        GameScene shop = shopMenu();
        game.addItem(1);
        game.addItem(36);
        game.addItem(37);
        Card sword = (Card) game.items.elementAt(0);
        Card set = (Card) game.gems.elementAt(0);
        Card free = (Card) game.gems.elementAt(1);
        set.insertInto(sword);
        Hero hero = game.findHero(0);
        hero.weapon = sword;
        hero.updateStats();
        // Down then Fire picks the shop's second row, the sell list.
        press(-2);
        press(-5);
        // the cards and the free gems, at half price
        assertEquals(Arrays.asList(sword, free), shop.listItems);
        // 125 is half of the 250 that card 1 costs in the buy list of the first test.
        assertTrue(screen().contains("|125|"));

        press(-5);
        answer(-6);
        // A second question, miscText[15], follows the accepted sale; accepting it too still
        // leaves a third message on top.
        assertSame(game.textTable.miscText[15], top().message);
        answer(-6);
        assertSame(game.messageScene, top());
        // Key 42 is the MIDP code of the star key; only on it does the shop come back with the
        // sale done.
        answer(42);
        assertSame(shop, top());
        // 1000 + 125 = 1125; the hero's weapon is cleared and gem 36 leaves with the sword, so
        // only gem 37 remains.
        assertEquals(1125, game.money);
        assertNull(hero.weapon);
        assertEquals(0, game.items.size());
        assertEquals(Arrays.asList(free), game.gems);

        // With the sword gone the cursor falls on gem 37, priced at 150.
        assertSame(free, shop.curItem);
        assertTrue(screen().contains("|150|"));
        press(-5);
        // Fire (-5) also accepts the question: 1125 + 150 = 1275, and the gem list empties.
        answer(-5);
        assertEquals(1275, game.money);
        assertEquals(0, game.gems.size());
        // With nothing left to sell the screen shows noticeText[3].
        assertTrue(screen().contains("|" + game.textTable.noticeText[3] + "|"));
    }

    @Test
    public void payShopFailsWithTheStandInAndAddsNothing() {
        GameScene shop = payShop();
        assertEquals(41, shop.listItems.size());
        press(-5);
        answer(-6);
        // Without paid set, purchaseResult is -1 and the failure text shows, while items, gems and
        // money stay as they were.
        assertEquals(-1, game.purchaseResult);
        assertTrue(screen().contains("|购买失败！|"));
        assertEquals(0, game.items.size() + game.gems.size());
        assertEquals(1000, game.money);
        // Moving to the next entry clears the failure text.
        press(-4);
        assertFalse(screen().contains("购买失败"));
        // Back closes the pay shop and leaves the stack empty, returning to the map.
        press(-7);
        assertEquals(0, game.sceneStack.size());
    }

    @Test
    public void payShopAddsTheCardWhenPaid() {
        Requirement.paid = true;
        GameScene shop = payShop();
        // Right moves to the second entry, which gives card 1 below.
        press(-4);
        press(-5);
        answer(-6);
        assertTrue(screen().contains("|购买成功！|"));
        assertEquals(1, game.items.size());
        assertEquals(1, ((Card) game.items.elementAt(0)).id);
        // A paid purchase leaves game money untouched.
        assertEquals(1000, game.money);
    }
}
