/*
 * Runs one map stage: it loads the stage's tiles, NPCs, portals and boxes a step at a time, then
 * each tick moves the leader or the horse, scrolls the camera, re-sorts sprite layers by depth and
 * checks portals, boxes and NPC contact. Keys and commands arrive through onKeyPressed,
 * onKeyReleased and onCommand and are routed by screenState to the map, a MenuScreen2 page or a
 * ScriptScene. NPC talk runs through a MenuScreen dialog, and its callbacks onShow and onHide
 * settle mission state and open shop pages. The static stageId, facing, cameraX and cameraY
 * outlive the instance, so a portal writes the next stage, facing and camera into them before
 * calling game.switchState(4).
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.LayerManager;

/**
 * 游戏地图场景
 * <p>
 * 负责地图图层渲染、主角行走与骑乘、镜头跟随、NPC 交互与任务对话、传送点以及宝箱开启逻辑。
 * </p>
 */
public final class MapScreen extends Scene implements MenuListener
{
    // ========================================================================
    // 静态常量 (Command Definitions)
    // ========================================================================

    /** 商城指令 */
    public static final Command shopCommand = new Command("商城", Command.ITEM, 1);
    /** 主菜单指令 */
    public static final Command menuCommand = new Command("菜单", Command.ITEM, 1);

    /** 当前场景模块 ID */
    public static int stageId = 1;
    /** 所有地图名称数据 */
    public String[] stageNames = new String[]{
        "null",
        "大地图",
        "西村",
        "鹿野村",
        "白云庄",
        "卫城",
        "墨家学院",
        "云梦山清溪鬼谷",
        "墨家学院室内",
        "将军府",
        "吴大款府",
        "朱晶府",
        "武器店",
        "药店",
        "客栈",
        "大梁城一",
        "大梁城二",
        "大梁城三",
        "乱军军营前",
        "乱军军营中",
        "乱军军营内",
        "后山一",
        "后山二",
        "后山三",
        "幻境一",
        "幻境二",
        "幻境三",
        "马陵山一",
        "马陵山二",
        "白云居民房",
        "铁匠铺",
        "鹿野村贼屋",
        "周一夫宅",
        "鬼谷室内",
        "鹿野村外围一",
        "鹿野村外围二"
    };

    // ========================================================================
    // 内存状态实例 (Managers & Objects)
    // ========================================================================

    /** 游戏主对象 */
    public GameMain game;

    /** 图层渲染管理器 */
    public LayerManager layerManager = null;

    /** 场景地图容器 */
    public TileMap map;

    /** 当前场景 NPC 数组 (包含主角) */
    public Npc[] npcs = null;

    /** 下层地砖图块 */
    public MapLayer baseLayer;
    /** 中层碰撞物体图块 */
    public MapLayer middleLayer;
    /** 上层覆盖图块 */
    public MapLayer topLayer;

    /** 传送点数组 */
    public FrameSprite[] portals;

    // ========================================================================
    // 私有控制状态锁 (State Flags)
    // ========================================================================

    private int stepCounter = 0;
    /**
     * Encounter thresholds compared against stepCounter, which grows by one per 4-pixel walking
     * step. tryRandomEncounter doubles both limits, so no fight starts before 40 steps and one is
     * forced after 100. Between those, each eligible tick passes when GameUtil.randomRange(0, 100)
     * is at most encounterChance.
     */
    private int encounterForceSteps = 50;
    private int encounterMinSteps = 20;
    private int encounterChance = 50;

    /**
     * Scratch results of the four canMove probes. Each probe sets its flag to true, clears it on
     * an obstacle hit and returns it, so a flag holds only the answer of the last probe in its
     * direction.
     */
    private boolean freeAbove;
    private boolean freeBelow;
    private boolean freeLeft;
    private boolean freeRight;

    /**
     * Slide memory for the four move methods. When a blocked direction turns into a sideways
     * slide, these flags make the frame sequence change once at the switch and once on the way
     * back, rather than every tick. The first step of loadAssets sets all four to true.
     */
    private boolean movingDown;
    private boolean movingUp;
    private boolean movingRight;
    private boolean movingLeft;

    /** 主角朝向: 0 下, 1 上, 2 左, 3 右 */
    public static int facing;

    /** 移动模式: 0 步行, 1 骑马 */
    private int rideMode;

    /** 当前座骑动画实例 */
    private AnimSprite horse = null;

    /** 镜头 X */
    public static int cameraX = 0;
    /** 镜头 Y */
    public static int cameraY = 0;

    /** 当前对话框 */
    public MenuScreen dialog = null;

    /** 剧情脚本场景 */
    public ScriptScene scriptScene;
    /** 剧情触发检查器 */
    public TriggerChecker triggerChecker;

    /** 宝箱最近获得的物品 */
    private Config lastItem = null;

    /**
     * Shared by the two reward fields below and by rollReward.
     */
    private Random rng = new Random();

    /**
     * Drawn once when the screen is built, so every box opened on this MapScreen gives the same
     * money or experience. nextInt() % 5 lies in -4..4, abs gives 0..4, adding one gives 1..5, and
     * multiplying by 200 gives 200..1000. For example, -3 becomes 3, then 4, then 800.
     */
    private int rewardAmount = (Math.abs(rng.nextInt() % 5) + 1) * 200;
    /**
     * Also drawn once per MapScreen. This is the count added for type-0 box items and shown for
     * items of goods type 0.
     */
    private int rewardCount = Math.abs(rng.nextInt()) % 5 + 1;
    /**
     * Set by rollReward to 1 for money and 0 for experience. drawRewardPanel reads it only when
     * lastItem is null, and while it is still -1 the panel text stays empty.
     */
    private int rewardType = -1;

    /**
     * While true, movement input is ignored, keys go to dialog, and the menu and shop commands are
     * refused.
     */
    private boolean inDialog = false;
    /**
     * Raised by a portal whose blockingEventIds match the leader's pending event. tickBanner
     * clears it, but the portal check runs after tickBanner in update, so the hint stays on screen
     * while the leader keeps touching that portal.
     */
    private boolean showQuestHint = false;
    /**
     * Starts true so the stage name panel shows on arrival. tickBanner turns it off once
     * bannerTimer has run down, and startScript turns it off at once.
     */
    private boolean showStageName = true;
    /**
     * Drives the centred message box in paint. Its text comes from message, and any key or command
     * hides it through hidePopups.
     */
    private boolean showMessage;
    /**
     * Set when handleBoxKey opens a reward. paint draws the panel only for the box whose id equals
     * lastBoxId.
     */
    private boolean showBoxReward = false;

    /** 当前屏显告示消息体 */
    private String message;

    // 动画参数
    private int shimmerFrame;
    /**
     * Cycles 1, 2, 0 in tickAnimation. Markers and the portal plates test blinkFrame % 2, which is
     * even for two of the three phases.
     */
    private int blinkFrame;
    private int bobOffset;
    /**
     * Counts update ticks so that tickAnimation advances the frames only every third tick.
     */
    private int tickCounter;
    /**
     * Next step that loadAssets will run. It stops advancing at 14.
     */
    private int initStep = 0;
    /**
     * Id of the last unopened box touched, or -1 for none.
     */
    private int lastBoxId = -1;
    /**
     * Ticks left before tickBanner hides the stage name. It is never reloaded, so once it reaches
     * zero any quest hint is cleared on the following tick.
     */
    private int bannerTimer = 20;

    /**
     * Set by collidesWithBox while the leader presses against an unopened box. onKeyPressed uses
     * it together with lastBoxId to decide whether to run handleBoxKey.
     */
    private boolean touchingBox = false;

    // 图片
    private Image touchMarker;
    /**
     * These come from step 3 of loadAssets together with touchMarker. drawNpcMarkers slices
     * hintMarker into thirds and touchMarker into quarters.
     */
    private Image altHintMarker;
    private Image hintMarker;
    /**
     * Loaded only when stageId is 1, and read only by drawPortalGlow, which also draws only on
     * stage 1.
     */
    private Image portalLabels;
    private Image labelPlate;

    /**
     * True while a direction key is held. A change of facing or a start from rest restarts the
     * walk or ride animation, and onKeyReleased uses this flag to return the leader to a standing
     * frame.
     */
    private boolean wasWalking;

    /**
     * Never null after initBoxes: stages without boxes get an empty array, so paint,
     * collidesWithBox and handleBoxKey loop over it without a null check.
     */
    public CollidableSprite[] boxes = null;

    /** 界面系统主菜单对象 */
    private MenuScreen2 menuScreen;

    /** 当前交互 NPC 在 npcs 中的下标 */
    public int interactIndex;

    /** 当前场景状态: 0 地图, 1 菜单界面, 2 剧情脚本 */
    public int screenState;

    // ========================================================================
    // 构造与生命周期 (Lifecycle Operations)
    // ========================================================================

    public MapScreen(GameMain game) {
        // Only stores game. loadAssets must be called until it returns true before update or paint
        // run, because both read the layers, npcs and portals that loadAssets builds.
        this.game = game;
    }

    /**
     * 开始剧情脚本：隐藏地名并切换到剧情状态。
     */
    public final void startScript() {
        // A fresh ScriptScene is built on each call. screenState 2 sends update, paint, keys and
        // commands to it, and the map only keeps its portal animations running.
        System.out.println("initFlash");
        this.scriptScene = new ScriptScene(game, this);
        this.showStageName = false;
        this.screenState = 2;
    }

    /**
     * 结束剧情脚本并回到地图状态。
     */
    public final void endScript() {
        if (this.scriptScene != null) {
            this.scriptScene.release();
            this.scriptScene = null;
        }
        // Zeroing stepCounter restarts encounter counting, so a fight cannot start straight after
        // a script ends.
        this.stepCounter = 0;
        this.screenState = 0;
    }

