package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.game.Layer;
import javax.microedition.media.Player;

/**
 * Playing the game as a player does, for the job tests: one phone per test class (JVM), the title's
 * menus, a new or continued game, the map and its menus, walking, talking, fights, and a look at the
 * game's private fields (read only).
 */
final class Play {
    /**
     * Set by startMidlet, once per JVM; newGame starts the MIDlet only while this is still null.
     */
    static Phone phone;
    static GameMain g;

    private Play() {
    }

    /** Starts the MIDlet (once per JVM): the splash logo shows. */
    static void startMidlet() {
        phone = Phone.start();
        g = (GameMain) phone.game();
    }

    /** Starts the game and skips the opening scroll, to the title's cover menu. */
    static void startToTitle() {
        startMidlet();
        skipToTitle();
    }

    /**
     * Skips the opening scroll with the right soft key once its skip label shows, and waits for the
     * title's cover menu; when the title already shows, only waits for its menu.
     */
    static void skipToTitle() {
        phone.waitUntil("the opening scroll or the title",
                () -> GameMain.currentScene instanceof ChapterScene || g.currentState == 7, 30000);
        if (GameMain.currentScene instanceof ChapterScene) {
            final ChapterScene scroll = (ChapterScene) GameMain.currentScene;
            // Both fields are read again on every check, so the wait follows the pages as they
            // turn.
            phone.waitUntil("the skip label", () -> (Integer) field(scroll, "currentPage") >= (Integer) field(scroll, "skipPage"), 30000);
            // At most 60 tries, each a tap and five ticks; stops as soon as the title shows.
            for (int i = 0; i < 60 && g.currentState != 7; i++) {
                phone.tap(Phone.SOFT_RIGHT);
                phone.ticks(5);
            }
        }
        waitForCoverMenu();
    }

    /**
     * A new game: the MIDlet started and its opening skipped (on the first call in this JVM), row 0 on
     * the title, until stage 9 shows with its intro script running.
     */
    static void newGame() {
        if (phone == null) {
            startMidlet();
        }
        // Later calls come back to the title from wherever it shows.
        skipToTitle();
        pickTitleRow(0);
        waitMap(9);
    }

    /** A new game with its intro talk paged through: the leader stands free to walk on stage 9. */
    static void newGameFreeToWalk() {
        newGame();
        waitForFreeMap();
        assertEquals(9, MapScreen.stageId);
        assertEquals(0, map().screenState);
    }

    /** From the opening (skipped) or the title: row 1 (continue), slot 0, until the map shows. */
    static void continueGame() {
        skipToTitle();
        openSlotList();
        phone.tap(Phone.FIRE); // slot 0
        waitMap();
    }

    /** A private field's value, for what the game keeps to itself (cursors, pages, the open menu). */
    static Object field(Object owner, String name) {
        // getDeclaredField sees one class only, so the superclasses are searched; a field
        // redeclared in a subclass hides the superclass's.
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no field " + name);
    }

    /** A private field of the scene shown now (in a fight: its phase, enemies, messages). */
    static Object field(String name) {
        return field(GameMain.currentScene, name);
    }

    static TitleScreen title() {
        return (TitleScreen) GameMain.currentScene;
    }

    /** Waits for the title's cover menu, ready for a key. */
    static void waitForCoverMenu() {
        // Every part must hold at once, so that the next key is not lost on a menu still drawing,
        // a held key or a move still pending.
        phone.waitUntil("the cover menu", () -> g.currentState == 7 && TitleScreen.state == TitleScreen.GAMEINTRO
                && (Boolean) field(title(), "menuVisible") && (Integer) field(title(), "frameIndex") == 3
                && !(Boolean) field(title(), "downHeld") && !(Boolean) field(title(), "pendingMove"), 30000);
    }

    /** Turns the cover menu (RIGHT moves down a row, wrapping after row 5) to the row and presses FIRE. */
    static void pickTitleRow(int row) {
        waitForCoverMenu();
        while ((Integer) field(title(), "cursorIndex") != row) {
            // Wraps after row 5: from row 5 the next is row 0.
            final int next = ((Integer) field(title(), "cursorIndex") + 1) % 6;
            phone.tap(Phone.RIGHT);
            // Each step is waited for before the next tap, so no tap is lost while the cursor
            // moves.
            phone.waitUntil("row " + next, () -> (Integer) field(title(), "cursorIndex") == next, 30000);
            waitForCoverMenu();
        }
        phone.tap(Phone.FIRE);
    }

