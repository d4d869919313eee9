/*
 * Checks the game's record storage on the emulator's record store: a numbered slot or a named
 * record loads back only its latest save, and a slot or name never written loads as null. Both
 * tests rely on the one boot in the class setup, and they use different keys (slots 0 and 1 and
 * "game", against slot 2 and "game2"), so the result does not depend on which test runs first.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Saves in MicroEmulator's RMS: the three slots (save/continue) and the named records "game" and "game2". */
public class RecordStorageTest {
    @BeforeClass
    public static void phone() {
        // Runs once for the class, so every save below lands in the same store.
        Phone.boot(); // an empty RMS
    }

    @Test
    public void eachSlotAndNameKeepsItsLastSave() {
        RecordStorage.saveRecord(new byte[] {1}, 0);
        RecordStorage.closeStore();
        RecordStorage.saveRecord(new byte[] {2}, 1);
        RecordStorage.closeStore();
        // Slot 0 is rewritten with a longer array, so the load must return {3, 4} whole, with the
        // new length.
        RecordStorage.saveRecord(new byte[] {3, 4}, 0);
        RecordStorage.closeStore();
        RecordStorage.saveRecordByName(new byte[] {5}, "game");
        RecordStorage.closeStore();
        RecordStorage.saveRecordByName(new byte[] {6, 7}, "game");
        RecordStorage.closeStore();

        assertArrayEquals(new byte[] {3, 4}, RecordStorage.loadRecord(0));
        RecordStorage.closeStore();
        // Slot 1 keeps {2} although slot 0 was written again after it.
        assertArrayEquals(new byte[] {2}, RecordStorage.loadRecord(1));
        RecordStorage.closeStore();
        assertArrayEquals(new byte[] {6, 7}, RecordStorage.loadRecordByName("game"));
        RecordStorage.closeStore();
    }

    @Test
    public void neverSavedGivesNull() {
        // Slot 2 and "game2" are written by no test here.
        assertNull(RecordStorage.loadRecord(2));
        RecordStorage.closeStore();
        assertNull(RecordStorage.loadRecordByName("game2"));
    }
}
