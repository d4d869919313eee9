/*
 * Runs one turn-based battle scene: the host polls loadAssets until it returns true, then calls
 * update, paint and the key and command handlers, all of which branch on the shared phase field. A
 * menu or target choice sets a pending flag (targetPending, enemyAttackPending or hasAction), and
 * update resolves it in phase 4 through BattleEngine. After the result has shown for a few frames,
 * runFlashCase may insert a scripted talk, pause or boss stage change before play moves on to the
 * next hero, the enemy phase or a new round. Static fields (isBoss, bossData, hasFlash, talkFile,
 * showHurt) are set from outside before loading and are read across the scene's lifetime. The
 * battle ends in endBattle, which either opens the item menu panel when fleeing is set or patches
 * party stats and switches the game state.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * This battle screen loads in steps through loadAssets and then runs a state machine on phase. Phase
 * 1 is the command menu, 2 and 3 pick an enemy or hero target, 4 resolves an action, and 6 shows
 * result messages. Phase 7 is the item menu panel, 8 the skill list, 9 the item list, and 10 the
 * enemy turn. Phase 12 is a talk, 13 the shake sequence, and 14 a pause.
 */
public final class FightScene extends Scene implements MenuListener {
	/**
	 * Supplies the party, the skill table (gameData.soldiers), the item table
	 * (gameData.buildings), the UI commands and switchState.
	 */
	private GameMain game;
	/**
	 * Created in loading step 0, before loadBossConfig writes its actionSequence; holds round,
	 * turnCount and the boss attack sequence.
	 */
	private BattleEngine fightLogic;
	/**
	 * Loading step counter for loadAssets. It runs from 0 to 10 and is not increased once step 10
	 * returns true.
	 */
	private int initIndex = 0;
	/**
	 * Borrowed from game in step 1 and used only as frame parts for drawPanel; release drops the
	 * reference without freeing the shared images.
	 */
	private Image[] sideImages;
	private Image[] heroImages;
	private Image sideFrames;
	private Image barImage;
	private Image effectImage;
	private Image selectFrame;
	private Image redFrame;
	private Image redFrame1;
	private Image num1;
	private Image num2;
	private Image num3;
	private Image num4;
	private Image handImage;
	private Image selectWords;
	private Image background;
	private Image frameBg;
	private Image frameC;
	private Image frameConner;
	private Image enemyImage;
	private Image redBar;
	private Image blueBar;
	private Image nameImage;
	private Fighter[] enemies;
	private Fighter[] heroes;
	/**
	 * Shared effect animation. BattleEngine.stepAnim advances it each update, skill attacks add to
	 * it, and drawSkillAnimation paints it over the fighters.
	 */
	private Animation effects = new Animation();
	/**
	 * A single sprite shared by every fighter in state 3; drawHeroes moves it beside whichever
	 * such fighter is painted, so with several only the last one keeps it.
	 */
	private AnimSprite actionSprite;
	/**
	 * Rows of {enemyId, level} taken from the script's bossId and bossGrade; when isBoss is set,
	 * loading step 6 builds the enemies from it instead of from enemyLayout.
	 */
	public static int[][] bossData;
	public static boolean isBoss;
	public boolean hideSkill;
	/**
	 * Besides the phases in the class comment, 0 is the idle value before loading finishes, and a
	 * scripted value of 100 makes handlePhase or runFlashCase end the battle.
	 */
	private int phase;
	/**
	 * In phase 1 it is a position on a five-way cross from -2 to 2 (see drawMenuFrame); in phases
	 * 8 and 9 it is the zero-based row in the skill or item list.
	 */
	private int menuIndex;
	/**
	 * Rows per page in the skill and item lists; both use integer division of menuIndex by this
	 * value to choose the page.
	 */
	private int menuRows = 3;
	/**
	 * Recomputed by every paint of a list, and the up and down keys wrap against it, so the list
	 * must have been painted once before the keys behave.
	 */
	private int menuCount;
	/**
	 * The acting hero in phase 1. While a hero target is being chosen (phase 3) it becomes the
	 * cursor, and savedHeroIndex keeps the actor.
	 */
	private int heroIndex;
	/**
	 * Enemy target cursor for phase 2 and for skills with effectType -1.
	 */
	private int enemyCursor;
	/**
	 * Holds the acting hero while heroIndex serves as a target cursor; it is restored after an
	 * item use, a cancel, or a resolved skill.
	 */
	private int savedHeroIndex;
	private int enemyCount;
	/**
	 * Set in step 7 from the array lengths; turn counting compares heroTurn and enemyTurn with
	 * these counts, not with the arrays.
	 */
	private int heroCount;
	private int enemyIndex;
	/**
	 * Number of enemy slots already passed this round, dead ones included; when it reaches
	 * enemyCount the enemy phase is over.
	 */
	private int enemyTurn;
	/**
	 * Number of hero slots used this round. Setting it to heroCount marks every hero as done.
	 */
	private int heroTurn;
	/**
	 * Set when no hero is left alive or the failure message is shown; endBattle then opens the
	 * item menu panel in mode 0 instead of leaving the battle.
	 */
	private boolean fleeing;
	/**
	 * Counts update frames after an action result exists. Values 0 to 6 keep the result on screen
	 * and lift its numbers by 5 px per frame, and a value above 6 closes the action.
	 */
	private int actionTick = 0;
	private int messageIndex = 0;
	/**
	 * Index of the highlighted skill (in soldiers) or item (in buildings), copied from the list
	 * paint. -1 means the list is empty, so a confirm key does nothing.
	 */
	private int targetIndex;
	/**
	 * Modal popup flag: paint draws only the message, update's phase 10 waits, and only key 8
	 * clears it along with messages.
	 */
	private boolean showMessage;
	/**
	 * Set when a skill has been chosen but not yet resolved. It turns the target confirm keys into
	 * a plain switch to phase 4, where update casts the skill.
	 */
	private boolean targetPending;
	/**
	 * setTxtFile sets these before the scene starts. loadAssets step 4 reads the config only when
	 * hasFlash is set.
	 */
	public static boolean hasFlash;
	public static String talkFile;
	/**
	 * True from startTalk until endTalk; key presses in phase 12 reach the dialog only while it is
	 * set.
	 */
	public boolean talking;
	/**
	 * Index of the next entry in talks; endTalk advances it once each talk has finished.
	 */
	public int talkIndex;
	/**
	 * Position in the parallel arrays flashCases and flashState; it moves forward only when a
	 * scripted step fires.
	 */
	public int flashIndex;
	/**
	 * Phase to enter when the matching flashCases condition holds, for example 12 to start a talk,
	 * 14 to pause or 100 to end the battle.
	 */
	public int[] flashState;
	/**
	 * Indexed [talk][line][field]; each line is the string array read from the script.
	 */
	public String[][][] talks;
	/**
	 * Per boss row, the cooldown slot indexes that createEnemies sets to 1. A row is null when the
	 * script gives none or its first entry is 0.
	 */
	public int[][] bossSkills;
	/**
	 * Condition codes tested by runFlashCase. 1 to 6 are checks on hero or boss HP, and any other
	 * value fires at once.
	 */
	public int[] flashCases;
	/**
	 * One attack sequence per boss stage. nextBossAttack moves fightLogic.round forward and loads
	 * the next row.
	 */
	public int[][] attackTable;
	/**
	 * Per boss row: a positive value replaces max HP, -1 makes that enemy start with 0 HP and
	 * unloaded, and 0 keeps the formula value.
	 */
	public int[] bossHp;
	/**
	 * Per boss row; a positive value replaces the enemyDodge result passed to
	 * setCompanionSecondary.
	 */
	public int[] dodgeValues;
	/**
	 * Read from the script's allHp key. When set, the phase 14 pause ends by calling startTurn on
	 * every enemy.
	 */
	private boolean allHp;
	/**
	 * Result rows from BattleEngine, read as [0] amount, [1] x, [2] y, [3] display kind. Null
	 * means the pending action has not produced a result yet.
	 */
	private int[][] hitEffects;
	/**
	 * When true, phase 4 counts actionTick without needing a result; the countdown end clears it.
	 */
	private boolean skipAction;
	private String[] messages;
	/**
	 * This array comes from BattleEngine.chooseAction. Index [0] is a skill slot, or -1 for a plain
	 * attack. Index [2] is the acting enemy. Index [1] is the target: a hero index, 100 for every
	 * hero, or a negative value for an enemy at index abs(value) - 1. For example, -2 targets
	 * enemies[1].
	 */
	private int[] actionInfo;
	/**
	 * Dialog runner for phase 12; created by startTalk and released by endTalk.
	 */
	private MenuScreen talkPlayer;
	/**
	 * An enemy action chosen in phase 10 and decoded from actionInfo in phase 4. It stays set
	 * until a result exists.
	 */
	private boolean hasAction;
	/**
	 * Set by the enemy-target confirm for a plain attack by heroes[savedHeroIndex] on
	 * enemies[enemyCursor], resolved in phase 4.
	 */
	private boolean enemyAttackPending;
	/**
	 * Frame counter shared by the red flash in drawBattleField, the shake in phase 13 and the
	 * pause in phase 14; each of them resets it when done.
	 */
	private int frameTick;
	private int frameLimit;
	/**
	 * Added to the background position while shaking; shakeScene resets it to 0 on off frames.
	 */
	private int shakeX;
	private int shakeY;
	private static int baseY;
	private static int[] layoutY2;
	private static int[] layoutY3;
	/**
	 * Enemies stand at x 20 (spriteMargin) and heroes at x 240 - 30 = 210 (spriteOffset), as
	 * passed to Fighter.enter.
	 */
	public static int spriteMargin;
	public static int spriteOffset;
	/**
	 * Set from outside; drawBattleField then flashes red for about 11 paints and clears it.
	 */
	public static boolean showHurt;
	/**
	 * Panel shown in phase 7. Mode 0 is opened after a loss and mode 1 from the command menu;
	 * handleItemMenuResult reads its active and index fields and then closes it.
	 */
	private SmsOrderForm itemMenu;
	private MoneyTable itemMenuInput;
	/**
	 * Indexed by Fighter.monsterId, which for heroes is the party id minus 100.
	 */
	public static String[] heroNames;
	public static final int[] heroAttackOffsetsX;
	public static final int[] heroAttackOffsetsY;
	/**
	 * Indexed by party id minus 100, and copied into Fighter.strikeFrames.
	 */
	public static final int[] heroStrikeFrames;
	public static final int[] enemyStrikeFrames;
	public static final int[] enemyAttackOffsetsX;
	public String[] enemyNames;
	/**
	 * Indexed by enemy id (24 entries, like enemyNames). The value 0, 1 or 2 selects which stat
	 * formulas createEnemies applies.
	 */
	public static int[] enemyKinds;
	/**
	 * Indexed by sprite sheet id, not enemy id; only sheet 7 differs, with path 2.
	 */
	public int[] enemyAttackPaths;
	public int[] heroAttackPaths;
	/**
	 * Scroll offset for the selected skill's description. The skill keys reset it to 0 whenever
	 * the selection moves.
	 */
	private int scrollTick;

	/**
	 * Maps a stage id to a background image. Listed stages and unknown ids alike fall to the
	 * default branch, so only stages 3, 34 and 35 and stages 5, 9 and 15 to 17 change the scene.
	 */
	private static String backgroundPath(int stage) {
		switch(stage) {
		case 1:
		case 21:
		case 22:
		case 23:
			return "/res/fightImg/forest.png";
		case 2:
		case 4:
		case 6:
		case 7:
		case 8:
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
		case 18:
		case 19:
		case 20:
		case 24:
		case 25:
		case 26:
		case 27:
		case 28:
		case 29:
		case 30:
		case 31:
		case 32:
		case 33:
		default:
			return "/res/fightImg/forest.png";
		case 3:
		case 34:
		case 35:
			return "/res/fightImg/village.png";
		case 5:
		case 9:
		case 15:
		case 16:
		case 17:
			return "/res/fightImg/city.png";
		}
	}

	/**
	 * Each row is {enemyId, level, third value}. createEnemies reads only the first two, after
	 * BattleEngine.pickEnemies has filtered the rows. Unlisted stages get null.
	 */
	public static int[][] enemyLayout(int stage) {
		switch(stage) {
		case 1:
			return new int[][]{{2, 1, 65}, {9, 1, 65}, {0, 1, 65}, {1, 1, 65}};
		case 3:
			return new int[][]{{1, 30, 45}};
		case 5:
			return new int[][]{{17, 42, 50}, {7, 42, 50}};
		case 15:
		case 16:
		case 17:
			return new int[][]{{13, 15, 25}};
		case 18:
		case 19:
		case 20:
			return new int[][]{{17, 40, 48}, {7, 40, 45}};
		case 21:
			return new int[][]{{2, 1, 10}, {9, 1, 10}, {0, 1, 10}};
		case 22:
			return new int[][]{{2, 1, 15}, {9, 1, 15}, {0, 1, 15}};
		case 23:
			return new int[][]{{2, 1, 30}, {9, 1, 30}, {0, 1, 30}};
		case 24:
			return new int[][]{{18, 45, 55}};
		case 25:
			return new int[][]{{19, 55, 60}, {20, 57, 60}};
		case 26:
			return new int[][]{{21, 70, 70}};
		case 27:
			return new int[][]{{17, 65, 65}, {7, 65, 65}};
		case 28:
			return new int[][]{{17, 65, 65}, {7, 65, 65}};
		case 34:
			return new int[][]{{0, 20, 25}, {9, 20, 25}};
		case 35:
			return new int[][]{{0, 20, 45}, {2, 20, 45}};
		default:
			return null;
		}
	}

