package unnamed;

import static org.junit.Assert.*;
import static unnamed.Play.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.cldc.sms.Connection;

/**
 * Jobs 15 and 9 on the world map (stage 1) in one new game: the horse, locked until the paid SMS offer
 * 10 (避怪、骑马) is bought, then ridden onto the gated world-map portals.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorldJobsTest {
    @BeforeClass
    public static void start() {
        newGame();
        talkThroughScript();
        // This route reaches stage 9's bottom-left exit onto the world map.
        hold(Phone.DOWN, () -> leader().getY() >= 556, 200);
        hold(Phone.LEFT, () -> MapScreen.stageId != 9, 200); // stage 9's bottom-left exit
        waitMap(1);
    }

    /** Job 15: '*' does not mount before the offer; paid, the offer unlocks riding, the horse rides 8 px a tick, '*' dismounts. */
    @Test
    public void w1_paidOfferUnlocksTheHorse() {
        assertEquals(1, g.party.leaderIndex);
        phone.tap(Phone.STAR);
        assertNull("still on foot", horse());
        assertTrue(leader().isVisible());

        // The flag is static in the stub. The finally block turns it off again so later sends
        // fail.
        Connection.acceptForTest(true);
        try {
            SmsOrderForm form = sendOffer10();
            // State 3 is the sent screen.
            assertEquals("sent", 3, field(form, "state"));
        } finally {
            Connection.acceptForTest(false);
        }
        phone.tap(Phone.SOFT_RIGHT); // leaving the sent screen grants the offer
        assertTrue(GameMain.isSkillUnlocked);
        phone.tap(Phone.SOFT_RIGHT);
        assertEquals(0, map().screenState);

        phone.tap(Phone.STAR);
        assertNotNull("mounted", horse());
        assertFalse(leader().isVisible());
        int x0 = hx();
        hold(Phone.RIGHT, () -> hx() >= x0 + 80, 40);
        // The horse moves 8 px a tick, so every distance it rides is a multiple of 8.
        assertEquals(0, (hx() - x0) % 8);
        assertEquals("no encounter while riding", 4, g.currentState);
        int x = hx(), y = hy();
        phone.tap(Phone.STAR);
        assertNull("dismounted", horse());
        assertTrue(leader().isVisible());
        // Dismounting places the leader 10 px left of the horse and 21 px above it.
        assertEquals(x - 10, leader().getX());
        assertEquals(y - 21, leader().getY());
    }

    /**
     * Job 9: while main mission 1 is open (the leader's eventId 1) 卫城 refuses entry with the quest
     * hint; 大梁城 has no gate; once the leader takes mission 31 instead, 马陵山 refuses for level 65.
     */
    @Test
    public void w2_worldMapMissionAndLevelGates() {
        assertEquals(1, leader().eventId);
        phone.tap(Phone.STAR);
        hold(Phone.LEFT, () -> hx() <= 226, 60); // 卫城 spans x 180..233, y 550..598
        hold(Phone.DOWN, () -> hy() >= 545, 60);
        assertEquals(1, MapScreen.stageId);
        // The gate shows the hint and keeps the leader on stage 1.
        assertEquals("quest hint", Boolean.TRUE, field(map(), "showQuestHint"));

        hold(Phone.UP, () -> MapScreen.stageId != 1, 60); // 大梁城 (stage 17) spans x 200..259, y 200..243
        waitMap(17);
        assertEquals(320, leader().getX());
        assertTrue(leader().isVisible());

        // Stage 17's right edge leads back to stage 10, where 赵婶 gives mission 31.
        hold(Phone.DOWN, () -> leader().getY() >= 264, 100);
        hold(Phone.RIGHT, () -> MapScreen.stageId != 17, 200);
        waitMap(10);
        hold(Phone.UP, () -> leader().getY() <= 208, 100);
        hold(Phone.LEFT, () -> leader().getX() <= 136, 200);
        // Four FIREs step through 赵婶's talk, which gives mission 31.
        phone.tap(Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.FIRE);
        assertEquals(31, leader().eventId);
        hold(Phone.DOWN, () -> leader().getY() >= 552, 200);
        hold(Phone.LEFT, () -> MapScreen.stageId != 10, 200);
        waitMap(1);

        phone.tap(Phone.STAR);
        hold(Phone.RIGHT, () -> hx() >= 430, 60); // 马陵山 spans x 420..465, y 235..259
        hold(Phone.UP, () -> hy() <= 262, 60);
        // The level gate also keeps the leader on stage 1 and shows its message.
        assertEquals(1, MapScreen.stageId);
        assertEquals(Boolean.TRUE, field(map(), "showMessage"));
        assertEquals("本地图需队列成员等级全部达到65级才可以进入！", field(map(), "message"));
    }

    /** Opens the SMS shop (right soft key), picks offer 10 and confirms; returns the form once the send is over. */
    private static SmsOrderForm sendOffer10() {
        phone.tap(Phone.SOFT_RIGHT);
        final MenuScreen2 shop = menu();
        assertEquals(16, shop.state);
        // Ten DOWNs from row 0 reach offer 10.
        for (int i = 0; i < 10; i++) {
            phone.tap(Phone.DOWN);
        }
        phone.tap(Phone.FIRE);
        final SmsOrderForm form = (SmsOrderForm) field(shop, "subScreen");
        assertEquals(10, form.index);
        phone.tap(Phone.SOFT_LEFT);
        // State 1 lasts while the send runs. Any other state means it has ended.
        phone.waitUntil("the send", () -> !Integer.valueOf(1).equals(field(form, "state")), 10000);
        return form;
    }

    private static AnimSprite horse() {
        return (AnimSprite) field(map(), "horse");
    }

    /** The horse's place on the map (its sprite position is on the screen). */
    private static int hx() {
        return horse().posX + MapScreen.cameraX;
    }

    private static int hy() {
        return horse().posY + MapScreen.cameraY;
    }
}
