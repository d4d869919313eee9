package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** The "key:value" tables that ResourceLoader reads (NPCs, boxes, switch points, talks, missions, goods). */
public class TextResourceTest {
    /**
     * Each test gets a fresh table read from the class path.
     */
    private final TextResource table = new TextResource("/testdata/table.txt");

    @Test
    public void readsValuesAndLists() {
        // The first "1npc1:" line wins; "1npc10:" does not match key "1npc1"; the text is UTF-8,
        // and its byte order mark is no part of the first key.
        assertEquals("x", table.getString("1npc10"));
        assertEquals("赵婶,12,0x1F", table.getString("1npc1"));
        assertArrayEquals(new String[] {"赵婶", "12", "0x1F"}, table.getStringArray("1npc1"));
        assertEquals(31, table.getInt("count"));
        // Empty pieces are dropped.
        assertArrayEquals(new int[] {3, 4}, table.getIntArray("1box0"));
    }

    @Test
    public void missingKeyGivesNoValue() {
        assertNull(table.getString("1npc2"));
        assertNull(table.getStringArray("1npc2"));
        // A missing int key gives 0 instead of failing, so it looks the same as a stored 0.
        assertEquals(0, table.getInt("1npccount"));
        assertNull(table.getIntArray("1box1"));
        // A key with no pieces gives null, the same as a missing key.
        assertNull(table.getIntArray("empty"));
    }
}
