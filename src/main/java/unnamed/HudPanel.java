/*
 * Draws one of three panel layouts, picked by the constructor's type. Types 1 and 2 share a tiled
 * header strip: type 1 adds one item, and type 2 adds a row of items with a selection image over
 * the slot that handleKey moves. Type 3 draws four label rows with bars and numbers from a
 * PlayerStats snapshot. Images come from setItemImages (types 1 and 2) or setBackground (type 3).
 * Type 3 needs setData before paint, because paintRows reads barValues and barWidths.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class HudPanel {
   public int type;
   public int selected;
   public int width;
   public int height;
   private int count;
   private int startX;
   private int startY;
   private int tileCount;
   public int marginX;
   public int marginY;
   private Sprite2 mainItem;
   private Sprite2 endItem;
   private Sprite2 headerItem;
   private Image background;
   private Image expIcon;
   public boolean visible = true;
   private int[][] barValues;
   private int[] barWidths;
   private Image[] barImages;
   private Image barTip;
   private Image digitFont;
   private Image numberFont;
   /**
    * Each row holds x, a bar index and a bar length. Bar index -1 means a plain number with no
    * bar, and 2 also swaps the label frame for expIcon.
    */
   private int[][] rowLayout;
   private int shortBarLength = 75;
   private int longBarLength = 185;

   public HudPanel(int type) {
      this.type = type;
      this.width = 220;
      // Centres the panel in 240 pixels: (240 - 220) >> 1 = 10.
      this.marginX = (240 - this.width) >> 1;
      this.marginY = 5;
      switch(type) {
      case 1:
      case 2:
         this.background = GameUtil.loadImage("/res/ac/tfz.png");
         this.height = this.background.getHeight();
         this.headerItem = new Sprite2(GameUtil.loadImage("/res/ac/tfj.png"), 2, 0, 0);
         // Enough tiles to span the width less half a header, plus one for the remainder; e.g. a
         // 40-wide header and 20-wide tiles give (220 - 20) / 20 + 1 = 11.
         this.tileCount = (this.width - (this.headerItem.getWidth() >> 1)) / this.background.getWidth() + 1;
         break;
      default:
         break;
      case 3:
         this.expIcon = GameUtil.loadImage("/res/ac/EXP.png");
         this.marginY = 2;
      }

   }

   /**
    * Meant for type-3 panels, whose constructor loaded expIcon; the height covers background and
    * icon, overlapping by 2 pixels.
    */
   public final void setBackground(Image image) {
      this.background = image;
      this.height = this.background.getHeight() + this.expIcon.getHeight() - 2;
   }

   public final void setItemImages(Image image, Image selectImage, int itemCount, int frame) {
      // count never drops below 1, so the centring and wrap-around arithmetic has at least one
      // slot; a single item is handed to Sprite2 as 0, the same as none.
      this.count = itemCount == 0 ? 1 : itemCount;
      if (itemCount == 1) {
         itemCount = 0;
      }

      switch(this.type) {
      case 1:
         if (this.mainItem == null) {
            this.mainItem = new Sprite2(image, 0, itemCount, 0);
         } else {
            this.mainItem.setIcon(image, 0, itemCount);
         }

         this.startX = this.marginX + ((this.width - this.mainItem.getWidth()) >> 1);
         this.mainItem.frame = frame;
         break;
      case 2:
         if (this.mainItem == null) {
            this.mainItem = new Sprite2(image, 0, itemCount, 0);
         } else {
            this.mainItem.setIcon(image, 0, itemCount);
         }

         // endItem is built once, so later calls keep the first selectImage.
         if (this.endItem == null) {
            this.endItem = new Sprite2(selectImage, 0, itemCount, 0);
         }

         // Centres count items laid side by side; e.g. item width 30 and count 4 give 10 + ((220 -
         // 120) >> 1) = 60.
         this.startX = this.marginX + ((this.width - this.mainItem.getWidth() * this.count) >> 1);
      }

      // Type 2 paint re-positions each slot from these start values.
      this.startY = ((this.height - this.mainItem.getHeight()) >> 1) + this.marginY;
      this.mainItem.setPosition(this.startX, this.startY);
   }

   public final void setData(PlayerStats stats) {
      this.barValues = null;
      this.barValues = new int[][]{{stats.getHp(), stats.getMaxHp()}, {stats.getMp(), stats.getMaxMp()}, {stats.getLevel()}, {stats.getExp(), stats.getExpNeeded()}};
      this.barWidths = null;
      // Each width is barLength / max * value in fixed point, e.g. 75 / 100 * 40 = 30 for 40 of
      // 100 HP. barWidths follows bar indices, not barValues rows: the experience row (barValues
      // row 3) uses bar index 2 and the long bar.
      this.barWidths = new int[]{FixedMath.toInt(FixedMath.mul(FixedMath.div(FixedMath.fromInt(this.shortBarLength), FixedMath.fromInt(stats.getMaxHp())), FixedMath.fromInt(stats.getHp()))), FixedMath.toInt(FixedMath.mul(FixedMath.div(FixedMath.fromInt(this.shortBarLength), FixedMath.fromInt(stats.getMaxMp())), FixedMath.fromInt(stats.getMp()))), FixedMath.toInt(FixedMath.mul(FixedMath.div(FixedMath.fromInt(this.longBarLength), FixedMath.fromInt(stats.getExpNeeded())), FixedMath.fromInt(stats.getExp())))};
   }

   public final void paint(Graphics g) {
      if (!this.visible) {
         return;
      }

      switch(this.type) {
      case 1:
         this.paintHeader(g);
         this.mainItem.paint(g);
         return;
      case 2:
         this.paintHeader(g);

         int i;
         // One sprite serves every slot: its position and frame are reset per slot, so slot i
         // shows frame i.
         for(i = 0; i < this.count; ++i) {
            this.mainItem.setPosition(this.startX + i * this.mainItem.getWidth(), this.startY);
            this.mainItem.frame = i;
            this.mainItem.paint(g);
         }

         // Drawn last so it lies over the selected slot, with the selected index as its frame too.
         this.endItem.frame = this.selected;
         this.endItem.setPosition(this.startX + this.selected * this.mainItem.getWidth(), this.startY);
         this.endItem.paint(g);
         return;
      case 3:
         this.paintRows(g);
      default:
      }
   }

   private final void paintHeader(Graphics g) {
      this.headerItem.setPosition(this.marginX, this.marginY);
      // The header sprite is drawn twice: at the left edge with mode 1, then at the right edge
      // with mode 0. Between the two draws, the tiles are clipped to start after the left header.
      this.headerItem.mode = 1;
      this.headerItem.paint(g);
      g.setClip(this.marginX + this.headerItem.getWidth(), 5, this.width, this.headerItem.getHeight());

      for(int i = 0; i < this.tileCount; ++i) {
         g.drawImage(this.background, this.marginX + i * this.background.getWidth(), 5, 0);
      }

      // Resets the clip so later drawing is not cut to the strip.
      g.setClip(0, 0, 240, 320);
      this.headerItem.setPosition(this.marginX + this.width - this.headerItem.getWidth(), 5);
      this.headerItem.mode = 0;
      this.headerItem.paint(g);
   }

   private final void paintBar(Graphics g, Sprite2 cap, int x, int y, int barWidth, int barIndex) {
      if (this.barImages == null) {
         this.barImages = new Image[]{GameUtil.loadImage("/res/ac/tiao1.png"), GameUtil.loadImage("/res/ac/tiao2.png"), GameUtil.loadImage("/res/ac/tiao3.png")};
         this.barTip = GameUtil.loadImage("/res/ac/tiao4.png");
      }

      // One extra tile so the strip covers barWidth when it isn't a multiple of the tile width.
      int tiles = barWidth / this.barImages[barIndex].getWidth() + 1;
      // The first pass lays barTip tiles across the whole bar; the second overlays the fill image
      // in a narrower clip.
      g.setClip(x, y, barWidth, cap.getHeight());

      int i;
      for(i = 0; i < tiles; ++i) {
         g.drawImage(this.barTip, x - 3 + cap.getWidth() + i * this.barTip.getWidth(), y + 1, 0);
      }

      // clip the filled part to the current value's width
      g.setClip(x - 3 + cap.getWidth(), y + 1, this.barWidths[barIndex] - ((cap.getWidth() >> 1) + 6), this.barTip.getHeight());

      for(i = 0; i < tiles; ++i) {
         g.drawImage(this.barImages[barIndex], x - 3 + cap.getWidth() + i * this.barImages[barIndex].getWidth(), y + 1, 0);
      }

      cap.mode = 0;
      cap.setPosition(x, y);
      cap.paint(g);
      cap.mode = 1;
      // The right cap sits at x + barWidth - cap width, so its right edge meets the bar's end.
      cap.setPosition(x + (barWidth - (cap.getWidth() << 1)) + cap.getWidth(), y);
      cap.paint(g);
   }

   private final void paintRows(Graphics g) {
      // endItem doubles as the first-paint flag for loading both sprites.
      if (this.endItem == null) {
         this.endItem = new Sprite2(GameUtil.loadImage("/res/ac/tiaoHead.png"), 2, 0, 0);
         this.mainItem = new Sprite2(GameUtil.loadImage("/res/ac/text1.png"), 0, 3, 0);
      }

      g.drawImage(this.background, this.marginX, this.marginY, 0);
      int textX = this.marginX + this.background.getWidth() + 10;
      if (this.digitFont == null) {
         this.digitFont = GameUtil.loadImage("/res/ac/num4.png");
         this.numberFont = GameUtil.loadImage("/res/ac/num.png");
         this.rowLayout = new int[][]{{textX, 0, this.shortBarLength}, {textX, 1, this.shortBarLength}, {textX + 10, -1}, {this.marginX, 2, this.longBarLength}};
      }

      for(int row = 0; row < 4; ++row) {
         int rowY = this.count + row * (this.mainItem.getHeight() + 8);
         // The experience row (bar index 2) shows expIcon at its own x instead of a label frame.
         if (this.rowLayout[row][1] != 2) {
            this.mainItem.frame = row;
            this.mainItem.setPosition(textX, 15 + rowY);
            this.mainItem.paint(g);
         } else {
            g.drawImage(this.expIcon, this.rowLayout[row][0], 15 + rowY, 0);
         }

         if (this.rowLayout[row][1] != -1) {
            this.paintBar(g, this.endItem, this.rowLayout[row][0] + this.mainItem.getWidth() + 5, 17 + rowY, this.rowLayout[row][2], this.rowLayout[row][1]);
            // Centres the value/max text over the bar, taking glyph width as one eleventh of the
            // digit strip. Each draw call returns the x that the next piece starts from.
            int numX = this.rowLayout[row][0] + this.mainItem.getWidth() + 2 + centerOffset(this.barValues[row][0], this.barValues[row][1], this.digitFont.getWidth() / 11, this.rowLayout[row][2]);
            int separatorX = GraphicsUtil.drawNumber(g, this.digitFont, this.barValues[row][0], numX, 18 + rowY - this.barTip.getHeight() - 1, 11);
            int maxX = GraphicsUtil.drawSymbol(g, this.digitFont, separatorX, 18 + rowY - this.barTip.getHeight() - 1, 11);
            GraphicsUtil.drawNumber(g, this.digitFont, this.barValues[row][1], maxX, 18 + rowY - this.barTip.getHeight() - 1, 11);
         } else {
            // The level row has no bar and prints its single value with numberFont.
            GraphicsUtil.drawNumber(g, this.numberFont, this.barValues[row][0], this.rowLayout[row][0] + this.mainItem.getWidth() + 8, 18 + rowY, 11);
         }
      }

   }

   // offset that centers "value/max" (plus one separator glyph) within the bar width
   private static int centerOffset(int value, int max, int digitWidth, int barWidth) {
      // e.g. value 40, max 100, glyph width 6, bar 75: (75 - (12 + 18 + 6)) >> 1 = 19.
      return (barWidth - (Integer.toString(value).length() * digitWidth + Integer.toString(max).length() * digitWidth + digitWidth)) >> 1;
   }

   /**
    * Only type 2 handles keys. Key 2 moves the selection one slot left and key 5 one slot right,
    * each wrapping at the ends; e.g. count 4, selected 0, key 2 gives 3. Returns true when the key
    * was used.
    */
   public final boolean handleKey(int key) {
      if (this.type == 2) {
         switch(key) {
         case 2:
            if (this.selected - 1 < 0) {
               this.selected = this.count - 1;
            } else {
               --this.selected;
            }

            return true;
         case 5:
            if (this.selected + 1 >= this.count) {
               this.selected = 0;
            } else {
               ++this.selected;
            }

            return true;
         }
      }

      return false;
   }
}
