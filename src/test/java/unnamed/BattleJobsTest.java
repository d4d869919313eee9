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
 * (100 of 1000 HP, so no run of blows fells him), defence 120, attack 81, no critical hits and no
 * dodging, sure to hit (no enemy dodges him), 重击 learnt, 10 金疮药. The tests run in name order
 * through one fight and then a second one. The exact rules of damage, skills and rewards are
 * BattleRulesTest's.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleJobsTest {
    private static PlayerStats hero;
    private static int score, level, exp, x, y;

    @BeforeClass
    public static void start() throws Exception {
        BattleSave save = new BattleSave();
        // Setting cooldowns[2] to 1 marks skill 2, 重击, as learnt at level 1.
        save.hero().cooldowns[2] = 1;
        save.hero().setStat(4, 0, 40);
        // A crit chance of 0. BattleRulesTest shows 100 makes every attack critical.
        save.hero().setCompanionPrimary(0);
        // A dodge chance of 0. BattleRulesTest shows 100 makes every blow miss.
        save.hero().setCompanionSecondary(0);
        save.hero().setMaxHp(1000);
        // At 100 of 1000 HP the medicine's heal of 30% of max HP shows clearly: 100 + 300.
        save.hero().setHp(100);
        // The slot is written before the MIDlet starts, so continueGame loads these stats.
        save.store();
        startMidlet();
        continueGame();
        hero = g.party.members[1].stats;
        hero.hitRate = 100; // BattleEngine scales a dodge chance by 100 - hitRate: no enemy dodges
    }

    static Fighter[] enemies() {
        return (Fighter[]) field("enemies");
    }

    /** Walks on the world map into a random fight, noting the money, experience and place before it. */
    static void intoAFight() {
        score = g.gameData.money;
        level = hero.getLevel();
        exp = hero.getExp();
        // The place is taken once the fight has begun. Test f checks that the hero comes back to
        // it.
        walkIntoAFight();
        x = leader().getX();
        y = leader().getY();
    }

    /** The hit of one attack: attack - defence/2 + 0..7, or a critical 2 * attack - defence + 0..7. */
    static boolean isHit(int damage, int attack, int defence) {
        // Damage never goes below 1. For example, an enemy with attack 36 against defence 120 hits
        // for 1..8 either way.
        int normal = Math.max(1, attack - defence / 2), critical = Math.max(1, 2 * attack - defence);
        return damage >= normal && damage <= normal + 7 || damage >= critical && damage <= critical + 7;
    }

    @Test
    public void a_randomEncounterOnTheWorldMapStartsAFight() {
        intoAFight();
        assertEquals(6, g.currentState);
        Fighter[] foes = enemies();
        assertTrue(foes.length >= 1 && foes.length <= 3);
        for (int i = 0; i < foes.length; i++) {
            assertTrue(Arrays.asList(0, 1, 2, 9).contains(foes[i].monsterId)); // stage 1's layout
            assertEquals(1, foes[i].hero.getLevel());
            assertEquals(foes[i].hero.getMaxHp(), foes[i].hero.getHp());
        }
        // The fighter wraps the same PlayerStats object, so damage and healing in the fight show
        // on hero.
        assertSame(hero, ((Fighter[]) field("heroes"))[0].hero);
    }

    @Test
    public void b_medicineHealsTheHeroAndUsesTheTurn() {
        heroTurn();
        int count = g.gameData.getBuildingById(1).owned;
        phone.tap(Phone.DOWN, Phone.FIRE); // the goods row
        assertEquals(9, phase());
        phone.tap(Phone.FIRE, Phone.FIRE); // 金疮药, on the hero
        assertEquals(100 + 1000 * 30 / 100, hero.getHp());
        // Building 1 holds the count of 金疮药; one is used.
        assertEquals(count - 1, g.gameData.getBuildingById(1).owned);
        // Phase 4 means the item used up the hero's turn.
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
            if (phase() == 1) {
                phone.ticks(2); // a passing phase 1 (nextPlayerTurn) is not the hero's turn
                if (phase() == 1) break;
                continue;
            }
            last = field("actionInfo");
            int[] action = (int[]) last;
            int hp = hero.getHp();
            phone.waitUntil("the hit", () -> !(Boolean) field("hasAction"), 30000);
            assertEquals(-1, action[0]); // monsters of random fights only attack
            // The 120 is the hero's defence from the save.
            assertTrue(isHit(hp - hero.getHp(), foes[action[2]].hero.getAttack(), 120));
            acted++;
        }
        // Every living enemy acts exactly once before the hero's next turn.
        assertEquals(living, acted);
    }

    @Test
    public void d_attackHurtsTheEnemy() {
        heroTurn();
        // findAliveIndex(-1, ...) gives the first living enemy.
        Fighter foe = enemies()[BattleEngine.findAliveIndex(-1, enemies())];
        int hp = foe.hero.getHp();
        phone.tap(Phone.FIRE); // attack
        assertEquals(2, phase());
        phone.tap(Phone.FIRE); // the first enemy
        phone.waitUntil("the hit", () -> field("hitEffects") != null, 30000);
        assertTrue("the blow hurts", foe.hero.getHp() < hp);
        assertTrue(foe.hero.getHp() > 0);
    }

    @Test
    public void e_skillPlaysItsAnimationCostsMpAndStrikes() {
        heroTurn();
        Fighter foe = enemies()[BattleEngine.findAliveIndex(-1, enemies())];
        int hp = foe.hero.getHp(), mp = hero.getMp();
        phone.tap(Phone.LEFT, Phone.FIRE); // the skills row
        assertEquals(8, phase());
        phone.tap(Phone.FIRE); // 重击
        assertEquals(2, phase());
        phone.tap(Phone.FIRE);
        final Animation effect = (Animation) field("effects");
        // The hit lands only after the skill animation reaches its last frame.
        phone.waitUntil("the skill's last step", () -> effect.currentFrame() == effect.totalFrames() - 1, 30000);
        phone.waitUntil("the hit", () -> field("hitEffects") != null, 30000);
        // 重击 at level 1 costs 30 MP.
        assertEquals(mp - 30, hero.getMp());
        assertTrue("the skill hurts", foe.hero.getHp() < hp);
    }

    @Test
    public void f_winningPaysGoldAndExperienceThenBackToTheMap() {
        // The hero attacks the first target on each turn until phase 6, when the fight is over.
        while (phase() != 6) {
            phone.waitUntil("the hero's turn or the end", () -> phase() == 6 || phase() == 1 && !(Boolean) field("showMessage"), 30000);
            if (phase() == 1) phone.tap(Phone.FIRE, Phone.FIRE);
        }
        // The reward lines arrive after the victory line.
        phone.waitUntil("the rewards", () -> ((String[]) field("messages")).length > 1, 30000);
        List<String> lines = Arrays.asList((String[]) field("messages"));
        assertEquals("战斗胜利", lines.get(0));
        assertTrue(g.gameData.money > score);
        assertEquals("奖励金钱" + (g.gameData.money - score), lines.get(1));
        assertTrue(lines.get(2).startsWith("墨离奖励经验"));
        assertTrue("experience gained", hero.getLevel() > level || hero.getExp() > exp);

        // FIRE moves through the messages. The loop is bounded by their number and stops once the
        // state leaves 6.
        for (int i = 0; i < lines.size() && g.currentState == 6; i++) {
            phone.tap(Phone.FIRE);
        }
        phone.waitUntil("the map", () -> GameMain.currentScene instanceof MapScreen, 30000);
        assertEquals(1, MapScreen.stageId);
        // The hero stands where the fight began.
        assertEquals(x, g.party.members[1].getX());
        assertEquals(y, g.party.members[1].getY());
    }

    @Test
    public void g_fleeingEndsTheFightWithNoRewards() {
        intoAFight();
        // At most 20 tries. Each failed flight gives the enemies a turn.
        for (int i = 0; i < 20 && g.currentState == 6; i++) {
            heroTurn();
            phone.tap(Phone.RIGHT, Phone.FIRE); // 逃跑: half the time it fails and the enemies act
            if (GameMain.currentScene instanceof FightScene && (Boolean) field("showMessage")) {
                assertEquals("逃跑失败", ((String[]) field("messages"))[0]);
                phone.tap(Phone.FIRE);
                // After a failed flight the enemies act, so it is not straight back to the hero's
                // turn.
                assertNotEquals(1, phase());
            }
        }
        phone.waitUntil("the map", () -> GameMain.currentScene instanceof MapScreen, 30000);
        // Fleeing leaves money and experience as they were before the fight.
        assertEquals(score, g.gameData.money);
        assertEquals(exp, hero.getExp());
        assertEquals(1, MapScreen.stageId);
    }
}
