/*
 * Tests BattleEngine's rules directly, with no running FightScene. hero() and enemy() build
 * fighters by hand, and dice() replaces GameUtil's static random with one that always returns the
 * same number. attack() and skill() repeat the per-update engine calls until a result comes back.
 * A result is int[][] rows: row 0 is the main effect on the target and row 1, when present, a side
 * effect such as lifesteal, reflect or MP drain, with the amount in column 0. goods is shared by
 * all tests, while each test gets its own engine.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The battle rules of BattleEngine on fighters built as FightScene builds them, with the dice
 * fixed: a roll of 99 makes randomRange(1,100) give 100 (only a 100% chance passes) and
 * randomRange(0,7) give 3; a roll of 0 makes every chance pass and every bonus roll 0.
 */
public class BattleRulesTest {
    /**
     * Built once for the class, so owned counts and money changed by one test carry into the next;
     * tests that depend on them set them first or read them before acting.
     */
    private static GoodsManager goods;
    /**
     * JUnit 4 makes a new instance for each test method, so turnCount and actionSequence set in
     * one test never reach another.
     */
    private final BattleEngine engine = new BattleEngine();

    @BeforeClass
    public static void boot() {
        Phone.boot();
        goods = new GoodsManager();
    }

    @After
    public void notBoss() {
        // isBoss is static, and bossFollowsItsActionScript sets it; left true, it would change
        // what chooseAction picks in any later test.
        FightScene.isBoss = false;
    }

    /**
     * The field is static, so the fixed dice outlive the test that sets them; each test whose
     * numbers depend on a roll calls dice itself.
     */
    private static void dice(final int roll) throws Exception {
        Field f = GameUtil.class.getDeclaredField("random");
        f.setAccessible(true);
        f.set(null, new Random() {
            public int nextInt() {
                return roll;
            }
        });
    }

    /** Hero 100 at level 1: HP 198, MP 88, attack 59, defence 54, crit 14%, dodge 12%. */
    private static Fighter hero() {
        PlayerStats s = new PlayerStats();
        PlayerStats.initStats(100, s);
        Fighter f = new Fighter("/res/fightImg/sprite/100.b", Image.createImage(32, 32), 0);
        f.hero = s;
        f.enter(1, "墨离", true, 210, 170);
        f.attackPath = 1;
        f.strikeFrames = FightScene.heroStrikeFrames[0];
        return f;
    }

    /** An enemy as createEnemies makes it: no defence, the given HP and attack, 5% crit and dodge. */
    private static Fighter enemy(int id, int hp, int attack) {
        Fighter f = new Fighter("/res/fightImg/sprite/" + id + ".b", Image.createImage(32, 32), id);
        f.hero = new PlayerStats();
        PlayerStats.initStats(id, f.hero);
        f.enter(1, "敌", false, 20, 170);
        f.attackPath = 1;
        f.strikeFrames = FightScene.enemyStrikeFrames[id];
        // The tests rely on HP starting at this maximum: the wolf of 95 has 33 left after a
        // 62-point blow.
        f.hero.setMaxHp(hp);
        f.hero.setAttack(attack);
        f.hero.setCompanionPrimary(5);
        f.hero.setCompanionSecondary(5);
        return f;
    }

    /** Runs a plain attack update by update, as FightScene.update does, until it resolves. */
    private int[][] attack(Fighter from, Fighter to) {
        // A null from engine.attack means the blow has not landed yet; the cap of 100 passes turns
        // an attack that never resolves into a failure instead of a hang.
        for (int i = 0; i < 100; i++) {
            engine.updateStates(new Fighter[] {from, to});
            int[][] rows = engine.attack(from, to);
            if (rows != null) return rows;
        }
        throw new AssertionError("the attack never resolved");
    }

    private int[][] skill(Fighter from, Fighter to, int skillId, Animation anim) {
        for (int i = 0; i < 100; i++) {
            // A skill on oneself passes the fighter only once, so updateStates never sees the same
            // fighter twice in one update; the animation is stepped each pass because the skill's
            // hit follows it.
            engine.updateStates(from == to ? new Fighter[] {from} : new Fighter[] {from, to});
            BattleEngine.stepAnim(anim);
            int[][] rows = engine.skillAttack(from, to, goods.soldiers[skillId], anim);
            if (rows != null) return rows;
        }
        throw new AssertionError("the skill never resolved");
    }

