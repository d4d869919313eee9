/*
 * Runs the in-game menu as a state machine. The integer state chooses which init routine builds a
 * screen in switchToState, which branch of paint draws it, and which handler reads keys in onKey,
 * while onCommand handles the OK and back commands. All screens share one header panel (panel),
 * one list view (listView), a scrolling hint bar and a popup layer; while popupMode is non-zero,
 * consumeKey takes keys before the list sees them. returnState and savedState record where to come
 * back to after party select, the slot item picker, the quantity box or an order sub-screen.
 * resetState drops most per-screen fields, so the next switchToState rebuilds them from game data.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * In-game menu: title list, hero attributes, equipment, items, skills,
 * quests, system menu, save slots and shop screens.
 */
public final class MenuScreen2 {
    /**
     * Map screen that owns this menu; its game field reaches the party, shared frame images, soft
     * commands, save slots and music flag used throughout.
     */
    private MapScreen game;
    /**
     * Current screen code that paint, onKey and onCommand dispatch on. States 8, 14, 15, 18 and 19
     * have no branch in switchToState; handlers set them directly after preparing their data.
     */
    public int state;
    /**
     * Screen to come back to: the target screen after party select, the craft or merge slot screen
     * after the item picker (state 8), and the screen closeSubScreen restores.
     */
    public int returnState;
    /**
     * Inventory and money holder taken from the game data; stock changes, item lists and gold all
     * go through it.
     */
    private GoodsManager player;
    private HudPanel panel;
    private MenuPanel listView;
    private PlayerStats heroStats;
    /**
     * Hero ids for the three party-select rows, with -1 for an empty row; built by initPartySelect
     * and read by onPartyKey.
     */
    private int[] teamIds;
    /**
     * Index into teamIds resolved from the party-select row.
     */
    private int selectedSlot = 0;
    private SmsOrderForm subScreen;
    /**
     * Feature table loaded in state 16; unlockFunction reads its rates, and the order sub-screen
     * receives it. returnToSystemMenu clears and drops it.
     */
    private MoneyTable saveData;
    private OptionScreen subMenu;
    private int leftSoftX;
    private int leftSoftY;
    private int softButtonWidth;
    private int softButtonHeight;
    private int rightSoftX;
    private int rightSoftY;
    private int panelWidth;
    private int titleBarY;
    private int titleBarHeight;
    private int panelY;
    private int panelHeight;
    private int titleTextY;
    private int textWidth;
    private Image menuTextImage;
    private Image selectorImage;
    private int menuItemCount;
    private int menuLeft;
    private int menuTop;
    private int menuWidth;
    private int menuHeight;
    private int menuTextX;
    private int menuItemY;
    private int menuItemSpacing;
    private int selectorX;
    private int selectorY;
    private Sprite2 systemMenu;
    private int subMenuY;
    private int subMenuHeight;
    private int subMenuWidth;
    private int subMenuX;
    private Image softButtonText;
    /**
     * Pixels the hint text has moved left; paintScrollText adds 5 each frame and wraps it, and
     * setMessage restarts it at 0.
     */
    private int scrollOffset;
    /**
     * Three reusable int[4] rectangles (box, lower part, divider line) filled by paintSlidePanel.
     */
    private int[][] panelRects;
    /**
     * Quantity chosen in the quantity box; onQuantityKey keeps it within 0 and the current
     * maximum, and closeQuantityBox sets it back to 0.
     */
    private int amount;
    /**
     * Shared small array: in the system menu it holds the sprite frames for the four rows, and in
     * the quantity box it holds the scaled price, the amount and their product. resetState drops
     * it.
     */
    private int[] optionValues;
    private Image unitImage;
    private Image leftRightImage;
    private Image numberImage;
    private Image orImage;
    /**
     * State the quantity box (state 14) returns to when closed.
     */
    private int savedState;
    /**
     * Items placed in the craft or merge slots, indexed like the rows of the slot grid in
     * attrValues; null means empty.
     */
    private Config[] slotItems;
    /**
     * Skills listed on the skill screens, from player.listClaimed for the chosen hero.
     */
    public Skill[] skills;
    /**
     * Id of the hero chosen in party select; initAttrAllocate and initEquipDetail also use it to
     * pick the head image.
     */
    private int selectedId;
    /**
     * Row cursor for the title menu (0 to 5) and the system menu (0 to 3); the other screens use
     * listView.cursor.
     */
    private int cursor;
    /**
     * Entries currently listed; null makes setMessage and paintScrollText fall back to the
     * empty-bag text.
     */
    private Config[] items;
    /**
     * Quantity box mode: 0 buy, 1 sell, 2 discard.
     */
    private int subMode;
    /**
     * Set after an item is used from the bag; when the result popup closes, onItemKey redraws the
     * list at the saved cursor and clears it.
     */
    private boolean learnPending;
    /**
     * Item count before a use, compared with the refreshed count to decide whether the cursor must
     * step back.
     */
    public int previousItemCount;
    public int savedCursor;
    public int savedScrollTop;
    /**
     * Shared index whose meaning depends on the screen: the save slot (0 to 2), the equipment slot
     * on the equipment screen, or the craft or merge slot.
     */
    private int slotIndex;
    /**
     * Last result of consumeKey, kept so handlers can tell a closed message (3) from a chosen
     * option (2).
     */
    private int popupResult;
    /**
     * On the equipment screen, tells which popup is open (0 item actions, 1 slot actions). On the
     * craft and merge screens it is set to 1 after a success, so closing that message clears the
     * slots.
     */
    private int pendingAction;
    /**
     * Net points moved into attributes since the screen opened; applyAttributes writes only when
     * it is positive.
     */
    private int allocatedPoints;
    private String message;
    /**
     * When true, the hint bar shows message even while items are listed, instead of the selected
     * item's text.
     */
    private boolean useMessageText;
    /**
     * Popup text and geometry computed by showPopup and drawn by paintPopup.
     */
    private String[] popupLines;
    private int popupMaxWidth;
    private int popupLineHeight;
    private int popupWidth;
    private int popupHeight;
    private int popupX;
    private int popupY;
    private int popupTextY;
    /**
     * Labels drawn in the three save slot boxes; refreshSaveNames replaces them from the save
     * data.
     */
    private String[] saveSlotNames = { "\u5b58\u6863\u4e00",
            "\u5b58\u6863\u4e8c", "\u5b58\u6863\u4e09" };
    /**
     * 0 no popup, 1 message closed by key 8, 2 option list with popupSelected as the highlighted
     * row.
     */
    private byte popupMode;
    private int popupSelected;
    /**
     * Row labels in [0] and matching descriptions for the hint bar in [1], one entry per list row.
     */
    private String[][] menuLabels;
    /**
     * True while the equipment screen shows the item list for a slot instead of the slot overview;
     * paint passes it as the slide flag.
     */
    private boolean equipMode;
    /**
     * When true, layoutPanel places the list box at y 10 rather than below the header panel.
     */
    private boolean compactPanel;
    private String hintText;
    /**
     * Lets openItemAction attach the scroll bar only on its first call after a reset.
     */
    private byte hintShown;
    /**
     * Unspent attribute points on the allocation screen.
     */
    private int freePoints;
    /**
     * Shared stat grid whose shape depends on the screen: five rows of point and derived values on
     * the allocation screen, six rows of current, base and difference on the equipment screen, and
     * three rows of type, category or level and colour for the craft and merge slots.
     */
    private int[][] attrValues;
    /**
     * Quests shown on the quest screen, filtered by the current tab; null when none.
     */
    private MapData[] quests;

    /**
     * The state must be stored before switchToState, which reads it to build the first screen.
     */
    public MenuScreen2(MapScreen game, int state) {
        this.game = game;
        player = game.game.gameData;
        this.state = state;
        initLayout();
        switchToState();
    }

    /**
     * Lays out the two soft buttons for a 240 by 320 screen: 50 by 30 pixels, 3 pixels from the
     * edges. For example leftSoftY is 320 - 30 - 3 = 287 and rightSoftX is 240 - 50 - 3 = 187.
     */
    private void initLayout() {
        softButtonWidth = 50;
        softButtonHeight = 30;

        leftSoftX = 3;
        leftSoftY = 320 - softButtonHeight - 3;

        rightSoftX = 240 - softButtonWidth - 3;
        rightSoftY = 320 - softButtonHeight - 3;
    }

    /**
     * Linear scan of the party for a member with this id; returns null when none matches.
     */
    private final PlayerStats findHeroById(int id) {
        for (int i = 0; i < game.game.party.members.length; i++) {
            if (game.game.party.members[i] != null
                    && game.game.party.members[i].id == id) {
                return game.game.party.members[i].stats;
            }
        }
        return null;
    }

    /**
     * Lays out the six-row title menu. menuTextImage is one vertical strip holding all six labels,
     * so each row is a sixth of its height. With a strip 84 pixels tall, the spacing is (170 - 84)
     * / 7 = 12, the box top is (320 - 170) / 2 = 75, and the first row sits at 87. selectorY
     * centres the selector on one label height.
     */
    private final void loadMenuImages() {
        if (menuTextImage == null) {
            menuTextImage = GameUtil
                    .loadImage("/res/UI/caidantext1img.png");
            selectorImage = GameUtil
                    .loadImage("/res/UI/caidanChooseimg.png");
        }
        // These layout fields are recomputed on every call, even when the images are already
        // loaded.
        menuItemCount = 6;
        this.menuWidth = 76;
        this.menuHeight = 170;
        this.menuLeft = (240 - this.menuWidth) / 2;
        this.menuTop = (320 - this.menuHeight) / 2;

        this.menuTextX = (240 - menuTextImage.getWidth()) / 2;
        this.menuItemSpacing = (this.menuHeight - menuTextImage.getHeight())
                / (menuItemCount + 1);
        this.menuItemY = this.menuTop + this.menuItemSpacing;
        this.selectorX = (240 - selectorImage.getWidth()) / 2;
        this.selectorY = this.menuItemY
                - ((selectorImage.getHeight() - menuTextImage.getHeight()
                        / menuItemCount) / 2);
    }

    /**
     * Resets the cursor and prepares the four-row system menu. Because subtraction binds tighter
     * than the shift, subMenuY is (320 - 110) >> 1 = 105 and subMenuX is (240 - 90) >> 1 = 75.
     */
    private final void initSubMenu() {
        cursor = 0;
        if (selectorImage == null) {
            selectorImage = GameUtil
                    .loadImage("/res/ac/choose.png");
        }
        // Sprite frames for rows 0 to 3; paintSubMenu replaces the frame of row 2 with one that
        // depends on the music flag.
        optionValues = new int[] { 0, 1, 2, 4 };
        if (systemMenu == null) {
            systemMenu = new Sprite2(
                    GameUtil.loadImage("/res/ac/systemMenu.png"), 0,
                    5, 0);
        }
        subMenuHeight = 110;
        subMenuWidth = 90;
        subMenuY = 320 - subMenuHeight >> 1;
        subMenuX = 240 - subMenuWidth >> 1;
    }

    /**
     * Builds the screen for the current state. States without a case leave every field as it is.
     */
    private final void switchToState() {
        switch (state) {
        case 0:
            loadMenuImages();
            return;
        case 1:
            initAttrAllocate();
            return;
        case 2:
            initEquipDetail();
            return;
        case 3:
            initItemScreen();
            return;
        case 4:
            initSkillLearn();
            return;
        case 5:
            initQuestScreen();
            return;
        case 6:
            initSubMenu();
            return;
        case 7:
            initPartySelect();
            return;
        case 9:
            initRecruitScreen();
            return;
        case 10:
            initEquipScreen();
            return;
        case 11:
            initSellScreen();
            return;
        case 12:
            initCraftScreen();
            return;
        case 13:
            initMergeScreen();
            return;
        case 16:
            initFeatureScreen();
            return;
        case 17:
            initSaveSlotScreen();
            break;
        default:
            break;
        }
    }

