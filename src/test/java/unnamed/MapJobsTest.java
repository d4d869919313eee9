package unnamed;

import static org.junit.Assert.*;
import static unnamed.Play.*;

import java.util.HashSet;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 8, 9, 10, 11 and 13 in one new game, played in order with the keypad: stage 9 (将军府), then
 * stage 10 (吴大款府) with its NPCs and chest.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapJobsTest {
    /**
     * All five tests share this one game and run in name order, so each test picks up the hero
     * where the previous one left him.
     */
    @BeforeClass
    public static void start() {
        newGame();
        talkThroughScript(); // the new game's intro script (job 12 covers what it does)
        // Later tests expect screenState 0 whenever no talk or shop is open, so the game must
        // start there.
        assertEquals(0, map().screenState);
    }

    /** Job 8: walking moves 4 px a tick with the walk cycle, the camera follows, and walls stop the feet. */
    @Test
    public void j08_walkAnimatesFollowsAndCollides() {
        Npc hero = leader();
        assertEquals(70, hero.getX());
        assertEquals(0, MapScreen.cameraX);
        final Set<Integer> frames = new HashSet<Integer>();
        phone.press(Phone.RIGHT);
        // The per-tick checks below count from a hero already moving, so they wait for the first
        // step.
        phone.waitUntil("a step", () -> hero.getX() > 70, 5000);
        // 70 to 210 is 140 px, 35 ticks at 4 px each; 40 ticks leave slack and keep a stuck hero
        // from looping forever.
        for (int i = 0; i < 40 && hero.getX() < 210; i++) {
            phone.ticks(1);
            assertEquals("walk cycle", 16, hero.getFrameSequenceLength());
            // Every position is 70 plus a whole number of 4 px steps, e.g. 70, 74, 78.
            assertEquals(0, (hero.getX() - 70) % 4);
            frames.add(hero.getFrame());
        }
        phone.release(Phone.RIGHT);
        phone.ticks(2);
        // MicroEmulator's getKeyStates reports a key once more after its release, so the hero may
        // take one more step (and stop in a walk frame) after syncLeaderFrame stood him.
        assertTrue(hero.getX() >= 210);
        // Walking shows more than two distinct frames; a hero sliding in one pose would show only
        // one.
        assertTrue("the walk cycle ran: " + frames, frames.size() > 2);
        // Walking right leaves facing at 3; j09 relies on the same value.
        assertEquals(3, MapScreen.facing);
        int onScreen = hero.getX() - MapScreen.cameraX;
        // The camera has scrolled and keeps the hero within 112..128 px of the screen's left edge.
        assertTrue("camera follows: " + MapScreen.cameraX, MapScreen.cameraX > 0 && onScreen >= 112 && onScreen <= 128);

        // The wall block 192..239 x 192..223 lies below: the feet never enter it; the hero slides
        // round its left edge and goes on down.
        int x0 = hero.getX();
        phone.press(Phone.DOWN);
        // Capped at 80 ticks so a hero blocked for good fails the asserts instead of hanging.
        for (int i = 0; i < 80 && hero.getY() < 200; i++) {
            phone.ticks(1);
            // Checked on every tick, not only at the end, so passing through the wall and out
            // again is caught.
            assertFalse("feet in the wall at " + hero.getX() + "," + hero.getY(), hero.collidesWith(map().middleLayer, false));
        }
        phone.release(Phone.DOWN);
        phone.ticks(2);
        assertTrue(hero.getY() >= 200);
        // His right edge ends at or left of 192, the wall's left edge.
        assertTrue("slid left round the wall", hero.getX() < x0 && hero.getX() + hero.getWidth() <= 192);
    }

    /** Job 9: the switch point on stage 9's right edge leads to stage 10, placed as the point says. */
    @Test
    public void j09_switchPointChangesMap() {
        // This lines the hero up with the row of the switch point before he walks right into it.
        hold(Phone.DOWN, () -> leader().getY() >= 264, 100);
        hold(Phone.RIGHT, () -> MapScreen.stageId != 9, 200);
        waitMap(10);
        // An arrival at 44 is the one extra 4 px step the emulator's repeated key report can add.
        assertTrue("arrived at x 40 (+ the emulator's one step)", leader().getX() == 40 || leader().getX() == 44);
        assertEquals(290, leader().getY());
        assertEquals(0, MapScreen.cameraX);
        assertEquals(150, MapScreen.cameraY);
        assertEquals(3, MapScreen.facing);
        // The hero is always the last entry, after the stage's own NPCs.
        assertEquals(7, map().npcs.length); // six townsfolk and the hero, last
        assertSame(leader(), map().npcs[6]);
    }

    /** Job 10: touching an NPC marks it; FIRE talks page by page; the medicine seller then opens his shop. */
    @Test
    public void j10_talkToNpcsAndOpenTheirShop() {
        // 小强 stands at about x 104, y 396; these two walks bring the hero's feet against him.
        hold(Phone.DOWN, () -> leader().getY() >= 396, 100);
        hold(Phone.RIGHT, () -> leader().getX() >= 104, 100);
        Npc boy = npc("小强");
        // Mode 2 is the touching mark that lets FIRE start a talk.
        assertEquals("touching", 2, boy.mode);
        phone.tap(Phone.FIRE);
        assertNotNull(map().dialog);
        assertEquals("听说山贼头目就躲在朱晶府一带。", map().dialog.menu.currentText);
        phone.tap(Phone.FIRE);
        assertNull("one page, then the talk ends", map().dialog);
        assertEquals(0, map().screenState);

        hold(Phone.UP, () -> leader().getY() <= 208, 100);
        hold(Phone.RIGHT, () -> leader().getX() >= 184, 100);
        assertEquals(2, npc("药店商人").mode);
        // Opening and closing the shop without buying must leave the money unchanged.
        int money = g.gameData.money;
        phone.tap(Phone.FIRE);
        assertEquals("客官要买些什么药？", map().dialog.menu.currentText);
        phone.tap(Phone.FIRE);
        assertEquals("the shop is open", 1, map().screenState);
        assertEquals("medicine shop", 11, menu().state);
        // SOFT_RIGHT leaves the shop and returns to the plain map.
        phone.tap(Phone.SOFT_RIGHT);
        assertEquals(0, map().screenState);
        assertEquals(money, g.gameData.money);
    }

    /** Job 11: 赵婶's mission 31 is declined, then accepted, reported on, and handed in for its reward. */
    @Test
    public void j11_npcMissionDeclineAcceptHandIn() {
        // This starts from where j10 left the hero, by the medicine seller, and walks left to 赵婶.
        hold(Phone.LEFT, () -> leader().getX() <= 124, 100);
        assertEquals(2, npc("赵婶").mode);
        TaskManager tasks = g.missionManager;

        // DOWN moves the choice to the second answer before it is confirmed.
        phone.tap(Phone.FIRE, Phone.FIRE, Phone.DOWN, Phone.FIRE);
        assertEquals("the second answer", 1, map().dialog.selection);
        phone.tap(Phone.FIRE);
        assertFalse("declined", tasks.containsTask(31));
        // Declining leaves the leader's eventId at 1; accepting sets it to the mission id, 31.
        assertEquals(1, leader().eventId);

        // No DOWN this time, so the first answer, accept, stays chosen.
        phone.tap(Phone.FIRE, Phone.FIRE, Phone.FIRE);
        assertEquals("the first answer", 0, map().dialog.selection);
        phone.tap(Phone.FIRE);
        assertEquals("accepted", 1, tasks.getTaskState(31));
        assertEquals(31, leader().eventId);

        // Without the tusk, the talk only repeats the question and the mission stays at state 1.
        phone.tap(Phone.FIRE);
        assertEquals("野猪獠牙带来了吗？大地图上常有野猪出没。", map().dialog.menu.currentText);
        phone.tap(Phone.FIRE);
        assertEquals(1, tasks.getTaskState(31));

        // The tusk a boar drops in battle while the mission is open (BattleEngine.battleRewards).
        g.gameData.addToStock(g.gameData.getMissionGoodById(1), 1, 0, 0, 0);
        // These values are noted just before the hand-in so the reward can be measured.
        int money = g.gameData.money, level = leader().stats.getLevel(), exp = leader().stats.getExp();
        phone.tap(Phone.FIRE);
        assertEquals("太好了，这是给你的报酬。", map().dialog.menu.currentText);
        phone.tap(Phone.FIRE);
        assertEquals("handed in", 3, tasks.getTaskState(31));
        assertEquals(money + 200, g.gameData.money);
        // 100 experience can raise the level and reset the counter, so either change counts.
        assertTrue("100 experience", leader().stats.getLevel() > level || leader().stats.getExp() == exp + 100);
        assertEquals("the tusk is taken", 0, g.gameData.getMissionGoodById(1).owned);

        // After the hand-in, talking gives a thank-you line and no second reward.
        phone.tap(Phone.FIRE);
        assertEquals("多谢你了，路上小心。", map().dialog.menu.currentText);
        phone.tap(Phone.FIRE);
        assertEquals(3, tasks.getTaskState(31));
        assertEquals("paid once", money + 200, g.gameData.money);
    }

    /** Job 13: the chest stops the feet, FIRE opens it once for a reward, and it stays open after leaving. */
    @Test
    public void j13_openChest() {
        // boxes[0] is this stage's chest; state 0 means still closed.
        final CollidableSprite chest = map().boxes[0];
        assertEquals(0, chest.state);
        // This lines the hero up with the chest's row, then he walks right into it.
        hold(Phone.DOWN, () -> leader().getY() >= 368, 100);
        phone.press(Phone.RIGHT);
        for (int i = 0; i < 60 && leader().getX() < 230; i++) {
            phone.ticks(1);
            assertFalse("feet on the chest", leader().collidesWith(chest, false));
        }
        phone.release(Phone.RIGHT);
        phone.ticks(2);
        int money = g.gameData.money, level = leader().stats.getLevel(), exp = leader().stats.getExp();
        phone.tap(Phone.FIRE);
        assertEquals("opened", 1, chest.state);
        // eventStates[0] records the opened chest so it survives the stage being rebuilt.
        assertEquals(1, g.eventStates[0]);
        boolean gotMoney = g.gameData.money > money;
        boolean gotExp = leader().stats.getLevel() > level || leader().stats.getExp() > exp;
        // A non-null lastItem means the reward was goods.
        boolean gotGoods = field(map(), "lastItem") != null;
        // Exactly one kind of reward: money, experience or goods.
        assertTrue("one reward", (gotMoney ? 1 : 0) + (gotExp ? 1 : 0) + (gotGoods ? 1 : 0) == 1);
        money = g.gameData.money;
        phone.tap(Phone.FIRE);
        assertEquals("no second reward", money, g.gameData.money);

        // Out through the left switch point to stage 9 and back: the chest is still open.
        hold(Phone.UP, () -> leader().getY() <= 276, 100);
        hold(Phone.LEFT, () -> MapScreen.stageId != 10, 200);
        waitMap(9);
        // 556 is the one extra 4 px step left that the emulator's repeated key can add.
        assertTrue(leader().getX() == 560 || leader().getX() == 556);
        hold(Phone.UP, () -> leader().getY() <= 276, 100);
        hold(Phone.RIGHT, () -> MapScreen.stageId != 9, 200);
        waitMap(10);
        // The reloaded stage rebuilds the chest from eventStates: open and no longer active.
        assertEquals(1, map().boxes[0].state);
        assertFalse(map().boxes[0].active);
    }
}
