/*
 * Drives one run of the game from launch to exit and checks each screen through its fields, screen
 * pixels and the music player's state. Tests run in name order, a_ to g_, on a single MIDlet
 * started once, and each test starts where the one before it stopped. Tests a to c leave the title
 * open, d enters the first map, e leaves the game free to walk there, f returns to the title, and
 * g ends the MIDlet. Running one test alone, or renaming one so that the order changes, breaks the
 * chain.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Play.*;

import java.awt.image.BufferedImage;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 1, 4, 5, 2, 7 and 6 on one run of the MIDlet, in that order: start to the title, the
 * title's pages and music, a new game, pause, the system menu's music and back to the title, exit.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartJobsTest {
    @BeforeClass
    public static void startPhone() {
        // Only one start for the whole class, so the game's state carries from test to test.
        startMidlet();
    }

    @Test
    public void a_job1_splashLogoThenOpeningScrollSkippedByRightSoftKeyThenTitleCovers() {
        assertEquals(1, g.currentState);
        assertTrue(GameMain.currentScene instanceof MenuScene);
        // Two ticks let the first frame draw before the pixels are read; the & 0xFFFFFF mask drops
        // alpha so only the colour is compared.
        phone.ticks(2);
        BufferedImage splash = phone.screen();
        assertNotEquals("the logo is drawn in the middle", 0, splash.getRGB(120, 160) & 0xFFFFFF);
        assertEquals("around it the screen is cleared", 0, splash.getRGB(5, 5) & 0xFFFFFF);

        phone.waitUntil("the opening scroll", () -> g.currentState == 8 && GameMain.currentScene instanceof ChapterScene, 20000);
        ChapterScene scroll = (ChapterScene) GameMain.currentScene;
        // Waits until currentPage reaches skipPage, so the right soft key is known to be offered.
        phone.waitUntil("the skip label", () -> (Integer) field(scroll, "currentPage") >= (Integer) field(scroll, "skipPage"), 30000);
        // Twenty idle ticks prove that the scroll does not close by itself.
        phone.ticks(20);
        assertSame("without skip the scroll stays open", scroll, GameMain.currentScene);
        phone.tap(Phone.SOFT_RIGHT);
        phone.waitUntil("the title", () -> g.currentState == 7 && GameMain.currentScene instanceof TitleScreen, 20000);
        waitForCoverMenu();
        // Cover position 0 means the opening slide has finished and the menu is live.
        assertEquals("the covers end at the screen edges", 0, title().cover1X);
        assertEquals(0, title().coverY);
        assertEquals(0, (int) (Integer) field(title(), "cursorIndex"));
    }

    @Test
    public void b_job4_helpAndAboutPagesOpenFromTheTitleAndBackReturns() {
        pickTitleRow(2);
        phone.waitUntil("the help page", () -> TitleScreen.state == TitleScreen.OPTIONS_SCREEN, 5000);
        OptionScreen help = (OptionScreen) field(title(), "subScreen");
        assertTrue(((String) field(help, "text")).indexOf("方向键") >= 0);
        phone.tap(Phone.SOFT_RIGHT);
        waitForCoverMenu();
        // The back key also drops the sub-screen, so the next row opens a fresh page.
        assertNull(field(title(), "subScreen"));

        pickTitleRow(4);
        phone.waitUntil("the about page", () -> TitleScreen.state == TitleScreen.OPTIONS_SCREEN, 5000);
        String about = (String) field(field(title(), "subScreen"), "text");
        // The message argument prints the whole text if either end fails.
        assertTrue(about, about.startsWith("关于本游戏\n") && about.endsWith("版本：1.0"));
        phone.tap(Phone.SOFT_RIGHT);
        waitForCoverMenu();
    }

    @Test
    public void c_job5_musicRowOfTheTitleTurnsTheMenuTrackOnAndOff() {
        assertFalse("music starts off", g.isMusicOn);
        assertEquals("/res/sound/menu.mid", musicTrack());
        assertFalse(musicPlaying());
        pickTitleRow(3);
        phone.waitUntil("music on", () -> g.isMusicOn && musicPlaying(), 5000);
        assertEquals("/res/sound/menu.mid", musicTrack());
        // Three toggles leave the music on, which test d needs when it checks that the map track
        // plays.
        pickTitleRow(3);
        phone.waitUntil("music off", () -> !g.isMusicOn && !musicPlaying(), 5000);
        pickTitleRow(3);
        phone.waitUntil("music on", () -> g.isMusicOn && musicPlaying(), 5000);
    }

    @Test
    public void d_job2_newGameBuildsThePartyAndGoodsAndOpensTheFirstMap() {
        pickTitleRow(0);
        waitForFreeMap();
        // A new game starts on stage 9 with the leader at (70, 80).
        assertEquals(9, MapScreen.stageId);
        assertEquals(70, leader().getX());
        assertEquals(80, leader().getY());
        assertEquals(3, g.party.members.length);
        for (int i = 0; i < 3; i++) {
            assertTrue("each hero has his stats", g.party.members[i].stats.getLevel() >= 1);
        }
        assertEquals(2000, g.gameData.money);
        assertEquals("goods 1, 4 and 9 in the bag", 10, g.gameData.getBuildingById(1).owned);
        assertEquals(10, g.gameData.getBuildingById(4).owned);
        assertEquals(3, g.gameData.getBuildingById(9).owned);
        // Counts rows across the fields stock0 to stock4, taking a null table as empty.
        int pieces = 0;
        for (int i = 0; i < 5; i++) {
            int[][] rows = (int[][]) field(g.gameData, "stock" + i);
            pieces += rows == null ? 0 : rows.length;
        }
        assertEquals("and four pieces of equipment", 4, pieces);
        assertEquals("/res/sound/map.mid", musicTrack());
        assertTrue("the map track plays", musicPlaying());
    }

    @Test
    public void e_job7_hiddenGamePausesAndTheLeftSoftKeyResumesIt() throws Exception {
        waitForFreeMap();
        // Hiding the app must set isPaused and stop the music at once.
        phone.interrupt();
        assertTrue((Boolean) field(g, "isPaused"));
        assertFalse("the music stops", musicPlaying());
        phone.resume();
        phone.ticks(3);
        // After resuming, the pause screen is still shown, and a black pixel at (120, 100) marks
        // it.
        assertEquals("the pause screen", 0, phone.screen().getRGB(120, 100) & 0xFFFFFF);
        int x = leader().getX();
        phone.press(Phone.RIGHT);
        phone.ticks(10);
        phone.release(Phone.RIGHT);
        // Holding RIGHT for ten ticks must not move the leader while paused.
        assertEquals("nothing moves while paused", x, leader().getX());
        assertTrue((Boolean) field(g, "isPaused"));

        phone.tap(Phone.SOFT_LEFT);
        assertFalse((Boolean) field(g, "isPaused"));
        assertTrue("the music goes on", musicPlaying());
        phone.press(Phone.RIGHT);
        phone.ticks(10);
        phone.release(Phone.RIGHT);
        assertTrue("walks again", leader().getX() > x);
        // State 4 is the map, the same value the other job tests wait for.
        assertEquals(4, g.currentState);
    }

    @Test
    public void f_job5_systemMenuMusicRowThenBackToTheTitle() {
        waitForFreeMap();
        MenuScreen2 menu = openSystemMenu();
        // The third row is the music switch; FIRE on it turns the music off.
        phone.tap(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        phone.waitUntil("music off", () -> !g.isMusicOn && !musicPlaying(), 5000);
        // The cursor stays on that row, so a second FIRE turns the music back on.
        phone.tap(Phone.FIRE);
        phone.waitUntil("music on", () -> g.isMusicOn && musicPlaying(), 5000);
        assertEquals("/res/sound/map.mid", musicTrack());
        systemMenuToTitle(menu);
        // Going back to the title swaps in the menu track and keeps it playing.
        assertEquals("/res/sound/menu.mid", musicTrack());
        assertTrue(musicPlaying());
    }

    @Test
    public void g_job6_exitRowEndsTheMidlet() {
        // Row 5 is exit, and the test passes once the emulator reports the MIDlet is no longer
        // running.
        pickTitleRow(5);
        phone.waitUntil("the MIDlet ends", () -> !phone.running(), 10000);
    }
}
