/*
 * Shows the ending story scrolling upward between two scroll bars. loadAssets loads the art and
 * counts the wrapped lines that the six paragraphs need. update moves the text up one pixel per
 * frame and steps the flame and flicker counters. paint draws the background, both bars, and the
 * text clipped to the area inside them. When the text has risen its full line height plus the
 * background height, or the back command arrives, the game switches to state 7. loadAssets must
 * run before update or paint, because both read its images and text.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// ─── CreditsScreen ─── ending text scrolling between two scroll bars
public final class CreditsScreen extends Scene {
    /**
     * Only keeps the game reference; images, counters and text are all set by loadAssets.
     */
    public CreditsScreen(GameMain game) {
        this.game = game;
    }


    /**
     * Six slots each for flame frames and flicker states, reset together with tick, scroll offset
     * and line count on every init. Image load failures are printed and not rethrown.
     */
    public boolean loadAssets() {
        this.flameFrames = new int[]{0, 0, 0, 0, 0, 0};
        this.flickerStates = new int[]{0, 0, 0, 0, 0, 0};
        this.tick = 0;
        this.scrollOffset = 0;
        this.totalHeight = 0;
        try {
            this.background = GameUtil
                .loadImage("/res/logo/back.png");
            this.scrollBar = GameUtil
                .loadImage("/res/logo/scroll1.png");
            this.scrollCap = GameUtil
                .loadImage("/res/logo/scroll2.png");
            GameUtil
                .loadImage("/res/logo/fire.png");
            this.fortImages[0] = GameUtil
                .loadImage("/res/logo/fort.png");
            this.fortImages[1] = GameUtil
                .loadImage("/res/logo/fort1.png");
        } catch (Exception e) {
            e.printStackTrace();
        }
        int[][] specialPositions = new int[][]{
            {
                this.scrollBar.getWidth(),
                (320
                 - this.background.getHeight())
                    / 2
                    - 10},
            {
                this.scrollBar.getWidth(),
                (320
                 + this.background.getHeight())
                    / 2
                    - this.fortImages[0]
                          .getHeight()
                    - 5},
            {
                120
                    - this.fortImages[0]
                          .getWidth()
                      / 4,
                160
                    - this.fortImages[0]
                          .getHeight()},
            {
                120,
                160
                    - this.fortImages[0]
                          .getHeight()
                      / 2},
            {
                240
                    - this.scrollBar.getWidth()
                    - this.fortImages[0]
                          .getWidth()
                      / 4,
                (320
                 - this.background.getHeight())
                    / 2
                    - 10},
            {
                240
                    - this.scrollBar.getWidth()
                    - this.fortImages[0]
                          .getWidth()
                      / 4,
                (320
                 + this.background.getHeight())
                    / 2
                    - this.fortImages[0]
                          .getHeight()
                    - 5}};
        this.credits = new String[]{
            "数年后，公孙鞅在秦国受到重用。"
                + "终于能一展胸中抱负……",
            "公孙鞅后来受封商地，从此改名【商鞅】。",
            "商鞅主张的变法，为秦国统一天下奠"
                + "定了基础。史称【商鞅变法】",
            "墨离本是墨家弟子",
            "入朝当官或者享受有人服侍的好"
                + "生活是他所不能习惯的",
            "谁也不知道他是去了哪里，传言他"
                + "和当年那个少女结成了夫妻，并且找到了一个世外桃源逍遥隐居……"};
        // One wide glyph sets the width used for counting lines: a 12-pixel glyph gives maxPerLine
        // 220 / 12 = 18.
        int glyphWidth = GameUtil.defaultFont
            .stringWidth("上");
        this.lineHeight = GameUtil.defaultFont
                              .getHeight();
        int maxPerLine = 220 / glyphWidth;
        // totalHeight counts wrapped lines, not pixels: with 18 per line, a 36-character paragraph
        // adds 2 and a 37-character one adds 3, while an empty one adds 0.
        for (int i = 0; i < this.credits.length; ++i)
            this.totalHeight += this.credits[i]
                                    .length()
                                    % maxPerLine
                                == 0
                                ? this.credits[i]
                                      .length()
                                      / maxPerLine
                                : this.credits[i]
                                          .length()
                                          / maxPerLine
                                    + 1;
        return true;
    }


    /**
     * Back leaves at once for state 7, the same state update switches to when scrolling ends.
     */
    public void onCommand(Command command) {
        if (command == this.game.uiController
                          .backCommand)
            this.game.switchState(7);
    }


    public void release() {}


    public void onKeyPressed(int keyCode) {}


    public void onKeyReleased(int keyCode) {}


    public void update() {
        if (this.background != null
            && this.credits != null) {
            // tick moves in steps of 4 from 0, so tick % 2 == 0 holds on every frame and tick % 5
            // == 0 only on every fifth frame (tick 0, 20, 40, ...).
            this.tick += 4;
        }
        // Adding 1, taking the remainder by 3 and adding 1 again cycles each flame frame 0, 2, 1,
        // 3, 2, 1, 3, so after the first update it stays within 1 to 3.
        for (int i = 0; i < 6; ++i) {
            this.flameFrames[i] += 1;
            this.flameFrames[i] %= 3;
            ++this.flameFrames[i];
            if (this.tick % 5 == 0) {
                // Flicker states toggle between 0 and 1 when tick is a multiple of 20.
                this.flickerStates[i] += 1;
                this.flickerStates[i] %= 2;
            }
        }
        // Scroll limit is all lines times lineHeight plus the background height minus 20: 20 lines
        // of 16 pixels and a 200-pixel background give 320 + 200 - 20 = 500 frames.
        if (this.tick % 2 == 0 && this.scrollOffset < this.totalHeight
                                                      * this.lineHeight
                                 + this.background
                                       .getHeight()
                                 - 20)
            ++this.scrollOffset;
        else if (this.totalHeight != 0
                 && this.scrollOffset >= this.totalHeight
                                              * this.lineHeight
                                 + this.background
                                       .getHeight()
                                 - 20) {
            this.tick = 0;
            this.game.switchState(7);
        }
    }


    public void paint(Graphics g) {
        if (this.background != null
            && this.scrollCap != null) {
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            g.setClip(0, 0, 240, 320);
            // The background is centred vertically on the 240×320 screen, and its top (320 -
            // height) / 2 is the reference for the bars, clip and text.
            g.drawImage(this.background, 0,
                (320 - this.background.getHeight())
                    / 2,
                0);
            this.drawScrollBar(g, 0,
                (320
                 - this.background.getHeight())
                    / 2);
            this.drawScrollBar(
                g,
                240
                    - this.scrollCap.getWidth(),
                (320
                 - this.background.getHeight())
                    / 2);
            g.setColor(0);
            // Text is clipped to the space between the bars and 10 pixels inside the background's
            // top and bottom, so lines appear and vanish at those edges.
            g.setClip(
                this.scrollCap.getWidth(),
                (320
                 - this.background.getHeight())
                    / 2
                    + 10,
                240
                    - this.scrollCap.getWidth()
                          * 2,
                this.background.getHeight() - 20);
            // The first line sits one line height above the background's bottom edge, plus 25,
            // minus scrollOffset, so at offset 0 it lies below the clip and rises into view.
            int ypos = 25;
            g.setFont(GameUtil.defaultFont);
            // Characters per line come from the real space between the bars, not the 220-pixel
            // width loadAssets counted with.
            int charsPerLine = (240 - this.scrollCap.getWidth()
                                  * 2)
                              / g.getFont()
                                    .stringWidth("上");
            if (this.credits != null) {
                for (int i = 0; i < this.credits.length; ++i) {
                    String text = this.credits[i];
                    // Wrapped lines minus one: with 10 per line, 23 characters give nSegs 2 and
                    // lines [0,10), [10,20), [20,23); exactly 20 gives 1, so no empty third line;
                    // an empty string gives -1 and draws nothing.
                    int nSegs = text
                                    .length()
                                / charsPerLine;
                    if (text.length()
                        % charsPerLine == 0)
                        --nSegs;
                    for (int line = 0; line <   nSegs
                                                  + 1; ++line) {
                        g.drawString(
                            text.substring(
                                line * charsPerLine,
                                text.length() < line * charsPerLine + charsPerLine
                                                 ? text.length()
                                                 : line * charsPerLine + charsPerLine),
                            this.scrollCap.getWidth(),
                            (320
                             + this.background
                                   .getHeight())
                                / 2
                                - this.lineHeight
                                - this.scrollOffset
                                + ypos,
                            0);
                        // ypos carries over between paragraphs, so they stack with no gap.
                        ypos += this.lineHeight;
                    }
                }
            }
        }
    }

    /**
     * Draws one cap centred on y and one centred on y plus the background height, then tiles the
     * bar downward; integer division means a 200-pixel background and a 30-pixel bar get 6 tiles
     * covering 180 pixels.
     */
    private void drawScrollBar(Graphics g, int x, int y) {
        g.drawImage(this.scrollCap, x,
            y - this.scrollCap.getHeight() / 2, 0);
        g.drawImage(this.scrollCap, x,
            y - this.scrollCap.getHeight() / 2
                + this.background.getHeight(),
            0);
        for (int i = 0;
             i < this.background.getHeight()
                     / this.scrollBar.getHeight();
             ++i)
            g.drawImage(this.scrollBar, x,
                y + i
                        * this.scrollBar
                              .getHeight(),
                0);
    }

    public GameMain game;
    public Image background;
    public Image scrollBar;
    public Image scrollCap;
    public Image[] fortImages = new Image[2];
    public int[] flameFrames;
    public int[] flickerStates;
    private String[] credits;
    /**
     * Reset to 0 when scrolling ends.
     */
    private int tick;
    /**
     * Pixels the text has risen, one per frame.
     */
    private int scrollOffset;
    private int lineHeight;
    /**
     * Wrapped line count across all paragraphs; times lineHeight it gives the scroll distance.
     */
    private int totalHeight;
}
