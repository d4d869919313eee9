package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/**
 * Playing helpers for the goods and menu job tests: a new game from the title, walking, the map's
 * in-game menu and a look at the game's private fields (read only).
 */
final class GoodsPlay {
    static Phone phone;
    static GameMain g;

    private GoodsPlay() {
    }

    /** Title, row 0 (new game), through the intro script, until the leader stands on stage 9. */
    static void newGame() {
        if (phone == null) {
            phone = Phone.start();
            phone.waitUntil("the opening scroll", () -> ((GameMain) phone.game()).currentState == 8, 30000);
            g = (GameMain) phone.game();
            for (int i = 0; i < 30 && g.currentState != 7; i++) {
                phone.tap(Phone.SOFT_RIGHT);
            }
        }
        phone.waitUntil("the title menu", () -> g.currentState == 7 && TitleScreen.state == TitleScreen.GAMEINTRO, 30000);
        for (int i = 0; i < 30 && g.currentState != 4; i++) {
            phone.tap(Phone.FIRE);
        }
        onMap("the first map");
        for (int i = 0; i < 20 && map().screenState != 0; i++) {
            phone.tap(Phone.FIRE); // the intro script's talk
        }
        assertEquals(9, MapScreen.stageId);
        assertEquals(0, map().screenState);
    }

    static void onMap(String what) {
        phone.waitUntil(what, () -> g.currentState == 4 && GameMain.currentScene instanceof MapScreen
                && ((MapScreen) GameMain.currentScene).screenState != 1, 30000);
        phone.ticks(3);
    }

    static MapScreen map() {
        return (MapScreen) GameMain.currentScene;
    }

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

    /** Holds a direction key until the condition holds. */
    static void walk(int key, BooleanSupplier until) {
        phone.press(key);
        try {
            phone.waitUntil("walking", until, 40000);
        } finally {
            phone.release(key);
        }
    }

    /** Taps the keys, then waits until the menu on the map is in this state. */
    static void keys(int state, int... keys) {
        phone.tap(keys);
        phone.waitUntil("menu state " + state, () -> map().screenState == 1 && menu().state == state, 10000);
    }

    /** Backs out of whatever menu is open (right soft key) until the map takes keys again. */
    static void backToMap() {
        for (int i = 0; i < 8 && map().screenState != 0; i++) {
            if (((Number) field(menu(), "popupMode")).intValue() == 1) {
                phone.tap(Phone.FIRE); // a message closes on the middle key only
            }
            phone.tap(Phone.SOFT_RIGHT);
        }
        assertEquals("back on the map", 0, map().screenState);
    }

    static Object field(Object o, String name) {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no field " + name);
    }

    /** The owned count of a counted good (medicine 0, skill book 2, mission good 3, material 4). */
    static int count(int type, int id) {
        Config c = g.gameData.getEntityFromType(type, id);
        return c == null ? 0 : c.price;
    }

    /** The ids of the unworn pieces in the bag for one equipment slot. */
    static String bag(int category) {
        Equipment[] list = g.gameData.getItemsByType(category);
        StringBuffer b = new StringBuffer();
        for (int i = 0; list != null && i < list.length; i++) {
            b.append(i == 0 ? "" : ",").append(list[i].id);
        }
        return b.toString();
    }
}