    /** Title row 1 (continue): the list of the three save slots. */
    static void openSlotList() {
        pickTitleRow(1);
        phone.waitUntil("the slot list", () -> TitleScreen.state == TitleScreen.MENU, 10000);
    }

    /** The track GameMain holds now, and whether its player has been started. */
    static String musicTrack() {
        return GameMain.musicPlayer == null ? null : (String) field(GameMain.musicPlayer, "path");
    }

    static boolean musicPlaying() {
        Player p = GameMain.musicPlayer == null ? null : (Player) field(GameMain.musicPlayer, "player");
        // Only a started player counts; a realized, prefetched or stopped one gives false.
        return p != null && p.getState() == Player.STARTED;
    }

    static MapScreen map() {
        return (MapScreen) GameMain.currentScene;
    }

    /** The menu open on the map (the left soft key's, a shop's, the SMS shop), or null. */
    static MenuScreen2 menu() {
        return (MenuScreen2) field(map(), "menuScreen");
    }

    static Npc leader() {
        return g.party.members[g.party.leaderIndex];
    }

    /** The hero with this id (100 leads a new game). */
    static PlayerStats hero(int id) {
        for (int i = 0; i < g.party.members.length; i++) {
            if (g.party.members[i].id == id) return g.party.members[i].stats;
        }
        throw new AssertionError("no hero " + id);
    }

    /** Waits until the map of this stage is loaded and shown (no menu open), ready for keys. */
    static void waitMap(final int stage) {
        waitMap("map " + stage, () -> MapScreen.stageId == stage);
    }

    /** Waits until the map of any stage is loaded and shown (no menu open), ready for keys. */
    static void waitMap() {
        waitMap("the map", () -> true);
    }

    private static void waitMap(String what, BooleanSupplier stage) {
        // screenState 1 is a menu open on the map (see keys), so the wait excludes it.
        phone.waitUntil(what, () -> g.currentState == 4 && stage.getAsBoolean()
                && GameMain.currentScene instanceof MapScreen && map().layerManager != null
                && map().layerManager.getSize() > 0 && map().layerManager.getLayerAt(0) != null
                && map().boxes != null && map().portals != null && GameUtil.inputEnabled && map().screenState != 1, 30000);
        phone.ticks(3);
    }

    /** Waits for the map and pages through any story talk until the leader walks freely. */
    static void waitForFreeMap() {
        waitMap();
        talkThroughScript();
        phone.waitUntil("the map, free to walk", () -> map().screenState == 0, 10000);
    }

    /** Presses FIRE through a running story script (the map's screenState 2) while the map shows. */
    static void talkThroughScript() {
        // At most 200 taps; a script still running after them fails at the caller's wait rather
        // than looping forever.
        for (int i = 0; i < 200 && g.currentState == 4 && map().screenState == 2; i++) {
            phone.tap(Phone.FIRE);
        }
    }

    /**
     * Holds a key until the condition holds (checked every tick), at most maxTicks ticks; then lets go
     * and waits two ticks. Tells whether the condition held when the key was let go.
     */
    static boolean hold(int key, BooleanSupplier until, int maxTicks) {
        boolean held = false;
        phone.press(key);
        try {
            // The condition is checked before each tick, so one that holds at once costs no tick.
            for (int i = 0; i < maxTicks && !(held = until.getAsBoolean()); i++) {
                phone.ticks(1);
            }
            // One more check after the last tick, so a condition met on that tick still counts.
            held = held || until.getAsBoolean();
        } finally {
            // The key is let go even when a wait fails, so the class's later tests do not start
            // with it held.
            phone.release(key);
        }
        phone.ticks(2);
        return held;
    }

    /**
     * Holds a direction key until the condition holds; fails when it does not within 1000 ticks (60 s
     * at the game's 60 ms a tick).
     */
    static void walk(int key, BooleanSupplier until) {
        assertTrue("walking", hold(key, until, 1000));
    }

