package unnamed;

import static org.junit.Assert.*;
import static unnamed.Play.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.util.RecordStoreImpl;

/**
 * Jobs 16-19, 22 and 23: the in-game menu (left soft key on the map) of a new game on stage 9.
 * Menu rows: 0 status, 1 equipment, 2 goods, 3 skills, 4 tasks, 5 system; a hero is picked in
 * party select, whose top row is the leader, hero 100.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuJobsTest {
    /**
     * One game is shared by all tests, which run in name order.
     */
    @BeforeClass
    public static void newGameOnStage9() {
        newGameFreeToWalk();
    }

    /**
     * Each test starts on the map, whatever menu the previous test left open.
     */
    @Before
    public void onTheMap() {
        backToMap();
    }

    @Test
    public void job16_statusAndStatPoints() {
        PlayerStats h = hero(100);
        int strength = h.getStat(1, 0), free = h.getStat(0, 3), maxHp = h.getMaxHp();
        assertTrue("a new hero has points to spend", free >= 3);
        keys(7, Phone.SOFT_LEFT, Phone.FIRE); // row 0: party select
        keys(1, Phone.FIRE); // hero 100: status and points
        assertSame(h, field(menu(), "heroStats"));
        // The net change is +2; the -1 takes back an unconfirmed point.
        phone.tap(Phone.RIGHT, Phone.RIGHT, Phone.LEFT, Phone.RIGHT); // +1 +1 -1 +1 on row 0
        assertEquals("nothing is spent before the confirm", strength, h.getStat(1, 0));
        keys(7, Phone.SOFT_LEFT); // confirm: back to party select
        assertEquals(strength + 2, h.getStat(1, 0));
        assertEquals(free - 2, h.getStat(0, 3));
        // Each strength point adds 11 max HP: 2 points give 22.
        assertEquals(maxHp + 2 * 11, h.getMaxHp());
        int attack = h.getAttack();
        keys(1, Phone.FIRE);
        // Four DOWNs move to row 4 before the +1.
        phone.tap(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.RIGHT); // +1 on row 4
        keys(7, Phone.SOFT_LEFT);
        assertEquals("row 4's base counts in attack", attack + 1, h.getAttack());
    }

    @Test
    public void job17_equipCompareAndUnequip() {
        PlayerStats h = hero(100);
        int defense = h.getDefense(), maxHp = h.getMaxHp();
        assertEquals("the new game's armour 铜甲 is in the bag", "12", bag(1));
        keys(2, Phone.SOFT_LEFT, Phone.DOWN, Phone.FIRE, Phone.FIRE); // row 1, hero 100
        phone.tap(Phone.DOWN, Phone.FIRE); // slot 1 (armour), empty: its list
        Config[] list = (Config[]) field(menu(), "items");
        assertEquals(12, list[0].id);
        int[][] compare = (int[][]) field(menu(), "attrValues");
        // Column 2 holds the gain. Row 0 is max HP and row 3 is defense.
        assertEquals("max HP gained over the empty slot", 20, compare[0][2]);
        assertEquals("defense gained", 3, compare[3][2]);
        phone.tap(Phone.FIRE, Phone.FIRE); // the piece, then its popup's equip row
        // equipIds holds 100, the position under which getItemAt(1, 100) finds 铜甲, id 12.
        assertEquals(100, h.equipIds[1]);
        assertEquals(defense + 3, h.getDefense());
        assertEquals(maxHp + 20, h.getMaxHp());
        assertEquals("worn pieces leave the bag", "", bag(1));
        assertEquals(12, g.gameData.getItemAt(1, 100).id);

        phone.tap(Phone.FIRE, Phone.DOWN, Phone.FIRE); // the worn slot: the popup's take-off row
        // -1 marks an empty slot.
        assertEquals(-1, h.equipIds[1]);
        assertEquals(defense, h.getDefense());
        assertEquals(maxHp, h.getMaxHp());
        assertEquals("12", bag(1));
    }

    @Test
    public void job18_medicineSkillBookAndSkillUpgrade() {
        PlayerStats h = hero(100);
        // HP is lowered so the medicine's heal shows in the HP value.
        h.setHp(50); // hurt, as after a fight
        int pills = count(0, 1);
        keys(3, Phone.SOFT_LEFT, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.FIRE); // row 2, hero 100
        HudPanel tabs = (HudPanel) field(menu(), "panel");
        final Image tile = (Image) field(tabs, "background");
        final List<Integer> tileX = new ArrayList<Integer>();
        // This stub draws nothing; it only records the x of each background tile.
        tabs.paint(new Graphics() { // notes where the tab bar's background tiles go
            public void setClip(int x, int y, int w, int h) {}
            public void drawRegion(Image i, int sx, int sy, int w, int h, int t, int x, int y, int a) {}
            public void drawImage(Image i, int x, int y, int a) { if (i == tile) tileX.add(x); }
        });
        // Tiles one width apart leave neither gaps nor overlaps.
        assertEquals("the tiles lie side by side", tile.getWidth(), tileX.get(1) - tileX.get(0));
        phone.tap(Phone.FIRE, Phone.FIRE); // 金疮药 (30% of max HP): the popup's use row
        // This uses integer division: with 200 max HP, 50 + 60 = 110.
        assertEquals(50 + h.getMaxHp() * 30 / 100, h.getHp());
        assertEquals(pills - 1, count(0, 1));
        phone.tap(Phone.FIRE); // closes the before/after message

        assertEquals("the intro script gave hero 100's book 横扫 (3)", 1, count(2, 3));
        phone.tap(Phone.RIGHT); // tab 1: books
        phone.tap(Phone.FIRE, Phone.FIRE); // 横扫, the popup's learn row: learned at level 1
        // cooldowns[3] holds skill 3's level: 1 once learned, 2 after the upgrade.
        assertEquals(1, h.cooldowns[3]);
        assertEquals(0, count(2, 3));

        backToMap();
        int points = h.getStat(0, 4);
        // The upgrade from level 1 to 2 costs 2 points.
        assertTrue("a new game's 2 skill points pay for level 1 -> 2", points >= 2);
        keys(4, Phone.SOFT_LEFT, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.FIRE); // row 3
        keys(15, Phone.FIRE); // 横扫's details
        phone.tap(Phone.FIRE); // upgrade
        assertEquals(2, h.cooldowns[3]);
        assertEquals(points - 2, h.getStat(0, 4));
        assertEquals("back on the skill list", 4, menu().state);
        keys(15, Phone.SOFT_LEFT); // the ok key opens the details too
        assertEquals(9, ((MenuPanel) field(menu(), "listView")).mode);
    }

    @Test
    public void job19_sellAndDiscardGoodsAndEquipment() {
        int money = g.gameData.money, pills = count(0, 1), mana = count(0, 4);
        keys(3, Phone.SOFT_LEFT, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.FIRE); // goods of hero 100
        keys(14, Phone.FIRE, Phone.DOWN, Phone.FIRE); // 金疮药: the popup's sell row, the amount box
        // A price of 20 sells for 20 / 10 = 2 each, so 3 give 6.
        keys(3, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.SOFT_LEFT); // sell 3 at 20/10 each
        assertEquals(money + 3 * 2, g.gameData.money);
        assertEquals(pills - 3, count(0, 1));
        // The box's maximum is what is left: selling "all" empties the stack and no more.
        keys(14, Phone.FIRE, Phone.DOWN, Phone.FIRE);
        // These taps ask for more than the pills - 3 left, so they test the box's cap.
        for (int i = 0; i < pills + 2; i++) {
            phone.tap(Phone.RIGHT);
        }
        keys(3, Phone.SOFT_LEFT);
        assertEquals(0, g.gameData.getBuildingById(1).owned);
        // 3 × 2 earlier plus (pills - 3) × 2 now makes pills × 2 in all.
        assertEquals(money + pills * 2, g.gameData.money);
        // 清心丹 is now on top: discard 2 (no money).
        keys(14, Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        keys(3, Phone.RIGHT, Phone.RIGHT, Phone.SOFT_LEFT);
        assertEquals(mana - 2, count(0, 4));
        assertEquals(money + pills * 2, g.gameData.money);

        backToMap();
        money = g.gameData.money;
        keys(2, Phone.SOFT_LEFT, Phone.DOWN, Phone.FIRE, Phone.FIRE); // equipment of hero 100
        phone.tap(Phone.DOWN, Phone.FIRE, Phone.FIRE, Phone.DOWN, Phone.FIRE); // 铜甲: the popup's sell row
        assertEquals("", bag(1));
        // 铜甲 costs 100 and sells for a tenth of that: 10.
        assertEquals(money + 100 / 10, g.gameData.money);
        keys(2, Phone.SOFT_RIGHT); // back to the slots
        phone.tap(Phone.DOWN, Phone.FIRE, Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.FIRE); // 铜剑: the popup's discard row
        assertEquals("", bag(2));
        // Discarding pays nothing, so the money stays at the earlier +10.
        assertEquals(money + 10, g.gameData.money);
    }

    @Test
    public void job22_taskList() {
        keys(5, Phone.SOFT_LEFT, Phone.UP, Phone.UP, Phone.FIRE); // row 4
        assertNull("tab 0 is empty on a new game", field(menu(), "quests"));
        phone.tap(Phone.RIGHT); // tab 1: the open tasks
        MapData[] open = (MapData[]) field(menu(), "quests");
        assertEquals(1, open.length);
        assertEquals("剿灭山贼", open[0].name);
        // The message shows the selected task's description.
        assertEquals(open[0].description, field(menu(), "message"));
    }

    @Test
    public void job23_systemMenuHelpSaveMusicAndTitle() throws Exception {
        keys(6, Phone.SOFT_LEFT, Phone.UP, Phone.FIRE); // row 5
        keys(18, Phone.FIRE); // help
        keys(6, Phone.SOFT_RIGHT);
        keys(17, Phone.DOWN, Phone.FIRE); // save slots; slot 1 is open on a new game
        phone.tap(Phone.FIRE);
        assertEquals(1, ((Number) field(menu(), "popupMode")).intValue()); // the saved message
        // Slot 1 is record 0. It begins with the leader index, then the leader's x and y.
        byte[] slot = RecordStorage.loadRecord(0);
        RecordStorage.closeStore();
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(slot));
        assertEquals(g.party.leaderIndex, in.readInt());
        assertEquals(leader().getX(), in.readInt());
        assertEquals(leader().getY(), in.readInt());
        assertFalse(g.flagStrings[0] == null || g.flagStrings[0].equals("no"));
        phone.tap(Phone.FIRE);
        // The label object is kept so the failed save can be shown to leave it untouched.
        String label = g.flagStrings[0];
        Common emu = (Common) MIDletBridge.getMicroEmulator();
        RecordStoreManager rms = emu.getRecordStoreManager();
        // A store reporting 0 free bytes makes the next save fail.
        emu.setRecordStoreManager(new MemoryRecordStoreManager() {
            public int getSizeAvailable(RecordStoreImpl store) {
                return 0; // a full phone
            }
        });
        try {
            phone.tap(Phone.FIRE); // slot 1 again: the failed message
            phone.waitUntil("a message", () -> ((Number) field(menu(), "popupMode")).intValue() == 1, 5000);
        } finally {
            // The real store is restored even if the wait fails, so later saves are unaffected.
            emu.setRecordStoreManager(rms);
        }
        // The first popup line must be the failure text.
        assertEquals("\u4fdd\u5b58\u5931\u8d25!", ((String[]) field(menu(), "popupLines"))[0]);
        // A failed save must not replace the slot's label.
        assertSame(label, g.flagStrings[0]);
        phone.tap(Phone.FIRE);
        keys(6, Phone.SOFT_RIGHT);

        boolean music = g.isMusicOn;
        keys(6, Phone.DOWN, Phone.DOWN, Phone.FIRE); // music on/off
        // Each FIRE on this row flips the music setting.
        assertEquals(!music, g.isMusicOn);
        phone.tap(Phone.FIRE);
        assertEquals(music, g.isMusicOn);
        phone.tap(Phone.DOWN, Phone.FIRE); // back to the title
        phone.waitUntil("the title", () -> g.currentState == 7 && GameMain.currentScene instanceof TitleScreen, 20000);
    }
}