    /**
     * 分步加载地图资源，每次调用执行一步。
     *
     * @return 全部加载完成时返回 true
     */
    public final boolean loadAssets() {
        // Each call runs one step and advances initStep, so a caller can spread loading over
        // several frames. Later steps depend on earlier ones: step 5 needs the map from step 4,
        // steps 9 to 13 fill the LayerManager made in step 8, and step 14 needs the npcs array
        // whose last entry is the leader. Step 14 returns true before initStep is advanced, so any
        // further call runs step 14 again.
        System.out.println("initIndex" + initStep);
        switch (initStep) {
            case 0:
                this.triggerChecker = new TriggerChecker(game, this);
                this.freeAbove = true;
                this.freeBelow = true;
                this.freeLeft = true;
                this.freeRight = true;
                this.movingDown = true;
                this.movingUp = true;
                this.movingRight = true;
                this.movingLeft = true;
                break;
            case 1:
                // Puts the leader back on the horse after the world map reloads. startRide sets
                // GameMain.isStoryShown, and only party leader 1 on stage 1 ever rides.
                if (GameMain.isStoryShown && stageId == 1 && this.game.party.leaderIndex == 1) {
                    this.startRide("/res/npc/horse.sprite", GameUtil.loadImage("/res/npc/horse.png"));
                } else {
                    this.rideMode = 0;
                }
                break;
            case 2:
                // blinkFrame starts at 1, which is odd, so the markers and plates begin in their
                // hidden or lowered phase.
                this.showMainMenu();
                this.shimmerFrame = 0;
                this.blinkFrame = 1;
                this.tickCounter = 0;
                this.bobOffset = 5;
                break;
            case 3:
                this.touchMarker = GameUtil.loadImage("/res/clewinfo/hua.png");
                this.altHintMarker = GameUtil.loadImage("/res/clewinfo/zhu.png");
                this.hintMarker = GameUtil.loadImage("/res/clewinfo/zi.png");
                break;
            case 4:
                // A load exception is swallowed, and a stageId with no case loads nothing. Either
                // way map keeps its previous value, which is null on a new screen, and step 5
                // reads map.columns next.
                try {
                    switch (stageId) {
                        case 1:
                            // Only the world map also loads the portal label strip and plate used
                            // by drawPortalGlow.
                            this.portalLabels = GameUtil.loadImage("/res/Map/1.png");
                            this.labelPlate = GameUtil.loadImage("/res/Map/2.png");
                            this.map = TileMap.load("/res/Map/worldmap.bin");
                            break;
                        case 2:
                            this.map = TileMap.load("/res/Map/xicun.bin");
                            break;
                        case 3:
                            this.map = TileMap.load("/res/Map/luyecun.bin");
                            break;
                        case 4:
                            this.map = TileMap.load("/res/Map/baiyunzhuang.bin");
                            break;
                        case 5:
                            this.map = TileMap.load("/res/Map/weicheng.bin");
                            break;
                        case 6:
                            this.map = TileMap.load("/res/Map/mojiaxueyuang.bin");
                            break;
                        case 7:
                            this.map = TileMap.load("/res/Map/yunmengguigu.bin");
                            break;
                        case 8:
                            this.map = TileMap.load("/res/Map/mojiazaiyuangshilei.bin");
                            break;
                        case 9:
                            this.map = TileMap.load("/res/Map/jiangjunfu.bin");
                            break;
                        case 10:
                            this.map = TileMap.load("/res/Map/wufudayuang.bin");
                            break;
                        case 11:
                            this.map = TileMap.load("/res/Map/zhujinzai.bin");
                            break;
                        case 12:
                            this.map = TileMap.load("/res/Map/wuqidian.bin");
                            break;
                        case 13:
                            this.map = TileMap.load("/res/Map/yaodian.bin");
                            break;
                        case 14:
                            this.map = TileMap.load("/res/Map/kezai.bin");
                            break;
                        case 15:
                            this.map = TileMap.load("/res/Map/daliangcheng1.bin");
                            break;
                        case 16:
                            this.map = TileMap.load("/res/Map/daliangcheng2.bin");
                            break;
                        case 17:
                            this.map = TileMap.load("/res/Map/daliangcheng3.bin");
                            break;
                        case 18:
                            this.map = TileMap.load("/res/Map/junyingqian.bin");
                            break;
                        case 19:
                            this.map = TileMap.load("/res/Map/junyingzhong.bin");
                            break;
                        case 20:
                            this.map = TileMap.load("/res/Map/junyingnei.bin");
                            break;
                        case 21:
                            this.map = TileMap.load("/res/Map/houshang1.bin");
                            break;
                        case 22:
                            this.map = TileMap.load("/res/Map/houshang2.bin");
                            break;
                        case 23:
                            this.map = TileMap.load("/res/Map/houshang3.bin");
                            break;
                        case 24:
                            this.map = TileMap.load("/res/Map/huangjin1.bin");
                            break;
                        case 25:
                            this.map = TileMap.load("/res/Map/huangjin2.bin");
                            break;
                        case 26:
                            this.map = TileMap.load("/res/Map/huangjin3.bin");
                            break;
                        case 27:
                            this.map = TileMap.load("/res/Map/malingshang.bin");
                            break;
                        case 28:
                            this.map = TileMap.load("/res/Map/malingshang2.bin");
                            break;
                        case 29:
                            // Stages 29, 30 and 31 share this layout. They differ only in the
                            // portals, NPCs and boxes chosen by their stage ids.
                            this.map = TileMap.load("/res/Map/fang.bin");
                            break;
                        case 30:
                            this.map = TileMap.load("/res/Map/fang.bin");
                            break;
                        case 31:
                            this.map = TileMap.load("/res/Map/fang.bin");
                            break;
                        case 32:
                            this.map = TileMap.load("/res/Map/yifuzai.bin");
                            break;
                        case 33:
                            this.map = TileMap.load("/res/Map/guigushinei.bin");
                            break;
                        case 34:
                            this.map = TileMap.load("/res/Map/luyecunqian1.bin");
                            break;
                        case 35:
                            this.map = TileMap.load("/res/Map/luyecunqian2.bin");
                    }
                } catch (Exception e) {
                }
                break;
            case 5:
                this.setScreenState(0);
                // setScreenState(0) also drops any menu screen. Every MapLayer uses 16 by 16 pixel
                // tiles from map.tileset, which is why pixel bounds elsewhere use 16 * map.columns
                // and 16 * map.rows.
                this.baseLayer = new MapLayer(this.map.columns, this.map.rows, this.map.tileset, 16, 16, this.map.baseTileIds);
                break;
            case 6:
                this.middleLayer = new MapLayer(this.map.columns, this.map.rows, this.map.tileset, 16, 16, this.map.middleTileIds);
                break;
            case 7:
                this.topLayer = new MapLayer(this.map.columns, this.map.rows, this.map.tileset, 16, 16, this.map.topTileIds);
                break;
            case 8:
                // LayerManager paints index 0 above every other layer and append adds at the
                // bottom, so steps 11 to 13 build the stack from the top down.
                this.layerManager = new LayerManager();
                System.out.println("layermanger" + this.layerManager.getSize());
                this.initPortals();
                break;
            case 9:
                this.initNpcs();
                break;
            case 10:
                this.initBoxes();
                break;
            case 11:
                // After this step topLayer is at index 0, followed by every NPC with the leader
                // last. sortLayers relies on the NPC layers forming one contiguous run directly
                // after topLayer.
                this.layerManager.append(this.topLayer);
                System.out.println("npc.length" + this.npcs.length);

                for (int i = 0; i < this.npcs.length; ++i)
                {
                    this.layerManager.append(this.npcs[i]);
                }
                break;
            case 12:
                // If the trigger checker reports a trigger at load, every entry of npcs is hidden,
                // the leader included, before the map is first shown.
                if (this.triggerChecker.advance()) {
                    for (int i = 0; i < this.npcs.length; ++i) {
                        this.npcs[i].setVisible(false);
                    }
                }

                // Boxes go below the NPCs, then portals, then middleLayer, and baseLayer last. The
                // floor is therefore painted first, and the NPC run stays contiguous.
                for (int i = 0; i < this.boxes.length; ++i) {
                    this.layerManager.append(this.boxes[i]);
                }
                break;
            case 13:
                for (int i = 0; i < this.portals.length; ++i) {
                    this.layerManager.append(this.portals[i]);
                }

                this.layerManager.append(this.middleLayer);
                this.layerManager.append(this.baseLayer);
                break;
            case 14:
                // Inserting a layer that is already in the manager removes it first. This moves
                // the leader to index 1, the head of the NPC run just below topLayer.
                this.layerManager.insert(this.npcs[this.npcs.length - 1], 1);
                System.out.println(stageId + "current momory: " + (Runtime.getRuntime().freeMemory() >> 10));
                return true;
            default:
                break;
        }

        ++this.initStep;
        return false;
    }

    /**
     * 唤出系统主选项大厅菜单。
     */
    public final void showMainMenu() {
        game.uiController.openScreen(this.game, GameUtil.defaultFont, menuCommand, shopCommand);
    }

    /**
     * World map portals are built by hand, with their targets passed as FrameSprite arguments.
     * Every other stage loads its switch points by stage id from the shared point image. A stageId
     * with no case leaves portals unassigned, yet update, paint and the portal checks all loop
     * over it.
     */
    private void initPortals()
    {
        switch (stageId)
        {
            case 1:
            {
                portals = new FrameSprite[9];

                Image dalianchengMap = GameUtil.loadImage("/res/Map/daliangcheng_map.png");
                portals[0] = new FrameSprite(dalianchengMap, 60, 44, 17, 4, 320, 250, 200, 50, 200, 200, 0);

                Image luyecunMap = GameUtil.loadImage("/res/Map/luyecun_map.png");
                portals[1] = new FrameSprite(luyecunMap, 60, 30, 34, 4, 80, 520, 0, 300, 10, 20, 0);
                // Read by the portal checks as event ids that block entry.
                portals[1].blockingEventIds = new int[]{1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19};

                Image xicunMap = GameUtil.loadImage("/res/Map/xicun_map.png");
                portals[2] = new FrameSprite(xicunMap, 48, 32, 2, 6, 300, 30, 120, 0, 10, 220, 0);
                portals[2].blockingEventIds = new int[]{1,2,3,4,5,6};

                Image xueyuangMap = GameUtil.loadImage("/res/Map/xueyuang_map.png");
                portals[3] = new FrameSprite(xueyuangMap,  60,  29, 6, 6, 250, 270, 80,  0, 10, 550, 0);

                Image baiyunzhuangMap = GameUtil.loadImage("/res/Map/baiyunzhuang_map.png");
                portals[4] = new FrameSprite(baiyunzhuangMap,  42, 30, 4, 4, 130, 280, 50, 50,280, 90, 0);
                portals[4].blockingEventIds = new int[]{1,2,3,4,5,6,7,8,9,10,11,12,13,14};

                Image weichengMap = GameUtil.loadImage("/res/Map/weicheng_map.png");
                portals[5] = new FrameSprite(weichengMap, 54, 49, 5, 4, 325, 560, 160, 320, 180, 550, 0);
                portals[5].blockingEventIds = new int[]{1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,21,22,23,24,25};

                Image junyinMap = GameUtil.loadImage("/res/Map/junyin_map.png");
                portals[6] = new FrameSprite(junyinMap, 34, 27, 18, 6, 520, 15, 360, 0, 400, 20, 0);
                portals[6].blockingEventIds = new int[]{1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,21};

                Image malingshangMap = GameUtil.loadImage("/res/Map/malingshang_map.png");
                portals[7] = new FrameSprite(malingshangMap, 46, 25, 27, 4, 176, 390, 0, 160, 420, 235, 0);
                portals[7].blockingEventIds = new int[]{1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,21,22,23,24,25,26};
                // Read by the portal checks as a level requirement.
                portals[7].minLevel = 65;

                Image yunmengshangMap = GameUtil.loadImage("/res/Map/yunmengshang_map.png");
                portals[8] = new FrameSprite(yunmengshangMap, 27, 39, 7, 4, 48,220,0,0,425,535,0);
                portals[8].blockingEventIds = new int[]{1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,21,22,23};

                break;
            }

            case 2:
            {
                portals = ResourceLoader.loadSwitchPoints(GameUtil.loadImage("/res/misc/point.png"), 2);
                break;
            }

            case 3:
            {
                portals = ResourceLoader.loadSwitchPoints(GameUtil.loadImage("/res/misc/point.png"), 3);
                break;
            }

            case 4:
            {
                portals = ResourceLoader.loadSwitchPoints(GameUtil.loadImage("/res/misc/point.png"), 4);
                break;
            }

            case 5:
            {
                portals = ResourceLoader.loadSwitchPoints(GameUtil.loadImage("/res/misc/point.png"), 5);
                break;
            }

            case 6:
            {
                portals = ResourceLoader.loadSwitchPoints(GameUtil.loadImage("/res/misc/point.png"), 6);
                // Only the first switch point of a few stages gets an extra gate after loading: a
                // blocking event list, or a script window on stage 25.
                portals[0].blockingEventIds = new int[]{1};
                break;
            }

            case 7:
            {
                portals = ResourceLoader.loadSwitchPoints(GameUtil.loadImage("/res/misc/point.png"), 7);
                break;
            }

            case 8:
            {
                portals = ResourceLoader.loadSwitchPoints(GameUtil.loadImage("/res/misc/point.png"), 8);
                portals[0].blockingEventIds = new int[]{100};
                break;
            }

            case 9:
            {
                portals = ResourceLoader.loadSwitchPoints(GameUtil.loadImage("/res/misc/point.png"), 9);
                break;
            }

            case 10:
            {
                portals = ResourceLoader.loadSwitchPoints(GameUtil.loadImage("/res/misc/point.png"), 10);
                break;
            }

            case 11:
            {
                portals = ResourceLoader.loadSwitchPoints(GameUtil.loadImage("/res/misc/point.png"), 11);
                break;
            }

            case 12:
            {
                portals = ResourceLoader.loadSwitchPoints(GameUtil.loadImage("/res/misc/point.png"), 12);
                break;
            }

            case 13:
            {
                portals = ResourceLoader.loadSwitchPoints(GameUtil.loadImage("/res/misc/point.png"), 13);
                break;
            }

            case 14:
            {
                portals = ResourceLoader.loadSwitchPoints(GameUtil.loadImage("/res/misc/point.png"), 14);
                break;
            }

            case 15:
            {
                portals = ResourceLoader.loadSwitchPoints(GameUtil.loadImage("/res/misc/point.png"), 15);
                break;
            }

            case 16:
            {
                portals = ResourceLoader.loadSwitchPoints(GameUtil.loadImage("/res/misc/point.png"), 16);
                break;
            }

            case 17:
            {
                portals = ResourceLoader.loadSwitchPoints(GameUtil.loadImage("/res/misc/point.png"), 17);
                break;
            }

            case 18:
            {
                portals = ResourceLoader.loadSwitchPoints(GameUtil.loadImage("/res/misc/point.png"), 18);
                break;
            }

            case 19:
            {
                portals = ResourceLoader.loadSwitchPoints(GameUtil.loadImage("/res/misc/point.png"), 19);
                break;
            }

            case 20:
            {
                portals = ResourceLoader.loadSwitchPoints(GameUtil.loadImage("/res/misc/point.png"), 20);
                break;
            }

            case 21:
            {
                portals = ResourceLoader.loadSwitchPoints(GameUtil.loadImage("/res/misc/point.png"), 21);
                break;
            }

            case 22:
            {
                portals = ResourceLoader.loadSwitchPoints(GameUtil.loadImage("/res/misc/point.png"), 22);
                break;
            }

            case 23:
            {
                portals = ResourceLoader.loadSwitchPoints(GameUtil.loadImage("/res/misc/point.png"), 23);
                portals[0].blockingEventIds = new int[]{0,102};
                break;
            }

            case 24:
            {
                portals = ResourceLoader.loadSwitchPoints(GameUtil.loadImage("/res/misc/point.png"), 24);
                break;
            }

            case 25:
            {
                portals = ResourceLoader.loadSwitchPoints(GameUtil.loadImage("/res/misc/point.png"), 25);
                portals[0].openScriptRanges = new int[]{999, 1006};
                break;
            }

            case 26:
            {
                portals = ResourceLoader.loadSwitchPoints(GameUtil.loadImage("/res/misc/point.png"), 26);
                break;
            }

            case 27:
            {
                portals = ResourceLoader.loadSwitchPoints(GameUtil.loadImage("/res/misc/point.png"), 27);
                break;
            }

            case 28:
            {
                portals = ResourceLoader.loadSwitchPoints(GameUtil.loadImage("/res/misc/point.png"), 28);
                break;
            }

            case 29:
            {
                portals = ResourceLoader.loadSwitchPoints(GameUtil.loadImage("/res/misc/point.png"), 29);
                break;
            }

            case 30:
            {
                portals = ResourceLoader.loadSwitchPoints(GameUtil.loadImage("/res/misc/point.png"), 30);
                portals[0].blockingEventIds = new int[]{103, 104, 105};
                break;
            }

            case 31:
            {
                portals = ResourceLoader.loadSwitchPoints(GameUtil.loadImage("/res/misc/point.png"), 31);
                break;
            }

            case 32:
            {
                portals = ResourceLoader.loadSwitchPoints(GameUtil.loadImage("/res/misc/point.png"), 32);
                break;
            }

            case 33:
            {
                portals = ResourceLoader.loadSwitchPoints(GameUtil.loadImage("/res/misc/point.png"), 33);
                break;
            }

            case 34:
            {
                portals = ResourceLoader.loadSwitchPoints(GameUtil.loadImage("/res/misc/point.png"), 34);
                break;
            }

            case 35:
            {
                portals = ResourceLoader.loadSwitchPoints(GameUtil.loadImage("/res/misc/point.png"), 35);
                break;
            }
        }
    }

