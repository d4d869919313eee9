/*
 * Runs on one emulator session brought to the title once, with the tests in name order, and each
 * test leaves the game where the next one starts. a ends on the title with music on, b in the map
 * after ordering two slots, and c saves to the second slot and continues from it. d round-trips
 * the records while the game thread stands still, and e walks from stage 9 into a fight on stage
 * 1. Records are read straight from RecordStorage, and the store is closed after each read.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Play.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.cldc.sms.Connection;

/**
 * Job 3 (continue) on one run: the three save slots of the title, slots 2 and 3 opened by the paid
 * SMS offer, a save, more play, and continuing from the save. Then the save format's round trip,
 * and (job 5) the fight track in a random fight.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ContinueJobTest {
    /** TitleScreen's labels of an open slot with no save and of a slot not yet opened. */
    private static final String EMPTY = "\u6ca1\u6709\u8bb0\u5f55", LOCKED = "\u5c1a\u672a\u5f00\u542f";

    @BeforeClass
    public static void startPhone() {
        startToTitle();
    }

    static String[] slotLabels() {
        // menuTexts holds one label per slot: EMPTY, LOCKED or a save's label.
        return (String[]) field(title(), "menuTexts");
    }

    static int[] savedPartyLevels() throws Exception {
        byte[] game2 = RecordStorage.loadRecordByName("game2");
        RecordStorage.closeStore();
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(game2));
        StreamUtil.readInts(in); // itemCounts
        StreamUtil.readInts(in); // equipLevels
        // The third array holds the party levels, one flag per slot, with 1 for a slot that is
        // open.
        return StreamUtil.readInts(in);
    }

    /** In the map's SMS shop (state 16): row 7 "开启存档", OK to send (paid), back when done. */
    static void orderSaveSlot(MenuScreen2 shop) {
        MenuPanel list = (MenuPanel) field(shop, "listView");
        // The cursor is left wherever the previous order left it, so DOWN is tapped until it
        // reaches row 7.
        while (list.cursor != 7) {
            phone.tap(Phone.DOWN);
        }
        phone.tap(Phone.FIRE);
        // State 19 is the shop showing the order form; SOFT_LEFT sends, form state 3 marks the
        // send as finished, and SOFT_RIGHT goes back to state 16.
        phone.waitUntil("the order form", () -> shop.state == 19, 5000);
        SmsOrderForm form = (SmsOrderForm) field(shop, "subScreen");
        phone.tap(Phone.SOFT_LEFT);
        phone.waitUntil("the send's end", () -> (Integer) field(form, "state") == 3, 10000);
        phone.tap(Phone.SOFT_RIGHT);
        phone.waitUntil("the shop again", () -> shop.state == 16, 5000);
    }

    @Test
    public void a_job3_titleListsThreeSlotsOnlyTheFirstOpenAndNoneSaved() {
        openSlotList();
        assertArrayEquals(new String[] {EMPTY, LOCKED, LOCKED}, slotLabels());
        // FIRE on the empty first slot and then on each locked one: none of them loads anything.
        phone.tap(Phone.FIRE, Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.FIRE);
        assertEquals("nothing to load", TitleScreen.MENU, TitleScreen.state);
        assertEquals(7, g.currentState);
        phone.tap(Phone.SOFT_RIGHT);
        waitForCoverMenu();
        pickTitleRow(3); // music on, for the fight below
        phone.waitUntil("music on", () -> g.isMusicOn, 5000);
    }

    @Test
    public void b_job3_slotsTwoAndThreeOpenOnlyAfterThePaidSmsOffer() throws Exception {
        pickTitleRow(0);
        waitForFreeMap();
        phone.tap(Phone.SOFT_RIGHT);
        phone.waitUntil("the shop", () -> menu() != null, 5000);
        MenuScreen2 shop = menu();
        assertEquals(16, shop.state);

        assertArrayEquals(new int[] {1, 0, 0}, g.partyLevels);
        // Makes each order go through as paid; the finally block turns this off again, so no later
        // send is accepted by default.
        Connection.acceptForTest(true);
        try {
            orderSaveSlot(shop);
            assertArrayEquals(new int[] {1, 1, 0}, g.partyLevels);
            assertArrayEquals("saved at once", new int[] {1, 1, 0}, savedPartyLevels());
            orderSaveSlot(shop);
            // A second order opens the third slot as well.
            assertArrayEquals(new int[] {1, 1, 1}, savedPartyLevels());
        } finally {
            Connection.acceptForTest(false);
        }
        phone.tap(Phone.SOFT_RIGHT);
        phone.waitUntil("the map", () -> map().screenState == 0, 5000);
    }

    @Test
    public void c_job3_savedSlotLoadsPositionPartyGoodsAndMissions() {
        // Walking down to y 150 plays script 1, which gives the main mission checked below.
        walk(Phone.DOWN, () -> leader().getY() >= 150);
        MenuScreen2 menu = openSystemMenu();
        // The second row of the system menu opens the save slots (menu state 17); DOWN then FIRE
        // saves to the second slot.
        phone.tap(Phone.DOWN, Phone.FIRE);
        phone.waitUntil("the save slots", () -> menu.state == 17, 5000);
        phone.tap(Phone.DOWN, Phone.FIRE); // slot 2
        int x = leader().getX(), y = leader().getY(), money = g.gameData.money;
        int[][] missions = g.missionManager.getEntries();
        int mission = g.missionManager.state;
        int level = g.party.members[1].stats.getLevel(), exp = g.party.members[1].stats.getExp();
        assertNotNull("script 1 gave the main mission", missions);
        assertEquals(1, mission);
        int[][] saved = new int[missions.length][];
        // Each row is copied so that the check after loading uses the values from the time of the
        // save, even if the manager keeps using the same arrays.
        for (int i = 0; i < saved.length; i++) {
            saved[i] = missions[i].clone();
        }
        phone.tap(Phone.FIRE); // the "saved" note
        phone.tap(Phone.SOFT_RIGHT);
        systemMenuToTitle(menu);
        // money and goods change after the save; continuing must bring back the saved ones
        g.gameData.money = 1;
        g.gameData.getBuildingById(1).owned = 0;

        openSlotList();
        // Only the second slot holds a save, and its label is flagStrings[1], which has a colon in
        // it.
        assertEquals(EMPTY, slotLabels()[0]);
        assertEquals(g.flagStrings[1], slotLabels()[1]);
        assertTrue(slotLabels()[1].indexOf(':') > 0);
        assertEquals(EMPTY, slotLabels()[2]);
        phone.tap(Phone.DOWN, Phone.FIRE);
        waitForFreeMap();
        // Continuing lands on stage 9, where the save was made, with party member 1 leading.
        assertEquals(9, MapScreen.stageId);
        assertEquals(1, g.party.leaderIndex);
        assertEquals(x, leader().getX());
        assertEquals(y, leader().getY());
        assertEquals(money, g.gameData.money);
        // 10 again, not the 0 set after the save.
        assertEquals(10, g.gameData.getBuildingById(1).owned);
        assertEquals(level, g.party.members[1].stats.getLevel());
        assertEquals(exp, g.party.members[1].stats.getExp());
        assertEquals(mission, g.missionManager.state);
        assertTrue(Arrays.deepEquals(saved, g.missionManager.getEntries()));
        assertEquals(1, ScriptScene.scriptIndex);
    }

    static byte[] record(int slot) {
        // A negative slot reads the "game2" record by name instead of a numbered slot.
        byte[] data = slot < 0 ? RecordStorage.loadRecordByName("game2") : RecordStorage.loadRecord(slot);
        RecordStorage.closeStore();
        return data;
    }

    static void call(String method) throws Exception {
        // Finds a no-argument method of GameMain by name and runs it on g, opened with
        // setAccessible.
        Method m = GameMain.class.getDeclaredMethod(method);
        m.setAccessible(true);
        m.invoke(g);
    }

    /** Rule: what a slot, "game2" and "game" hold is exactly what loading them gives back. */
    @Test
    public void d_saveRecordsLoadBackEveryField() throws Exception {
        waitForFreeMap();
        phone.interrupt(); // the game thread stands still while the records are read and written
        try {
            // Save, change every field the slot holds, load, then save again: if loading missed a
            // field, or saving wrote one that loading ignores, the second record's bytes would
            // differ from the first.
            g.saveToSlot(0);
            byte[] slot = record(0);
            leader().setPosition(5, 6);
            MapScreen.cameraX = 1;
            MapScreen.cameraY = 2;
            MapScreen.facing = (MapScreen.facing + 1) % 4;
            for (int i = 0; i < 3; i++) {
                PlayerStats s = g.party.members[i].stats;
                s.setLevel(s.getLevel() + 3);
                s.setExp(s.getExp() + 7);
                s.equipIds[0] = 7;
                s.cooldowns[1] += 2;
                s.equipEffect = 2;
                s.hasFullSet = !s.hasFullSet;
                s.reflect = 9;
            }
            g.party.joined = new int[] {1, 1, 1};
            g.eventStates[5] = 9;
            g.missionManager.setEntries(new int[][] {{31, 1}});
            g.gameData.money += 99;
            g.gameData.getBuildingById(4).owned += 3;
            g.gameData.addToStock(g.gameData.getEntity(1, 12), 0, 0, 0, 0);
            ScriptScene.scriptIndex = 2;
            GameMain.isBattleOver = !GameMain.isBattleOver;
            GameMain.isStoryShown = !GameMain.isStoryShown;
            MapScreen.stageId = 10;
            g.loadFromSlot(0);
            g.saveToSlot(0);
            assertArrayEquals("slot", slot, record(0));

            // The same round trip for "game2": each value changed below must come back from
            // loadGameData.
            g.saveGameData();
            byte[] game2 = record(-1);
            GameMain.itemCounts[3] = 4;
            GameMain.equipLevels[2] = 5;
            g.partyLevels = new int[] {1, 0, 0};
            GameMain.equipmentBonus[1][2] = 6;
            GameMain.isEquipmentUnlocked = !GameMain.isEquipmentUnlocked;
            GameMain.rank = 3;
            GameMain.totalScore = 8;
            GameMain.packCount = 11;
            GameMain.preEquipmentList.addElement("9");
            call("loadGameData");
            g.saveGameData();
            assertArrayEquals("game2", game2, record(-1));

            // The "game" record holds the slot labels, so loadSettings must bring back the
            // overwritten first label.
            String label = g.flagStrings[0];
            g.flagStrings[0] = "no";
            call("loadSettings");
            assertEquals(label, g.flagStrings[0]);
        } finally {
            // Resumes the game thread even when an assertion fails, so the next test still runs on
            // a live game.
            phone.resume();
            phone.tap(Phone.SOFT_LEFT);
        }
    }

    @Test
    public void e_job5_fightTrackPlaysWhenARandomFightStarts() {
        waitForFreeMap();
        walk(Phone.DOWN, () -> leader().getY() >= 556); // stage 9's bottom edge
        walk(Phone.LEFT, () -> MapScreen.stageId == 1);
        waitForFreeMap();
        // Music was switched on in the first test, so the map track is the one playing.
        assertEquals("/res/sound/map.mid", musicTrack());
        walkIntoAFight();
        phone.waitUntil("the fight track", () -> "/res/sound/fight.mid".equals(musicTrack()) && musicPlaying(), 20000);
        assertTrue(GameMain.currentScene instanceof FightScene);
    }
}