    /**
     * Draws the current screen. The paintPanel flags select gold, slide box, save slots and which
     * soft buttons appear; state 14 draws the quantity box over the shop or bag screen it came
     * from.
     */
    public final void paint(Graphics g) {
        switch (state) {
        case 0:
            paintImageRect(g, game.game.uiButtonImages,
                    game.game.frameImage, menuLeft, menuTop,
                    menuWidth, menuHeight, 2042410);
            paintMenuItems(g);
            return;
        case 1:
        case 8:
        case 12:
        case 13:
            paintPanel(g, false, false, false, 0, true, true);
            return;
        case 2:
            paintPanel(g, true, equipMode, false, 155, false, true);
            return;
        case 3:
            paintPanel(g, true, false, false, 0, false, true);
            return;
        case 4:
            paintPanel(g, false, true, false,
                    panel.marginY + GameUtil.defaultFont.getHeight()
                            + 10, false, true);
            return;
        case 5:
            paintPanel(g, false, false, false, 0, false, true);
            return;
        case 6:
            paintSubMenu(g);
            return;
        case 7:
            paintPanel(g, false, false, false, 0, false, true);
            return;
        case 9:
        case 10:
        case 11:
        case 16:
            paintPanel(g, true, false, false, 0, true, true);
            return;
        case 14:
            paintPanel(g, true, false, false, 0, true, true);
            paintQuantityBox(g);
            return;
        case 15:
            paintPanel(g, false, true, false,
                    panel.marginY + GameUtil.defaultFont.getHeight()
                            + 10, false, true);
            return;
        case 17:
            paintPanel(g, false, false, true, 0, true, true);
            return;
        case 18:
            if (subMenu != null)
                subMenu.paint(g);
            return;
        case 19:
            // The order sub-screen is updated from paint once per frame and closed here when it
            // reports finished, which restores returnState.
            if (subScreen != null) {
                subScreen.paint(g);
                subScreen.update();
                if (subScreen.finished)
                    closeSubScreen();
            }
            break;
        default:
            break;
        }
    }

