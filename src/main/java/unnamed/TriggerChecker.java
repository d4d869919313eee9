/*
 * Holds the conditions of the next script step and moves the script on when all of them pass.
 * loadTriggers reads the lines stored under "index" plus the next value of the shared static
 * ScriptScene.scriptIndex. checkConditions tests them against the map, party, missions, camera and
 * money. advance then raises scriptIndex and starts the MapScreen script. Some conditions rewrite
 * scriptIndex themselves or replace the current scene with the credits in state 8.
 */
package unnamed;

// ─── TriggerChecker ———————————————————————————————————————————————————————————
/**
 * Loads the trigger conditions of the current script step and advances
 * the script when all of them are met.
 */
public final class TriggerChecker {
    public GameMain game;
    public MapScreen world;
    public String[] triggerLines;

    /**
     * Triggers load right away, so triggerLines is filled, or the credits have started, before
     * advance is first called.
     */
    public TriggerChecker(GameMain game, MapScreen world) {
        this.game = game;
        this.world = world;
        this.loadTriggers();
    }

    public void loadTriggers() {
        TextResource res =
            new TextResource("/res/flash/trigger.txt");
        // When the next step would be 1007, the credits start in state 8 instead, and triggerLines
        // keeps the lines it already had.
        if (ScriptScene.scriptIndex + 1 == 1007) {
            this.game.currentState = 8;
            GameMain.currentScene =
                new CreditsScreen(this.game);
            GameMain.currentScene.loadAssets();
        } else {
            this.triggerLines =
                res.getStringArray("index"
                             + (ScriptScene.scriptIndex + 1));
            res.clear();
        }
    }

    /**
     * Each line splits on '&' into a kind and its arguments. Every line must pass, and the first
     * failing one returns false. A null list fails, an empty one passes, and unknown kinds are
     * ignored.
     */
    private boolean checkConditions(String[] conditions) {
        boolean result = false;
        if (conditions != null) {
            for (int i = 0; i < conditions.length; ++i) {
                String[] cond = GameUtil
                    .split(conditions[i], "&");

                if (cond[0].equals("map")) {
                    int mapId = Integer
                        .parseInt(cond[1]);
                    if (MapScreen.stageId != mapId)
                        return false;
                } else if (cond[0].equals("end")) {
                    // end&0 with any party member holding a full set sets scriptIndex to 999 and
                    // passes at once, and advance raises it to 1000. Any other end line starts the
                    // credits and fails.
                    if (cond[1].equals("0")) {
                        for (int j = 0; j < this.game.party.members.length; ++j) {
                            if (this.game.party.members[j].stats.hasFullSet) {
                                ScriptScene.scriptIndex = 999;
                                return true;
                            }
                        }
                    }
                    this.game.currentState = 8;
                    GameMain.currentScene =
                        new CreditsScreen(this.game);
                    GameMain.currentScene.loadAssets();
                    return false;
                } else if (cond[0].equals("mission")) {
                    // If the third field is not "true", the mission's state is set and the check
                    // fails; with "true" it passes only once the task is done.
                    if (!cond[2].equals("true")) {
                        this.game.missionManager.setState(Integer
                            .parseInt(cond[1]));
                        return false;
                    }
                    if (!this.game.missionManager
                        .isTaskDone(Integer.parseInt(cond[1])))
                        return false;
                } else if (cond[0].equals("seeNpc")) {
                    // Tiles become pixels at 16 per tile. The point must lie strictly inside the
                    // 240×320 view: tile 20 is pixel 320, which is seen when cameraX is 81 to 319.
                    int npcX = Integer.parseInt(cond[1]) * 16;
                    int npcY = Integer.parseInt(cond[2]) * 16;
                    if (MapScreen.cameraX >= npcX
                        || npcX >= MapScreen.cameraX
                                       + 240
                        || MapScreen.cameraY >= npcY
                        || npcY >= MapScreen.cameraY
                                       + 320)
                        return false;
                } else if (cond[0].equals("money")) {
                    int required = Integer
                        .parseInt(cond[1]);
                    System.out.println(new StringBuffer()
                                     .append("金钱")
                                     .append(required)
                                     .toString());
                    // A money line never fails; when money is short and the flag is not "false",
                    // scriptIndex jumps to the fourth field, and advance then adds one to it.
                    if (this.game.gameData.money < required && !cond[2].equals("false"))
                        ScriptScene.scriptIndex = Integer.parseInt(cond[3]);
                } else if (cond[0].equals("collidNpc")) {
                    int rx = Integer.parseInt(cond[1]);
                    int ry = Integer.parseInt(cond[2]);
                    int rw = Integer.parseInt(cond[3]);
                    int rh = Integer.parseInt(cond[4]);
                    int px = this.game.party.members[this.game.party.leaderIndex]
                        .getX();
                    int py = this.game.party.members[this.game.party.leaderIndex]
                        .getY();
                    this.game.party.members[this.game.party.leaderIndex]
                        .getWidth();
                    this.game.party.members[this.game.party.leaderIndex]
                        .getHeight();
                    // Passes only when the leader's position lies strictly inside the rectangle,
                    // with its edges excluded.
                    if (px <= rx || px >= rx + rw || py <= ry || ry + rh <= py)
                        return false;
                }
            }
            result = true;
        }
        return result;
    }

    public boolean advance() {
        boolean fired = false;
        // scriptIndex advances once per passing check. Triggers reload only below 126 or at 1006
        // and up, so in between triggerLines keep the last step's conditions. At 1006 and up no
        // script starts and false is returned.
        if (this.checkConditions(this.triggerLines)) {
            ScriptScene.scriptIndex += 1;
            if (ScriptScene.scriptIndex < 126)
                this.loadTriggers();
            if (ScriptScene.scriptIndex >= 1006) {
                this.loadTriggers();
                return fired;
            }
            // Reached on every passing check below 1006, including after the end and money jumps.
            this.world.startScript();
            fired = true;
        }
        return fired;
    }
}