    @Test
    public void attackDamageCriticalAndDodge() throws Exception {
        dice(99);
        Fighter moli = hero(), wolf = enemy(2, 95, 36);
        assertEquals(59 + 3, attack(moli, wolf)[0][0]); // attack - defence/2 + roll
        assertEquals(95 - 62, wolf.hero.getHp());
        Fighter bandit = enemy(1, 110, 70);
        // 70 - 54 / 2 + 3 = 46 against moli's defence 54, leaving 198 - 46 = 152.
        assertEquals(70 - 54 / 2 + 3, attack(bandit, moli)[0][0]);
        assertEquals(198 - 46, moli.hero.getHp());

        moli.hero.setCompanionPrimary(100); // certain critical: 2 * attack - defence
        int[][] rows = attack(moli, wolf);
        assertEquals(2 * 59 + 3, rows[0][0]);
        assertEquals(7, rows[0][3]);
        // The critical of 2 * 59 - 0 + 3 = 121 is more than the 33 HP left, and HP stops at 0
        // rather than going negative.
        assertEquals(0, wolf.hero.getHp());
        assertEquals(4, wolf.state); // dead

        moli.hero.setCompanionPrimary(0);
        bandit.hero.setCompanionSecondary(100); // certain dodge
        assertEquals(0, attack(moli, bandit)[0][0]);
        assertEquals(110, bandit.hero.getHp());
        moli.hero.hitRate = 50; // hit halves the dodge chance
        // The dodge chance falls from 100% to 50%, and a roll of 100 passes only a 100% chance, so
        // the full 62 lands.
        assertEquals(62, attack(moli, bandit)[0][0]);
        assertEquals(110 - 62, bandit.hero.getHp());
    }

    @Test
    public void equipmentEffectsOfAnAttack() throws Exception {
        dice(99);
        Fighter moli = hero(), bandit = enemy(1, 300, 70);
        moli.hero.setHp(100);
        moli.hero.lifeSteal = 50; // lifesteal: half the damage, and a second roll on the damage
        int[][] rows = attack(moli, bandit);
        // The lifesteal's second roll adds another 3 to the usual 62, so the bandit loses 65.
        assertEquals(62 + 3, rows[0][0]);
        // The heal is half of 62, taken before the extra roll: 31, taking moli from 100 to 131.
        assertEquals(31, rows[1][0]);
        assertEquals(10, rows[1][3]);
        assertEquals(131, moli.hero.getHp());
        assertEquals(300 - 65, bandit.hero.getHp());

        moli.hero.lifeSteal = 0;
        moli.hero.reflect = 50; // reflect: the attacker takes half its own attack
        rows = attack(bandit, moli);
        // Half of the bandit's own attack of 70 is 35, with no roll added, so the bandit falls
        // from 235 to 200.
        assertEquals(35, rows[1][0]);
        assertEquals(8, rows[1][3]);
        assertEquals(300 - 65 - 35, bandit.hero.getHp());

        moli.hero.mpDrain = 10; // MP drain: 10% of max MP, once per round
        moli.hero.addMp(-50);
        engine.turnCount = 1;
        rows = attack(moli, bandit);
        // 10% of max MP 88 is 8 in integer division, so MP goes from 38 to 46.
        assertEquals(8, rows[1][0]);
        assertEquals(88 - 50 + 8, moli.hero.getMp());
        // A second attack while turnCount is still 1 drains nothing, so there is no row 1.
        assertNull(attack(moli, bandit)[1]);

        moli.hero.stunRate = 100; // stun: four rounds without a turn
        rows = attack(moli, bandit);
        assertEquals(9, rows[0][3]);
        assertEquals(2, bandit.condition);
        assertEquals(6, bandit.state);
        // condition is still 2 before each of the four updateBuffs calls and is 0, with state back
        // to 0, only after the fourth.
        for (int i = 0; i < 4; i++) {
            assertEquals(2, bandit.condition);
            engine.updateBuffs(new Fighter[] {bandit});
        }
        assertEquals(0, bandit.condition);
        assertEquals(0, bandit.state);

        moli.setCondition(-1, 3); // the invincibility medicine: no damage taken
        int hp = moli.hero.getHp();
        assertEquals(0, attack(bandit, moli)[0][0]);
        assertEquals(hp, moli.hero.getHp());
    }

