package unnamed;

import static org.junit.Assert.*;
import static unnamed.Play.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.function.BooleanSupplier;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.cldc.sms.Connection;

/**
 * Job 24: SMS offers through the billing stand-in: the map's shop (right soft key), and in a fight
 * 灭 (kill all) and the revive offer, which is job 32: the party falls, and unpaid the game goes back
 * to the title, paid it fights on; unpaid after the boss's fight (see BossFightTest), the next fight is
 * a random one. Unpaid first; the paid test turns the stand-in's own switch.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SmsJobsTest {
    private static FightScene fight() {
        return (FightScene) GameMain.currentScene;
    }

    private static boolean fighting() {
        return g.currentState == 6 && GameMain.currentScene instanceof FightScene;
    }

    /** From stage 9 to the world map, then to and fro until a random fight starts. */
    private static void toAFight() {
        // Stage 1 is the world map.
        if (MapScreen.stageId != 1) {
            // Down to y 556, then left to the stage's exit.
            walk(Phone.DOWN, () -> leader().getY() >= 556);
            walk(Phone.LEFT, () -> MapScreen.stageId == 1);
            waitMap(1);
        }
        walkIntoAFight();
    }

    /** The hero attacks and messages are closed until the condition holds (a won fight: another). */
    private static void play(String what, BooleanSupplier until) {
        // At most 400 steps; the assert below fails when the condition never held.
        for (int i = 0; i < 400 && !until.getAsBoolean(); i++) {
            // A won fight leaves the free map, so another fight is walked into.
            if (!fighting() && g.currentState == 4 && GameMain.currentScene instanceof MapScreen && map().screenState == 0) {
                toAFight();
            } else if (!fighting()) {
                phone.ticks(1);
            } else if ((Boolean) field(fight(), "showMessage") || phase() == 6) {
                phone.tap(Phone.FIRE);
            } else if (phase() == 1) {
                menuTo(0);
                phone.tap(Phone.FIRE, Phone.FIRE); // attack, the first enemy
            } else {
                phone.ticks(1);
            }
        }
        assertTrue(what, until.getAsBoolean());
    }

    /** Moves the command cross's cursor on its vertical line (-1 灭, 0 attack, 1 goods). */
    private static void menuTo(int row) {
        // At most three UPs; the assert below fails when the row was not reached.
        for (int i = 0; i < 3 && ((Number) field(fight(), "menuIndex")).intValue() != row; i++) {
            phone.tap(Phone.UP);
        }
        assertEquals(row, ((Number) field(fight(), "menuIndex")).intValue());
    }

    /** The order form's state: 0 prompt, 1 sending, 2 failed, 3 sent. */
    private static int form(Object owner) {
        // In a fight the form is the fight's itemMenu; on the map it is the menu's subScreen.
        return ((Number) field(field(owner, owner instanceof FightScene ? "itemMenu" : "subScreen"), "state")).intValue();
    }

    /** Sends the open order form (left soft key) and waits for the stand-in's answer. */
    private static void send(Object owner, int answer) {
        phone.tap(Phone.SOFT_LEFT);
        phone.waitUntil("the send's answer", () -> form(owner) == answer, 20000);
    }

    /** Right soft key on the map: the shop; row 5 金钱礼包 (50000), its order form. */
    private static void openMoneyOffer() {
        keys(16, Phone.SOFT_RIGHT);
        keys(19, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
    }

    @Test
    public void job24_unpaidReviveAfterTheBossLeavesTheNextFightARandomOne() throws Exception {
        BattleSave save = new BattleSave();
        save.hero().setHp(1);
        save.hero().setCompanionSecondary(0); // no dodging: the boss's first blow fells him
        save.hero().setCompanionPrimary(0); // no criticals: his first blow leaves the boss over half HP, short of its talk
        save.continueToTheBoss();
        play("the revive offer", () -> fighting() && phase() == 7);
        assertTrue(FightScene.isBoss);
        // Stored as the save that the title's Continue loads below.
        save = new BattleSave(); // on the world map, for the title's Continue
        save.hero().setHp(1);
        save.store();
        phone.tap(Phone.SOFT_RIGHT); // no revive: the title
        continueGame();
        play("a random fight's revive offer", () -> fighting() && phase() == 7);
        assertFalse(FightScene.isBoss);
        phone.tap(Phone.SOFT_RIGHT);
    }

    @Test
    public void job24a_unpaidOffersGrantNothing() {
        newGameFreeToWalk();
        int money = g.gameData.money;
        openMoneyOffer();
        send(menu(), 2);
        keys(16, Phone.SOFT_RIGHT); // 返回: the form closes
        assertEquals(money, g.gameData.money);
        // Still never written: job24b, which pays and saves, runs after this test.
        assertNull(RecordStorage.loadRecordByName("game2"));
        backToMap();

        hero(100).setHp(1); // worn out: the first blow fells him
        toAFight();
        menuTo(-1);
        phone.tap(Phone.FIRE); // 灭
        send(fight(), 2);
        phone.tap(Phone.SOFT_RIGHT);
        assertEquals("back to the fight", 1, phase());
        assertFalse(BattleEngine.allDead((Fighter[]) field(fight(), "enemies")));

        play("the revive offer", () -> fighting() && phase() == 7);
        send(fight(), 2);
        phone.tap(Phone.SOFT_RIGHT); // no revive: the title
        phone.waitUntil("the title", () -> g.currentState == 7 && GameMain.currentScene instanceof TitleScreen, 20000);
    }

    @Test
    public void job24b_paidOffersLandAndAreSaved() throws Exception {
        Connection.acceptForTest(true);
        try {
            paidOffers();
        } finally {
            Connection.acceptForTest(false);
        }
    }

    private static void paidOffers() throws Exception {
        newGameFreeToWalk();
        int money = g.gameData.money;
        openMoneyOffer();
        send(menu(), 3);
        assertEquals("granted on leaving the sent screen", money, g.gameData.money);
        keys(16, Phone.SOFT_RIGHT);
        assertEquals(money + 50000, g.gameData.money);
        // The record's fields are read in the order they were written; each skipped read below
        // must stay to keep the later ones in place.
        DataInputStream saved = new DataInputStream(new ByteArrayInputStream(RecordStorage.loadRecordByName("game2")));
        RecordStorage.closeStore();
        StreamUtil.readInts(saved); // counts of messages sent, per offer
        assertEquals("offer 5 bought once", 1, StreamUtil.readInts(saved)[5]);
        StreamUtil.readInts(saved); // slots open
        StreamUtil.readMatrix(saved); // points bought per hero
        // Two flags, skipped.
        saved.readBoolean();
        saved.readBoolean();
        for (int i = 0; i < 5; i++) {
            saved.readInt(); // money rate, exp rate, drop rate, total spent, 续命丹 bought
        }
        assertEquals("the money a new game starts with", 50000, saved.readInt());
        backToMap();

        toAFight();
        menuTo(-1);
        phone.tap(Phone.FIRE); // 灭
        send(fight(), 3);
        phone.tap(Phone.SOFT_RIGHT);
        // Either the fight already ended or every enemy is down.
        phone.waitUntil("the enemies fall", () -> !fighting() || BattleEngine.allDead((Fighter[]) field(fight(), "enemies")), 20000);
        play("the win, back on the map", () -> g.currentState == 4 && GameMain.currentScene instanceof MapScreen);
        waitMap(1);

        hero(100).setHp(1);
        toAFight();
        play("the revive offer", () -> fighting() && phase() == 7);
        send(fight(), 3);
        phone.tap(Phone.SOFT_RIGHT); // revived: the fight goes on
        // Revived, the fight is back at a hero's command.
        assertEquals(1, phase());
        assertTrue(hero(100).getHp() > 0);
    }
}
