package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Rules the map and story jobs rest on, checked on the shipped data and the party (the game only loads resources). */
public class MapRulesTest {
    /** The stages MapScreen.initNpcs loads NPCs for. */
    private static final int[] NPC_STAGES = {2, 4, 5, 6, 7, 10, 12, 13, 14, 15, 16, 17, 21, 23, 30, 34};

    @BeforeClass
    public static void boot() {
        // Phone.start must run first because images only load through the running MIDlet.
        Phone.start(); // images load through the running MIDlet
    }

    /**
     * A two-answer row (mode 2) only shows the answers; the row after it (mode 3) is where MenuScreen
     * records which one was picked. Without it every choice counts as the first answer: a mission can't
     * be declined, the forge can't combine, a story choice can't branch.
     */
    @Test
    public void everyChoiceInNpcTalksAndScriptsIsRecorded() {
        int choices = 0;
        for (int s = 0; s < NPC_STAGES.length; s++) {
            Npc[] npcs = ResourceLoader.loadNpcs(NPC_STAGES[s]);
            for (int i = 0; i < npcs.length; i++) {
                StringTables talk = ResourceLoader.loadTalk(npcs[i].talkId);
                String where = "talk" + npcs[i].talkId + " of " + npcs[i].name;
                // All four tables are checked, because a choice row may sit in any of them.
                choices += checkChoices(where, talk.labelTable) + checkChoices(where, talk.textTable)
                        + checkChoices(where, talk.optionTable) + checkChoices(where, talk.extraTable);
            }
        }
        // Scripts are numbered from 1, and the scan stops at the first missing file, so a gap
        // hides every later script.
        for (int k = 1; Phone.class.getResource("/res/flash/" + k + ".txt") != null; k++) {
            ScriptLoader script = new ScriptLoader("/res/flash/" + k + ".txt");
            // Steps run from 1 through stepNum inclusive.
            for (int step = 1; step <= script.data.getInt("stepNum"); step++) {
                String[] commands = script.data.getStringArray("step" + step);
                for (int c = 0; commands != null && c < commands.length; c++) {
                    String[] parts = GameUtil.split(commands[c], "&");
                    // Only talk commands name a talk table, in parts[1].
                    if (parts[0].equals("talk") || parts[0].equals("actionTalk") || parts[0].equals("chooseTalk")) {
                        choices += checkChoices("script " + k + " " + commands[c], script.loadTalk(parts[1]));
                    }
                }
            }
        }
        // At least three choices are required so that an empty or failed load cannot pass.
        assertTrue("the shipped data has choices", choices >= 3);
    }

    private static int checkChoices(String where, String[][] rows) {
        int choices = 0;
        for (int i = 0; rows != null && i < rows.length; i++) {
            // Column 0 holds the row's mode, and column 2 holds its texts joined by "&".
            if (rows[i][0].equals("2")) {
                choices++;
                assertEquals(where + ": two answers", 2, GameUtil.split(rows[i][2], "&").length);
                // A choice as the last row fails here instead of reading past the table's end.
                assertTrue(where + ": the choice needs an answer row", i + 1 < rows.length && rows[i + 1][0].equals("3"));
                assertEquals(where + ": one answer text per choice", 2, GameUtil.split(rows[i + 1][2], "&").length);
            }
        }
        return choices;
    }

    /**
     * Every stage with a mission-giving NPC can be reached from the world map through portals and
     * switch points, and left for it: a mission needing goods from world-map fights can be handed in.
     */
    @Test
    public void missionStagesAreReachableFromTheWorldMapAndBack() throws Exception {
        // Stage 1 is the world map.
        Set<Integer> fromWorld = reachable(1, false);
        Set<Integer> toWorld = reachable(1, true);
        int missionStages = 0;
        for (int s = 0; s < NPC_STAGES.length; s++) {
            Npc[] npcs = ResourceLoader.loadNpcs(NPC_STAGES[s]);
            for (int i = 0; i < npcs.length; i++) {
                if (npcs[i].missionId != 0) {
                    missionStages++;
                    assertTrue("stage " + NPC_STAGES[s] + " reachable from the world map", fromWorld.contains(NPC_STAGES[s]));
                    assertTrue("stage " + NPC_STAGES[s] + " leads to the world map", toWorld.contains(NPC_STAGES[s]));
                }
            }
        }
        assertTrue(missionStages > 0);
    }

