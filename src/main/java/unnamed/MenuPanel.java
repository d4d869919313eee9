/*
 * Draws and drives a list-style menu panel on MIDP Graphics. The mode field chooses the layout set
 * up by init or by the show and set methods, and also the routine paint dispatches to. Callers
 * load content with one of the show or set methods: items, labels, quests, slots or stat rows.
 * Those methods work out how many rows fit, cap that to the list length and refresh an optional
 * attached ScrollBar. handleKey then moves cursor and scrollTop with wrap-around, toggles
 * selecting or switches mode, and returns a small action code. cursor, scrollTop, visibleItems and
 * itemCount are shared across the list modes, so paint relies on them having been set by the
 * matching show or set call.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuPanel {
   private int x;
   private int y;
   private int width;
   private int height;
   /**
    * Selects the init layout, the paint branch and handleKey's behaviour. layout, startScroll,
    * showEquipList, showRelicList, showSkills and handleKey all reassign it.
    */
   public int mode;
   /**
    * Index of the highlighted entry in the whole list, not in the visible window. setCursor only
    * clamps negatives to 0.
    */
   public int cursor;
   /**
    * Index of the first entry drawn. Window row r shows entry r + scrollTop, so scrollTop +
    * visibleItems must stay within the list being painted.
    */
   public int scrollTop;
   /**
    * Number of entries the cursor can move over. handleKey wraps between 0 and itemCount - 1.
    */
   private int itemCount;
   private ScrollBar scrollBar;
   private PlayerStats detailPlayer;
   private int textX;
   private int textY;
   /**
    * Vertical gap added between rows, on top of the row's icon or font height.
    */
   private int lineHeight;
   /**
    * Rows actually drawn: the rows that fit, capped to the list length by the show and set
    * methods.
    */
   private int visibleItems;
   /**
    * Rows that fit in the panel height, before that cap is applied.
    */
   private int itemsPerPage;
   /**
    * Y of the cursor marker for window row 0, centred vertically against the first row.
    */
   private int cursorTop;
   private Sprite2 iconTile;
   private Sprite2 uiItemIcon;
   private Sprite2 taoImg;
   private Config[] items;
   private Image tabImage;
   private Image topTabImage;
   private Image midTabImage;
   private Image downTabImage;
   /**
    * Toggled by the fire key in some modes. While it is true, up and down return 3 without moving
    * the cursor.
    */
   public boolean selecting;
   public boolean emptyList;
   /**
    * -1 marks an empty slot. paintSlots maps 101 to frame 2 and 102 to frame 1.
    */
   private int[] slotTypes;
   private MapData[] quests;
   /**
    * Per-stat rows. Column 0 is the value, column 1 the change paintRow shows in mode 2, and
    * column 2 the change it shows otherwise. paintStats reads columns 1 and 2 directly.
    */
   private int[][] partsStats;
   private String detailText;
   /**
    * Holds the points passed to setStatsPoint. In mode 5 it is drawn beside the header and decides
    * whether left and right keys return 2 or 3.
    */
   private int detailIndex;
   private String title;
   /**
    * Pixel offset passed to drawPagedText. buildSkillText resets it and paintDetail advances it.
    */
   private int detailScroll;
   /**
    * In modes 10 and 11 each row is {sheet type, icon index, text colour}, with type -1 for an
    * empty row. In mode 2, paintPanel reads each row as an {x, y} offset of a slot from textX,
    * textY.
    */
   public int[][] equipLayout;
   private Sprite2 statsImage;
   private Image digitImage;
   private Image gainDigits;
   private Image lossDigits;
   private String[] displayStr;
   /**
    * In mode 12, 0 or 1 picks the highlighted tab. In mode 2, -1 hides the animated badge and set
    * frame.
    */
   public int tab;

   /**
    * Stores the bounds, then runs init so the resources for the starting mode load at
    * construction.
    */
   public MenuPanel(int x, int y, int width, int height, int mode) {
      this.x = x;
      this.y = y;
      this.width = width;
      this.height = height;
      this.mode = mode;
      this.init();
   }

   /**
    * Sets the text origin, row spacing and sprites for the starting mode. Modes without a case
    * load nothing here and depend on later calls such as layout.
    */
   private final void init() {
      switch(this.mode) {
      case 1:
         this.textY = this.y + 12;
         this.lineHeight = 9;
         // Cursor marker sprite shown at frame 1 and placed 8 px in from the left. Its width
         // pushes the text start further right.
         this.uiItemIcon = new Sprite2(GameUtil.loadImage("/res/ac/scrollPoint.png"), 0, 2, 0);
         this.uiItemIcon.frame = 1;
         this.textX = this.x + this.uiItemIcon.getWidth() + 12;
         this.uiItemIcon.setPosition(this.x + 8, this.y + 12);
         break;
      case 2:
         this.layout(0, this.x, this.y, this.width, this.height);
         break;
      case 3:
         this.uiItemIcon = new Sprite2(GameUtil.loadImage("/res/ac/scrollPoint.png"), 0, 2, 0);
         this.uiItemIcon.frame = 1;
         this.textX = this.x + this.uiItemIcon.getWidth() + 12;
         this.uiItemIcon.setPosition(this.x + 8, this.y + 12);
         this.textY = this.y + 12;
         this.lineHeight = 8;
         // Rows that fit are (height - 8) / (font height + 8). For example, height 100 with a 16
         // px font gives 92 / 24 = 3.
         this.visibleItems = (this.height - this.lineHeight) / (GameUtil.defaultFont.getHeight() + this.lineHeight);
         this.itemsPerPage = this.visibleItems;
         // Shift binds looser than minus, so this halves (font height - marker height) to centre
         // the marker on a text row. Font 16 and marker 10 give textY + 3.
         this.cursorTop = this.textY + (GameUtil.defaultFont.getHeight() - this.uiItemIcon.getHeight() >> 1);
         // This later assignment is the textX mode 3 keeps: 16 px past the marker's width.
         this.textX = this.x + this.uiItemIcon.getWidth() + 16;
         break;
      default:
         break;
      case 5:
         this.iconTile = new Sprite2(GameUtil.loadImage("/res/ac/pTil.png"), 0, 5, 0);
         this.tabImage = GameUtil.loadImage("/res/ac/ptd.png");
         this.textX = this.x + 8;
         // Rows start below the header image plus 24 px.
         this.textY = this.y + (this.tabImage.getHeight() + 24);
         this.uiItemIcon = new Sprite2(GameUtil.loadImage("/res/ac/pIntro.png"), 0, 6, 0);
         this.itemCount = 5;
         break;
      case 7:
         this.iconTile = new Sprite2(GameUtil.loadImage("/res/ac/pSel.png"), 0, 3, 0);
         this.uiItemIcon = new Sprite2(GameUtil.loadImage("/res/ac/playerName.png"), 3, 0, 0);
         this.textY = this.y + 20;
         this.textX = this.x + 10;
         break;
      case 8:
         this.topTabImage = GameUtil.loadImage("/res/ac/esoIcon.png");
         this.textX = this.x + 15;
         this.textY = this.y + GameUtil.defaultFont.getHeight() + 20;
         this.lineHeight = 12;
         // Rows are sized from the icon image, not the font. Height 120 with a 20 px icon fits 108
         // / 32 = 3 rows.
         this.visibleItems = (this.height - this.lineHeight) / (this.topTabImage.getHeight() + this.lineHeight);
         this.itemsPerPage = this.visibleItems;
         break;
      case 10:
         // Starts with three empty rows and no entries. Each row's first value of -1 means nothing
         // is drawn in it.
         this.showRelicList(new int[][]{{-1, -1}, {-1, -1}, {-1, -1}}, null);
         break;
      case 11:
         this.showEquipList(new int[][]{{-1, -1}, {-1, -1}, {-1, -1}}, null);
         break;
      case 12:
         this.taoImg = new Sprite2(GameUtil.loadImage("/res/ac/missType.png"), 0, 2, 0);
         this.textX = this.x + 15;
         // Quest names start 40 px plus one tab-sprite height below the panel top, leaving room
         // for the tab sprites that paint draws in mode 12.
         this.textY = this.y + 40 + this.taoImg.getHeight();
         this.visibleItems = 1;
      }

   }

   /**
    * Repositions the panel and switches between the equipment view (type 0, mode 2) and the item
    * list with stats below it (any other type, mode 4). The shared sprites load only while
    * iconTile is still null.
    */
   public final void layout(int layoutType, int x, int y, int width, int height) {
      if(this.iconTile == null) {
         this.iconTile = new Sprite2(GameUtil.loadImage("/res/ac/equipment.png"), 5, 0, 0);
         this.uiItemIcon = new Sprite2(GameUtil.loadImage("/res/ac/pIntro.png"), 0, 6, 0);
      }

      // A new layout always starts as non-empty. checkEmpty or setQuests set the flag again when
      // content is loaded.
      this.emptyList = false;
      this.height = height;
      this.width = width;
      this.x = x;
      this.y = y;
      if(layoutType == 0) {
         if(this.tabImage == null) {
            this.tabImage = GameUtil.loadImage("/res/ac/eqBar.png");
            this.topTabImage = GameUtil.loadImage("/res/ac/shs.png");
         }

         // Shift binds looser than minus, so this is x + ((width / 2 - bar width) >> 1), centring
         // the bar in the left half. Width 200 and a 60 px bar give x + 20.
         this.textX = x + (this.width / 2 - this.tabImage.getWidth() >> 1);
         this.textY = y + (this.height - this.tabImage.getHeight() >> 1);
         // From here width holds half the given width plus 18. paintPanel uses it as the x of its
         // stat column.
         this.width = width / 2 + 18;
         this.lineHeight = 6;
         this.mode = 2;
      } else {
         // The list keeps two thirds of the height, and paintEquipList draws the stat rows below y
         // + height. Height 150 leaves a 100 px list.
         this.height = this.height * 2 / 3;
         this.textX = this.x + 10;
         this.textY = this.y + 10;
         this.lineHeight = 8;
         this.itemsPerPage = 3;
         this.mode = 4;
      }

   }

   /**
    * Switches to mode 13, which paint handles like mode 1, and puts cursor and marker back at the
    * first row. uiItemIcon must already exist.
    */
   public final void startScroll() {
      this.textY = this.y + 12;
      this.lineHeight = 9;
      this.setCursor(0);
      this.textX = this.x + this.uiItemIcon.getWidth() + 12;
      this.uiItemIcon.setPosition(this.x + 8, this.y + 12);
      this.mode = 13;
   }

   /**
    * Images load only while uiItemIcon is still null, so the first such call for a panel decides
    * them. Row contents come from layout, titles come from entries by row index, and itemCount is
    * fixed at 3.
    */
   public final void showEquipList(int[][] layout, Config[] entries) {
      if(this.uiItemIcon == null) {
         this.uiItemIcon = new Sprite2(GameUtil.loadImage("/res/ac/scrollPoint.png"), 0, 2, 0);
         this.uiItemIcon.frame = 1;
         this.tabImage = GameUtil.loadImage("/res/ac/systhCL.png");
         this.topTabImage = GameUtil.loadImage("/res/ac/equipment.png");
         this.downTabImage = GameUtil.loadImage("/res/ac/otherIcon.png");
         this.taoImg = new Sprite2(GameUtil.loadImage("/res/ac/wrouCle.png"), 0, 3, 0);
         this.iconTile = new Sprite2(this.topTabImage, 5, 0, 0);
      }

      this.items = entries;
      this.setCursor(0);
      this.equipLayout = layout;
      this.textX = this.x + 10;
      this.textY = this.y + 12;
      this.itemCount = 3;
      this.mode = 11;
   }

   /**
    * Works like showEquipList but without the row label sprite. Text starts below the header
    * image, so tabImage must have been loaded by this or an earlier call.
    */
   public final void showRelicList(int[][] layout, Config[] entries) {
      if(this.uiItemIcon == null) {
         this.uiItemIcon = new Sprite2(GameUtil.loadImage("/res/ac/scrollPoint.png"), 0, 2, 0);
         this.uiItemIcon.frame = 1;
         this.tabImage = GameUtil.loadImage("/res/ac/systhCL.png");
         this.topTabImage = GameUtil.loadImage("/res/ac/equipment.png");
         this.downTabImage = GameUtil.loadImage("/res/ac/otherIcon.png");
         this.iconTile = new Sprite2(this.topTabImage, 5, 0, 0);
      }

      this.items = entries;
      this.setCursor(0);
      this.equipLayout = layout;
      this.textY = this.y + 20 + this.tabImage.getHeight();
      this.textX = this.x + 15;
      this.itemCount = 3;
      this.mode = 10;
   }

   /**
    * Counts only occupied slots. {101, -1, 102} gives itemCount 2. paintSlots packs occupied slots
    * with no gaps, so cursor indexes the packed rows.
    */
   public final void setSlots(int[] slots) {
      this.slotTypes = slots;
      this.itemCount = 0;

      for(int slot = 0; slot < this.slotTypes.length; ++slot) {
         if(this.slotTypes[slot] != -1) {
            ++this.itemCount;
         }
      }

   }

   /**
    * Turns off the GameUtil input and scene flags while the list is swapped. showItems and
    * showSkills turn them back on once layout is done.
    */
   private final void setEntries(Config[] entries) {
      GameUtil.inputEnabled = false;
      GameUtil.sceneActive = false;
      this.items = null;
      this.items = entries;
      this.setCursor(0);
      this.scrollTop = 0;
   }

   /**
    * A count of zero or less marks the list empty and resets itemCount, cursor and scrollTop. It
    * returns true so the caller skips loading.
    */
   private final boolean checkEmpty(int count) {
      if(count <= 0) {
         this.emptyList = true;
         this.itemCount = 0;
         this.setCursor(0);
         this.scrollTop = 0;
         return true;
      } else {
         this.emptyList = false;
         return false;
      }
   }

   /**
    * source decides how iconTile is prepared. 0 reuses one sprite and swaps its sheet by category.
    * 1 builds or reuses a sprite per category. 2 keeps the current iconTile, which must already
    * exist. A null or empty array stops after checkEmpty, leaving the input flags untouched.
    */
   public final void showItems(Config[] entries, int category, int source) {
      if(!this.checkEmpty(entries == null?0:entries.length)) {
         this.setEntries(entries);
         this.itemCount = entries.length;
         switch(source) {
         case 0:
            if(this.iconTile == null) {
               this.iconTile = new Sprite2();
            }

            switch(category) {
            case 0:
               if(this.tabImage == null) {
                  this.tabImage = GameUtil.loadImage("/res/ac/medicneIcon.png");
               }

               // setIcon swaps the sheet on the shared sprite. Each sheet is loaded once and
               // cached in its own image field.
               this.iconTile.setIcon(this.tabImage, 3, 0);
               break;
            case 1:
               if(this.topTabImage == null) {
                  this.topTabImage = GameUtil.loadImage("/res/ac/esoIcon.png");
               }

               this.iconTile.setIcon(this.topTabImage, 0, 0);
               break;
            case 2:
               if(this.midTabImage == null) {
                  this.midTabImage = GameUtil.loadImage("/res/ac/mgoodsIcon.png");
               }

               this.iconTile.setIcon(this.midTabImage, 0, 0);
               break;
            case 3:
               if(this.downTabImage == null) {
                  this.downTabImage = GameUtil.loadImage("/res/ac/otherIcon.png");
               }

               this.iconTile.setIcon(this.downTabImage, 4, 0);
               break;
            default:
               break;
            }

            // Rows that fit are measured with the current icon height plus lineHeight as the row
            // pitch.
            this.visibleItems = (this.height - this.lineHeight) / (this.iconTile.getHeight() + this.lineHeight);
            this.itemsPerPage = this.visibleItems;
            break;
         case 1:
            switch(category) {
            case 0:
               // Category 0 builds a fresh sprite on every call instead of swapping the sheet.
               this.iconTile = new Sprite2(GameUtil.loadImage("/res/ac/medicneIcon.png"), 3, 0, 0);
               break;
            case 1:
               if(this.iconTile == null) {
                  this.iconTile = new Sprite2(this.topTabImage = GameUtil.loadImage("/res/ac/equipment.png"), 5, 0, 0);
               }

               this.iconTile.setIcon(this.topTabImage, 5, 0);
               break;
            case 4:
               if(this.iconTile == null) {
                  this.iconTile = new Sprite2(this.downTabImage = GameUtil.loadImage("/res/ac/otherIcon.png"), 4, 0, 0);
               }

               this.iconTile.setIcon(this.downTabImage, 4, 0);
               break;
            default:
               break;
            }

            this.visibleItems = (this.height - this.lineHeight) / (this.iconTile.getHeight() + this.lineHeight);
            this.itemsPerPage = this.visibleItems;
            break;
         case 2:
            this.visibleItems = (this.height - this.lineHeight) / (this.iconTile.getHeight() + this.lineHeight);
            this.itemsPerPage = this.visibleItems;
         }

         // Centres the marker against the icon. An icon of 20 px and a marker of 10 px give textY
         // + 5.
         this.cursorTop = this.textY + (this.iconTile.getHeight() - this.uiItemIcon.getHeight() >> 1);
         // Caps the drawn rows to the list. Two entries with room for four rows draws two.
         this.visibleItems = entries.length < this.itemsPerPage?entries.length:this.itemsPerPage;
         this.updateScrollBar();
         Runtime.getRuntime().gc();
         // Re-enables the flags cleared in setEntries now that sizes and the scroll bar are
         // consistent.
         GameUtil.inputEnabled = true;
         GameUtil.sceneActive = true;
      }
   }

   /**
    * Rows are sized from the font rather than an icon. labels must be non-null, because its length
    * is read first.
    */
   public final void setLabels(String[] labels) {
      this.itemCount = labels.length;
      this.setCursor(0);
      this.scrollTop = 0;
      this.displayStr = labels;
      this.visibleItems = (this.height - this.lineHeight) / (GameUtil.defaultFont.getHeight() + this.lineHeight);
      this.itemsPerPage = this.visibleItems;
      this.visibleItems = labels.length < this.itemsPerPage?labels.length:this.itemsPerPage;
      this.updateScrollBar();
   }

   /**
    * A null list only marks the panel empty and keeps the old quests and itemCount.
    */
   public final void setQuests(MapData[] questList) {
      if(questList == null) {
         this.emptyList = true;
         this.setCursor(0);
         this.scrollTop = 0;
      } else {
         this.emptyList = false;
         this.quests = questList;
         this.itemCount = questList.length;
         int listHeight = this.height - 30;
         // The scroll bar must already be attached. It is re-bounded to height - 30, starting 3 px
         // above the text, to match the font + 6 row pitch paint uses in mode 12.
         this.scrollBar.setBounds(this.x + this.width - 10, this.textY - 3, listHeight);
         // Height 130 with a 16 px font fits 100 / 22 = 4 rows.
         this.visibleItems = listHeight / (GameUtil.defaultFont.getHeight() + 6);
         this.itemsPerPage = this.visibleItems;
         this.visibleItems = questList.length < this.itemsPerPage?questList.length:this.itemsPerPage;
         this.updateScrollBar();
      }
   }

   /**
    * In mode 4 only the data is replaced, leaving the item list's count, window and cursor as they
    * were. Other modes show a fixed five stat rows from the top.
    */
   public final void setStats(int[][] stats, int[] slots) {
      this.slotTypes = slots;
      this.partsStats = stats;
      if(this.mode != 4) {
         this.itemCount = 5;
         this.visibleItems = 5;
         this.setCursor(0);
         this.updateScrollBar();
      }

   }

   /**
    * Unlike setStats, this leaves cursor and the scroll bar untouched and records the points for
    * paintStats and handleKey.
    */
   public final void setStatsPoint(int[][] stats, int points) {
      this.detailIndex = points;
      this.partsStats = stats;
      this.itemCount = 5;
      this.visibleItems = 5;
   }

   /**
    * Builds the text for the skill under the cursor, so items[cursor] must be a Skill. The
    * player's cooldowns entry at the skill id is the level passed to rangeLabel, calcDamage and
    * mpCost; showSkills prints the same value after "lv.".
    */
   private final void buildSkillText() {
      this.detailScroll = 0;
      StringBuffer text = new StringBuffer();
      Skill skill = (Skill)this.items[this.cursor];
      text.append("技能范围：" + skill.rangeLabel(this.detailPlayer.cooldowns[skill.id]) + "\n");
      // effectType 0, 2 and 3 use the additive wording, and the lines for 2 and 3 also name
      // skill.turns. Any other type is worded as damage.
      if(skill.effectType == 0) {
         text.append("技能效果:加" + skill.calcDamage(this.detailPlayer.cooldowns[skill.id], this.detailPlayer) + "血");
      } else if(skill.effectType == 2) {
         text.append("技能效果:加" + skill.calcDamage(this.detailPlayer.cooldowns[skill.id], this.detailPlayer) + "防。持续" + skill.turns + "回合");
      } else if(skill.effectType == 3) {
         text.append("技能效果:加" + skill.calcDamage(this.detailPlayer.cooldowns[skill.id], this.detailPlayer) + "攻。持续" + skill.turns + "回合");
      } else {
         text.append("技能伤害:" + skill.calcDamage(this.detailPlayer.cooldowns[skill.id], this.detailPlayer) + ",");
      }

      text.append("消耗灵力:" + skill.mpCost(this.detailPlayer.cooldowns[skill.id]) + "\n");
      // The next-level block and the upgrade cost are added only while the current level is below
      // 9.
      if(this.detailPlayer.cooldowns[skill.id] < 9) {
         text.append("下一级\n");
         text.append("技能范围：" + skill.rangeLabel(this.detailPlayer.cooldowns[skill.id] + 1) + "\n");
         if(skill.effectType == 0) {
            text.append("技能效果:加" + skill.calcDamage(this.detailPlayer.cooldowns[skill.id] + 1, this.detailPlayer) + "血");
         } else if(skill.effectType == 2) {
            text.append("技能效果:加" + skill.calcDamage(this.detailPlayer.cooldowns[skill.id] + 1, this.detailPlayer) + "防。持续" + skill.turns + "回合");
         } else if(skill.effectType == 3) {
            text.append("技能效果:加" + skill.calcDamage(this.detailPlayer.cooldowns[skill.id] + 1, this.detailPlayer) + "攻。持续" + skill.turns + "回合");
         } else {
            text.append("技能伤害:" + skill.calcDamage(this.detailPlayer.cooldowns[skill.id] + 1, this.detailPlayer) + ",");
         }

         text.append("消耗灵力:" + skill.mpCost(this.detailPlayer.cooldowns[skill.id] + 1) + "\n");
         text.append("需要消耗" + Skill.upgradeCost(this.detailPlayer.cooldowns[skill.id]) + "点升级");
      }

      this.detailText = null;
      this.detailText = text.toString();
      // The buffer is emptied and a collection requested once its text has been copied into
      // detailText.
      text.delete(0, this.detailText.length());
      Runtime.getRuntime().gc();
   }

   /**
    * Fills the skill list and switches to mode 8. The title with the points from getStat(0, 4) is
    * set on both paths.
    */
   public final void showSkills(Skill[] skills, PlayerStats player) {
      if(!this.checkEmpty(skills == null?0:skills.length)) {
         this.setEntries(skills);
         this.displayStr = new String[skills.length];
         this.title = "技能点：" + player.getStat(0, 4);

         for(int index = 0; index < this.displayStr.length; ++index) {
            // Each label is the skill title followed by "lv." and its level.
            this.displayStr[index] = skills[index].title + "lv." + player.cooldowns[skills[index].id];
         }

         this.detailPlayer = player;
         // Rows are sized from topTabImage, so that image must have been loaded, as init does for
         // mode 8.
         this.visibleItems = (this.height - this.lineHeight) / (this.topTabImage.getHeight() + this.lineHeight);
         this.itemsPerPage = this.visibleItems;
         this.visibleItems = this.items.length < this.itemsPerPage?this.items.length:this.itemsPerPage;
         this.itemCount = this.items.length;
         this.updateScrollBar();
         Runtime.getRuntime().gc();
         this.mode = 8;
         GameUtil.inputEnabled = true;
         GameUtil.sceneActive = true;
      } else {
         this.title = "技能点：" + player.getStat(0, 4);
      }

   }

   /**
    * Clamps only the lower bound. Callers must keep the value below itemCount.
    */
   public final void setCursor(int cursor) {
      if(cursor < 0) {
         this.cursor = 0;
      } else {
         this.cursor = cursor;
      }

   }

   /**
    * Clamps only the lower bound, so a value past the end of the list is stored as given.
    */
   public final void setScrollTop(int scrollTop) {
      if(scrollTop < 0) {
         this.scrollTop = 0;
      } else {
         this.scrollTop = scrollTop;
      }

   }

   /**
    * Anchor 0 is treated by MIDP as TOP | LEFT, and 16777215 is white.
    */
   private static void drawTextWhite(Graphics g, String text, int drawX, int drawY) {
      g.setColor(16777215);
      g.drawString(text, drawX, drawY, 0);
   }

   /**
    * Sets the shared font and draws the branch for mode. Modes 1 and 13 share paintItems, and
    * modes 10, 11 and 12 are drawn inline. The scroll bar is drawn last, except when mode 12 is
    * empty and returns early.
    */
   public final void paint(Graphics g) {
      g.setFont(GameUtil.defaultFont);
      int rowHeight;
      int row;
      switch(this.mode) {
      case 1:
      case 13:
         this.paintItems(g);
         break;
      case 2:
         this.paintPanel(g);
         break;
      case 3:
         this.paintSkillLine(g);
         break;
      case 4:
         this.paintEquipList(g);
         break;
      case 5:
         this.paintStats(g);
         break;
      case 7:
         this.paintSlots(g);
         break;
      case 8:
         this.paintLabelList(g);
         break;
      case 9:
         this.paintDetail(g);
         break;
      case 10:
         // Each of the three rows is the icon height + 6 tall with a 10 px gap, so row r starts at
         // textY + r * (rowHeight + 10).
         rowHeight = this.iconTile.getHeight() + 6;
         g.drawImage(this.tabImage, this.textX, this.y + 15, 0);

         for(row = 0; row < 3; ++row) {
            drawFrame(g, this.x + 3, this.textY + row * (rowHeight + 10), this.width - 6, rowHeight, 5705995, 13739935, false);
            // A row of type -1 keeps just its empty frame. Type 1 draws from the equipment sheet,
            // type 4 from the other sheet, and any other type keeps whichever sheet was set last.
            if(this.equipLayout != null && this.equipLayout[row][0] != -1) {
               switch(this.equipLayout[row][0]) {
               case 1:
                  this.iconTile.setIcon(this.topTabImage, 5, 0);
                  break;
               case 4:
                  this.iconTile.setIcon(this.downTabImage, 4, 0);
               }

               this.iconTile.setPosition(this.x + 10 + this.uiItemIcon.getWidth() + 5, this.textY + 3 + row * (rowHeight + 10));
               // Column 1 is the icon index and column 2 the text colour. items needs an entry for
               // each filled row.
               this.iconTile.index = this.equipLayout[row][1];
               this.iconTile.paint(g);
               g.setColor(this.equipLayout[row][2]);
               // Anchor 36 is BOTTOM | LEFT, so the title's bottom lines up with the icon's
               // bottom.
               g.drawString(this.items[row].title, this.x + 20 + this.uiItemIcon.getWidth() + this.iconTile.getWidth(), this.textY + this.iconTile.getHeight() + 3 + row * (rowHeight + 10), 36);
            }
         }

         // Centres the marker vertically inside the cursor's row, using the same row pitch as the
         // frames.
         this.uiItemIcon.setPosition(this.x + 10, this.textY + (rowHeight - this.uiItemIcon.getHeight() >> 1) + this.cursor * (rowHeight + 10));
         this.uiItemIcon.paint(g);
         break;
      case 11:
         rowHeight = this.iconTile.getHeight() + 6;

         for(row = 0; row < 3; ++row) {
            // Each row is preceded by its label sprite, with the frame equal to the row number.
            this.taoImg.setPosition(this.textX, this.textY + row * (this.taoImg.getHeight() + rowHeight + 10));
            this.taoImg.frame = row;
            this.taoImg.paint(g);
            // Row r's frame sits below r + 1 labels and r earlier rows. With 12 px labels and
            // rowHeight 26, row 1 gets 2 * 12 + 5 + 36 = 65.
            int rowOffset = (row + 1) * this.taoImg.getHeight() + 5 + (rowHeight + 10) * row;
            drawFrame(g, this.x + 3, this.textY + rowOffset, this.width - 6, rowHeight, 5705995, 13739935, false);
            if(this.equipLayout != null && this.equipLayout[row][0] != -1) {
               switch(this.equipLayout[row][0]) {
               case 1:
                  this.iconTile.setIcon(this.topTabImage, 5, 0);
                  break;
               case 4:
                  this.iconTile.setIcon(this.downTabImage, 4, 0);
               }

               this.iconTile.setPosition(this.x + 10 + this.uiItemIcon.getWidth() + 5, this.textY + 3 + rowOffset);
               this.iconTile.index = this.equipLayout[row][1];
               this.iconTile.paint(g);
               g.setColor(this.equipLayout[row][2]);
               g.drawString(this.items[row].title, this.x + 20 + this.uiItemIcon.getWidth() + this.iconTile.getWidth(), this.textY + this.iconTile.getHeight() + 3 + rowOffset, 36);
            }
         }

         // Same offset formula as the rows, with cursor in place of row, plus centring inside the
         // frame.
         this.uiItemIcon.setPosition(this.x + 10, this.textY + (rowHeight - this.uiItemIcon.getHeight() >> 1) + (this.cursor + 1) * this.taoImg.getHeight() + 5 + (rowHeight + 10) * this.cursor);
         this.uiItemIcon.paint(g);
         break;
      case 12:
         // The highlight box with side borders is drawn behind whichever tab is selected, then
         // both tab sprites are drawn over it.
         drawFrame(g, this.tab == 0?this.textX + 25:this.textX + 60 + this.taoImg.getWidth(), this.y + 10, this.taoImg.getWidth() + 10, this.taoImg.getHeight() + 10, 5705995, 13739935, true);
         this.taoImg.setPosition(this.textX + 30, this.y + 15);
         this.taoImg.frame = 0;
         this.taoImg.paint(g);
         this.taoImg.setPosition(this.textX + 65 + this.taoImg.getWidth(), this.y + 15);
         this.taoImg.frame = 1;
         this.taoImg.paint(g);
         drawSeparator(g, this.x + 3, this.textY - 14, this.width - 6);
         rowHeight = GameUtil.defaultFont.getHeight() + 6;
         // Shows the empty message and returns, which also skips the scroll bar.
         if(this.emptyList) {
            drawTextWhite(g, "没有接任务！", this.x + 20, this.textY + 5);
            return;
         }

         // The highlight is placed by the cursor's position within the window, so it needs
         // scrollTop <= cursor.
         drawFrame(g, this.x + 3, this.textY - 3 + (this.cursor - this.scrollTop) * rowHeight, this.width - 6, rowHeight, 5705995, 13739935, false);

         // Draws visibleItems quest names starting from scrollTop, at a pitch of the font height +
         // 6.
         for(row = 0; row < this.visibleItems; ++row) {
            g.setColor(16777215);
            g.drawString(this.quests[row + this.scrollTop].name, this.textX, this.textY + row * rowHeight, 0);
         }
      }

      this.paintScrollBar(g);
   }

   /**
    * Draws the red title, then an icon and label per visible row. The highlight moves one row
    * pitch (icon height + lineHeight) per step but is only icon height + 6 tall.
    */
   private final void paintLabelList(Graphics g) {
      g.setColor(16711680);
      g.drawString(this.title, this.textX, this.y + 9, 0);
      if(this.emptyList) {
         drawTextWhite(g, "还没学技能！", this.x + 20, this.textY);
      } else {
         drawFrame(g, this.x + 3, this.textY - 3 + (this.cursor - this.scrollTop) * (this.topTabImage.getHeight() + this.lineHeight), this.width - 6, this.topTabImage.getHeight() + 6, 16711680, 13739935, false);

         for(int row = 0; row < this.visibleItems; ++row) {
            g.drawImage(this.topTabImage, this.textX, this.textY + row * (this.topTabImage.getHeight() + this.lineHeight), 0);
            g.setColor(16771408);
            g.drawString(this.displayStr[row + this.scrollTop], this.textX + this.topTabImage.getWidth() + 10, this.textY + this.topTabImage.getHeight() + row * (this.topTabImage.getHeight() + this.lineHeight), 36);
         }
      }

   }

   /**
    * Shows the selected skill's label under the title, then scrolls detailText in a 110 px box
    * starting one font line lower.
    */
   private final void paintDetail(Graphics g) {
      g.setColor(16711680);
      g.drawString(this.title, this.textX, this.y + 9, 0);
      g.setColor(16777215);
      g.drawString(this.displayStr[this.cursor], this.textX, this.textY, 0);
      int textHeight = GameUtil.drawPagedText(g, this.detailText, this.textX, this.textY + GameUtil.defaultFont.getHeight(), this.width - 20, 110, 16777215, this.detailScroll);
      // Auto-scrolls long text and wraps back to the start once it has scrolled past the end
      if(textHeight > 0) {
         // Advances 2 px per paint call, so the scroll speed follows the paint rate. The reset
         // value is the negative of the same 110 passed as the box height.
         this.detailScroll += 2;
         if(this.detailScroll >= textHeight) {
            this.detailScroll = -110;
         }
      }

   }

   /**
    * Draws the points from detailIndex beside the header, then five rows at a pitch of icon height
    * + 12, each with its column 0 value. The cursor frame moves by that same pitch.
    */
   private final void paintStats(Graphics g) {
      g.drawImage(this.tabImage, this.textX, this.y + 12, 0);
      drawFrame(g, this.x + 3, this.textY - 5 + this.cursor * (this.iconTile.getHeight() + 12), this.width - 6, this.iconTile.getHeight() + 10, 5705995, 13739935, false);
      if(this.digitImage == null) {
         this.digitImage = GameUtil.loadImage("/res/ac/num.png");
      }

      GraphicsUtil.drawNumber(g, this.digitImage, this.detailIndex, this.textX + this.tabImage.getWidth(), this.y + 14, 11);

      for(int row = 0; row < 5; ++row) {
         this.iconTile.setPosition(this.textX, this.textY + row * (this.iconTile.getHeight() + 12));
         this.iconTile.frame = row;
         this.iconTile.paint(g);
         GraphicsUtil.drawNumber(g, this.digitImage, this.partsStats[row][0], this.textX + this.iconTile.getWidth(), this.textY + 2 + row * (this.iconTile.getHeight() + 12), 11);
         // Rows 0 to 3 show one more value right of the panel's centre. Row 4 shows columns 1 and
         // 2 with marker frames 4 and 5, one on each side of the centre.
         if(row != 4) {
            this.uiItemIcon.frame = row;
            this.uiItemIcon.setPosition(this.x + this.width / 2 + 10, this.textY - 1 + row * (this.iconTile.getHeight() + 12));
            this.uiItemIcon.paint(g);
            GraphicsUtil.drawNumber(g, this.digitImage, this.partsStats[row][1], this.x + this.width / 2 + 10 + this.uiItemIcon.getWidth(), this.textY + 2 + row * (this.iconTile.getHeight() + 12), 11);
         } else {
            this.uiItemIcon.frame = row;
            this.uiItemIcon.setPosition(this.x + this.width / 2 + 5 - this.uiItemIcon.getWidth(), this.textY - 1 + row * (this.iconTile.getHeight() + 12));
            this.uiItemIcon.paint(g);
            GraphicsUtil.drawNumber(g, this.digitImage, this.partsStats[row][1], this.x + this.width / 2 + 5, this.textY + 2 + row * (this.iconTile.getHeight() + 12), 11);
            this.uiItemIcon.setPosition(this.x + this.width / 2 + 15 + this.uiItemIcon.getWidth(), this.textY - 1 + row * (this.iconTile.getHeight() + 12));
            this.uiItemIcon.frame = row + 1;
            this.uiItemIcon.paint(g);
            GraphicsUtil.drawNumber(g, this.digitImage, this.partsStats[row][2], this.x + this.width / 2 + 15 + this.uiItemIcon.getWidth() * 2, this.textY + 2 + row * (this.iconTile.getHeight() + 12), 11);
         }
      }

   }

   /**
    * Draws up to three occupied slots packed into consecutive rows, so slotTypes needs at least
    * three entries. 101 selects frame 2, 102 frame 1, and any other type frame 0, for both the
    * slot sprite and its marker. {-1, 101, 5} draws frame 2, then frame 0.
    */
   private final void paintSlots(Graphics g) {
      drawFrame(g, this.x + 3, this.textY - 5 + this.cursor * (this.iconTile.getHeight() + 15), this.width - 6, this.iconTile.getHeight() + 10, 5705995, 13739935, false);
      int shown = 0;

      for(int slot = 0; slot < 3; ++slot) {
         if(this.slotTypes[slot] != -1) {
            int frame = 0;
            if(this.slotTypes[slot] == 101) {
               frame = 2;
            }

            if(this.slotTypes[slot] == 102) {
               frame = 1;
            }

            this.iconTile.setPosition(this.textX, this.textY + shown * (this.iconTile.getHeight() + 15));
            this.iconTile.frame = frame;
            this.iconTile.paint(g);
            this.uiItemIcon.setPosition(this.textX + this.iconTile.getWidth() + 15, this.textY + (this.iconTile.getHeight() - this.uiItemIcon.getHeight()) / 2 + shown * (this.iconTile.getHeight() + 15));
            this.uiItemIcon.index = frame;
            this.uiItemIcon.paint(g);
            ++shown;
         }
      }

   }

   /**
    * The cast needs items to have been created as an Equipment array; otherwise it throws
    * ClassCastException. The icon index comes from the first entry's category, so every row uses
    * that icon.
    */
   private final void paintEquipList(Graphics g) {
      Equipment[] equipment;
      if(!this.emptyList) {
         equipment = (Equipment[])this.items;
         this.iconTile.index = equipment[0].category;
         drawFrame(g, this.x + 3, this.textY - 2 + (this.cursor - this.scrollTop) * (this.iconTile.getHeight() + this.lineHeight), this.width - 6, this.iconTile.getHeight() + 4, 5705995, 13739935, false);

         for(int row = 0; row < this.visibleItems; ++row) {
            this.iconTile.setPosition(this.textX, this.textY + row * (this.iconTile.getHeight() + this.lineHeight));
            this.iconTile.paint(g);
            // The cursor row uses the fixed highlight colour, and every other row uses its own
            // textColor.
            if(this.cursor == row + this.scrollTop) {
               g.setColor(15851107);
            } else {
               g.setColor(equipment[row + this.scrollTop].textColor);
            }

            g.drawString(equipment[row + this.scrollTop].title, this.textX + this.iconTile.getWidth() + 9, this.textY + this.iconTile.getHeight() + row * (this.iconTile.getHeight() + this.lineHeight), 36);
         }
      } else {
         drawTextWhite(g, "没有物品！", this.x + 10, this.y + 20);
      }

      // Six stat rows sit below the list in two columns of three. Stats 3 to 5 move right by the
      // icon width + 80 and reuse the y of stats 0 to 2.
      for(int stat = 0; stat < 6; ++stat) {
         this.paintRow(g, this.textX + (stat > 2?this.uiItemIcon.getWidth() + 80:0), this.y + this.height + 5 + (stat > 2?stat - 3:stat) * (this.uiItemIcon.getHeight() + 8), stat);
      }

   }

   /**
    * Draws the equipment view. Each occupied slot's icon is drawn at its offset with icon index
    * equal to the slot number, then an outline at the cursor slot and six stat rows.
    */
   private final void paintPanel(Graphics g) {
      if(this.equipLayout == null) {
         // Five {x, y} offsets from textX, textY. slotTypes must have at least five entries, and
         // cursor must stay below 5.
         this.equipLayout = new int[][]{{23, -1}, {23, 25}, {-2, 47}, {49, 44}, {8, 90}};
      }

      g.drawImage(this.tabImage, this.textX, this.textY, 0);
      if(this.taoImg == null) {
         // The set and badge sprites are built once and positioned relative to the bar. The badge
         // starts a looping animation stepping every 100.
         this.taoImg = new Sprite2(GameUtil.loadImage("/res/ac/taozhuang.png"), 0, 6, 0);
         this.taoImg.setPosition(this.textX + this.tabImage.getWidth() - 8, this.textY - 3);
         this.statsImage = new Sprite2(GameUtil.loadImage("/res/ac/tjuan.png"), 4, 0, -1);
         this.statsImage.stepInterval = 100;
         this.statsImage.setPosition(this.textX + this.tabImage.getWidth() - 20, this.textY - 15);
         this.statsImage.startAnim();
      }

      // A tab of -1 hides the badge and the set frame. Otherwise tab picks the set frame.
      if(this.tab != -1) {
         this.statsImage.paint(g);
         this.taoImg.frame = this.tab;
         this.taoImg.paint(g);
      }

      for(int slot = 0; slot < this.equipLayout.length; ++slot) {
         if(this.slotTypes[slot] != -1) {
            this.iconTile.setPosition(this.textX + this.equipLayout[slot][0], this.textY + this.equipLayout[slot][1]);
            this.iconTile.index = slot;
            this.iconTile.paint(g);
         }
      }

      // The outline image is drawn 1 px left and 2 px up from the cursor slot, so it frames the
      // icon.
      g.drawImage(this.topTabImage, this.textX + this.equipLayout[this.cursor][0] - 1, this.textY + this.equipLayout[this.cursor][1] - 2, 0);

      for(int stat = 0; stat < 6; ++stat) {
         // this.width is used as an x coordinate here: layout type 0 set it to half the panel
         // width plus 18.
         this.paintRow(g, this.width, this.textY + stat * (this.uiItemIcon.getHeight() + 8), stat);
      }

   }

   /**
    * Moves only the marker's y, keeping the x set when it was positioned, then draws the visible
    * labels at a pitch of font height + lineHeight.
    */
   private final void paintSkillLine(Graphics g) {
      int rowY = this.cursorTop + (this.cursor - this.scrollTop) * (GameUtil.defaultFont.getHeight() + this.lineHeight);
      this.uiItemIcon.setPosition(this.uiItemIcon.baseX, rowY);
      this.uiItemIcon.paint(g);
      g.setFont(GameUtil.defaultFont);
      g.setColor(15851107);

      for(int row = 0; row < this.visibleItems; ++row) {
         rowY = this.textY + row * (GameUtil.defaultFont.getHeight() + this.lineHeight);
         g.drawString(this.displayStr[row + this.scrollTop], this.textX, rowY, 0);
      }

   }

   /**
    * The icon index comes from goodsType. 0 uses the stack's effectType, 1 the equipment category,
    * 4 the passive's level3, and 2 and 3 use icon 0.
    */
   private final void paintItems(Graphics g) {
      if(this.emptyList) {
         drawTextWhite(g, "没有物品", this.x + 20, this.y + 20);
      } else {
         int cursorY = this.cursorTop + (this.cursor - this.scrollTop) * (this.iconTile.getHeight() + this.lineHeight);
         this.uiItemIcon.setPosition(this.uiItemIcon.baseX, cursorY);
         this.uiItemIcon.paint(g);
         // color starts white and changes only for types 1 and 4, so a later row of another type
         // keeps the colour of the last such row.
         int color = 16777215;

         for(int row = 0; row < this.visibleItems; ++row) {
            switch(this.items[row + this.scrollTop].goodsType) {
            case 0:
               this.iconTile.index = ((StackedItem)this.items[row + this.scrollTop]).effectType;
               break;
            case 1:
               this.iconTile.index = ((Equipment)this.items[row + this.scrollTop]).category;
               color = ((Equipment)this.items[row + this.scrollTop]).textColor;
               break;
            case 2:
               this.iconTile.index = 0;
               break;
            case 3:
               this.iconTile.index = 0;
               break;
            case 4:
               this.iconTile.index = ((Passive)this.items[row + this.scrollTop]).level3;
               color = ((Passive)this.items[row + this.scrollTop]).color;
            }

            this.iconTile.setPosition(this.textX, this.textY + row * (this.iconTile.getHeight() + this.lineHeight));
            this.iconTile.paint(g);
            if(this.cursor == row + this.scrollTop) {
               g.setColor(15851107);
            } else {
               g.setColor(color);
            }

            g.drawString(this.items[row + this.scrollTop].title, this.textX + this.iconTile.getWidth() + 8, this.textY + this.iconTile.getHeight() + row * (this.iconTile.getHeight() + this.lineHeight), 36);
         }
      }

   }

   /**
    * Key values 1, 6, 2, 5 and 8 match the MIDP Canvas game actions UP, DOWN, LEFT, RIGHT and
    * FIRE. The result is an action code: 1 for a plain move, 7 for a move in mode 4 or a tab
    * change in mode 12, 3 for up or down while selecting, and 2, 4 or 6 from fire depending on
    * mode.
    */
   public final int handleKey(int key) {
      switch(key) {
      case 1:
         if(this.emptyList) {
            return 0;
         }

         if(this.mode == 9) {
            return 0;
         }

         if(!this.selecting) {
            // Scrolls the window up one row when the cursor is already at its top and the window
            // is not at the start.
            if(this.scrollTop != 0 && this.cursor <= this.scrollTop) {
               --this.scrollTop;
            }

            // Wrapping from entry 0 jumps to the last entry with the window ending there. With
            // itemCount 7 and 4 visible rows, cursor becomes 6 and scrollTop 3.
            if(this.cursor - 1 < 0) {
               this.setCursor(this.itemCount - 1);
               this.scrollTop = this.itemCount - this.visibleItems;
            } else {
               --this.cursor;
            }

            this.notifyScroll();
            if(this.mode == 4) {
               return 7;
            }

            return 1;
         }

         return 3;
      case 2:
         switch(this.mode) {
         case 5:
            if(this.detailIndex != -1) {
               return 2;
            }
            break;
         case 12:
            this.tab = 0;
            this.setCursor(0);
            this.scrollTop = 0;
            return 7;
         }
         break;
      default:
         break;
      case 5:
         switch(this.mode) {
         case 5:
            if(this.detailIndex > 0) {
               return 3;
            }
            break;
         case 12:
            this.tab = 1;
            this.setCursor(0);
            this.scrollTop = 0;
            return 7;
         }
         break;
      case 6:
         if(this.emptyList) {
            return 0;
         }

         if(this.mode == 9) {
            return 0;
         }

         if(!this.selecting) {
            // Scrolls down when the cursor is on the window's last row. With 4 visible rows,
            // scrollTop 0 and cursor 3, scrollTop becomes 1 and cursor 4.
            if(this.scrollTop != this.itemCount - 1 && this.cursor >= this.visibleItems - 1 + this.scrollTop) {
               ++this.scrollTop;
            }

            // Moving past the last entry wraps to the first, with the window back at the top.
            if(this.cursor + 1 >= this.itemCount) {
               this.setCursor(0);
               this.scrollTop = 0;
            } else {
               ++this.cursor;
            }

            this.notifyScroll();
            if(this.mode == 4) {
               return 7;
            }

            return 1;
         }

         return 3;
      case 8:
         if(this.emptyList) {
            return 0;
         }

         switch(this.mode) {
         case 1:
         case 7:
            this.selecting = !this.selecting;
            return 2;
         case 2:
            // An occupied slot toggles selecting and returns 6. An empty slot switches to the item
            // list mode 4 and returns 2.
            if(this.slotTypes[this.cursor] != -1) {
               this.selecting = !this.selecting;
               return 6;
            }

            this.mode = 4;
            return 2;
         case 3:
         case 9:
         case 10:
         case 11:
         case 13:
            return 2;
         case 4:
            this.selecting = !this.selecting;
            return 4;
         case 5:
            return 4;
         case 8:
            // Switches to the detail view and builds its text from the skill under the cursor.
            this.mode = 9;
            this.buildSkillText();
            return 2;
         default:
            break;
         }
         break;
      }

      // Reached by other keys and by modes without a handled case. These return 2 while selecting,
      // otherwise 0.
      if(this.emptyList) {
         return 0;
      } else if(this.selecting) {
         return 2;
      } else {
         return 0;
      }
   }

   /**
    * The bar follows the cursor only when the list is longer than the window.
    */
   private final void notifyScroll() {
      if(this.scrollBar != null && this.itemCount > this.visibleItems) {
         this.scrollBar.setScroll(this.cursor);
      }

   }

   /**
    * Resets the bar to the top with the new count when the list overflows the window, and hides it
    * otherwise.
    */
   private final void updateScrollBar() {
      if(this.scrollBar != null && this.itemCount > this.visibleItems) {
         this.scrollBar.setCount(this.itemCount);
         this.scrollBar.setScroll(0);
         this.scrollBar.visible = true;
      } else if(this.scrollBar != null) {
         this.scrollBar.visible = false;
      }

   }

   private final void paintScrollBar(Graphics g) {
      if(this.scrollBar != null) {
         this.scrollBar.paint(g, 6624768);
      }

   }

   /**
    * Only the first non-null bar is placed, at x + width - 10 from y + 8 with length height - 16.
    * A later non-null bar is ignored while one is attached, and null detaches it.
    */
   public final void attachScrollBar(ScrollBar bar) {
      int barX = this.x + this.width - 10;
      int barY = this.y + 8;
      if(this.scrollBar == null) {
         this.scrollBar = bar;
         this.scrollBar.setBounds(barX, barY, this.height - 16);
      }

      if(bar == null) {
         this.scrollBar = null;
      }

      this.updateScrollBar();
   }

   /**
    * Four stacked 1 px lines in different colours form a 4 px rule.
    */
   private static void drawSeparator(Graphics g, int lineX, int lineY, int length) {
      g.setColor(3410948);
      g.drawLine(lineX, lineY, lineX + length, lineY);
      g.setColor(13739935);
      g.drawLine(lineX, lineY + 1, lineX + length, lineY + 1);
      g.setColor(7357777);
      g.drawLine(lineX, lineY + 2, lineX + length, lineY + 2);
      g.setColor(3424064);
      g.drawLine(lineX, lineY + 3, lineX + length, lineY + 3);
   }

   // Fills a bordered box, optionally with side borders, then resets the clip to the full screen
   private static void drawFrame(Graphics g, int frameX, int frameY, int frameWidth, int frameHeight, int fillColor, int borderColor, boolean sides) {
      // Drawing is clipped to the box, so the top and bottom lines that run to frameX + frameWidth
      // stop at its edge, and the fill is inset 1 px on every side. The reset uses a fixed 240 by
      // 320 area, so any clip the caller had set is lost.
      g.setClip(frameX, frameY, frameWidth, frameHeight);
      g.setColor(fillColor);
      g.fillRect(frameX + 1, frameY + 1, frameWidth - 2, frameHeight - 2);
      g.setColor(borderColor);
      g.drawLine(frameX, frameY, frameX + frameWidth, frameY);
      if(sides) {
         g.drawLine(frameX, frameY, frameX, frameY + frameHeight);
      }

      g.drawLine(frameX, frameY + frameHeight - 1, frameX + frameWidth, frameY + frameHeight - 1);
      if(sides) {
         g.drawLine(frameX + frameWidth - 1, frameY, frameX + frameWidth - 1, frameY + frameHeight);
      }

      g.setClip(0, 0, 240, 320);
   }

   /**
    * Draws the stat icon (frame equal to stat), its value, then the change. Mode 2 reads the
    * change from column 1 and other modes from column 2. Positive changes use num1 digits after a
    * symbol, negative ones use num2 digits with the absolute value, and zero adds nothing.
    */
   private final void paintRow(Graphics g, int rowX, int rowY, int stat) {
      if(this.digitImage == null) {
         this.digitImage = GameUtil.loadImage("/res/ac/num.png");
      }

      this.uiItemIcon.setPosition(rowX, rowY);
      this.uiItemIcon.frame = stat;
      this.uiItemIcon.paint(g);
      // drawNumber's return is used as the x where the change's symbol starts.
      int nextX = GraphicsUtil.drawNumber(g, this.digitImage, this.partsStats[stat][0], rowX + this.uiItemIcon.getWidth() + 3, rowY + 3, 11);
      int change;
      if((change = this.partsStats[stat][this.mode == 2?1:2]) > 0) {
         if(this.gainDigits == null) {
            this.gainDigits = GameUtil.loadImage("/res/ac/num1.png");
         }

         nextX = GraphicsUtil.drawSymbol(g, this.gainDigits, nextX, rowY + 3, 11);
         GraphicsUtil.drawNumber(g, this.gainDigits, change, nextX, rowY + 3, 11);
      } else if(change < 0) {
         if(this.lossDigits == null) {
            this.lossDigits = GameUtil.loadImage("/res/ac/num2.png");
         }

         nextX = GraphicsUtil.drawSymbol(g, this.lossDigits, nextX, rowY + 3, 11);
         GraphicsUtil.drawNumber(g, this.lossDigits, Math.abs(change), nextX, rowY + 3, 11);
      }

   }
}
