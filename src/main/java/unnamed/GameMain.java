/*
 * Drives the game as a full-screen 240x320 canvas and holds the progression state shared between
 * scenes. A background thread runs each frame in order: key polling, an update of currentScene,
 * then a synchronous repaint. Key, pointer and command events are routed to currentScene unless
 * the game is paused or input is disabled. Scene changes go through switchState, which installs
 * loadingScene and parks the target in pendingScene. State is saved to three record kinds: "game2"
 * for cross-game unlocks and counters, "game" for the three slot labels, and numbered slots for
 * full saves; each reader consumes fields in the same order its writer emits them.
 */
package unnamed;

import com.MyMidlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameMain extends GameCanvas implements Runnable,
CommandListener{
	/**
	 * Target length of one frame in milliseconds; run() sleeps for whatever part of it the frame
	 * did not use, so 60 gives at most about 16 frames per second.
	 */
	public static int frameInterval = 60;
	/**
	 * rank, stage and difficulty are stored in "game2" and forced to at least 1 when loaded, so a
	 * stored 0 or negative value comes back as 1.
	 */
	public static int rank = 1;
	public static int stage = 1;
	public static int difficulty = 1;
	public static boolean isBattleOver;
	public static boolean isStoryShown;
	/**
	 * Bitmask from getKeyStates, refreshed once per frame by readKeys; it reads 0 while paused or
	 * while input is disabled.
	 */
	public int keyStates;
	public static boolean isEquipmentUnlocked;
	public static boolean isSkillUnlocked;
	/**
	 * One int per story event, 38 in all; written to and read from each save slot and replaced
	 * with zeros by startNewGame(0).
	 */
	public int[] eventStates = new int[38];
	/**
	 * itemCounts and equipLevels are stored in "game2"; loading replaces the arrays, so their
	 * length is whatever was written.
	 */
	public static int[] itemCounts = new int[16];
	public static int[] equipLevels = new int[16];
	/**
	 * Display labels for the three save slots, kept in the "game" record; "no" marks a slot with
	 * no label, and saveToSlot replaces a label with the current time string.
	 */
	public String[] flagStrings = new String[3];
	public int[] partyLevels = new int[3];
	/**
	 * Per-member bonuses applied by startNewGame: row i is party member i; column 0 adds stat
	 * points, column 1 adds levels, column 2 adds skill points.
	 */
	public static int[][] equipmentBonus = new int[3][3];
	/**
	 * Extra count of the stock entry getBuildingById(9) given on a new game, on top of the base
	 * count of 3.
	 */
	public static int medicineCount = 0;
	/**
	 * Holds numeric strings; each one makes startNewGame stock five items with that number as the
	 * third addToStock argument, so an entry that is not an integer makes Integer.parseInt throw.
	 */
	public static Vector   preEquipmentList= new Vector( );
	public static int   packCount = 0;
	public static boolean isFirstRun;
	public static int totalScore;
	public static int lastSaveTime;
	/**
	 * The single shared player; updateMusic replaces it when the state changes, and playMusic,
	 * resumeMusic and stopMusic all act on whatever it currently holds.
	 */
	public static  MusicPlayer musicPlayer;
	private Thread gameThread = null;
	/**
	 * isThreadStarted makes startGameThread run at most once and also gates the per-frame work in
	 * run(); isRunning keeps the loop going.
	 */
	private boolean isThreadStarted;
	private boolean isRunning;
	public boolean isMusicOn;
	public GoodsManager gameData = null;
	public PartyManager party = null;
	public Image[] uiButtonImages = null;
	public Image frameImage = null;
	public TaskManager missionManager = null;
	/**
	 * currentScene is the one updated, drawn and given input; switchState keeps the scene it
	 * replaces in previousScene and the scene it is heading to in pendingScene.
	 */
	public static Scene previousScene = null;
	public static Scene pendingScene = null;
	public static  Scene currentScene = null;
	public Scene loadingScene;
	/**
	 * State codes as mapped by createScene; updateMusic compares currentState with lastState to
	 * tell a real state change from a repeat.
	 */
	public int currentState;
	public int lastState;
	private boolean isPaused;
	public ControlMapper uiController;
	public static String[] characterNames;
	public GameMain()
	  {
	    // suppressKeyEvents is false, so keyPressed and keyReleased still arrive alongside
	    // getKeyStates polling.
	    super(false);
	    this.lastState = -1;
	    setFullScreenMode(true);	
	    GameUtil.sceneActive = GameUtil.inputEnabled = true;
	    this.uiController = new ControlMapper();
	    this.uiController.canvas = this;
	    // Binds the left and right soft commands to this canvas; pointerPressed, keyPressed and
	    // commandAction all compare against these same two Command objects.
	    this.uiController.openScreen(this, GameUtil.defaultFont, this.uiController.leftCommand, this.uiController.rightCommand);
	    this.currentState = 1;
	    // The menu scene is built and loaded before the thread starts, so the first frame already
	    // has a scene to update and paint.
	    currentScene = new MenuScene(this);
	    currentScene.loadAssets();
	    this.loadingScene = new LoadingScene(this);
	    // The loop starts before the records are read, so frames run on the menu while
	    // loadGameData and loadSettings fill in the static and instance state.
	    startGameThread();
	    loadGameData();
		// After loading, partyLevels[0] is always 1, both on a first run (where loadGameData
		// zeroes the array) and after reading a stored value.
		if (this.partyLevels[0] != 1) {
			this.partyLevels[0] = 1;
		}
		loadSettings();
	  }
	 /**
	  * Creates the party, the UI images and the mission manager; startNewGame, loadFromSlot and
	  * saveToSlot dereference party and missionManager, so this must run before any of them.
	  */
	 public final void initialize()
	 {
	    initNpcSprites();
	    loadUiImages();
	    initMissionManager();
	 }
	 /**
	  * Builds a fresh game for mode 0; any other mode does nothing. It needs party from
	  * initialize(), replaces gameData and eventStates, stocks starting goods and money, applies
	  * pack, medicine and equipment carry-overs, resets each member's stats, and finally enters
	  * the map state. Example: with equipmentBonus[1] = {2, 1, 0}, member 1 gets 4 + 2 = 6 stat
	  * points, one level above its initStats level, and 1 skill point.
	  */
	 public final void startNewGame(int mode) {
		    switch (mode) {
		    case 0:
		    	this.eventStates = new int[38];
		        	createGameData();
		        	 // These four entities and the five items in the loop below use ids spaced
		        	 // eleven apart.
		        	 this.gameData.addToStock(this.gameData.getEntity(1, 12), 0, 0, 0, 0);
		        	      this.gameData.addToStock(this.gameData.getEntity(1, 23), 0, 0, 0, 0);
		        	      this.gameData.addToStock(this.gameData.getEntity(1, 34), 0, 0, 0, 0);
		        	      this.gameData.addToStock(this.gameData.getEntity(1, 45), 0, 0, 0, 0);
		        	      this.gameData.addToStock(this.gameData.getBuildingById(1), 10, 0, 0, 0);
		        	      this.gameData.addToStock(this.gameData.getBuildingById(4), 10, 0, 0, 0);
		        	      this.gameData.addToStock(this.gameData.getBuildingById(9), 3, 0, 0, 0);
		        	      
		        	      this.gameData.money=2000;
		        	       ScriptScene.scriptIndex = 0;
		        	       // Places a new game on map stage 9 with the camera at the origin;
		        	       // loadFromSlot later overwrites all three from the slot.
		        	       MapScreen.stageId = 9;
		      		        MapScreen.cameraY = (MapScreen.cameraX = 0);
		      		        // Added after the base 3 of the same id, so medicineCount 2 leaves 5
		      		        // in stock, assuming addToStock accumulates.
		      		        this.gameData.addToStock(this.gameData.getBuildingById(9), medicineCount, 0, 0, 0);
		      		    	System.out.println(this.gameData.money+"packpackmoneymoney");
		      		    	this.gameData.addScore(packCount);
		      		    
		      		    		 if(preEquipmentList!=null)
		      		    		 {
		      		    			 for (int i=0;i<preEquipmentList.size();i++)
		      		    			 {
		      		    			System.out.println( Integer.parseInt((String)preEquipmentList.elementAt(i))+"Integer.parseInt((String) preNumEquipment.elementAt(i))"+i);
		      		    			 this.gameData.addToStock(this.gameData.items[9], 5, Integer.parseInt((String)preEquipmentList.elementAt(i)),10,75);
		 		      		    	 this.gameData.addToStock(this.gameData.items[20], 5, Integer.parseInt((String)preEquipmentList.elementAt(i)),10,75);
		  		      		    	 this.gameData.addToStock(this.gameData.items[31], 5, Integer.parseInt((String)preEquipmentList.elementAt(i)),10,75);
		  		      		    	 this.gameData.addToStock(this.gameData.items[42], 5, Integer.parseInt((String)preEquipmentList.elementAt(i)),10,75);
		  		      		    	 this.gameData.addToStock(this.gameData.items[53], 5, Integer.parseInt((String)preEquipmentList.elementAt(i)),10,75);
		      		    			 }
		      		    		 }
		      		    	
		        	      // Runs once per member; initStats comes first so the fixed bonuses below
		        	      // are added to freshly initialised stats instead of to old ones.
		        	      for (int i = 0; i < this.party.members.length; i++) {
		        	      
		        	        PlayerStats.initStats(this.party.members[i].id,this.party.members[i].stats);
		        	      
		        	        this.party.members[i].setPosition(70, 80);
		        	        this.party.members[i].stats.addStatPoints(4);
		        	        this.party.members[i].stats.addSkillPoints(1);
		        	        System.out.println(medicineCount+"medicineMessage"+"packCountMoney"+packCount);
		        	        // The null check and the zero test cover only the stat-point addition;
		        	        // the lines below read equipmentBonus[i] directly.
		        	        if (equipmentBonus!= null)
		        	        if(equipmentBonus[i][0]!=0)
		        	        {
		        	        this.party.members[i].stats.addStatPoints(equipmentBonus[i][0]);
		        	        }
		        	        System.out.println(equipmentBonus[i][0]+"setProperPoint");
		        	        // This if guards only the println; the level line below runs for every
		        	        // member and adds 0 when there is no bonus, and the same holds for the
		        	        // skill points.
		        	        if(equipmentBonus[i][1]!=0)
		        	        System.out.println(equipmentBonus[i][1]+"setGrade");
		        	        this.party.members[i].stats.setLevel(this.party.members[i].stats.getLevel()+equipmentBonus[i][1]); 
		        	      
		        	        if(equipmentBonus[i][2]!=0)
		        	        System.out.println(equipmentBonus[i][2]+"setSkillPoint");
		        	        this.party.members[i].stats.addSkillPoints(equipmentBonus[i][2]);
		        	      }
		        	      // Applied after the stats loop, so these cooldown entries start at 1 for
		        	      // a new game on members 2 and 0.
		        	      this.party.members[2].stats.cooldowns[1] = 1;
		        	      this.party.members[2].stats.cooldowns[2] = 1;
		        	      this.party.members[0].stats.cooldowns[0] = 1;
		        	      this.party.members[0].stats.cooldowns[5] = 1;	
		        	      
		        	        isStoryShown = false;
		        	        isBattleOver = false;
		               
		        	     this.party.init(100);
		        	      // Enters the map scene; with no break, control falls into the empty
		        	      // default and leaves the switch.
		        	      switchState(4);
		    default:
		    }
		  }
public final void createGameData()
	 {
		  this.gameData = new GoodsManager();
	 }
	 
	 /**
	  * Builds the three party sprites. The first two share their walk and stand-frame tables,
	  * while the third has its own shorter tables. The party array order is localNpc4, localNpc1,
	  * localNpc2, so members[0] has id 102, members[1] id 100 and members[2] id 101.
	  */
	 private void initNpcSprites()
	 {
	   Npc localNpc1 = new Npc(GameUtil.loadImage("/res/npc/11.png"),21, 44);
	    Npc localNpc4 = new Npc(GameUtil.loadImage("/res/npc/14.png"), 19, 47);
	    Npc localNpc2 = new Npc(GameUtil.loadImage("/res/npc/12.png"), 16, 43);
	    localNpc1.moveSpeed=2;
	    localNpc2.moveSpeed=2;
	    localNpc4.moveSpeed=2;
	    // One array object is assigned to both sprites, so changing an entry through either one
	    // changes both; each 16-entry cycle shows four frames, each held for four ticks.
	    localNpc4.leftFrames = (localNpc1.leftFrames = new int[] { 6, 6, 6, 6, 7, 7, 7, 7, 8, 8, 8, 8, 9,
	        9, 9, 9 });
	    
	    localNpc4.downFrames = (localNpc1.downFrames = new int[] { 1, 1, 1, 1, 2, 2, 2, 2, 3,
	        3, 3, 3, 4, 4, 4, 4 });
	    
	    localNpc4.rightFrames = (localNpc1.rightFrames = new int[] { 11, 11, 11, 11, 12, 12, 12,
	        12, 13, 13, 13, 13, 14, 14, 14, 14 });
	    localNpc4.upFrames = (localNpc1.upFrames = new int[] { 16, 16, 16, 16, 17, 17, 17,
	        17, 18, 18, 18, 18, 19, 19, 19, 19 });
	
	    localNpc4.downStandFrame = (localNpc1.downStandFrame = 0);
	    localNpc4.leftStandFrame = (localNpc1.leftStandFrame = 5);
	    localNpc4.rightStandFrame = (localNpc1.rightStandFrame = 10);
	    localNpc4.upStandFrame = (localNpc1.upStandFrame = 15);
	
	    // Ten-entry cycles that return to the first frame in the middle, for example
	    // 3,3,4,4,4,3,3,5,5,5; no stand frames are set for this sprite here.
	    localNpc2.leftFrames = new int[] { 3, 3, 4, 4, 4, 3, 3, 5, 5, 5};
	    localNpc2.downFrames = new int[] { 0, 0, 1, 1, 1, 0, 0, 2, 2, 2 };
	    localNpc2.rightFrames = new int[] { 6, 6, 7, 7, 7, 6, 6, 8, 8, 8 };
	    localNpc2.upFrames = new int[] { 9, 9, 10, 10, 10, 9, 9, 11, 11, 11 };
	    
	    // The collision box is the bottom 5 pixels, inset 2 pixels on each side; for a 20x40 frame
	    // it spans x 2..17 and y 35..39. localNpc4 uses an offset of height-7, so its 5-pixel box
	    // ends 2 pixels above the bottom.
	    localNpc1.defineCollisionRectangle(2, localNpc1.getHeight() - 5, localNpc1
	        .getWidth() - 4, 5);
	    localNpc2.defineCollisionRectangle(2, localNpc2.getHeight() - 5, localNpc2
	        .getWidth() - 4, 5);
	    localNpc4.defineCollisionRectangle(2, localNpc4.getHeight() - 7,
		        localNpc4.getWidth() - 4, 5);
	    
	    localNpc1.id = 100;
	    localNpc1.stats = new PlayerStats();
	    localNpc2.stats = new PlayerStats();
	    localNpc4.stats = new PlayerStats();
	    localNpc2.id = 101;
	    localNpc4.id = 102;
	    this.party = new PartyManager(new Npc[] { localNpc4, localNpc1, localNpc2 });
	     }

	 private void loadUiImages()
	 {
	    // Loads the images only once; a second call keeps the existing arrays, indexed 0 up, 1
	    // down, 2 right and 3 left.
	    if (this.uiButtonImages == null) {
	      this.uiButtonImages = new Image[4];
	
	      this.uiButtonImages[0] = GameUtil.loadImage("/res/UI/up.png");
	      this.uiButtonImages[1] = GameUtil.loadImage("/res/UI/down.png");
	
	      this.uiButtonImages[2] = GameUtil.loadImage("/res/UI/right.png");
	      this.uiButtonImages[3] = GameUtil.loadImage("/res/UI/left.png");
	
	      this.frameImage = GameUtil.loadImage("/res/ac/kuang5.png");
	    }
	 }
	 private void initMissionManager()
	 {
	    this.missionManager = new TaskManager(this);
	 }
	 

	
	 public final void switchState(int state)
	  {
	    try{
	    	// Input stays off during the transition; nothing in this method turns it back on.
	    	GameUtil.inputEnabled = false;
	     previousScene = currentScene;
	     // The scene that becomes current is the one already held in loadingScene, and
	     // loadingScene.loadAssets() runs on it. The scene built for state is only stored in
	     // pendingScene.
	     currentScene = loadingScene;
	     this.lastState = this.currentState;
	     this.currentState = state;
	     // The target is built after currentState is updated; if createScene or loadAssets throws,
	     // the exception is printed and the fields keep what was assigned up to that point.
	     pendingScene = createScene(state);	    
	     loadingScene.loadAssets();
	    }
	    catch(Exception e )
	    {
	    	e.printStackTrace();
	    }
	  }

	 /**
	  * Maps a state code to a new scene: 1 menu, 4 map, 6 fight, 7 title, 8 chapter 0. Codes 2, 3
	  * and 5, and any unknown code, give null.
	  */
	 private Scene createScene(int state)
	  {
		 
	    switch (state) {
	    case 1:
	      return new MenuScene (this);
	    case 2:
	    	return null ;  	  
	    case 3:
	      return null;
	    case 5:
	      return null;
	    case 4:
	      return new MapScreen(this);
	    case 6:
	      return new FightScene(this);
	    case 7:
	      return new TitleScreen(this);
	    case 8:
	      return new ChapterScene(this, 0);
	    }
	
	    return null;
	  }
	
	  /**
	   * Replaces GameCanvas buffer flushing with a repaint of the fixed 240x320 area;
	   * serviceRepaints blocks until paint has run, so each frame is fully drawn inside run()'s
	   * timing.
	   */
	  public final void flushGraphics()
	  {
	    repaint(0, 0, 240, 320);
	    serviceRepaints();
	  }

	  /**
	   * While paused the scene is not drawn; a black screen with a centred banner and a
	   * bottom-left label is drawn instead.
	   */
	  public final void paint(Graphics g) {
		  if (!this.isPaused && GameUtil.sceneActive)
		      currentScene.paint(g);
		  if (this.isPaused) {
			   g.setColor(0);
		      g.fillRect(0, 0, 240, 320);
		      g.setColor(16777215);
		      // Subtraction binds tighter than the shift, so x = (240 - width) / 2; a 90-pixel
		      // string starts at x 75. Anchor 0 is treated as top-left.
		      g.drawString("游戏暂停中", 240 - g.getFont().stringWidth("游戏暂停中") >> 1, 160, 0);
		      // The label sits 5 pixels above the bottom edge at the left, inside the bottom-left
		      // tap zone that pointerPressed uses to resume.
		      g.drawString("继续", 5, 320 - g.getFont().getHeight() - 5, 0);
	        }
	  }
	
   
	  private void updateScene() {
		    // GameUtil.sceneActive must be true for the scene to update or draw. The constructor sets
		    // it that way.
		    if ((!this.isPaused) && GameUtil.sceneActive)
		        currentScene.update();
	}

	  
	
	  private void readKeys() {

		  if (!this.isPaused && GameUtil.inputEnabled)
		        this.keyStates = getKeyStates();
		      else
		        this.keyStates = 0;	
	}

	   /**
	    * Only the two bottom corners react: x 0..40 and y 280 or more for the left command or
	    * resume, and x 200 or more with y 280 or more for the right command.
	    */
	   public final void pointerPressed(int x, int y) {
		   if (x <= 40 && y >= 280) {
		      if (this.isPaused) {
		        this.isPaused = false;
		        playMusic();
		        return;
		      }
		      
		      if (GameUtil.inputEnabled)
			          currentScene.onCommand(this.uiController.leftCommand);
			      
		    }
		    else if (x >= 200 && y >= 280 && 
		      GameUtil.inputEnabled) {
		      currentScene.onCommand(this.uiController.rightCommand);
		    }
	}
	
	  
	
	  /**
	   * While paused, only the left soft key (-6) acts, resuming play. Otherwise the soft keys go
	   * only to the ControlMapper; '*' (42) and '#' (35) go to both the scene and the mapper as
	   * raw codes; every other key is turned into a game action first.
	   */
	  public final void keyPressed(int keyCode) {
		   if (this.isPaused) {
		      if (keyCode == -6) {
		        this.isPaused = false;
		        playMusic();
		      }
		    }
		    else if (GameUtil.inputEnabled) {
		      // The soft keys (-6 left, -7 right) reach a full-screen canvas as keys; ControlMapper
		      // delivers them to the scene as the bound Commands.
		      if ((keyCode == -6) || (keyCode == -7)) {
		        this.uiController.handleKey(keyCode);
		        return;
		      }
		      if ((keyCode == 42) || (keyCode == 35)) {
		        if (!this.isPaused)
		          currentScene.onKeyPressed(keyCode);
		        this.uiController.handleKey(keyCode);
		        return;
		      }
		      keyCode = getGameAction(keyCode);
		
		      if (!this.isPaused) {
		        currentScene.onKeyPressed(keyCode);
		      }
		      this.uiController.handleKey(keyCode);
		      return;
		    }
	}

	  
	
	  /**
	   * When input is disabled, the scene still receives a release, but with code 0 in place of a
	   * game action.
	   */
	  public final void keyReleased(int keyCode)
	  {
	    if (GameUtil.inputEnabled) {
	      keyCode = getGameAction(keyCode);
	      currentScene.onKeyReleased(keyCode);
	    }
	    else {
	      currentScene.onKeyReleased(0);
	    }
	  }


	  /**
	   * Path for Command events: while paused, only the left command acts, resuming play;
	   * otherwise the command goes to the scene when input is enabled.
	   */
	  public final void commandAction(Command command, Displayable displayable) {
		  System.out.println("commandAction"+command);
		   if (this.isPaused)
		    {
		      if (command == this.uiController.leftCommand) {
		    	  System.out.println("softButtons"+command);
		        this.isPaused = false;
		        playMusic();
		      }
		    }
		    else if (GameUtil.inputEnabled)
		      currentScene.onCommand(command);
	}

	 /**
	  * Frame pacing: with frameInterval 60, a frame that takes 20 ms sleeps 40 ms, and one that
	  * takes 75 ms does not sleep, so slow frames simply run late.
	  */
	 public final void run()
	  {
	    while (this.isRunning) {
	      long frameStart = System.currentTimeMillis();
	      if (this.isThreadStarted) {      
	        readKeys();
	        updateScene();
	        flushGraphics();
	      }
	      long elapsed = System.currentTimeMillis() - frameStart;
	      try {
	        if (elapsed < frameInterval)
	          synchronized (this) {
	            try {
	              Thread.sleep(frameInterval - elapsed);
	            } catch (Exception localException2) {
	            	localException2 .printStackTrace();
	            }
	          }
	      } catch (Exception localException1) {
	    	  localException1.printStackTrace();
	      }
	    }
	  }

	  
	
	  /**
	   * Starts the loop at most once; a second call finds isThreadStarted set and does nothing.
	   */
	  private void startGameThread() {
		    if (!this.isThreadStarted) {
		      this.isThreadStarted = true;
		      this.isRunning = true;
		      this.gameThread = new Thread(this);
		      this.gameThread.start();
		    }
	  }
	
	  /**
	   * Tail of a save slot, in this order: script index, two story flags, map stage, mission
	   * state; loadMiscData reads the same order. Any exception is printed and swallowed.
	   */
	  private void saveMiscData(DataOutputStream out)
	  {
	    try
	    {
	    out.writeInt(ScriptScene.scriptIndex);
	    out.writeBoolean(isBattleOver);
	    out.writeBoolean(isStoryShown);
	    out.writeInt(MapScreen.stageId);
	    out.writeInt (missionManager.state);
	    System.out.println("save MainMissionID"+missionManager.state);
	    }
	    catch (Exception localException){localException.printStackTrace();}
	    
	  }
	  private void loadMiscData(DataInputStream in) {
		  try
		    {
		    ScriptScene.scriptIndex = in.readInt();
		    isBattleOver = in.readBoolean();
		    isStoryShown = in.readBoolean();
		    MapScreen.stageId = in.readInt();
		    int missionId = in.readInt();
		    
		    System.out.println("get readInt MainMissionID"+  missionId);
		    // A positive mission id is restored through setState and mirrored into the leading
		    // member's eventId; zero or negative resets both to 0.
		    if (missionId > 0)
		    {
		    missionManager.setState(missionId);
		    missionManager. state=missionId;
		    this.party.members[this.party.leaderIndex].eventId=missionId;
		    }
		    else
		    {
		    	missionManager. state=0;
		    this.party.members[this.party.leaderIndex].eventId=0;
		    }
		    System.out.println("get MainMissionID"+  missionId);
		    }
		    catch (Exception localException){localException.printStackTrace();}
	
	  }
	  /**
	   * Layout of "game2": itemCounts, equipLevels, partyLevels, equipmentBonus, two unlock flags,
	   * rank, stage, difficulty, totalScore, medicineCount, packCount, then a count and that many
	   * UTF strings from preEquipmentList. loadGameData reads exactly this order, so a new field
	   * must be added to both at the same position.
	   */
	  public final void saveGameData()
	  {
	    ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
	    DataOutputStream localDataOutputStream = new DataOutputStream(
	        localByteArrayOutputStream);
	
	    StreamUtil.writeInts(localDataOutputStream, itemCounts);
	    StreamUtil.writeInts(localDataOutputStream, equipLevels);
	    StreamUtil.writeInts(localDataOutputStream, this.partyLevels);
	    StreamUtil.writeMatrix(localDataOutputStream, equipmentBonus);
	    
	
	    try
	    {
	      localDataOutputStream.writeBoolean(isEquipmentUnlocked);
	      localDataOutputStream.writeBoolean(isSkillUnlocked);
	      localDataOutputStream.writeInt(rank);
	      localDataOutputStream.writeInt(stage);
	      localDataOutputStream.writeInt(difficulty);
	     
	      localDataOutputStream.writeInt(totalScore);
	      localDataOutputStream.writeInt(GameMain.medicineCount);
	      localDataOutputStream.writeInt(GameMain.packCount);
	    String[] levEquipment = new String[preEquipmentList.size()];
	      localDataOutputStream.writeInt(preEquipmentList.size());
	    for ( int i = 0; i < levEquipment.length; i++) {
			levEquipment[i]=(String)preEquipmentList.elementAt (i);
			 localDataOutputStream.writeUTF(levEquipment[i]);
			 System.out.println(levEquipment[i]+"levEquipment[i]"+i);
		}
	      
	      // The bytes are taken before the streams are closed; closing a byte-array stream does
	      // not change what was already copied.
	      RecordStorage.saveRecordByName(
	          localByteArrayOutputStream.toByteArray(), "game2");
	
	      localDataOutputStream.close();
	      localByteArrayOutputStream.close();
	      RecordStorage.closeStore();
	    }
	    catch (Exception localException)
	    {
	    	localException.printStackTrace();
	    }
	}
	
	  /**
	   * Reads "game2" in the order saveGameData writes it. With no record it zeroes itemCounts,
	   * partyLevels and equipmentBonus and empties preEquipmentList, but leaves equipLevels as
	   * they are.
	   */
	  private void loadGameData()
	  {
	    byte[] arrayOfByte = RecordStorage.loadRecordByName("game2");
	
	    if (arrayOfByte == null) {
	      for (int i = 0; i < itemCounts.length; i++) {
	        itemCounts[i] = 0;
	      }
	      for (int i = 0; i < this.partyLevels.length; i++) {
	        this.partyLevels[i] = 0;
	      }
	      for (int i = 0; i < 3; i++)
	        for (int j = 0; j < 3; j++) 
	          equipmentBonus[i][j] = 0;
	      preEquipmentList =new Vector();
	      return;
	    }
		
	    
	    ByteArrayInputStream localByteArrayInputStream = new ByteArrayInputStream(
	        arrayOfByte);
	    DataInputStream localDataInputStream = new DataInputStream(
	        localByteArrayInputStream);
	
	    itemCounts = StreamUtil.readInts(localDataInputStream);
	    equipLevels=StreamUtil.readInts(localDataInputStream);
	    // A positive equipLevels[9] raises PlayerStats.levelCap to 70; this needs at least ten
	    // stored entries.
	    if(equipLevels[9]>0)  PlayerStats .levelCap=70 ;
	    this.partyLevels = StreamUtil.readInts(localDataInputStream);
	    equipmentBonus = StreamUtil.readMatrix(localDataInputStream);
	    			
	
	    try
	    {
	      isEquipmentUnlocked = localDataInputStream.readBoolean();
	      isSkillUnlocked = localDataInputStream.readBoolean();
	      rank = localDataInputStream.readInt();
	      stage =localDataInputStream.readInt();
	      difficulty = localDataInputStream.readInt();
	      if(rank<=0) rank=1;
	      if(stage<=0) stage=1;
	      if(difficulty<=0) difficulty=1;
	      totalScore = localDataInputStream.readInt();
	      GameMain.medicineCount=localDataInputStream.readInt();
	      GameMain.packCount=localDataInputStream.readInt();
	      String []temp = new String[localDataInputStream.readInt()];
	      // The list is cleared before it is refilled, so loading twice does not duplicate
	      // entries.
	      preEquipmentList.removeAllElements();
	      for ( int i=0;i< temp.length;i++)
	      {
	    	  temp[i]=localDataInputStream.readUTF () ;
	          preEquipmentList.addElement(temp[i]);
	    	  System.out .println(temp[i]);}
	      
	      localDataInputStream.close();
	      localByteArrayInputStream.close();
	      RecordStorage.closeStore();
	    }
	    catch (IOException localIOException)
	    {
	    	localIOException.printStackTrace();
	    }
	  }

	  /**
	   * Fills the three slot labels from the "game" record, or with "no" when the record is
	   * absent.
	   */
	  private void loadSettings()
	  {
	    try
	    {
	      byte[] arrayOfByte = RecordStorage.loadRecordByName("game");
	
	
	      if (arrayOfByte == null) {
	        for (int i = 0; i < this.flagStrings.length; i++) {
	          this.flagStrings[i] = "no";
	        }
	        return;
	      }
	      ByteArrayInputStream localByteArrayInputStream = new ByteArrayInputStream(
	          arrayOfByte);
	      DataInputStream localDataInputStream = new DataInputStream(
	          localByteArrayInputStream);
	
	      for (int i = 0; i < this.flagStrings.length; i++) {
	        this.flagStrings[i] = localDataInputStream.readUTF();
	        if (this.flagStrings[i] == null) {
	          this.flagStrings[i] = "no";
	        }
	      }
	      
	      try
	      {
	        localDataInputStream.close();
	        localByteArrayInputStream.close();
	        RecordStorage.closeStore();
	      }
	      catch (IOException localIOException2)
	      {
	    	  localIOException2.printStackTrace();
	      }
	    }
	    catch (IOException localIOException1) {
	      localIOException1.printStackTrace();
	    }
	  }

	  /**
	   * Writes the three slot labels; a null label is replaced with "no" first, since
	   * DataOutputStream.writeUTF throws on null.
	   */
	  private void saveSettings()
	  {
	    ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
	    DataOutputStream localDataOutputStream = new DataOutputStream(
	        localByteArrayOutputStream);
	    for (int i = 0; i < 3; i++) {
	      try {
	        if (this.flagStrings[i] == null)
	          this.flagStrings[i] = "no";
	        localDataOutputStream.writeUTF(this.flagStrings[i]);
	      } catch (IOException localIOException3) {
	    	  localIOException3.printStackTrace();
	      }
	    }
	    RecordStorage.saveRecordByName(localByteArrayOutputStream.toByteArray(),
	        "game");
	    try
	    {
	      localDataOutputStream.close();
	      localByteArrayOutputStream.close();
	      RecordStorage.closeStore();
	    } catch (IOException localIOException2) {
	      localIOException2.printStackTrace();
	    }
	  }

	  /**
	   * Restores a slot in the order saveToSlot writes it. It needs party, missionManager and
	   * gameData to exist. The leader index is read first because the position and direction that
	   * follow are applied to that member.
	   */
	  public final void loadFromSlot(int slot)
	  {
	    byte[] arrayOfByte = RecordStorage.loadRecord(slot);
	    ByteArrayInputStream localByteArrayInputStream = new ByteArrayInputStream(
	        arrayOfByte);
	    DataInputStream localDataInputStream = new DataInputStream(
	        localByteArrayInputStream);
	
	    
	    try
	    {
	      this.party.leaderIndex = localDataInputStream.readInt();
	
	      this.party.members[this.party.leaderIndex].setPosition(localDataInputStream.readInt(),
	          localDataInputStream.readInt());
	      MapScreen.cameraX = localDataInputStream.readInt();
	      MapScreen.cameraY = localDataInputStream.readInt();
	      this.party.members[this.party.leaderIndex].direction = localDataInputStream.readInt();
	      // The direction is read into the current member first and copied to MapScreen.facing,
	      // mirroring saveToSlot, which writes MapScreen.facing.
	      MapScreen.facing = this.party.members[this.party.leaderIndex].direction;
	      this.party.members[this.party.leaderIndex].applyDirection();
	
	      for (int i = 0; i < 3; i++) {
	        PlayerStats.readFrom(localDataInputStream, this.party.members[i].stats);
	      }
	      
	      this.party.joined = StreamUtil.readInts(localDataInputStream);
	
	      this.eventStates = StreamUtil.readInts(localDataInputStream);
	      
	
	      // Mission entries are restored before loadMiscData sets the mission state, matching the
	      // write order in saveToSlot.
	      this.missionManager.setEntries(StreamUtil.readMatrix (localDataInputStream));
	
	      GoodsManager.load(localDataInputStream, this.gameData);
	      loadMiscData(localDataInputStream);
	
	      localDataInputStream.close();
	      localByteArrayInputStream.close();
	      RecordStorage.closeStore();
	    }
	    catch (IOException localIOException1)
	    {
	      localIOException1.printStackTrace();
	    }
	  }
	  /**
	   * Slot layout: leader index, leader x and y, camera x and y, facing, the stats of all three
	   * members, joined flags, eventStates, mission entries, goods, then the misc tail. Any
	   * exception returns false and leaves the slot label unchanged.
	   */
	  public final boolean saveToSlot(int slot) {
		  try{
		      ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
	  
	      DataOutputStream localDataOutputStream = new DataOutputStream(
	        localByteArrayOutputStream);
	      
	        
	      localDataOutputStream.writeInt(this.party.leaderIndex);
	      localDataOutputStream.writeInt(this.party.members[this.party.leaderIndex].getX());
	      localDataOutputStream.writeInt(this.party.members[this.party.leaderIndex].getY());
	      localDataOutputStream.writeInt(MapScreen.cameraX);
	      localDataOutputStream.writeInt(MapScreen.cameraY);
	      localDataOutputStream.writeInt(MapScreen.facing);
	
	      for (int i = 0; i < 3; i++) {
	        PlayerStats.writeTo(localDataOutputStream, this.party.members[i].stats);
	      }
	      
	      StreamUtil.writeInts(localDataOutputStream, this.party.joined);
	
	      StreamUtil.writeInts(localDataOutputStream, this.eventStates);
	      
	
	      StreamUtil.writeMatrix(localDataOutputStream, this.missionManager
	          .getEntries());
	
	      GoodsManager.save(localDataOutputStream, this.gameData);
	      saveMiscData(localDataOutputStream);
	
	
	      RecordStorage.saveRecord(localByteArrayOutputStream.toByteArray(),
	        slot);
	      localDataOutputStream.close();
	      localByteArrayOutputStream.close();
	      RecordStorage.closeStore();
	    }
	    catch (Exception localException)
	    {
	    	localException.printStackTrace();
	    	return false;
	    }
	    // slot must be 0..2, since flagStrings has three labels. The label and the "game"
	    // record are updated only once the slot is written.
	    this.flagStrings[slot] = GameUtil.currentTimeString();
	
	    saveSettings();
	
	    return true;
	  }

	  /**
	   * Stops the music before setting the flag; playMusic runs again when the player resumes by
	   * left soft key, left command or tap.
	   */
	  public final void pauseGame() {
		
		  stopMusic();
		    this.isPaused = true;
	}

	/**
	 * A state change drops the current player and builds the one for the new state; state 1 has no
	 * case, so it ends up silent. Example: going from 4 to 6 with music off leaves musicPlayer
	 * null, so nothing plays. Repeating state 4 keeps and does not restart the map music, while
	 * repeating 2, 7 or 8 replaces the player with a new one that is not started.
	 */
	public final void updateMusic() {
		
		System.out.println("currentState"+this.currentState);
		System.out.println("lastState"+this.lastState);
		if (this.currentState != this.lastState) {
			musicPlayer = null;
		}
		
		switch (currentState) {
		case 2:
			musicPlayer = new MusicPlayer("/res/sound/menu.mid", "audio/midi",
					-1);
			break;
		case 4:
			if (this.currentState != this.lastState) {
				musicPlayer = new MusicPlayer("/res/sound/map.mid",
						"audio/midi", -1);
			}
			break;
		case 6:
			if (isMusicOn) {
				musicPlayer = new MusicPlayer("/res/sound/fight.mid",
						"audio/midi", -1);
			}
			break;
		case 7:
			musicPlayer = new MusicPlayer("/res/sound/menu.mid", "audio/midi",
					-1);
			break;
		case 8:
			musicPlayer = new MusicPlayer("/res/sound/menu.mid", "audio/midi",
					-1);			
		}
		if (this.currentState != this.lastState) {
			playMusic();
		}

	}
	 
	/**
	 * play is used on state changes and after pause; resumeMusic calls resume instead. Both do
	 * nothing without a player or with music off.
	 */
	private void playMusic() {
		 System.out.println("music start "+isMusicOn);
		if (musicPlayer != null) {
			if (isMusicOn) {
				musicPlayer.play();
			}

		}

	}
	 
	public final void resumeMusic() {
		  
		 System.out.println("music start "+isMusicOn);
		if (musicPlayer != null) {
			if (isMusicOn) {
				musicPlayer.resume();
			}
		}
	}
	  public static void stopMusic()
	  {
	    if (musicPlayer != null)
	    	musicPlayer.stop();
	  }
	  
	    /**
	     * Music restarts on show only when MyMidlet.isSendMesage is set; otherwise the game stays
	     * paused and resumes through the pause controls.
	     */
	    public final void showNotify()
	  {System.out.println("showNotify--------------");
		  if(MyMidlet. isSendMesage)
		      playMusic();
	  }

	  /**
	   * Music always stops on hide; the game is marked paused only when MyMidlet.isSendMesage is
	   * clear.
	   */
	  public final void hideNotify()
	  {
		  System.out.println("hideNotify--------------"+"isPause"+isPaused);
		  stopMusic();
	    if(!MyMidlet.isSendMesage){
	      this.isPaused = true;
	    }
	  }
	  
	  
		
		 static {
		   
		    // Display names indexed by character id, 60 entries; index 0 holds no name, and
		    // entries 39 and 41 hold the same name.
		    String[] arrayOfString = new String[60];
		
		    arrayOfString[0] = "";
		    arrayOfString[1] = "药店商人";
		    arrayOfString[2] = "防具商人";
		    arrayOfString[3] = "武器商人";
		    arrayOfString[4] = "小强";
		    arrayOfString[5] = "赵婶";
		    arrayOfString[6] = "小唐";
		    arrayOfString[7] = "铁牛";
		    arrayOfString[8] = "士兵";
		    arrayOfString[9] = "狗";
		    arrayOfString[10] = "高渔夫";
		    arrayOfString[11] = "鸡";
		    arrayOfString[12] = "小磊子";
		    arrayOfString[13] = "陈大姐";
		    arrayOfString[14] = "周望京";
		    arrayOfString[15] = "陈小刀";
		    arrayOfString[16] = "婉娘";
		    arrayOfString[17] = "小安";
		    arrayOfString[18] = "娟娟";
		    arrayOfString[19] = "老杨";
		    arrayOfString[20] = "柳正";
		    arrayOfString[21] = "黄菜农";
		    arrayOfString[22] = "农夫李三水";
		    arrayOfString[23] = "书生小毛";
		    arrayOfString[24] = "播种农夫";
		    arrayOfString[25] = "石大姐";
		    arrayOfString[26] = "守院老人";
		    arrayOfString[27] = "曹爹";
		    arrayOfString[28] = "钱掌柜";
		    arrayOfString[29] = "董士长";
		    arrayOfString[30] = "何打铁";
		    arrayOfString[31] = "勇弟";
		    arrayOfString[32] = "渔夫黑马";
		    arrayOfString[33] = "吴大款";
		    arrayOfString[34] = "何其虚";
		    arrayOfString[35] = "矩子";
		    arrayOfString[36] = "庞涓";
		    arrayOfString[37] = "欧阳";
		    arrayOfString[38] = "英杰";
		    arrayOfString[39] = "墨离";
		    arrayOfString[40] = "孙梦";
		    arrayOfString[41] = "墨离";
		    arrayOfString[42] = "士兵";
		    arrayOfString[43] = "唐大头";
		    arrayOfString[44] = "羊根宝";
		    arrayOfString[45] = "汪大炮";
		    arrayOfString[46] = "墨家弟子";
		    arrayOfString[47] = "儒家隐者";
		    arrayOfString[48] = "公孙明";
		    arrayOfString[49] = "公孙鞅";
		    arrayOfString[50] = "白云庄大夫";
		    arrayOfString[51] = "山贼";
		    arrayOfString[52] = "宝箱";
		    arrayOfString[53] = "鬼谷子";
		    arrayOfString[54] = "参将";
		    arrayOfString[55] = "周一夫";
		    arrayOfString[56] = "朱晶";
		    arrayOfString[57] = "戴老师";
		    arrayOfString[58] = "护卫";
		    arrayOfString[59] = "君鹏";
		    
		    characterNames = arrayOfString;
		    
	}
}
