package unnamed;

import static org.junit.Assert.*;
import static unnamed.Play.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 20 and 21: the shops and the smith that NPCs open on stage 10 (吴大款府), reached on foot
 * from a new game. The NPCs stand in a row at y 200: 药店商人 x 200, 防具商人 280, 武器商人 360,
 * 何打铁 440.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopJobsTest {
    @BeforeClass
    public static void walkToStage10() {
        newGameFreeToWalk();
        // Down to y 266, then right until the stage changes to 10.
        walk(Phone.DOWN, () -> leader().getY() >= 266);
        walk(Phone.RIGHT, () -> MapScreen.stageId == 10);
        waitMap(10);
    }

    @Before
    public void onTheMap() {
        // Each test starts on the free map even when the one before left a menu open.
        backToMap();
    }

    /** Walks under the NPC at this x, faces it and talks (the first page shows). */
    private static void talkTo(int x) {
        // A lane below the row of NPCs at y 200.
        walk(Phone.DOWN, () -> leader().getY() >= 290);
        // Within 6 px, as steps need not land on x exactly.
        walk(leader().getX() < x ? Phone.RIGHT : Phone.LEFT, () -> Math.abs(leader().getX() - x) <= 6);
        walk(Phone.UP, () -> touching(x));
        phone.tap(Phone.FIRE);
    }

    /** The NPC standing at x is in touch with the leader (the game then talks on FIRE). */
    private static boolean touching(int x) {
        Npc[] npcs = (Npc[]) field(map(), "npcs");
        for (int i = 0; i < npcs.length; i++) {
            if (npcs[i].getX() == x && npcs[i].mode == 2) {
                return true;
            }
        }
        return false;
    }

    /** Talks to a shopkeeper and pages through the talk until the shop is open. */
    private static void shop(int x, int state) {
        talkTo(x);
        // Up to five FIREs while the map still takes keys; the menu state then tells which shop
        // opened.
        for (int i = 0; i < 5 && map().screenState == 0; i++) {
            phone.tap(Phone.FIRE);
        }
        assertEquals(state, menu().state);
    }

    /** 何打铁 offers a choice: forge (menu state 12) or combine (13). */
    private static void smith(boolean combine) {
        talkTo(440);
        phone.tap(Phone.FIRE); // the choice
        if (combine) {
            phone.tap(Phone.DOWN);
        }
        for (int i = 0; i < 5 && map().screenState == 0; i++) {
            phone.tap(Phone.FIRE);
        }
        assertEquals(combine ? 13 : 12, menu().state);
    }

    @Test
    public void job20_buyInTheMedicineArmourAndWeaponShops() {
        int money = g.gameData.money, pills = count(0, 1);
        shop(200, 11);
        keys(11, Phone.FIRE, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.SOFT_LEFT); // 3 金疮药 at 20
        // Three at 20: 60 paid.
        assertEquals(money - 60, g.gameData.money);
        assertEquals(pills + 3, count(0, 1));
        backToMap();

        shop(280, 10); // armour: helmets, armour, boots and charms of levels 2..49
        assertEquals(2, ((Config[]) field(menu(), "items"))[0].id);
        keys(10, Phone.FIRE, Phone.RIGHT, Phone.SOFT_LEFT); // 1 铁盔 at 200
        // 60 + 200 paid so far.
        assertEquals(money - 260, g.gameData.money);
        assertEquals("2", bag(0));
        backToMap();

        shop(360, 9); // weapons up to level 49: 铜剑, 铁剑, ...
        keys(9, Phone.DOWN, Phone.FIRE, Phone.RIGHT, Phone.SOFT_LEFT); // 1 铁剑 at 200
        // 60 + 200 + 200.
        assertEquals(money - 460, g.gameData.money);
        assertEquals("24,23", bag(2));

        // Not enough money: nothing bought, nothing paid.
        g.gameData.money = 150;
        keys(9, Phone.DOWN, Phone.FIRE, Phone.RIGHT, Phone.SOFT_LEFT); // 钢剑 at 300
        assertEquals(150, g.gameData.money);
        assertEquals("24,23", bag(2));
        phone.tap(Phone.FIRE); // closes the not-enough-money message
        // Back to the money after the three buys, as later tests in this class start from it.
        g.gameData.money = money - 460;
    }

    @Test
    public void job21_forgeAndCombine() {
        // Materials, as chests and fights give them: 劣质宝石 (1) x3, 劣质矿石 (2), 劣质兽皮 (3).
        g.gameData.addToStock(g.gameData.getComboGoodById(1), 3, 0, 0, 0);
        g.gameData.addToStock(g.gameData.getComboGoodById(2), 1, 0, 0, 0);
        g.gameData.addToStock(g.gameData.getComboGoodById(3), 1, 0, 0, 0);
        // NAME_ASCENDING runs job 20 first; when job 21 runs alone the helmet is put in the bag
        // here.
        if (bag(0).length() == 0) {
            g.gameData.addToStock(g.gameData.getItemById(2), 0, 0, 0, 0); // 铁盔, as job 20 buys it
        }
        smith(false);
        // Slot 0: the helmet (tab 0); slots 1 and 2: the ore, then the hide (materials tab).
        keys(12, Phone.FIRE, Phone.FIRE);
        keys(12, Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.FIRE);
        keys(12, Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.FIRE);
        // The helmet sits in the forge's slot 0, out of the bag.
        assertEquals("", bag(0));
        keys(12, Phone.SOFT_LEFT, Phone.FIRE); // forge; the success message
        Equipment helmet = g.gameData.getItemsByType(0)[0];
        assertEquals(2, helmet.id);
        assertEquals("grade + 1", 1, helmet.grade);
        assertEquals("the materials' bonus (2 + 2) / 2", 2, helmet.enhanceValue);
        assertEquals(0, count(4, 2));
        assertEquals(0, count(4, 3));
        backToMap();
        assertEquals("the forged helmet stays in the bag", "2", bag(0));

        smith(true);
        for (int slot = 0; slot < 3; slot++) {
            keys(13, Phone.FIRE, Phone.FIRE, Phone.DOWN); // 劣质宝石 into each slot
        }
        assertEquals(0, count(4, 1));
        keys(13, Phone.SOFT_LEFT, Phone.FIRE); // combine; the success message
        assertEquals("three 劣质宝石 make one 宝石", 1, count(4, 4));
        assertEquals(0, count(4, 1));
    }
}
