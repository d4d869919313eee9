package unnamed;

import java.lang.reflect.Field;

import javax.microedition.media.Player;

/** Steps the start-job tests share: one phone per test class, the title's menus, the map's menu. */
final class TitleSteps {
    static Phone phone;
    static GameMain g;

    static void start() {
        phone = Phone.start();
        g = (GameMain) phone.game();
    }

    /** Starts the game and skips the opening scroll with the right soft key, to the title. */
    static void startToTitle() {
        start();
        phone.waitUntil("the opening scroll", () -> GameMain.currentScene instanceof ChapterScene, 20000);
        ChapterScene scroll = (ChapterScene) GameMain.currentScene;
        phone.waitUntil("the skip label", () -> (Integer) field(scroll, "currentPage") >= (Integer) field(scroll, "skipPage"), 30000);
        phone.tap(Phone.SOFT_RIGHT);
        waitForCoverMenu();
    }

    /** A private field of a game object (the scenes keep their cursors and pages private). */
    @SuppressWarnings("unchecked")
    static <T> T field(Object o, String name) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(o);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static TitleScreen title() {
        return (TitleScreen) GameMain.currentScene;
    }

    /** Waits for the title's cover menu, ready for a key. */
    static void waitForCoverMenu() {
        phone.waitUntil("the cover menu", () -> g.currentState == 7 && TitleScreen.state == TitleScreen.GAMEINTRO
                && (Boolean) field(title(), "menuVisible") && (Integer) field(title(), "frameIndex") == 3
                && !(Boolean) field(title(), "downHeld") && !(Boolean) field(title(), "pendingMove"), 20000);
    }

    /** Turns the cover menu (RIGHT moves down a row, wrapping after row 5) to the row and presses FIRE. */
    static void pickTitleRow(int row) {
        waitForCoverMenu();
        while ((Integer) field(title(), "cursorIndex") != row) {
            final int next = ((Integer) field(title(), "cursorIndex") + 1) % 6;
            phone.tap(Phone.RIGHT);
            phone.waitUntil("row " + next, () -> (Integer) field(title(), "cursorIndex") == next, 10000);
            waitForCoverMenu();
        }
        phone.tap(Phone.FIRE);
    }

    /** The track GameMain holds now, and whether its player has been started. */
    static String musicTrack() {
        return GameMain.musicPlayer == null ? null : (String) field(GameMain.musicPlayer, "path");
    }

    static boolean musicPlaying() {
        Player p = GameMain.musicPlayer == null ? null : (Player) field(GameMain.musicPlayer, "player");
        return p != null && p.getState() == Player.STARTED;
    }

    static MapScreen map() {
        return (MapScreen) GameMain.currentScene;
    }

    static Npc leader() {
        return g.party.members[g.party.leaderIndex];
    }

    /** Waits for the map and pages through any story talk until the player walks freely. */
    static void waitForFreeMap() {
        phone.waitUntil("the map", () -> g.currentState == 4 && GameMain.currentScene instanceof MapScreen
                && GameUtil.enabled, 30000);
        for (int i = 0; i < 200 && map().screenState != 0; i++) {
            phone.tap(Phone.FIRE);
        }
        phone.waitUntil("the map, free to walk", () -> map().screenState == 0, 10000);
    }

    /** Holds a direction until the leader stops moving or the condition holds. */
    static void walk(int key, java.util.function.BooleanSupplier until) {
        phone.press(key);
        int last = Integer.MIN_VALUE;
        while (!until.getAsBoolean() && leader().getX() * 10000 + leader().getY() != last) {
            last = leader().getX() * 10000 + leader().getY();
            phone.ticks(5);
        }
        phone.release(key);
    }

    /** From the free map: the left soft key's menu, its last row (system), then the given system row. */
    static MenuScreen2 openSystemMenu() {
        phone.tap(Phone.SOFT_LEFT);
        phone.waitUntil("the menu", () -> field(map(), "menuScreen") != null, 5000);
        MenuScreen2 menu = field(map(), "menuScreen");
        phone.tap(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        phone.waitUntil("the system menu", () -> menu.state == 6, 5000);
        return menu;
    }

    /** System menu row 3: back to the title. */
    static void systemMenuToTitle(MenuScreen2 menu) {
        phone.waitUntil("the system menu", () -> menu.state == 6, 5000);
        while ((Integer) field(menu, "cursor") != 3) {
            phone.tap(Phone.DOWN);
        }
        phone.tap(Phone.FIRE);
        waitForCoverMenu();
    }
}