    /** Stages reachable from (or, reversed, leading to) the given one, through MapScreen's own portals. */
    private static Set<Integer> reachable(int from, boolean reversed) throws Exception {
        // This is indexed by stage id 1..35; index 0 stays null and is never read.
        int[][] targets = new int[36][];
        Method initPortals = MapScreen.class.getDeclaredMethod("initPortals");
        initPortals.setAccessible(true);
        for (int s = 1; s <= 35; s++) {
            // A fresh MapScreen is used for each stage. The static stageId chooses the stage and
            // is left at 35 afterwards.
            MapScreen map = new MapScreen(null);
            MapScreen.stageId = s;
            initPortals.invoke(map);
            targets[s] = new int[map.portals.length];
            for (int i = 0; i < map.portals.length; i++) {
                targets[s][i] = map.portals[i].targetStage;
            }
        }
        Set<Integer> seen = new HashSet<Integer>();
        seen.add(from);
        // Passes repeat until one adds nothing new; with at most 35 stages, this ends.
        for (boolean grew = true; grew;) {
            grew = false;
            for (int s = 1; s <= 35; s++) {
                for (int i = 0; i < targets[s].length; i++) {
                    // Reversed turns every portal around, so the set holds the stages that lead to
                    // from.
                    int a = reversed ? targets[s][i] : s, b = reversed ? s : targets[s][i];
                    // add is false for a stage already seen, so only new stages keep the loop
                    // going.
                    if (seen.contains(a) && seen.add(b)) {
                        grew = true;
                    }
                }
            }
        }
        return seen;
    }

    /**
     * The party as the scripts change it (addTeam/inTeam, delTeam/removeTeam, inFight/outFight): a new
     * game has 墨离 (id 100) alone and leading; a member who joins leads only if the leader is out; when
     * the leader leaves, the first member still in leads; joining or leaving a fight never moves the lead.
     */
    @Test
    public void partyLeadFollowsJoinsAndLeaves() {
        // Blank 21x44 frames; these heroes need no resources.
        Image image = Image.createImage(21, 44);
        Npc gongsun = new Npc(image, 21, 44), moli = new Npc(image, 21, 44), sunmeng = new Npc(image, 21, 44);
        gongsun.id = 102;
        moli.id = 100;
        sunmeng.id = 101;
        // 墨离 sits at index 1, so "the first member still in" (index 0) differs from the leader.
        PartyManager party = new PartyManager(new Npc[] {gongsun, moli, sunmeng});
        // Only id 100 joins, and it leads.
        party.init(100);
        assertArrayEquals(new int[] {0, 1, 0}, party.joined);
        assertEquals(1, party.leaderIndex);

        party.addMember(2);
        party.enterFight(0);
        assertArrayEquals(new int[] {1, 1, 1}, party.joined);
        assertEquals(1, party.leaderIndex);
        party.leaveFight(1);
        assertEquals("leaving a fight keeps the lead", 1, party.leaderIndex);
        party.enterFight(1);

        // Removing the leader hands the lead to index 0, the first one still joined.
        party.removeMember(moli);
        assertArrayEquals(new int[] {1, 0, 1}, party.joined);
        assertEquals("the first member still in leads", 0, party.leaderIndex);
        // 墨离 rejoining does not take the lead back.
        party.addMember(1);
        assertEquals(0, party.leaderIndex);
        party.removeMemberAt(0);
        party.removeMemberAt(2);
        // With 0 and 2 gone, only index 1 is left, so it leads.
        assertEquals(1, party.leaderIndex);
    }
}