    @Test
    public void skillsCostMpAndTakeEffect() throws Exception {
        dice(99);
        Animation anim = new Animation();
        Fighter moli = hero(), bandit = enemy(1, 300, 70);
        assertEquals(-4, BattleEngine.canUseSkill(moli, goods.soldiers[2])); // not learnt
        // Setting cooldowns[i] to 1 is what makes skill i usable at level 1 in these checks;
        // before it, 重击 answered -4.
        moli.hero.cooldowns[2] = 1;
        moli.hero.cooldowns[0] = 1;
        moli.hero.cooldowns[1] = 1;
        moli.hero.cooldowns[3] = 1;
        assertEquals(2, BattleEngine.canUseSkill(moli, goods.soldiers[2])); // pick an enemy
        assertEquals(3, BattleEngine.canUseSkill(moli, goods.soldiers[0])); // pick a hero
        assertEquals(4, BattleEngine.canUseSkill(moli, goods.soldiers[3])); // the whole side

        int[][] rows = skill(moli, bandit, 2, anim); // 重击 lv1: 50 + attack, 30 MP
        assertEquals(50 + 59, rows[0][0]);
        assertEquals(300 - 109, bandit.hero.getHp());
        // 300 - 109 leaves the bandit 191 HP, and 88 - 30 leaves moli 58 MP.
        assertEquals(88 - 30, moli.hero.getMp());
        assertTrue(moli.loaded);

        moli.hero.setHp(100);
        rows = skill(moli, moli, 0, anim); // 疗伤 lv1: 20 + 1..7 HP, 50 MP
        // With the fixed dice the bonus comes to 2, so HP goes from 100 to 122; 58 - 50 leaves 8
        // MP, less than the skill's 50, hence -3 below.
        assertEquals(22, rows[0][0]);
        assertEquals(122, moli.hero.getHp());
        assertEquals(8, moli.hero.getMp());
        assertEquals(-3, BattleEngine.canUseSkill(moli, goods.soldiers[0])); // MP too low

        moli.hero.addMp(100);
        skill(moli, moli, 1, anim); // 铁壁 lv1: +26% defence for 3 rounds
        // 54 * 26 / 100 = 14 in integer division, so defence reads 68 through three updateBuffs
        // calls and is back to 54 after the fourth.
        assertEquals(54 * 26 / 100, moli.hero.guardBonus);
        for (int i = 0; i < 3; i++) {
            engine.updateBuffs(new Fighter[] {moli});
            assertEquals(54 + 14, moli.hero.getDefense());
        }
        engine.updateBuffs(new Fighter[] {moli});
        assertEquals(54, moli.hero.getDefense());
    }

    @Test
    public void groupSkillHitsEveryLivingEnemyForOneCost() throws Exception {
        dice(99);
        Animation anim = new Animation();
        Fighter moli = hero();
        moli.hero.cooldowns[3] = 1;
        Fighter[] enemies = {enemy(0, 200, 36), enemy(2, 200, 36), enemy(9, 200, 36)};
        // Worked out once, before the casts: the level-1 skill damage plus attack 59, the same for
        // each target because these enemies have no defence.
        int damage = goods.soldiers[3].calcDamage(1, moli.hero) + 59; // 横扫 lv1
        for (int cast = 1; cast <= 2; cast++) { // the second cast with the first enemy dead
            int[][] rows = null;
            for (int i = 0; i < 100 && rows == null; i++) {
                engine.updateStates(enemies);
                BattleEngine.stepAnim(anim);
                rows = engine.groupSkillAttack(moli, enemies, goods.soldiers[3], anim);
            }
            // Rows follow enemy positions, so on the second cast row 0 is skipped rather than
            // shifted, and each living enemy has lost cast * damage.
            for (int i = cast - 1; i < 3; i++) {
                assertEquals(damage, rows[i][0]);
                assertEquals(200 - cast * damage, enemies[i].hero.getHp());
            }
            assertEquals(88 - cast * goods.soldiers[3].mpCost(1), moli.hero.getMp());
            // Sets the first enemy's HP to 0 so that the second cast has to pass over it.
            enemies[0].hero.setHp(0);
        }
    }

