/*
 * Plays a cutscene script on top of a MapScreen. The script's NPC rows become Npc sprites in the
 * map's layer manager, and its numbered step sections run one at a time through runCommands.
 * Commands either change game state at once (party, stock, missions, money, camera) or set a mode.
 * While a mode is set, update(), paint() and onKeyPressed() route to its handler, which walks NPCs
 * with collision against the middle layer, scrolls the shared static camera, shows dialogs,
 * letterbox or text screens, or plays AnimSprite effects. When the step counter passes stepCount,
 * the exit section runs, map NPC visibility is restored and world.endScript() is called.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;

/**
 * Runs one cutscene script. loadAssets() reads /res/flash/<scriptIndex>.txt, and nextStep() executes the
 * stepN section, whose commands pick a mode. update(), paint() and onKeyPressed() then drive that
 * mode until its handler calls nextStep(). Commands that set no mode take effect at once and never
 * advance the script on their own.
 */
public final class ScriptScene extends Scene implements MenuListener {
	/**
	 * Map the script plays on. Its layerManager receives the script NPCs, and its baseLayer size
	 * bounds walking and camera scrolling.
	 */
	private MapScreen world;
	private GameMain session;
	/**
	 * Source of stepNum, the stepN and exit sections, the NPC rows and the talk tables. release()
	 * closes it and sets it to null.
	 */
	private ScriptLoader script;
	/**
	 * Dialog for talk, actionTalk and chooseTalk. Every nextStep() call releases it first, so a
	 * dialog never outlives its step.
	 */
	private MenuScreen dialogPlayer;
	/**
	 * Read only by loadAssets(), so it must name the script before the constructor runs. The nextIndex
	 * command rewrites it for the following scene.
	 */
	public static int scriptIndex = 0;

	// NPC脚本解释器的运行模式
	//   0 = 对话    1 = 带动画的对话    3 = NPC路径移动
	//   4 = 循环播放指定 NPC 动画   5 = 屏幕闪烁效果   6 = 空白文字提示
	//   7 = 脚本动作演出    8 = 图片覆盖层   9 = 地图镜头平滑移动
	//   10 = 动画技能特效   11 = 黑边开合
	// 	 12 = 装备等界面 13 = 滚动文字 14 = 需要选择的指令
	private int mode;

	/**
	 * TaskScreen for action type 11, created on first paint or update. The menu command in
	 * onCommand releases it and sets it back to null.
	 */
	private Scene overlay;
	/**
	 * Chapter screen for action type 57, created lazily. It is never cleared here, so a second
	 * type-57 action reuses the same instance.
	 */
	private ChapterScene chapterScene;
	/**
	 * Text shown by modes 6 and 13. drawBlank, drawBlankBox and imgString set it.
	 */
	private String text;
	/**
	 * Image for mode 8. It is loaded on the first mode-8 paint and kept for later ones.
	 */
	private Image image;
	/**
	 * imageX and imageY are screen positions. They are taken from tile coordinates minus the
	 * camera when the command runs, so later camera moves do not shift the image.
	 */
	private int imageX;
	private int imageY;

	/**
	 * Read by refreshScene. When false, every map NPC with id 100 or more stays hidden at the end
	 * of the script, the leader's map sprite included.
	 */
	private boolean showPlayer;

	// 脚本执行的当前步骤索引，对应 stepN 标签
	private int step;

	//  脚本文件中定义的总步骤数
	private int stepCount;

	/**
	 * Counts updateEffects calls. It decides effect timing and is reset by the effect command and
	 * by drawBlank with text.
	 */
	private int tick;

	//  脚本中加载的 NPC 实例列表
	private Npc[] npcs;

	// 移动目标坐标与每帧移动速度
	private int targetX;
	private int targetY;
	/**
	 * Pixels moved per walk step or per camera step. It must be positive, or walking and camera
	 * moves never reach their target.
	 */
	private int speed;

	// 当前操作的 NPC 索引
	private int activeNpc;

	/**
	 * Indices into npcs for a groupWalk. A null or one-element array means a single walker given
	 * by activeNpc. It is set to null when the group arrives or gives up, and update() uses that
	 * to stop stepping the group.
	 */
	private int[] groupMembers;
	/**
	 * Indices into npcs that updateEffects animates each update while effectsOn is true.
	 */
	private int[] effectTargets = null;
	/**
	 * Round-robin position in groupMembers. walkStep advances it before each move.
	 */
	private int groupCursor;

	//  对话时指示说话 NPC 的小手精灵
	private Sprite cursorSprite;
	/**
	 * Frame counter shared by modes 4, 5, 6, 7, 8, 11 and 13. The command that enters one of these
	 * modes resets it to 0.
	 */
	private int frame;
	/**
	 * Number of updates mode 6 lasts. drawBlank only ever sets it to 5.
	 */
	private int blankDuration;
	/**
	 * Index of the NPC a walk heads to and turns toward on arrival. -1 means the walk targets
	 * fixed coordinates.
	 */
	private int faceTarget;
	/**
	 * One row per NPC definition. In addNpc a row of length 1 holds only a code, a row of length 9
	 * adds a placement code in column 8, and any other row is read through columns 0 to 7.
	 */
	private String[][] npcRows;
	/**
	 * Set by a walk method when the last move hit the middle layer and was undone. walkStep clears
	 * it before each move, and the moveToward methods use it to fall back to the other axis.
	 */
	private boolean blocked;
	/**
	 * Chooses which axis walkStep tries first. It flips after repeated blocks.
	 */
	private boolean xFirst;
	/**
	 * While true, update() calls updateEffects every frame before the mode handler, whatever the
	 * mode. The effect command sets it, and iseffect&0 and loadAssets clear it.
	 */
	private boolean effectsOn;
	/**
	 * In mode 1, decides whether animA, animB and animC are painted under the dialog.
	 */
	private boolean showEffects;

	/**
	 * Counts consecutive blocked moves and is reset by any successful move. A count above 1 makes
	 * walkStep flip the axis and count a retry.
	 */
	private int blockCount;
	/**
	 * Axis flips during walks. Above 5, walkStep abandons the walk and runs the next step. It is
	 * reset only on that path, so flips from earlier walks also count toward the limit.
	 */
	private int retryCount;
	/**
	 * Selects the scripted sequence in drawAction and updateAction. Only 2, 3, 7, 8, 11, 22, 27
	 * and 57 do anything.
	 */
	private int actionType;
	/**
	 * lineImage, headImage3, headImage4 and bubbleImage are loaded together on the first paint of
	 * action type 3.
	 */
	private Image lineImage;
	private Image headImage3;
	private Image headImage4;
	private Image bubbleImage;
	/**
	 * Effect sprites shared by the attack commands and the action sequences. The code sets loaded
	 * to false on a sprite before dropping it.
	 */
	private AnimSprite animA;
	private AnimSprite animB;
	private AnimSprite animC;
	/**
	 * 1 turns effect targets to row 0 for the first 9 ticks and to row 1 after that. 3 makes them
	 * blink. It stays in force across steps until set again.
	 */
	private int effectType;

	/**
	 * Read by onShow. When set, showing the scene again reruns the step that ran last instead of
	 * going on. loadAssets and onShow clear it.
	 */
	public static boolean stepBack;
	/**
	 * -1 means no UI screen. reset() clears it when the setUi screen is left.
	 */
	private int uiType = -1;
	/**
	 * Screen for setUi. It is created from uiType on the first paint, key or command that needs
	 * it.
	 */
	private MenuScreen2 uiScreen;
	/**
	 * Created and laid out on the first mode-13 paint, then reset and dropped when the text has
	 * finished.
	 */
	private ScrollText scrollText;
	/**
	 * Step number that onShow jumps to after a chooseTalk when stepBack is not set.
	 */
	private int chooseStep;

	/**
	 * loadAssets() runs here, so the map's own NPCs are hidden and the first step has already executed
	 * when the constructor returns.
	 */
	public ScriptScene(GameMain canvas, MapScreen world) {
		// world and session must be assigned before loadAssets, which hides world.npcs and reads
		// the party through session.
		this.session = canvas;
		this.world = world;
		loadAssets();
	}

	/**
	 * Returns the index of the first non-null NPC whose id matches key, or -1. Ids 100/39, 101/40
	 * and 102/49 count as the same in either direction. Example: key 39 matches an NPC with id 100
	 * or id 39, whichever comes first in the array.
	 */
	private int findNpcIndex(int key) {
		for (int idx = 0; idx < npcs.length; idx++) {
			if (npcs[idx] != null) {
				if (npcs[idx].id == 100 && key == 39) {
					return idx;
				}
				if (npcs[idx].id == 101 && key == 40) {
					return idx;
				}
				if (npcs[idx].id == 102 && key == 49) {
					return idx;
				}
				if (npcs[idx].id == 39 && key == 100) {
					return idx;
				}
				if (npcs[idx].id == 40 && key == 101) {
					return idx;
				}
				if (npcs[idx].id == 49 && key == 102) {
					return idx;
				}
				if (npcs[idx].id == key) {
					return idx;
				}
			}
		}
		return -1;
	}

	/**
	 * Reads the script, builds the hand cursor, hides the map's own NPCs and allocates one npcs
	 * slot per NPC row. It then runs the commands from readSteps and, if stepCount is positive,
	 * runs step1. It always returns true.
	 */
	public final boolean loadAssets() {
		script = new ScriptLoader(
			new StringBuffer().append("/res/flash/")
				.append(scriptIndex).append(".txt").toString());
		stepCount = script.data.getInt("stepNum");
		Image image = GameUtil.loadImage("/res/clewinfo/hua1.png");
		// The cursor image is cut into four equal frames across its width. The frame sequence
		// shows each frame for three nextFrame calls.
		cursorSprite = new Sprite(image, image.getWidth() >> 2, image.getHeight());
		cursorSprite.setFrameSequence(new int[]{0, 0, 0, 1, 1, 1, 2, 2, 2, 3, 3, 3});
		for (int i = 0; i < world.npcs.length; i++) {
			world.npcs[i].setVisible(false);
		}
		npcRows = script.readRows();
		// npcs is allocated only when the script has NPC rows.
		if (npcRows != null) {
			npcs = new Npc[npcRows.length];
		}
		// These commands run before step is set to 1, so a nextStep command among them is
		// overwritten by the next line.
		runCommands(script.readSteps());
		step = 1;
		stepBack = false;
		effectsOn = false;
		if (stepCount > 0) {
			nextStep();
		}
		return true;
	}

