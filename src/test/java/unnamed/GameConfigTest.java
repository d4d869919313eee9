package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The config behind the splash logos, the About page and the SMS billing. */
public class GameConfigTest {
    @BeforeClass
    public static void load() {
        Phone.boot(); // GameUtil, read for the SMS text, needs the device's fonts
        GameConfig.loadConfig("/testdata/config.txt");
    }

    @Test
    public void readsTheConfig() {
        // "key=value" lines; after a UTF-8 byte order mark the text is UTF-8, and "logo=" follows the mark.
        assertArrayEquals(new String[] {"/res/logo1.png", "/res/logo2.png"}, GameConfig.logoPaths);
        // Times are shorts, one per logo path, in the same order.
        assertArrayEquals(new short[] {1500, 2000}, GameConfig.logoTimes);
        assertEquals("关于\r\n第二行", GameConfig.aboutUs);
        assertEquals("10660000", GameConfig.smsPhoneNum);
        assertEquals(2, GameConfig.price);
    }

    @Test
    public void smsTextInBothModes() {
        // Mode 1: prefix, "537", game id, two-digit offer code, then GameUtil.defaultValue.
        assertEquals(1, GameConfig.mode);
        // Offer 7 is padded to two digits as "07"; offer 12 needs no padding.
        assertEquals("PX537004207" + GameUtil.defaultValue, GameConfig.buildSmsMessage(7));
        assertEquals("PX537004212" + GameUtil.defaultValue, GameConfig.buildSmsMessage(12));
        // Any other mode sends the first smsCommand.
        GameConfig.mode = 0;
        assertEquals("CMD1", GameConfig.buildSmsMessage(7));
    }
}
