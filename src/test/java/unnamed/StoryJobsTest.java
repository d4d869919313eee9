package unnamed;

import static org.junit.Assert.*;
import static unnamed.Play.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 12 and 14 in one new game: the story scripts of res/flash (trigger.txt) from the intro on
 * stage 9 to the bandit boss on stage 11 and the end; then, in a second new game, a script of the
 * tests' own.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryJobsTest {
    /** Money and medicine 1 after the boss fight, before the victory script. */
    private static int money, medicine;

    @BeforeClass
    public static void start() {
        // Tests s1 to s3 continue one game and depend on name order. The static money and medicine
        // pass values from s2 to s3.
        newGame();
    }

    /** Job 12: triggers start scripts that talk, give the main mission, add and walk an NPC, ask, and start a fight. */
    @Test
    public void s1_scriptsTalkGiveMissionWalkChooseAndFight() {
        // screenState 2 means a script is running and 0 means the map is free to walk.
        assertEquals("the intro script runs on stage 9", 2, map().screenState);
        assertEquals(1, ScriptScene.scriptIndex);
        talkThroughScript();
        assertEquals(0, map().screenState);
        assertTrue("main mission 1 given", g.missionManager.containsTask(1));
        assertEquals(1, leader().eventId);

        hold(Phone.DOWN, () -> leader().getY() >= 264, 100);
        hold(Phone.RIGHT, () -> MapScreen.stageId != 9, 200);
        waitMap(10);
        assertEquals("no script on stage 10", 0, map().screenState);
        hold(Phone.UP, () -> leader().getY() <= 278, 100);
        hold(Phone.RIGHT, () -> MapScreen.stageId != 10, 200);
        waitMap(11);
        assertEquals(2, ScriptScene.scriptIndex);
        assertEquals(2, map().screenState);

        final Npc bandit = npc("山贼头目");
        assertNotNull("the script added the bandit", bandit);
        final Npc hero = npc("墨离");
        int start = bandit.getX();
        phone.waitUntil("the bandit walks up, then talks", () -> field(map().scriptScene, "dialogPlayer") != null, 10000);
        assertTrue(bandit.getX() < start);
        // The walk ends with the bandit less than 29 px from 墨离.
        assertTrue(bandit.getX() - hero.getX() < 29);
        assertEquals("墨离 turns to him", 3, hero.direction);

        phone.tap(Phone.FIRE, Phone.FIRE); // his line, then 墨离's
        assertEquals("独自迎战&叫孙梦帮忙", dialogText());
        // DOWN moves to the second answer before FIRE picks it.
        phone.tap(Phone.DOWN, Phone.FIRE); // the second answer: call 孙梦
        phone.tap(Phone.FIRE); // the answer ends the choice; step 3 runs
        assertEquals("我来助你一臂之力！", dialogText());
        assertEquals(2, map().screenState);
        phone.tap(Phone.FIRE);
        phone.waitUntil("the boss fight", () -> g.currentState == 6 && GameMain.currentScene instanceof FightScene, 20000);
    }

    /** Job 14: 孙梦 joined through the script's choice, fights beside the leader and gains experience. */
    @Test
    public void s2_memberJoinsAndFights() {
        // The choice made in s1 adds member 2. Index 0 stays out.
        assertArrayEquals(new int[] {0, 1, 1}, g.party.joined);
        assertEquals("墨离 still leads", 1, g.party.leaderIndex);
        PlayerStats sun = g.party.members[2].stats;
        int level = sun.getLevel(), exp = sun.getExp();
        fightThrough();
        money = g.gameData.money;
        // These are read right after the fight, before the victory script changes them. s3 expects
        // 500 more money and one more medicine.
        medicine = g.gameData.getBuildingById(1).owned;
        assertEquals("taken before the victory script", 2, ScriptScene.scriptIndex);
        waitMap(11);
        assertTrue("孙梦 gained experience", sun.getLevel() > level || sun.getExp() > exp);
        assertEquals("the victory script", 3, ScriptScene.scriptIndex);
        assertEquals(2, map().screenState);
    }

    /** Jobs 12 and 14: the last script pays, gives goods, completes the main mission, 孙梦 leaves; then the credits. */
    @Test
    public void s3_resultsCountAndMemberLeaves() {
        assertArrayEquals("孙梦 stays for her farewell", new int[] {0, 1, 1}, g.party.joined);
        talkThroughScript();
        phone.waitUntil("the credits", () -> g.currentState == 8 && GameMain.currentScene instanceof CreditsScreen, 20000);
        assertEquals(money + 500, g.gameData.money);
        assertEquals(medicine + 1, g.gameData.getBuildingById(1).owned);
        assertFalse("main mission 1 done", g.missionManager.containsTask(1));
        assertEquals(0, leader().eventId);
        assertArrayEquals("孙梦 left", new int[] {0, 1, 0}, g.party.joined);
        assertEquals(1, g.party.leaderIndex);
    }

    /**
     * Job 12 on the tests' own script 9 (res/flash/9.txt, on stage 9 of a new game): rows of code 101
     * and 100 alone are 孙梦's and the leader's own sprites; step 1 is empty, and steps 2 and 3 still
     * run: an NPC walks up from the top half under a scrolled camera, then attacks towards tile x 15
     * with cameraX 80; row 0 is never added, and the script still ends, leaving the leader shown.
     */
    @Test
    public void s4_ownScriptEmptyStepShortRowsWalkUpAttackAndEnd() {
        // This leaves the credits reached in s3, so s4 begins at the title.
        phone.tap(Phone.SOFT_RIGHT); // leaves the credits
        phone.waitUntil("the title", () -> GameMain.currentScene instanceof TitleScreen, 90000);
        newGameFreeToWalk();
        final Npc hero = leader();
        // Setting the index to 8 makes script 9 the next one. Empty triggerLines leave no
        // condition to fail.
        ScriptScene.scriptIndex = 8;
        map().triggerChecker.triggerLines = new String[0]; // no conditions: script 9 starts
        phone.waitUntil("script 9", () -> ScriptScene.scriptIndex == 9 && map().screenState == 2, 10000);
        final Npc[] npcs = (Npc[]) field(map().scriptScene, "npcs");
        final Npc walker = npcs[2];
        // npcs[1] is member 2 itself, placed 16 px right of the leader.
        assertSame(g.party.members[2], npcs[1]);
        assertEquals(hero.getX() + 16, npcs[1].getX());
        assertSame(hero, npcs[3]);
        phone.waitUntil("step 3's attack", () -> (Integer) field(map().scriptScene, "mode") == 10, 20000);
        assertTrue("the camera followed the walk up", walker.getY() >= MapScreen.cameraY);
        phone.waitUntil("the script's end", () -> map().screenState == 0, 20000);
        // Tile x 15 at 16 px a tile gives 240. A margin of 8 px is allowed.
        assertTrue("the attack ends at map x 240: " + walker.getX(), Math.abs(walker.getX() - 240) < 8);
        assertTrue("the leader is shown", hero.isVisible());
    }

    /** Job 12: a script's text box (drawBlankBox) of many short lines lays them all out. */
    @Test
    public void s4_textBoxOfManyShortLines() {
        ScrollText box = new ScrollText();
        box.layout("a\r\nb\r\nc\r\nd\r\ne\r\nf\r\ng\r\nh", GameUtil.defaultFont, 5, 5, 230, 310);
        // Each of the 7 lines before "h" takes 3 chars (letter, \r, \n), so "h" starts at 7 × 3 =
        // 21.
        assertEquals("the last line", 21, ((short[]) field(box, "lineStarts"))[14]);
    }

    /** The text shown by the running script's dialog. */
    private static String dialogText() {
        MenuScreen dialog = (MenuScreen) field(map().scriptScene, "dialogPlayer");
        return dialog.menu.currentText;
    }
}