	// 执行脚本中当前步骤的所有指令
	private void runCommands(String[] lines) {
		// A step label with no commands moves straight on to the following step. step is taken
		// back by one after it, since the nextStep() that called this adds 1 on return.
		if (lines == null) {
			step++;
			nextStep();
			step--;
			return;
		}
		// Each line is split on '&', and the first field names the command. Unknown names print a
		// diagnostic and are skipped. When several commands in one step set mode, the last one
		// wins. A step that sets none leaves the previous mode and its state in place.
		commandLoop: for (int i = 0; i < lines.length; i++) {
			String[] parts;
			if ((parts = GameUtil.split(lines[i], "&"))[0].equals("addNpc")) {
				int index = Integer.parseInt(parts[1]);
				// A one-column row holds only a code. Code 100 reuses the party leader sprite
				// itself. Other codes reuse the party sprite with that id, placed 16 px to the
				// leader's right per unit above 100, so code 102 sits at leader x + 32.
				if (npcRows[index].length == 1) {
					int code = Integer.parseInt(npcRows[index][0]);
					System.out.println(
						new StringBuffer().append("ab").append(code).toString());
					if (code == 100) {
						// Code 100 puts the leader object itself into npcs, so moving this NPC
						// moves the party leader.
						npcs[index] = session.party.members[session.party.leaderIndex];
					} else {
						// If several members share the code, the last one wins.
						for (int m = 0; m < session.party.members.length; m++) {
							if (session.party.members[m].id == code) {
								npcs[index] = session.party.members[m];
							}
						}
						npcs[index].setPosition(
							session.party.members[session.party.leaderIndex].getX() + 16 * (code - 100),
							session.party.members[session.party.leaderIndex].getY());
					}
					npcs[index].setVisible(true);
					session.party.members[session.party.leaderIndex].setVisible(true);
					// The sprite is inserted at layer index 2. The insert after this branch moves
					// it again.
					world.layerManager.insert(npcs[index], 2);
				} else if (npcRows[index].length == 9) {
					// The full row builds the sprite, then column 8 overrides its position the
					// same way a code row does. Example: column 8 = 101 places it at leader x +
					// 16, on the leader's row.
					createNpc(index, getNpcId(index), getNpcX(index), getNpcY(index),
						getNpcDirection(index), getNpcCols(index), getNpcRows(index),
						loadNpcImage(index));
					npcs[index].setPosition(
						session.party.members[session.party.leaderIndex].getX()
							+ (Integer.parseInt(npcRows[index][8]) - 100) * 16,
						session.party.members[session.party.leaderIndex].getY());
					npcs[index].setVisible(true);
					if (npcs[index].id == 100 || npcs[index].id == 39
						|| npcs[index].id == 41) {
						world.layerManager.insert(npcs[index], 1);
					} else {
						world.layerManager.insert(npcs[index], world.layerManager.getSize() <= 2
							? world.layerManager.getSize() - 1 : 2);
					}
				} else {
					// Rows of other lengths place the sprite at its tile position from columns 2
					// and 3.
					createNpc(index, getNpcId(index), getNpcX(index), getNpcY(index),
						getNpcDirection(index), getNpcCols(index), getNpcRows(index),
						loadNpcImage(index));
				}
				// LayerManager.insert first removes a layer that is already present, so this final
				// insert repositions the NPC rather than adding it twice. The index is 1 for ids
				// 100, 39 and 41, otherwise 2, or size - 1 when the manager holds at most two
				// layers.
				LayerManager layers;
				Npc npc;
				int layerIndex;
				if (npcs[index].id == 100 || npcs[index].id == 39
					|| npcs[index].id == 41) {
					layers = world.layerManager;
					npc = npcs[index];
					layerIndex = 1;
				} else {
					layers = world.layerManager;
					npc = npcs[index];
					layerIndex = world.layerManager.getSize() <= 2
						? world.layerManager.getSize() - 1 : 2;
				}
				layers.insert(npc, layerIndex);
			} else if (parts[0].equals("removeNpc")) {
				// removeNpc hides the sprite and takes it out of the layer manager but keeps it in
				// npcs, so later commands can still address it and release() still sees it.
				npcs[Integer.parseInt(parts[1])].setVisible(false);
				world.layerManager.remove(npcs[Integer.parseInt(parts[1])]);
			} else if (parts[0].equals("delTeam")) {
				// The argument is an index into party.members. The member object at that index is
				// what gets removed.
				session.party
					.removeMember(session.party.members[Integer.parseInt(parts[1])]);
			} else if (parts[0].equals("addTeam") || parts[0].equals("inTeam")) {
				session.party.addMember(Integer.parseInt(parts[1]));
				// The number passed to addMember is compared with leaderIndex. When they are
				// equal, the leader is shown and inserted at layer 2.
				if (Integer.parseInt(parts[1]) == session.party.leaderIndex) {
					session.party.members[session.party.leaderIndex].setVisible(true);
					world.layerManager
						.insert(session.party.members[session.party.leaderIndex], 2);
				}
			} else if (parts[0].equals("removeTeam")) {
				session.party.removeMemberAt(Integer.parseInt(parts[1]));
			} else if (parts[0].equals("winX")) {
				// winX and winY take tiles, 16 px each, and set the camera directly without the
				// clamping that scrollCamera applies.
				MapScreen.cameraX = Integer.parseInt(parts[1]) * 16;
			} else if (parts[0].equals("winY")) {
				MapScreen.cameraY = Integer.parseInt(parts[1]) * 16;
			} else if (parts[0].equals("groupWalk")) {
				// Fields are target tile x, target tile y, speed, count, then count NPC indices.
				// Example: groupWalk&10&5&4&2&0&1 targets pixel (160,80) at speed 4 for NPCs 0 and
				// 1.
				targetX = Integer.parseInt(parts[1]) * 16;
				targetY = Integer.parseInt(parts[2]) * 16;
				speed = Integer.parseInt(parts[3]);
				int count = Integer.parseInt(parts[4]);
				groupMembers = new int[count];
				for (int i1 = 0; i1 < count; i1++) {
					groupMembers[i1] = Integer.parseInt(parts[5 + i1]);
				}
				faceTarget = -1;
				mode = 3;
			} else if (parts[0].equals("walk")) {
				// Five fields give tile coordinates, speed and walker. Otherwise the walker heads
				// for NPC faceTarget's current pixel position and turns to face it on arrival.
				// Example: walk&3&2&1 walks NPC 1 toward NPC 3 at speed 2.
				if (parts.length == 5) {
					targetX = Integer.parseInt(parts[1]) * 16;
					targetY = Integer.parseInt(parts[2]) * 16;
					speed = Integer.parseInt(parts[3]);
					activeNpc = Integer.parseInt(parts[4]);
					faceTarget = -1;
				} else {
					faceTarget = Integer.parseInt(parts[1]);
					targetX = npcs[faceTarget].getX();
					targetY = npcs[faceTarget].getY();
					speed = Integer.parseInt(parts[2]);
					activeNpc = Integer.parseInt(parts[3]);
				}
				mode = 3;
			} else if (parts[0].equals("talk")) {
				startTalk(script.loadTalk(parts[1]));
				// Mode 0 shows only the dialog and cursor. actionTalk's mode 1 also paints the
				// effect sprites while showEffects is true.
				mode = 0;
			} else if (parts[0].equals("actionTalk")) {
				startTalk(script.loadTalk(parts[1]));
				mode = 1;
			} else if (parts[0].equals("getExperience")) {
				// Experience and skill points go only to the current party leader.
				session.party.members[session.party.leaderIndex].stats
					.gainExp(Integer.parseInt(parts[1]));
			} else if (parts[0].equals("getMedicine")) {
				session.gameData.addToStock(
					session.gameData.getBuildingById(Integer.parseInt(parts[1])), 1, 0, 0, 0);
			} else if (parts[0].equals("ComboGoods")) {
				session.gameData.addToStock(
					session.gameData.getComboGoodById(Integer.parseInt(parts[1])), 1, 0,
					0, 0);
			} else if (parts[0].equals("removeMedicine")) {
				session.gameData.removeFromStock(
					session.gameData.getBuildingById(Integer.parseInt(parts[1])), 1, 0);
			} else if (parts[0].equals("getTrick")) {
				session.gameData.addToStock(
					session.gameData.getSkillById(Integer.parseInt(parts[1])), 1, 0, 0, 0);
			} else if (parts[0].equals("removeTrick")) {
				session.gameData.removeFromStock(
					session.gameData.getSkillById(Integer.parseInt(parts[1])), 1, 0);
			} else if (parts[0].equals("getMissionGoods")) {
				session.gameData.addToStock(
					session.gameData.getMissionGoodById(Integer.parseInt(parts[1])), 1, 0,
					0, 0);
			} else if (parts[0].equals("removeMissionGoods")) {
				session.gameData.removeFromStock(
					session.gameData.getMissionGoodById(Integer.parseInt(parts[1])), 1, 0);
			} else if (parts[0].equals("getMission")) {
				session.missionManager.setState(Integer.parseInt(parts[1]));
			} else if (parts[0].equals("completeMission")) {
				session.missionManager.finishTask(Integer.parseInt(parts[1]));
			} else if (parts[0].equals("getEquipment")) {
				int type;
				// The third field picks the addToStock arguments: 0, above 6, or anything else.
				// Example: type 8 calls addToStock(entity, 5, 8, 10, 75).
				if ((type = Integer.parseInt(parts[2])) == 0) {
					session.gameData.addToStock(
						session.gameData.getEntity(1, Integer.parseInt(parts[1])), 0,
						0, 0, 0);
				} else if (type > 6) {
					session.gameData.addToStock(
						session.gameData.getEntity(1, Integer.parseInt(parts[1])), 5,
						type, 10, 75);
				} else {
					session.gameData.addToStock(
						session.gameData.getEntity(1, Integer.parseInt(parts[1])), 0,
						type, 1, 0);
				}
			} else if (parts[0].equals("removeEquipment")) {
				// 不做处理
			} else if (parts[0].equals("openBox")) {
				// Opens the first box with a matching id and sets eventStates[boxId - 1] to 1, so
				// box ids start at 1. With no matching box nothing happens.
				int boxId = Integer.parseInt(parts[1]);
				int i1 = 0;
				for (;;) {
					if (i1 >= world.boxes.length) {
						continue commandLoop;
					}
					if (world.boxes[i1].id == boxId) {
						world.boxes[i1].open();
						session.eventStates[boxId - 1] = 1;
						continue commandLoop;
					}
					i1++;
				}
			} else if (parts[0].equals("getMoney")) {
				// getMoney and removeMoney both use addScore, the second with the negated amount.
				session.gameData.addScore(Integer.parseInt(parts[1]));
			} else if (parts[0].equals("getSkillPoint")) {
				session.party.members[session.party.leaderIndex].stats
					.addSkillPoints(Integer.parseInt(parts[1]));
			} else if (parts[0].equals("removeMoney")) {
				session.gameData.addScore(-Integer.parseInt(parts[1]));
			} else if (parts[0].equals("fight")) {
				// fight and map switch game state at once, but the rest of this step's commands
				// still run, because the loop continues.
				FightScene.setTxtFile(new StringBuffer()
					.append("/res/fightImg/").append(parts[1]).append(".txt").toString());
				session.switchState(6);
			} else if (parts[0].equals("map")) {
				MapScreen.stageId = Integer.parseInt(parts[1]);
				session.switchState(4);
			} else if (parts[0].equals("dir")) {
				npcs[Integer.parseInt(parts[1])].setDirection(Integer.parseInt(parts[2]));
			} else if (parts[0].equals("surface")) {
				// Mode 4 turns the NPC through its directions; updateSurface ends it.
				activeNpc = Integer.parseInt(parts[1]);
				frame = 0;
				mode = 4;
			} else if (parts[0].equals("imgString")) {
				// Mode 8 waits until onKeyPressed receives key code 8.
				text = parts[1];
				imageX = Integer.parseInt(parts[2]) * 16 - MapScreen.cameraX;
				imageY = Integer.parseInt(parts[3]) * 16 - MapScreen.cameraY;
				mode = 8;
				frame = 0;
			} else if (parts[0].equals("winMove")) {
				mode = 9;
				// The target is in tiles, 16 px each. moveCameraToTarget moves toward it one axis
				// at a time.
				targetX = Integer.parseInt(parts[1]) * 16;
				targetY = Integer.parseInt(parts[2]) * 16;
				speed = Integer.parseInt(parts[3]);
			} else if (parts[0].equals("effect")) {
				// Fields are a count, then that many NPC indices. The effect keeps running across
				// later steps until iseffect&0.
				int count = Integer.parseInt(parts[1]);
				effectTargets = new int[count];
				for (int i1 = 0; i1 < count; i1++) {
					effectTargets[i1] = Integer.parseInt(parts[i1 + 2]);
				}
				tick = 0;
				effectsOn = true;
			} else if (parts[0].equals("action")) {
				// Mode 7 hands each update to updateAction and each paint to drawAction for this
				// actionType.
				actionType = Integer.parseInt(parts[1]);
				showEffects = true;
				mode = 7;
				frame = 0;
			} else if (parts[0].equals("drawBlank")) {
				frame = 0;
				// With exactly one argument, that argument is ignored and there is no text. On the
				// last step this gives a blank black screen for blankDuration updates; on any
				// other step it gives the letterbox of mode 11. With more fields, the text scrolls
				// in mode 13.
				if (parts.length == 2) {
					text = "";
					if (step == stepCount) {
						blankDuration = 5;
						mode = 6;
					} else {
						mode = 11;
					}
				} else {
					text = parts[1];
					tick = 0;
					mode = 13;
				}
			} else if (parts[0].equals("changeFrame")) {
				// Sets the sprite frame directly. The next animateStep or setDirection can replace
				// it.
				npcs[Integer.parseInt(parts[1])].setFrame(Integer.parseInt(parts[2]));
			} else if (parts[0].equals("attack")) {
				activeNpc = Integer.parseInt(parts[1]);
				// Fields are NPC index, animation base name under /res/flash/, then target tile x
				// and y. The NPC is hidden while the effect plays, and updateAttack moves both
				// each update.
				animA = new AnimSprite(
					new StringBuffer().append("/res/flash/").append(parts[2]).append(".b")
						.toString(),
					new StringBuffer().append("/res/flash/").append(parts[2]).append(".png")
						.toString());
				animA.setPosition(npcs[activeNpc].getX() - MapScreen.cameraX,
					npcs[activeNpc].getY() - MapScreen.cameraY);
				npcs[activeNpc].setVisible(false);
				// A target x of 0 keeps the effect in place, and y is then ignored. Otherwise the
				// distance is spread over frameCount - 1 updates with integer division. Example: a
				// target at tile 10 (160 px), an NPC at map x 96 and a 5-frame
				// animation moves 16 px per update. Such an animation needs at least 2 frames.
				targetX = Integer.parseInt(parts[3]);
				targetY = targetX != 0 ? Integer.parseInt(parts[4]) : 0;
				if (targetX != 0) {
					targetX = targetX * 16;
					targetY = targetY * 16;
					targetX = (targetX - npcs[activeNpc].getX())
						/ (animA.getFrameCount() - 1);
					targetY = (targetY - npcs[activeNpc].getY())
						/ (animA.getFrameCount() - 1);
				}
				mode = 10;
			} else if (parts[0].equals("attack1")) {
				activeNpc = Integer.parseInt(parts[1]);
				animA = new AnimSprite(
					new StringBuffer().append("/res/flash/").append(parts[2]).append(".b")
						.toString(),
					new StringBuffer().append("/res/flash/").append(parts[2]).append(".png")
						.toString());
				// attack1 places the animation one animation height below the NPC and never moves
				// it.
				animA.setPosition(npcs[activeNpc].getX() - MapScreen.cameraX,
					npcs[activeNpc].getY() + animA.getHeight()
						- MapScreen.cameraY);
				npcs[activeNpc].setVisible(false);
				targetX = 0;
				targetY = 0;
				mode = 10;
			} else if (parts[0].equals("npcMove")) {
				activeNpc = Integer.parseInt(parts[1]);
				// Moves by raw pixels, not tiles, and at once.
				npcs[activeNpc].move(Integer.parseInt(parts[2]),
					Integer.parseInt(parts[3]));
			} else if (parts[0].equals("npcPosition")) {
				// Places the NPC at tile coordinates, 16 px each.
				npcs[Integer.parseInt(parts[1])].setPosition(
					Integer.parseInt(parts[2]) * 16, Integer.parseInt(parts[3]) * 16);
			} else if (parts[0].equals("nextIndex")) {
				// Only changes which script the next loadAssets() reads; the current script keeps
				// running.
				scriptIndex = Integer.parseInt(parts[1]);
				if (world.triggerChecker != null) {
					world.triggerChecker.loadTriggers();
				}
			} else if (parts[0].equals("effectType")) {
				effectType = Integer.parseInt(parts[1]);
			} else if (parts[0].equals("inFight")) {
				session.party.enterFight(Integer.parseInt(parts[1]));
			} else if (parts[0].equals("outFight")) {
				session.party.leaveFight(Integer.parseInt(parts[1]));
			} else if (parts[0].equals("showPlayer")) {
				// Any value other than "true" turns showPlayer off.
				showPlayer = parts[1].equals("true");
			} else if (parts[0].equals("moveBlank")) {
				// Mode 11 closes and reopens the letterbox over 18 updates.
				mode = 11;
				frame = 0;
			} else if (parts[0].equals("flashScreen")) {
				// Mode 5 paints red on 3 of every 4 frames and moves on during the 12th update.
				mode = 5;
				frame = 0;
			} else if (parts[0].equals("iseffect")) {
				// Only 0 turns effects off; other values leave effectsOn as it is.
				if (Integer.parseInt(parts[1]) == 0) {
					effectsOn = false;
				}
			} else if (parts[0].equals("setUi")) {
				uiType = Integer.parseInt(parts[1]);
				// Mode 12 shows a MenuScreen2 built from uiType. Leaving it calls reset(), which
				// runs the next step.
				mode = 12;
			} else if (parts[0].equals("drawBlankBox")) {
				// Same text screen as drawBlank with text, but it resets frame, which
				// drawTextScroll counts, instead of tick.
				text = parts[1];
				mode = 13;
				frame = 0;
			} else if (parts[0].equals("chooseTalk")) {
				mode = 14;
				startTalk(script.loadTalk(parts[1]));
				// The step to jump to when the scene is shown again; see onShow.
				chooseStep = Integer.parseInt(parts[2]);
			} else if (parts[0].equals("nextStep")) {
				// nextStep() adds 1 after this section returns, so the step after parts[1] runs
				// next. Example: nextStep&5 inside step 3 sets step to 5, it becomes 6, and step6
				// is the next section run.
				step = Integer.parseInt(parts[1]);
			} else if (parts[0].equals("openHorse")) {
				GameMain.isSkillUnlocked = true;
				GameMain.isEquipmentUnlocked = true;
				session.saveGameData();
			} else {
				System.out.println(
					new StringBuffer().append("////////---").append(parts[0])
						.append("---////////////////////").toString());
				System.out.println("the action is error! please check it!");
				System.out.println("/////////////////////////////////////");
			}
		}
	}

