package unnamed;

import static org.junit.Assert.*;
import static unnamed.Play.*;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The boss of the story: entering 朱晶府 (stage 11) after script 1 plays script 2, whose
 * fight&amp;boss1 starts the fight of res/fightImg/boss1.txt. The boss (山贼头目, level 3, 170 HP,
 * attack 90) cannot be fled from; at half HP its script lifts it back to exactly half, talks, and
 * switches its actions to the next list, which opens with its skill 重击.
 */
public class BossFightTest {
    @Test
    public void storyBossRefusesFleeFollowsItsScriptAndFalls() throws Exception {
        BattleSave save = new BattleSave();
        save.hero().setStat(4, 0, 40); // defence 120, attack 81
        save.hero().setCompanionPrimary(0);
        save.hero().setMaxHp(1000); // outlives any run of the boss's blows and criticals
        save.continueToTheBoss();
        // Phase 1 is the heroes' command turn, so taps below reach the fight menu.
        phone.waitUntil("the boss fight", () -> GameMain.currentScene instanceof FightScene && phase() == 1, 30000);
        assertTrue(FightScene.isBoss);
        final Fighter boss = ((Fighter[]) field("enemies"))[0];
        final Fighter[] heroes = (Fighter[]) field("heroes");
        assertEquals("山贼头目", boss.name);
        assertEquals(3, boss.hero.getLevel());
        assertEquals(170, boss.hero.getHp());

        phone.tap(Phone.RIGHT, Phone.FIRE); // 逃跑
        // Against a boss the flight is refused with this single message and nothing else.
        assertEquals(Arrays.asList("不能逃跑"), Arrays.asList((String[]) field("messages")));
        phone.tap(Phone.FIRE, Phone.LEFT);
        // The refusal does not end the fight or pass the turn.
        assertEquals(1, phase());

        while (phase() != 12) { // attack until the boss's half-HP script starts its talk
            // Taps only on a hero's turn with no message up, so no tap skips the boss's talk.
            phone.waitUntil("a hero's turn or the talk", () -> phase() == 12 || phase() == 1 && !(Boolean) field("showMessage"), 30000);
            if (phase() == 1) phone.tap(Phone.FIRE, Phone.FIRE);
        }
        // Whatever the last blow dealt, the script sets HP to exactly half: 170 / 2 = 85.
        assertEquals(85, boss.hero.getHp());
        // The boss's actions now come from its next list.
        assertArrayEquals(new int[] {1, 0, 1}, ((BattleEngine) field("fightLogic")).actionSequence);
        // Bounded taps page through the talk without running on into the next turn.
        for (int i = 0; i < 10 && phase() == 12; i++) {
            phone.tap(Phone.FIRE);
        }

        // Drinking rather than attacking: at 85 HP left and attack 81, attacks could fell the boss
        // before it ever uses its skill.
        while (!(Boolean) field("hasAction")) { // heroes drink 金疮药 until the boss acts
            phone.waitUntil("a hero's turn or the boss", () -> (Boolean) field("hasAction") || phase() == 1 && !(Boolean) field("showMessage"), 30000);
            if (phase() == 1) phone.tap(Phone.DOWN, Phone.FIRE, Phone.FIRE, Phone.FIRE);
        }
        int[] action = (int[]) field("actionInfo");
        assertEquals(2, action[0]); // 重击
        final Fighter target = heroes[action[1]];
        // Read before the hit lands, so the check below sees this hit alone.
        int hp = target.hero.getHp();
        phone.waitUntil("the skill's hit", () -> !(Boolean) field("hasAction"), 30000);
        assertEquals(hp - 90, target.hero.getHp()); // an enemy's skill strikes with its attack

        while (phase() != 6) {
            phone.waitUntil("a hero's turn or the end", () -> phase() == 6 || phase() == 1 && !(Boolean) field("showMessage"), 30000);
            if (phase() == 1) phone.tap(Phone.FIRE, Phone.FIRE);
        }
        phone.waitUntil("the rewards", () -> ((String[]) field("messages")).length > 1, 30000);
        List<String> lines = Arrays.asList((String[]) field("messages"));
        assertEquals("奖励金钱30", lines.get(1));
        for (int i = 0; i < lines.size() && g.currentState == 6; i++) {
            phone.tap(Phone.FIRE);
        }
        // After the fight the map reloads to the stage the fight began on, and the boss flag is
        // cleared.
        phone.waitUntil("stage 11 again", () -> g.currentState == 4 && !(GameMain.currentScene instanceof LoadingScene), 30000);
        assertEquals(11, MapScreen.stageId);
        assertFalse(FightScene.isBoss);
    }
}