    /**
     * Only the listed stages have boxes. Each list is loaded from box.png by stage id, and
     * hideCollectedBoxes then marks the boxes already taken.
     */
    private void initBoxes() {
        Image boxImage = GameUtil.loadImage("/res/misc/box.png");
        switch(stageId) {
            case 3:
                boxes = ResourceLoader.loadBoxes(boxImage, 3);
                hideCollectedBoxes(boxes);
                break;
            case 5:
                boxes = ResourceLoader.loadBoxes(boxImage, 5);
                hideCollectedBoxes(boxes);
                break;
            case 8:
                boxes = ResourceLoader.loadBoxes(boxImage, 8);
                hideCollectedBoxes(boxes);
                break;
            case 10:
                boxes = ResourceLoader.loadBoxes(boxImage, 10);
                hideCollectedBoxes(boxes);
                break;
            case 11:
                boxes = ResourceLoader.loadBoxes(boxImage, 11);
                hideCollectedBoxes(boxes);
                break;
            case 18:
                boxes = ResourceLoader.loadBoxes(boxImage, 18);
                hideCollectedBoxes(boxes);
                break;
            case 19:
                boxes = ResourceLoader.loadBoxes(boxImage, 19);
                hideCollectedBoxes(boxes);
                break;
            case 20:
                boxes = ResourceLoader.loadBoxes(boxImage, 20);
                hideCollectedBoxes(boxes);
                break;
            case 21:
                boxes = ResourceLoader.loadBoxes(boxImage, 21);
                hideCollectedBoxes(boxes);
                break;
            case 22:
                boxes = ResourceLoader.loadBoxes(boxImage, 22);
                hideCollectedBoxes(boxes);
                break;
            case 23:
                boxes = ResourceLoader.loadBoxes(boxImage, 23);
                hideCollectedBoxes(boxes);
                break;
            case 24:
                boxes = ResourceLoader.loadBoxes(boxImage, 24);
                hideCollectedBoxes(boxes);
                break;
            case 25:
                boxes = ResourceLoader.loadBoxes(boxImage, 25);
                hideCollectedBoxes(boxes);
                break;
            case 26:
                boxes = ResourceLoader.loadBoxes(boxImage, 26);
                hideCollectedBoxes(boxes);
                break;
            case 34:
                boxes = ResourceLoader.loadBoxes(boxImage, 34);
                hideCollectedBoxes(boxes);
                break;
            case 35:
                boxes = ResourceLoader.loadBoxes(boxImage, 35);
                hideCollectedBoxes(boxes);
                break;
            default:
                boxes = new CollidableSprite[0];
        }

    }

    /**
     * Each box id must lie between 1 and game.eventStates.length, since id - 1 indexes that array.
     */
    private void hideCollectedBoxes(CollidableSprite[] boxes) {
        for(int index = 0; index < boxes.length; index++) {
            // id counts from 1, hence the minus one. A box already recorded as opened gets the
            // same open call used when opening, and is made inactive so it shows no reward panel
            // again.
            if (game.eventStates[boxes[index].id - 1] == 1) {
                boxes[index].open();
                boxes[index].active = false;
            }
        }

    }

    /**
     * Stages without a case leave npcs null, and addLeaderToNpcs then builds a one-entry array
     * holding only the leader.
     */
    private void initNpcs()
    {
        switch (stageId)
        {
            case 2:
            {
                this.npcs = ResourceLoader.loadNpcs(2);
                break;
            }

            case 4:
            {
                this.npcs = ResourceLoader.loadNpcs(4);
                break;
            }

            case 5:
            {
                this.npcs = ResourceLoader.loadNpcs(5);
                break;
            }

            case 6:
            {
                this.npcs = ResourceLoader.loadNpcs(6);
                break;
            }

            case 7:
            {
                this.npcs = ResourceLoader.loadNpcs(7);
                break;
            }

            case 10:
            {
                this.npcs = ResourceLoader.loadNpcs(10);
                break;
            }

            case 12:
            {
                this.npcs = ResourceLoader.loadNpcs(12);
                break;
            }

            case 13:
            {
                this.npcs = ResourceLoader.loadNpcs(13);
                break;
            }

            case 14:
            {
                this.npcs = ResourceLoader.loadNpcs(14);
                break;
            }

            case 15:
            {
                this.npcs = ResourceLoader.loadNpcs(15);
                break;
            }

            case 16:
            {
                this.npcs = ResourceLoader.loadNpcs(16);
                break;
            }

            case 17:
            {
                this.npcs = ResourceLoader.loadNpcs(17);
                break;
            }

            case 21:
            {
                this.npcs = ResourceLoader.loadNpcs(21);
                break;
            }

            case 23:
            {
                this.npcs = ResourceLoader.loadNpcs(23);
                // The first NPC of stage 23 starts on frame 3 instead of its default frame.
                this.npcs[0].setFrame(3);
                break;
            }

            case 30:
            {
                this.npcs = ResourceLoader.loadNpcs(30);
                break;
            }

            case 34:
            {
                this.npcs = ResourceLoader.loadNpcs(34);
                break;
            }
        }

        //把主角放在最后，以用来控制渲染顺序
        this.addLeaderToNpcs();
    }

    //因为要控制npcs之间的渲染顺序
    private void addLeaderToNpcs()
    {
        // Puts the leader into the standing frame for the current facing before the sprite joins
        // the NPC list.
        System.out.println("[gamecanvas.team.leader" + game.party.leaderIndex);
        this.syncLeaderFrame();

        // While riding, the leader stays hidden because the horse sprite is drawn in its place.
        if (this.rideMode == 0)
        {
            this.game.party.members[this.game.party.leaderIndex].setVisible(true);
        }

        if (this.npcs != null)
        {
            // Copies the NPCs into an array one longer, with the leader in the final slot. The
            // step 14 insert, sortLayers, drawNpcMarkers and onShow all treat npcs[npcs.length -
            // 1] as the leader.
            Npc[] tmpNpcs = new Npc[this.npcs.length + 1];

            for (int i = 0; i < this.npcs.length; ++i)
            {
                tmpNpcs[i] = this.npcs[i];
            }

            tmpNpcs[tmpNpcs.length - 1] = this.game.party.members[this.game.party.leaderIndex];
            this.npcs = null;
            this.npcs = new Npc[tmpNpcs.length];

            for (int i = 0; i < tmpNpcs.length; ++i)
            {
                this.npcs[i] = tmpNpcs[i];
            }

            System.gc();
            // Both branches clear the leader's stateFlag.
            this.npcs[this.npcs.length - 1].stateFlag = 0;
        }
        else
        {
            this.npcs = new Npc[1];
            this.npcs[0] = this.game.party.members[this.game.party.leaderIndex];
            this.npcs[0].stateFlag = 0;
        }
    }

    private void tickBanner()
    {
        // Counts down once per update tick. From the starting value of 20, the name stays up for
        // 20 ticks and is hidden on the 21st.
        if (this.bannerTimer <= 0)
        {
            this.showStageName = false;
            this.showQuestHint = false;
            this.bannerTimer = 0;
        }
        else
        {
            --this.bannerTimer;
        }
    }

    private void tickAnimation()
    {
        // The post-increment means the check sees 0 first, so the frames advance on ticks 0, 3, 6
        // and so on. shimmerFrame cycles 0 to 3 for the four-frame touch marker, blinkFrame cycles
        // 0 to 2, and bobOffset flips its sign.
        if (this.tickCounter++ % 3 == 0)
        {
            this.shimmerFrame = (this.shimmerFrame + 1) % 4;
            this.blinkFrame = (this.blinkFrame + 1) % 3;
            this.bobOffset = -this.bobOffset;
        }
    }

    private void tickTimers()
    {
        this.tickBanner();
        this.tickAnimation();
    }

    private void hidePopups()
    {
        // Runs at the start of every key press and command, so any key closes an open message,
        // quest hint, stage name or reward panel.
        this.showMessage = false;
        this.showQuestHint = false;
        this.showStageName = false;
        this.showBoxReward = false;
    }

    @Override
    public final void paint(Graphics g)
    {
        // The view window follows the static camera over the fixed 240 by 320 screen. The black
        // fill clears any part of the screen the map does not cover.
        layerManager.setViewWindow(cameraX, cameraY, 240, 320);
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, 240, 320);
        layerManager.paint(g, 0, 0);

        // Everything after layerManager.paint is drawn in screen coordinates over the map, in this
        // order. As a result the script scene and menu cover the dialog and panels, and the
        // message box is drawn last.
        drawNpcMarkers(g);
        drawPortalGlow(g);

        // 骑乘状态
        if (this.rideMode == 1 && this.horse != null)
        {
            // The horse is not a layer. It keeps screen coordinates and is drawn over the map and
            // the NPCs.
            this.horse.paint(g);
        }

        if (this.inDialog && this.dialog != null)
        {
            this.dialog.paint(g);
        }

        if (this.showBoxReward)
        {
            // Only a box whose id matches lastBoxId draws the panel. With no match, nothing is
            // shown even though showBoxReward is set.
            for (int i = 0; i < boxes.length; ++i) {
                if (boxes[i].id == this.lastBoxId)
                {
                    drawRewardPanel(g, game.uiButtonImages, game.frameImage);
                }
            }
        }

        if (this.showStageName)
        {
            drawStageNameBox(stageId, g, game.uiButtonImages, game.frameImage);
        }

        if (this.showQuestHint)
        {
            drawQuestHint(g, game.uiButtonImages, game.frameImage);
        }

        this.drawStageBanner(stageId, g, game.uiButtonImages, game.frameImage);

        if (this.screenState == 2 && this.scriptScene != null)
        {
            this.scriptScene.paint(g);
        }

        if (this.screenState == 1)
        {
            this.menuScreen.paint(g);
        }

