package unnamed;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.game.Layer;

/** Playing the map as a player does, for the map and story job tests: one game per test class (JVM). */
final class MapPlay {
    static Phone phone;
    static GameMain g;

    /** Starts the MIDlet, skips the opening scroll, picks "new game" on the title and waits for stage 9. */
    static void newGame() {
        phone = Phone.start();
        g = (GameMain) phone.game();
        phone.waitUntil("the opening scroll", () -> GameMain.currentScene instanceof ChapterScene, 30000);
        for (int i = 0; i < 60 && g.currentState != 7; i++) {
            phone.tap(Phone.SOFT_RIGHT);
            phone.ticks(5);
        }
        phone.waitUntil("the title", () -> g.currentState == 7 && GameMain.currentScene instanceof TitleScreen, 30000);
        for (int i = 0; i < 60 && g.currentState == 7; i++) {
            phone.ticks(5);
            phone.tap(Phone.FIRE);
        }
        waitMap(9);
    }

    static MapScreen map() {
        return (MapScreen) GameMain.currentScene;
    }

    static Npc leader() {
        return g.party.members[g.party.leaderIndex];
    }

    /** Waits until the map of this stage is loaded and shown. */
    static void waitMap(final int stage) {
        phone.waitUntil("map " + stage, () -> g.currentState == 4 && MapScreen.stageId == stage
                && GameMain.currentScene instanceof MapScreen && map().layerManager != null
                && map().layerManager.getSize() > 0 && map().layerManager.getLayerAt(0) != null
                && map().boxes != null && map().portals != null && GameUtil.enabled, 30000);
        phone.ticks(2);
    }

    /** Holds a key until the condition holds (checked every tick), at most maxTicks ticks. */
    static void hold(int key, BooleanSupplier until, int maxTicks) {
        phone.press(key);
        for (int i = 0; i < maxTicks && !until.getAsBoolean(); i++) {
            phone.ticks(1);
        }
        phone.release(key);
        phone.ticks(2);
    }

    /** Presses FIRE through a running story script (the map's screenState 2) while the map shows. */
    static void talkThroughScript() {
        for (int i = 0; i < 40 && g.currentState == 4 && map().screenState == 2; i++) {
            phone.tap(Phone.FIRE);
        }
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

    /** A private field's value, for what the game keeps to itself (the map's open menu, the horse). */
    static Object field(Object owner, String name) {
        try {
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Presses FIRE until the fight is over (won, with the game's default choices). */
    static void fightThrough() {
        phone.waitUntil("the fight", () -> GameMain.currentScene instanceof FightScene, 30000);
        for (int i = 0; i < 400 && g.currentState == 6; i++) {
            phone.tap(Phone.FIRE);
        }
    }

    private MapPlay() {
    }
}