	// 脚本结束后刷新场景：执行 exit 段指令、恢复地图 NPC 可见性、将队长重新插入图层
	private void refreshScene() {
		// Exit commands run first, so they can still change NPCs before visibility is reset.
		if (script.data.getStringArray("exit") != null) {
			runCommands(script.data.getStringArray("exit"));
		}
		for (int i = 0; i < world.npcs.length; i++) {
			// Map NPCs with id 100 or more stay visible only if they are the leader and showPlayer
			// is true. Every other map NPC is shown.
			if (world.npcs[i].id >= 100
				&& (session.party.members[session.party.leaderIndex].id != world.npcs[i].id
					|| !showPlayer)) {
				world.npcs[i].setVisible(false);
			} else {
				world.npcs[i].setVisible(true);
			}
		}
		int i = 0;

		// If any script NPC has the leader's id, the leader is inserted again: at index 1 when the
		// map has a top layer, otherwise at 0.
		while (i < npcs.length) {
			if (npcs[i] == null
				|| npcs[i].id != session.party.members[session.party.leaderIndex].id) {
				i++;
				continue;
			}
			if (world.topLayer != null) {
				world.layerManager
					.insert(session.party.members[session.party.leaderIndex], 1);
			} else {
				world.layerManager
					.insert(session.party.members[session.party.leaderIndex], 0);
			}
			break;
		}
		world.endScript();
	}

