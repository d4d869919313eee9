/*
 * Tracks the player's tasks in two parallel lists: {id, state} records that getEntries and
 * setEntries exchange for saving, and loaded MapData objects that the lookups and filterTasks
 * read. addTask appends to both lists. setState loads the main mission for a new active id and
 * copies that id into the party leader's eventId. tryCompleteTask checks the active task's
 * condition and marks it state 3, and finishTask removes it and resets the active id to 0. Task
 * state changes reach the records only through updateTask, while setEntries replaces the records
 * and reloads every task from them.
 */
package unnamed;

import java.util.Vector;

public final class TaskManager {
    // Each entry is {task id, task state}; a state of -1 marks a cleared task
    private Vector<int[]> entries = null;
    /**
     * Holds the last record built by addTask; the same array is stored in entries, so it refers to
     * that record.
     */
    private int[] currentEntry;
    /**
     * Id of the active task, mirrored into the leader's eventId; 0 means no active task, as set by
     * finishTask.
     */
    public int state;
    /**
     * Loaded tasks; addTask and rebuildTasks add them in the same order as their records.
     */
    private Vector<MapData> tasks = null;
    private GameMain game;

    public TaskManager(GameMain game) {
        this.entries = new Vector<>();
        this.tasks = new Vector<>();
        this.game = game;
    }

    /**
     * Kind 0 returns cleared tasks, and kind 1 returns tasks that are neither cleared nor at state
     * 3. Any other kind, or no match, gives null rather than an empty array. For example, task A
     * cleared, B at state 1 and C at state 3 give [A] for kind 0 and [B] for kind 1.
     */
    public final MapData[] filterTasks(int kind) {
        Vector<MapData> matches = new Vector<>();
        if (kind == 0) {
            for (int j = 0; j < tasks.size(); j++) {
                if (tasks.elementAt(j).cleared)
                    matches.addElement(tasks.elementAt(j));
            }
            MapData[] result = new MapData[matches.size()];
            for (int j = 0; j < result.length; j++)
                result[j] = matches.elementAt(j);
            if (matches.size() == 0) return null;
            return result;
        }
        if (kind == 1) {
            for (int j = 0; j < tasks.size(); j++) {
                if (!tasks.elementAt(j).cleared && tasks.elementAt(j).state != 3)
                    matches.addElement(tasks.elementAt(j));
            }
            MapData[] result = new MapData[matches.size()];
            for (int j = 0; j < result.length; j++)
                result[j] = matches.elementAt(j);
            if (matches.size() == 0) return null;
            return result;
        }
        return null;
    }

    public final void addTask(MapData task) {
        // A fresh array is needed on each call because entries keeps a reference to it; reusing
        // one would make every record share its values.
        this.currentEntry = new int[2];
        this.currentEntry[0] = task.id;
        // A cleared task is recorded as -1 instead of its state, which rebuildTasks later reads as
        // the sign to load it as a main mission.
        if (task.cleared)
            this.currentEntry[1] = -1;
        else
            this.currentEntry[1] = task.state;
        entries.addElement(currentEntry);
        tasks.addElement(task);
    }

    /**
     * Kind 0 loads the task as a mission and kind 1 as a main mission; an id that already has a
     * record is skipped with a console message.
     */
    private void addTaskFromFactory(int taskId, int kind) {
        if (containsTask(taskId)) {
            System.out.println("任务管理器中已含有该任务");
            return;
        }
        MapData task = null;
        if (kind == 0) task = ResourceLoader.loadMission(taskId);
        else if (kind == 1) task = ResourceLoader.loadMainMission(taskId);
        this.addTask(task);
    }

    /**
     * Copies the task's current state into every record with its id, which also replaces a -1
     * cleared marker.
     */
    public final void updateTask(MapData task) {
        for (int i = 0; i < entries.size(); i++) {
            if (task.id == entries.elementAt(i)[0]) {
                entries.elementAt(i)[1] = task.state;
                System.out.println("doherh");
            }
        }
        System.out.println("updatat");
    }

    /**
     * Deletes the records and the loaded tasks that share the task's id, in both lists.
     */
    private void removeTaskRecords(MapData task) {
        for (int i = 0; i < entries.size(); i++) {
            if (task.id == entries.elementAt(i)[0]) {
                entries.removeElementAt(i);
            }
        }
        for (int i = 0; i < tasks.size(); i++) {
            if (task.id == tasks.elementAt(i).id) {
                tasks.removeElementAt(i);
            }
        }
    }

    /**
     * Presence is checked against the records, while the task itself is looked up among the loaded
     * tasks.
     */
    public final void removeTask(int taskId) {
        if (!this.containsTask(taskId)) {
            System.out.println("任务管理器中没有该任务");
        } else {
            MapData task = this.getTask(taskId);
            this.removeTaskRecords(task);
        }
    }

    /**
     * Makes the given id the active task: the leader's eventId follows it, and the main mission
     * with that id is loaded unless a record for it already exists.
     */
    public final void setState(int state) {
        this.state = state;
        this.game.party.members[this.game.party.leaderIndex].eventId = state;
        this.addTaskFromFactory(state, 1);
    }

    /**
     * Removes the task, then clears both the active id and the leader's eventId to 0.
     */
    public final void finishTask(int taskId) {
        this.removeTask(taskId);
        this.state = 0;
        this.game.party.members[this.game.party.leaderIndex].eventId = 0;
    }