    /**
     * Paints one full screen in layering order: black clear, header, soft buttons, list box, list,
     * hint bar and its text, then the optional gold and save slots. The popup comes last, so it
     * covers everything else.
     */
    private void paintPanel(Graphics g, boolean showGold,
            boolean slideMode, boolean showSaveSlots, int slideOffset,
            boolean showLeftSoft, boolean showRightSoft) {
        // clear screen
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, 240, 320);
        if (panel != null)
            panel.paint(g);
        paintSoftButtons(g, showLeftSoft, showRightSoft);
        if (slideMode)
            paintSlidePanel(g, slideOffset);
        else
            paintCenteredBox(g);
        if (listView != null)
            listView.paint(g);
        paintDivider(g);
        paintScrollText(g);
        if (showGold)
            paintGold(g);
        if (showSaveSlots)
            paintSaveSlots(g);
        paintPopup(g, popupMode);
    }

    /**
     * Draws the system menu. Rows are spaced by the sprite height plus 13, and the selector sits 2
     * pixels above the row at cursor.
     */
    private void paintSubMenu(Graphics g) {
        paintImageRect(g, game.game.uiButtonImages,
                game.game.frameImage, subMenuX, subMenuY, subMenuWidth,
                subMenuHeight, 2042410);
        int selX = subMenuX
                + (subMenuWidth - selectorImage.getWidth() >> 1);
        int menuX = subMenuX
                + (subMenuWidth - systemMenu.getWidth() >> 1);
        int startY = subMenuY + 12;
        g.drawImage(selectorImage, selX,
                startY - 2 + cursor
                        * (systemMenu.getHeight() + 13), 0);
        for (int i = 0; i < 4; i++) {
            systemMenu.frame = optionValues[i];
            // Row 2 shows frame 2 or 3 depending on whether music is on, so the label follows the
            // toggle in onMainMenuSelect.
            if (i == 2) {
                if (game.game.isMusicOn)
                    systemMenu.frame = 2;
                else
                    systemMenu.frame = 3;
            }
            systemMenu.setPosition(menuX, startY + i
                    * (systemMenu.getHeight() + 13));
            systemMenu.paint(g);
        }
    }

    /**
     * Draws the coin icon and the money count near the bottom centre. When selectorImage is null
     * it loads the icon into menuTextImage and the digit strip into selectorImage. The icon's
     * right edge sits 10 pixels left of the centre line and 10 pixels above the bottom edge.
     */
    private void paintGold(Graphics g) {
        if (selectorImage == null) {
            menuTextImage = GameUtil
                    .loadImage("/res/ac/yuanbao.png");
            selectorImage = GameUtil
                    .loadImage("/res/ac/num.png");
        }
        int x = 120 - menuTextImage.getWidth() - 10;
        int y = 320 - menuTextImage.getHeight() - 10;
        g.drawImage(menuTextImage, x, y, 0);
        GraphicsUtil.drawNumber(g, selectorImage, player.money,
                115, y, 11);
    }

    /**
     * softButtonText holds two labels side by side; frame 0 is centred in the left button and
     * frame 1 in the right one.
     */
    private void paintSoftButtons(Graphics g, boolean showLeft,
            boolean showRight) {
        if (softButtonText == null) {
            softButtonText = GameUtil
                    .loadImage("/res/UI/softButtonText.png");
        }
        int spriteW;
        if (showLeft) {
            paintImageRect(g, game.game.uiButtonImages,
                    game.game.frameImage, leftSoftX, leftSoftY,
                    softButtonWidth, softButtonHeight, 0);
            spriteW = softButtonText.getWidth() / 2;
            int spriteH = softButtonText.getHeight();
            GraphicsUtil.drawHorizontalClip(g, softButtonText, 0,
                    spriteW, spriteH, leftSoftX
                            + (softButtonWidth - spriteW) / 2, leftSoftY
                            + (softButtonHeight - spriteH) / 2);
        }
        if (showRight) {
            paintImageRect(g, game.game.uiButtonImages,
                    game.game.frameImage, rightSoftX, rightSoftY,
                    softButtonWidth, softButtonHeight, 0);
            spriteW = softButtonText.getWidth() / 2;
            int spriteH = softButtonText.getHeight();
            GraphicsUtil.drawHorizontalClip(g, softButtonText, 1,
                    spriteW, spriteH, rightSoftX
                            + (softButtonWidth - spriteW) / 2,
                    rightSoftY + (softButtonHeight - spriteH) / 2);
        }
    }

    /**
     * Draws the bar behind the scrolling hint text at titleBarY, with a line along its top and
     * bottom edges.
     */
    private void paintDivider(Graphics g) {
        g.setColor(3942696);
        g.fillRect(0, titleBarY, 240, titleBarHeight);
        g.setColor(5651509);
        g.drawLine(0, titleBarY, 240, titleBarY);
        g.drawLine(0, titleBarY + titleBarHeight,
                240, titleBarY + titleBarHeight);
    }

    /**
     * Marquee for the hint text. It is drawn at x = 240 - scrollOffset, so it enters from the
     * right edge. Once scrollOffset reaches 240 + textWidth the text has fully left the left edge
     * and restarts; with a 100-pixel text it wraps at 340.
     */
    private void paintScrollText(Graphics g) {
        g.setColor(65280);
        g.setFont(GameUtil.defaultFont);
        if (scrollOffset >= 240 + textWidth)
            scrollOffset = 0;
        if (items == null && message == null) {
            message = "\u80cc\u5305\u4e2d\u6ca1\u6709\u7269\u54c1\uff01";
        }
        if (!useMessageText) {
            // With items listed, the selected entry's text is shown unless useMessageText forces
            // the message.
            g.drawString(items == null ? message
                    : items[listView.cursor].text, 240
                    - scrollOffset, titleTextY,
                    Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawString(message, 240
                    - scrollOffset, titleTextY, Graphics.TOP
                    | Graphics.LEFT);
        }
        scrollOffset += 5;
    }

    private static int measureText(String s) {
        return GameUtil.defaultFont.stringWidth(s);
    }

    /**
     * Centres the list box horizontally; a 220-pixel box starts at x (240 - 220) >> 1 = 10.
     */
    private void paintCenteredBox(Graphics g) {
        paintImageRect(g, game.game.uiButtonImages,
                game.game.frameImage,
                240 - panelWidth >> 1, panelY,
                panelWidth, panelHeight, 3746344);
    }

    /**
     * Splits the list box at yOffset: rect 0 is the whole box, rect 1 is the part below the split,
     * and rect 2 holds the endpoints of a horizontal line at the split, ending 5 pixels short of
     * the right edge. With panelY 10 and offset 155, the line lies at y 165.
     */
    private void paintSlidePanel(Graphics g, int yOffset) {
        if (panelRects == null) {
            panelRects = new int[3][4];
        }
        int[] r1 = panelRects[0];
        int[] r2 = panelRects[1];
        int[] r3 = panelRects[2];
        int x = 240 - panelWidth >> 1;
        r3[0] = x;
        r2[0] = x;
        r1[0] = x;
        panelRects[0][1] = panelY;
        panelRects[0][2] = panelRects[1][2] = panelWidth;
        panelRects[0][3] = panelHeight;
        panelRects[1][1] = panelRects[2][1] = panelRects[2][3] = panelY
                + yOffset;
        panelRects[2][2] = panelRects[0][0] + panelWidth - 5;
        panelRects[1][3] = panelHeight - yOffset;
        paintFrameRects(g, game.game.uiButtonImages,
                game.game.frameImage, panelRects, 3746344);
    }

    /**
     * Fills the rectangle first, so the framed border is drawn over the fill.
     */
    private static void paintImageRect(Graphics g, Image[] icons,
            Image source, int x, int y, int w, int h, int fill) {
        g.setColor(fill);
        g.fillRect(x, y, w, h);
        GraphicsUtil.drawFramedBox(g, icons, source, x, y, w, h);
    }

    /**
     * The lower band uses the width of rect 0, and rect 2 is read as line endpoints (x1, y1, x2,
     * y2), not as a size.
     */
    private static void paintFrameRects(Graphics g, Image[] icons,
            Image source, int[][] r, int fill) {
        g.setColor(fill);
        g.fillRect(r[0][0], r[0][1], r[0][2], r[0][3]);
        g.setColor(5510159);
        g.fillRect(r[1][0], r[1][1], r[0][2], r[1][3]);
        g.setColor(13739935);
        g.drawLine(r[2][0], r[2][1], r[2][2], r[2][3]);
        GraphicsUtil.drawFramedBox(g, icons, source, r[0][0], r[0][1],
                r[0][2], r[0][3]);
    }

    /**
     * Offset that centres a number inside a field sized for five digits of width scale. With scale
     * 10 and value 42: two digits, total 5 * 10 + 5 = 55, so (55 - (2 * 10 + 1)) >> 1 = 17.
     */
    private static int centerTextOffset(int value, int scale) {
        int current = Integer.toString(value).length();
        int max = Integer.toString(99999).length();
        int total = max * scale + 5;
        return total - (current * scale + 1) >> 1;
    }

    /**
     * Draws the quantity box. Buy and sell show three rows, using thirds of unitImage as labels:
     * the price scaled by scaleValue with the sell flag, the amount, and their product. Discard
     * shows only the amount, in a smaller box. lineY picks the row the two arrows flank: the
     * amount row (1) in the large box and row 0 in the small one. With boxY 105, the arrows sit at
     * y 120 + lineY * (label height + 15).
     */
    private void paintQuantityBox(Graphics g) {
        if (unitImage == null)
            unitImage = GameUtil
                    .loadImage("/res/ac/danwei.png");
        if (leftRightImage == null)
            leftRightImage = GameUtil.loadImage("/res/ac/lr.png");
        if (numberImage == null)
            numberImage = GameUtil.loadImage("/res/ac/num.png");
        if (orImage == null)
            orImage = GameUtil.loadImage("/res/ac/or.png");
        if (optionValues == null)
            optionValues = new int[3];
        int boxH = 110;
        int boxY = 105;
        int lineY = 0;
        switch (subMode) {
        case 0:
        case 1: {
            int price = items[listView.cursor].price;
            optionValues[0] = BattleCalc.scaleValue(price,
                    subMode == 1);
            optionValues[1] = amount;
            optionValues[2] = BattleCalc.multiply(optionValues[0],
                    amount);
            paintImageRect(g, game.game.uiButtonImages,
                    game.game.frameImage, 60, 105, 120, 110, 3746344);
            for (int i = 0; i < 3; i++) {
                GraphicsUtil.drawHorizontalClip(g, unitImage, i,
                        unitImage.getWidth() / 3,
                        unitImage.getHeight(), 75, 120 + i
                                * (unitImage.getHeight() + 15));
                GraphicsUtil.drawNumber(g, numberImage,
                        optionValues[i], 95 + unitImage.getWidth() / 3
                                + centerTextOffset(optionValues[i],
                                        numberImage.getWidth() / 11), 120 + i
                                * (unitImage.getHeight() + 15), 11);
            }
            lineY = 1;
            break;
        }
        case 2:
            boxH = 60;
            boxY = 130;
            paintImageRect(g, game.game.uiButtonImages,
                    game.game.frameImage, 60, 130, 120, 60, 3746344);
            GraphicsUtil.drawHorizontalClip(g, unitImage, 1,
                    unitImage.getWidth() / 3,
                    unitImage.getHeight(), 75, 145);
            GraphicsUtil.drawNumber(g, numberImage, amount, 95
                    + unitImage.getWidth() / 3 + centerTextOffset(
                    amount, numberImage.getWidth() / 11), 145, 11);
            break;
        default:
            break;
        }
        GraphicsUtil.drawHorizontalClip(g, leftRightImage, 0,
                leftRightImage.getWidth() >> 1,
                leftRightImage.getHeight(), 105 + unitImage.getWidth()
                        / 3 - leftRightImage.getWidth() / 2 + 2, boxY
                        + 15 + lineY * (unitImage.getHeight() + 15));
        GraphicsUtil.drawHorizontalClip(g, leftRightImage, 1,
                leftRightImage.getWidth() >> 1,
                leftRightImage.getHeight(), 105 + unitImage
                        .getWidth() / 3
                        + numberImage.getWidth() / 11
                        * 3 + 2, boxY + 15 + lineY
                        * (unitImage.getHeight() + 15));
        // Two halves of orImage go in the bottom corners, 5 pixels above the box's bottom edge.
        GraphicsUtil.drawHorizontalClip(g, orImage, 0,
                orImage.getWidth() >> 1, orImage.getHeight(), 65,
                boxY + boxH - 5 - orImage.getHeight());
        GraphicsUtil.drawHorizontalClip(g, orImage, 1,
                orImage.getWidth() >> 1, orImage.getHeight(),
                175 - orImage.getWidth() / 2, boxY + boxH - 5
                        - orImage.getHeight());
    }

    /**
     * Draws the title menu selector at the cursor row, then each label slice of the strip; both
     * step by 13 plus the row spacing.
     */
    private void paintMenuItems(Graphics g) {
        if (selectorImage == null) {
            selectorImage = GameUtil
                    .loadImage("/res/UI/caidanChooseimg.png");
        }
        g.drawImage(selectorImage, selectorX, selectorY + cursor
                * (13 + menuItemSpacing), 0);
        if (menuTextImage == null) {
            menuTextImage = GameUtil
                    .loadImage("/res/UI/caidantext1img.png");
        }
        for (int i = 0; i < menuItemCount; i++) {
            GraphicsUtil.drawVerticalClip(g, menuTextImage, i,
                    menuTextImage.getWidth(), menuTextImage.getHeight()
                            / menuItemCount, menuTextX, menuItemY + (13 + menuItemSpacing) * i);
        }
    }

    /**
     * Routes a key to the handler of the current state. States 18 and 19 hand keys to their
     * sub-screens, except that state 19 keys are ignored here.
     */
    public final void onKey(int key) {
        switch (state) {
        case 0:
            onTitleKey(key);
            return;
        case 1:
            onAttrKey(key);
            return;
        case 2:
            onEquipKey(key);
            return;
        case 3:
            onItemKey(key);
            return;
        case 4:
            onSkillUpKey(key);
            return;
        case 5:
            onQuestKey(key);
            return;
        case 6:
            onMainMenuKey(key);
            return;
        case 7:
            onPartyKey(key);
            return;
        case 8:
            onListKey(key);
            return;
        case 9:
        case 10:
        case 11:
            onShopKey(key);
            return;
        case 12:
        case 13:
            onStorageKey(key);
            return;
        case 14:
            onQuantityKey(key);
            return;
        case 15:
            onSkillKey(key);
            return;
        case 16:
            onActionKey(key);
            return;
        case 17:
            onSaveKey(key);
            break;
        case 18:
            if (subMenu != null) {
                subMenu.handleKey(key);
                return;
            }
            break;
        default:
            break;
        }
    }

    /**
     * Runs the system menu row at cursor. Row 0 opens an options screen in state 18, row 1 the
     * save slots, row 2 toggles music and stays in this menu, and row 3 hands the game state 7
     * through switchState.
     */
    private final void onMainMenuSelect() {
        switch (cursor) {
        case 0:
            subMenu = new OptionScreen(game.game);
            subMenu.setMode(2);
            state = 18;
            return;
        case 1:
            state = 17;
            switchToState();
            return;
        case 2:
            if (game.game.isMusicOn) {
                game.game.isMusicOn = false;
                GameMain.stopMusic();
                return;
            }
            game.game.isMusicOn = true;
            game.game.resumeMusic();
            return;
        case 3:
            game.game.switchState(7);
            break;
        default:
            break;
        }
    }

    /**
     * Key 1 moves the cursor back and key 6 forward, wrapping between rows 0 and 3; key 8 runs the
     * row.
     */
    private final void onMainMenuKey(int key) {
        switch (key) {
        case 1:
            if (this.cursor == 0) {
                this.cursor = 3;
                return;
            }
            --this.cursor;
            return;
        case 6:
            if (this.cursor == 3) {
                this.cursor = 0;
                return;
            }
            ++this.cursor;
            return;
        case 8:
            onMainMenuSelect();
            break;
        default:
            break;
        }
    }

    /**
     * Popup keys are handled first, so slot keys are ignored while a save message is open. Keys 1
     * and 6 wrap slotIndex over 0 to 2. Key 8 saves only when partyLevels for that slot is above
     * 0; after a successful save the game data is written and the slot labels are refreshed.
     */
    private final void onSaveKey(int key) {
        if (consumeKey(key) > 0) {
            return;
        }

        switch (key) {
        case 1:
            if (slotIndex - 1 < 0) {
                slotIndex = 2;
                return;
            }
            --slotIndex;
            return;
        case 6:
            if (slotIndex + 1 > 2) {
                slotIndex = 0;
                return;
            }
            ++slotIndex;
            return;
        case 8:
            if (game.game.partyLevels[slotIndex] > 0) {
                if (game.game.saveToSlot(slotIndex)) {
                    showPopup(new String[] { "\u4fdd\u5b58\u6210\u529f!" }, 0, 0, 15, 1);
                    game.game.saveGameData();
                    refreshSaveNames();
                    return;
                }
                showPopup(new String[] { "\u4fdd\u5b58\u5931\u8d25!" }, 0, 0, 15, 1);
            }
            return;
        default:
            return;
        }
    }

    /**
     * A slot with level 0 gets one fixed label. Otherwise the slot's flag string is used, unless
     * it is null or "no", in which case another fixed label is shown.
     */
    private void refreshSaveNames() {
        for (int i = 0; i < 3; i++)
            if (game.game.partyLevels[i] == 0) {
                saveSlotNames[i] = "\u5c1a\u672a\u5f00\u542f";
            } else
                saveSlotNames[i] = (game.game.flagStrings[i] != null && !game.game.flagStrings[i]
                        .equals("no")) ? game.game.flagStrings[i]
                        : "\u6ca1\u6709\u8bb0\u5f55";
    }

    /**
     * List result 1 (cursor moved) shows the description of the new row; result 2 (confirmed)
     * tries to open the chosen feature.
     */
    private final void onActionKey(int key) {
        if (consumeKey(key) > 0)
            return;

        switch (listView.handleKey(key)) {
        case 0:
            return;
        case 1:
            setMessage(menuLabels[1][listView.cursor]);
            return;
        case 2:
            unlockFunction();
            return;
        default:
            return;
        }
    }

    /**
     * Remembers the current state in returnState, which closeSubScreen restores.
     */
    private void openSubScreen() {
        returnState = state;
        state = 19;
        // The order form receives the selected row and the feature table; paint drives it each
        // frame until it reports finished.
        subScreen = new SmsOrderForm(game.game, listView.cursor,
                saveData);
    }

    /**
     * Drops the order form, restores the screen saved by openSubScreen and logs returnState to
     * standard output.
     */
    private void closeSubScreen() {
        subScreen = null;
        state = returnState;
        System.out.println(new StringBuffer().append("temState")
                .append(returnState).toString());
    }

    /**
     * Enters state 14 with subMode still 0, which is buy. savedState lets closeQuantityBox
     * return here.
     */
    private final void onShopKey(int key) {
        if (consumeKey(key) > 0)
            return;

        // Result 1 shows the selected row's description; result 2 opens the quantity box without
        // calling openQuantityBox.
        switch (listView.handleKey(key)) {
        case 0:
            return;
        case 1:
            setMessage(menuLabels[1][listView.cursor]);
            return;
        case 2:
            savedState = state;
            state = 14;
            break;
        default:
            break;
        }
    }

    /**
     * Amount stays within 0..max. Max comes from maxBuy for buying and from the held count for
     * sell and discard; an unknown subMode gives max 0. Key 2 lowers the amount and key 5 raises
     * it.
     */
    private final void onQuantityKey(int key) {
        switch (key) {
        case 2:
            if (amount - 1 < 0) {
                amount = 0;
                return;
            }
            --amount;
            return;
        case 5: {
            int max = 0;
            switch (subMode) {
            case 0:
                // The buy maximum comes from BattleCalc.maxBuy for the selected entry, so amount
                // cannot go past what that limit allows.
                max = BattleCalc.maxBuy(items[listView.cursor]);
                break;
            case 1:
            case 2:
                max = items[listView.cursor].owned;
                break;
            default:
                break;
            }

            if (amount + 1 > max) {
                amount = max;
                return;
            }
            ++amount;
            break;
        }
        default:
            break;
        }
    }

    // Moves the selected item into the current slot, giving back whatever was there.
    private final void placeItemInSlot(int action) {
        // Resets the header tab, so the picker opens on tab 0 next time.
        panel.selected = 0;
        if (attrValues == null) {
            attrValues = new int[][] { { -1, -1, -1 },
                    { -1, -1, -1 }, { -1, -1, -1 } };
            slotItems = new Config[attrValues.length];
        }
        if (action == 1)
            return;
        // Read before any stock change, because listView.cursor indexes the current items array.
        int category = items[listView.cursor].goodsType;
        switch (attrValues[slotIndex][0]) {
        case 1: {
            Equipment eq = (Equipment) slotItems[slotIndex];
            player.addToStock(eq, eq.grade, eq.typeIndex + 1, eq.stage,
                    eq.enhanceValue);
            break;
        }
        case 4:
            player.addToStock(slotItems[slotIndex], 1, 0, 0, 0);
            break;
        default:
            break;
        }
        attrValues[slotIndex][0] = category;
        attrValues[slotIndex][1] = category == 1 ? ((Equipment) items[listView.cursor]).category
                : ((Passive) items[listView.cursor]).level3;
        attrValues[slotIndex][2] = category == 1 ? ((Equipment) items[listView.cursor]).textColor
                : ((Passive) items[listView.cursor]).color;
        slotItems[slotIndex] = null;

        switch (attrValues[slotIndex][0]) {
        case 1:
            slotItems[slotIndex] = items[listView.cursor];
            player.removeFromStock(items[listView.cursor], 1,
                    listView.cursor);
            return;
        case 4:
            slotItems[slotIndex] = player.getComboGoodById(
                    items[listView.cursor].id).copyWithLevel(1);
            player.removeFromStock(items[listView.cursor], 1,
                    listView.cursor);
            break;
        default:
            break;
        }
    }

    /**
     * Key handler of the item picker (state 8). A header tab change reloads the list: tabs 0 to 4
     * list equipment of that category, and tab 5 lists materials (type 4). Confirming an entry
     * places it in the slot and returns to the slot screen.
     */
    private final void onListKey(int key) {
        if (this.panel.handleKey(key)) {
            switch (panel.selected) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                items = this.player.getItemsByType(panel.selected);
                listView.showItems(items, 1, 1);
                setMessage(null);
                return;
            case 5:
                items = this.player.getEntitiesByType(4);
                listView.showItems(items, 4, 1);
                setMessage(null);
                break;
            default:
                break;
            }
            return;
        }
        switch (listView.handleKey(key)) {
        case 0:
            return;
        case 1:
            setMessage(null);
            return;
        case 2:
            returnFromEquip(0);
            break;
        default:
            break;
        }
    }

    /**
     * Action 0 places the chosen item and action 1 places nothing. Title frame 7 is used for state
     * 13 and 6 for state 12, matching initMergeScreen and initCraftScreen. The slot view drops the
     * scroller and puts the cursor back on the slot.
     */
    private final void returnFromEquip(int action) {
        panel.type = 1;
        // Switches the header back to the title strip, with the craft or merge frame chosen by
        // returnState.
        panel.setItemImages(GameUtil
                .loadImage("/res/ac/titleText.png"), null, 10, returnState == 13 ? 7
                : 6);
        placeItemInSlot(action);
        if (returnState == 13)
            listView.showRelicList(attrValues, slotItems);
        else
            listView.showEquipList(attrValues, slotItems);
        listView.emptyList = false;
        listView.setCursor(slotIndex);
        items = null;
        setMessage("\u4e0a\u4e0b\u952e\u9009\u62e9\u653e\u7f6e\u7684\u4f4d\u7f6e \u4e2d\u952e\u9009\u62e9\u88c5\u5907\u6216\u6750\u6599");
        listView.attachScrollBar(null);
        // Restored last, after the slot grid and list are rebuilt, so the slot screen's key
        // handler sees the new slot contents.
        state = returnState;
    }

    /**
     * Result 1 (cursor moved) shows the selected quest's description. Result 7 (tab changed)
     * filters the quests again by the new tab and shows the first description. The line printed to
     * standard output records the tab.
     */
    private final void onQuestKey(int key) {
        switch (listView.handleKey(key)) {
        case 0:
            return;
        case 1:
            showQuestDetails(quests);
            return;
        case 2:
            return;
        case 7:
            System.out.println(new StringBuffer().append("left,left")
                    .append(listView.tab).toString());
            quests = game.game.missionManager
                    .filterTasks(listView.tab);
            listView.setQuests(quests);
            showQuestDetails(quests);
            return;
        default:
            return;
        }
    }

    /**
     * pendingAction is reset so that closing a later message on the slot screen does not clear the
     * slots. In state 12, slot 0 starts on equipment tab 0 and every other slot on the materials
     * tab 5. State 13 always starts on materials. returnState records which slot screen to return to.
     */
    private final void openEquipMenu(int menuState) {
        pendingAction = 0;
        Image image = GameUtil
                .loadImage("/res/ac/sysGoodsa.png");
        Image image1 = GameUtil
                .loadImage("/res/ac/sysGoods.png");
        panel.type = 2;
        panel.setItemImages(image, image1, 6, 0);
        // Captures the slot before the list is replaced, because listView.cursor will point into
        // the item list afterwards.
        slotIndex = listView.cursor;
        switch (menuState) {
        case 12:
            panel.selected = slotIndex != 0 ? 5 : 0;
            break;
        case 13:
            panel.selected = 5;
            break;
        default:
            break;
        }
        listView.startScroll();
        if (panel.selected > 4) {
            items = this.player.getEntitiesByType(4);
            listView.showItems(items, 4, 1);
        } else {
            items = this.player.getItemsByType(panel.selected);
            listView.showItems(items, 1, 1);
        }
        listView.attachScrollBar(new ScrollBar());
        returnState = menuState;
        setMessage(null);
        state = 8;
    }

    /**
     * Key handler of the craft and merge slot screens. When the success message of a craft or
     * merge closes (result 3 with pendingAction 1), the slot grid and its items are dropped, and
     * the list's equipLayout is set to null as well, so empty slots are drawn. Confirming a slot
     * opens the item picker for it.
     */
    private final void onStorageKey(int key) {
        if ((popupResult = consumeKey(key)) > 0) {
            if (popupResult == 3 && pendingAction == 1) {
                attrValues = null;
                slotItems = null;
                listView.equipLayout = attrValues;
            }
            return;
        }
        switch (listView.handleKey(key)) {
        case 0:
            return;
        case 1:
            return;
        case 2:
            openEquipMenu(state);
            break;
        default:
            break;
        }
    }

    /**
     * Raises the selected skill using stat (0, 4) and the hero's stats. Result 0 goes back to the
     * skill list and redraws it; results 1 and 2 each show a failure message and stay in state 15.
     */
    private final void learnSkill() {
        Skill skill = skills[listView.cursor];
        switch (skill.levelUp(heroStats.getStat(0, 4), heroStats)) {
        case 0:
            state = 4;
            listView.showSkills(skills, heroStats);
            setMessage("\u4e0a\u4e0b\u952e\u9009\u62e9\u6280\u80fd,\u4e2d\u952e\u8fdb\u5165\u5347\u7ea7\u754c\u9762\uff01");
            return;
        case 1:
            showPopup(new String[] { "\u6280\u80fd\u70b9\u4e0d\u591f!" }, 0, 0, 15, 1);
            return;
        case 2:
            showPopup(new String[] { "\u6280\u80fd\u8fbe\u5230\u6700\u9ad8\u7ea7!" }, 0,
                    0, 15, 1);
            break;
        default:
            break;
        }
    }

    /**
     * Key handler of the skill upgrade view (state 15); only a confirm (result 2) acts, by trying
     * the level-up.
     */
    private final void onSkillKey(int key) {
        if (consumeKey(key) > 0) {
            return;
        }

        switch (listView.handleKey(key)) {
        case 0:
            return;
        case 1:
            return;
        case 2:
            learnSkill();
            return;
        default:
            return;
        }
    }

    /**
     * Key handler of the skill list (state 4). Confirming switches to the upgrade view and changes
     * the hint; the list itself stays the same.
     */
    private final void onSkillUpKey(int key) {
        switch (listView.handleKey(key)) {
        case 0:
            return;
        case 1:
            return;
        case 2:
            state = 15;
            setMessage("\u4e2d\u952e\u8fdb\u884c\u5347\u7ea7\u6280\u80fd\uff0c\u6280\u80fd\u70b9\u4e0d\u591f\u4e0d\u80fd\u5347\u7ea7\uff01");
            break;
        default:
            break;
        }
    }

    /**
     * Key handler of party select. Row 1 maps to team index 2 when index 1 is empty, because
     * initPartySelect can leave a gap there. For example teamIds {100, -1, 102} with cursor 1
     * picks id 102. The array is kept in a local before resetState drops the field; then the
     * hero's stats are looked up and the screen in returnState is built.
     */
    private final void onPartyKey(int key) {
        switch (listView.handleKey(key)) {
        case 0:
            return;
        case 1:
            return;
        case 2: {
            selectedSlot = this.teamIds[1] == -1
                    && listView.cursor == 1 ? 2 : listView.cursor;
            int[] teamIds = this.teamIds;
            resetState();
            state = returnState;
            heroStats = null;
            selectedId = teamIds[selectedSlot];
            heroStats = findHeroById(selectedId);
            switchToState();
            break;
        }
        default:
            break;
        }
    }

    /**
     * Keys 1 and 6 wrap the cursor over the six rows, keys 2 and 5 are ignored, and key 8 opens
     * the row.
     */
    private void onTitleKey(int key) {
        switch (key) {
        case 1:
            if (cursor == 0) {
                cursor = menuItemCount - 1;
                return;
            }
            --cursor;
            return;
        case 2:
            return;
        case 5:
            return;
        case 6:
            if (cursor == menuItemCount - 1) {
                cursor = 0;
                return;
            }
            ++cursor;
            return;
        case 8:
            openSelectedMenu();
            break;
        default:
            break;
        }
    }

    /**
     * Opens the quantity box in the given mode; amount keeps its value, which closeQuantityBox
     * last set to 0.
     */
    private final void openQuantityBox(int mode) {
        savedState = state;
        state = 14;
        subMode = mode;
    }

    /**
     * Key handler of the bag (state 3). Header tabs 0 to 3 list entity types 0, 2, 3 and 4.
     * Confirming an entry shows an option popup whose choices depend on the tab. A chosen option
     * (result 2) either uses the entry, learns it, or opens the quantity box to sell or discard.
     * Closing the result message of a use (result 3 with learnPending) redraws the list at the
     * saved cursor and scroll position.
     */
    private void onItemKey(int key) {
        if ((popupResult = consumeKey(key)) > 0) {
            if (popupResult == 3 && learnPending) {
                listView.showItems(items, panel.selected, 0);
                listView.setCursor(savedCursor);
                listView.setScrollTop(savedScrollTop);
                learnPending = false;
                return;
            }
            if (popupResult == 2) {
                listView.selecting = false;
                choice: switch (panel.selected) {
                case 0:
                case 1:
                    switch (popupSelected) {
                    case 0:
                        // Saved before the use, because using an item can remove its entry and
                        // shorten the list.
                        previousItemCount = items.length;
                        savedCursor = listView.cursor;
                        savedScrollTop = listView.scrollTop;
                        if (panel.selected == 0) {
                            StackedItem used = (StackedItem) items[listView.cursor];
                            // Read before use for the before-and-after line. effectType 0 reads HP;
                            // any other value reads MP.
                            int before = used.effectType == 0 ? heroStats.getHp()
                                    : heroStats.getMp();
                            if (!player.applyEffect(heroStats,
                                    items[listView.cursor], listView.cursor,
                                    selectedId)) {
                                showPopup(new String[] { "\u53ea\u80fd\u5728\u6218\u6597\u4e2d\u4f7f\u7528!" },
                                        0, 0, 15, 1);
                                return;
                            }
                            StackedItem consumed = (StackedItem) items[listView.cursor];
                            // If the list got shorter the used stack is gone, so the cursor and
                            // scroll step back one row. For example five entries with the cursor
                            // on 4: after the last unit is used four remain and savedCursor
                            // becomes 3.
                            items = player.getEntitiesByType(0);
                            if (items != null) {
                                savedCursor = previousItemCount > items.length ? savedCursor - 1
                                        : savedCursor;
                                savedScrollTop = previousItemCount > items.length ? savedScrollTop - 1
                                        : savedScrollTop;
                            }
                            // Slots 0 and 1 report a point reset. Any other slot shows the hero's
                            // name, the value before and after, and the maximum of the stat that
                            // changed.
                            switch (consumed.slot) {
                            case 0:
                                showPopup(new String[] { "\u6280\u80fd\u70b9\u5df2\u91cd\u7f6e!" },
                                        0, 0, 15, 1);
                                learnPending = true;
                                return;
                            case 1:
                                showPopup(new String[] { "\u5c5e\u6027\u70b9\u5df2\u91cd\u7f6e!" },
                                        0, 0, 15, 1);
                                learnPending = true;
                                return;
                            default: {
                                int after = 0;
                                String maxLine = null;
                                switch (consumed.effectType) {
                                case 0:
                                    after = heroStats.getHp();
                                    maxLine = new StringBuffer()
                                            .append("\u6700\u5927\u751f\u547d\u503c:")
                                            .append(heroStats.getMaxHp()).toString();
                                    break;
                                case 1:
                                    after = heroStats.getMp();
                                    maxLine = new StringBuffer()
                                            .append("\u6700\u5927\u5185\u529b\u503c:")
                                            .append(heroStats.getMaxMp()).toString();
                                    break;
                                default:
                                    break;
                                }
                                showPopup(new String[] {
                                        FightScene.heroNames[selectedId - 100],
                                        new StringBuffer().append(before)
                                                .append("\u2192").append(after)
                                                .toString(), maxLine }, 0, 0, 2, 1);
                                learnPending = true;
                                return;
                            }
                            }
                        }
                        // Reached for tab 1. Results 0 to 2 are failures, each with its own
                        // message; any other result reloads the type 2 list at the adjusted
                        // cursor.
                        switch (player.claimOnce(heroStats,
                                items[listView.cursor], selectedId)) {
                        case 0:
                            showPopup(new String[] { "\u4e0d\u80fd\u5b66\u4e60\u8be5\u6280\u80fd!" },
                                    0, 0, 15, 1);
                            return;
                        case 1:
                            showPopup(new String[] { "\u4e0d\u80fd\u91cd\u590d\u5b66\u4e60!" },
                                    0, 0, 15, 1);
                            return;
                        case 2:
                            showPopup(new String[] { "\u6280\u80fd\u5df2\u5b66\u6ee1!" },
                                    0, 0, 15, 1);
                            return;
                        default:
                            items = player.getEntitiesByType(2);
                            if (items != null) {
                                savedCursor = previousItemCount > items.length ? savedCursor - 1
                                        : savedCursor;
                                savedScrollTop = previousItemCount > items.length ? savedScrollTop - 1
                                        : savedScrollTop;
                            }
                            listView.showItems(items, panel.selected, 0);
                            listView.setCursor(savedCursor);
                            break choice;
                        }
                    // The second and third options of tabs 0 and 1 open the quantity box for sell
                    // (1) and discard (2).
                    case 1:
                        openQuantityBox(1);
                        return;
                    case 2:
                        openQuantityBox(2);
                        return;
                    default:
                        return;
                    }
                case 2:
                case 3:
                    // Tabs 2 and 3 have no use option, so their first option sells and their
                    // second discards.
                    switch (popupSelected) {
                    case 0:
                        openQuantityBox(1);
                        return;
                    case 1:
                        openQuantityBox(2);
                        return;
                    default:
                        break;
                    }
                    break;
                default:
                    break;
                }
            }
            return;
        }
        switch (listView.handleKey(key)) {
        case 1:
            setMessage(null);
            return;
        case 2:
            switch (panel.selected) {
            case 0:
                showPopup(new String[] { "\u4f7f\u7528\u836f\u54c1",
                        "\u6dd8\u6c70\u5356\u51fa", "\u4e22\u5f03" }, 0, 0, 0, 2);
                return;
            case 1:
                showPopup(new String[] { "\u5b66\u4e60\u6280\u80fd",
                        "\u6dd8\u6c70\u5356\u51fa", "\u4e22\u5f03" }, 0, 0, 0, 2);
                return;
            case 2:
            case 3:
                showPopup(new String[] { "\u6dd8\u6c70\u5356\u51fa", "\u4e22\u5f03" },
                        0, 0, 0, 2);
                break;
            default:
                break;
            }
            return;
        default:
            // Keys the list does not handle go to the header, which switches tabs; a tab change
            // reloads items and resets the hint.
            if (panel.handleKey(key)) {
                switch (panel.selected) {
                case 0:
                    items = player.getEntitiesByType(0);
                    break;
                case 1:
                    items = player.getEntitiesByType(2);
                    break;
                case 2:
                    items = player.getEntitiesByType(3);
                    break;
                case 3:
                    items = player.getEntitiesByType(4);
                    break;
                default:
                    break;
                }
                listView.showItems(items, panel.selected, 0);
                setMessage(null);
                return;
            }
            return;
        }
    }

    // 0: not handled by a popup, 1: swallowed, 2: option chosen, 3: message closed
    private final int consumeKey(int key) {
        // A message (mode 1) takes every key, and only key 8 closes it. An option list (mode 2)
        // wraps popupSelected with keys 1 and 6, closes on key 8 with result 2, and takes every
        // other key as well.
        switch (popupMode) {
        case 1:
            if (key == 8) {
                popupMode = 0;
                if (listView != null) {
                    listView.selecting = false;
                }
                return 3;
            }
            return 1;
        case 2:
            switch (key) {
            case 1:
                if (popupSelected - 1 < 0) {
                    popupSelected = popupLines.length - 1;
                } else {
                    popupSelected--;
                }
                return 1;
            case 6:
                if (popupSelected + 1 >= popupLines.length) {
                    popupSelected = 0;
                } else {
                    popupSelected++;
                }
                return 1;
            case 8:
                popupMode = 0;
                return 2;
            default:
                return 1;
            }
        default:
            return 0;
        }
    }

    /**
     * Runs the chosen option for an item in the equipment list. Equipping (0) can fail on level:
     * when GameMain.isFirstRun is set, a four-line popup offers an override that onCommand carries
     * out on OK; otherwise a plain message is shown. A successful equip records selectedId in the
     * slot and rebuilds the detail view. Selling (1) and discarding (2) remove one unit, then
     * reload the slot's list and its stat comparison.
     */
    private final void onEquipPopupChoice() {
        switch (popupSelected) {
        case 0:
            switch (player.useItem((Equipment) items[listView.cursor],
                    listView.cursor, slotIndex, heroStats, selectedId, false)) {
            case 1:
                if (!GameMain.isFirstRun) {
                    showPopup(new String[] { "\u7b49\u7ea7\u4e0d\u591f!" }, 0, 0, 15, 1);
                    return;
                }
                showPopup(new String[] { "\u60a8\u7684\u7b49\u7ea7\u4e0d\u591f!",
                        "\u662f\u5426\u4f7f\u7528\u8d8a\u7ea7\u7279\u6743",
                        new StringBuffer().append("\u60a8\u5f53\u524d\u5171\u6709")
                                .append(GameMain.lastSaveTime).append("\u6b21")
                                .toString(), "\u662f           \u5426" }, 0, 0, 10, 1);
                return;
            case 2:
                heroStats.equipIds[slotIndex] = selectedId;
                initEquipDetail();
                break;
            default:
                break;
            }
            return;
        case 1:
            BattleCalc.sell(items[listView.cursor], 1, listView.cursor,
                    player);
            items = player.getItemsByType(slotIndex);
            listView.setStats(fillAttrValues(0), heroStats.equipIds);
            listView.showItems(items, 0, 2);
            listView.attachScrollBar(new ScrollBar());
            popupSelected = 0;
            return;
        case 2:
            player.tryRelease(items[listView.cursor], 1, listView.cursor);
            items = player.getItemsByType(slotIndex);
            listView.setStats(fillAttrValues(0), heroStats.equipIds);
            listView.showItems(items, 0, 2);
            listView.attachScrollBar(new ScrollBar());
            popupSelected = 0;
            break;
        default:
            break;
        }
    }

    /**
     * Runs the chosen option for an equipment slot. Option 0 opens the item list for the slot
     * under the cursor; option 1 stores the result of releaseByType in the slot and redraws the
     * stats.
     */
    private final void onSlotPopupChoice() {
        switch (popupSelected) {
        case 0:
            slotIndex = listView.cursor;
            openItemAction();
            return;
        case 1:
            heroStats.equipIds[slotIndex] = player.releaseByType(slotIndex,
                    heroStats, selectedId);
            refreshAttrValues();
            listView.setStats(attrValues, heroStats.equipIds);
            listView.tab = heroStats.equipEffect;
            popupSelected = 0;
            return;
        default:
            return;
        }
    }

    /**
     * Key handler of the equipment screen (state 2). The list result decides the step: 2 opens the
     * slot's item list, 4 opens the item option popup shifted 20 pixels right and 20 up, 6 opens
     * the slot popup, and 7 (cursor moved in the item list) recomputes the comparison for the new
     * item. pendingAction records which popup is open, so a later choice goes to the matching
     * handler.
     */
    private final void onEquipKey(int key) {
        if ((popupResult = consumeKey(key)) > 0) {
            if (popupResult == 2) {
                listView.selecting = false;
                switch (pendingAction) {
                case 0:
                    onEquipPopupChoice();
                    return;
                case 1:
                    onSlotPopupChoice();
                    return;
                default:
                    break;
                }
            }
            return;
        }
        switch (listView.handleKey(key)) {
        case 0:
            return;
        case 1:
            setMessage(null);
            return;
        case 2:
            slotIndex = listView.cursor;
            openItemAction();
            setMessage(null);
            return;
        case 3:
            return;
        case 4:
            showPopup(new String[] { "\u88c5\u5907", "\u6dd8\u6c70\u51fa\u552e",
                    "\u4e22\u5f03" }, 20, -20, 0, 2);
            pendingAction = 0;
            return;
        case 6:
            slotIndex = listView.cursor;
            showPopup(new String[] { "\u88c5\u5907", "\u5378\u8f7d" }, 0, 0, 0, 2);
            pendingAction = 1;
            return;
        case 7:
            listView.setStats(fillAttrValues(listView.cursor),
                    heroStats.equipIds);
            setMessage(null);
            return;
        default:
            return;
        }
    }

    /**
     * Result 2 takes a point back only while the row is above its stored base, getStat(row + 1,
     * 0); for example a base of 12 shown as 14 allows two removals. Result 3 adds a point while
     * freePoints is non-zero and allocatedPoints differs from getStat(0, 3). Result 4 writes the
     * changes and stays on this screen.
     */
    private final void onAttrKey(int key) {
        switch (listView.handleKey(key)) {
        case 0:
            return;
        case 1:
            return;
        case 2:
            if (attrValues[listView.cursor][0] > heroStats.getStat(
                    listView.cursor + 1, 0)
                    && (freePoints != 0 || allocatedPoints > 0)) {
                adjustAttr(listView.cursor, -1);
            }
            return;
        case 3:
            if (freePoints != 0
                    && allocatedPoints != heroStats.getStat(0, 3)) {
                adjustAttr(listView.cursor, 1);
            }
            return;
        case 4:
            applyAttributes(false);
            return;
        default:
            return;
        }
    }

    /**
     * Moves one point between the free pool and the selected row; offset +1 takes a point from
     * freePoints. Column 1 of each row is derived from column 0. Row 4 columns 1 and 2 depend on
     * rows 0 to 4, so they are recomputed on every change. Row 2 column 1 also depends on rows 3
     * and 4, so it is recomputed when those rows change. Callers pass listView.cursor, so both
     * ways of indexing here agree.
     */
    private final void adjustAttr(int selectedItem, int offset) {
        attrValues[listView.cursor][0] += offset;
        freePoints -= offset;
        allocatedPoints += offset;
        // The switch uses the 1-based row number, so case 1 is row 0.
        switch (selectedItem + 1) {
        case 1:
            attrValues[selectedItem][1] = PlayerStats.calcVitalMax(
                    attrValues[selectedItem][0]);
            attrValues[4][1] = PlayerStats.calcCompanionStat(
                    attrValues[4][0], attrValues[3][0],
                    attrValues[0][0]) + 10;
            attrValues[4][2] = PlayerStats.calcPrimaryStat(
                    attrValues[4][0], attrValues[2][0],
                    attrValues[3][0], attrValues[1][0]) + 10;
            break;
        case 2:
            attrValues[selectedItem][1] = PlayerStats.calcVitalMaxScaled(
                    attrValues[selectedItem][0]);
            attrValues[4][1] = PlayerStats.calcCompanionStat(
                    attrValues[4][0], attrValues[3][0],
                    attrValues[0][0]) + 10;
            attrValues[4][2] = PlayerStats.calcPrimaryStat(
                    attrValues[4][0], attrValues[2][0],
                    attrValues[3][0], attrValues[1][0]) + 10;
            break;
        case 3:
            attrValues[selectedItem][1] = PlayerStats.calcCombatStat(
                    attrValues[selectedItem][0],
                    attrValues[3][0], attrValues[4][0]);
            attrValues[4][1] = PlayerStats.calcCompanionStat(
                    attrValues[4][0], attrValues[3][0],
                    attrValues[0][0]) + 10;
            attrValues[4][2] = PlayerStats.calcPrimaryStat(
                    attrValues[4][0], attrValues[2][0],
                    attrValues[3][0], attrValues[1][0]) + 10;
            break;
        case 4:
            attrValues[2][1] = PlayerStats.calcCombatStat(
                    attrValues[2][0], attrValues[3][0],
                    attrValues[4][0]);
            attrValues[selectedItem][1] = PlayerStats.calcDefense(attrValues[selectedItem][0]);
            attrValues[4][1] = PlayerStats.calcCompanionStat(
                    attrValues[4][0], attrValues[3][0],
                    attrValues[0][0]) + 10;
            attrValues[4][2] = PlayerStats.calcPrimaryStat(
                    attrValues[4][0], attrValues[2][0],
                    attrValues[3][0], attrValues[1][0]) + 10;
            break;
        case 5:
            attrValues[2][1] = PlayerStats.calcCombatStat(
                    attrValues[2][0], attrValues[3][0],
                    attrValues[4][0]);
            attrValues[selectedItem][1] = PlayerStats.calcCompanionStat(
                    attrValues[4][0], attrValues[3][0],
                    attrValues[0][0]) + 10;
            attrValues[selectedItem][2] = PlayerStats.calcPrimaryStat(
                    attrValues[4][0], attrValues[2][0],
                    attrValues[3][0], attrValues[1][0]) + 10;
            break;
        default:
            break;
        }
        // Sends the new grid and the remaining points to the list, so the change shows on the next
        // paint.
        listView.setStatsPoint(attrValues, freePoints);
    }

    /**
     * Updates the hint text. A null text clears it, or shows the empty-bag text when nothing is
     * listed. A text equal to the current one leaves the field unchanged. The width measured is
     * that of the text paintScrollText will draw: the selected entry's text while items are
     * listed, unless useMessageText is set. The marquee restarts from the right edge.
     */
    private final void setMessage(String text) {
        if (text == null) {
            this.message = null;
            if (items == null) {
                this.message = "\u80cc\u5305\u4e2d\u6ca1\u6709\u7269\u54c1\uff01";
            }
        } else if (this.message == null) {
            this.message = text;
        } else if (!this.message.equals(text)) {
            this.message = null;
            this.message = text;
        }
        if (!useMessageText) {
            textWidth = measureText(items == null ? this.message
                    : items[listView.cursor].text);
        } else {
            textWidth = measureText(text);
        }
        scrollOffset = 0;
    }

    /**
     * Shows a fixed text when there are no quests, otherwise the description of the quest under
     * the cursor, and restarts the marquee.
     */
    private final void showQuestDetails(MapData[] list) {
        if (list == null) {
            message = "\u6ca1\u6709\u63a5\u4efb\u52a1";
        } else {
            message = null;
            message = list[listView.cursor].description;
        }
        textWidth = measureText(message);
        scrollOffset = 0;
    }

    /**
     * Lays out a popup and opens it in the given mode, printing each line to standard output. Line
     * height is the font height plus spacing, or plus 13 when spacing is 0. The widths, each
     * padded by 15, are sorted largest first, with popupMaxWidth serving as the swap temporary, so
     * widths[0] is the widest. For two lines of 60 and 90 pixels the popup is 108 wide; in a
     * 220-pixel box starting at x 10 it sits at x 10 + 56 = 66, plus dx.
     */
    private final void showPopup(String[] lines, int dx, int dy,
            int spacing, int mode) {
        for (int i = 0; i < lines.length; i++) {
            System.out.println(lines[i]);
        }
        // Each new popup starts with its first option highlighted.
        popupSelected = 0;
        this.popupLines = lines;
        if (spacing != 0) {
            popupLineHeight = GameUtil.defaultFont.getHeight() + spacing;
        } else {
            popupLineHeight = GameUtil.defaultFont.getHeight() + 13;
        }
        int[] widths = new int[lines.length];
        for (int i = 0; i < lines.length; i++) {
            widths[i] = GameUtil.defaultFont.stringWidth(lines[i]) + 15;
        }
        for (int i = 0; i < widths.length; i++) {
            for (int j = widths.length - 1; j > i; j--) {
                if (widths[j] > widths[i]) {
                    popupMaxWidth = widths[i];
                    widths[i] = widths[j];
                    widths[j] = popupMaxWidth;
                }
            }
        }
        popupMaxWidth = widths[0];
        popupWidth = popupMaxWidth + 18;
        if (spacing != 0) {
            popupHeight = lines.length * popupLineHeight + spacing;
        } else {
            popupHeight = lines.length * popupLineHeight + 13;
        }
        popupX = (240 - panelWidth >> 1) + (panelWidth - popupWidth >> 1) + dx;
        popupY = panelY + (panelHeight - popupHeight >> 1) + dy;
        popupTextY = popupY
                + (popupHeight - GameUtil.defaultFont.getHeight() * lines.length >> 1);
        popupMode = (byte) mode;
    }

    /**
     * Draws three 135 by 42 slot boxes, 52 pixels apart, starting 15 pixels below the box top; the
     * name at slotIndex is drawn in a different colour.
     */
    private final void paintSaveSlots(Graphics g) {
        int x = panel.marginX + (panelWidth - 135 >> 1);
        int y = panelY + 15;
        g.setFont(GameUtil.defaultFont);
        for (int i = 0; i < saveSlotNames.length; i++) {
            paintImageRect(g, game.game.uiButtonImages,
                    game.game.frameImage, x, y + i * 52, 135, 42, 3746344);
            if (i == slotIndex) {
                g.setColor(15851107);
            } else {
                g.setColor(16777215);
            }
            g.drawString(saveSlotNames[i],
                    (135 - GameUtil.defaultFont.stringWidth(saveSlotNames[i]) >> 1) + x,
                    (42 - GameUtil.defaultFont.getHeight() >> 1) + y + i * 52, 0);
        }
    }

    /**
     * Mode 1 draws the lines from popupTextY, stepping by the line height minus 5. Mode 2 draws a
     * highlight box at the row popupSelected and centres each option inside its row, starting 5
     * pixels below the popup top.
     */
    private final void paintPopup(Graphics g, byte mode) {
        switch (mode) {
        case 1:
            paintImageRect(g, game.game.uiButtonImages,
                    game.game.frameImage, popupX, popupY, popupWidth,
                    popupHeight, 3746344);
            for (int i = 0; i < popupLines.length; i++) {
                g.setFont(GameUtil.defaultFont);
                g.setColor(16777215);
                g.drawString(popupLines[i], popupX
                        + (popupWidth - popupMaxWidth >> 1)
                        + (popupMaxWidth - GameUtil.defaultFont.stringWidth(popupLines[i]) >> 1),
                        popupTextY + i * (popupLineHeight - 5), 0);
            }
            return;
        case 2:
            paintImageRect(g, game.game.uiButtonImages,
                    game.game.frameImage, popupX, popupY, popupWidth,
                    popupHeight, 3746344);
            paintImageRect(g, game.game.uiButtonImages,
                    game.game.frameImage, popupX
                            + (popupWidth - popupMaxWidth >> 1), popupY + 5
                            + popupSelected * popupLineHeight, popupMaxWidth,
                    popupLineHeight, 3746344);
            for (int i = 0; i < popupLines.length; i++) {
                g.setFont(GameUtil.defaultFont);
                g.setColor(16777215);
                g.drawString(popupLines[i], popupX
                        + (popupWidth - popupMaxWidth >> 1)
                        + (popupMaxWidth - GameUtil.defaultFont.stringWidth(popupLines[i]) >> 1),
                        popupY + 5
                                + (popupLineHeight - GameUtil.defaultFont.getHeight() >> 1)
                                + i * popupLineHeight, 0);
            }
            break;
        default:
            break;
        }
    }

    /**
     * Drops screen data so the next screen rebuilds it, then asks the runtime to reclaim memory.
     * state, returnState, selectedId, subMenu and saveData are kept.
     */
    private final void resetState() {
        cursor = 0;
        softButtonText = null;
        panel = null;
        listView = null;
        message = null;
        hintShown = 0;
        systemMenu = null;
        items = null;
        panelRects = null;
        popupLines = null;
        menuTextImage = null;
        selectorImage = null;
        attrValues = null;
        hintText = null;
        useMessageText = false;
        teamIds = null;
        menuLabels = null;
        pendingAction = 0;
        slotIndex = 0;
        popupMode = 0;
        heroStats = null;
        slotItems = null;
        allocatedPoints = 0;
        optionValues = null;
        slotItems = null;
        freePoints = 0;
        // Asks the runtime to collect the images and lists that were just dropped.
        Runtime.getRuntime().gc();
    }

    /**
     * screenState 2 (a script opened the menu) resumes the script scene. Otherwise the map screen returns to state 0.
     */
    private final void exitToMain() {
        resetState();
        // The menu is closed before the map screen's state is changed.
        game.closeMenu();
        if (game.screenState == 2) {
            game.scriptScene.reset();
            return;
        }
        game.setScreenState(0);
    }

    /**
     * Resets and shows the title menu without calling switchToState; paintMenuItems reloads the
     * two images when they are null, and the layout fields keep the values from an earlier
     * loadMenuImages.
     */
    private final void backToTitle() {
        resetState();
        state = 0;
    }

    /**
     * Goes back to party select. returnState is kept, so a new hero choice reopens the same screen.
     */
    private final void restartMenu() {
        resetState();
        state = 7;
        switchToState();
    }

    /**
     * Writes the allocation to the hero only when points were moved: the free pool goes to stat
     * (0, 3) and column 0 of each row to stat (row + 1, 0). The header panel is then refreshed.
     * With reopen set, the menu goes back to party select.
     */
    private final void applyAttributes(boolean reopen) {
        if (allocatedPoints > 0) {
            heroStats.setStat(0, 3, freePoints);
            for (int i = 0; i < attrValues.length; i++) {
                heroStats.setStat(i + 1, 0, attrValues[i][0]);
            }
            this.panel.setData(heroStats);
        }
        if (reopen) {
            restartMenu();
        }
    }

    /**
     * Tries a merge from the filled slots. With two filled, it finds the two non-empty indices;
     * two equipment pieces go to tryMergePieces. With three materials of the same id below 11, the
     * first stack's count is tripled for tryUpgradeStack and set to 1 if that fails. Ids 5, 5, 5
     * become a count of 3, while 5, 5, 6 stops with the failure message. When the first two ids
     * differ and the first id is 10 or more, tryCompleteSequence gets all three. Each success sets
     * pendingAction to 1.
     */
    private final void mergeItems() {
        if (slotItems != null) {
            MoveRules rules = new MoveRules();
            int filled = 0;
            int[] mergeIndices = { -1, -1 };
            for (int i = 0; i < slotItems.length; i++) {
                if (slotItems[i] != null) {
                    filled++;
                }
            }
            // Exactly one slot is empty when two are filled, so one of the three checks below sets
            // the pair.
            switch (filled) {
            case 2:
                if (slotItems[0] == null) {
                    mergeIndices[0] = 1;
                    mergeIndices[1] = 2;
                }
                if (slotItems[1] == null) {
                    mergeIndices[0] = 0;
                    mergeIndices[1] = 2;
                }
                if (slotItems[2] == null) {
                    mergeIndices[0] = 0;
                    mergeIndices[1] = 1;
                }
                if (slotItems[mergeIndices[0]].goodsType == 1
                        && slotItems[mergeIndices[1]].goodsType == 1
                        && rules.tryMergePieces((Equipment) slotItems[mergeIndices[0]],
                                (Equipment) slotItems[mergeIndices[1]], player)) {
                    showPopup(new String[] { "\u5408\u6210\u6210\u529f!" }, 0, 0, 15, 1);
                    pendingAction = 1;
                    return;
                }
                break;
            case 3:
                if (slotItems[0].goodsType == 4 && slotItems[1].goodsType == 4
                        && slotItems[2].goodsType == 4) {
                    if (slotItems[0].id == slotItems[1].id && slotItems[0].id < 11) {
                        if (slotItems[1].id == slotItems[2].id) {
                            slotItems[0].owned = slotItems[0].owned * 3;
                            if (MoveRules.tryUpgradeStack(slotItems[0], player)) {
                                showPopup(new String[] { "\u5408\u6210\u6210\u529f!" }, 0, 0, 15, 1);
                                pendingAction = 1;
                                return;
                            }
                            slotItems[0].owned = 1;
                        }
                        break;
                    }
                    if (slotItems[0].id >= 10
                            && rules.tryCompleteSequence(slotItems, player)) {
                        showPopup(new String[] { "\u5408\u6210\u6210\u529f!" }, 0, 0, 15, 1);
                        pendingAction = 1;
                        return;
                    }
                }
                break;
            default:
                break;
            }
        }
        showPopup(new String[] { "\u4e0d\u80fd\u5408\u6210" }, 0, 0, 15, 1);
    }

    /**
     * Hands all slots to tryEvolve; a success sets pendingAction so closing the message clears the
     * slots.
     */
    private final void craftItems() {
        if (slotItems != null) {
            new MoveRules();
            if (MoveRules.tryEvolve(slotItems, player)) {
                showPopup(new String[] { "\u953b\u9020\u6210\u529f!" }, 0,
                        0, 15, 1);
                pendingAction = 1;
                return;
            }
        }
        showPopup(new String[] { "\u4e0d\u80fd\u953b\u9020!" }, 0, 0,
                15, 1);
    }

    /**
     * Callers pass subMode before it is reset here. Sell (mode 1) and discard (mode 2) rebuild
     * the list, so its counts (the next box's maximum) match the bag; buy (mode 0) keeps the shop list.
     */
    private final void closeQuantityBox(int mode) {
        state = savedState;
        amount = 0;
        subMode = 0;
        listView.selecting = false;
        if (mode != 0) {
            refreshItemsForTab();
        }
    }

    /**
     * Reloads the list after a sell or discard, based on the type of the entry under the cursor.
     * Non-equipment reloads that entity type on the current tab; equipment reloads its category
     * and shows it with slotIndex and pendingAction.
     */
    private final void refreshItemsForTab() {
        switch (items[listView.cursor].goodsType) {
        case 0:
        case 2:
        case 3:
        case 4:
            items = player.getEntitiesByType(items[listView.cursor].goodsType);
            listView.showItems(items, panel.selected, 0);
            return;
        case 1:
            items = player
                    .getItemsByType(((Equipment) items[listView.cursor]).category);
            listView.showItems(items, slotIndex, pendingAction);
            return;
        default:
            return;
        }
    }

    /**
     * Carries out the quantity box action; an amount of 0 does nothing. Each result closes the box
     * before any failure message is shown, so the message appears over the screen the box returned
     * to. Buy result 0 is success, while 1 and 2 show their own failure messages.
     */
    private final void handleSubAction() {
        if (amount == 0)
            return;
        switch (subMode) {
        case 0:
            switch (BattleCalc.buy(items[listView.cursor],
                    amount, player)) {
            case 0:
                closeQuantityBox(subMode);
                return;
            case 1:
                closeQuantityBox(subMode);
                showPopup(new String[] { "\u80cc\u5305\u5df2\u6ee1!" }, 0, 0,
                        15, 1);
                return;
            case 2:
                closeQuantityBox(subMode);
                showPopup(new String[] { "\u4f59\u989d\u4e0d\u8db3!" }, 0, 0,
                        15, 1);
                break;
            default:
                break;
            }
            return;
        case 1:
            if (BattleCalc.sell(items[listView.cursor],
                    amount, listView.cursor, player)) {
                closeQuantityBox(subMode);
                return;
            }
            closeQuantityBox(subMode);
            showPopup(new String[] { "\u8be5\u7269\u54c1\u4e0d\u80fd\u5356\u51fa!" },
                    0, 0, 15, 1);
            return;
        case 2:
            if (player.tryRelease(items[listView.cursor], amount, listView.cursor)) {
                closeQuantityBox(subMode);
                return;
            }
            closeQuantityBox(subMode);
            showPopup(new String[] { "\u8be5\u7269\u54c1\u4e0d\u80fd\u4e22\u5f03!" },
                    0, 0, 15, 1);
            return;
        default:
            break;
        }
    }

    /**
     * Resets, drops the feature table and rebuilds the system menu.
     */
    private final void returnToSystemMenu() {
        resetState();
        state = 6;
        if (saveData != null) {
            saveData.clear();
            saveData = null;
        }
        switchToState();
    }

    /**
     * Handles the OK and back soft commands. In state 19 both go to the order form. On OK, the
     * level override offered by onEquipPopupChoice is carried out first: it equips with the
     * override flag, counts one use off GameMain.lastSaveTime, and clears GameMain.isFirstRun when
     * that reaches 0. Any open popup then blocks the other OK actions. On back, an option popup
     * closes, a message blocks, and otherwise each state goes to its parent screen.
     */
    public final void onCommand(Command command) {
        if (state == 19) {
            if (subScreen != null) {
                subScreen.onCommand(command);
            }
            return;
        }
        if (command == this.game.game.uiController.okCommand) {
            if (state == 2 && popupSelected == 0 && GameMain.isFirstRun) {
                popupMode = 0;
                player.useItem((Equipment) items[listView.cursor],
                        listView.cursor, slotIndex, heroStats, selectedId, true);
                heroStats.equipIds[slotIndex] = selectedId;
                initEquipDetail();
                GameMain.lastSaveTime--;
                if (GameMain.lastSaveTime == 0) {
                    GameMain.isFirstRun = false;
                }
            }
            if (popupMode != 0) {
                return;
            }
            switch (state) {
            case 1:
                applyAttributes(true);
                return;
            case 4:
                if (skills != null) {
                    state = 15;
                    // Sends key 8 to the list, so the selected skill enters the upgrade view just
                    // as a confirm key would.
                    listView.handleKey(8);
                    setMessage("\u4e2d\u952e\u6216\u786e\u8ba4\u8fdb\u884c\u5347\u7ea7\u6280\u80fd\uff0c\u6280\u80fd\u70b9\u4e0d\u591f\u4e0d\u80fd\u5347\u7ea7\uff01");
                }
                return;
            case 5:
                backToTitle();
                return;
            case 6:
                return;
            case 12:
                craftItems();
                return;
            case 13:
                mergeItems();
                return;
            case 14:
                handleSubAction();
                return;
            case 15:
                learnSkill();
                return;
            case 16:
                unlockFunction();
                return;
            case 17:
                if (this.game.game.partyLevels[slotIndex] > 0) {
                    if (this.game.game.saveToSlot(slotIndex)) {
                        showPopup(new String[] { "\u4fdd\u5b58\u6210\u529f!" }, 0, 0, 15, 1);
                        this.game.game.saveGameData();
                        refreshSaveNames();
                        return;
                    }
                    showPopup(new String[] { "\u4fdd\u5b58\u5931\u8d25!" }, 0, 0, 15, 1);
                    return;
                }
                break;
            default:
                break;
            }
            return;
        }
        if (command == this.game.game.uiController.backCommand) {
            System.out.println(new StringBuffer().append("tishiState")
                    .append(popupMode).toString());
            if (popupMode == 2) {
                popupMode = 0;
                if (listView != null) {
                    listView.selecting = false;
                }
                return;
            }
            if (popupMode != 0) {
                return;
            }
            System.out.println(new StringBuffer().append("state")
                    .append(state).toString());
            switch (state) {
            case 0:
            case 9:
            case 10:
            case 11:
            case 16:
                exitToMain();
                return;
            case 1:
            case 3:
            case 4:
                restartMenu();
                return;
            case 2:
                // List mode 2 means the slot's item list is open, so back leaves for party select;
                // otherwise back returns from the item list to the slot overview.
                if (listView.mode == 2) {
                    restartMenu();
                    return;
                }
                initEquipDetail();
                return;
            case 5:
            case 6:
            case 7:
                backToTitle();
                return;
            case 8:
                returnFromEquip(1);
                return;
            case 12:
            case 13:
                returnSlotItems();
                return;
            case 14:
                closeQuantityBox(subMode);
                break;
            case 15:
                // Back from the upgrade view returns to the skill list and puts the list into mode
                // 8.
                state = 4;
                listView.mode = 8;
                return;
            case 17:
                returnToSystemMenu();
                return;
            case 18:
                subMenu.dispose();
                subMenu = null;
                returnToSystemMenu();
                return;
            default:
                break;
            }
        }
    }

    /**
     * Row 1 is refused when any party member has reached PlayerStats.levelCap; the loop stops at
     * the first non-null member whose level is at or above the cap. A row whose rate is not 100
     * and is at most GameMain.equipLevels for that row shows an already-open message. Otherwise
     * the order form opens.
     */
    private void unlockFunction() {
        if (listView.cursor == 1) {
            int i;
            for (i = 0; i < game.game.party.members.length
                    && (game.game.party.members[i] == null
                            || game.game.party.members[i].stats.getLevel() < PlayerStats.levelCap); i++) {
            }
            if (i < game.game.party.members.length) {
                showPopup(new String[] { "\u961f\u5217\u4e2d\u6709", "\u6210\u5458\u5df2\u8fbe",
                        "\u5230\u7b49\u7ea7\u6700\u5927" }, 0, 0, 15, 1);
                return;
            }
        }
        if (saveData.rates[listView.cursor] != 100
                && saveData.rates[listView.cursor] <= GameMain.equipLevels[listView.cursor]) {
            showPopup(new String[] { "\u5df2\u7ecf\u5f00\u901a\u7684\u529f\u80fd" }, 0, 0, 15, 1);
            return;
        }
        openSubScreen();
    }

    // Gives the items placed in the slots back to the bag before leaving.
    private final void returnSlotItems() {
        // Does nothing while a popup is open; otherwise every placed item goes back to the bag
        // before the menu closes.
        if (popupMode == 0) {
            if (slotItems != null) {
                for (int i = 0; i < slotItems.length; i++) {
                    if (slotItems[i] != null) {
                        switch (slotItems[i].goodsType) {
                        case 1: {
                            Equipment eq = (Equipment) slotItems[i];
                            player.addToStock(eq, eq.grade, eq.typeIndex + 1,
                                    eq.stage, eq.enhanceValue);
                            break;
                        }
                        case 4:
                            player.addToStock(slotItems[i], 1, 0, 0, 0);
                            break;
                        default:
                            break;
                        }
                    }
                }
            }
            exitToMain();
        }
    }

    /**
     * Rows 0 to 3 first go through party select, with returnState as the target. Rows 4 and 5 open
     * directly. The images are cleared so the next screen loads its own.
     */
    private void openSelectedMenu() {
        menuTextImage = null;
        selectorImage = null;
        switch (cursor) {
        case 0:
            returnState = 1;
            state = 7;
            break;
        case 1:
            returnState = 2;
            state = 7;
            break;
        case 2:
            returnState = 3;
            state = 7;
            break;
        case 3:
            returnState = 4;
            state = 7;
            break;
        case 4:
            state = 5;
            break;
        case 5:
            state = 6;
            break;
        default:
            break;
        }
        switchToState();
    }

    /**
     * Places the list box and the hint bar. titleTextY first holds the text's inset within the bar
     * and then has the bar's y added. With a 16-pixel font the bar is 22 high and the inset is (22
     * - 16) >> 1 = 3. A box from y 10 with height 230 ends at 240; halfway to 287 is 240 + 23,
     * minus half the bar gives titleBarY 252, and the text is drawn at 255.
     */
    private final void layoutPanel() {
        if (!compactPanel)
            panelY = panel.marginY + panel.height + 10;
        else {
            panelY = 10;
        }
        titleBarHeight = GameUtil.defaultFont.getHeight() + 6;
        int halfBar = titleBarHeight >> 1;
        titleTextY = titleBarHeight - GameUtil.defaultFont
                .getHeight() >> 1;
        // the bar sits centred between the panel bottom and the soft buttons
        titleBarY = panelY + panelHeight
                + (leftSoftY - (panelY + panelHeight) >> 1) - halfBar;
        titleTextY += titleBarY;
    }

    /**
     * Opens the bag on tab 0 (entity type 0), with four header tab images, and a scroll bar.
     */
    private void initItemScreen() {
        items = player.getEntitiesByType(0);
        Image image = GameUtil.loadImage("/res/ac/gt.png");
        Image image1 = GameUtil.loadImage("/res/ac/gtAc.png");
        panel = new HudPanel(2);
        panelWidth = 220;
        panel.width = panelWidth;
        panel.setItemImages(image, image1, 4, 0);
        panelHeight = 185;
        layoutPanel();
        setupList(items, null, 0, 0, 1, true);
    }

    /**
     * Lists items from getItemsFor(2, 49). The descriptions are built only while menuLabels is
     * null, so they survive until a reset. Because entries are passed, setupList shows the items
     * rather than labels. useMessageText keeps the description in the hint bar.
     */
    private final void initRecruitScreen() {
        items = this.player.getItemsFor(2, 49);
        if (menuLabels == null) {
            menuLabels = new String[2][items.length];
            for (int i = 0; i < menuLabels[1].length; i++) {
                menuLabels[1][i] = Equipment
                        .getLabel((Equipment) items[i]);
            }
        }
        setTitle(1);
        useMessageText = true;
        setupList(items, menuLabels, 1, 1, 1, true);
    }

    /**
     * Lists buildings and always rebuilds the descriptions from each entry's text.
     */
    private final void initSellScreen() {
        items = this.player.getBuildings();
        menuLabels = null;
        menuLabels = new String[2][items.length];
        for (int i = 0; i < menuLabels[1].length; i++) {
            menuLabels[1][i] = items[i].text;
        }
        setTitle(3);
        setupList(items, menuLabels, 0, 1, 1, true);
    }

    /**
     * Lists upgrades from getUpgrades(49), with descriptions built from the equipment labels the
     * first time, as on the recruit screen.
     */
    private final void initEquipScreen() {
        items = this.player.getUpgrades(49);
        if (menuLabels == null) {
            menuLabels = new String[2][items.length];
            for (int i = 0; i < menuLabels[1].length; i++) {
                menuLabels[1][i] = Equipment
                        .getLabel((Equipment) items[i]);
            }
        }
        setTitle(9);
        useMessageText = true;
        setupList(items, menuLabels, 1, 1, 1, true);
    }

    /**
     * Reloads the feature table on every entry and lists its names as labels, with the
     * descriptions shown in the hint bar.
     */
    private final void initFeatureScreen() {
        if (saveData == null)
            saveData = new MoneyTable();
        saveData.load(0);
        menuLabels = new String[2][saveData.count];
        for (int i = 0; i < saveData.count; i++) {
            menuLabels[0][i] = saveData.names[i];
            menuLabels[1][i] = saveData.descriptions[i];
        }
        setTitle(2);
        setupList(null, menuLabels, 0, 1, 3, true);
    }

    /**
     * Refreshes the slot names and shows the save hint; the three slots are drawn by
     * paintSaveSlots rather than by a list.
     */
    private final void initSaveSlotScreen() {
        refreshSaveNames();
        setTitle(0);
        setMessage("\u4e0a\uff0c\u4e0b\u952e\u9009\u62e9\u9700\u8981\u7684\u5b58\u6863\u70b9 \u4e2d\u952e\u786e\u8ba4");
    }

    /**
     * Builds or rebuilds the slot overview of the equipment screen. The head image is chosen by
     * hero id: 101 uses image 3, 102 uses image 2, and any other id uses image 1. The header and
     * list are created once and laid out again on later calls, so closing an item list can return
     * here without a reset. The cursor goes back to slotIndex.
     */
    private final void initEquipDetail() {
        items = null;
        equipMode = false;
        if (hintText == null) {
            hintText = "\u4e0a\u4e0b\u952e\u9009\u62e9\u9700\u8981\u88c5\u5907\u7684\u4f4d\u7f6e \u4e2d\u952e\u8fdb\u5165\u9009\u62e9 ";
        }
        if (panel == null) {
            panel = new HudPanel(3);

            int res = 1;

            if (selectedId == 101) {
                res = 3;
            }
            if (selectedId == 102) {
                res = 2;
            }

            panel.setBackground(GameUtil
                    .loadImage(new StringBuffer().append("/res/ac/head")
                            .append(res).append(".png").toString()));

            panelWidth = 220;
            panel.width = panelWidth;
        }
        panel.setData(heroStats);
        panel.visible = true;

        panelHeight = 155;
        compactPanel = false;
        layoutPanel();
        refreshAttrValues();

        if (listView == null) {
            setupList(null, null, 0, 0, 2, false);
        } else {
            listView.layout(0, panel.marginX, panelY, panelWidth,
                    panelHeight);
        }

        listView.setStats(attrValues, heroStats.equipIds);
        listView.tab = heroStats.equipEffect;
        setMessage(hintText);

        listView.setCursor(slotIndex);
    }

    /**
     * On the first call it creates the six-row grid with column 2 at 0. Later calls refresh only
     * columns 0 and 1 of rows 0 to 3 and column 0 of rows 4 and 5, so the comparison column keeps
     * its values.
     */
    private final void refreshAttrValues() {
        if (attrValues == null) {
            attrValues = new int[][] {
                    { heroStats.getStat(1, 3), heroStats.getStat(1, 4), 0 },
                    { heroStats.getStat(2, 3), heroStats.getStat(2, 4), 0 },
                    { heroStats.getStat(3, 2), heroStats.getStat(3, 3), 0 },
                    { heroStats.getStat(4, 2), heroStats.getStat(4, 3), 0 },
                    { heroStats.getCompanionSecondary(), 0, 0 },
                    { heroStats.getCompanionPrimary(), 0, 0 } };
            return;
        }
        attrValues[0][0] = heroStats.getStat(1, 3);
        attrValues[0][1] = heroStats.getStat(1, 4);
        attrValues[1][0] = heroStats.getStat(2, 3);
        attrValues[1][1] = heroStats.getStat(2, 4);
        attrValues[2][0] = heroStats.getStat(3, 2);
        attrValues[2][1] = heroStats.getStat(3, 3);
        attrValues[3][0] = heroStats.getStat(4, 2);
        attrValues[3][1] = heroStats.getStat(4, 3);
        attrValues[4][0] = heroStats.getCompanionSecondary();
        attrValues[5][0] = heroStats.getCompanionPrimary();
    }

    /**
     * Switches the equipment screen to the item list for slotIndex. The header is hidden and the
     * box grows to 230 pixels from y 10. The list shows that category's items, with the comparison
     * computed against the first one.
     */
    private final void openItemAction() {
        equipMode = true;
        panel.visible = false;
        compactPanel = true;
        panelHeight = 230;
        layoutPanel();
        items = null;
        items = player.getItemsByType(slotIndex);
        listView.layout(1, panel.marginX, panelY, panelWidth,
                panelHeight);
        listView.setStats(fillAttrValues(0), heroStats.equipIds);
        listView.showItems(items, 0, 2);
        setMessage(null);

        if (hintShown == 0) {
            hintShown = 1;
            listView.attachScrollBar(new ScrollBar());
        }
    }

    // Current stats plus the difference the given item would make against the equipped one.
    private final int[][] fillAttrValues(int index) {
        // Requires the six-row, three-column grid built by refreshAttrValues. Column 2 is the
        // candidate's contribution minus that of the item equipped in the same category, or the
        // candidate's contribution alone when nothing is equipped. For example, a candidate adding
        // 30 HP against an equipped item adding 20 gives +10. With no items listed, column 2 is
        // all zeros.
        attrValues[0][0] = heroStats.getMaxHp();
        attrValues[0][1] = heroStats.getStat(1, 4);
        attrValues[1][0] = heroStats.getMaxMp();
        attrValues[1][1] = heroStats.getStat(2, 4);
        attrValues[2][0] = heroStats.getAttack();
        attrValues[2][1] = heroStats.getStat(3, 3);
        attrValues[3][0] = heroStats.getDefense();
        attrValues[3][1] = heroStats.getStat(4, 3);
        attrValues[4][0] = heroStats.getCompanionSecondary();
        attrValues[5][0] = heroStats.getCompanionPrimary();
        if (items != null) {
            Equipment eq = (Equipment) items[index];
            Equipment cur;

            if ((cur = player.getItemAt(eq.category,
                    heroStats.equipIds[eq.category])) != null) {
                attrValues[0][2] = PlayerStats.calcVitalMax(eq.strength) + eq.hpBase
                        - (PlayerStats.calcVitalMax(cur.strength) + cur.hpBase);
                attrValues[1][2] = PlayerStats.calcVitalMaxScaled(eq.agility)
                        + eq.mpBase
                        - (PlayerStats.calcVitalMaxScaled(cur.agility) + cur.mpBase);
                attrValues[2][2] = PlayerStats.calcCombatStat(
                                eq.intellect, eq.vigor,
                                eq.luck)
                        + eq.attackBase
                        - (PlayerStats.calcCombatStat(cur.intellect,
                                cur.vigor, cur.luck)
                                + cur.attackBase);
                attrValues[3][2] = PlayerStats.calcDefense(eq.vigor)
                        + eq.defenseBase
                        - (PlayerStats.calcDefense(cur.vigor) + cur.defenseBase);
                attrValues[4][2] = PlayerStats.calcCompanionStat(eq.luck, eq.vigor,
                        eq.strength)
                        - PlayerStats.calcCompanionStat(
                                cur.luck, cur.vigor,
                                cur.strength);
                attrValues[5][2] = PlayerStats.calcPrimaryStat(eq.luck,
                        eq.intellect, eq.vigor, eq.agility)
                        - PlayerStats.calcPrimaryStat(
                                cur.luck, cur.intellect,
                                cur.vigor, cur.agility);
            } else {
                attrValues[0][2] = PlayerStats.calcVitalMax(eq.strength)
                        + eq.hpBase;
                attrValues[1][2] = PlayerStats.calcVitalMaxScaled(eq.agility)
                        + eq.mpBase;
                attrValues[2][2] = PlayerStats.calcCombatStat(eq.intellect,
                        eq.vigor, eq.luck)
                        + eq.attackBase;
                attrValues[3][2] = PlayerStats.calcDefense(eq.vigor)
                        + eq.defenseBase;
                attrValues[4][2] = PlayerStats.calcCompanionStat(eq.luck,
                        eq.vigor, eq.strength);
                attrValues[5][2] = PlayerStats.calcPrimaryStat(eq.luck, eq.intellect,
                        eq.vigor, eq.agility);
            }
        } else {
            attrValues[0][2] = 0;
            attrValues[1][2] = 0;
            attrValues[2][2] = 0;
            attrValues[3][2] = 0;
            attrValues[4][2] = 0;
            attrValues[5][2] = 0;
        }
        return attrValues;
    }

    /**
     * Builds the allocation screen for the chosen hero. Rows 0 to 3 hold the stored points and one
     * derived value; row 4 holds three values. The free pool comes from stat (0, 3).
     */
    private final void initAttrAllocate() {
        panel = new HudPanel(3);

        int res = 1;
        if (selectedId == 101) {
            res = 3;
        }
        if (selectedId == 102) {
            res = 2;
        }

        panel.setBackground(GameUtil
                .loadImage(new StringBuffer().append("/res/ac/head")
                        .append(res).append(".png").toString()));
        panel.setData(this.heroStats);
        panelWidth = 220;
        panel.width = panelWidth;
        panelHeight = 155;
        layoutPanel();
        setupList(null, null, 0, 0, 5, false);
        freePoints = this.heroStats.getStat(0, 3);
        PlayerStats stats = this.heroStats;
        attrValues = new int[][] { { stats.getStat(1, 0), stats.getStat(1, 3) },
                { stats.getStat(2, 0), stats.getStat(2, 3) },
                { stats.getStat(3, 0), stats.getStat(3, 2) },
                { stats.getStat(4, 0), stats.getStat(4, 2) },
                { stats.getStat(5, 0), stats.getStat(5, 4), stats.getStat(5, 2) } };
        listView.setStatsPoint(attrValues, freePoints);

        hintText = "\u5de6\u53f3\u952e\u52a0\u70b9 \u4e0a\u4e0b\u952e\u9009\u62e9\u9700\u8981\u52a0\u7684\u5c5e\u6027 \u4e2d\u952e\u786e\u8ba4\u52a0\u70b9";
        setMessage(hintText);
    }

    /**
     * Lists the skills the hero has claimed in list mode 8.
     */
    private final void initSkillLearn() {
        setTitle(5);
        skills = player.listClaimed(heroStats);
        setupList(null, null, 0, 0, 8, false);
        listView.showSkills(skills, heroStats);
        setMessage("\u4e0a\u4e0b\u952e\u9009\u62e9\u6280\u80fd,\u4e2d\u952e\u8fdb\u5165\u5347\u7ea7\u754c\u9762");
    }

    /**
     * Fills the three party-select rows from joined members. Party index 1 goes to row 0 and index
     * 0 to row 1; every later index writes row 2, so the last joined one wins. When row 0 is still
     * empty, the first filled later row moves up, which can leave row 1 empty; onPartyKey accounts
     * for that gap.
     */
    private final void initPartySelect() {
        setTitle(4);
        setupList(null, null, 0, 0, 7, false);
        teamIds = new int[] { -1, -1, -1 };
        for (int i = 0; i < game.game.party.members.length; i++) {
            if (game.game.party.members[i] != null
                    && game.game.party.joined[i] > 0) {
                if (i == 1) {
                    teamIds[0] = game.game.party.members[i].id;
                } else if (i == 0) {
                    teamIds[1] = game.game.party.members[i].id;
                } else {
                    teamIds[2] = game.game.party.members[i].id;
                }
            }
        }
        if (teamIds[0] == -1) {
            if (teamIds[1] != -1) {
                teamIds[0] = teamIds[1];
                teamIds[1] = -1;
            } else if (teamIds[2] != -1) {
                teamIds[0] = teamIds[2];
                teamIds[2] = -1;
            }
        }
        listView.setSlots(teamIds);
        hintText = "\u4e0a\u4e0b\u952e\u9009\u62e9\u4eba\u7269 \u4e2d\u952e\u786e\u8ba4";
        setMessage(hintText);
    }

    /**
     * Opens the craft slot screen with title frame 6 and list mode 11, and shows the placement
     * hint.
     */
    private void initCraftScreen() {
        setTitle(6);
        setupList(null, null, 0, 0, 11, false);
        message = "\u4e0a\u4e0b\u952e\u9009\u62e9\u653e\u7f6e\u7684\u4f4d\u7f6e \u4e2d\u952e\u9009\u62e9\u88c5\u5907\u6216\u6750\u6599";
        setMessage(message);
    }

    /**
     * Opens the merge slot screen with title frame 7 and list mode 10, and shows the same
     * placement hint.
     */
    private void initMergeScreen() {
        setTitle(7);
        setupList(null, null, 0, 0, 10, false);
        message = "\u4e0a\u4e0b\u952e\u9009\u62e9\u653e\u7f6e\u7684\u4f4d\u7f6e \u4e2d\u952e\u9009\u62e9\u88c5\u5907\u6216\u6750\u6599";
        setMessage(message);
    }

    /**
     * Opens the quest list on tab 0 and shows the first quest's description.
     */
    private void initQuestScreen() {
        quests = game.game.missionManager.filterTasks(0);
        setTitle(8);
        setupList(null, null, 0, 0, 12, true);
        showQuestDetails(quests);
        listView.setQuests(quests);
    }

    /**
     * Replaces the header with a new title panel showing the given frame of the title strip, and
     * lays out a 220 by 185 box below it.
     */
    private final void setTitle(int frame) {
        Image title = GameUtil
                .loadImage("/res/ac/titleText.png");
        panelWidth = 220;
        panel = new HudPanel(1);
        panel.width = panelWidth;
        panel.setItemImages(title, null, 10, frame);
        panelHeight = 185;
        layoutPanel();
    }

    /**
     * Creates a new list over the current box. Entries take precedence over labels. The hint
     * starts with the first description when labels are given, or with the empty-list text
     * otherwise. The scroll bar is attached only on request.
     */
    private final void setupList(Config[] entries, String[][] names, int category, int source, int mode,
            boolean hasScroller) {
        listView = new MenuPanel(panel.marginX, panelY, panelWidth,
                panelHeight, mode);
        if (entries != null)
            listView.showItems(entries, category, source);
        else if (names != null && names[0] != null)
            listView.setLabels(names[0]);
        if (names == null) {
            setMessage(null);
        } else {
            setMessage(names[1][0]);
        }
        if (hasScroller)
            listView.attachScrollBar(new ScrollBar());
    }
}
