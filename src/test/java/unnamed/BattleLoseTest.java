package unnamed;

import static org.junit.Assert.*;
import static unnamed.Play.*;

import java.util.List;

import org.junit.Test;

/**
 * Losing a fight: the revive offer goes by SMS. Unpaid, the send fails and the game goes back to
 * the title; paid (Phone.payForSms), the party rises with full HP and fights on.
 */
public class BattleLoseTest {
    /** From the map, walks into a fight and lets the 1-HP hero fall: the revive offer comes up. */
    private SmsOrderForm loseAFight() {
        phone.press(Phone.RIGHT);
        phone.waitUntil("a fight", () -> g.currentState == 6, 30000);
        phone.release(Phone.RIGHT);
        for (int i = 0; i < 20; i++) {
            phone.waitUntil("the hero's turn or the end", () -> (Integer) field("phase") == 1 || (Integer) field("phase") == 6 || (Integer) field("phase") == 7, 30000);
            int phase = (Integer) field("phase");
            if (phase == 7) break;
            if (phase == 6) assertEquals("战斗失败", ((String[]) field("messages"))[0]);
            phone.tap(phase == 1 ? new int[] {Phone.FIRE, Phone.FIRE} : new int[] {Phone.FIRE}); // attack, or close the message
        }
        assertEquals(0, g.party.members[1].stats.getHp());
        return (SmsOrderForm) field("itemMenu");
    }

    @Test
    public void losingOffersAPaidReviveElseTheTitle() throws Exception {
        BattleSave save = new BattleSave();
        save.hero().setHp(1);
        save.hero().setCompanionSecondary(0); // never dodges: the first blow fells the hero
        save.hero().setStat(3, 3, -1000); // strikes for at most 8, so no enemy falls before it acts
        save.hero().setCompanionPrimary(0);
        save.store();
        startMidlet();
        continueGame();

        SmsOrderForm offer = loseAFight();
        assertEquals(0, offer.index); // 原地复活
        phone.tap(Phone.SOFT_LEFT); // send: unpaid, it fails
        phone.waitUntil("the failed send", () -> (Integer) field(offer, "state") == 2, 30000);
        phone.tap(Phone.SOFT_RIGHT);
        phone.waitUntil("the title", () -> GameMain.currentScene instanceof TitleScreen, 30000);
        assertEquals(7, g.currentState);

        List<String> sent = Phone.payForSms();
        continueGame();
        final PlayerStats hero = g.party.members[1].stats;
        final SmsOrderForm paid = loseAFight();
        phone.tap(Phone.SOFT_LEFT);
        phone.waitUntil("the sent message", () -> (Integer) field(paid, "state") == 3, 30000);
        assertEquals(1, sent.size());
        phone.tap(Phone.SOFT_RIGHT);
        phone.waitUntil("the hero's turn", () -> (Integer) field("phase") == 1, 30000);
        assertEquals(6, g.currentState);
        assertEquals(hero.getMaxHp(), hero.getHp());
        assertEquals(hero.getMaxMp(), hero.getMp());
    }
}