    /**
     * Walks right and left, turning after 120 px or where the way is blocked, until a random encounter
     * starts a fight and its first command waits. Some 400 px of walking force one (MapScreen's
     * tryRandomEncounter), so no roll can make this run out.
     */
    static void walkIntoAFight() {
        // Five minutes: 300000 ms.
        long end = System.currentTimeMillis() + 300000;
        for (boolean right = true; g.currentState != 6; right = !right) {
            assertTrue("a fight within five minutes of walking", System.currentTimeMillis() < end);
            final int x = leader().getX();
            final int[] still = {x, 0}; // the last x seen, and for how many ticks it stayed
            hold(right ? Phone.RIGHT : Phone.LEFT, () -> {
                int now = leader().getX();
                // Counts ticks with no change in x, back to 0 whenever the leader moves.
                still[1] = now == still[0] ? still[1] + 1 : 0;
                still[0] = now;
                // Five ticks without moving means the way is blocked; 120 px is one leg of the
                // walk.
                return g.currentState == 6 || Math.abs(now - x) >= 120 || still[1] >= 5;
            }, 1000);
        }
        heroTurn();
    }

    /** The NPC with this name among the map's layers (map NPCs and script actors), or null. */
    static Npc npc(String name) {
        for (int i = 0; i < map().layerManager.getSize(); i++) {
            Layer layer = map().layerManager.getLayerAt(i);
            if (layer instanceof Npc && name.equals(((Npc) layer).name)) {
                return (Npc) layer;
            }
        }
        return null;
    }

    /** From the free map: the left soft key's menu, its last row (system), then the system menu. */
    static MenuScreen2 openSystemMenu() {
        phone.tap(Phone.SOFT_LEFT);
        phone.waitUntil("the menu", () -> menu() != null, 5000);
        MenuScreen2 menu = menu();
        phone.tap(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        phone.waitUntil("the system menu", () -> menu.state == 6, 5000);
        return menu;
    }

    /** System menu row 3: back to the title. */
    static void systemMenuToTitle(MenuScreen2 menu) {
        phone.waitUntil("the system menu", () -> menu.state == 6, 5000);
        // The cursor is read again after each tap, so any starting row works.
        while ((Integer) field(menu, "cursor") != 3) {
            phone.tap(Phone.DOWN);
        }
        phone.tap(Phone.FIRE);
        waitForCoverMenu();
    }

    /** Taps the keys, then waits until the menu on the map is in this state. */
    static void keys(int state, int... keys) {
        phone.tap(keys);
        phone.waitUntil("menu state " + state, () -> map().screenState == 1 && menu().state == state, 10000);
    }

    /** Backs out of whatever menu is open (right soft key) until the map takes keys again. */
    static void backToMap() {
        for (int i = 0; i < 8 && map().screenState != 0; i++) {
            // Read as a Number, so any integer type of the field gives its value.
            if (((Number) field(menu(), "popupMode")).intValue() == 1) {
                phone.tap(Phone.FIRE); // a message closes on the middle key only
            }
            phone.tap(Phone.SOFT_RIGHT);
        }
        assertEquals("back on the map", 0, map().screenState);
    }

    /** The owned count of a counted good (medicine 0, skill book 2, mission good 3, material 4). */
    static int count(int type, int id) {
        Config c = g.gameData.getEntityFromType(type, id);
        // A good with no entity counts as none owned.
        return c == null ? 0 : c.owned;
    }

    /** The ids of the unworn pieces in the bag for one equipment slot. */
    static String bag(int category) {
        Equipment[] list = g.gameData.getItemsByType(category);
        StringBuffer b = new StringBuffer();
        // A null list gives "".
        for (int i = 0; list != null && i < list.length; i++) {
            // Comma-separated in bag order, such as "24,23".
            b.append(i == 0 ? "" : ",").append(list[i].id);
        }
        return b.toString();
    }

    /** The phase of the fight shown now (1: a hero's command, 6: the end). */
    static int phase() {
        return (Integer) field("phase");
    }

    /** Waits for a hero's command in the fight, with no message open. */
    static void heroTurn() {
        do {
            phone.waitUntil("a hero's turn", () -> phase() == 1 && !(Boolean) field("showMessage"), 30000);
            phone.ticks(2); // nextPlayerTurn sets phase 1 for a moment before it hands the turn to the enemies
        } while (phase() != 1 || (Boolean) field("showMessage"));
    }

    /** Presses FIRE until the fight is over (won, with the game's default choices). */
    static void fightThrough() {
        phone.waitUntil("the fight", () -> GameMain.currentScene instanceof FightScene, 30000);
        for (int i = 0; i < 400 && g.currentState == 6; i++) {
            phone.tap(Phone.FIRE);
        }
    }
}