	// 将对话数据装入 DialogPanel 并创建 MenuScreen 显示对话界面
	private void startTalk(String[][] rows) {
		// selectSet(0) starts the dialog at its first set, and the controller link sends the
		// dialog's callbacks back to this scene. updateCursor then places the hand over the first
		// speaker.
		StringTables table;
		(table = new StringTables()).labelTable = rows;
		DialogPanel dialog;
		(dialog = new DialogPanel(session)).currentDialog = table;
		dialog.selectSet(0);
		dialog.controller = this;
		dialogPlayer = new MenuScreen(session, dialog);
		dialogPlayer.loadAssets();
		updateCursor();
	}

	private void disposeDialog() {
		// nextStep checks dialogPlayer for null, so it must be cleared here after release.
		dialogPlayer.release();
		dialogPlayer = null;
	}

	private void scrollCamera(int dx, int dy) {
		// The view is 240 x 320. After the move, each edge is clamped only when the map is large
		// enough on that axis. Example: a map 400 px wide with cameraX 150 and dx 20 gives 170;
		// 170 + 240 exceeds 400, so cameraX becomes 160.
		MapScreen.cameraY += dy;
		MapScreen.cameraX += dx;
		if (MapScreen.cameraX < 0 && world.baseLayer.getWidth() > 240) {
			MapScreen.cameraX = 0;
		}
		if (MapScreen.cameraY < 0 && world.baseLayer.getHeight() > 320) {
			MapScreen.cameraY = 0;
		}
		if (MapScreen.cameraX + 240 > world.baseLayer.getWidth()
			&& world.baseLayer.getWidth() >= 240) {
			MapScreen.cameraX = world.baseLayer.getWidth() - 240;
		}
		if (MapScreen.cameraY + 320 > world.baseLayer.getHeight()
			&& world.baseLayer.getHeight() >= 320) {
			MapScreen.cameraY = world.baseLayer.getHeight() - 320;
		}
	}

	/**
	 * Turns npc2 opposite npc1: 0 and 1 swap, 2 and 3 swap. Any other direction leaves npc2
	 * unchanged.
	 */
	private static void faceEachOther(Npc npc1, Npc npc2) {
		switch (npc1.direction) {
			case 0:
				npc2.setDirection(1);
				return;
			case 1:
				npc2.setDirection(0);
				return;
			case 2:
				npc2.setDirection(3);
				return;
			case 3:
				npc2.setDirection(2);
			default:
				return;
		}
	}

	// 每 4 次调用切换到当前方向的下一动画帧
	private static void animateStep(Npc npc) {
		// The frame is direction * framesPerDir plus a column. The first branch advances the
		// column and bumps animTick, and the second branch then also runs, because the tick is no
		// longer a multiple of 4. Each call adds 1 or 2 to animTick. From animTick 0, the column
		// advances on the 1st, 4th and 7th calls.
		if (npc.animTick % 4 == 0) {
			npc.setFrame(npc.direction * npc.framesPerDir
				+ (npc.getFrame() + 1) % npc.framesPerDir);
			npc.animTick++;
		}
		if (npc.animTick % 4 != 0) {
			npc.setFrame(npc.direction * npc.framesPerDir
				+ npc.getFrame() % npc.framesPerDir);
			npc.animTick++;
		}
	}

	private static void resetFrame(Npc npc) {
		// Shows column 0 of the current direction's row.
		npc.setFrame(npc.direction * npc.framesPerDir);
	}

	// 向上移动 NPC。如果方向不对则先转向。碰撞检测后调整地图滚屏。
	private void walkUp(Npc npc) {
		// When facing another way, the call only turns the NPC and resets animTick; that update
		// spends no movement. A move that collides with the middle layer is undone and counted in
		// blockCount.
		if (npc.direction != 1) {
			npc.setDirection(1);
			npc.animTick = 0;
			return;
		}
		animateStep(npc);
		// The NPC moves only while its y is greater than its own height.
		if (npc.getY() > npc.getHeight()) {
			npc.move(0, -speed);
			if (npc.collidesWith(world.middleLayer, false)) {
				npc.move(0, speed);
				blocked = true;
				blockCount++;
				return;
			}
			// The camera follows once the NPC is less than 160 px from the top of the view. In a
			// group walk, each member's move scrolls by speed divided by the member count.
			// Example: speed 4 with 2 members scrolls 2 px per member move.
			if (npc.getY() - MapScreen.cameraY < 160 && MapScreen.cameraY > 0) {
				if (groupMembers != null && groupMembers.length > 1) {
					scrollCamera(0, -speed / groupMembers.length);
				} else {
					scrollCamera(0, -speed);
				}
			}
			blockCount = 0;
		}
	}

	// 向右移动 NPC（方向 3 = 右）
	private void walkRight(Npc npc) {
		// Direction 3 faces right. Movement stops once x reaches the map width minus the sprite
		// width.
		if (npc.direction != 3) {
			npc.setDirection(3);
			npc.animTick = 0;
			return;
		}
		animateStep(npc);
		if (npc.getX() < world.baseLayer.getWidth() - npc.getWidth()) {
			npc.move(speed, 0);
			if (npc.collidesWith(world.middleLayer, false)) {
				npc.move(-speed, 0);
				blocked = true;
				blockCount++;
				return;
			}
			// The camera follows once the NPC is more than 120 px from the view's left edge and
			// the camera is not yet at the map's right edge.
			if (npc.getX() - MapScreen.cameraX > 120
				&& MapScreen.cameraX < world.baseLayer.getWidth() - 240) {
				if (groupMembers != null && groupMembers.length > 1) {
					scrollCamera(speed / groupMembers.length, 0);
				} else {
					scrollCamera(speed, 0);
				}
			}
			blockCount = 0;
		}
	}

	private void walkDown(Npc npc) {
		// Assigns the direction field without setDirection. On the next call, animateStep picks
		// the sprite row from it.
		if (npc.direction != 0) {
			npc.direction = 0;
			npc.animTick = 0;
			return;
		}
		animateStep(npc);
		// Movement stops once y reaches the map height minus the sprite height. The camera follows
		// past 160 px from the view's top.
		if (npc.getY() < world.baseLayer.getHeight() - npc.getHeight()) {
			npc.move(0, speed);
			if (npc.collidesWith(world.middleLayer, false)) {
				npc.move(0, -speed);
				blocked = true;
				blockCount++;
				return;
			}
			if (npc.getY() - MapScreen.cameraY > 160
				&& MapScreen.cameraY < world.baseLayer.getHeight() - 320) {
				if (groupMembers != null && groupMembers.length > 1) {
					scrollCamera(0, speed / groupMembers.length);
				} else {
					scrollCamera(0, speed);
				}
			}
			blockCount = 0;
		}
	}

	// 向左移动 NPC（方向 2 = 左）
	private void walkLeft(Npc npc) {
		// Like walkDown, this only assigns the field when turning. Movement stops once x is no
		// longer greater than the sprite width, and the camera follows within 120 px of the view's
		// left edge.
		if (npc.direction != 2) {
			npc.direction = 2;
			npc.animTick = 0;
			return;
		}
		animateStep(npc);
		if (npc.getX() > npc.getWidth()) {
			npc.move(-speed, 0);
			if (npc.collidesWith(world.middleLayer, false)) {
				npc.move(speed, 0);
				blocked = true;
				blockCount++;
				return;
			}
			if (npc.getX() - MapScreen.cameraX < 120 && MapScreen.cameraX > 0) {
				if (groupMembers != null && groupMembers.length > 1) {
					scrollCamera(-speed / groupMembers.length, 0);
				} else {
					scrollCamera(-speed, 0);
				}
			}
			blockCount = 0;
		}
	}

	// 第 0 列：NPC ID
	private int getNpcId(int index) {
		return Integer.parseInt(npcRows[index][0]);
	}

	// 第 1 列：NPC 显示名称
	private String getNpcName(int index) {
		return npcRows[index][1];
	}

	// 第 2 列：NPC 初始 X 坐标（瓦片坐标）
	private int getNpcX(int index) {
		return Integer.parseInt(npcRows[index][2]);
	}

	// 第 3 列：NPC 初始 Y 坐标（瓦片坐标）
	private int getNpcY(int index) {
		return Integer.parseInt(npcRows[index][3]);
	}

	// 第 4 列：NPC 初始方向
	private int getNpcDirection(int index) {
		return Integer.parseInt(npcRows[index][4]);
	}

	// 第 5 列：NPC 图片列数
	private int getNpcCols(int index) {
		return Integer.parseInt(npcRows[index][5]);
	}

	// 第 6 列：NPC 图片行数
	private int getNpcRows(int index) {
		return Integer.parseInt(npcRows[index][6]);
	}

	// 第 7 列：NPC 图片文件名（不含扩展名）
	private Image loadNpcImage(int index) {
		return GameUtil.loadImage(
			new StringBuffer().append("/res/npc/").append(npcRows[index][7]).append(".png")
				.toString());
	}

