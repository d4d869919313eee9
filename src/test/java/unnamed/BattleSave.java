package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

/**
 * A saved slot 0 for the battle tests, written with the game's own writers in the layout of
 * GameMain.saveToSlot, and the "game" record that names it; then the title's Continue (Play.continueGame) loads it.
 * The party is as a new game builds it (102, 100, 101; 100 leads and fights alone).
 */
final class BattleSave {
    /**
     * Index order follows ids below, so stats[1] is hero 100 and stats[0] is 102.
     */
    final PlayerStats[] stats = new PlayerStats[3];
    final GoodsManager goods;
    int stage = 1, x = 300, y = 400, cameraX = 180, cameraY = 240;
    int mainMission;
    int scriptIndex;

    BattleSave() {
        // Booted before any stats or goods are built, as the other tests do before touching the
        // game's catalogs.
        Phone.boot();
        int[] ids = {102, 100, 101};
        for (int i = 0; i < 3; i++) {
            stats[i] = new PlayerStats();
            PlayerStats.initStats(ids[i], stats[i]);
        }
        goods = new GoodsManager();
        goods.addToStock(goods.getBuildingById(1), 10, 0, 0, 0); // 金疮药: 30% of max HP
        goods.money = 2000;
    }

    /** The hero who walks and fights (id 100). */
    PlayerStats hero() {
        return stats[1];
    }

    /**
     * Stores the party on stage 11 before the boss (script 1 seen, so entering triggers script 2),
     * starts the MIDlet, continues, and pages the script's talks until its fight starts.
     */
    void continueToTheBoss() throws Exception {
        // The defaults place the party elsewhere; these put it on stage 11 with script 1 seen, so
        // entering plays script 2.
        stage = 11;
        y = 290;
        cameraY = 150;
        scriptIndex = 1;
        mainMission = 1;
        store();
        Play.startMidlet();
        Play.continueGame();
        // Bounded at 60 taps so a script that never reaches state 6 cannot hang here; the caller's
        // wait then fails instead.
        for (int i = 0; i < 60 && Play.g.currentState != 6; i++) {
            Play.phone.tap(Phone.FIRE); // the script's talks, and its choice: fight alone
        }
    }

    /** Writes slot 0 and the slot labels into the RMS; call before Phone.start(). */
    void store() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The record has no field tags: every write must keep saveToSlot's order, or each later
        // read lands on the wrong field.
        out.writeInt(1);
        out.writeInt(x);
        out.writeInt(y);
        out.writeInt(cameraX);
        out.writeInt(cameraY);
        out.writeInt(0);
        for (int i = 0; i < 3; i++) {
            PlayerStats.writeTo(out, stats[i]);
        }
        StreamUtil.writeInts(out, new int[] {0, 1, 0});
        StreamUtil.writeInts(out, new int[38]);
        StreamUtil.writeMatrix(out, null); // no missions open
        GoodsManager.save(out, goods);
        out.writeInt(scriptIndex);
        out.writeBoolean(false); // encounters on
        out.writeBoolean(false); // not riding
        out.writeInt(stage);
        out.writeInt(mainMission);
        // The store is closed after each record, as every reader in these tests does too.
        RecordStorage.saveRecord(bytes.toByteArray(), 0);
        RecordStorage.closeStore();

        bytes = new ByteArrayOutputStream();
        out = new DataOutputStream(bytes);
        // One label per slot, in slot order; only slot 0 is labelled as saved.
        out.writeUTF("saved");
        out.writeUTF("no");
        out.writeUTF("no");
        RecordStorage.saveRecordByName(bytes.toByteArray(), "game");
        RecordStorage.closeStore();
    }
}
