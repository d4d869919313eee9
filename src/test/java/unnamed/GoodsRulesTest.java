/*
 * Checks goods rules on the shipped catalogs by driving GoodsManager, BattleCalc and MoveRules
 * directly, with no screens involved. Each test builds its own GoodsManager and adds stock through
 * addToStock. It then acts on that stock and reads the results back in two ways: counts of stacked
 * goods through getEntityFromType, and equipment lists through getItemsByType, compared as
 * comma-joined ids. The equipment lists come back newest first and leave out pieces a hero wears.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The goods rules the menu and shop jobs rest on, on the shipped catalogs: counted goods and
 * equipment rows (GoodsManager), buying and selling (BattleCalc), wearing (GoodsManager.useItem /
 * releaseByType) and the smith (MoveRules).
 */
public class GoodsRulesTest {
    /**
     * Runs once before every test in the class, while each test makes a fresh GoodsManager, so no
     * stock or money carries from one test to the next.
     */
    @BeforeClass
    public static void resources() {
        Phone.boot();
    }

    /**
     * Joins the ids in list order, so the string also checks order; a null or empty list gives "".
     */
    private static String ids(Config[] list) {
        StringBuffer b = new StringBuffer();
        for (int i = 0; list != null && i < list.length; i++) {
            b.append(i == 0 ? "" : ",").append(list[i].id);
        }
        return b.toString();
    }

    /**
     * Reads a missing row as zero owned, so a used-up stack counts as 0 whether its row stays or
     * goes.
     */
    private static int count(GoodsManager gm, int type, int id) {
        Config c = gm.getEntityFromType(type, id);
        return c == null ? 0 : c.owned;
    }