	// 创建并初始化 NPC 实例，设置位置、碰撞矩形、帧数等，注册到 npcs 数组
	private void createNpc(int index, int id, int x, int y, int direction,
	                       int cols, int rows, Image image) {
		// The frame size is the image split into cols x rows cells. The collision rectangle is the
		// bottom 10 px strip, so only the feet hit the middle layer. Example: a 96 x 128 image
		// with 3 columns and 4 rows gives 32 x 32 frames.
		Npc npc = new Npc(image, image.getWidth() / cols, image.getHeight() / rows);
		npcs[index] = npc;
		npcs[index].defineCollisionRectangle(0, npcs[index].getHeight() - 10,
			npcs[index].getWidth(), 10);
		npcs[index].id = id;
		npcs[index].name = getNpcName(index);
		npcs[index].framesPerDir = cols;
		npcs[index].dirCount = rows;
		// Id 1000 is placed at x * 16 + 9, y * 15 instead of the usual 16 px tile grid.
		if (id == 1000) {
			npcs[index].setPosition(x * 16 + 9, y * 15);
		} else {
			npcs[index].setPosition(x * 16, y * 16);
		}
		npcs[index].setDirection(direction);
		npcs[index].setVisible(true);
		// A script NPC with the leader's id hides the party leader, so only the script's copy
		// shows.
		if (npcs[index].id == session.party.members[session.party.leaderIndex].id) {
			session.party.members[session.party.leaderIndex].setVisible(false);
		}
	}