        if (this.showMessage)
        {
            // The box grows with the line count when wrapped at 180 pixels: its height is lines
            // times the font height plus 40. The shift binds after the subtraction, which centres
            // the box vertically. With a 16-pixel font and 2 lines, the box is 72 tall at y 124.
            int lines = GameUtil.countLines(this.message, 180, GameUtil.defaultFont);
            int boxHeight = g.getFont().getHeight() * lines + 40;
            int dialogY = 320 - boxHeight >> 1;
            g.setColor(58, 41, 40);
            g.fillRect(20, dialogY, 200, boxHeight);
            GraphicsUtil.drawFramedBox(g, game.uiButtonImages, game.frameImage, 20, dialogY, 200, boxHeight);
            g.setColor(16777215);

            // A single line is centred horizontally the same way, with (240 - text width) >> 1.
            // Longer text wraps from x 30 inside the 200-wide box.
            if (lines == 1)
            {
                g.drawString(this.message, 240 - GameUtil.defaultFont.stringWidth(this.message) >> 1, dialogY + 20, 0);
            }
            else
            {
                GameUtil.drawClippedText(g, this.message, 30, dialogY + 20, 180, GameUtil.defaultFont.getHeight() * lines, GameUtil.defaultFont, 16777215);
            }
        }
    }

    // 按 Y 坐标对 NPC 图层做选择排序，决定遮挡顺序
    private void sortLayers()
    {
        // Orders the NPC layers by descending y, so a sprite lower on the screen gets a smaller
        // index and is painted over the sprites above it. When topLayer sits at index 0 the run
        // covers indexes 1 to npcCount, otherwise 0 to npcCount - 1, which is why the two loops
        // differ only in their bounds. Three NPC layers with y 50, 90 and 70 after topLayer end up
        // as 90, 70, 50.
        int npcCount = npcs.length;
        Layer layer;

        if (this.layerManager.getLayerAt(0) == this.topLayer)
        {
            for (int pos = 1; pos < npcCount; ++pos)
            {
                int max = pos;

                for (int i = pos + 1; i < npcCount + 1; ++i)
                {
                    if (this.layerManager.getLayerAt(max).getY() < this.layerManager.getLayerAt(i).getY())
                    {
                        max = i;
                    }
                }

                // The remove followed by insert moves the layer with the largest y into place. The
                // layers between shift down by one, so the run stays contiguous.
                layer = this.layerManager.getLayerAt(max);
                this.layerManager.remove(layer);
                this.layerManager.insert(layer, pos);
            }
        }
        else
        {
            for (int pos = 0; pos < npcCount - 1; ++pos)
            {
                int max = pos;

                for (int i = pos + 1; i < npcCount; ++i)
                {
                    if (this.layerManager.getLayerAt(max).getY() < this.layerManager.getLayerAt(i).getY())
                    {
                        max = i;
                    }
                }

                layer = this.layerManager.getLayerAt(max);
                this.layerManager.remove(layer);
                this.layerManager.insert(layer, pos);
            }
        }
    }

    /**
     * Moves topLayer rather than the base layer. When the leader's pixels overlap topLayer,
     * topLayer goes to index 0 and covers every NPC. Otherwise it goes back to index npcs.length,
     * which, after its own removal, is just past the NPC run. sortLayers reads index 0 to tell
     * which layout is current, so the two methods must agree.
     */
    private void updateBaseLayerOrder() {
        if (this.npcs[this.npcs.length - 1].collidesWith(this.topLayer, true)) {
            this.layerManager.remove(this.topLayer);
            this.layerManager.insert(this.topLayer, 0);
        } else if (this.layerManager.getLayerAt(0) == this.topLayer) {
            this.layerManager.insert(this.topLayer, this.npcs.length);
        }

    }

    private void tryRandomEncounter()
    {
        // Stages without an enemy layout never start fights.
        if (FightScene.enemyLayout(stageId) == null)
        {
            return;
        }

        // && binds before ||, so stages 15, 16 and 17 roll for fights only once mission 6 is in
        // the mission manager. Every other stage with a layout always rolls.
        if (stageId != 15 && stageId != 16 && stageId != 17 || game.missionManager.containsTask(6))
        {
            // 避怪开启时不遇敌
            if (GameMain.isBattleOver == true)
            {
                return;
            }

            // With encounterMinSteps at 20, nothing happens before 40 steps, about 160 pixels at 4
            // pixels a step. Past 2 * encounterForceSteps, which is 100 steps, the switch happens
            // without the random test.
            if (this.stepCounter < 2 * this.encounterMinSteps)
            {
                return;
            }

            // stepCounter is not reset in this method. In this class, only endScript and turning
            // the # toggle off zero it.
            if (this.stepCounter > 2 * this.encounterForceSteps || GameUtil.randomRange(0, 100) <= this.encounterChance)
            {
                game.switchState(6);
            }
        }
    }

    @Override
    public final void update()
    {
        // Movement input runs in every screen state, but walkControl and rideControl act only in
        // screenState 0, and an open dialog stops them before that.
        this.handleMovementInput();

        if (this.screenState == 0)
        {
            // A trigger that fires ends the tick at once, skipping encounters, NPC updates and
            // portal checks for this frame.
            if (this.triggerChecker != null && this.triggerChecker.advance())
            {
                return;
            }

            this.tryRandomEncounter();
            game.missionManager.tryCompleteTask();

            for (int i = 0; i < this.npcs.length; ++i)
            {
                this.npcs[i].update();
            }

            // The order matters. NPCs move first, then the run is re-sorted by their new y, then
            // topLayer is placed, and only then is contact rechecked, so interactNpc sees modes
            // that match the current positions.
            sortLayers();
            updateBaseLayerOrder();
            this.updateNpcCollision();

            // Timers run before the portal checks, so a quest hint raised in this tick is not
            // cleared before paint.
            this.tickTimers();

            // Riding tests a box derived from the horse's position, while walking uses the
            // leader's own collision rectangle.
            if (this.rideMode == 1)
            {
                this.checkRidePortalEntry();
            }
            else
            {
                this.checkPortalEntry();
            }

            for (int i = 0; i < this.portals.length; ++i)
            {
                this.portals[i].nextFrame();
            }

            if (this.rideMode == 1 && this.horse != null)
            {
                this.horse.update();
            }

            if (this.inDialog && this.dialog != null)
            {
                this.dialog.update();
            }
        }
        else if (this.screenState == 2)
        {
            // During a script only the script scene and the portal animations advance. NPCs,
            // encounters and triggers wait.
            if (this.scriptScene != null)
            {
                this.scriptScene.update();
            }

            for (int i = 0; i < this.portals.length; ++i)
            {
                this.portals[i].nextFrame();
            }
        }
    }

    public final void release()
    {
        // Drops only the box, portal and marker references. The layers, npcs and the layer manager
        // stay reachable from this instance.
        this.boxes = null;
        this.portals = null;
        this.touchMarker = null;
        this.altHintMarker = null;
        this.hintMarker = null;
        System.out.println("end memory is:  " + (Runtime.getRuntime().freeMemory() >> 10));
    }

    private void handleMovementInput()
    {
        // While a dialog is open, neither the leader nor the horse moves.
        if (this.inDialog && this.dialog != null)
        {
            return;
        }

        switch (this.rideMode)
        {
            case 0:
                this.walkControl();
                break;
            case 1:
                this.rideControl();
        }
    }

    private void walkControl()
    {
        // Only the first pressed direction, in the order up, down, right, left, is handled each
        // tick. The walk sequence is reset only when facing changes or walking starts from rest,
        // so holding a key keeps the animation running instead of restarting it.
        if (this.screenState == 0)
        {
            if ((game.keyStates & GameCanvas.UP_PRESSED) != 0)
            {
                if (facing != 1 || !this.wasWalking)
                {
                    this.game.party.members[this.game.party.leaderIndex].setFrameSequence(this.game.party.members[this.game.party.leaderIndex].upFrames);
                }

                facing = 1;
                this.wasWalking = true;
                this.moveUp();
            }
            else if ((game.keyStates & GameCanvas.DOWN_PRESSED) != 0)
            {
                if (facing != 0 || !this.wasWalking)
                {
                    this.game.party.members[this.game.party.leaderIndex].setFrameSequence(this.game.party.members[this.game.party.leaderIndex].downFrames);
                }

                facing = 0;
                this.moveDown();
                this.wasWalking = true;
            }
            else if ((game.keyStates & GameCanvas.RIGHT_PRESSED) != 0)
            {
                if (facing != 3 || !this.wasWalking)
                {
                    this.game.party.members[this.game.party.leaderIndex].setFrameSequence(this.game.party.members[this.game.party.leaderIndex].rightFrames);
                }

                facing = 3;
                this.moveRight();
                this.wasWalking = true;
            }
            else if ((game.keyStates & GameCanvas.LEFT_PRESSED) != 0)
            {
                if (facing != 2 || !this.wasWalking)
                {
                    this.game.party.members[this.game.party.leaderIndex].setFrameSequence(this.game.party.members[this.game.party.leaderIndex].leftFrames);
                }

                facing = 2;
                this.moveLeft();
                this.wasWalking = true;
            }
        }
    }

    // 骑乘移动：座骑按屏幕坐标移动，接近屏幕中央时改为滚动镜头
    private void rideControl() {
        if (this.screenState == 0) {
            // Each branch moves the horse 8 pixels on screen. If the camera still has room and the
            // horse is past the centre line, the branch undoes that move and shifts the camera 8
            // pixels instead. For example, riding right from posX 150 with cameraX 0 on a
            // 60-column map: the horse reaches 158, which is over 120, and 0 is below 960 - 240,
            // so the horse returns to 150 and cameraX becomes 8.
            if ((this.game.keyStates & GameCanvas.UP_PRESSED) != 0) {
                if (!this.wasWalking || facing != 1) {
                    facing = 1;
                    this.horse.setSequence(facing);
                }

                // horse.update runs on every tick a key is held, even when the edge test below
                // stops the move, so the horse animates in place at the screen edge.
                this.horse.update();
                // The screen-edge limits differ by side: up stops at posY height - 20, down at
                // 320, right at 240 - width / 2, and left at width / 2.
                if (this.horse.posY > this.horse.getHeight() - 20) {
                    this.horse.translate(0, -8);
                    this.wasWalking = true;
                    boolean canScroll = cameraY > 0;
                    boolean nearCenter = this.horse.posY <= 160 + this.horse.getHeight();
                    if (canScroll & nearCenter) {
                        this.horse.translate(0, 8);
                        cameraY += -8;
                        if (cameraY < 0) {
                            cameraY = 0;
                        }
                    }
                }
            } else if ((this.game.keyStates & GameCanvas.DOWN_PRESSED) != 0) {
                if (!this.wasWalking || facing != 0) {
                    facing = 0;
                    this.horse.setSequence(facing);
                }

                this.horse.update();
                if (this.horse.posY < 320) {
                    this.horse.translate(0, 8);
                    this.wasWalking = true;
                    boolean nearCenter = this.horse.posY > 160 + this.horse.getHeight();
                    // The scroll limits use the map size in pixels, and the clamps afterwards use
                    // the base layer size. Both come from the same 16-pixel tiles.
                    boolean canScroll = cameraY < this.map.rows * 16 - 320;
                    if (canScroll & nearCenter) {
                        this.horse.translate(0, -8);
                        cameraY += 8;
                        if (cameraY + 320 > this.baseLayer.getHeight()) {
                            cameraY = this.baseLayer.getHeight() - 320;
                        }
                    }
                }
            } else if ((this.game.keyStates & GameCanvas.RIGHT_PRESSED) != 0) {
                if (!this.wasWalking || facing != 3) {
                    facing = 3;
                    this.horse.setSequence(facing);
                }

                this.horse.update();
                if (this.horse.posX < 240 - this.horse.getWidth() / 2) {
                    this.horse.translate(8, 0);
                    this.wasWalking = true;
                    boolean canScroll = cameraX < this.map.columns * 16 - 240;
                    boolean nearCenter = this.horse.posX > 120;
                    if (canScroll & nearCenter) {
                        this.horse.translate(-8, 0);
                        cameraX += 8;
                        if (cameraX + 240 > this.baseLayer.getWidth()) {
                            cameraX = this.baseLayer.getWidth() - 240;
                        }
                    }
                }
            } else if ((this.game.keyStates & GameCanvas.LEFT_PRESSED) != 0) {
                if (!this.wasWalking || facing != 2) {
                    facing = 2;
                    this.horse.setSequence(facing);
                }

                this.horse.update();
                if (this.horse.posX > this.horse.getWidth() / 2) {
                    this.wasWalking = true;
                    this.horse.translate(-8, 0);
                    boolean canScroll = cameraX > 0;
                    boolean nearCenter = this.horse.posX <= 120;
                    if (canScroll & nearCenter) {
                        this.horse.translate(8, 0);
                        cameraX += -8;
                        if (cameraX < 0) {
                            cameraX = 0;
                        }
                    }
                }
            }
        }

    }

    /**
     * Uses whatever collision rectangle the leader has at the time. That is why each canMove probe
     * sets a shifted rectangle before calling this and restores the feet rectangle afterwards.
     */
    private boolean collidesWithObstacle()
    {
        return this.game.party.members[this.game.party.leaderIndex].collidesWith(this.middleLayer, false) || this.collidesWithBox();
    }

    private boolean collidesWithBox()
    {
        // A missed box resets touchingBox to false, so when every box is missed the flag ends
        // false, while lastBoxId is left unchanged.
        for (int i = 0; i < this.boxes.length; ++i)
        {
            if (this.game.party.members[this.game.party.leaderIndex].collidesWith(this.boxes[i], false))
            {
                // Touching any box blocks movement, but only an unopened one (state 0) sets
                // touchingBox and records its id in lastBoxId for handleBoxKey. The loop stops
                // at the first box hit.
                if (this.boxes[i].state == 0)
                {
                    this.touchingBox = true;
                    this.lastBoxId = this.boxes[i].id;
                }
                else
                {
                    this.touchingBox = false;
                }

                return true;
            }
            else
            {
                this.touchingBox = false;
            }
        }

        return false;
    }

    // NPC 头顶的提示标记
    private void drawNpcMarkers(Graphics g)
    {
        // The loop stops before the last entry, which is the leader, so the leader never gets a
        // marker.
        for (int i = 0; i < this.npcs.length - 1; ++i)
        {
            // && binds more loosely than &, so the test is: visible, and then solid, not touching
            // (mode 2) and spawnType other than 1 all together. Such an NPC gets a marker when its
            // mission is not yet in the manager or is still in state 0.
            boolean notActionPoint = this.npcs[i].isVisible() && this.npcs[i].solid & this.npcs[i].mode != 2 & this.npcs[i].spawnType != 1;

            if (notActionPoint &
                    (!this.game.missionManager.containsTask(this.npcs[i].missionId) ||
                            this.game.missionManager.getTaskState(this.npcs[i].missionId) == 0))
            {
                // useAltHint selects the whole altHintMarker, drawn 10 pixels right of the NPC.
                // Both markers blink with blinkFrame and sit above the NPC's top edge, raised by
                // their own height.
                if (this.npcs[i].useAltHint)
                {
                    if (this.blinkFrame % 2 == 0)
                    {
                        g.drawImage(this.altHintMarker, this.npcs[i].getX() - cameraX + 10, this.npcs[i].getY() - this.altHintMarker.getHeight() - cameraY - 5, 0);
                    }
                }
                else
                {
                    // The clip is set whatever the blink phase; on odd phases nothing is drawn
                    // into it.
                    g.setClip(this.npcs[i].getX() - cameraX + 5, this.npcs[i].getY() - this.hintMarker.getHeight() - cameraY, this.hintMarker.getWidth() / 3, this.hintMarker.getHeight());

                    if (this.blinkFrame % 2 == 0)
                    {
                        // hintMarker holds three frames side by side. The clip is one frame wide
                        // and the image is shifted left by one frame, so the middle frame shows.
                        g.drawImage(this.hintMarker, this.npcs[i].getX() - cameraX + 5 - this.hintMarker.getWidth() / 3, this.npcs[i].getY() - this.hintMarker.getHeight() - cameraY, 0);
                    }
                }
            }

            if (this.npcs[i].isVisible() && (this.npcs[i].mode == 2 & this.npcs[i] != game.party.members[game.party.leaderIndex]))
            {
                g.setClip(this.npcs[i].getX() - cameraX + this.npcs[i].getWidth() / 2 - this.touchMarker.getHeight() / 2, this.npcs[i].getY() - this.touchMarker.getHeight() - cameraY, this.touchMarker.getWidth() / 4, this.touchMarker.getHeight());
                // touchMarker holds four frames, and shimmerFrame picks the one that shows through
                // the one-frame clip above the NPC's centre. mode 2 is the state interactNpc
                // treats as touching.
                g.drawImage(this.touchMarker, this.npcs[i].getX() - cameraX + this.npcs[i].getWidth() / 2 - this.touchMarker.getWidth() / 8 - this.shimmerFrame * this.touchMarker.getWidth() / 4, this.npcs[i].getY() - this.touchMarker.getHeight() - cameraY, 0);
            }
        }

        // Resets the clip to the whole screen, because the marker clips would otherwise cut off
        // everything painted after this method.
        g.setClip(0, 0, 240, 320);
    }

    private void drawPortalGlow(Graphics g)
    {
        // Draws only on stage 1, where portals has nine entries matching the nine rows of
        // portalLabels. Each plate sits 20 pixels above its portal.
        if (stageId == 1)
        {
            if (this.blinkFrame % 2 == 0)
            {
                for (int i = 0; i < this.portals.length; ++i)
                {
                    g.drawImage(this.labelPlate, this.portals[i].getX() - cameraX, this.portals[i].getY() - cameraY - 2 * 10, 0);
                    // Portal i uses row i of portalLabels, which is cut into 9 rows, one per
                    // world-map portal. The odd blink phase draws everything one pixel higher.
                    GraphicsUtil.drawVerticalClip(g, this.portalLabels, 0 + i, this.portalLabels.getWidth(), this.portalLabels.getHeight() / 9, this.portals[i].getX() - cameraX + 5, this.portals[i].getY() - cameraY - 2 * 10 + 3);
                }
            }
            else
            {
                for (int i = 0; i < this.portals.length; ++i)
                {
                    g.drawImage(this.labelPlate, this.portals[i].getX() - cameraX, this.portals[i].getY() - cameraY - 2 * 10 - 1, 0);
                    GraphicsUtil.drawVerticalClip(g, this.portalLabels, 0 + i, this.portalLabels.getWidth(), this.portalLabels.getHeight() / 9, this.portals[i].getX() - cameraX + 5, this.portals[i].getY() - cameraY - 2 * 10 + 3 - 1);
                }
            }
        }

    }

    private void checkPortalEntry()
    {
        // Gates are tried in a fixed order for each portal the leader touches: blocked event, then
        // script window, then party level. Each failure returns with a hint or a message. For
        // example, on the world map portals[2] blocks events 1 to 6, so a leader whose eventId is
        // 4 with that task in state 1 gets the quest hint, while state 3 lets the later gates run.
        for (int i = 0; i < this.portals.length; ++i)
        {
            if (this.game.party.members[this.game.party.leaderIndex].collidesWith(this.portals[i], false))
            {
                // Here blockingEventIds lists event ids that block the portal. If the leader's eventId
                // is one of them and that mission's state is not 3, only the quest hint is shown.
                if (this.portals[i].blockingEventIds != null)
                {
                    for (int j = 0; j < this.portals[i].blockingEventIds.length; ++j)
                    {
                        if (this.game.party.members[this.game.party.leaderIndex].eventId == this.portals[i].blockingEventIds[j] && this.game.missionManager.getTaskState(this.game.party.members[this.game.party.leaderIndex].eventId) != 3)
                        {
                            this.showQuestHint = true;
                            return;
                        }
                    }
                }

                boolean timeMet = false;
                boolean levelMet;

                if (this.portals[i].openScriptRanges != null)
                {
                    // Here openScriptRanges holds inclusive [from, to] pairs of
                    // ScriptScene.scriptIndex, and the portal opens if the index lies in any pair.
                    // Stage 25 uses {999, 1006}, so it is open from script 999 to 1006. A null
                    // array means no limit, and an odd last element is ignored.
                    for (int j = 0; j < this.portals[i].openScriptRanges.length / 2; ++j)
                    {
                        if (ScriptScene.scriptIndex >= this.portals[i].openScriptRanges[j * 2] && ScriptScene.scriptIndex <= this.portals[i].openScriptRanges[j * 2 + 1])
                        {
                            timeMet = true;
                            break;
                        }
                    }
                }
                else
                {
                    timeMet = true;
                }

                if (!timeMet)
                {
                    this.showMessage = true;
                    this.message = "暂时不能进入！";
                    return;
                }

                levelMet = true;

                // Here minLevel is a minimum level that every party member must reach;
                // portals[7] on the world map needs level 65.
                if (this.portals[i].minLevel > 0)
                {
                    // Every party member is checked, not only the leader; the first member below
                    // minLevel fails the gate.
                    for (int j = 0; j < this.game.party.members.length; ++j)
                    {
                        if (this.game.party.members[j].stats.getLevel() < this.portals[i].minLevel)
                        {
                            levelMet = false;
                            break;
                        }
                    }
                }

                if (!levelMet)
                {
                    this.showMessage = true;
                    this.message = "本地图需队列成员等级全部达到" + this.portals[i].minLevel + "级才可以进入！";
                    return;
                }
                else
                {
                    // On entry, targetStage is the new stageId. arrivalCode becomes the leader's
                    // arrivalCode and sets the arrival facing: 4 up, 5 down, 6 left, 7 right; other
                    // values keep the facing. targetX and targetY give the arrival position,
                    // and targetCameraX and targetCameraY give the new camera.
                    stageId = this.portals[i].targetStage;
                    this.game.party.members[this.game.party.leaderIndex].arrivalCode = this.portals[i].arrivalCode;

                    switch (this.portals[i].arrivalCode)
                    {
                        case 4:
                            facing = 1;
                            break;
                        case 5:
                            facing = 0;
                            break;
                        case 6:
                            facing = 2;
                            break;
                        case 7:
                            facing = 3;
                    }

                    this.game.party.members[this.game.party.leaderIndex].setPosition(this.portals[i].targetX, this.portals[i].targetY);
                    cameraX = this.portals[i].targetCameraX;
                    cameraY = this.portals[i].targetCameraY;
                    // stageId, facing and the camera are already set when switchState(4) is
                    // called, and as static fields they outlive this screen.
                    game.switchState(4);
                }
            }
        }
    }

    private void checkRidePortalEntry()
    {
        // Mirrors checkPortalEntry for the horse. It tests each portal against a box made from the
        // horse's screen position plus the camera: x is posX + cameraX, y is posY + cameraY +
        // height / 2 - 25, the width is the horse's width - 20 and the height is 20. A 40 by 40
        // horse at screen 100, 150 with camera 0, 0 tests a 20 by 20 box at 100, 145.
        if (this.horse != null && this.portals != null)
        {
            for (int i = 0; i < this.portals.length; ++i)
            {
                if (this.horse == null || this.portals == null)
                {
                    return;
                }

                // Null portal entries are skipped.
                if (this.portals[i] != null && AnimSprite.intersects(this.portals[i], this.horse.posX + cameraX - 10 + 10, this.horse.posY + cameraY + this.horse.getHeight() / 2 - 5 - 2 * 10, this.horse.getWidth() - 2 * 10, 2 * 10))
                {
                    if (this.portals[i].blockingEventIds != null)
                    {
                        for (int j = 0; j < this.portals[i].blockingEventIds.length; ++j)
                        {
                            if (this.game.party.members[this.game.party.leaderIndex].eventId == this.portals[i].blockingEventIds[j] && this.game.missionManager.getTaskState(this.game.party.members[this.game.party.leaderIndex].eventId) != 3)
                            {
                                this.showQuestHint = true;
                                return;
                            }
                        }
                    }

                    // Unlike checkPortalEntry, openScriptRanges is not consulted here; only the
                    // event and level gates apply.
                    boolean levelMet = true;

                    if (this.portals[i].minLevel > 0)
                    {
                        for (int j = 0; j < this.game.party.members.length; ++j)
                        {
                            if (this.game.party.members[j].stats.getLevel() < this.portals[i].minLevel)
                            {
                                levelMet = false;
                                break;
                            }
                        }
                    }

                    if (!levelMet)
                    {
                        this.showMessage = true;
                        this.message = "本地图需队列成员等级全部达到" + this.portals[i].minLevel + "级才可以进入！";

                        // At script index 55 the level message gets an extra sentence.
                        if (ScriptScene.scriptIndex == 55)
                        {
                            this.message = this.message + "先去找鬼谷子先生继续修炼吧!";
                        }
                        return;
                    }
                    else
                    {
                        // Arrival works the same as on foot: stage, arrival code, facing, position
                        // and camera are set in turn.
                        stageId = this.portals[i].targetStage;
                        this.game.party.members[this.game.party.leaderIndex].arrivalCode = this.portals[i].arrivalCode;

                        switch (this.portals[i].arrivalCode)
                        {
                            case 4:
                                facing = 1;
                                break;
                            case 5:
                                facing = 0;
                                break;
                            case 6:
                                facing = 2;
                                break;
                            case 7:
                                facing = 3;
                        }

                        this.game.party.members[this.game.party.leaderIndex].setPosition(this.portals[i].targetX, this.portals[i].targetY);
                        // Clearing isStoryShown makes loadAssets leave the leader on foot after
                        // the switch.
                        GameMain.isStoryShown = false;
                        cameraX = this.portals[i].targetCameraX;
                        cameraY = this.portals[i].targetCameraY;
                        game.switchState(4);
                    }
                }
            }
        }

    }

    private void updateNpcCollision() {
        // Every NPC except the leader gets onTouch while it overlaps the leader, and mode 0
        // otherwise. Leaving contact therefore cancels the touching mode 2 that interactNpc and
        // drawNpcMarkers look for.
        for(int i = 0; i < this.npcs.length; ++i) {
            if (this.npcs[i] != this.game.party.members[this.game.party.leaderIndex]) {
                if (this.npcs[i].collidesWith(this.game.party.members[this.game.party.leaderIndex], false)) {
                    this.npcs[i].onTouch();
                } else {
                    this.npcs[i].mode = 0;
                }
            }
        }

    }

    private void releaseInteractNpc() {
        // Resets the talking NPC's mode, releases the dialog and drops the NPC's event and talk
        // table, so the next talk reloads them from ResourceLoader or the mission manager.
        if (this.interactIndex >= 0 && this.interactIndex <= this.npcs.length - 1) {
            this.npcs[this.interactIndex].mode = 0;
        }

        if (this.dialog != null) {
            this.dialog.release();
            this.dialog = null;
        }

        this.npcs[this.interactIndex].event = null;
        this.npcs[this.interactIndex].talkTable = null;
        System.gc();
    }

    private void moveDown()
    {
        // Walks 4 pixels down, sliding left around an obstacle when down is blocked and left is
        // free. Only when both are blocked does the leader animate in place. Each real step adds
        // one to stepCounter. The camera follows 4 pixels at a time once the leader is more than
        // 160 pixels, half the screen, below the camera top, and stops at rows * 16 - 320, which
        // is 320 on a 40-row map.
        boolean blocked = !this.canMoveDown() & !this.canMoveLeft();

        if (blocked)
        {
            this.game.party.members[this.game.party.leaderIndex].nextFrame();
        }
        else if (!this.canMoveDown())
        {
            if (this.movingDown)
            {
                this.game.party.members[this.game.party.leaderIndex].setFrameSequence(this.game.party.members[this.game.party.leaderIndex].leftFrames);
            }

            // moveLeft is entered only after canMoveLeft has just returned true, so it takes its
            // own step and does not slide again. The four move methods slide in a cycle: down to
            // left, left to up, up to right, right to down.
            this.moveLeft();
            this.movingDown = false;
            this.movingRight = true;
        }
        else if (this.game.party.members[this.game.party.leaderIndex].getY() < 16 * this.map.rows - this.game.party.members[this.game.party.leaderIndex].getHeight())
        {
            this.movingDown = true;

            if (this.movingRight)
            {
                this.game.party.members[this.game.party.leaderIndex].setFrameSequence(this.game.party.members[this.game.party.leaderIndex].downFrames);
                this.movingRight = false;
            }

            ++this.stepCounter;
            this.game.party.members[this.game.party.leaderIndex].move(0, 4);

            if (this.game.party.members[this.game.party.leaderIndex].getY() - cameraY > 160 & cameraY < this.map.rows * 16 - 320)
            {
                cameraY += 4;
            }

            this.game.party.members[this.game.party.leaderIndex].nextFrame();
        }
        else
        {
            this.game.party.members[this.game.party.leaderIndex].nextFrame();
        }
    }

    private void moveUp()
    {
        // Same pattern upward: the leader is blocked only when up and right are both blocked, and
        // slides right otherwise. The camera scrolls while the leader is within 160 pixels of the
        // camera top and cameraY is above 0.
        boolean blocked = !this.canMoveUp() & !this.canMoveRight();

        if (blocked)
        {
            this.game.party.members[this.game.party.leaderIndex].nextFrame();
        }
        else if (!this.canMoveUp())
        {
            if (this.movingUp)
            {
                this.game.party.members[this.game.party.leaderIndex].setFrameSequence(this.game.party.members[this.game.party.leaderIndex].rightFrames);
            }

            this.moveRight();
            this.movingUp = false;
            this.movingLeft = true;
        }
        else if (this.game.party.members[this.game.party.leaderIndex].getY() > 0)
        {
            this.movingUp = true;

            if (this.movingLeft)
            {
                this.game.party.members[this.game.party.leaderIndex].setFrameSequence(this.game.party.members[this.game.party.leaderIndex].upFrames);
                this.movingLeft = false;
            }

            ++this.stepCounter;
            this.game.party.members[this.game.party.leaderIndex].move(0, -4);

            if (cameraY > 0 & this.game.party.members[this.game.party.leaderIndex].getY() - cameraY <= 160)
            {
                cameraY -= 4;
            }

            this.game.party.members[this.game.party.leaderIndex].nextFrame();
        }
        else
        {
            this.game.party.members[this.game.party.leaderIndex].nextFrame();
        }
    }

    private void moveLeft()
    {
        // A left step also needs collidesWithObstacle to be false with the restored feet
        // rectangle, and x above 0. The camera scrolls back while the leader is within 120 pixels,
        // half the screen width, of the camera's left edge.
        boolean blocked = !this.canMoveLeft() & !this.canMoveUp();

        if (blocked)
        {
            this.game.party.members[this.game.party.leaderIndex].nextFrame();
        }
        else if (!this.canMoveLeft())
        {
            if (this.movingLeft)
            {
                this.game.party.members[this.game.party.leaderIndex].setFrameSequence(this.game.party.members[this.game.party.leaderIndex].upFrames);
            }

            this.moveUp();
            this.movingLeft = false;
            this.movingDown = true;
        }
        else if (!this.collidesWithObstacle() & this.game.party.members[this.game.party.leaderIndex].getX() > 0)
        {
            this.movingLeft = true;

            if (this.movingDown)
            {
                this.game.party.members[this.game.party.leaderIndex].setFrameSequence(this.game.party.members[this.game.party.leaderIndex].leftFrames);
                this.movingDown = false;
            }

            ++this.stepCounter;
            this.game.party.members[this.game.party.leaderIndex].move(-4, 0);

            if (cameraX > 0 & this.game.party.members[this.game.party.leaderIndex].getX() - cameraX <= 120)
            {
                cameraX -= 4;
            }

            this.game.party.members[this.game.party.leaderIndex].nextFrame();
        }
        else
        {
            this.game.party.members[this.game.party.leaderIndex].nextFrame();
        }
    }

    private void moveRight()
    {
        // A right step needs x below 16 * columns - width. The camera moves right while the leader
        // is more than 120 pixels from the camera's left edge and cameraX is below columns * 16 -
        // 240.
        boolean blocked = !this.canMoveRight() & !this.canMoveDown();

        if (blocked)
        {
            this.game.party.members[this.game.party.leaderIndex].nextFrame();
        }
        else if (!this.canMoveRight())
        {
            if (this.movingRight)
            {
                this.game.party.members[this.game.party.leaderIndex].setFrameSequence(this.game.party.members[this.game.party.leaderIndex].downFrames);
            }

            this.moveDown();
            this.movingRight = false;
            this.movingUp = true;
        }
        else if (!this.collidesWithObstacle() & this.game.party.members[this.game.party.leaderIndex].getX() < 16 * this.map.columns - this.game.party.members[this.game.party.leaderIndex].getWidth())
        {
            this.movingRight = true;

            if (this.movingUp)
            {
                this.game.party.members[this.game.party.leaderIndex].setFrameSequence(this.game.party.members[this.game.party.leaderIndex].rightFrames);
                this.movingUp = false;
            }

            ++this.stepCounter;
            this.game.party.members[this.game.party.leaderIndex].move(4, 0);

            if (cameraX < this.map.columns * 16 - 240 & this.game.party.members[this.game.party.leaderIndex].getX() - cameraX > 120)
            {
                cameraX += 4;
            }

            this.game.party.members[this.game.party.leaderIndex].nextFrame();
        }
        else
        {
            this.game.party.members[this.game.party.leaderIndex].nextFrame();
        }
    }

    // 以下4个是判断碰撞，返回 true 表示该方向可通行
    private boolean canMoveDown() {
        // Each probe swaps in a shifted collision rectangle, tests for obstacles, then restores
        // the feet strip: the full width across the bottom 5 rows, which the box, portal and NPC
        // checks rely on. For a sprite 32 pixels tall, the down probe covers rows 36 to 39
        // measured from the sprite's top, and the restored strip covers rows 27 to 31.
        this.freeBelow = true;
        this.game.party.members[this.game.party.leaderIndex].defineCollisionRectangle(0, this.game.party.members[this.game.party.leaderIndex].getHeight() + 4, this.game.party.members[this.game.party.leaderIndex].getWidth(), 4);
        if (this.collidesWithObstacle()) {
            this.freeBelow = false;
        }

        this.game.party.members[this.game.party.leaderIndex].defineCollisionRectangle(0, this.game.party.members[this.game.party.leaderIndex].getHeight() - 5, this.game.party.members[this.game.party.leaderIndex].getWidth(), 5);
        return this.freeBelow;
    }

    private boolean canMoveUp() {
        this.freeAbove = true;
        // The up probe is 9 rows tall: the feet strip extended 4 rows upward.
        this.game.party.members[this.game.party.leaderIndex].defineCollisionRectangle(0, this.game.party.members[this.game.party.leaderIndex].getHeight() - 4 - 5, this.game.party.members[this.game.party.leaderIndex].getWidth(), 4 + 5);
        if (this.collidesWithObstacle()) {
            this.freeAbove = false;
        }

        this.game.party.members[this.game.party.leaderIndex].defineCollisionRectangle(0, this.game.party.members[this.game.party.leaderIndex].getHeight() - 5, this.game.party.members[this.game.party.leaderIndex].getWidth(), 5);
        return this.freeAbove;
    }

    private boolean canMoveLeft() {
        this.freeLeft = true;
        // Shifted 4 pixels left, with the same size as the feet strip.
        this.game.party.members[this.game.party.leaderIndex].defineCollisionRectangle(-4, this.game.party.members[this.game.party.leaderIndex].getHeight() - 5, this.game.party.members[this.game.party.leaderIndex].getWidth(), 5);
        if (this.collidesWithObstacle()) {
            this.freeLeft = false;
        }

        this.game.party.members[this.game.party.leaderIndex].defineCollisionRectangle(0, this.game.party.members[this.game.party.leaderIndex].getHeight() - 5, this.game.party.members[this.game.party.leaderIndex].getWidth(), 5);
        return this.freeLeft;
    }

    private boolean canMoveRight() {
        this.freeRight = true;
        // Starts 4 pixels right and is 4 pixels wider, so it reaches 8 pixels past the sprite's
        // right edge.
        this.game.party.members[this.game.party.leaderIndex].defineCollisionRectangle(4, this.game.party.members[this.game.party.leaderIndex].getHeight() - 5, this.game.party.members[this.game.party.leaderIndex].getWidth() + 4, 5);
        if (this.collidesWithObstacle()) {
            this.freeRight = false;
        }

        this.game.party.members[this.game.party.leaderIndex].defineCollisionRectangle(0, this.game.party.members[this.game.party.leaderIndex].getHeight() - 5, this.game.party.members[this.game.party.leaderIndex].getWidth(), 5);
        return this.freeRight;
    }

    public final void onKeyPressed(int keyCode) {
        this.hidePopups();

        // Outside the map state, keys go only to the menu or the script. Box handling and the
        // lastBoxId reset below run only on the map.
        if (this.screenState != 0) {
            if (this.screenState == 1) {
                this.menuScreen.onKey(keyCode);
            } else if (this.screenState == 2 && this.scriptScene != null) {
                this.scriptScene.onKeyPressed(keyCode);
            }

        } else {
            if (this.inDialog && this.dialog != null) {
                this.dialog.onKeyPressed(keyCode);
            } else {
                switch (this.rideMode) {
                    case 0:
                        this.handleActionKey(keyCode);
                        break;
                    case 1:
                        this.handleRideKey(keyCode);
                }
            }

            // Box handling runs after the normal key handling, even while riding or in a dialog,
            // so key 8 can both talk to a touching NPC and open a touched box.
            if (this.touchingBox || this.lastBoxId != -1)
            {
                this.handleBoxKey(keyCode);
            }

            // Any key other than 8 clears lastBoxId. It is set again the next time a movement
            // probe touches an unopened box.
            if (keyCode != 8)
            {
                this.lastBoxId = -1;
                System.out.println("boxID" + lastBoxId);
            }

        }
    }

    // 步行状态下的按键：确认键交互，# 键切换避怪，* 键骑马
    private void handleActionKey(int keyCode) {
        switch (keyCode) {
            case 8:
                this.interactNpc();
                break;
            // 35 and 42 are the MIDP Canvas KEY_POUND and KEY_STAR codes. The avoid toggle works
            // only once GameMain.isEquipmentUnlocked is set, and turning it off zeroes stepCounter
            // so encounters count from the start again.
            case 35:
                if (GameMain.isEquipmentUnlocked) {
                    GameMain.isBattleOver = !GameMain.isBattleOver;
                    if (GameMain.isBattleOver) {
                        this.showMessage = true;
                        this.message = "开启避怪";
                    } else {
                        this.showMessage = true;
                        stepCounter = 0;
                        this.message = "取消避怪";
                    }
                }
                break;
            case 42:
                // On the world map, leader 0 cannot ride and gets a two-row dialog built on the
                // spot. Leader 1 mounts only once GameMain.isSkillUnlocked is set.
                if (stageId == 1 && this.game.party.leaderIndex == 0) {
                    StringTables table = new StringTables();
                    String[][] dialogData = new String[][]{{"1", "102", "可惜我从未学过骑马，不然岂不是能更快往返…！", "2"}, {"0", "0", "公孙鞅不能骑马，但避怪功能可以按键开启。！", "8"}};
                    table.labelTable = dialogData;
                    DialogPanel panel = new DialogPanel(this.game);
                    panel.currentDialog = table;
                    panel.selectSet(0);
                    panel.controller = this;
                    this.dialog = new MenuScreen(this.game, panel);
                    this.dialog.loadAssets();
                    // Setting inDialog directly routes the next keys to this dialog and stops
                    // movement until it closes.
                    this.inDialog = true;
                } else if (GameMain.isSkillUnlocked) {
                    if (stageId == 1 && this.game.party.leaderIndex == 1) {
                        this.startRide("/res/npc/horse.sprite", GameUtil.loadImage("/res/npc/horse.png"));
                    }
                }
        }

    }

    // 按朝向设置主角的静止帧
    public final void syncLeaderFrame() {
        // setFrame takes an index into the sequence just set, so each stand frame must lie inside
        // Npc.faceSequence. A facing outside 0 to 3 leaves the frame unchanged.
        switch (facing) {
            case 0:
                this.game.party.members[this.game.party.leaderIndex].setFrameSequence(Npc.faceSequence);
                this.game.party.members[this.game.party.leaderIndex].setFrame(this.game.party.members[this.game.party.leaderIndex].downStandFrame);
                break;
            case 1:
                this.game.party.members[this.game.party.leaderIndex].setFrameSequence(Npc.faceSequence);
                this.game.party.members[this.game.party.leaderIndex].setFrame(this.game.party.members[this.game.party.leaderIndex].upStandFrame);
                break;
            case 2:
                this.game.party.members[this.game.party.leaderIndex].setFrameSequence(Npc.faceSequence);
                this.game.party.members[this.game.party.leaderIndex].setFrame(this.game.party.members[this.game.party.leaderIndex].leftStandFrame);
                break;
            case 3:
                this.game.party.members[this.game.party.leaderIndex].setFrameSequence(Npc.faceSequence);
                this.game.party.members[this.game.party.leaderIndex].setFrame(this.game.party.members[this.game.party.leaderIndex].rightStandFrame);
        }

    }

    private void syncHorsePosition()
    {
        // Converts the horse's screen position back to map coordinates for the hidden leader, with
        // fixed offsets of -10 on x and -(height / 2 + 5) on y. Portal targets, menus and
        // dismounting then start from where the horse stands.
        this.game.party.members[this.game.party.leaderIndex].setPosition(this.horse.posX + cameraX - 10, this.horse.posY + cameraY - this.horse.getHeight() / 2 - 5);
    }

    // 骑乘状态下的按键：* 键下马
    private void handleRideKey(int keyCode)
    {
        if (this.horse == null)
        {
            return;
        }

        // Keys 8 and 35 do nothing while mounted.
        switch (keyCode)
        {
            case 8:
                return;
            case 35:
                return;
            case 42:
                // Dismounting is allowed only if the 5-pixel feet strip, placed where
                // syncHorsePosition would put the leader, does not touch middleLayer. A refused
                // dismount falls through to default, which does nothing more.
                if (!AnimSprite.intersects(this.middleLayer, this.horse.posX + cameraX - 10, this.horse.posY + cameraY - this.horse.getHeight() / 2 - 5 + this.game.party.members[this.game.party.leaderIndex].getHeight() - 5, this.game.party.members[this.game.party.leaderIndex].getWidth(), 5))
                {
                    GameMain.isStoryShown = false;
                    this.game.party.members[this.game.party.leaderIndex].setVisible(true);
                    this.syncLeaderFrame();
                    this.syncHorsePosition();
                    this.horse = null;
                    this.rideMode = 0;
                    break;
                }
                else
                {
                    this.showMessage = true;
                    this.message = "此处不能下马";
                }
            default:
                break;
        }
    }

    // 确认键打开当前接触的宝箱
    private void handleBoxKey(int keyCode)
    {
        // The matched box is handled twice on the same key. First the panel is shown and active is
        // cleared, so a later key 8 on the same box sets showBoxReward to false. Then, only while
        // state is 0, a reward is rolled, the box is opened and its event flag is written.
        if (keyCode == 8)
        {
            for (int i = 0; i < this.boxes.length; ++i)
            {
                if (this.boxes[i].id == this.lastBoxId)
                {
                    if (this.boxes[i].active)
                    {
                        this.showBoxReward = true;
                        this.boxes[i].active = false;
                    }
                    else
                    {
                        this.showBoxReward = false;
                    }
                }

                // Only an unopened box (state 0) pays out. Its id, counted from 1, indexes
                // game.eventStates, which hideCollectedBoxes reads on the next load to keep the
                // box opened.
                if (this.boxes[i].id == this.lastBoxId && this.boxes[i].state == 0) {
                    this.rollReward();
                    this.boxes[i].open();
                    this.game.eventStates[this.boxes[i].id - 1] = 1;
                }
            }
        }

    }

    private void rollReward()
    {
        // nextInt() % 7 spans -6 to 6, so type is 0 to 6. Types 2 and 3 fold into 0, which gives
        // type 0 three of the seven outcomes and types 1, 4, 5 and 6 one each. The item ids are
        // drawn the same way, as 1 to 6, 1 to 5 and 1 to 3.
        int type = Math.abs(this.rng.nextInt() % 7);
        System.out.println("type" + type);
        // Cleared first so that a money or experience roll shows its amount instead of a previous
        // item.
        this.lastItem = null;

        if (type == 2 || type == 3)
        {
            type = 0;
        }

        int medicineId = Math.abs(this.rng.nextInt() % 6) + 1;
        int equipmentId = Math.abs(this.rng.nextInt() % 5) + 1;
        int comboGoodId = Math.abs(this.rng.nextInt() % 3) + 1;

        switch (type)
        {
            case 0:
                this.lastItem = game.gameData.getEntity(type, medicineId);
                // Type 0 adds rewardCount units, type 1 adds with a count of 0, and type 4 adds
                // one. Money and experience both use the fixed rewardAmount, and experience goes
                // to the leader only.
                game.gameData.addToStock(this.lastItem, this.rewardCount, 0, 0, 0);
                break;
            case 1:
                this.lastItem = game.gameData.getEntity(type, equipmentId);
                game.gameData.addToStock(this.lastItem, 0, 0, 0, 0);
                break;
            case 4:
                this.lastItem = game.gameData.getEntity(type, comboGoodId);
                game.gameData.addToStock(this.lastItem, 1, 0, 0, 0);
                break;
            case 5:
                game.gameData.addScore(this.rewardAmount);
                this.rewardType = 1;
                break;
            case 6:
                game.party.members[game.party.leaderIndex].stats.gainExp(this.rewardAmount);
                this.rewardType = 0;
        }

    }

    // 与接触中的 NPC 对话，并按任务状态选择对白
    private void interactNpc() {
        // Only the first NPC in mode 2 other than the leader is handled, and mode 1 then marks it
        // as talking. The talk set starts at the task's state when the mission is already known,
        // and at 0 otherwise.
        for (int i = 0; i < this.npcs.length; ++i) {
            boolean inTouch = this.npcs[i].mode == 2 & this.npcs[i] != this.game.party.members[this.game.party.leaderIndex];
            if (inTouch) {
                this.npcs[i].mode = 1;
                this.npcs[i].talkTable = ResourceLoader.loadTalk(this.npcs[i].talkId);
                DialogPanel panel = new DialogPanel(this.game);
                panel.currentDialog = this.npcs[i].talkTable;
                if (this.game.missionManager.containsTask(this.npcs[i].missionId)) {
                    panel.selectSet(this.game.missionManager.getTask(this.npcs[i].missionId).state);
                } else {
                    panel.selectSet(0);
                }

                panel.controller = this;
                this.dialog = new MenuScreen(this.game, panel);
                this.dialog.loadAssets();
                this.dialog.loadText();
                // missionId 0 means the NPC has no mission.
                if (this.npcs[i].missionId != 0) {
                    // A mission is loaded and added only when it is absent and the NPC's spawnType
                    // is 0; otherwise the manager's copy is used. Any NullPointerException here
                    // leaves event null, and the default talk is shown instead.
                    try {
                        if (!this.game.missionManager.containsTask(this.npcs[i].missionId) && this.npcs[i].spawnType == 0) {
                            this.npcs[i].event = ResourceLoader.loadMission(this.npcs[i].missionId);
                            this.game.missionManager.addTask(this.npcs[i].event);
                            System.out.println("这是重新加载");
                        } else {
                            this.npcs[i].event = this.game.missionManager.getTask(this.npcs[i].missionId);
                            System.out.println("这是从管理器里加载");
                        }
                    } catch (NullPointerException e) {
                        this.npcs[i].event = null;
                    }
                }

                // Each state plays its dialog, which may move the state on, then writes the event
                // back to the mission manager.
                if (this.npcs[i].event != null) {
                    switch(this.npcs[i].event.state) {
                        case 0:
                            this.playEventStartDialog(this.npcs[i]);
                            this.game.missionManager.updateTask(this.npcs[i].event);
                            break;
                        case 1:
                            this.playEventInteractDialog(this.npcs[i]);
                            this.game.missionManager.updateTask(this.npcs[i].event);
                            break;
                        case 2:
                            this.playEventEndDialog(this.npcs[i]);
                            this.game.missionManager.updateTask(this.npcs[i].event);
                            break;
                        case 3:
                            this.playEventLeaveDialog(this.npcs[i]);
                            this.game.missionManager.updateTask(this.npcs[i].event);
                    }
                } else {
                    panel.showDefault(this.npcs[i].talkTable);
                }

                // onShow, onHide and releaseInteractNpc use interactIndex to find this NPC later.
                this.interactIndex = i;
                break;
            }
        }

    }

    private void playEventStartDialog(Npc npc)
    {
        // Every branch shows talk row 0. Type 1 also hands over its items when the NPC stands at
        // toLocation, and type 2 shows the row once for each of fromLocation and toLocation that
        // it matches.
        switch (npc.event.type)
        {
            case 0:
                this.dialog.menu.show(npc.talkTable, 0);
                break;
            case 1:
                if (npc.event.toLocation == npc.location)
                {
                    this.dialog.menu.show(npc.talkTable, 0);
                    this.giveEventItems(npc);
                }
                else if (npc.event.fromLocation == npc.location)
                {
                    this.dialog.menu.show(npc.talkTable, 0);
                }
                break;
            case 2:
                if (npc.event.fromLocation == npc.location)
                {
                    this.dialog.menu.show(npc.talkTable, 0);
                }

                if (npc.event.toLocation == npc.location)
                {
                    this.dialog.menu.show(npc.talkTable, 0);
                }
                break;
            case 3:
                this.dialog.menu.show(npc.talkTable, 0);
                break;
            case 4:
                this.dialog.menu.show(npc.talkTable, 0);
        }

    }

    private void playEventInteractDialog(Npc npc)
    {
        // In state 1, type 0 completes when canFulfillEvent finds every required item, setting
        // state 3 before paying rewards and taking items. Type 1 completes at fromLocation. Type 2
        // at toLocation moves to state 2 and hands over items, and playEventEndDialog later
        // finishes it at fromLocation.
        switch (npc.event.type)
        {
            case 0:
                boolean canFulfill = this.canFulfillEvent(npc);

                if (canFulfill)
                {
                    this.dialog.menu.selectSet(2);
                    this.dialog.loadText();
                    npc.event.state = 3;
                    this.dialog.menu.show(npc.talkTable, 2);
                    this.applyEventEffects(npc);
                    this.takeEventItems(npc);
                }
                else
                {
                    this.dialog.menu.show(npc.talkTable, 1);
                }
                break;
            case 1:
                if (npc.event.fromLocation == npc.location)
                {
                    npc.event.state = 3;
                    this.dialog.menu.show(npc.talkTable, 2);
                    this.applyEventEffects(npc);
                    this.takeEventItems(npc);
                }
                else if (npc.event.toLocation == npc.location)
                {
                    this.dialog.menu.show(npc.talkTable, 1);
                }
                break;
            case 2:
                if (npc.event.fromLocation == npc.location)
                {
                    this.dialog.menu.show(npc.talkTable, 1);
                }
                else if (npc.event.toLocation == npc.location)
                {
                    npc.event.state = 2;
                    this.dialog.menu.show(npc.talkTable, 1);
                    this.giveEventItems(npc);
                }
        }

    }

    private boolean canFulfillEvent(Npc npc)
    {
        // Rows are [kind, id, count], and an empty items array passes. A row {0, 5, 3} needs
        // getEntity(0, 5) to exist with owned at least 3.
        for (int i = 0; i < npc.event.items.length; ++i)
        {
            // Each items row is [kind, id, count]. Kind 1 is checked as equipment by id only;
            // other kinds need an entity whose owned count is at least count.
            if (npc.event.items[i][0] == 1)
            {
                Equipment equipment;

                if ((equipment = this.game.gameData.findItemSimple(this.game.gameData.getItemById(npc.event.items[i][1]).category, npc.event.items[i][1])) == null)
                {
                    return false;
                }
            }
            else
            {
                Config entity;

                if ((entity = this.game.gameData.getEntity(npc.event.items[i][0], npc.event.items[i][1])) == null)
                {
                    return false;
                }

                if (entity.owned < npc.event.items[i][2])
                {
                    return false;
                }
            }
        }

        return true;
    }

    private void applyEventEffects(Npc npc) {
        // Each rewards row is [kind, id, amount]. Kinds 0 to 4 add amount units of entity id to
        // stock, kind 5 adds amount as money through addScore, and kind 6 gives amount of
        // experience to the leader only. Other kinds are skipped.
        for (int i = 0; i < npc.event.rewards.length; ++i) {
            Config item;
            switch (npc.event.rewards[i][0]) {
                case 0:
                    item = this.game.gameData.getEntity(0, npc.event.rewards[i][1]);
                    this.game.gameData.addToStock(item, npc.event.rewards[i][2], 0, 0, 0);
                    break;
                case 1:
                    item = this.game.gameData.getEntity(1, npc.event.rewards[i][1]);
                    this.game.gameData.addToStock(item, npc.event.rewards[i][2], 0, 0, 0);
                    break;
                case 2:
                    item = this.game.gameData.getEntity(2, npc.event.rewards[i][1]);
                    this.game.gameData.addToStock(item, npc.event.rewards[i][2], 0, 0, 0);
                    break;
                case 3:
                    item = this.game.gameData.getEntity(3, npc.event.rewards[i][1]);
                    this.game.gameData.addToStock(item, npc.event.rewards[i][2], 0, 0, 0);
                    break;
                case 4:
                    item = this.game.gameData.getEntity(4, npc.event.rewards[i][1]);
                    this.game.gameData.addToStock(item, npc.event.rewards[i][2], 0, 0, 0);
                    break;
                case 5:
                    this.game.gameData.addScore(npc.event.rewards[i][2]);
                    System.out.println("money=" + this.game.gameData.money);
                    break;
                case 6:
                    this.game.party.members[this.game.party.leaderIndex].stats.gainExp(npc.event.rewards[i][2]);
            }
        }

    }

    private void giveEventItems(Npc npc) {
        for (int i = 0; i < npc.event.items.length; ++i) {
            // Every row is looked up as kind 3 by its id and count; column 0 is not read here.
            Config item = this.game.gameData.getEntity(3, npc.event.items[i][1]);
            this.game.gameData.addToStock(item, npc.event.items[i][2], 0, 0, 0);
        }

    }

    private void takeEventItems(Npc npc) {
        // Undoes what canFulfillEvent checked: kind 1 rows drop the matching equipment, and other
        // rows remove count units from stock.
        for (int i = 0; i < npc.event.items.length; ++i) {
            if (npc.event.items[i][0] == 1) {
                this.game.gameData.removeMatchingSimple(this.game.gameData.getItemById(npc.event.items[i][1]).category, npc.event.items[i][1]);
            } else {
                Config item = this.game.gameData.getEntity(npc.event.items[i][0], npc.event.items[i][1]);
                this.game.gameData.removeFromStock(item, npc.event.items[i][2], 0);
            }
        }

    }

    private void playEventEndDialog(Npc npc) {
        // Only type 2 acts in state 2. At fromLocation it completes with rewards and item removal;
        // at toLocation it shows row 2 again.
        switch(npc.event.type) {
            case 0:
                break;
            case 1:
                break;
            case 2:
                if (npc.event.fromLocation == npc.location) {
                    npc.event.state = 3;
                    this.dialog.menu.show(npc.talkTable, 2);
                    this.applyEventEffects(npc);
                    this.takeEventItems(npc);
                } else if (npc.event.toLocation == npc.location) {
                    this.dialog.menu.show(npc.talkTable, 2);
                }
        }

    }

    private void playEventLeaveDialog(Npc npc) {
        // State 3 shows row 3, with three exceptions: a type 0 event with retries not 0 returns to
        // state 0 and replays row 0, and types 1 and 2 show nothing when the NPC is at neither
        // location. Type 2 falls through into the shared row-3 case.
        switch(npc.event.type) {
            case 0:
                if (npc.event.retries != 0) {
                    npc.event.state = 0;
                    this.dialog.menu.show(npc.talkTable, 0);
                    return;
                }
                this.dialog.menu.show(npc.talkTable, 3);
                break;
            case 1:
                boolean atFrom = npc.event.fromLocation == npc.location;
                boolean atTo = npc.event.toLocation == npc.location;
                if (atFrom || atTo) {
                    this.dialog.menu.show(npc.talkTable, 3);
                }
                break;
            case 2:
                if (npc.event.fromLocation != npc.location && npc.event.toLocation != npc.location) {
                    return;
                }
            case 3:
            case 4:
                this.dialog.menu.show(npc.talkTable, 3);
            default:
        }
    }

    // 对话结束时根据选择更新任务状态
    public final void onShow() {
        // Only events still in state 0 are settled here. Types 1 and 2 at the location checked
        // below, and types 3 and 4, return before releaseInteractNpc, so that NPC keeps its event
        // and talk table.
        if (this.npcs[this.interactIndex].event != null && this.npcs[this.interactIndex].event.state == 0) {
            if (this.npcs[this.interactIndex].event.type == 1 & this.npcs[this.interactIndex].event.fromLocation == this.npcs[this.interactIndex].location) {
                return;
            }

            if (this.npcs[this.interactIndex].event.type == 2 & this.npcs[this.interactIndex].event.toLocation == this.npcs[this.interactIndex].location) {
                return;
            }

            // Type 3 pays rewards only when selection is 1 but completes either way; type 4 always
            // pays and completes.
            if (this.npcs[this.interactIndex].event.type == 3) {
                if (this.dialog.selection == 1) {
                    this.applyEventEffects(this.npcs[this.interactIndex]);
                }

                this.npcs[this.interactIndex].event.state = 3;
                this.game.missionManager.updateTask(this.npcs[this.interactIndex].event);
                return;
            }

            if (this.npcs[this.interactIndex].event.type == 4) {
                this.applyEventEffects(this.npcs[this.interactIndex]);
                this.npcs[this.interactIndex].event.state = 3;
                this.game.missionManager.updateTask(this.npcs[this.interactIndex].event);
                return;
            }

            // Accepting the event, or an event already flagged cleared, moves it to state 1 and
            // stores its id as the leader's eventId, which the portal gates and the quest hint
            // read. Any other choice removes the task.
            if (this.npcs[this.interactIndex].event.cleared) {
                this.npcs[this.interactIndex].event.state = 1;
                this.npcs[this.npcs.length - 1].eventId = this.npcs[this.interactIndex].event.id;
                this.game.missionManager.updateTask(this.npcs[this.interactIndex].event);
            } else if (this.dialog.selection == 0) {
                this.npcs[this.interactIndex].event.state = 1;
                System.out.println("published");
                this.npcs[this.npcs.length - 1].eventId = this.npcs[this.interactIndex].event.id;
                this.game.missionManager.updateTask(this.npcs[this.interactIndex].event);
            } else {
                this.game.missionManager.removeTask(this.npcs[this.interactIndex].missionId);
            }
        }

        this.releaseInteractNpc();
    }

    // 按 NPC 的功能类型在对话后打开对应的功能界面
    public final void onHide() {
        // actionType 1, 3 and 4 open MenuScreen2 pages 11, 10 and 9 when selection is 0. Type 2
        // opens page 12 on selection 0 and 13 otherwise. setScreenState has just set menuScreen to
        // null, so the null check always passes and a new screen is built each time.
        if (this.npcs[this.interactIndex].actionType != 0) {
            switch (this.npcs[this.interactIndex].actionType) {
                case 1:
                    if (this.dialog != null && this.dialog.selection == 0) {
                        System.out.println("choose" + this.dialog.selection);
                        this.setScreenState(1);
                        if (this.menuScreen == null) {
                            this.menuScreen = new MenuScreen2(this, 11);
                            return;
                        }
                    }
                    break;
                case 2:
                    if (this.dialog.selection == 0) {
                        System.out.println("锻造UI");
                        this.setScreenState(1);
                        if (this.menuScreen == null) {
                            this.menuScreen = new MenuScreen2(this, 12);
                            return;
                        }
                    } else {
                        System.out.println("合成UI");
                        this.setScreenState(1);
                        if (this.menuScreen == null) {
                            this.menuScreen = new MenuScreen2(this, 13);
                            return;
                        }
                    }
                    break;
                case 3:
                    if (this.dialog != null && this.dialog.selection == 0) {
                        System.out.println("choose" + this.dialog.selection);
                        this.setScreenState(1);
                        if (this.menuScreen == null) {
                            this.menuScreen = new MenuScreen2(this, 10);
                            return;
                        }
                    }
                    break;
                case 4:
                    if (this.dialog != null && this.dialog.selection == 0) {
                        System.out.println("choose" + this.dialog.selection);
                        this.setScreenState(1);
                        if (this.menuScreen == null) {
                            this.menuScreen = new MenuScreen2(this, 9);
                            return;
                        }
                    }
            }
        }
    }

    public final void onKeyReleased(int keyCode) {
        // 1, 2, 5 and 6 equal the MIDP Canvas UP, LEFT, RIGHT and DOWN game-action values. On foot
        // the leader returns to a standing frame; mounted, the horse takes sequence facing + 4,
        // the same sequence startRide uses.
        if (keyCode == 5 || keyCode == 2 || keyCode == 1 || keyCode == 6) {
            switch (this.rideMode) {
                case 0:
                    if (this.wasWalking) {
                        this.syncLeaderFrame();
                    }

                    this.wasWalking = false;
                    break;
                case 1:
                    this.wasWalking = false;

                    System.out.println(" isWalk=false" + facing);
                    this.horse.setSequence(facing + 4);
            }
        }

    }

    public final void onCommand(Command command) {
        this.hidePopups();

        // Menu and shop are refused while a dialog is open, and both move to screenState 1 with
        // MenuScreen2 page 0 or 16. When riding, the horse position is first copied to the leader.
        switch(this.screenState) {
            case 0:
                if (command == menuCommand && !this.inDialog) {
                    this.setScreenState(1);
                    if (this.menuScreen == null) {
                        this.menuScreen = new MenuScreen2(this, 0);
                    }

                    if (this.rideMode == 1 && this.horse != null) {
                        this.syncHorsePosition();
                    }
                }

                if (command == shopCommand && !this.inDialog) {
                    this.setScreenState(1);
                    if (this.menuScreen == null) {
                        this.menuScreen = new MenuScreen2(this, 16);
                    }
                }
                break;
            case 1:
                if (this.menuScreen != null) {
                    this.menuScreen.onCommand(command);
                }
                break;
            case 2:
                if (this.scriptScene != null) {
                    this.scriptScene.onCommand(command);
                }
        }

    }

    private void startRide(String spritePath, Image image) {
        // Places the horse in screen coordinates from the leader's map position and hides the
        // leader; syncHorsePosition converts back later. A leader at 200, 300 with the camera at
        // 80, 140 and a 40 by 40 horse gives a horse position of 140, 185.
        this.horse = new AnimSprite(spritePath, image);
        this.game.party.members[this.game.party.leaderIndex].setVisible(false);
        this.horse.setPosition(this.game.party.members[this.game.party.leaderIndex].getX() + this.horse.getWidth() / 2 - cameraX, this.game.party.members[this.game.party.leaderIndex].getY() + this.horse.getHeight() / 2 + 5 - cameraY);
        this.horse.setSequence(facing + 4);
        this.horse.setFrame(0);
        this.rideMode = 1;
        // Lets loadAssets put the leader back on the horse after the world map is reloaded.
        GameMain.isStoryShown = true;
    }

    /**
     * Drops the map's menu screen and leaves screenState for the caller to test.
     */
    public final void closeMenu() {
        this.menuScreen = null;
    }

    public final void setScreenState(int state) {
        // Always drops menuScreen, so any caller that needs a menu must build a new MenuScreen2
        // after this call.
        if (this.menuScreen != null) {
            this.menuScreen = null;
        }

        this.screenState = state;
    }

    public final void onFocus(boolean inDialog) {
        // handleActionKey also sets inDialog directly when it opens its own dialog.
        this.inDialog = inDialog;
    }

    private void drawRewardPanel(Graphics g, Image[] images, Image frame) {
        // With no item, rewardType 0 shows experience and 1 shows money, both using rewardAmount.
        // An item shows its title, with rewardCount for goods type 0 and one otherwise. The panel
        // is 200 wide at x 20 and y 106, with the text centred in it.
        int height = GameUtil.defaultFont.getHeight() + 10 + 10;
        String rewardText = new String();
        if (this.lastItem == null) {
            switch(this.rewardType) {
                case 0:
                    rewardText = "获得经验：" + this.rewardAmount;
                    break;
                case 1:
                    rewardText = "获得金钱：" + this.rewardAmount;
            }
        } else if (this.lastItem.goodsType == 0) {
            // Items of goods type 0 show rewardCount; other items show one.
            rewardText = "获得：" + this.lastItem.title + "×" + this.rewardCount;
        } else {
            rewardText = "获得：" + this.lastItem.title + "×" + 1;
        }
        g.setColor(58, 41, 40);
        g.fillRect(20, 106, 200, height);
        GraphicsUtil.drawFramedBox(g, images, frame, 20, 106, 200, height);
        GameUtil.drawClippedText(g, rewardText, 20 + (200 - GameUtil.defaultFont.stringWidth(rewardText)) / 2, 106 + (height - GameUtil.defaultFont.getHeight()) / 2, 300, GameUtil.defaultFont.getHeight(), GameUtil.defaultFont, 16777215);
    }

    private void drawStageBanner(int index, Graphics g, Image[] images, Image frame) {
        // Drawn every frame at the top-left corner, or centred on the world map. The width is the
        // text width plus 20 and the height is the font height plus 10, so text 64 pixels wide
        // gives a box 84 wide, at x 78 on stage 1.
        int width = GameUtil.defaultFont.stringWidth(this.stageNames[index]) + 10 + 10;
        int height = GameUtil.defaultFont.getHeight() + 5 + 5;
        int x = 0;
        if (stageId == 1) {
            x = 240 - width >> 1;
        }

        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(x, 0, width, height);
        GraphicsUtil.drawFramedBoxClipped(g, images, frame, x, 0, width, height);
        g.setColor(16777215);
        g.setFont(GameUtil.defaultFont);
        g.drawString(this.stageNames[index], x + 10, 5, 0);
    }

    private void drawStageNameBox(int index, Graphics g, Image[] images, Image frame) {
        // Same panel geometry as drawRewardPanel, with the stage name centred.
        int height = GameUtil.defaultFont.getHeight() + 10 + 10;
        g.setColor(58, 41, 40);
        g.fillRect(20, 106, 200, height);
        GraphicsUtil.drawFramedBox(g, images, frame, 20, 106, 200, height);
        GameUtil.drawClippedText(
                g, this.stageNames[index],
                20 + (200 - GameUtil.defaultFont.stringWidth(this.stageNames[index])) / 2,
                106 + (height - GameUtil.defaultFont.getHeight()) / 2,
                300, GameUtil.defaultFont.getHeight(), GameUtil.defaultFont, 16777215
        );
    }

    private void drawQuestHint(Graphics g, Image[] images, Image frame) {
        String hint;
        // With no pending event (eventId 0) a fixed hint is shown; otherwise the hint gives the
        // pending task's name from the mission manager. The height follows the line count when
        // wrapped at width 170, the same width used to draw the text from x 35.
        if (this.game.party.members[this.game.party.leaderIndex].eventId == 0) {
            hint = "再去见见儒家隐者吧！";
        } else {
            hint = "还未完成任务：" + this.game.missionManager.getTaskName(this.game.party.members[this.game.party.leaderIndex].eventId) + "。";
        }

        int height = GameUtil.countLines(hint, 170, GameUtil.defaultFont) * GameUtil.defaultFont.getHeight() + 10 + 10;
        g.setColor(58, 41, 40);
        g.fillRect(20, 106, 200, height);
        GraphicsUtil.drawFramedBox(g, images, frame, 20, 106, 200, height);
        g.setColor(16777215);
        GameUtil.drawClippedText(g, hint, 35, 111, 170, GameUtil.defaultFont.getHeight() * GameUtil.countLines(hint, 170, GameUtil.defaultFont), GameUtil.defaultFont, 16777215);
    }
}