    @Test
    public void goodsStackByIdAndSurviveSaveAndLoad() {
        GoodsManager gm = new GoodsManager();
        gm.addToStock(gm.getBuildingById(1), 10, 0, 0, 0);
        gm.addToStock(gm.getBuildingById(1), 5, 0, 0, 0);
        // The two adds make 10 + 5 = 15 of good 1, and removing 4 leaves the 11 checked below.
        gm.removeFromStock(gm.getEntityFromType(0, 1), 4, 0);
        gm.addToStock(gm.getComboGoodById(2), 3, 0, 0, 0);
        gm.addToStock(gm.getSkillById(3), 1, 0, 0, 0);
        gm.addToStock(gm.getMissionGoodById(1), 1, 0, 0, 0);
        // For equipment the second argument is the grade, not a quantity: this adds one grade-0
        // piece of id 23.
        gm.addToStock(gm.getItemById(23), 0, 0, 0, 0);
        gm.addToStock(gm.getItemById(24), 1, 3, 2, 10); // grade 1, prefix 3 (锋利), +2, enhanced 10%
        gm.money = 1234;
        assertEquals(11, count(gm, 0, 1));

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        GoodsManager.save(new DataOutputStream(bytes), gm);
        GoodsManager loaded = new GoodsManager();
        loaded.addToStock(loaded.getBuildingById(4), 7, 0, 0, 0); // not in the save: gone after load
        // Loading replaces the stock rather than merging into it: building 4, added just above,
        // reads 0 afterwards.
        GoodsManager.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), loaded);

        assertEquals(11, count(loaded, 0, 1));
        assertEquals(0, count(loaded, 0, 4));
        assertEquals(3, count(loaded, 4, 2));
        assertEquals(1, count(loaded, 2, 3));
        assertEquals(1, count(loaded, 3, 1));
        assertEquals(1234, loaded.money);
        Equipment[] weapons = loaded.getItemsByType(2);
        // Piece 24 was added after 23 and is listed first.
        assertEquals("24,23", ids(weapons));
        assertEquals(1, weapons[0].grade);
        // The 10% enhancement scales the base attack with integer division, times 110 then over
        // 100.
        assertEquals(gm.getItemById(24).attackBase * 110 / 100, weapons[0].attackBase);
        // The title is the prefix name, the catalog name and the +level.
        assertEquals("锋利铁剑+2", weapons[0].title);
    }

    @Test
    public void bagListIndexesPickTheRightPieceWhileOthersAreWorn() {
        GoodsManager gm = new GoodsManager();
        PlayerStats moli = new PlayerStats(), gongsun = new PlayerStats();
        PlayerStats.initStats(100, moli);
        PlayerStats.initStats(102, gongsun);
        for (int id = 23; id <= 26; id++) {
            gm.addToStock(gm.getItemById(id), 0, 0, 0, 0);
        }
        assertEquals("26,25,24,23", ids(gm.getItemsByType(2)));
        // From 26,25,24,23, index 1 is 25; a return of 2 means the piece is now worn.
        assertEquals(2, gm.useItem(gm.getItemsByType(2)[1], 1, 2, gongsun, 102, true)); // 25
        // The test stores the wearer's hero id in the slot itself, as a caller would; worn pieces
        // then drop out of the bag list.
        gongsun.equipIds[2] = 102;
        assertEquals("26,24,23", ids(gm.getItemsByType(2)));
        // The third argument picks the bag row, so index 1 of 26,24,23 removes 24.
        gm.removeFromStock(gm.getItemsByType(2)[1], 1, 1); // sell 24
        assertEquals("26,23", ids(gm.getItemsByType(2)));
        assertEquals(2, gm.useItem(gm.getItemsByType(2)[1], 1, 2, moli, 100, false)); // 23
        moli.equipIds[2] = 100;
        assertEquals("26", ids(gm.getItemsByType(2)));
        // getItemAt finds a worn piece by slot type and wearer id, whatever its bag position.
        assertEquals(23, gm.getItemAt(2, 100).id);
        assertEquals(25, gm.getItemAt(2, 102).id);
        // releaseByType returns the slot value to store back; only this hero's piece returns to
        // the bag.
        moli.equipIds[2] = gm.releaseByType(2, moli, 100);
        assertEquals("26,23", ids(gm.getItemsByType(2)));
        assertEquals("the other hero keeps his", 25, gm.getItemAt(2, 102).id);
    }

    @Test
    public void wearingSwappingAndTakingOffLeaveTheStatsExact() {
        GoodsManager gm = new GoodsManager();
        PlayerStats h = new PlayerStats();
        PlayerStats.initStats(100, h);
        int hp = h.getMaxHp(), mp = h.getMaxMp(), attack = h.getAttack(), defense = h.getDefense();
        int[] rows = new int[6];
        for (int r = 1; r <= 5; r++) {
            rows[r] = h.getStat(r, 1);
        }
        Equipment copper = gm.getItemById(12), iron = gm.getItemById(13); // 铜甲 (level 1), 铁甲 (level 2)
        gm.addToStock(copper, 0, 0, 0, 0);
        gm.addToStock(iron, 0, 0, 0, 0);
        // Index 0 is 铁甲, listed first as the newer piece; a return of 1 means the hero's level is
        // too low, and the stats stay unchanged.
        assertEquals("too low a level", 1, gm.useItem(gm.getItemsByType(1)[0], 0, 1, h, 100, false));
        assertEquals(defense, h.getDefense());
        assertEquals(2, gm.useItem(gm.getItemsByType(1)[1], 1, 1, h, 100, false));
        h.equipIds[1] = 100;
        assertEquals(defense + copper.defenseBase, h.getDefense());
        assertEquals(hp + copper.hpBase, h.getMaxHp());
        // 铁甲 over 铜甲, with the level-skip privilege (SMS offer 13)
        assertEquals(2, gm.useItem(gm.getItemsByType(1)[0], 0, 1, h, 100, true));
        assertEquals(defense + iron.defenseBase, h.getDefense());
        assertEquals(hp + iron.hpBase, h.getMaxHp());
        assertEquals("铜甲 is back in the bag", "12", ids(gm.getItemsByType(1)));
        // Taking the armour off must restore every stat to its value before any armour, including
        // stat rows 1 to 5 read at level 1.
        h.equipIds[1] = gm.releaseByType(1, h, 100);
        assertEquals(hp, h.getMaxHp());
        assertEquals(mp, h.getMaxMp());
        assertEquals(attack, h.getAttack());
        assertEquals(defense, h.getDefense());
        for (int r = 1; r <= 5; r++) {
            assertEquals("row " + r, rows[r], h.getStat(r, 1));
        }
        assertEquals("13,12", ids(gm.getItemsByType(1)));
    }

    @Test
    public void buyingChargesThePriceAndSellingPaysATenth() {
        GoodsManager gm = new GoodsManager();
        StackedItem pill = gm.getBuildingById(1); // 金疮药, 20
        gm.money = 100;
        // 3 × 20 = 60 of 100 leaves 40; another 3 would cost 60, so the next buy returns 2 and
        // charges nothing.
        assertEquals(0, BattleCalc.buy(pill, 3, gm));
        assertEquals(40, gm.money);
        assertEquals(3, count(gm, 0, 1));
        assertEquals("short of money", 2, BattleCalc.buy(pill, 3, gm));
        assertEquals(40, gm.money);
        gm.addToStock(pill, 94, 0, 0, 0);
        gm.money = 10000;
        // 3 + 94 = 97 in stock, and 2 more reach 99; one more would make 100, so the buy returns 1
        // and leaves the money alone.
        assertEquals("99 fit", 0, BattleCalc.buy(pill, 2, gm));
        assertEquals("the 100th does not", 1, BattleCalc.buy(pill, 1, gm));
        assertEquals(99, count(gm, 0, 1));
        assertEquals(10000 - 40, gm.money);

        // Each piece of equipment bought becomes its own bag row.
        assertEquals(0, BattleCalc.buy(gm.getItemById(24), 2, gm)); // 铁剑, 200 each: two pieces
        assertEquals("24,24", ids(gm.getItemsByType(2)));
        assertEquals(10000 - 40 - 400, gm.money);

        int money = gm.money;
        assertTrue(BattleCalc.sell(gm.getEntityFromType(0, 1), 9, 0, gm));
        // A tenth of the price of 20 is 2 each, so 9 sold pay 18.
        assertEquals(money + 9 * 2, gm.money);
        assertEquals(90, count(gm, 0, 1));
        assertTrue(BattleCalc.sell(gm.getItemsByType(2)[0], 1, 0, gm));
        // A tenth of the sword's 200 is 20.
        assertEquals(money + 18 + 20, gm.money);
        assertEquals("24", ids(gm.getItemsByType(2)));
        gm.addToStock(gm.getComboGoodById(1), 2, 0, 0, 0); // materials have no price: 1 each
        assertTrue(BattleCalc.sell(gm.getEntityFromType(4, 1), 2, 0, gm));
        assertEquals(money + 18 + 20 + 2, gm.money);

        gm.addToStock(gm.getSkillById(3), 1, 0, 0, 0); // a skill book is kept
        money = gm.money;
        // Skill books can't be sold or released; both calls return false and change nothing.
        assertFalse(BattleCalc.sell(gm.getEntityFromType(2, 3), 1, 0, gm));
        assertFalse(gm.tryRelease(gm.getEntityFromType(2, 3), 1, 0));
        assertEquals(money, gm.money);
        assertEquals(1, count(gm, 2, 3));
        assertTrue("discarding pays nothing", gm.tryRelease(gm.getEntityFromType(0, 1), 90, 0));
        assertEquals(0, count(gm, 0, 1));
        assertEquals(money, gm.money);
    }

    @Test
    public void skillBooksAreForTheirOwnHero() {
        GoodsManager gm = new GoodsManager();
        // owner[i] is the hero id that may use skill book i.
        int[] owner = {102, 101, 101, 100, 100, 102};
        for (int id = 0; id < owner.length; id++) {
            PlayerStats h = new PlayerStats();
            gm.addToStock(gm.getSkillById(id), 1, 0, 0, 0);
            for (int hero = 100; hero <= 102; hero++) {
                if (hero != owner[id]) {
                    // Another hero's claim returns 0 and leaves the book in stock.
                    assertEquals("book " + id + ", hero " + hero, 0, gm.claimOnce(h, gm.getEntityFromType(2, id), hero));
                }
            }
            // The owner's claim returns 3, sets the skill's cooldown entry to 1 and uses up the
            // book; a fresh PlayerStats per book makes it the first one listed.
            assertEquals(3, gm.claimOnce(h, gm.getEntityFromType(2, id), owner[id]));
            assertEquals(1, h.cooldowns[id]);
            assertEquals(0, count(gm, 2, id));
            assertEquals(gm.getSkillById(id), gm.listClaimed(h)[0]);
        }
    }

    @Test
    public void theSmithForgesAndCombines() {
        GoodsManager gm = new GoodsManager();
        Passive gem = gm.getComboGoodById(1), ore = gm.getComboGoodById(2), hide = gm.getComboGoodById(3);
        Equipment helmet = gm.getItemById(2).instantiate(0, 0, 0, 0), sword = gm.getItemById(23).instantiate(4, 0, 0, 6);
        // The smith takes the piece, then two materials in a fixed order that depends on the kind
        // of piece.
        assertFalse("helmets take ore then hide", MoveRules.tryEvolve(new Config[] {helmet, hide, ore}, gm));
        assertTrue(MoveRules.tryEvolve(new Config[] {helmet, ore, hide}, gm));
        assertFalse("weapons take gem then hide", MoveRules.tryEvolve(new Config[] {sword, ore, hide}, gm));
        assertTrue(MoveRules.tryEvolve(new Config[] {sword, gem, hide}, gm));
        Equipment forged = gm.getItemsByType(2)[0];
        assertEquals(5, forged.grade);
        // The grade rises from 4 to 5, and the enhancement grows from 6 by (2 + 2) / 2 = 2, giving
        // 8.
        assertEquals(6 + (2 + 2) / 2, forged.enhanceValue);
        assertFalse("grade 5 is the top", MoveRules.tryEvolve(new Config[] {forged, gem, hide}, gm));
        // The helmet forged above rose from grade 0 to 1.
        assertEquals(1, gm.getItemsByType(0)[0].grade);

        Config three = gem.copyWithLevel(3), two = gem.copyWithLevel(2);
        // Only a level-3 copy of a material upgrades, turning it into combo good 4.
        assertFalse(MoveRules.tryUpgradeStack(two, gm));
        assertTrue(MoveRules.tryUpgradeStack(three, gm));
        assertEquals("劣质宝石 -> 宝石", 1, count(gm, 4, 4));
        assertFalse("精良 is the top", MoveRules.tryUpgradeStack(gm.getComboGoodById(7).copyWithLevel(3), gm));

        MoveRules rules = new MoveRules();
        Equipment plain = gm.getItemById(24).instantiate(0, 0, 1, 0);
        // Merging needs a prefix on the pieces.
        assertFalse("no prefix, no merge", rules.tryMergePieces(plain, plain, gm));
        Equipment sharp = gm.getItemById(24).instantiate(1, 3, 1, 5), sharp2 = gm.getItemById(24).instantiate(2, 3, 1, 9);
        assertTrue(rules.tryMergePieces(sharp, sharp2, gm));
        Equipment merged = gm.getItemsByType(2)[0];
        assertEquals("锋利铁剑+2", merged.title);
        assertEquals(2, merged.grade);
        // Two +1 pieces merge into a +2, keeping the higher grade (2) and the higher enhancement
        // (9).
        assertEquals(9, merged.enhanceValue);
        Equipment top = gm.getItemById(24).instantiate(5, 3, 10, 0);
        assertTrue(rules.tryMergePieces(top, top, gm));
        // A grade-5, +10 pair merges into a piece carrying a different prefix and no +level in its
        // title.
        assertEquals("the evolved prefix", "破军铁剑", gm.getItemsByType(2)[0].title);
    }
}