    @Test
    public void medicineInBattle() throws Exception {
        Fighter moli = hero();
        Fighter[] side = {moli};
        StackedItem salve = goods.getBuildingById(1), calm = goods.getBuildingById(4), reset = goods.getBuildingById(8);
        salve.owned = 2;
        calm.owned = 1;
        reset.owned = 1;
        moli.hero.setHp(100);
        // 30% of max HP 198 is 59, taking HP from 100 to 159 and using one of the two salves.
        assertEquals(198 * 30 / 100, engine.useItem(side, 0, salve)[0][0]);
        assertEquals(159, moli.hero.getHp());
        assertEquals(1, salve.owned);
        moli.hero.addMp(-80);
        engine.useItem(side, 0, calm);
        // The MP medicine gives 88 * 30 / 100 = 26 on top of the 8 left.
        assertEquals(8 + 88 * 30 / 100, moli.hero.getMp());
        assertEquals(0, calm.owned);
        assertNull(engine.useItem(side, 0, calm)); // none left
        assertNull(engine.useItem(side, 0, reset)); // not for battle: refused and kept
        assertEquals(1, reset.owned);
    }

    @Test
    public void winningPaysEveryEnemyAndSharesExperience() throws Exception {
        dice(0); // every drop chance passes
        GameMain.stage = 1;
        Fighter moli = hero(), meng = hero();
        PlayerStats.initStats(101, meng.hero);
        Fighter[] enemies = {enemy(0, 95, 36), enemy(1, 170, 90), enemy(9, 95, 36)};
        enemies[1].hero.setLevel(3);
        int[] kinds = {0, 1, 0};
        int[] exp = {50, 225, 50};
        for (int i = 0; i < 3; i++) {
            enemies[i].kind = kinds[i];
            enemies[i].hero.setExp(exp[i]);
            enemies[i].hero.setHp(0);
        }
        TaskManager tasks = new TaskManager(null);
        tasks.setEntries(new int[][] {{31, 1}}); // 猎杀野猪 open
        // Read before battleRewards, since goods is shared and earlier tests may have changed
        // them.
        int score = goods.money, tusks = goods.getMissionGoodById(1).owned;
        Vector lines = engine.battleRewards(new Fighter[] {moli, meng}, enemies, goods, tasks);
        assertEquals("战斗胜利", lines.elementAt(0));
        // 55, 30 and 55 for the three enemies in order, 140 in all.
        assertEquals("奖励金钱" + (55 + 30 + 55), lines.elementAt(1));
        assertEquals(score + 140, goods.money);
        // The 325 experience (50 + 225 + 50) is split over the two heroes: 162 each, with the odd
        // point dropped.
        assertEquals("墨离奖励经验" + 325 / 2, lines.elementAt(2));
        assertEquals("墨离升级到2级", lines.elementAt(3));
        assertEquals(2, moli.hero.getLevel());
        // Level 2 takes 80, so 162 - 80 = 82 remains.
        assertEquals(162 - 80, moli.hero.getExp());
        assertTrue(lines.contains("获得物品 野猪獠牙 X1"));
        assertEquals(tusks + 1, goods.getMissionGoodById(1).owned);

        enemies[1].hero.setLevel(10); // more than 5 levels above the weakest hero: 75%
        lines = engine.battleRewards(new Fighter[] {hero()}, enemies, goods, tasks);
        // There is only one hero now, so nothing is split: 325 * 75 / 100 = 243.
        assertEquals("墨离奖励经验" + 325 * 75 / 100, lines.elementAt(2));
    }

    @Test
    public void bossFollowsItsActionScript() throws Exception {
        dice(0);
        Fighter[] heroes = {hero()};
        Fighter boss = enemy(1, 170, 90);
        boss.hero.cooldowns[2] = 1; // 重击
        boss.hero.cooldowns[3] = 1; // 横扫
        boss.hero.cooldowns[0] = 1; // 疗伤
        Fighter[] enemies = {boss};
        assertEquals(-1, engine.chooseAction(heroes, enemies, 0, goods)[0]); // not a boss: attacks
        FightScene.isBoss = true;
        engine.actionSequence = new int[] {0, 1, 2, 3};
        // Each row is what chooseAction returns for that turn: column 0 is -1 for a plain attack
        // or else the skill id, and column 1 is the target, which is 100 for 横扫 and -1 for 疗伤.
        int[][] expected = {{-1, 0, 0}, {2, 0, 0}, {3, 100, 0}, {0, -1, 0}, {2, 0, 0}};
        for (int turn = 0; turn < expected.length; turn++) {
            engine.turnCount = turn;
            assertArrayEquals("turn " + turn, expected[turn], engine.chooseAction(heroes, enemies, 0, goods));
        }
        assertEquals(1, engine.turnCount); // past the end the script wraps to its second entry
    }
}