	// 在黑色背景上居中绘制 text，多行时用白色分行绘制
	private void drawBlankText(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 320);
		int lineCount;
		// Text is measured against a 200 px width. The top is (320 - lines * fontHeight - 40) >>
		// 1. Example: 3 lines of a 16 px font start at y 116.
		if ((lineCount = GameUtil.countLines(text, 200,
			graphics.getFont())) > 1) {
			GameUtil.drawClippedText(graphics, text, 25,
				320 - lineCount * graphics.getFont().getHeight() - 40 >> 1, 200, 320,
				graphics.getFont(), 16777215);
		} else {
			graphics
				.drawString(text, 240 - graphics.getFont().stringWidth(text) >> 1,
					320 - graphics.getFont().getHeight() - 40 >> 1, 0);
		}
	}

	private void drawLetterbox(Graphics graphics) {
		// Frames 0 to 9 grow both bars by 20 px per frame, until they cover the screen at frame 8.
		// From frame 10 they shrink: at frame 12 the top bar is 120 px high and the bottom bar
		// starts at y 220.
		graphics.setColor(0);
		if (frame <= 9) {
			graphics.fillRect(0, 0, 240, 20 * frame);
			graphics.fillRect(0, 320 - 20 * frame, 240, 20 * frame);
		} else {
			graphics.fillRect(0, 0, 240, 160 - 20 * (frame - 10));
			graphics.fillRect(0, 160 + 20 * (frame - 9), 240,
				160 - 20 * (frame - 10));
		}
	}

	private void drawFlash(Graphics graphics, int color, int period, int threshold) {
		// Example: period 4 and threshold 2 fill the screen on frames where frame % 4 is 0, 1 or
		// 2.
		if (frame % period <= threshold) {
			graphics.setColor(color);
			graphics.fillRect(0, 0, 240, 320);
		}
	}

	// 将镜头按 speed 逐帧向目标位置移动，到达后进入下一步
	private void moveCameraToTarget() {
		// Only one axis moves per update, x before y. Reaching the target snaps the camera to it
		// and returns, so nextStep runs on the following update. No clamping is applied.
		if (MapScreen.cameraX == targetX && MapScreen.cameraY == targetY) {
			nextStep();
			return;
		}
		if (MapScreen.cameraX > targetX) {
			MapScreen.cameraX -= speed;
			if (MapScreen.cameraX <= targetX) {
				MapScreen.cameraX = targetX;
				return;
			}
		} else if (MapScreen.cameraX < targetX) {
			MapScreen.cameraX += speed;
			if (MapScreen.cameraX >= targetX) {
				MapScreen.cameraX = targetX;
				return;
			}
		} else if (MapScreen.cameraY < targetY) {
			MapScreen.cameraY += speed;
			if (MapScreen.cameraY >= targetY) {
				MapScreen.cameraY = targetY;
				return;
			}
		} else if (MapScreen.cameraY > targetY) {
			MapScreen.cameraY -= speed;
			if (MapScreen.cameraY <= targetY) {
				MapScreen.cameraY = targetY;
			}
		}
	}

	// 在黑底上逐步显示 text，显示完成一段时间后进入下一步
	private void drawTextScroll(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 320);
		if (scrollText == null) {
			scrollText = new ScrollText();
			scrollText.layout(text, GameUtil.defaultFont, 5, 5, 230, 310);
		}
		if (scrollText != null) {
			// frame counts only the paints on which drawNext returns true. After 21 such paints
			// the text is dropped and the step advances, from paint rather than update.
			if (scrollText.drawNext(graphics, 16777215)) {
				frame++;
			}
			if (frame > 20) {
				frame = 0;
				scrollText.reset();
				scrollText = null;
				nextStep();
			}
		}
	}

	// 按当前模式绘制
	public final void paint(Graphics graphics) {
		// Modes 3, 4 and 9, and unknown modes, draw nothing here.
		switch (mode) {
			case 4:
				return;
			case 6:
				drawBlankText(graphics);
				return;
			case 8:
				graphics.setColor(0);
				if (image == null) {
					image = GameUtil.loadImage("/res/flash/tan.png");
				}
				if (image != null) {
					// The image is drawn 30 px right of the imgString position.
					graphics.drawImage(image, imageX + 30, imageY, 0);
				}
				break;
			case 5:
				drawFlash(graphics, 16711680, 4, 2);
				return;
			case 10:
				if (animA != null) {
					animA.paint(graphics);
					return;
				}
				break;
			case 11:
				drawLetterbox(graphics);
				return;
			case 0:
			case 14:
				if (cursorSprite != null) {
					cursorSprite.paint(graphics);
				}
				if (dialogPlayer != null) {
					dialogPlayer.paint(graphics);
					return;
				}
				break;
			case 1:
				if (showEffects) {
					if (animA != null) {
						animA.paint(graphics);
					}
					if (animB != null) {
						animB.paint(graphics);
					}
					if (animC != null) {
						animC.paint(graphics);
					}
				}
				if (cursorSprite != null) {
					cursorSprite.paint(graphics);
				}
				if (dialogPlayer != null) {
					dialogPlayer.paint(graphics);
					return;
				}
				break;
			case 7:
				drawAction(graphics);
				return;
			case 12:
				// paint, onKeyPressed and onCommand each create uiScreen when it is missing, so
				// whichever runs first builds it.
				if (uiScreen == null && uiType != -1) {
					uiScreen = new MenuScreen2(world, uiType);
				}
				if (uiScreen != null) {
					uiScreen.paint(graphics);
				}
				return;
			case 13:
				drawTextScroll(graphics);
				return;
			case 9:
				return;
			default:
				return;
		}
	}

	// 取下一条指令列表
	public final void nextStep() {
		// Example: with stepCount 3, running step3 leaves step at 4, so the next call goes to
		// refreshScene. A missing section reaches runCommands as null and skips ahead.
		if (dialogPlayer != null) {
			disposeDialog();
		}
		if (step > stepCount) {
			refreshScene();
			return;
		}
		runCommands(script.data.getStringArray(new StringBuffer().append("step")
			.append(step).toString()));
		step++;
	}

	// surface 模式：每 8 帧让 NPC 转向一次，转满后进入下一步
	private void updateSurface() {
		// Turns every 8 updates, at frames 1, 9, 17 and so on, and wraps at dirCount. With
		// dirCount 4 it turns 5 times and moves on at the 38th update.
		if (frame > 9 * npcs[activeNpc].dirCount) {
			frame = 0;
			nextStep();
			return;
		}
		frame++;
		if (frame % 8 == 1) {
			npcs[activeNpc].direction++;
			if (npcs[activeNpc].direction >= npcs[activeNpc].dirCount) {
				npcs[activeNpc].direction = 0;
			}
			npcs[activeNpc].setDirection(npcs[activeNpc].direction);
		}
	}

	// 行走一步：到达目标附近则停下并进入下一步，多次受阻后换轴或放弃
	private void walkStep() {
		// In a group walk, each call first moves the cursor to the next member and acts on that
		// member only.
		if (groupMembers != null && groupMembers.length > 1) {
			groupCursor++;
			if (groupCursor >= groupMembers.length) {
				groupCursor = 0;
			}
			activeNpc = groupMembers[groupCursor];
		}
		// Gives up after more than five axis flips; retryCount is reset only after that nextStep.
		if (retryCount > 5) {
			groupMembers = null;
			nextStep();
			retryCount = 0;
			return;
		}
		// Arrival is loose: within 2 * speed plus the sprite width horizontally, and plus the
		// sprite height vertically. Example: speed 2 and width 24 count as arrived when the x gap
		// is under 28 px.
		if (Math.abs(npcs[activeNpc].getX() - targetX)
			< 2 * speed + npcs[activeNpc].getWidth()
			&& Math.abs(npcs[activeNpc].getY() - targetY)
			< 2 * speed + npcs[activeNpc].getHeight()) {
			if (faceTarget >= 0) {
				faceEachOther(npcs[activeNpc], npcs[faceTarget]);
			}
			if (groupMembers != null && groupMembers.length > 1) {
				int m = 0;

				for (; m < groupMembers.length; m++) {
					// setDirection with the current direction refreshes each member's frame before
					// resetFrame shows column 0.
					npcs[groupMembers[m]]
						.setDirection(npcs[groupMembers[m]].direction);
				}
			} else {
				npcs[activeNpc].setDirection(npcs[activeNpc].direction);
			}
			resetFrame(npcs[activeNpc]);
			if (groupMembers != null && groupMembers.length > 1) {
				int m = 0;

				for (; m < groupMembers.length; m++) {
					resetFrame(npcs[groupMembers[m]]);
				}
				groupMembers = null;
			}
			nextStep();
		} else {
			int x1 = npcs[activeNpc].getX();
			int y1 = npcs[activeNpc].getY();
			blocked = false;
			// After two blocked moves in a row, walking switches which axis goes first.
			if (blockCount > 1) {
				retryCount++;
				blockCount = 0;
				xFirst = !xFirst;
			}
			if (!xFirst) {
				moveTowardTargetYFirst(x1, y1);
			} else {
				moveTowardTargetXFirst(x1, y1);
			}
		}
	}

	private void moveTowardTargetXFirst(int x, int y) {
		// Walks right when the gap is more than speed, and left when it is less than -speed. If
		// that move was not blocked, the call ends. If it was blocked, or x is already close, it
		// tries y: up below -speed, down above speed. Example: speed 4 with an x gap of 3 moves
		// only vertically.
		if (targetX - x > speed && Math.abs(targetX - x) > speed) {
			walkRight(npcs[activeNpc]);
			if (!blocked) {
				return;
			}
		} else if (targetX - x < speed && Math.abs(targetX - x) > speed) {
			walkLeft(npcs[activeNpc]);
			if (!blocked) {
				return;
			}
		}
		if (targetY - y < speed && Math.abs(targetY - y) > speed) {
			walkUp(npcs[activeNpc]);
		} else if (targetY - y > speed && Math.abs(targetY - y) > speed) {
			walkDown(npcs[activeNpc]);
		}
	}

	private void moveTowardTargetYFirst(int x, int y) {
		// Mirror of the x-first version: y is tried first, and x only when y is close enough or
		// blocked.
		if (targetY - y < speed && Math.abs(targetY - y) > speed) {
			walkUp(npcs[activeNpc]);
			if (!blocked) {
				return;
			}
		} else if (targetY - y > speed && Math.abs(targetY - y) > speed) {
			walkDown(npcs[activeNpc]);
			if (!blocked) {
				return;
			}
		}
		if (targetX - x > speed && Math.abs(targetX - x) > speed) {
			walkRight(npcs[activeNpc]);
		} else if (targetX - x < speed && Math.abs(targetX - x) > speed) {
			walkLeft(npcs[activeNpc]);
		}
	}

	private void updateEffects() {
		// For each target, the frame column advances every second tick. effectType 1 sets the row
		// from tick, and effectType 3 hides the targets on ticks that are multiples of 5. Other
		// types only cycle frames.
		tick++;
		if (effectTargets.length != 0 && effectTargets != null) {
			for (int i = 0; i < effectTargets.length; i++) {
				if (effectType == 1 && tick < 10) {
					npcs[effectTargets[i]].direction = 0;
				} else if (effectType == 1 && tick >= 10) {
					npcs[effectTargets[i]].direction = 1;
				}
				if (npcs[effectTargets[i]] != null && tick % 2 == 0) {
					npcs[effectTargets[i]].setFrame(npcs[effectTargets[i]].direction
						* npcs[effectTargets[i]].framesPerDir
						+ (npcs[effectTargets[i]].getFrame() + 1) % npcs[effectTargets[i]].framesPerDir);
				}
				if (effectType == 3 && tick % 5 != 0) {
					npcs[effectTargets[i]].setVisible(true);
				} else if (effectType == 3) {
					npcs[effectTargets[i]].setVisible(false);
				}
			}
		}
	}

	// action 模式的绘制，按 actionType 播放对应演出
	private void drawAction(Graphics graphics) {
		// Types 2 and 22 flash over the effects while frame is under 10 or over 75; type 2 flashes
		// black and type 22 red.
		switch (actionType) {
			case 2:
				if (animA != null) {
					animA.paint(graphics);
				}
				if (animB != null) {
					animB.paint(graphics);
				}
				if (animC != null) {
					animC.paint(graphics);
				}
				if (frame < 10 || frame > 75) {
					drawFlash(graphics, 0, 4, 2);
				}
				return;
			case 3: {
				if (lineImage == null) {
					lineImage = GameUtil.loadImage("/res/flash/line.png");
					bubbleImage = GameUtil.loadImage("/res/flash/tan.png");
					headImage3 = GameUtil.loadImage("/res/npc/head/3.png");
					headImage4 = GameUtil.loadImage("/res/npc/head/4.png");
				}
				int y;
				// The first strip ends at y 160, and the second starts 25 px below the first
				// strip's bottom. Example: a 20 px line image gives y 135 and y2 185.
				int y2 = (y = 160 - (lineImage.getHeight() + 5))
					+ (lineImage.getHeight() + 30);
				// Frames 0 to 9 slide the first strip in from the right at 30 px per frame. The
				// narrowed clip stays on graphics until the frames 10 to 12 branch widens it
				// again.
				if (frame <= 9) {
					graphics.setClip(240 - 30 * frame, y, 30 * frame,
						lineImage.getHeight() + 5);
					graphics.setColor(0);
					graphics.fillRect(240 - 30 * frame, y, 30 * frame,
						lineImage.getHeight() + 5);
					for (int i = 0; i < 240 / lineImage.getWidth() + 1; i++) {
						graphics.drawImage(lineImage, 240 - i * lineImage.getWidth(),
							y + 5, 0);
					}
					return;
				}
				// Frames 10 to 12 slide head 3 in from the right at 40 px per frame.
				if (frame > 9 && frame < 13) {
					graphics.setClip(0, 0, 240, 320);
					graphics.setColor(0);
					graphics.fillRect(0, y, 240, lineImage.getHeight() + 10);
					for (int i1 = 0; i1 < 240 / lineImage.getWidth() + 1; i1++) {
						graphics.drawImage(lineImage, 240 - i1 * lineImage.getWidth(),
							y + 5, 0);
					}
					graphics.drawImage(headImage3, 240 - 40 * (frame - 9),
						y + lineImage.getHeight() + 5
							- headImage3.getHeight(),
						0);
					return;
				}
				// Frames 13 to 20 hold head 3 at x 120 and reveal the second strip from the left
				// at 30 px per frame.
				if (frame >= 13 && frame < 21) {
					graphics.setColor(0);
					graphics.fillRect(0, y, 240, lineImage.getHeight() + 10);
					for (int i2 = 0; i2 < 240 / lineImage.getWidth() + 1; i2++) {
						graphics.drawImage(lineImage, 240 - i2 * lineImage.getWidth(),
							y + 5, 0);
					}
					graphics.drawImage(headImage3, 120,
						y + lineImage.getHeight() + 5
							- headImage3.getHeight(),
						0);
					graphics.setClip(0, y2, 30 * (frame - 13), lineImage.getHeight() + 5);
					graphics.setColor(0);
					graphics.fillRect(0, y2, 30 * (frame - 13), lineImage.getHeight() + 5);
					for (int i3 = 0; i3 < 240 / lineImage.getWidth() + 1; i3++) {
						graphics.drawImage(lineImage, i3 * lineImage.getWidth(),
							y2 + 5, 0);
					}
					return;
				}
				// Frames 21 to 24 slide head 4 in from the left at 16 px per frame.
				if (frame >= 21 && frame < 25) {
					graphics.setClip(0, 0, 240, 320);
					graphics.setColor(0);
					graphics.fillRect(0, y, 240, lineImage.getHeight() + 5);
					for (int i4 = 0; i4 < 240 / lineImage.getWidth() + 1; i4++) {
						graphics.drawImage(lineImage, 240 - i4 * lineImage.getWidth(),
							y + 5, 0);
					}
					graphics.drawImage(headImage3, 120,
						y + lineImage.getHeight() + 5
							- headImage3.getHeight(),
						0);
					graphics.setColor(0);
					graphics.fillRect(0, y2, 240, lineImage.getHeight() + 5);
					for (int i5 = 0; i5 < 240 / lineImage.getWidth() + 1; i5++) {
						graphics.drawImage(lineImage, i5 * lineImage.getWidth(),
							y2 + 5, 0);
					}
					graphics.drawImage(headImage4, 16 * (frame - 21),
						y2 + lineImage.getHeight() + 5
							- headImage3.getHeight(),
						0);
					return;
				}
				// Frames 25 to 54 show both heads with speech bubbles. The bubbles are skipped on
				// frames 29, 31, 33 and 35, which makes them blink.
				if (frame >= 25 && frame < 55) {
					graphics.setClip(0, 0, 240, 320);
					graphics.setColor(0);
					graphics.fillRect(0, y, 240, lineImage.getHeight() + 5);
					for (int i6 = 0; i6 < 240 / lineImage.getWidth() + 1; i6++) {
						graphics.drawImage(lineImage, 240 - i6 * lineImage.getWidth(),
							y + 5, 0);
					}
					graphics.drawImage(headImage3, 120,
						y + lineImage.getHeight() + 5
							- headImage3.getHeight(),
						0);
					graphics.setColor(0);
					graphics.fillRect(0, y2, 240, lineImage.getHeight() + 5);
					for (int i7 = 0; i7 < 240 / lineImage.getWidth() + 1; i7++) {
						graphics.drawImage(lineImage, i7 * lineImage.getWidth(),
							y2 + 5, 0);
					}
					graphics.drawImage(headImage4, 50,
						y2 + lineImage.getHeight() + 5
							- headImage3.getHeight(),
						0);
					if (frame > 28 && frame < 37 && frame % 2 != 0) {
						break;
					}
					graphics.drawImage(bubbleImage,
						120 - bubbleImage.getWidth() + 10, y - 10, 0);
					graphics.drawImage(bubbleImage, 50 + headImage4.getWidth() - 10,
						y2 - 10, 0);
				}
				break;
			}
			case 7:
				if (animB != null) {
					animB.paint(graphics);
				}
				if (animA != null) {
					animA.paint(graphics);
				}
				if (frame > 10) {
					drawFlash(graphics, 16711680, 5, 2);
				}
				return;
			case 8:
				if (animC != null) {
					animC.paint(graphics);
				}
				if (animB != null) {
					animB.paint(graphics);
				}
				if (animA != null) {
					animA.paint(graphics);
				}
				if (frame <= 10) {
					drawFlash(graphics, 16711680, 5, 2);
				}
				return;
			case 57:
				if (chapterScene == null) {
					chapterScene = new ChapterScene(session, 1);
					chapterScene.loadAssets();
				}
				chapterScene.paint(graphics);
				return;
			case 27:
				if (animA != null) {
					animA.paint(graphics);
					return;
				}
				break;
			case 11:
				if (overlay == null) {
					overlay = new TaskScreen(session);
				}
				overlay.paint(graphics);
				return;
			case 22:
				if (animA != null) {
					animA.paint(graphics);
				}
				if (animB != null) {
					animB.paint(graphics);
				}
				if (animC != null) {
					animC.paint(graphics);
				}
				if (frame < 10 || frame > 75) {
					drawFlash(graphics, 16711680, 4, 2);
				}
				return;
			default:
				return;
		}
	}

	// action 模式的逻辑，按 actionType 推进对应演出
	private void updateAction() {
		// Only types 3, 8, 22 and 27 advance the scene themselves after their animations. Type 57
		// advances when the chapter screen finishes, and type 11 when onCommand gets the menu
		// command.
		switch (actionType) {
			case 2:
				// Type 2 waits 10 updates, then swaps NPC 0 for the lao animation, lines NPC 1 up
				// on NPC 0's row facing direction 3, and moves on within that same update.
				if (frame < 10) {
					frame++;
					return;
				}
				if (frame >= 10 && frame < 12) {
					npcs[0].setVisible(false);
					animA = new AnimSprite("/res/flash/lao.b",
						"/res/flash/lao.png");
					animA.loaded = true;
					npcs[0].move(10, 0);
					npcs[1].move(-50, 0);
					npcs[1].setDirection(3);
					npcs[1].setPosition(npcs[1].getX(), npcs[0].getY());
					animA.setPosition(npcs[0].getX() - MapScreen.cameraX
						+ animA.getWidth(), npcs[0].getY() - MapScreen.cameraY
						+ animA.getHeight());
					npcs[1].setVisible(true);
					nextStep();
					return;
				}
				break;
			case 3:
				frame++;
				// Type 3 only counts frames, and drawAction draws from them. It moves on at frame
				// 55.
				if (frame >= 55) {
					nextStep();
					return;
				}
				break;
			case 7:
				// Frame 0 places the meng animation relative to map pixel (160,272). frame then
				// stays at 1 while it plays and drifts (-3,-4) per update.
				if (frame == 0) {
					animA = new AnimSprite("/res/flash/meng.b",
						"/res/flash/meng.png");
					animA.loaded = true;
					animA.setPosition(
						160 - MapScreen.cameraX + animA.getWidth(),
						272 - MapScreen.cameraY + animA.getHeight());
					frame = 1;
					return;
				}
				// From frame 11 the sequence counts to 31, then hides pangjuan, shows NPC 2, holds
				// meng on its last frame and moves on.
				if (frame < 1 || frame >= 10) {
					frame++;
					if (frame > 30) {
						animB.loaded = false;
						npcs[2].setVisible(true);
						animA.setFrame(animA.getFrameCount() - 1);
						animA.translate(15, 20);
						nextStep();
					}
					return;
				}
				animA.update();
				animA.translate(-3, -4);
				// Five frames before meng ends, pangjuan replaces NPC 2. When pangjuan reaches its
				// last frame, frame jumps to 11.
				if (animA.frameIndex == animA.getFrameCount() - 5) {
					animB = new AnimSprite("/res/flash/pangjuan.b",
						"/res/flash/pangjuan.png");
					animB.loaded = true;
					animB.setSequence(1);
					npcs[2].setVisible(false);
					animB.setPosition(npcs[2].getX() - MapScreen.cameraX - 20,
						npcs[2].getY() - MapScreen.cameraY
							+ animB.getHeight());
				}
				if (animB != null) {
					animB.update();
				}
				showEffects = true;
				if (animB != null
					&& animB.frameIndex >= animB.getFrameCount() - 1) {
					frame = 11;
					return;
				}
				break;
			case 8:
				if (frame == 0) {
					// frameInterval is doubled here and halved when the sequence ends.
					GameMain.frameInterval *= 2;
					animB = new AnimSprite("/res/flash/moli.b",
						"/res/flash/moli.png");
					animB.loaded = false;
					animB.setPosition(npcs[2].getX() - MapScreen.cameraX
						+ animB.getWidth() + 20, npcs[2].getY()
						- MapScreen.cameraY + animB.getHeight());
					frame = 1;
					return;
				}
				// Frames 1 to 9 wait. At frame 4 the moli animation shows and NPC 0 hides.
				if (frame > 0 && frame < 10) {
					frame++;
					if (frame == 4) {
						animB.loaded = true;
						npcs[0].setVisible(false);
					}
					return;
				}
				if (frame >= 10) {
					frame++;
					animB.update();
					showEffects = true;
					// Four frames before moli ends, pangjuan replaces NPC 2. When moli ends, NPC 0
					// reappears 20 px right of NPC 2 facing direction 2, and all three sprites are
					// dropped.
					if (animB.frameIndex == animB.getFrameCount() - 4) {
						animC = new AnimSprite("/res/flash/pangjuan.b",
							"/res/flash/pangjuan.png");
						animC.loaded = true;
						animC.setSequence(1);
						npcs[2].setVisible(false);
						animC.setPosition(npcs[2].getX() - MapScreen.cameraX - 20,
							npcs[2].getY() - MapScreen.cameraY
								+ animB.getHeight());
					}
					if (animC != null) {
						animC.update();
					}
					if (animB.frameIndex >= animB.getFrameCount() - 1) {
						npcs[0].setVisible(true);
						npcs[0].setPosition(npcs[2].getX() + 20, npcs[2].getY());
						npcs[0].setDirection(2);
						animB.loaded = false;
						animC.loaded = false;
						npcs[2].setVisible(true);
						if (animA != null) {
							animA.loaded = false;
							animA = null;
						}
						animB = null;
						animC = null;
						nextStep();
						GameMain.frameInterval /= 2;
						return;
					}
				}
				break;
			case 11:
				if (overlay == null) {
					overlay = new TaskScreen(session);
				}
				overlay.update();
				return;
			case 57:
				if (chapterScene == null) {
					chapterScene = new ChapterScene(session, 1);
					chapterScene.loadAssets();
				}
				// Moves on only when the chapter screen reports finished.
				chapterScene.update();
				// Moves on only when the chapter screen reports finished.
				if (chapterScene.finished) {
					overlay = null;
					nextStep();
					return;
				}
				break;
			case 27:
				// meng covers NPC 2, and each update moves both by (-2,-4). The sequence ends
				// three frames before the animation's last frame.
				if (frame == 0) {
					animA = new AnimSprite("/res/flash/meng.b",
						"/res/flash/meng.png");
					animA.loaded = true;
					npcs[2].setVisible(false);
					animA.setPosition(npcs[2].getX() - MapScreen.cameraX
						+ animA.getWidth(), npcs[2].getY() - MapScreen.cameraY
						+ animA.getHeight());
					frame = 10;
					return;
				}
				animA.update();
				animA.translate(-2, -4);
				npcs[2].move(-2, -4);
				if (animA.frameIndex >= animA.getFrameCount() - 3) {
					animA.loaded = false;
					npcs[2].setVisible(true);
					animA = null;
					nextStep();
					return;
				}
				break;
			default:
				return;
			case 22:
				// Type 22 expects animA to already hold an animation when frame reaches 10. It
				// waits 10 updates, then multiplies frameInterval by 4. The interval is halved
				// when zhou ends and again at the end, so 50 goes 200, 100, 50.
				if (frame < 10) {
					frame++;
					return;
				}
				if (frame >= 10 && frame < 12) {
					GameMain.frameInterval *= 4;
					npcs[0].setVisible(false);
					npcs[1].setDirection(3);
					npcs[1].setPosition(npcs[1].getX(), npcs[0].getY());
					animA.setPosition(npcs[0].getX() - MapScreen.cameraX
						+ animA.getWidth(), npcs[0].getY() - MapScreen.cameraY
						+ animA.getHeight());
					frame = 12;
					animB = new AnimSprite("/res/flash/zhou.b",
						"/res/flash/zhou.png");
					animB.loaded = true;
					animB.setPosition(npcs[0].getX() - MapScreen.cameraX
						+ animA.getWidth() / 2, npcs[0].getY()
						- MapScreen.cameraY + animA.getHeight());
					return;
				}
				// frame works as a state here: 12 to 14 play zhou, 15 and 16 play pangjuan on NPC
				// 1, 17 and 18 start dao, 30 to 39 count with ru from 35, 40 to 49 play ru, then
				// xiaoyao, and 61 to 64 pause.
				if (frame > 11 && frame < 15) {
					showEffects = false;
					animA.update();
					animB.update();
					if (animB.frameIndex >= animB.getFrameCount() - 1) {
						animB.loaded = false;
						animB = null;
						animA.setFrame(0);
						GameMain.frameInterval /= 2;
						frame = 15;
					}
					return;
				}
				if (frame == 15) {
					animB = new AnimSprite("/res/flash/pangjuan.b",
						"/res/flash/pangjuan.png");
					animB.loaded = true;
					npcs[1].setVisible(false);
					npcs[1].move(20, 0);
					animB.translate(20, 0);
					animB.setPosition(npcs[1].getX() - MapScreen.cameraX,
						npcs[1].getY() - MapScreen.cameraY
							+ animB.getHeight());
					frame = 16;
					return;
				}
				if (frame == 16) {
					animB.update();
					if (animB.frameIndex >= animB.getFrameCount() - 1) {
						System.out.println("aaaaaaaaaaaaa");
						npcs[1].move(-20, 0);
						animB.loaded = false;
						animB = null;
						npcs[1].setVisible(true);
						npcs[1].setDirection(3);
						frame = 17;
					}
					return;
				}
				if (frame == 17) {
					System.out.println("bbbbbbbbbb");
					animB = new AnimSprite("/res/flash/dao.b",
						"/res/flash/dao.png");
					animB.setPosition(npcs[0].getX() - MapScreen.cameraX,
						npcs[0].getY() - MapScreen.cameraY
							+ animB.getHeight());
					frame = 18;
					return;
				}
				if (frame == 18) {
					if (frame > 19) {
						animA.setFrame(0);
					} else {
						animA.update();
					}
					System.out.println("nnnnnnn");
					animB.translate(-4, 0);
					animB.update();
					frame = 30;
					return;
				}
				if (frame >= 30 && frame < 40) {
					System.out.println("11111");
					frame++;
					if (frame == 35) {
						animC = new AnimSprite("/res/flash/ru.b",
							"/res/flash/ru.png");
						animC.loaded = true;
						animC.setPosition(npcs[1].getX() - MapScreen.cameraX
							+ npcs[1].getWidth() + animC.getWidth(),
							npcs[1].getY() - MapScreen.cameraY
								+ animB.getHeight() - 20);
					}
					if (animC != null) {
						animC.update();
					}
					if (frame == 39) {
						animB.loaded = false;
						animB = null;
					}
					if (animB != null) {
						animB.translate(-6, 0);
						animB.update();
					}
					return;
				}
				if (frame >= 40 && frame < 50) {
					System.out.println("2222222");
					animC.update();
					if (animC.frameIndex >= animC.getFrameCount() - 1) {
						frame = 51;
						animC.loaded = false;
						animC = null;
						animB = new AnimSprite("/res/flash/xiaoyao.b",
							"/res/flash/xiaoyao.png");
						animB.setPosition(npcs[0].getX() - MapScreen.cameraX,
							npcs[0].getY() - MapScreen.cameraY
								+ animB.getHeight());
					}
					return;
				}
				if (frame > 50 && frame < 60) {
					System.out.println("333333333");
					if (animA.frameIndex < animA.getFrameCount() - 1) {
						animA.update();
					}
					animB.update();
					animB.translate(-6, 0);
					if (animB.frameIndex >= animB.getFrameCount() - 1) {
						frame = 61;
						animA.setFrame(0);
						animB.loaded = false;
						animB = null;
					}
					// NPC 1 is hidden on the update that jumps frame to 61.
					if (frame > 55) {
						npcs[1].setVisible(false);
					}
					return;
				}
				if (frame > 60 && frame < 65) {
					frame++;
					return;
				}
				// From 65, pangjuan plays on NPC 1 again, and the sequence ends when it finishes.
				if (frame >= 65 && frame < 70) {
					animB = new AnimSprite("/res/flash/pangjuan.b",
						"/res/flash/pangjuan.png");
					animB.loaded = true;
					npcs[1].setVisible(false);
					npcs[1].move(20, 0);
					animB.setPosition(npcs[1].getX() - MapScreen.cameraX,
						npcs[1].getY() - MapScreen.cameraY
							+ animB.getHeight());
					frame = 71;
					return;
				}
				if (frame >= 71) {
					frame++;
					animB.update();
					if (animB.frameIndex >= animB.getFrameCount() - 1) {
						animB.loaded = false;
						animB = null;
						GameMain.frameInterval /= 2;
						nextStep();
					}
					return;
				}
				break;
		}
	}

	private void updateAttack() {
		// Each update advances the animation, then moves the NPC and the animation by the step
		// stored in targetX and targetY. Example: 5 frames with a 16 px step carry the NPC from 96
		// to 160. On the last frame the effect is dropped, the NPC shown and the next step run.
		if (animA != null) {
			if (animA.frameIndex >= animA.getFrameCount() - 1) {
				animA.loaded = false;
				animA = null;
				npcs[activeNpc].setVisible(true);
				nextStep();
				return;
			}
			animA.update();
			npcs[activeNpc].move(targetX, targetY);
			animA.translate(targetX, targetY);
		}
	}

	private void updateBlank() {
		// Example: with blankDuration 5, nextStep runs on the 7th update.
		if (frame > blankDuration) {
			frame = 0;
			nextStep();
			return;
		}
		frame++;
	}

	private void updateMoveBlank() {
		// Moves on during the 18th update, after drawLetterbox has opened the bars again.
		if (++frame > 17) {
			nextStep();
		}
	}

	// 每帧刷新：分发到具体模式的处理方法
	public final void update() {
		// Effects run before the mode handler, whatever the mode.
		if (effectsOn) {
			updateEffects();
		}
		switch (mode) {
			case 4:
				updateSurface();
				return;
			case 0:
			case 1:
			case 14:
				// Dialog modes only animate the cursor here; keys move the dialog forward.
				if (cursorSprite != null) {
					cursorSprite.nextFrame();
					return;
				}
				break;
			case 3:
				// A group walk calls walkStep once per member each update, so every member takes
				// one step. It stops early if the group arrives or gives up.
				if (groupMembers != null && groupMembers.length > 1) {
					int m = 0;

					for (; m < groupMembers.length; m++) {
						walkStep();
						if (groupMembers == null) {
							return;
						}
					}
				} else {
					walkStep();
				}
				return;
			case 9:
				moveCameraToTarget();
				return;
			case 10:
				// Mode 10 falls through to the default return.
				updateAttack();
			default:
				return;
			case 11:
				updateMoveBlank();
				return;
			case 6:
				updateBlank();
				return;
			case 5:
				if (frame++ > 10) {
					nextStep();
					return;
				}
				break;
			case 7:
				updateAction();
				return;
			case 8:
				return;
		}
	}

	/**
	 * Hands the leader back to the map at the position and facing of the script's copy, then
	 * removes every script NPC but the leader's own sprite from the layer manager. npcs and script
	 * are dropped, so the scene cannot run again after this.
	 */
	public final void release() {
		// The leader's map sprite takes the script copy's position and direction before the copies
		// are removed.
		for (int i = 0; i < npcs.length; i++) {
			if (npcs[i] != null
				&& npcs[i].id == session.party.members[session.party.leaderIndex].id) {
				System.out
					.println("canvas.team.Player[canvas.team.leader].ID"
						+ session.party.members[session.party.leaderIndex].id);
				session.party.members[session.party.leaderIndex].setVisible(true);
				MapScreen.facing = npcs[i].direction;
				world.syncLeaderFrame();
				session.party.members[session.party.leaderIndex]
					.setPosition(npcs[i].getX(), npcs[i].getY());
			}
			// A code-100 entry is the leader object itself, so it stays in the layer manager and
			// keeps its visibility.
			if (npcs[i] != null && npcs[i] != session.party.members[session.party.leaderIndex]) {
				npcs[i].setVisible(false);
				world.layerManager.remove(npcs[i]);
				npcs[i] = null;
			}
		}
		npcs = null;
		npcRows = null;
		if (script != null) {
			script.close();
			script = null;
		}
		world.showMainMenu();
	}

	private void updateCursor() {
		// The hand sits 5 px right of the speaker and 15 px above it, in screen coordinates. It
		// shows only when the speaker is found and the menu's screen mode is 1; otherwise it is
		// hidden.
		if (dialogPlayer != null && dialogPlayer.menu != null) {
			int npcIndex;
			if ((npcIndex =
				findNpcIndex(dialogPlayer.menu.getSpeakerId())) >= 0
				&& npcs[npcIndex] != null
				&& dialogPlayer.menu.getScreenMode() == 1) {
				cursorSprite.setVisible(true);
				cursorSprite.setPosition(npcs[npcIndex].getX() + 5 - MapScreen.cameraX,
					npcs[npcIndex].getY() - 15 - MapScreen.cameraY);
				return;
			}
			cursorSprite.setVisible(false);
			return;
		}
		if (cursorSprite != null) {
			cursorSprite.setVisible(false);
		}
	}

	public final void onKeyPressed(int keyCode) {
		switch (mode) {
			// Keys are ignored during walks, and in every mode that has no case here.
			case 3:
				return;
			case 0:
			case 1:
			case 14:
				if (dialogPlayer != null) {
					dialogPlayer.onKeyPressed(keyCode);
					updateCursor();
				}
				return;
			case 8:
				// Only key code 8 ends mode 8.
				if (keyCode == 8) {
					nextStep();
				}
				return;
			case 12:
				if (uiScreen == null && uiType != -1) {
					uiScreen = new MenuScreen2(world, uiType);
				}
				if (uiScreen != null) {
					uiScreen.onKey(keyCode);
				}
				return;
			default:
				return;
		}
	}

	public final void onKeyReleased(int keyCode) {
	}

	/**
	 * Called when the setUi screen is left: drops it and moves on to the next step.
	 */
	public final void reset() {
		uiScreen = null;
		uiType = -1;
		nextStep();
	}

	public final void onCommand(Command command) {
		if (chapterScene != null) {
			chapterScene.onCommand(command);
		}
		// The command goes to the chapter screen and the UI screen. In action type 11, the menu
		// command also closes the TaskScreen and moves on.
		if (uiScreen == null && uiType != -1) {
			uiScreen = new MenuScreen2(world, uiType);
		}
		if (uiScreen != null) {
			uiScreen.onCommand(command);
		}
		if (mode == 7 && command == session.uiController.menuCommand
			&& overlay != null && actionType == 11) {
			overlay.release();
			overlay = null;
			nextStep();
		}
	}

	public final void onShow() {
		// In mode 14 without stepBack, the scene jumps to chooseStep. Otherwise stepBack steps
		// back one to rerun the last step. Example: chooseTalk in step 4 with chooseStep 9 runs
		// step9, or step5 when stepBack is set. After step 4 ran in another mode, stepBack makes
		// step 4 run again.
		if (mode == 14) {
			if (!stepBack) {
				step = chooseStep;
			}
			stepBack = false;
		} else if (stepBack) {
			if (--step < 0) {
				step = 0;
			}
			stepBack = false;
		}
		nextStep();
	}

	public final void onFocus(boolean focused) {
	}

	public final void onHide() {
	}
}