	/**
	 * Max HP by kind. For level 10, kind 0 gives 10*15+80 = 230, kind 1 gives 380 and kind 2 gives
	 * 10*500+5000 = 10000; an unknown kind gives 0.
	 */
	private static int enemyMaxHp(int level, int type) {
		switch(type) {
		case 0:
			return level * 15 + 80;
		case 1:
			return level * 30 + 80;
		case 2:
			return level * 500 + 5000;
		default:
			return 0;
		}
	}

	/**
	 * Attack by kind. For level 10, kind 0 gives 108, kind 1 gives 160 and kind 2 gives 160; an
	 * unknown kind gives 0.
	 */
	private static int enemyAttack(int level, int type) {
		switch(type) {
		case 0:
			return level * 8 + 28;
		case 1:
			return level * 10 + 60;
		case 2:
			return level * 11 + 50;
		default:
			return 0;
		}
	}

	/**
	 * Experience award by kind; level 10 gives 500, 750 or 10000.
	 */
	private static int enemyExp(int level, int type) {
		switch(type) {
		case 0:
			return level * 50;
		case 1:
			return level * 75;
		case 2:
			return level * 1000;
		default:
			return 0;
		}
	}

	/**
	 * Kind 0 is a flat 5. Other kinds grow by integer steps: level 42 of kind 1 gives 42/5 + 5 =
	 * 13, and of kind 2 gives 18.
	 */
	private static int enemyDodge(int level, int type) {
		switch(type) {
		case 0:
			return 5;
		case 1:
			return level / 5 + 5;
		case 2:
			return level / 5 + 10;
		default:
			return 0;
		}
	}

	/**
	 * Uses the same formulas as enemyDodge; createEnemies passes the result to setCompanionPrimary
	 * instead.
	 */
	private static int enemyCrit(int level, int type) {
		switch(type) {
		case 0:
			return 5;
		case 1:
			return level / 5 + 5;
		case 2:
			return level / 5 + 10;
		default:
			return 0;
		}
	}

	/**
	 * Enemy ids from 13 up reuse other sprite sheets. The result indexes enemyStrikeFrames and
	 * enemyAttackOffsetsX, which have 14 entries each, so it must stay below 14. Unknown ids fall back
	 * to sheet 0.
	 */
	private static int enemySpriteId(int enemyId) {
		// Ids 0 to 12 use their own sheet, so no mapping is needed below 13.
		if(enemyId < 13){
			return enemyId;
		}else {
			switch(enemyId) {
			case 13:
			case 14:
			case 17:
				return 7;
			case 15:
				return 0;
			case 16:
				return 1;
			case 18:
				return 11;
			case 19:
				return 8;
			case 20:
			case 23:
				return 1;
			case 21:
			case 22:
				return 5;
			default:
				System.out.println("----敌人Id和文件对应出错了-----");
			return 0;
			}
		}
	}