    /**
     * Reloads every task from its record: a -1 record is loaded as a main mission, any other as a
     * mission. The saved state then overwrites the task's state, so a -1 record yields state -1.
     */
    private void rebuildTasks() {
        MapData task = null;
        if (entries.isEmpty()) {
            if (tasks != null)
                tasks.removeAllElements();
        } else {
            if (!tasks.isEmpty())
                tasks.removeAllElements();
            for (int i = 0; i < entries.size(); i++) {
                if (entries.elementAt(i)[1] == -1)
                    task = ResourceLoader.loadMainMission(entries.elementAt(i)[0]);
                else
                    task = ResourceLoader.loadMission(entries.elementAt(i)[0]);
                task.state = entries.elementAt(i)[1];
                tasks.addElement(task);
            }
        }
    }

    /**
     * Searches only the records, so a task counts as present once addTask or setEntries holds its
     * id.
     */
    public final boolean containsTask(int taskId) {
        if (entries != null && !entries.isEmpty()) {
            for (int j = 0; j < entries.size(); j++) {
                if (taskId == entries.elementAt(j)[0])
                    return true;
            }
            return false;
        } else
            return false;
    }

    /**
     * Reads the loaded task's live state, which may differ from its record until updateTask runs.
     * The -1 returned for a missing task is the same value a task rebuilt from a -1 record holds.
     */
    public final int getTaskState(int taskId) {
        if (tasks.isEmpty())
            return -1;
        for (int j = 0; j < tasks.size(); j++) {
            if (taskId == tasks.elementAt(j).id)
                return tasks.elementAt(j).state;
        }
        return -1;
    }

    public final MapData getTask(int taskId) {
        if (tasks.isEmpty()) return null;
        for (int j = 0; j < tasks.size(); j++) {
            if (taskId == tasks.elementAt(j).id)
                return tasks.elementAt(j);
        }
        System.out.println("管理器中没有该任务");
        return null;
    }

    public final String getTaskName(int taskId) {
        if (tasks.isEmpty())
            return null;
        for (int j = 0; j < tasks.size(); j++) {
            if (taskId == tasks.elementAt(j).id)
                return tasks.elementAt(j).name;
        }
        return null;
    }

    /**
     * State 3 is the done state, the value tryCompleteTask assigns.
     */
    public final boolean isTaskDone(int taskId) {
        if (!containsTask(taskId)) return false;
        int s = getTaskState(taskId);
        if (s != 3)
            return false;
        else
            return true;
    }

    /**
     * Returns the stored record arrays themselves, so later updateTask calls change their values;
     * an empty list gives null.
     */
    public final int[][] getEntries() {
        if (entries.isEmpty()) return null;
        int[][] result = new int[entries.size()][];
        for (int i = 0; i < result.length; i++) {
            result[i] = entries.elementAt(i);
        }
        return result;
    }

    /**
     * A null array leaves everything unchanged; otherwise the given arrays become the records and
     * the loaded tasks are rebuilt from them.
     */
    public final void setEntries(int[][] saved) {
        if (saved == null)
            return;
        if (!entries.isEmpty())
            entries.removeAllElements();
        for (int i = 0; i < saved.length; i++) {
            entries.addElement(saved[i]);
        }
        rebuildTasks();
    }

    /**
     * Each case checks the condition for the current state's task and sets its state to 3. This
     * changes only the loaded task; its record keeps the old state until updateTask copies it.
     */
    public final void tryCompleteTask() {
        switch (this.state) {
            case 8:
                // Needs at least 3 each of mission goods 1 and 3, and removes them once the task
                // is marked.
                if (game.gameData.getMissionGoodById(1).owned >= 3 &&
                        game.gameData.getMissionGoodById(3).owned >= 3) {
                    game.gameData.getMissionGoodById(1).owned -= 3;
                    game.gameData.getMissionGoodById(3).owned -= 3;
                    getTask(this.state).state = 3;
                }
                break;
            case 9:
                // Needs one of mission good 2 and removes it.
                if (game.gameData.getMissionGoodById(2).owned >= 1) {
                    game.gameData.getMissionGoodById(2).owned -= 1;
                    getTask(this.state).state = 3;
                }
                break;
            // Besides marking the task, this case removes it through finishTask, so the state 3
            // goes with it; the resets after it repeat what finishTask already did.
            case 100: {
                Config skill = game.gameData.getEntity(2, 100);
                int skillLevel = game.party.members[game.party.leaderIndex].stats.cooldowns[3];
                if (skill != null && skill.id == 1 && skillLevel >= 1) {
                    getTask(this.state).state = 3;
                    this.finishTask(this.state);
                    Npc leader = game.party.members[game.party.leaderIndex];
                    this.state = 0;
                    leader.eventId = 0;
                }
                break;
            }
            // Unlike case 100, the task stays loaded at state 3; only the active id and the
            // leader's eventId are reset.
            case 102: {
                int skillLevel = game.party.members[game.party.leaderIndex].stats.cooldowns[2];
                if (skillLevel >= 2) {
                    getTask(this.state).state = 3;
                    Npc leader = game.party.members[game.party.leaderIndex];
                    this.state = 0;
                    leader.eventId = 0;
                }
                break;
            }
            // Cases 103 to 105 only mark the task and leave the active id and eventId as they are.
            case 103: {
                Equipment item = game.gameData.findItemOfType(1, 23, 1, 0, 0, 5);
                if (item != null) {
                    getTask(this.state).state = 3;
                }
                break;
            }
            case 104: {
                if (game.gameData.getEntityFromType(4, 5) != null) {
                    getTask(this.state).state = 3;
                }
                break;
            }
            case 105: {
                if (game.gameData.getEntityFromType(4, 8) != null) {
                    getTask(this.state).state = 3;
                }
                break;
            }
        }
    }
}
