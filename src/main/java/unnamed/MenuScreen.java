/*
 * Shows one dialog row from the DialogPanel at a time in a panel at the bottom of a 240 by 320
 * screen, in one of four layouts chosen by the panel's screen mode. loadAssets sets the geometry
 * and images and loads the first row, so it must run before paint. Each confirm key press asks the
 * panel to advance a page, and when advancePage returns false it loads the next row's text, head
 * images and mode. In mode 2 the text holds two options split on "&" that the up and down keys
 * choose between; a following mode 3 row shows the option at that index and records it in
 * selection.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen extends Scene {

    private GameMain owner = null;
    /**
     * Speaker head images from the panel; drawDecor draws index 0 and, if present, index 1.
     */
    private Image[] panelImages = null;
    public DialogPanel menu = null;
    private String text = null;
    private String[] options = null;
    private Image[] borderImages;
    private Image cornerImage;
    private Image fingerImage;
    /**
     * Layout code 0 to 3, copied from the panel each time a row is loaded; paint picks the layout
     * by it.
     */
    public int screenMode;
    private int panelX;
    private int panelY;
    private int panelWidth;
    private int panelHeight;
    /**
     * Box used by mode 0, centred horizontally on the screen.
     */
    private int contentX;
    private int contentY;
    private int contentWidth;
    private int contentHeight;
    /**
     * 0 or 1, the highlighted option in mode 2; it keeps its value until loadOptions resets it, so
     * mode 3 reads the last choice.
     */
    private int selectedIndex = 0;
    /**
     * Index of the option taken by the last mode 3 row.
     */
    public int selection;

    public MenuScreen(GameMain owner, DialogPanel menu) {
        this.owner = owner;
        this.menu = menu;
    }

    public final boolean loadAssets() {
        this.panelX = 0;
        // The panel is four font lines high and sits on the bottom edge: with a 16-pixel font it
        // is 64 high at y 256. The content box is 200 wide, so contentX is (240 - 200) / 2 = 20.
        this.panelY = (320 - (GameUtil.defaultFont.getHeight() << 2));
        this.panelWidth = 240;
        this.panelHeight = (GameUtil.defaultFont.getHeight() << 2);
        this.contentWidth = 200;
        this.contentHeight = GameUtil.defaultFont.getHeight() + 20;
        this.contentX = ((240 - this.contentWidth) / 2);
        this.contentY = 106;
        // Border and corner images are borrowed from owner, so release leaves them in place.
        this.borderImages = this.owner.uiButtonImages;
        this.cornerImage = this.owner.frameImage;
        this.fingerImage = GameUtil.loadImage("/res/finger.png");
        // loadText must run before screenMode is read, since it loads the row that getScreenMode
        // reports.
        loadText();
        loadHeadImages();
        this.screenMode = this.menu.getScreenMode();
        return true;
    }

    /**
     * Only grows, never shrinks, and keeps the panel on the bottom edge: height 64 grown to 80
     * moves panelY from 256 to 240.
     */
    public final void growPanel(int minHeight) {
        if (this.panelHeight < minHeight) {
            this.panelHeight = minHeight;
        }
        if (this.contentHeight < minHeight) {
            this.contentHeight = minHeight;
        }
        this.panelY = (320 - this.panelHeight);
    }

    public final void paint(Graphics g) {
        // Modes 1 and 3 differ only in text inset; mode 2 draws the two options with a pointer;
        // mode 0 is a centred box with no name box or head images.
        switch (this.screenMode) {
            case 1:
                drawPanel(g, this.borderImages, this.cornerImage, this.panelX, this.panelY, this.panelWidth, this.panelHeight);
                drawDecor(g);
                g.setFont(GameUtil.defaultFont);
                drawText(g, 15, this.panelY + 8, this.panelWidth - 26, GameUtil.defaultFont.getHeight() * 3);
                drawNameBox(g, this.menu.getSpeakerId());
                break;
            case 3:
                drawPanel(g, this.borderImages, this.cornerImage, this.panelX, this.panelY, this.panelWidth, this.panelHeight);
                drawDecor(g);
                g.setFont(GameUtil.defaultFont);
                drawText(g, 13, this.panelY + 5, this.panelWidth - 26, GameUtil.defaultFont.getHeight() * 3);
                drawNameBox(g, this.menu.getSpeakerId());
                break;
            case 2:
                drawPanel(g, this.borderImages, this.cornerImage, this.panelX, this.panelY, this.panelWidth, this.panelHeight);
                drawDecor(g);
                g.setColor(255, 255, 255);
                this.menu.reset();
                g.setFont(GameUtil.defaultFont);
                // Anchor 20 is TOP | LEFT. Option rows are fontHeight + 5 apart, and the pointer's
                // y follows the same spacing, centring the pointer image in the selected row.
                g.drawString(this.options[0], this.panelX + 25, this.panelY + 10, 20);
                g.drawString(this.options[1], this.panelX + 25, this.panelY + GameUtil.defaultFont.getHeight() + 15, 20);
                g.drawImage(this.fingerImage, this.panelX + 5, this.panelY + 10 + (GameUtil.defaultFont.getHeight() + 5) * this.selectedIndex + (GameUtil.defaultFont.getHeight() - this.fingerImage.getHeight()) / 2, 0);
                drawNameBox(g, this.menu.getSpeakerId());
                break;
            case 0:
                g.setFont(GameUtil.defaultFont);
                // Text that fits in the 200-pixel box is centred on one line: width 120 gives x =
                // 20 + 40 = 60. Otherwise the box grows by countLines rows of text wrapped to 180
                // pixels.
                if (this.contentWidth - GameUtil.defaultFont.stringWidth(this.text) > 0) {
                    drawPanel(g, this.borderImages, this.cornerImage, this.contentX, this.contentY, this.contentWidth, GameUtil.defaultFont.getHeight() + 10);
                    drawText(g, this.contentX + (this.contentWidth - GameUtil.defaultFont.stringWidth(this.text)) / 2, this.contentY + 5, this.contentWidth, GameUtil.defaultFont.getHeight());
                } else {
                    drawPanel(g, this.borderImages, this.cornerImage, this.contentX, this.contentY, this.contentWidth, GameUtil.defaultFont.getHeight() * GameUtil.countLines(this.text, this.contentWidth - 20, GameUtil.defaultFont) + 10);

                    GameUtil.drawClippedText(g, this.text, this.contentX + 15, this.contentY + 5, this.contentWidth - 20, GameUtil.defaultFont.getHeight() * GameUtil.countLines(this.text, this.contentWidth - 20, GameUtil.defaultFont), GameUtil.defaultFont, 16777215);
                }
                this.menu.reset();
        }
    }

    public final void update() {
    }

    /**
     * Drops per-row data; borderImages and cornerImage are left because they come from owner.
     */
    public final void release() {
        this.panelImages = null;
        this.fingerImage = null;
        this.text = null;
        this.options = null;
    }

    /**
     * 8, 6 and 1 equal Canvas.FIRE, Canvas.DOWN and Canvas.UP.
     */
    public final void onKeyPressed(int keyCode) {
        if (keyCode == 8) {
            // selectedIndex is checked in every mode, so after option 1 was chosen stepBack is set
            // on each confirm until loadOptions resets the index.
            if (this.selectedIndex == 1) {
                ScriptScene.stepBack = true;
            }
            // A new row, with its head images and mode, is loaded only when advancePage returns
            // false.
            if (!this.menu.advancePage()) {
                loadText();
                loadHeadImages();
                this.screenMode = this.menu.getScreenMode();
            }
        }
        // Moves between the two options with wrapping: down from 1 goes to 0 and up from 0 goes to
        // 1.
        if (this.screenMode == 2) {
            if (keyCode == 6) {
                this.selectedIndex += 1;
                if (this.selectedIndex > 1) {
                    this.selectedIndex = 0;
                }
            }
            if (keyCode == 1) {
                this.selectedIndex -= 1;
                if (this.selectedIndex < 0) {
                    this.selectedIndex = 1;
                }
            }
        }
    }

    public final void onKeyReleased(int keyCode) {
    }

    public final void onCommand(Command cmd) {
    }

    /**
     * Fills the box dark brown beneath the frame drawn by GraphicsUtil.
     */
    private static void drawPanel(Graphics g, Image[] images, Image cornerImage, int x, int y, int width, int height) {
        g.setColor(58, 41, 40);
        g.fillRect(x, y, width, height);
        GraphicsUtil.drawFramedBox(g, images, cornerImage, x, y, width, height);
    }

    /**
     * Fills black, then tiles the edge images: images[0] along the top, [1] along the bottom, [2]
     * down the left and [3] down the right. Each count has one extra tile to cover a remainder,
     * and the clip cuts the overhang at the box edge.
     */
    private static void drawFrame(Graphics g, Image[] images, Image cornerImage, int x, int y, int width, int height) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(x, y, width, height);

        int tileCountX = width / images[0].getWidth() + 1;
        int tileCountY = height / images[2].getHeight() + 1;

        g.setClip(x, y, width, height);
        for (int t = 0; t < tileCountX; t++) {
            g.drawImage(images[0], x + t * images[0].getWidth(), y, 0);
            g.drawImage(images[1], x + t * images[1].getWidth(), y + height - images[1].getHeight(), 0);
        }

        for (int t = 0; t < tileCountY; t++) {
            g.drawImage(images[2], x, y + t * images[2].getHeight(), 0);
            g.drawImage(images[3], x + width - images[3].getWidth(), y + t * images[3].getHeight(), 0);
        }

        // cornerImage is a strip of four corner cells, each a quarter of its width; each clip
        // opens one corner-sized window and the x shift puts the needed cell in it. With cells 8
        // wide, the top-right draw starts at x + width - 16 so cell 1 shows, bottom-left at x - 16
        // shows cell 2, and bottom-right at x + width - 32 shows cell 3.
        g.setClip(x, y, cornerImage.getWidth() >> 2, cornerImage.getHeight());
        g.drawImage(cornerImage, x, y, 0);
        g.setClip(x + width - (cornerImage.getWidth() >> 2), y, cornerImage.getWidth() >> 2, cornerImage.getHeight());
        g.drawImage(cornerImage, x + width - 2 * (cornerImage.getWidth() >> 2), y, 0);
        g.setClip(x, y + height - cornerImage.getHeight(), cornerImage.getWidth() >> 2, cornerImage.getHeight());
        g.drawImage(cornerImage, x - 2 * (cornerImage.getWidth() >> 2), y + height - cornerImage.getHeight(), 0);
        g.setClip(x + width - (cornerImage.getWidth() >> 2), y + height - cornerImage.getHeight(), cornerImage.getWidth() >> 2, cornerImage.getHeight());
        g.drawImage(cornerImage, x + width - (cornerImage.getWidth() >> 2) - 3 * (cornerImage.getWidth() >> 2), y + height - cornerImage.getHeight(), 0);
        // Restores the full-screen clip for later drawing.
        g.setClip(0, 0, 240, 320);
    }

    private void drawNameBox(Graphics g, int entityId) {
        // Ids of 0 or less mean no speaker, so no name box is drawn.
        if (entityId <= 0) {
            return;
        }
        String name = null;
        if (entityId == 100) {
            name = "墨离";
        } else if (entityId == 101) {
            name = "孙梦";
        } else if (entityId == 102) {
            name = "\u516c\u5b59\u9785";
        } else if (entityId == 1000) {
            // Id 1000 takes its name from the party leader index.
            name = this.owner.party.leaderIndex == 0 ? "\u516c\u5b59\u9785" : "墨离";
        } else {
            // Other ids index GameMain.characterNames directly.
            name = GameMain.characterNames[entityId];
        }
        if (name.equals("")) {
            return;
        }
        // The box is the name width plus 30 wide and ends at the right screen edge (240); its
        // bottom sits at the panel top, 320 - panelHeight.
        int dx = 240 - g.getFont().stringWidth(name) - 30;
        int dy = 320 - this.panelHeight - g.getFont().getHeight() - 10;
        drawFrame(g, this.borderImages, this.cornerImage, dx, dy, g.getFont().stringWidth(name) + 30, g.getFont().getHeight() + 10);
        g.setColor(16777215);
        g.drawString(name, dx + 15, dy + 5, 0);
    }

    private void drawDecor(Graphics g) {
        if (this.panelImages != null) {
            // Anchor 36 is BOTTOM | LEFT, so the first head image stands on top of the panel; the
            // second is placed relative to it.
            g.drawImage(this.panelImages[0], 0, 320 - this.panelHeight, 36);
            if (this.panelImages.length > 1) {
                g.drawImage(this.panelImages[1], 28, 320 - this.panelHeight - this.panelImages[0].getHeight() + 35, 0);
            }
        }
    }

    private void drawText(Graphics g, int x, int y, int width, int height) {
        if (this.text != null) {
            this.menu.drawScrollingText(g, this.text, x, y, width, height, GameUtil.defaultFont, 16777215);
        }
    }

    private void loadHeadImages() {
        this.panelImages = null;
        this.menu.getSpeakerId();
        this.panelImages = this.menu.getHeadImages();
    }

    /**
     * Mode 2 rows hold the options in the text; mode 3 rows replace the text with the option at
     * selectedIndex, so the mode 2 choice must be made first.
     */
    public final void loadText() {
        this.menu.loadRowText();
        this.text = this.menu.currentText;
        if (this.menu.getScreenMode() == 2) {
            loadOptions();
        }
        if (this.menu.getScreenMode() == 3) {
            selectOption();
        }
    }

    private void loadOptions() {
        this.selectedIndex = 0;
        // paint reads options[0] and options[1], so the text needs at least two parts.
        this.options = GameUtil.split(this.text, "&");
    }

    private void selectOption() {
        this.text = GameUtil.split(this.text, "&")[this.selectedIndex];
        this.selection = this.selectedIndex;
    }
}