	/**
	 * Fills the per-instance tables and the defaults; assets and fighters come later from
	 * loadAssets.
	 */
	public FightScene(GameMain game) {
		this.frameLimit = 10;
		// Indexed by enemy id, the same index as enemyKinds; the names are shown in messages and
		// under the enemy status image.
		this.enemyNames = new String[]{"山贼", "山贼头目", "狼", "", "", "欧阳", "周一夫", " 士兵", "汪大炮", "野猪", " 公孙明", "朱晶", " 庞涓", " 家丁", "护卫", " 鹿野山贼", " 鹿野山贼头目", " 士兵头目", " 幻境朱晶", " 幻汪大炮", " 幻唐大头", "幻境欧阳", "英杰", "唐大头"};
		this.scrollTick = 0;
		this.menuIndex = 0;
		this.skipAction = false;
		this.talkPlayer = null;
		this.frameTick = 0;
		this.shakeX = 0;
		this.shakeY = 0;
		this.initIndex = 0;
		this.hideSkill = false;
		this.menuRows = 3;
		this.heroAttackPaths = new int[]{1, 1, 1, 1};
		this.enemyAttackPaths = new int[]{1, 1, 1, 1, 1, 1, 1, 2, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
		this.game = game;
	}

	/**
	 * Flashes the band above the panel in phases: when frameTick % period is 0 it fills with
	 * color, and at 2 it fills black. With period 3 the frames cycle color, background, black.
	 * With period 2 the remainder is never 2, so colored frames alternate with the plain
	 * background.
	 */
	private void fillBackground(Graphics g, int color, int period) {
		if(this.frameTick % period == 0) {
			g.setColor(color);
			g.fillRect(0, 0, 240, this.background.getHeight());
		} else if(this.frameTick % period == 2) {
			g.setColor(0);
			g.fillRect(0, 0, 240, this.background.getHeight());
		}

	}

	/**
	 * Jitters the scene: on ticks divisible by period it adds (dx, dy) to the shake offset and
	 * translates every fighter; on the other ticks it zeroes the offset and calls refresh on them.
	 * Once frameTick reaches frameLimit it resets in any case, so the last shake does not remain.
	 */
	private void shakeScene(int dx, int dy, int period, boolean moveSprites) {
		if(this.frameTick % period == 0) {
			this.shakeX += dx;
			this.shakeY += dy;
			if(moveSprites) {
				int i;
				if(this.heroes != null) {
					for(i = 0; i < this.heroes.length; ++i) {
						this.heroes[i].translate(dx, dy);
					}
				}

				if(this.enemies != null) {
					for(i = 0; i < this.enemies.length; ++i) {
						this.enemies[i].translate(dx, dy);
					}
				}
			}
		}else{
			this.shakeX = 0;
			this.shakeY = 0;
			if(moveSprites) {
				int i;
				if(this.heroes != null) {
					for(i = 0; i < this.heroes.length; ++i) {
						this.heroes[i].refresh();
					}
				}

				if(this.enemies != null) {
					for(i = 0; i < this.enemies.length; ++i) {
						this.enemies[i].refresh();
					}
				}
			}
		}

		// The end-of-shake reset, which runs after the branch above has already applied this tick.
		if(this.frameTick >= this.frameLimit) {
			this.shakeX = 0;
			this.shakeY = 0;
			if(moveSprites) {
				int i;
				if(this.heroes != null) {
					for(i = 0; i < this.heroes.length; ++i) {
						this.heroes[i].refresh();
					}
				}

				if(this.enemies != null) {
					for(i = 0; i < this.enemies.length; ++i) {
						this.enemies[i].refresh();
					}
				}
			}
		}

	}

	/**
	 * Lists the current hero's skills: every cooldown slot above 0 counts as an entry, walked from
	 * the last slot down. Only the page holding menuIndex is drawn. The highlighted entry also
	 * shows its scrolling description and records its slot in targetIndex.
	 */
	private void drawSkillMenu(Graphics g) {
		g.setFont(GameUtil.defaultFont);
		drawTextBand(g, "使用技能", this.frameConner, this.frameC, 0, 0, 240, 0, 15851107);
		this.menuCount = 0;
		// The panel is one band taller than the rows and is centered in the top 280 px. With bands
		// 20 px high and 3 rows it is 80 px tall, and top = (320 - 80 - 40) >> 1 = 100.
		int panelHeight = (this.menuRows + 1) * this.frameBg.getHeight();
		int top = (320 - panelHeight - 40) >> 1;
		drawPanel(g, 60, top, 120, panelHeight, 3746344, this.sideImages, this.sideFrames);
		top += 15;
		// A slot's position here is the same index used in gameData.soldiers, so targetIndex can
		// address both.
		int[] skillLevels = this.heroes[this.heroIndex].hero.cooldowns;

		for(int i = skillLevels.length - 1; i >= 0; --i) {
			if(skillLevels[i] > 0) {
				++this.menuCount;
				// Keeps only entries on menuIndex's page. With 3 rows and menuIndex 4, that is
				// page 1, so menuCount values 4 to 6 are drawn and entry 5 is highlighted.
				if(this.menuCount > this.menuIndex / this.menuRows * this.menuRows && this.menuCount <= (this.menuIndex / this.menuRows + 1) * this.menuRows) {
					// The row on the page is (menuCount - 1) mod menuRows, written here as a
					// special case for multiples: menuCount 5 goes to row 1 and menuCount 6 to row
					// 2.
					if(this.menuCount == this.menuIndex + 1) {
						g.setFont(GameUtil.defaultFont);
						int textHeight;
						// A positive return is taken as the height of overflowing text. Each paint
						// then scrolls 2 px, and after that height the text restarts from a
						// negative offset so it comes back in from below.
						if((textHeight = GameUtil.drawPagedText(g, this.game.gameData.soldiers[i].describe(this.heroes[this.heroIndex].hero), 5, this.background.getHeight() + 5, 260, 320 - this.background.getHeight() - 10, 16777215, this.scrollTick)) > 0) {
							this.scrollTick += 2;
							if(this.scrollTick >= textHeight) {
								this.scrollTick = -320 + this.background.getHeight() + 20;
							}
						}

						drawTextBand(g, this.game.gameData.soldiers[i].title, null, this.frameBg, 65, top + (this.menuCount % this.menuRows == 0 ? this.menuRows - 1 : this.menuCount % this.menuRows - 1) * this.frameBg.getHeight(), 110, 0, 15851107);
						// The chosen slot is stored during paint, so handleSkillKey acts on what
						// was drawn last.
						this.targetIndex = i;
					} else {
						drawTextBand(g, this.game.gameData.soldiers[i].title, null, null, 65, top + (this.menuCount % this.menuRows == 0 ? this.menuRows - 1 : this.menuCount % this.menuRows - 1) * this.frameBg.getHeight(), 110, this.frameBg.getHeight(), 16777215);
					}
				}
			}
		}

		// With no usable skill, targetIndex is -1 so the confirm key is ignored.
		if(this.menuCount == 0) {
			this.targetIndex = -1;
			g.setColor(255, 0, 0);
			drawTextBand(g, "没有技能", null, this.frameBg, 65, top + (this.menuRows - 1) * this.frameBg.getHeight(), 110, 0, 16711680);
		}

	}

	/**
	 * Draws a centered label on a band. The fill image is tiled across the width with one extra
	 * tile to cover the remainder. The corner image is split: its left half is clipped to the left
	 * end and its right half to the right end. Without a fill, height gives the band height used
	 * to center the text. The clip is reset to the full 240x320 screen afterwards.
	 */
	private static void drawTextBand(Graphics g, String text, Image corner, Image fill, int x, int y, int width, int height, int color) {
		int bandHeight = height;
		if(fill != null) {
			// For example, a width of 110 with 24 px tiles needs 110/24 + 1 = 5 tiles, and the
			// clip trims the overhang.
			int tiles = width / fill.getWidth() + 1;
			bandHeight = fill.getHeight();
			g.setClip(x, y, width, bandHeight);

			for(int i = 0; i < tiles; ++i) {
				g.drawImage(fill, x + i * fill.getWidth(), y, 0);
			}
		}

		if(corner != null) {
			g.setClip(x, y, corner.getWidth() >> 1, bandHeight);
			g.drawImage(corner, x - corner.getWidth() / 2, y, 0);
			g.setClip(x + width - corner.getWidth() / 2, y, corner.getWidth() >> 1, bandHeight);
			g.drawImage(corner, x + width - corner.getWidth() / 2, y, 0);
		}

		g.setClip(0, 0, 240, 320);
		g.setColor(color);
		// Text is centered both ways inside the band, using the current font's measures.
		g.drawString(text, x + (width - g.getFont().stringWidth(text)) / 2, y + (bandHeight - g.getFont().getHeight()) / 2, 0);
	}

	/**
	 * Lists the owned items in table order, in pages like the skill list. The panel has one extra
	 * row below the list that shows the owned count of the highlighted item.
	 */
	private void drawItemMenu(Graphics g) {
		g.setFont(GameUtil.defaultFont);
		drawTextBand(g, "使用药品", this.frameConner, this.frameC, 0, 0, 240, 0, 15851107);
		this.menuCount = 0;
		// menuRows + 2 bands: the rows, the count row and the frame margin.
		int panelHeight = (this.menuRows + 2) * this.frameBg.getHeight();
		int top = (320 - panelHeight - 40) >> 1;
		drawPanel(g, 60, top, 120, panelHeight, 3746344, this.sideImages, this.sideFrames);
		top += 15;

		for(int i = 0; i < this.game.gameData.buildings.length; ++i) {
			if(this.game.gameData.buildings[i].owned > 0) {
				++this.menuCount;
				if(this.menuCount > this.menuIndex / this.menuRows * this.menuRows && this.menuCount <= (this.menuIndex / this.menuRows + 1) * this.menuRows) {
					if(this.menuCount == this.menuIndex + 1) {
						GameUtil.drawClippedText(g, this.game.gameData.buildings[i].text, 15, this.background.getHeight() + 5, 220, 320 - this.background.getHeight() - 10, GameUtil.defaultFont, 16777215);
						drawTextBand(g, this.game.gameData.buildings[i].title, null, this.frameBg, 65, top + (this.menuCount % this.menuRows == 0 ? this.menuRows - 1 : this.menuCount % this.menuRows - 1) * this.frameBg.getHeight(), 110, 0, 15851107);
						this.targetIndex = i;
						// The count row sits below the last list row at top + menuRows * band
						// height; the number starts at x 100, and the unit string follows at the x
						// that drawNumber returns.
						drawTextBand(g, "", null, this.frameBg, 65, top + this.menuRows * this.frameBg.getHeight(), 110, 0, 16777215);
						int countEnd = GraphicsUtil.drawNumber(g, this.num2, this.game.gameData.buildings[i].owned, 100, top + this.menuRows * this.frameBg.getHeight() + (this.frameBg.getHeight() - this.num2.getHeight()) / 2, 11);
						g.setColor(16777215);
						g.drawString("个", countEnd, top + this.menuRows * this.frameBg.getHeight() + (this.frameBg.getHeight() - GameUtil.defaultFont.getHeight()) / 2, 0);
					} else {
						drawTextBand(g, this.game.gameData.buildings[i].title, null, null, 65, top + (this.menuCount % this.menuRows == 0 ? this.menuRows - 1 : this.menuCount % this.menuRows - 1) * this.frameBg.getHeight(), 110, this.frameBg.getHeight(), 16777215);
					}
				}
			}
		}

		// With nothing owned, the message sits on the count row and targetIndex becomes -1, so
		// handleItemKey ignores the confirm key.
		if(this.menuCount == 0) {
			this.targetIndex = -1;
			g.setColor(255, 0, 0);
			drawTextBand(g, "没有药品", null, this.frameBg, 65, top + this.menuRows * this.frameBg.getHeight(), 110, 0, 16711680);
		}

	}

	private void drawItemMenuPanel(Graphics g) {
		if(this.itemMenu != null) {
			this.itemMenu.paint(g);
		}

	}

	private void drawTalkPanel(Graphics g) {
		if(this.talkPlayer != null) {
			this.talkPlayer.paint(g);
		}

	}

	/**
	 * Builds a dialog from talks[talkIndex] and wraps it in a MenuScreen sized to the area below
	 * the background. The scene registers itself as controller, and onShow later ends the talk and
	 * moves to the next scripted phase.
	 */
	private void startTalk() {
		StringTables talkData;
		(talkData = new StringTables()).labelTable = this.talks[this.talkIndex];
		DialogPanel talkScreen;
		(talkScreen = new DialogPanel(this.game)).currentDialog = talkData;
		talkScreen.selectSet(0);
		talkScreen.controller = this;
		this.talkPlayer = new MenuScreen(this.game, talkScreen);
		this.talkPlayer.loadAssets();
		this.talkPlayer.screenMode = 1;
		this.talkPlayer.loadText();
		// The dialog grows to the screen height minus the background, so it covers only the panel
		// area.
		this.talkPlayer.growPanel(320 - this.background.getHeight());
		this.talking = true;
	}

	/**
	 * talkIndex advances only if a dialog existed, so a repeated call does not skip a talk.
	 */
	private void endTalk() {
		this.talking = false;
		if(this.talkPlayer != null) {
			this.talkPlayer.release();
			this.talkPlayer = null;
			++this.talkIndex;
		}

	}

	/**
	 * Enters a phase with its setup. 100 ends the battle, 12 starts a talk, 10 prepares the enemy
	 * phase and 1 picks the first living hero; any phase that becomes 6 builds the reward
	 * messages.
	 */
	private void handlePhase(int phase) {
		if(phase == 100) {
			this.endBattle();
		} else {
			this.phase = phase;
			if(this.phase == 12) {
				this.startTalk();
			} else if(this.phase == 10) {
				// Entering the enemy phase after every enemy is dead goes straight to the result
				// messages.
				if(BattleEngine.allDead(this.enemies)) {
					this.phase = 6;
				} else {
					if(BattleEngine.allDead(this.heroes)) {
						this.fleeing = true;
						this.endBattle();
						return;
					}

					// With three or more enemies this enemy phase starts at index 1 and counts
					// that as a turn taken, so only indices 1 and up act in it.
					this.enemyIndex = this.enemyTurn = this.enemies.length >= 3 ? 1 : 0;
					this.enemies[this.enemyIndex].setSequence(0);
					// Marks every hero's turn as used, so the end of phase 4 returns to the enemy
					// phase rather than the menu.
					this.heroTurn = this.heroCount;
				}
			} else if(this.phase == 1) {
				if(BattleEngine.allDead(this.enemies)) {
					this.phase = 6;
				} else {
					// findAliveIndex(-1, ...) returns the first living fighter or -1, which this
					// code treats as a lost battle.
					this.heroTurn = this.heroIndex = BattleEngine.findAliveIndex(-1, this.heroes);
					if(this.heroIndex == -1) {
						this.fleeing = true;
						this.endBattle();
						return;
					}
				}
			}

			// Hero states are refreshed before battleRewards runs, and messageIndex restarts so
			// handleMessageKey steps through the new list from the start.
			if(this.phase == 6) {
				for(int i = 0; i < this.heroes.length; ++i) {
					BattleEngine.refreshState(this.heroes[i]);
				}

				this.buildMessages();
				this.messageIndex = 0;
			}

		}
	}

	/**
	 * Marks the next battle as scripted; loading step 4 reads the given resource and clears
	 * talkFile.
	 */
	public static void setTxtFile(String file) {
		hasFlash = true;
		talkFile = file;
		System.out.println("txtFile" + talkFile);
	}

	/**
	 * Reads the battle script. The keys are isBoss, with per-row bossId, bossGrade, skill{i},
	 * hp{i} and dodge{i}; then attackNum with attack{i}; then flashCase, flashState and HideSkill;
	 * and talkNum with num{i} and one line key per talk line.
	 */
	private void loadBossConfig() {
		TextResource reader = new TextResource(talkFile);
		// Cleared at once, so the same script is not read again by a later battle.
		talkFile = null;
		isBoss = reader.getString("isBoss").equals("true");
		if(isBoss) {
			String[] ids = reader.getStringArray("bossId");
			String[] grades = reader.getStringArray("bossGrade");
			int[][] data = new int[ids.length][2];
			this.bossSkills = new int[ids.length][];
			this.bossHp = new int[ids.length];
			this.dodgeValues = new int[ids.length];

			for(int i = 0; i < ids.length; ++i) {
				data[i][0] = Integer.parseInt(ids[i]);
				data[i][1] = Integer.parseInt(grades[i]);
				this.bossSkills[i] = reader.getIntArray("skill" + i);
				// A null, empty or leading-0 skill list leaves the row without skill overrides.
				if(this.bossSkills[i] == null || this.bossSkills[i].length == 0 || this.bossSkills[i][0] == 0) {
					this.bossSkills[i] = null;
				}

				// The text -1 is checked before getInt so that it can mark an enemy that starts
				// dead and hidden (see createEnemies).
				if(reader.getString("hp" + i).equals("-1")) {
					System.out.println("aaaaaaaaaaaaaaaaaaa");
					this.bossHp[i] = -1;
				} else {
					this.bossHp[i] = reader.getInt("hp" + i);
				}

				if(reader.getInt("dodge" + i) != 0) {
					this.dodgeValues[i] = reader.getInt("dodge" + i);
				}
			}

			// Also sets isBoss again and publishes the rows for loading step 6.
			setBossData(data);
			if(reader.getString("allHp") != null) {
				this.allHp = reader.getString("allHp").equals("true");
			}
		}

		// Each attack{i} row is one boss stage. The first row used is the one at fightLogic.round,
		// and nextBossAttack later moves through the rest.
		int attackNum;
		if((attackNum = reader.getInt("attackNum")) > 0) {
			this.attackTable = new int[attackNum][];

			for(int i = 0; i < attackNum; ++i) {
				this.attackTable[i] = reader.getIntArray("attack" + i);
			}

			this.fightLogic.actionSequence = this.attackTable[this.fightLogic.round];
		} else {
			this.fightLogic.actionSequence = null;
		}

		// flashCase and flashState are read as parallel arrays indexed by flashIndex.
		this.flashCases = reader.getIntArray("flashCase");
		this.flashState = reader.getIntArray("flashState");
		this.hideSkill = reader.getString("HideSkill").equals("true");
		int talkNum;
		if((talkNum = reader.getInt("talkNum")) > 0) {
			this.talks = new String[talkNum][][];

			for(int i = 0; i < talkNum; ++i) {
				int lineCount = reader.getInt("num" + i);
				this.talks[i] = new String[lineCount][4];

				for(int j = 0; j < lineCount; ++j) {
					// Each read array replaces the empty 4-slot row made above.
					this.talks[i][j] = reader.getStringArray("" + i + j);
				}
			}
		}

	}

	/**
	 * Moves to the next boss stage. With a two-row table, round 0 becomes 1 and loads row 1; the
	 * next call reaches 2, which is past the end, so actionSequence becomes null. A new stage also
	 * zeroes lastDrainTurn and turnCount.
	 */
	private void nextBossAttack() {
		if(this.attackTable == null) {
			this.fightLogic.actionSequence = null;
		} else {
			if(++this.fightLogic.round >= this.attackTable.length) {
				System.out.println("boss 攻击数组超限 " + this.fightLogic.round);
				this.fightLogic.actionSequence = null;
			} else {
				System.out.println("boss 攻击数组 设置 当前阶段 ：" + this.fightLogic.round);
				this.fightLogic.lastDrainTurn = 0;
				this.fightLogic.turnCount = 0;
				this.fightLogic.actionSequence = this.attackTable[this.fightLogic.round];
			}

		}
	}

	/**
	 * Returns true when the current scripted step fires: the condition in flashCases[flashIndex]
	 * holds, so the phase becomes flashState[flashIndex] and flashIndex moves on. When the
	 * condition fails it returns false and leaves flashIndex unchanged, so the same step is tested
	 * again after the next action.
	 */
	private boolean runFlashCase() {
		if(hasFlash && this.flashState != null) {
			System.out.println("flashIndex" + this.flashIndex);
			// Once every step has been used, the index is reset and hasFlash cleared, so later
			// calls return false at once.
			if(this.flashIndex >= this.flashState.length) {
				this.flashIndex = 0;
				hasFlash = false;
				return false;
			} else {
				System.out.println("flashCase[flashIndex]" + this.flashCases[this.flashIndex]);
				int count;
				int bossIndex;
				switch(this.flashCases[this.flashIndex]) {
				// Fires once at least one hero has 0 HP or less.
				case 1:
					count = 0;

					for(int i = 0; i < this.heroes.length; ++i) {
						if(this.heroes[i].hero.getHp() > 0) {
							++count;
						}
					}

					// Every hero still alive means the step waits.
					if(count == this.heroes.length) {
						return false;
					}
					break;
				// Fires once enemies[0] is down.
				case 2:
					if(this.enemies[0].hero.getHp() > 0) {
						return false;
					}
					break;
				// Fires once at least one hero is at or below half of max HP.
				case 3:
					count = 0;

					for(int i = 0; i < this.heroes.length; ++i) {
						if(this.heroes[i].hero.getHp() > this.heroes[i].hero.getMaxHp() / 2) {
							++count;
						}
					}

					if(count == this.heroes.length) {
						return false;
					}
					break;
				case 4:
					// With three or more enemies the boss is the middle one (index 1), which
					// layoutY3 places at the centre. Otherwise it is index 0.
					bossIndex = this.enemies.length >= 3 ? 1 : 0;
					System.out.println("enemy[0].property.getSprite_hp()" + this.enemies[bossIndex].hero.getHp());
					System.out.println("enemy[0].property.getMax_hp()" + this.enemies[bossIndex].hero.getMaxHp());
					// Fires at or below half HP. For example, with max HP 1000 and HP 480 it fires
					// and HP is raised back to 500, so one strong hit cannot skip a stage.
					if(this.enemies[bossIndex].hero.getHp() > this.enemies[bossIndex].hero.getMaxHp() / 2) {
						return false;
					}

					// The next attack row must be loaded before the HP clamp, so the new stage
					// starts together with the restored HP.
					this.nextBossAttack();
					this.enemies[bossIndex].hero.setHp(this.enemies[bossIndex].hero.getMaxHp() / 2);
					// loaded, state 0 and updateState redisplay the boss. This also brings back an
					// enemy created hidden with hp -1.
					this.enemies[bossIndex].loaded = true;
					this.enemies[bossIndex].state = 0;
					this.enemies[bossIndex].updateState();
					break;
				// The same as case 4 with a three-quarter threshold: max HP 1000 fires at 750 or
				// less.
				case 5:
					bossIndex = this.enemies.length >= 3 ? 1 : 0;
					if(this.enemies[bossIndex].hero.getHp() > this.enemies[bossIndex].hero.getMaxHp() * 3 / 4) {
						return false;
					}

					this.nextBossAttack();
					this.enemies[bossIndex].hero.setHp(this.enemies[bossIndex].hero.getMaxHp() * 3 / 4);
					this.enemies[bossIndex].loaded = true;
					this.enemies[bossIndex].state = 0;
					this.enemies[bossIndex].updateState();
					break;
				// The same with a one-quarter threshold: max HP 1000 fires at 250 or less.
				case 6:
					bossIndex = this.enemies.length >= 3 ? 1 : 0;
					if(this.enemies[bossIndex].hero.getHp() > this.enemies[bossIndex].hero.getMaxHp() / 4) {
						return false;
					}

					this.nextBossAttack();
					this.enemies[bossIndex].hero.setHp(this.enemies[bossIndex].hero.getMaxHp() / 4);
					this.enemies[bossIndex].loaded = true;
					this.enemies[bossIndex].state = 0;
					this.enemies[bossIndex].updateState();
					break;
				// Code 0 or any unknown code fires without a condition.
				default:
					break;
				}

				// Phase 14 needs no setup here, because update runs the pause and calls
				// runFlashCase again when it ends.
				this.phase = this.flashState[this.flashIndex];
				if(this.phase == 12) {
					this.startTalk();
				} else if(this.phase != 14) {
					if(this.phase == 100) {
						this.endBattle();
					} else if(this.phase == 1){
						if(BattleEngine.allDead(this.enemies)) {
							this.phase = 6;
						} else {
							this.heroTurn = this.heroIndex = BattleEngine.findAliveIndex(-1, this.heroes);
							if(this.heroIndex == -1) {
								this.fleeing = true;
								this.openItemMenu(0);
							}
						}
					}
				}

				// A scripted enemy phase with every enemy dead goes to the result messages
				// instead.
				if(this.phase == 10 && BattleEngine.allDead(this.enemies)) {
					this.phase = 6;
				}

				// Prepares the result messages in the same way handlePhase does.
				if(this.phase == 6) {
					for(int i = 0; i < this.heroes.length; ++i) {
						BattleEngine.refreshState(this.heroes[i]);
					}

					this.buildMessages();
					this.messageIndex = 0;
				}

				++this.flashIndex;
				return true;
			}
		} else {
			return false;
		}
	}

	/**
	 * Moves to the next hero slot. With heroCount 3 and heroTurn 1, the next slot is 2; if that
	 * hero is dead, heroTurn reaches 3 and the enemy phase begins with its counters at 0.
	 */
	private void nextPlayerTurn() {
		++this.heroIndex;
		++this.heroTurn;
		this.phase = 1;
		this.menuIndex = 0;
		System.out.println("22 playerFightNum" + this.heroTurn);
		System.out.println("22 playerIndex" + this.heroIndex);
		// All hero turns are used, so control passes to the enemies from index 0.
		if(this.heroTurn >= this.heroCount) {
			this.heroIndex = 0;
			this.phase = 10;
			this.enemyTurn = 0;
			this.enemyIndex = 0;
		} else {
			// skip heroes that are dead or in state 6
			while(this.heroes[this.heroIndex].hero.getHp() <= 0 || this.heroes[this.heroIndex].state == 6){
				++this.heroIndex;
				++this.heroTurn;

				if(this.heroTurn < this.heroCount) {
					continue;
				}
				this.heroIndex = 0;
				this.phase = 10;
				this.enemyTurn = 0;
				this.enemyIndex = 0;
				break;
			}

		}
	}

	/**
	 * Y position by group size. One fighter stands at 170, two at 130 and 210, and three at 105,
	 * 170 and 235. Any other count gives 0.
	 */
	private static int offsetFor(int count, int index) {
		int offset = 0;
		switch(count) {
		case 1:
			offset = baseY;
			break;
		case 2:
			offset = layoutY2[index];
			break;
		case 3:
			offset = layoutY3[index];
			break;
		default:
			break;
		}

		return offset;
	}

	/**
	 * Portrait paths use monsterId + 100, which turns the index back into the party id.
	 */
	private static Image[] loadHeroImages(Fighter[] fighters) {
		Image[] images = new Image[fighters.length];

		for(int i = 0; i < fighters.length; ++i) {
			// Built from the fighter's id, so the order matches heroes and drawHeroStatus can use
			// the same index.
			images[i] = GameUtil.loadImage("/res/fightImg/hero" + (fighters[i].monsterId + 100) + ".png");
		}

		return images;
	}

	/**
	 * Only members with joined == 1 take part. The first loop sizes the array and the second fills
	 * it in party order. spriteId - 100 indexes heroNames, heroAttackPaths and heroStrikeFrames, all
	 * four entries long, so spriteId must be 100 to 103.
	 */
	private Fighter[] createHeroes(PartyManager team) {
		int count = 0;

		for(int i = 0; i < team.members.length; ++i) {
			if(team.joined[i] == 1) {
				++count;
			}
		}

		Fighter[] fighters = new Fighter[count];
		int index = 0;

		for(int i = 0; i < team.members.length; ++i) {
			if(team.joined[i] == 1) {
				fighters[index] = new Fighter("/res/fightImg/sprite/" + team.members[i].id + ".b", GameUtil.loadImage("/res/fightImg/sprite/" + team.members[i].id + ".png"), team.members[i].id - 100);
				fighters[index].hero = team.members[i].stats;
				// Heroes stand on the right at x 210; their y comes from the joined count and the
				// fill order.
				fighters[index].enter(fighters[index].hero.getLevel(), team.members[i].name, true, 240 - spriteOffset, offsetFor(fighters.length, index));
				fighters[index].loaded = true;
				fighters[index].name = heroNames[fighters[index].monsterId];
				fighters[index].attackPath = this.heroAttackPaths[team.members[i].id - 100];
				fighters[index].strikeFrames = heroStrikeFrames[team.members[i].id - 100];
				// With hideSkill set, every joined hero except id 102 gets negateCooldowns;
				// endBattle makes the same call again for the same members.
				if(this.hideSkill && team.members[i].id != 102) {
					fighters[index].hero.negateCooldowns();
				}

				++index;
			}
		}

		return fighters;
	}

	/**
	 * Each layout row is {enemyId, level}. The generic stats from initStats are replaced by the
	 * kind-based formulas. Here enemyMaxHp sets max HP and enemyAttack sets attack. Boss overrides
	 * are looked up by row index, so bossHp and dodgeValues must have an entry for every row.
	 */
	private Fighter[] createEnemies(int[][] layout) {
		Fighter[] fighters = new Fighter[layout.length];

		for(int i = 0; i < layout.length; ++i) {
			int spriteId = enemySpriteId(layout[i][0]);
			fighters[i] = new Fighter("/res/fightImg/sprite/" + spriteId + ".b", GameUtil.loadImage("/res/fightImg/sprite/" + spriteId + ".png"), layout[i][0]);
			fighters[i].hero = new PlayerStats();
			// initStats fills the base values, and the lines below overwrite HP, experience, both
			// companion values and attack with the kind formulas.
			PlayerStats.initStats(layout[i][0], fighters[i].hero);
			fighters[i].enter(layout[i][1], this.enemyNames[layout[i][0]], false, spriteMargin, offsetFor(layout.length, i));
			fighters[i].loaded = true;
			fighters[i].attackPath = this.enemyAttackPaths[spriteId];
			fighters[i].strikeFrames = enemyStrikeFrames[spriteId];
			fighters[i].attackOffsetX = enemyAttackOffsetsX[spriteId];
			fighters[i].kind = enemyKinds[layout[i][0]];
			fighters[i].hero.setMaxHp(enemyMaxHp(layout[i][1], fighters[i].kind));
			fighters[i].hero.setExp(enemyExp(layout[i][1], fighters[i].kind));
			fighters[i].hero.setCompanionPrimary(enemyCrit(layout[i][1], fighters[i].kind));
			fighters[i].hero.setCompanionSecondary(enemyDodge(layout[i][1], fighters[i].kind));
			fighters[i].hero.setAttack(enemyAttack(layout[i][1], fighters[i].kind));
			if(isBoss) {
				// Each listed value is a cooldown slot index set to 1, which puts that skill in
				// the enemy's set.
				if(this.bossSkills != null && this.bossSkills[i] != null) {
					for(int j = 0; j < this.bossSkills[i].length; ++j) {
						fighters[i].hero.cooldowns[this.bossSkills[i][j]] = 1;
					}
				}

				System.out.println("bossHp[i]" + this.bossHp[i]);
				// A positive override replaces the formula's max HP.
				if(this.bossHp[i] > 0) {
					fighters[i].hero.setMaxHp(this.bossHp[i]);
				}

				// An hp of -1 gives an enemy that starts down and unpainted. runFlashCase cases 4
				// to 6 can bring it back when it is the boss slot.
				if(this.bossHp[i] == -1) {
					fighters[i].hero.setHp(0);
					fighters[i].loaded = false;
				}

				// Replaces only the value from enemyDodge; the enemyCrit value stays.
				if(this.dodgeValues[i] > 0) {
					fighters[i].hero.setCompanionSecondary(this.dodgeValues[i]);
				}
			}

			System.out.println("敌人Id" + fighters[i].monsterId + fighters[i].name);
			System.out.println("敌人生命" + fighters[i].hero.getHp());
			System.out.println("敌 if(*)人攻击" + fighters[i].hero.getAttack());
		}

		return fighters;
	}

	/**
	 * Publishes the boss rows and sets isBoss, which loading step 6 and the flee option both read.
	 */
	private static void setBossData(int[][] data) {
		bossData = data;
		isBoss = true;
		System.out.println("isBoss" + isBoss);
	}

	/**
	 * Copies the strings from BattleEngine.battleRewards into messages, one popup per entry, in
	 * order.
	 */
	private void buildMessages() {
		Vector rewards = this.fightLogic.battleRewards(this.heroes, this.enemies, this.game.gameData, this.game.missionManager);
		this.messages = new String[rewards.size()];

		for(int i = 0; i < this.messages.length; ++i) {
			this.messages[i] = (String)rewards.elementAt(i);
		}

	}

	/**
	 * Acts on the closed item menu panel. When the panel is inactive, choice 0 calls advanceAll on
	 * the heroes, clears fleeing and resumes at phase 1 as a new turn, and choice 1 runs the phase
	 * 13 shake. When it is active, choice 0 leaves to game state 7 and choice 1 returns to the
	 * command menu.
	 */
	private void handleItemMenuResult() {
		if(!this.itemMenu.active) {
			switch(this.itemMenu.index) {
			case 0:
				// The turn count is bumped and the first living hero acts, as at the start of a
				// round.
				BattleEngine.advanceAll(this.heroes);
				this.fleeing = false;
				this.phase = 1;
				this.fightLogic.turnCount++;
				this.heroTurn = this.heroIndex = BattleEngine.findAliveIndex(-1, this.heroes);
				break;
			case 1:
				// Phase 13 shakes for frameLimit ticks and then shows the reward messages.
				this.phase = 13;
				break;
			default:
				break;
			}

		} else {
			switch(this.itemMenu.index) {
			case 0:
				isBoss = false;
				// isBoss must be cleared before leaving, or the next battle would build enemies
				// from bossData.
				this.game.switchState(7);
				break;
			case 1:
				this.phase = 1;
				break;
			default:
				break;
			}

		}

		// The panel is always released, and phase 7 is left by the branches above.
		this.closeItemMenu();
	}

	/**
	 * Builds a new input and panel for each opening. Phase 7 sends paint, update and commands only
	 * to the panel, and mode is passed through.
	 */
	private void openItemMenu(int mode) {
		this.itemMenuInput = new MoneyTable();
		this.itemMenuInput.load(1);
		this.itemMenu = new SmsOrderForm(this.game, mode, this.itemMenuInput);
		this.itemMenu.unlimited = true;
		// The item menu panel takes over the screen until onCommand sees it finished.
		this.phase = 7;
	}

	/**
	 * Must follow handleItemMenuResult's read of the panel, because this nulls both references.
	 */
	private void closeItemMenu() {
		this.itemMenu.release();
		this.itemMenuInput.clear();
		this.itemMenu = null;
		this.itemMenuInput = null;
	}

	/**
	 * This loads the battle one chunk per call and returns true when loading is done. The order
	 * matters. fightLogic must exist before loadBossConfig writes actionSequence. isBoss and
	 * bossData must be set before enemies are built. Heroes must exist before pickEnemies reads
	 * heroes[0]. Steps 8 and 9 do nothing, but initIndex still passes through them.
	 */
	public final boolean loadAssets() {
		System.out.println("initIndex"+this.initIndex);
		// Each call runs one step and then increments initIndex. Steps 8 and 9 only increment, and
		// step 10 finishes without incrementing.
		switch (this.initIndex) {
		case 0:
			System.out.println("Fight===="+Runtime.getRuntime().freeMemory()/1024L+"KB");
			this.fightLogic = new BattleEngine();
			this.background = GameUtil.loadImage(backgroundPath(MapScreen.stageId));
			break;
		case 1:
			this.sideImages = this.game.uiButtonImages;
			this.sideFrames = this.game.frameImage;
			this.selectFrame = GameUtil.loadImage("/res/fightImg/selectframe.png");
			this.nameImage = GameUtil.loadImage("/res/fightImg/name.png");
			break;
		case 2:
			this.selectWords = GameUtil.loadImage("/res/fightImg/selectWords.png");
			this.redFrame = GameUtil.loadImage("/res/fightImg/redFrame.png");
			this.redFrame1 = GameUtil.loadImage("/res/fightImg/redFrame1.png");
			this.frameBg = GameUtil.loadImage("/res/fightImg/frameBg.png");
			this.frameC = GameUtil.loadImage("/res/fightImg/frameC.png");
			this.frameConner = GameUtil.loadImage("/res/fightImg/frameConner.png");
			this.num1 = GameUtil.loadImage("/res/fightImg/num1.png");
			this.nameImage = GameUtil.loadImage("/res/fightImg/name.png");
			break;
		case 3:
			this.num2 = GameUtil.loadImage("/res/fightImg/num2.png");
			this.num3 = GameUtil.loadImage("/res/fightImg/num3.png");
			this.num4 = GameUtil.loadImage("/res/fightImg/num4.png");
			this.handImage = GameUtil.loadImage("/res/fightImg/hand.png");
			this.barImage = GameUtil.loadImage("/res/fightImg/word1.png");
			this.effectImage = GameUtil.loadImage("/res/fightImg/word.png");
			this.redBar = GameUtil.loadImage("/res/fightImg/red.png");
			this.blueBar = GameUtil.loadImage("/res/fightImg/blue.png");
			this.nameImage = GameUtil.loadImage("/res/fightImg/name.png");
			break;
		case 4:
			// A battle without setTxtFile skips the script, so isBoss keeps whatever value it had
			// and flashState stays null.
			if (hasFlash) {
				this.loadBossConfig();
			}
			break;
		case 5:
			this.actionSprite = new AnimSprite("/res/fightImg/sprite/action.b", GameUtil.loadImage("/res/fightImg/sprite/action.png"));
			this.heroes = this.createHeroes(this.game.party);

			for(int i = 0; i < this.heroes.length; ++i) {
				BattleEngine.refreshState(this.heroes[i]);
			}

			this.nameImage = GameUtil.loadImage("/res/fightImg/name.png");
			break;
		case 6:
			if(!isBoss) {
				// Normal battles take the stage's layout rows and let pickEnemies choose from them
				// using the first hero.
				this.enemies = this.createEnemies(BattleEngine.pickEnemies(enemyLayout(MapScreen.stageId), this.heroes[0]));
			} else {
				this.enemies = this.createEnemies(bossData);
			}

			this.heroImages = loadHeroImages(this.heroes);
			this.nameImage = GameUtil.loadImage("/res/fightImg/name.png");
			break;
		case 7:
			this.enemyImage = GameUtil.loadImage("/res/fightImg/enemy.png");
			this.heroCount = this.heroes.length;
			this.enemyCount = this.enemies.length;
			break;
		// A script whose first condition code is 0 enters its first phase at once. Otherwise the
		// battle opens on the command menu for the first living hero.
		case 10:
			if(hasFlash && this.flashState != null && this.flashState.length > 0 && this.flashCases[this.flashIndex] == 0) {
				this.handlePhase(this.flashState[this.flashIndex]);
				++this.flashIndex;
			} else {
				this.phase = 1;
				this.heroTurn = this.heroIndex = BattleEngine.findAliveIndex(-1, this.heroes);
				if(this.heroIndex == -1) {
					this.fleeing = true;
					this.openItemMenu(0);
				}
			}

			// Frames slow to an interval of 120 during the battle; release sets it back to 60.
			this.menuIndex = 0;
			GameMain.frameInterval = 120;
			return true;
		default:
			break;
		}

		// Reached by every step except 10, so the host must keep calling until true is returned.
		++this.initIndex;
		return false;
	}

	/**
	 * Draws the shaken background, the lower panel, the hurt flash, and then the fighters and
	 * effects above the flash.
	 */
	private void drawBattleField(Graphics g) {
		g.drawImage(this.background, this.shakeX, this.shakeY, 0);
		drawPanel(g, 0, this.background.getHeight(), 240, 320 - this.background.getHeight(), 3746344, this.sideImages, this.sideFrames);
		// Counts paints, not updates: after 11 paints the flash stops and showHurt is cleared.
		if(showHurt) {
			++this.frameTick;
			this.fillBackground(g, 16711680, 3);
			if(this.frameTick > 10) {
				this.frameTick = 0;
				showHurt = false;
			}
		}

		// Fighters come after the flash fill so they stay visible through it.
		this.drawHeroes(g);
		this.drawSkillAnimation(g);
	}

	/**
	 * Picks the draw routine for the phase; a popup overrides everything else.
	 */
	public final void paint(Graphics g) {
		g.setFont(GameUtil.defaultFont);
		// Only the popup is drawn, over whatever the screen last held.
		if(this.showMessage) {
			this.drawMessage(g);
		} else {

			switch(this.phase) {
			case 0:
				break;
			case 1:
				this.drawBattleField(g);
				this.drawHeroPointer(g);
				this.drawMenuFrame(g);
				break;
			case 2:
				this.drawBattleField(g);
				this.drawEnemyPointer(g);
				break;
			case 3:
				this.drawBattleField(g);
				this.drawHeroPointer(g);
				break;
			case 4:
				this.drawBattleField(g);
				this.drawTargetHints(g);
				break;
			case 6:
				this.drawBattleField(g);
				this.drawMessage(g);
				break;
			// The item menu panel draws the whole screen itself.
			case 7:
				this.drawItemMenuPanel(g);
				break;
			case 8:
				this.drawBattleField(g);
				this.drawSkillMenu(g);
				break;
			case 9:
				this.drawBattleField(g);
				// falls through to draw the item list on top
			case 11:
				this.drawItemMenu(g);
				break;
			case 12:
				this.drawBattleField(g);
				this.drawTalkPanel(g);
				break;
			case 13:
				this.drawBattleField(g);
				this.shakeScene(3, 3, 2, true);
				this.fillBackground(g, 16711680, 2);
				break;
			// A plain pause screen; update counts 8 frames and then runs the next scripted step.
			case 14:
				g.setColor(0);
				g.fillRect(0, 0, 240, 320);
				g.setColor(16777215);
				g.drawString("过了一会...", 10, 10, 0);
				break;
			default:
				break;
			}

		}
	}

	/**
	 * Fills messages from battleRewards and shows them from the first.
	 */
	private void startDefeatMessage() {
		this.buildMessages();
		this.phase = 6;
		this.messageIndex = 0;
	}

	/**
	 * A single message, with fleeing set, so dismissing it leads endBattle to open the item menu
	 * panel.
	 */
	private void startFailMessage() {
		this.messages = new String[1];
		this.messages[0] = "战斗失败";
		// Without this, endBattle would treat the loss as a win and restore the party.
		this.fleeing = true;
		this.phase = 6;
		this.messageIndex = 0;
	}

	/**
	 * Fighter states and effects advance every update. The action sprite plays until frameIndex
	 * reaches getFrameCount() - 1 and then hides.
	 */
	public final void update() {
		this.fightLogic.updateStates(this.heroes);
		this.fightLogic.updateStates(this.enemies);
		BattleEngine.stepAnim(this.effects);
		if(this.actionSprite != null && this.actionSprite.loaded) {
			this.actionSprite.update();
			if(this.actionSprite.frameIndex >= this.actionSprite.getFrameCount() - 1) {
				this.actionSprite.loaded = false;
			}
		}

		switch(this.phase) {
		// Resolves whatever is pending: a hero skill, an enemy action, or a hero attack on an
		// enemy. Then the result shows for about 7 frames before turn bookkeeping.
		case 4:
			if(this.targetPending) {
				// coversAll returning 0 casts on one target and 1 on a whole side; effectType -1
				// aims at enemies and any other value at heroes.
				if(this.game.gameData.soldiers[this.targetIndex].coversAll(this.heroes[this.savedHeroIndex].hero.cooldowns[this.targetIndex]) == 0) {
					switch(this.game.gameData.soldiers[this.targetIndex].effectType) {
					case -1:
						this.hitEffects = this.fightLogic.skillAttack(this.heroes[this.savedHeroIndex], this.enemies[this.enemyCursor], this.game.gameData.soldiers[this.targetIndex], this.effects);
						break;
					default:
						this.hitEffects = this.fightLogic.skillAttack(this.heroes[this.savedHeroIndex], this.heroes[this.heroIndex], this.game.gameData.soldiers[this.targetIndex], this.effects);
						break;
					}
				} else if(this.game.gameData.soldiers[this.targetIndex].coversAll(this.heroes[this.savedHeroIndex].hero.cooldowns[this.targetIndex]) == 1) {
					switch(this.game.gameData.soldiers[this.targetIndex].effectType) {
					case -1:
						this.hitEffects = this.fightLogic.groupSkillAttack(this.heroes[this.savedHeroIndex], this.enemies, this.game.gameData.soldiers[this.targetIndex], this.effects);
						break;
					default:
						this.hitEffects = this.fightLogic.groupSkillAttack(this.heroes[this.savedHeroIndex], this.heroes, this.game.gameData.soldiers[this.targetIndex], this.effects);
						break;
					}
				}

				// The skill is cleared only once a result exists; a null result leaves it pending
				// and it is tried again on the next update.
				if(this.hitEffects != null) {
					this.targetIndex = -1;
					this.targetPending = false;
					this.heroIndex = this.savedHeroIndex;
				}
			}

			// Decodes actionInfo as its field comment describes and makes the enemy attack, group
			// skill or single skill.
			if(this.hasAction) {
				if(this.actionInfo[0] == -1) {
					this.hitEffects = this.fightLogic.attack(this.enemies[this.actionInfo[2]], this.heroes[this.actionInfo[1]]);
				} else if(this.actionInfo[1] == 100) {
					this.hitEffects = this.fightLogic.groupSkillAttack(this.enemies[this.actionInfo[2]], this.heroes, this.game.gameData.soldiers[this.actionInfo[0]], this.effects);
				} else if(this.actionInfo[1] >= 0 && this.actionInfo[1] != 100) {
					this.hitEffects = this.fightLogic.skillAttack(this.enemies[this.actionInfo[2]], this.heroes[this.actionInfo[1]], this.game.gameData.soldiers[this.actionInfo[0]], this.effects);
				} else {
					this.hitEffects = this.fightLogic.skillAttack(this.enemies[this.actionInfo[2]], this.enemies[Math.abs(this.actionInfo[1]) - 1], this.game.gameData.soldiers[this.actionInfo[0]], this.effects);
				}
			}

			// The hero recorded in savedHeroIndex attacks the enemy under the cursor.
			if(this.enemyAttackPending) {
				this.hitEffects = this.fightLogic.attack(this.heroes[this.savedHeroIndex], this.enemies[this.enemyCursor]);
			}

			// Once a result exists, every update adds a tick; the pending flags drop so the action
			// is not applied twice.
			if(this.hitEffects != null || this.skipAction) {
				++this.actionTick;
				this.hasAction = false;
				this.enemyAttackPending = false;
			}

			// On the seventh tick the action ends: the result is cleared, and a scripted step may
			// take over before the battle checks for a win or a loss.
			if(this.actionTick > 6) {
				this.hasAction = false;
				this.enemyAttackPending = false;
				this.skipAction = false;
				this.actionTick = 0;
				this.hitEffects = null;
				// A fired script step has already set the phase, so the win and loss checks are
				// skipped for that step.
				if(!this.runFlashCase()) {
					if(BattleEngine.allDead(this.enemies)) {
						if(this.messages != null) {
							this.messages = null;
						}

						for(int i = 0; i < this.heroes.length; ++i) {
							BattleEngine.refreshState(this.heroes[i]);
						}

						this.startDefeatMessage();
						return;
					}

					if(BattleEngine.allDead(this.heroes)) {
						for(int i = 0; i < this.heroes.length; ++i) {
							BattleEngine.refreshState(this.heroes[i]);
						}

						this.startFailMessage();
						return;
					}
				}

				// A scripted talk has been started, so the turn bookkeeping below must wait until
				// onShow picks the next phase.
				if(this.phase == 12) {
					return;
				}

				// Both sides have used their turns, so a new round starts and every hero's
				// shieldBonus resets to 0.
				if(this.heroTurn >= this.heroCount && this.enemyTurn >= this.enemyCount) {
					for(int i = 0; i < this.heroes.length; ++i) {
						this.heroes[i].hero.shieldBonus = 0;
					}

					this.startEnemyTurn();
					this.enemyIndex = 0;
				} else if(this.heroTurn >= this.heroCount) {
					this.phase = 10;
				} else {
					this.nextPlayerTurn();
				}
			}
			break;
		case 7:
			if(this.itemMenu != null) {
				this.itemMenu.update();
			}
			break;
		// Runs one enemy per visit: it picks the next enemy that is alive and not in condition 2,
		// asks chooseAction for its move and goes to phase 4.
		case 10:
			if(this.showMessage) {
				return;
			}

			// Every enemy slot is used, so a new round starts with hero shieldBonus cleared.
			if(this.enemyTurn >= this.enemyCount) {
				for(int i = 0; i < this.heroes.length; ++i) {
					this.heroes[i].hero.shieldBonus = 0;
				}

				System.out.println("enemyFightNum >= enemyNum");
				this.startEnemyTurn();
				return;
			}

			// Skipped enemies still count as turns, so enemyTurn reaches enemyCount even when some
			// are down.
			do {
				if(this.enemies[this.enemyIndex].hero.getHp() > 0 && this.enemies[this.enemyIndex].condition != 2) {
					this.actionInfo = this.fightLogic.chooseAction(this.heroes, this.enemies, this.enemyIndex, this.game.gameData);
					this.hasAction = true;
					++this.enemyIndex;
					++this.enemyTurn;
					this.phase = 4;
					return;
				}

				++this.enemyIndex;
				++this.enemyTurn;
			} while(this.enemyTurn < this.enemyCount);

			// No enemy could act, so the round ends here.
			this.startEnemyTurn();
			break;
		// Shake sequence: the midpoint tick (5 with frameLimit 10) calls finishTurn on the
		// enemies, and after tick 11 the reward messages appear.
		case 13:
			++this.frameTick;
			// actionTick is set to 7 and phase to 4 before startDefeatMessage switches to 6, so a
			// later phase 4 closes its countdown at once.
			if(this.frameTick > this.frameLimit) {
				this.frameTick = 0;
				this.actionTick = 7;
				this.phase = 4;
				this.startDefeatMessage();
			} else if(this.frameTick == this.frameLimit / 2) {
				BattleEngine.finishTurn(this.enemies);
			}
			break;
		// An 8-frame pause, then the next scripted step. If its condition fails, play drops back
		// into phase 4.
		case 14:
			++this.frameTick;
			if(this.frameTick > 7) {
				this.frameTick = 0;
				// allHp calls startTurn on every enemy before the condition test.
				if(this.allHp) {
					for(int i = 0; i < this.enemies.length; ++i) {
						this.enemies[i].startTurn();
					}
				}

				// The pause expects a following step; when none fires, phase 4 lets the normal
				// turn flow resume.
				if(!this.runFlashCase()) {
					System.out.println("///////////////////////////////////");
					System.out.println("战斗动画 条件设置出错");
					System.out.println("///////////////////////////////////");
					this.phase = 4;
				}
			}
			break;
		default:
			break;
		}

	}

	/**
	 * Starts a new round: it zeroes the turn counters, resets the menu, applies updateBuffs to
	 * both sides once, and gives the menu to the first living hero not in state 6.
	 */
	private void startEnemyTurn() {
		this.enemyTurn = 0;
		this.heroTurn = 0;
		this.enemyIndex = 0;
		this.menuIndex = 0;
		this.phase = 1;
		// Sets both the actor and its turn count, because heroTurn counts slots from 0.
		this.heroTurn = this.heroIndex = BattleEngine.findAliveIndex(-1, this.heroes);
		this.fightLogic.updateBuffs(this.heroes);
		this.fightLogic.updateBuffs(this.enemies);

		// Heroes in state 6 lose their turn. If all remaining heroes are in that state, the round
		// goes to the enemy phase.
		while(this.heroes[this.heroIndex].state == 6) {
			++this.heroIndex;
			++this.heroTurn;

			if(this.heroTurn < this.heroCount) {
				continue;
			}

			this.heroIndex = 0;
			this.phase = 10;
			this.enemyTurn = 0;
			this.enemyIndex = 0;
			break;
		}
		// One increment per round, which the boss attack table uses through fightLogic.
		this.fightLogic.turnCount++;
		System.out.println("/新的 攻击 循环" + this.heroIndex);
	}

	/**
	 * Drops the scene's images, fighters and script data, resets hasFlash and showHurt, restores
	 * the frame interval, clears bossData and resets the battle engine, then asks for garbage
	 * collection.
	 */
	public final void release() {
		// Cleared so that the next battle is unscripted unless setTxtFile is called again.
		hasFlash = false;
		showHurt = false;
		GameMain.frameInterval = 60;
		this.flashState = null;
		this.background = null;
		this.bossSkills = null;

		for(int i = 0; i < this.heroImages.length; ++i) {
			this.heroImages[i] = null;
		}

		this.heroImages = null;
		this.barImage = null;
		this.selectFrame = null;
		this.redFrame = null;
		this.redFrame1 = null;
		this.num1 = null;
		this.num2 = null;
		this.num3 = null;
		this.num4 = null;
		this.handImage = null;
		this.selectWords = null;
		this.frameBg = null;
		this.frameC = null;
		this.frameConner = null;
		this.enemyImage = null;
		this.redBar = null;
		this.blueBar = null;
		this.nameImage = null;
		this.enemies = null;
		this.heroes = null;
		if(this.effects != null) {
			this.effects.clear();
			this.effects = null;
		}

		this.actionSprite = null;
		this.bossHp = null;
		this.dodgeValues = null;
		this.talks = null;
		this.hitEffects = null;
		this.messages = null;
		this.actionInfo = null;
		if(this.talks != null) {
			this.talks = null;
		}

		if(this.fightLogic != null) {
			this.fightLogic.reset();
			this.fightLogic = null;
		}

		this.sideImages = null;
		this.heroImages = null;
		this.sideFrames = null;
		this.barImage = null;
		this.effectImage = null;
		this.selectFrame = null;
		this.redFrame = null;
		this.redFrame1 = null;
		this.num1 = null;
		this.num2 = null;
		this.num3 = null;
		this.num4 = null;
		this.handImage = null;
		this.selectWords = null;
		this.background = null;
		this.frameBg = null;
		this.frameC = null;
		this.frameConner = null;
		this.enemyImage = null;
		this.redBar = null;
		this.blueBar = null;
		this.nameImage = null;
		this.enemies = null;
		this.heroes = null;
		this.effects = null;
		this.actionSprite = null;
		// bossData is static, so it must be cleared here or it would still be around for the next
		// battle.
		bossData = null;
		this.flashState = null;
		this.talks = null;
		this.bossSkills = null;
		this.flashCases = null;
		this.attackTable = null;
		this.bossHp = null;
		this.dodgeValues = null;
		this.hitEffects = null;
		this.messages = null;
		this.actionInfo = null;
		this.talkPlayer = null;
		System.gc();
	}

	/**
	 * Leaves the battle. When fleeing is set the item menu panel opens in mode 0. Otherwise every
	 * party member's bonuses are cleared, members at 0 HP or less are set to 1, and the game
	 * switches to state 4.
	 */
	private void endBattle() {
		if(this.fleeing) {
			this.openItemMenu(0);
		} else {
			for(int i = 0; i < this.game.party.members.length; ++i) {
				this.game.party.members[i].stats.clearBonuses();
				// No member leaves the battle with 0 HP.
				if(this.game.party.members[i].stats.getHp() <= 0) {
					this.game.party.members[i].stats.setHp(1);
				}

				// Repeats the hideSkill call from createHeroes for the same joined members.
				if(this.game.party.joined[i] > 0 && this.hideSkill && this.game.party.members[i].id != 102) {
					this.game.party.members[i].stats.negateCooldowns();
				}
			}

			// Boss state is static and shared, so it is cleared before returning to state 4.
			isBoss = false;
			bossData = null;
			this.game.switchState(4);
		}
	}

	/**
	 * Paints loaded fighters in array order, heroes first and then enemies, using the counts set
	 * in loading step 7.
	 */
	private void drawHeroes(Graphics g) {
		for(int i = 0; i < this.heroCount; ++i) {
			if(this.heroes[i] != null && this.heroes[i].loaded) {
				this.heroes[i].paint(g);
				// A hero in state 3 gets the action sprite just right of its body and at mid
				// height.
				if(this.heroes[i].state == 3 && this.actionSprite != null) {
					this.actionSprite.setPosition(this.heroes[i].getX() - 10 + this.heroes[i].getWidth(), this.heroes[i].getY() + this.heroes[i].getHeight() / 2);
					this.actionSprite.loaded = true;
					this.actionSprite.paint(g);
				}
			}
		}

		for(int i = 0; i < this.enemyCount; ++i) {
			if(this.enemies[i] != null && this.enemies[i].loaded) {
				this.enemies[i].paint(g);
				if(this.enemies[i].state == 3 && this.actionSprite != null) {
					// For an enemy the sprite goes 1.5 widths plus 5 px right of its x, which
					// places it beside the enemy toward the heroes.
					this.actionSprite.setPosition(this.enemies[i].getX() + this.enemies[i].getWidth() / 2 + this.enemies[i].getWidth() + 5, this.enemies[i].getY() + this.enemies[i].getHeight() / 2);
					this.actionSprite.loaded = true;
					this.actionSprite.paint(g);
				}
			}
		}

	}

	private void drawSkillAnimation(Graphics g) {
		if(this.effects != null) {
			this.effects.paint(g);
		}

	}

	/**
	 * Shows one enemy in the lower panel: a fixed image and the name on the left, and on the right
	 * the level row and the HP digits and bar.
	 */
	private void drawEnemyStatus(Graphics g, int index, int x, int y) {
		y += 10;
		x += 20;
		g.drawImage(this.enemyImage, x, y, 0);
		g.setColor(16777215);
		g.drawString(this.enemies[index].name, x + (this.enemyImage.getWidth() - g.getFont().stringWidth(this.enemies[index].name)) / 2, y + this.enemyImage.getHeight() + 5, 0);
		x += this.enemyImage.getWidth() + 20;
		// word1.png is read as 4 equal rows: row 2 is the level label, row 0 HP and row 1 MP.
		int rowHeight = this.barImage.getHeight() >> 2;
		GraphicsUtil.drawVerticalClip(g, this.barImage, 2, this.barImage.getWidth(), rowHeight, x, y);
		GraphicsUtil.drawNumber(g, this.num2, this.enemies[index].hero.getLevel(), x + 60, y + 3, 11);
		y += rowHeight + 5;
		GraphicsUtil.drawVerticalClip(g, this.barImage, 0, this.barImage.getWidth(), rowHeight, x, y);
		// drawNumber returns the x just past the digits, so the max value follows at that x plus
		// 5.
		int numberEnd = GraphicsUtil.drawNumber(g, this.num3, this.enemies[index].hero.getHp(), x + 10 + this.barImage.getWidth(), y, 11);
		GraphicsUtil.drawNumber(g, this.num4, this.enemies[index].hero.getMaxHp(), numberEnd + 5, y, 11);
		// A 60x6 bar with no background fill (-1), a white border and a red tile image.
		drawBar(g, x + 10 + this.barImage.getWidth(), y + this.num3.getHeight() + 1, 60, 6, -1, 16777215, this.redBar, this.enemies[index].hero.getMaxHp(), this.enemies[index].hero.getHp());
	}

	/**
	 * Like drawEnemyStatus, but with the hero's portrait, a name clipped from name.png by
	 * monsterId (4 columns), and an added MP row with a blue bar.
	 */
	private void drawHeroStatus(Graphics g, int index, int x, int y) {
		y += 10;
		x += 20;
		g.drawImage(this.heroImages[index], x, y, 0);
		// Column monsterId out of 4, centered under the portrait.
		GraphicsUtil.drawHorizontalClip(g, this.nameImage, this.heroes[index].monsterId, this.nameImage.getWidth() >> 2, this.nameImage.getHeight(), x + (this.heroImages[index].getWidth() - (this.nameImage.getWidth() >> 2)) / 2, y + this.heroImages[index].getHeight() + 5);
		x += this.heroImages[index].getWidth() + 20;
		int rowHeight = this.barImage.getHeight() >> 2;
		int labelWidth = this.barImage.getWidth();
		GraphicsUtil.drawVerticalClip(g, this.barImage, 2, labelWidth, rowHeight, x, y);
		GraphicsUtil.drawNumber(g, this.num2, this.heroes[index].hero.getLevel(), x + 60, y + 3, 11);
		y += rowHeight + 5;
		GraphicsUtil.drawVerticalClip(g, this.barImage, 0, labelWidth, rowHeight, x, y);
		int hpEnd = GraphicsUtil.drawNumber(g, this.num3, this.heroes[index].hero.getHp(), x + 10 + labelWidth, y, 11);
		GraphicsUtil.drawNumber(g, this.num4, this.heroes[index].hero.getMaxHp(), hpEnd + 5, y, 11);
		drawBar(g, x + 10 + labelWidth, y + this.num3.getHeight() + 1, 60, 6, -1, 16777215, this.redBar, this.heroes[index].hero.getMaxHp(), this.heroes[index].hero.getHp());
		y += rowHeight + 5;
		// The third row uses label row 1 and the hero's MP values.
		GraphicsUtil.drawVerticalClip(g, this.barImage, 1, labelWidth, rowHeight, x, y);
		int mpEnd = GraphicsUtil.drawNumber(g, this.num3, this.heroes[index].hero.getMp(), x + 10 + labelWidth, y, 11);
		GraphicsUtil.drawNumber(g, this.num4, this.heroes[index].hero.getMaxMp(), mpEnd + 5, y, 11);
		drawBar(g, x + 10 + labelWidth, y + this.num3.getHeight() + 1, 60, 6, -1, 16777215, this.blueBar, this.heroes[index].hero.getMaxMp(), this.heroes[index].hero.getMp());
	}

	/**
	 * Draws the command cross and highlights menuIndex: 0 is the centre with the larger frame, -1
	 * the top, 1 the bottom, -2 the left and 2 the right.
	 */
	private void drawMenuFrame(Graphics g) {
		int left = (240 - this.selectFrame.getWidth()) >> 1;
		int top = (320 - this.selectFrame.getHeight() - 40) >> 1;
		g.drawImage(this.selectFrame, left, top, 0);
		// Red highlights are placed at the cross edges, inset by 1 px.
		switch(this.menuIndex) {
		case -2:
			g.drawImage(this.redFrame, left + 1, top + (this.selectFrame.getHeight() - this.redFrame.getHeight()) / 2, 0);
			break;
		case -1:
			g.drawImage(this.redFrame, left + (this.selectFrame.getWidth() - this.redFrame.getWidth()) / 2, top + 1, 0);
			break;
		case 0:
			g.drawImage(this.redFrame1, left + (this.selectFrame.getWidth() - this.redFrame1.getWidth()) / 2, top + (this.selectFrame.getHeight() - this.redFrame1.getHeight()) / 2, 0);
			break;
		case 1:
			g.drawImage(this.redFrame, left + (this.selectFrame.getWidth() - this.redFrame.getWidth()) / 2, top + this.selectFrame.getHeight() - this.redFrame.getHeight() - 1, 0);
			break;
		case 2:
			g.drawImage(this.redFrame, left + this.selectFrame.getWidth() - this.redFrame.getWidth() - 1, top + (this.selectFrame.getHeight() - this.redFrame.getHeight()) / 2, 0);
			break;
		default:
			break;
		}

		// selectWords is cut into 5 columns: 0 top, 1 left, 2 centre, 3 right and 4 bottom.
		GraphicsUtil.drawHorizontalClip(g, this.selectWords, 0, this.selectWords.getWidth() / 5, this.selectWords.getHeight(), left + (this.selectFrame.getWidth() - this.redFrame.getWidth()) / 2 + 5, top + 3);
		GraphicsUtil.drawHorizontalClip(g, this.selectWords, 1, this.selectWords.getWidth() / 5, this.selectWords.getHeight(), left + 4, top + (this.selectFrame.getHeight() - this.redFrame.getHeight()) / 2 + 3);
		GraphicsUtil.drawHorizontalClip(g, this.selectWords, 2, this.selectWords.getWidth() / 5, this.selectWords.getHeight(), left + (this.selectFrame.getWidth() - this.redFrame1.getWidth()) / 2 + 3, top + (this.selectFrame.getHeight() - this.redFrame1.getHeight()) / 2 + 4);
		GraphicsUtil.drawHorizontalClip(g, this.selectWords, 3, this.selectWords.getWidth() / 5, this.selectWords.getHeight(), left + this.selectFrame.getWidth() - this.redFrame.getWidth() - 1 + 5, top + (this.selectFrame.getHeight() - this.redFrame.getHeight()) / 2 + 3);
		GraphicsUtil.drawHorizontalClip(g, this.selectWords, 4, this.selectWords.getWidth() / 5, this.selectWords.getHeight(), left + (this.selectFrame.getWidth() - this.redFrame.getWidth()) / 2 + 5, top + this.selectFrame.getHeight() - this.redFrame.getHeight() - 1 + 3);
	}

	/**
	 * Fills the inside 1 px in from the edges, then lets GraphicsUtil draw the frame over the
	 * edge.
	 */
	private static void drawPanel(Graphics g, int x, int y, int width, int height, int color, Image[] frameParts, Image frameImage) {
		g.setColor(color);
		g.fillRect(x + 1, y + 1, width - 2, height - 2);
		GraphicsUtil.drawFramedBox(g, frameParts, frameImage, x, y, width, height);
	}

	/**
	 * During phase 4 the lower panel shows the target of an enemy action, and the result rows
	 * float upward while actionTick is between 0 and 6.
	 */
	private void drawTargetHints(Graphics g) {
		if(this.hasAction) {
			// A plain attack or a single hero target shows that hero; a group skill (target 100)
			// shows no panel; a negative target shows enemy abs(value) - 1.
			if(this.actionInfo[0] == -1) {
				this.drawHeroStatus(g, this.actionInfo[1], 0, this.background.getHeight());
			} else if(this.actionInfo[1] != 100) {
				if(this.actionInfo[1] >= 0 && this.actionInfo[1] != 100) {
					this.drawHeroStatus(g, this.actionInfo[1], 0, this.background.getHeight());
				} else {
					this.drawEnemyStatus(g, Math.abs(this.actionInfo[1]) - 1, 0, this.background.getHeight());
				}
			}
		}

		// Each row rises 5 px per tick, so on tick 6 it is drawn 30 px above its y.
		if(this.actionTick >= 0 && this.actionTick <= 6) {
			if(this.hitEffects == null) {
				return;
			}

			for(int i = 0; i < this.hitEffects.length; ++i) {
				if(this.hitEffects[i] != null) {
					g.setColor(255, 0, 0);
					// An amount of 1000 or more near the right edge is moved 50 px left, on each
					// paint where x + 50 would still be past 240.
					if(this.hitEffects[i][0] >= 1000 && this.hitEffects[i][1] + 50 > 240) {
						this.hitEffects[i][1] -= 50;
					}

					// The display kind picks the label row in word.png (7 rows), the prefix glyph
					// in num1.png (12 columns) or fixed text, drawn before the amount.
					switch(this.hitEffects[i][3]) {
					case 0:
						// An amount of 0 shows label row 0 instead of digits.
						if(this.hitEffects[i][0] == 0) {
							GraphicsUtil.drawVerticalClip(g, this.effectImage, 0, this.effectImage.getWidth(), this.effectImage.getHeight() / 7, this.hitEffects[i][1], this.hitEffects[i][2] - this.actionTick * 5);
						} else {
							GraphicsUtil.drawHorizontalClip(g, this.num1, 11, this.num1.getWidth() / 12, this.num1.getHeight(), this.hitEffects[i][1] - 10, this.hitEffects[i][2] - this.actionTick * 5);
							GraphicsUtil.drawNumber(g, this.num1, this.hitEffects[i][0], this.hitEffects[i][1], this.hitEffects[i][2] - this.actionTick * 5, 12);
						}
						break;
					case 1:
						System.out.println("------画加血-----");
						// Kinds 1, 2 and 3 draw the same thing: prefix glyph 10 and the amount.
						GraphicsUtil.drawHorizontalClip(g, this.num1, 10, this.num1.getWidth() / 12, this.num1.getHeight(), this.hitEffects[i][1] - 10, this.hitEffects[i][2] - this.actionTick * 5);
						GraphicsUtil.drawNumber(g, this.num1, this.hitEffects[i][0], this.hitEffects[i][1], this.hitEffects[i][2] - this.actionTick * 5, 12);
						break;
					case 2:
						GraphicsUtil.drawHorizontalClip(g, this.num1, 10, this.num1.getWidth() / 12, this.num1.getHeight(), this.hitEffects[i][1] - 10, this.hitEffects[i][2] - this.actionTick * 5);
						GraphicsUtil.drawNumber(g, this.num1, this.hitEffects[i][0], this.hitEffects[i][1], this.hitEffects[i][2] - this.actionTick * 5, 12);
						break;
					case 3:
						GraphicsUtil.drawHorizontalClip(g, this.num1, 10, this.num1.getWidth() / 12, this.num1.getHeight(), this.hitEffects[i][1] - 10, this.hitEffects[i][2] - this.actionTick * 5);
						GraphicsUtil.drawNumber(g, this.num1, this.hitEffects[i][0], this.hitEffects[i][1], this.hitEffects[i][2] - this.actionTick * 5, 12);
						break;
					case 4:
						// This kind draws only text, with no amount.
						g.drawString("去除负面状态", this.hitEffects[i][1] - 30, this.hitEffects[i][2] - this.actionTick * 5, 0);
						break;
					case 5:
						GraphicsUtil.drawVerticalClip(g, this.effectImage, 2, this.effectImage.getWidth(), this.effectImage.getHeight() / 7, this.hitEffects[i][1], this.hitEffects[i][2] - 20 - this.actionTick * 5);
						GraphicsUtil.drawHorizontalClip(g, this.num1, 10, this.num1.getWidth() / 12, this.num1.getHeight(), this.hitEffects[i][1] - 10, this.hitEffects[i][2] - this.actionTick * 5);
						GraphicsUtil.drawNumber(g, this.num1, this.hitEffects[i][0], this.hitEffects[i][1], this.hitEffects[i][2] - this.actionTick * 5, 12);
						break;
					case 6:
						GraphicsUtil.drawVerticalClip(g, this.effectImage, 5, this.effectImage.getWidth(), this.effectImage.getHeight() / 7, this.hitEffects[i][1], this.hitEffects[i][2] - this.actionTick * 5);
						break;
					case 7:
						GraphicsUtil.drawVerticalClip(g, this.effectImage, 4, this.effectImage.getWidth(), this.effectImage.getHeight() / 7, this.hitEffects[i][1], this.hitEffects[i][2] - 20 - this.actionTick * 5);
						GraphicsUtil.drawHorizontalClip(g, this.num1, 11, this.num1.getWidth() / 12, this.num1.getHeight(), this.hitEffects[i][1] - 10, this.hitEffects[i][2] - this.actionTick * 5);
						GraphicsUtil.drawNumber(g, this.num1, this.hitEffects[i][0], this.hitEffects[i][1], this.hitEffects[i][2] - this.actionTick * 5, 12);
						break;
					case 8:
						System.out.println("------画反弹-----");
						GraphicsUtil.drawVerticalClip(g, this.effectImage, 3, this.effectImage.getWidth(), this.effectImage.getHeight() / 7, this.hitEffects[i][1], this.hitEffects[i][2] - 20 - this.actionTick * 5);
						GraphicsUtil.drawHorizontalClip(g, this.num1, 11, this.num1.getWidth() / 12, this.num1.getHeight(), this.hitEffects[i][1] - 10, this.hitEffects[i][2] - this.actionTick * 5);
						GraphicsUtil.drawNumber(g, this.num1, this.hitEffects[i][0], this.hitEffects[i][1], this.hitEffects[i][2] - this.actionTick * 5, 12);
						break;
					case 9:
						System.out.println("------画定身-----");
						GraphicsUtil.drawVerticalClip(g, this.effectImage, 6, this.effectImage.getWidth(), this.effectImage.getHeight() / 7, this.hitEffects[i][1], this.hitEffects[i][2] - 20 - this.actionTick * 5);
						if(this.hitEffects[i][0] == 0) {
							GraphicsUtil.drawVerticalClip(g, this.effectImage, 0, this.effectImage.getWidth(), this.effectImage.getHeight() / 7, this.hitEffects[i][1], this.hitEffects[i][2] - this.actionTick * 5);
						} else {
							GraphicsUtil.drawHorizontalClip(g, this.num1, 11, this.num1.getWidth() / 12, this.num1.getHeight(), this.hitEffects[i][1] - 10, this.hitEffects[i][2] - this.actionTick * 5);
							GraphicsUtil.drawNumber(g, this.num1, this.hitEffects[i][0], this.hitEffects[i][1], this.hitEffects[i][2] - this.actionTick * 5, 12);
						}
						break;
					case 10:
						System.out.println("------画吸血-----");
						GraphicsUtil.drawVerticalClip(g, this.effectImage, 1, this.effectImage.getWidth(), this.effectImage.getHeight() / 7, this.hitEffects[i][1], this.hitEffects[i][2] - 20 - this.actionTick * 5);
						GraphicsUtil.drawHorizontalClip(g, this.num1, 10, this.num1.getWidth() / 12, this.num1.getHeight(), this.hitEffects[i][1] - 10, this.hitEffects[i][2] - this.actionTick * 5);
						GraphicsUtil.drawNumber(g, this.num1, this.hitEffects[i][0], this.hitEffects[i][1], this.hitEffects[i][2] - this.actionTick * 5, 12);
						break;
					default:
						break;
					}
				}
			}

		}
	}

	/**
	 * Shows messages[messageIndex] in a centered panel. Text wider than 200 px is wrapped in a 200
	 * px panel. With 3 lines of a 16 px font, the text height is 48 and top = (320 - 48 - 60) >> 1
	 * = 106.
	 */
	private void drawMessage(Graphics g) {
		if(this.messages == null) {
			return;
		}

		int textWidth = g.getFont().stringWidth(this.messages[this.messageIndex]);
		int textHeight = g.getFont().getHeight();
		int lines = 1;
		// Lines are counted at width 120 while drawing uses 200, so the panel height follows that
		// count.
		if(textWidth > 200) {
			lines = GameUtil.countLines(this.messages[this.messageIndex], 120, g.getFont());
			textHeight *= lines;
			textWidth = 200;
		}

		// Centers the panel with 10 px padding on each side; the 60 moves it up out of the lower
		// panel area.
		int left = (240 - textWidth - 20) >> 1;
		int top = (320 - textHeight - 60) >> 1;
		g.setColor(0, 0, 0);
		drawPanel(g, left, top, textWidth + 20, textHeight + 20, 3746344, this.sideImages, this.sideFrames);
		g.setColor(255, 255, 255);
		if(lines > 1) {
			GameUtil.drawClippedText(g, this.messages[this.messageIndex], 27, top + 10, 200, textHeight, g.getFont(), 16777215);
		} else {
			g.drawString(this.messages[this.messageIndex], left + 10, top + 10, 0);
		}

	}

	/**
	 * Points at the targeted enemy and shows its status in the lower panel.
	 */
	private void drawEnemyPointer(Graphics g) {
		g.drawImage(this.handImage, this.enemies[this.enemyCursor].getX() + this.enemies[this.enemyCursor].getWidth() + this.enemies[this.enemyCursor].getWidth() / 2 - 10, this.enemies[this.enemyCursor].getY() - this.handImage.getHeight() - 5, 0);
		this.drawEnemyStatus(g, this.enemyCursor, 0, this.background.getHeight());
	}

	private void drawHeroPointer(Graphics g) {
		g.drawImage(this.handImage, this.heroes[this.heroIndex].getX() + this.heroes[this.heroIndex].getWidth() / 2, this.heroes[this.heroIndex].getY() - this.handImage.getHeight() - 5, 0);
		this.drawHeroStatus(g, this.heroIndex, 0, this.background.getHeight());
	}

	/**
	 * A popup takes every key until it is dismissed; otherwise the key goes to the handler for the
	 * phase.
	 */
	public final void onKeyPressed(int key) {
		// Only key 8 dismisses the popup; other keys are dropped.
		if(this.showMessage) {
			if(8 == key) {
				this.messages = null;
				this.showMessage = false;
			}
			return;
		}

		// Phases that are not listed ignore keys; the item menu panel gets its input through
		// onCommand.
		switch(this.phase) {
		case 1:
			this.handleMenuKey(key);
			return;
		case 2:
			this.handleEnemyKey(key);
			return;
		case 3:
			this.handleTargetKey(key);
			return;
		case 6:
			this.handleMessageKey(key);
			return;
		case 8:
			this.handleSkillKey(key);
			return;
		case 9:
			this.handleItemKey(key);
			return;
		case 12:
			if(this.talking && this.talkPlayer != null) {
				this.talkPlayer.onKeyPressed(key);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Key 1 moves up and key 6 moves down, wrapping over menuCount from the last paint, with the
	 * description scroll reset. Key 8 asks canUseSkill for the next phase or an error.
	 */
	private void handleSkillKey(int key) {
		switch(key) {
		// From entry 0, key 1 wraps to menuCount - 1; with 4 skills that is 3.
		case 1:
			--this.menuIndex;
			if(this.menuIndex < 0) {
				this.menuIndex = this.menuCount - 1;
			}

			this.scrollTick = 0;
			break;
		case 2:
			break;
		case 5:
			break;
		case 6:
			// Moving down past the last entry wraps to 0.
			++this.menuIndex;
			if(this.menuIndex > this.menuCount - 1) {
				this.menuIndex = 0;
			}

			this.scrollTick = 0;
			break;
		case 8:
			// The slot range check also blocks the -1 left by an empty list.
			if(this.targetIndex >= 0 && this.targetIndex < this.game.gameData.soldiers.length) {
				// canUseSkill's result becomes the phase. A negative code selects a popup and the
				// skill list returns, while 2 or 3 opens enemy or hero targeting.
				this.phase = BattleEngine.canUseSkill(this.heroes[this.heroIndex], this.game.gameData.soldiers[this.targetIndex]);
				if(this.phase < 0) {
					switch(this.phase) {
					case -4:
						this.messages = new String[]{"技能等级为零"};
						break;
					case -3:
						this.messages = new String[]{"内力不足"};
						break;
					case -2:
						this.messages = new String[]{"怒气值不足"};
						break;
					case -1:
						this.messages = new String[]{"您的等级不够"};
						break;
					default:
						break;
					}

					this.messageIndex = 0;
					this.showMessage = true;
					this.phase = 8;
					return;
				}

				// The caster is saved before heroIndex is reused as the hero cursor.
				this.savedHeroIndex = this.heroIndex;
				if(this.phase == 2) {
					this.enemyCursor = BattleEngine.findAliveIndex(-1, this.enemies);
				} else if(this.phase == 3) {
					this.heroIndex = 0;
				}

				// Tells the target handlers to switch to phase 4 without starting an attack or an
				// item, so update casts the skill.
				this.targetPending = true;
				return;
			}
			break;
		default:
			break;
		}

	}

	/**
	 * Moves through the item list like the skill list; key 8 saves the user and starts hero
	 * targeting at index 0.
	 */
	private void handleItemKey(int key) {
		switch(key) {
		case 1:
			--this.menuIndex;
			if(this.menuIndex < 0) {
				this.menuIndex = this.menuCount - 1;
			}
			break;
		case 2:
			break;
		case 5:
			break;
		case 6:
			++this.menuIndex;
			if(this.menuIndex > this.menuCount - 1) {
				this.menuIndex = 0;
			}
			break;
		case 8:
			// An empty list (targetIndex -1) ignores the confirm.
			if(this.targetIndex < 0) {
				break;
			}
			this.savedHeroIndex = this.heroIndex;
			this.heroIndex = 0;
			this.phase = 3;
			break;
		default:
			break;
		}

	}

	/**
	 * Moves the cross cursor and runs the command under it on key 8. Keys 1 and 6 move among -1, 0
	 * and 1; keys 2 and 5 move among -2, 0 and 2. Each move is blocked on the other axis.
	 */
	private void handleMenuKey(int key) {
		switch(key) {
		// From -1, key 1 gives -2, which wraps to 1; from the side entries ±2 it does nothing.
		case 1:
			if(this.menuIndex != -2 && this.menuIndex != 2) {
				--this.menuIndex;
				if(this.menuIndex < -1) {
					this.menuIndex = 1;
				}
			}
			break;
		// From 0, key 2 gives -2; from -2 it gives -4, which wraps to 2.
		case 2:
			if(this.menuIndex != -1 && this.menuIndex != 1) {
				this.menuIndex -= 2;
				if(this.menuIndex < -2) {
					this.menuIndex = 2;
				}
			}
			break;
		case 5:
			if(this.menuIndex != -1 && this.menuIndex != 1) {
				this.menuIndex += 2;
				if(this.menuIndex > 2) {
					this.menuIndex = -2;
				}
			}
			break;
		case 6:
			if(this.menuIndex != -2 && this.menuIndex != 2) {
				++this.menuIndex;
				if(this.menuIndex > 1) {
					this.menuIndex = -1;
				}
			}
			break;
		// -2 opens the skill list, -1 the item menu panel in mode 1, 0 enemy targeting, 1 the item
		// list and 2 an escape attempt.
		case 8:
			switch(this.menuIndex) {
			case -2:
				this.phase = 8;
				this.menuIndex = 0;
				return;
			case -1:
				this.openItemMenu(1);
				return;
			case 0:
				this.phase = 2;
				this.enemyCursor = BattleEngine.findAliveIndex(-1, this.enemies);
				return;
			case 1:
				this.phase = 9;
				this.menuIndex = 0;
				return;
			// Boss battles refuse escape with a popup and keep the turn.
			case 2:
				if(isBoss) {
					this.showMessage = true;
					this.messages = new String[]{"不能逃跑"};
					this.messageIndex = 0;
				} else if(GameUtil.randomRange(0, 1) == 0) {
					this.showMessage = true;
					this.messages = new String[]{"逃跑失败"};
					this.messageIndex = 0;
					this.nextPlayerTurn();
				} else {
					this.endBattle();
					return;
				}
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}

	}

	/**
	 * Moves the hero cursor over all slots, fallen heroes included. Key 8 either uses the chosen
	 * item at once or, for a pending skill, just goes to phase 4.
	 */
	private void handleTargetKey(int key) {
		switch(key) {
		// The cursor wraps from 0 to heroCount - 1.
		case 1:
			--this.heroIndex;
			if(this.heroIndex < 0) {
				this.heroIndex = this.heroCount - 1;
			}
			break;
		case 6:
			++this.heroIndex;
			if(this.heroIndex >= this.heroCount) {
				this.heroIndex = 0;
			}
			break;
		case 8:
			// No skill is pending, so this is an item use. useItem gives back the result rows, or
			// null when it fails.
			if(!this.targetPending) {
				this.hitEffects = this.fightLogic.useItem(this.heroes, this.heroIndex, this.game.gameData.buildings[this.targetIndex]);
				// A failed use shows a popup, restores the actor and returns to the command menu
				// without using the turn.
				if(this.hitEffects == null) {
					this.messages = new String[1];
					this.messages[0] = "  操作失败  ";
					this.showMessage = true;
					this.messageIndex = 0;
					this.phase = 1;
					this.menuIndex = 0;
					this.heroIndex = this.savedHeroIndex;
					return;
				}

				// The actor is restored so that phase 4 ends that hero's turn.
				this.heroIndex = this.savedHeroIndex;
			}

			this.phase = 4;
			break;
		default:
			break;
		}
	}

	/**
	 * Moves the enemy cursor over living enemies only, wrapping at either end. Key 8 saves the
	 * actor and goes to phase 4.
	 */
	private void handleEnemyKey(int key) {
		switch(key) {
		case 1:
			--this.enemyCursor;
			if(this.enemyCursor < 0) {
				this.enemyCursor = this.enemyCount - 1;
			}

			// Steps on past fallen enemies in the same direction until a living one is found.
			while(this.enemies[this.enemyCursor].hero.getHp() <= 0) {
				--this.enemyCursor;
				if(this.enemyCursor < 0) {
					this.enemyCursor = this.enemyCount - 1;
				}
			}
			break;
		case 6:
			++this.enemyCursor;
			if(this.enemyCursor >= this.enemyCount) {
				this.enemyCursor = 0;
			}

			while(this.enemies[this.enemyCursor].hero.getHp() <= 0) {
				++this.enemyCursor;
				if(this.enemyCursor >= this.enemyCount) {
					this.enemyCursor = 0;
				}
			}
			break;
		case 8:
			// Recorded for both a plain attack and a pending skill, since phase 4 reads the caster
			// from savedHeroIndex.
			this.savedHeroIndex = this.heroIndex;
			// A pending skill resolves through targetPending, so only a plain attack sets the
			// attack flag.
			if(!this.targetPending) {
				this.enemyAttackPending = true;
			}

			this.phase = 4;
			break;
		default:
			break;
		}

	}

	/**
	 * Key 8 moves to the next non-empty message; after the last one, endBattle runs.
	 */
	private void handleMessageKey(int key) {
		switch(key) {
		case 8:
			++this.messageIndex;
			// Past the last message the battle ends, with fleeing deciding between the item menu
			// panel and leaving.
			if(this.messageIndex > this.messages.length - 1) {
				this.endBattle();
			} else {
				// Null and empty entries are skipped; reaching the end while skipping also ends
				// the battle.
				while(this.messages[this.messageIndex] == null || this.messages[this.messageIndex].equals("")) {
					++this.messageIndex;
					if(this.messageIndex > this.messages.length - 1) {
						this.endBattle();
						break;
					}
				}

			}
			break;
		default:
			break;
		}
	}

	public final void onKeyReleased(int key) {
	}

	/**
	 * In phase 7 commands go to the item menu panel, and its result is handled once the panel
	 * reports finished. Elsewhere the back command cancels a selection and returns to the command
	 * menu.
	 */
	public final void onCommand(Command command) {
		// Phase 7 gets no key input, so the panel is driven only through commands.
		if(this.phase == 7) {
			if(this.itemMenu != null) {
				this.itemMenu.onCommand(command);
				// The result is read only after the panel finishes, and handleItemMenuResult
				// closes the panel.
				if(this.itemMenu.finished) {
					this.handleItemMenuResult();
				}
			}

		} else if(command == this.game.uiController.okCommand) {
		}else if(command == this.game.uiController.backCommand) {
			// Cancelling any selection clears targetPending, so a half-chosen skill is dropped.
			switch(this.phase) {
			// Hero targeting also gives heroIndex back to the actor saved in savedHeroIndex.
			case 3:
				this.phase = 1;
				this.heroIndex = this.savedHeroIndex;
				this.menuIndex = 0;
				this.targetPending = false;
				return;
			case 8:
				this.targetPending = false;
				this.phase = 1;
				this.menuIndex = 0;
				return;
			case 2:
				this.targetPending = false;
				this.phase = 1;
				this.menuIndex = 0;
				return;
			case 9:
				this.targetPending = false;
				this.phase = 1;
				this.menuIndex = 0;
				return;
			default:
				break;
			}

		}
	}

	/**
	 * Draws a value bar. The filled width is scaled by curValue over maxValue, and a tile image is
	 * repeated under a clip of that width.
	 */
	private static void drawBar(Graphics g,
			int x, int y, int width, int height,
	        int fillColor, int borderColor,
	        Image bgImage, int maxValue, int curValue) {
		// Nothing is drawn when maxValue is 0 or less, or when curValue is negative.
		if (maxValue > 0 && curValue >= 0) {
	        g.setColor(borderColor);
	        g.drawRect(x, y, width + 1, height);
			// A fill color of -1 (0xffffffff) means no background fill, as the status panels pass.
			if (fillColor != 0xffffffff) {
	            g.setColor(fillColor);
	            g.fillRect(x + 1, y + 1, width, height - 1);
	        }
			int barWidth = 0;
			// A full value fills the width: curValue 1000 of 1000 gives 60.
			if (curValue >= maxValue) {
	            barWidth = width;
			} else if (maxValue - curValue < 2) {
	            barWidth = (width * 9) / 10;
			} else {
	            barWidth = (width * curValue) / maxValue;
	        }
			// Any living value shows at least 1 px: 1 of 1000 gives 60 / 1000 = 0, raised to 1.
			if (curValue > 0 && barWidth < 1) {
	            barWidth = 1;
	        }
			// Tiles are drawn one past the filled width, and the clip trims them to barWidth.
			if (bgImage != null) {
				int cnt = (barWidth / bgImage.getWidth()) + 1;
	            g.setClip(x + 1, y + 1, barWidth, height - 1);
				for (int i = 0; i < cnt; ++i) {
	                g.drawImage(bgImage, x + 1 + i * bgImage.getWidth(), y + 1, 0);
	            }
	            // Clip reset to 320x320 after drawing.
	            g.setClip(0, 0, 320, 320);
	        }
	    }
	}

	/**
	 * Ends the finished talk, then enters the next scripted phase, or phase 1 with hasFlash
	 * cleared when every step has been used.
	 */
	public final void onShow() {
		this.endTalk();
		System.out.println("flashIndex" + this.flashIndex);
		// flashState is read without a null check, so this runs only for scripted battles.
		if(this.flashIndex > this.flashState.length - 1) {
			hasFlash = false;
			this.handlePhase(1);
		} else {
			this.handlePhase(this.flashState[this.flashIndex]);
			++this.flashIndex;
		}

	}

	public final void onFocus(boolean focused) {
	}

	public final void onHide() {
	}

	static {
		// Rows are 65 px apart for three fighters (105, 170, 235) and 80 px apart for two (130,
		// 210), centered on y 170.
		FightScene.baseY = 170;
		FightScene.layoutY2 = new int[] { FightScene.baseY - 40, FightScene.baseY
				+ 40 };
		// The middle entry 170 is the slot that runFlashCase treats as the boss with three or more
		// enemies.
		FightScene.layoutY3 = new int[] { FightScene.baseY - 65, FightScene.baseY,
				FightScene.baseY + 65 };
		// The x positions used by createHeroes and createEnemies.
		FightScene.spriteMargin = 20;
		FightScene.spriteOffset = 30;
		FightScene.hasFlash = false;
		FightScene.bossData = null;
		FightScene.isBoss = false;
		FightScene.showHurt = false;
		FightScene.heroNames = new String[]{"墨离", "孙梦", "\u516c\u5b59\u9785", "老墨子"};
		heroAttackOffsetsX = new int[] { 0, 0, 0, 0 };
		heroAttackOffsetsY = new int[] { 0, 0, 0, 0 };
		// Copied into each hero's strikeFrames, indexed by party id minus 100.
		heroStrikeFrames = new int[] { 5, 5, 4, 5 };
		// 14 entries each, indexed by enemySpriteId's result.
		enemyStrikeFrames = new int[] { 3, 5, 3, 3, 5, 4, 8, 2, 4, 1, 4, 4, 5, 6 };
		enemyAttackOffsetsX = new int[] { -30, -20, 0, 0, 0, 0, 0, 0, 0, 20, 0, 0, 0, 0 };
		// One kind per enemy id; 0, 1 or 2 choose the stat formulas of enemyMaxHp and related
		// methods.
		final int[] array3 = new int[24];
		(array3)[0] = 0;
		(array3)[1] = 1;
		(array3)[2] = 0;
		(array3)[3] = 0;
		(array3)[4] = 0;
		(array3)[5] = 2;
		(array3)[6] = 2;
		(array3)[7] = 0;
		(array3)[8] = 2;
		(array3)[9] = 0;
		(array3)[10] = 2;
		(array3)[11] = 2;
		(array3)[12] = 2;
		(array3)[13] = 0;
		(array3)[14] = 1;
		(array3)[15] = 0;
		(array3)[16] = 1;
		(array3)[17] = 1;
		(array3)[18] = 1;
		(array3)[19] = 1;
		(array3)[20] = 1;
		(array3)[21] = 1;
		(array3)[22] = 2;
		(array3)[23] = 2;
		// The table must stay as long as enemyNames, since createEnemies indexes both by enemy id.
		enemyKinds = array3;
		FightScene.talkFile = null;
	}
}
