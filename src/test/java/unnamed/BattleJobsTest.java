package unnamed;

import static org.junit.Assert.*;
import static unnamed.Play.*;

import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Random fights on the world map, played with the keys from a saved slot: hero 100 alone, hurt
 * (100 of 198 HP), defence 120, attack 81, no critical hits, 重击 learnt, 10 金疮药, mission 31 open.
 * The tests run in name order through one fight and then a second one.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleJobsTest {
    private static PlayerStats hero;
    private static int score, x, y;

    @BeforeClass
    public static void start() throws Exception {
        BattleSave save = new BattleSave();
        save.hero().cooldowns[2] = 1;
        save.hero().setStat(4, 0, 40);
        save.hero().setCompanionPrimary(0);
        save.hero().setHp(100);
        save.missions = new int[][] {{31, 1}};
        save.store();
        startMidlet();
        continueGame();
        hero = g.party.members[1].stats;
    }

    static Fighter[] enemies() {
        return (Fighter[]) field("enemies");
    }

    /** Walks to and fro on the world map until a random encounter starts a fight. */
    static void walkIntoAFight() {
        score = g.gameData.score;
        final Npc leader = g.party.members[1];
        for (int i = 0; i < 10 && g.currentState != 6; i++) {
            final boolean right = i % 2 == 0;
            phone.press(right ? Phone.RIGHT : Phone.LEFT);
            phone.waitUntil("a fight or the turn", () -> g.currentState == 6 || (right ? leader.getX() > 560 : leader.getX() < 320), 30000);
            phone.release(right ? Phone.RIGHT : Phone.LEFT);
        }
        phone.waitUntil("the fight", () -> GameMain.currentScene instanceof FightScene, 30000);
        x = leader.getX();
        y = leader.getY();
        heroTurn();
    }

    /** The hit of one attack: 0 (dodged), or attack - defence/2 + 0..7, or a critical 2 * attack - defence + 0..7. */
    static boolean isHit(int damage, int attack, int defence) {
        int normal = Math.max(1, attack - defence / 2), critical = Math.max(1, 2 * attack - defence);
        return damage == 0 || damage >= normal && damage <= normal + 7 || damage >= critical && damage <= critical + 7;
    }

    @Test
    public void a_randomEncounterOnTheWorldMapStartsAFight() {
        walkIntoAFight();
        assertEquals(6, g.currentState);
        Fighter[] foes = enemies();
        assertTrue(foes.length >= 1 && foes.length <= 3);
        for (int i = 0; i < foes.length; i++) {
            assertTrue(Arrays.asList(0, 1, 2, 9).contains(foes[i].mode)); // stage 1's layout
            assertEquals(1, foes[i].hero.getLevel());
            assertEquals(foes[i].hero.getMaxHp(), foes[i].hero.getHp());
        }
        assertSame(hero, ((Fighter[]) field("heroes"))[0].hero);
    }

    @Test
    public void b_medicineHealsTheHeroAndUsesTheTurn() {
        heroTurn();
        int count = g.gameData.getBuildingById(1).price;
        phone.tap(Phone.DOWN, Phone.FIRE); // 药品
        assertEquals(9, phase());
        phone.tap(Phone.FIRE, Phone.FIRE); // 金疮药, on the hero
        assertEquals(100 + 198 * 30 / 100, hero.getHp());
        assertEquals(count - 1, g.gameData.getBuildingById(1).price);
        assertEquals(4, phase());
    }

    @Test
    public void c_enemiesAttackInTurnThenTheHeroAgain() {
        int living = 0;
        Fighter[] foes = enemies();
        for (int i = 0; i < foes.length; i++) {
            if (foes[i].hero.getHp() > 0) living++;
        }
        int acted = 0;
        Object last = null;
        while (true) {
            final Object before = last;
            phone.waitUntil("an enemy's action or the hero's turn",
                    () -> phase() == 1 || (Boolean) field("hasAction") && field("actionInfo") != before, 30000);
            if (phase() == 1) break;
            last = field("actionInfo");
            int[] action = (int[]) last;
            int hp = hero.getHp();
            phone.waitUntil("the hit", () -> !(Boolean) field("hasAction"), 30000);
            assertEquals(-1, action[0]); // monsters of random fights only attack
            assertTrue(isHit(hp - hero.getHp(), foes[action[2]].hero.getAttack(), 120));
            acted++;
        }
        assertEquals(living, acted);
    }

    @Test
    public void d_attackDealsDamageByTheRules() {
        heroTurn();
        Fighter foe = enemies()[BattleEngine.findAliveIndex(-1, enemies())];
        int hp = foe.hero.getHp();
        phone.tap(Phone.FIRE); // 攻击
        assertEquals(2, phase());
        phone.tap(Phone.FIRE); // the first enemy
        phone.waitUntil("the hit", () -> field("hitEffects") != null, 30000);
        int damage = hp - foe.hero.getHp();
        assertTrue("damage " + damage, damage == 0 || damage >= 81 && damage <= 88);
        assertTrue(foe.hero.getHp() > 0);
    }

    @Test
    public void e_skillPlaysItsAnimationCostsMpAndStrikes() {
        heroTurn();
        Fighter foe = enemies()[BattleEngine.findAliveIndex(-1, enemies())];
        int hp = foe.hero.getHp(), mp = hero.getMp();
        phone.tap(Phone.LEFT, Phone.FIRE); // 技能
        assertEquals(8, phase());
        phone.tap(Phone.FIRE); // 重击
        assertEquals(2, phase());
        phone.tap(Phone.FIRE);
        final Animation effect = (Animation) field("effects");
        phone.waitUntil("the skill's last step", () -> effect.currentFrame() == effect.totalFrames() - 1, 30000);
        phone.waitUntil("the hit", () -> field("hitEffects") != null, 30000);
        assertEquals(mp - 30, hero.getMp());
        int damage = hp - foe.hero.getHp();
        assertTrue("damage " + damage, damage == 0 || damage == Math.min(hp, 50 + 81));
    }

    @Test
    public void f_winningPaysGoldExperienceAndDropsThenBackToTheMap() {
        while (phase() != 6) {
            phone.waitUntil("the hero's turn or the end", () -> phase() == 6 || phase() == 1 && !(Boolean) field("showMessage"), 30000);
            if (phase() == 1) phone.tap(Phone.FIRE, Phone.FIRE);
        }
        Fighter[] foes = enemies();
        int gold = 0, xp = 0;
        for (int i = 0; i < foes.length; i++) {
            gold += foes[i].poisonTurns == 0 ? 55 : 10;
            xp += foes[i].poisonTurns == 0 ? 50 : 75;
        }
        phone.waitUntil("the rewards", () -> ((String[]) field("messages")).length > 1, 30000);
        List<String> lines = Arrays.asList((String[]) field("messages"));
        assertEquals("战斗胜利", lines.get(0));
        assertEquals("奖励金钱" + gold, lines.get(1));
        assertEquals(score + gold, g.gameData.score);
        assertEquals("墨离奖励经验" + xp, lines.get(2));
        PlayerStats expected = new PlayerStats();
        PlayerStats.initStats(100, expected);
        assertEquals(expected.gainExp(xp), lines.contains("墨离升级到" + expected.getLevel() + "级"));
        assertEquals(expected.getLevel(), hero.getLevel());
        assertEquals(expected.getExp(), hero.getExp());
        int hides = 0, tusks = 0;
        for (int i = 0; i < lines.size(); i++) {
            if (lines.get(i).equals("获得劣质兽皮 X1")) hides++;
            if (lines.get(i).equals("获得物品 野猪獠牙 X1")) tusks++;
        }
        assertEquals(hides, g.gameData.getMineById(3).price);
        assertEquals(tusks, g.gameData.getTraderById(1).price);

        for (int i = 0; i < lines.size() && g.currentState == 6; i++) {
            phone.tap(Phone.FIRE);
        }
        phone.waitUntil("the map", () -> GameMain.currentScene instanceof MapScreen, 30000);
        assertEquals(1, MapScreen.stageId);
        assertEquals(x, g.party.members[1].getX());
        assertEquals(y, g.party.members[1].getY());
    }

    @Test
    public void g_fleeingEndsTheFightWithNoRewards() {
        walkIntoAFight();
        int exp = hero.getExp();
        for (int i = 0; i < 20 && g.currentState == 6; i++) {
            heroTurn();
            phone.tap(Phone.RIGHT, Phone.FIRE); // 逃跑: half the time it fails and the enemies act
            if (GameMain.currentScene instanceof FightScene && (Boolean) field("showMessage")) {
                assertEquals("逃跑失败", ((String[]) field("messages"))[0]);
                phone.tap(Phone.FIRE);
                assertNotEquals(1, phase());
            }
        }
        phone.waitUntil("the map", () -> GameMain.currentScene instanceof MapScreen, 30000);
        assertEquals(score, g.gameData.score);
        assertEquals(exp, hero.getExp());
        assertEquals(1, MapScreen.stageId);
    }
}
