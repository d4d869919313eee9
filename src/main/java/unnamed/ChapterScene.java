/*
 * Plays an unrolling-scroll scene on a 240×320 screen: two rollers slide apart from the centre
 * over a backdrop of six animated forts with fire, and either a text string or a row of six text
 * images is revealed, after which the rollers close again. The owner calls loadAssets until it
 * returns true, then alternates update and paint. update moves slideOffset, the clip window,
 * textStartX and the counters that paint reads. Mode 1 loads everything in one call and ends by
 * setting finished. Mode 0 shows the images and waits for the skip command before closing and
 * calling game.switchState(7).
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//开场卷轴动画
public final class ChapterScene extends Scene {
    public GameMain game;
    public Image fireImage;
    public Image backImage;
    public Image scrollImage1;
    public Image scrollImage2;
    public Image[] fortImages = new Image[2];
    private int slideOffset;
    /**
     * Counts updates once the scroll is open and paces page advances (every 12), fort and fire
     * starts (every 15 and 17); it is raised to 250 or 350 to bring the close, at 300, nearer.
     */
    private int frameCounter;
    private int fireCount;
    private int[] fireFrames;
    private int[] arrowFrames;
    private int arrowCount;
    private int[] fortIndices = new int[6];
    public int[][] positions;
    /**
     * Set per fort by update: an active fort cycles sprite frames and advances its fire frame,
     * while an inactive one stays on frame 0.
     */
    public boolean[] arrowActive = {false, false, false, false, false, false};
    public boolean[] fireActive = {false, false, false, false, false, false};
    private boolean slideDone = false;
    /**
     * Pages revealed by widening the window before any scrolling; also the page from which the
     * skip label and skip command take effect.
     */
    private int skipPage;
    private int pageCount;
    private int currentPage;
    private int mode;
    private int textStartX;
    private int margin;
    private int clipX;
    private int textY;
    private int clipWidth;
    private int clipHeight;
    public String text = null;
    public boolean finished;
    private Image[] textImages;
    //图片间隔
    private int charWidth;
    private boolean scrollEnabled;

    /**
     * Progress through the staged load for modes other than 1; each loadAssets call advances it
     * by one.
     */
    private int stepIndex = 0;

    /**
     * mode picks the loading path in loadAssets and the ending in update and onCommand.
     */
    public ChapterScene(GameMain game, int mode) {
        this.game = game;
        this.mode = mode;
    }

    //进度加载
    public final boolean loadAssets() {
        // Mode 1 runs every load step in this one call and reports completion at once; other modes
        // spread the same work over nine calls.
        if (mode == 1) {
            slideOffset = 0;
            arrowFrames = new int[]{0, 0, 0, 0, 0, 0};
            fireFrames = new int[]{0, 0, 0, 0, 0, 0};
            arrowCount = 0;
            for (int i = 0; i < 6; i++) {
                fortIndices[i] = GameUtil.randomRange(0, 1);
            }
            scrollImage1 = GameUtil.loadImage("/res/logo/scroll1.png");
            scrollImage2 = GameUtil.loadImage("/res/logo/scroll2.png");
            backImage = GameUtil.loadImage("/res/logo/back.png");
            fireImage = GameUtil.loadImage("/res/logo/fire.png");
            fortImages[0] = GameUtil.loadImage("/res/logo/fort.png");
            fortImages[1] = GameUtil.loadImage("/res/logo/fort1.png");
            text = "孙膑用”围魏救赵“的计谋和庞涓在桂陵之战大获全胜……不久，魏国又与韩国交战，孙膑再次用出“围魏救韩”的妙计，庞涓大怒，挥师反袭，结果被孙膑的增兵减灶计诱入马陵山……结果十万大军全被歼灭……";
            int lineHeight = GameUtil.defaultFont.getHeight();
            // Subtraction binds tighter than the shift, so this is half the space left beside the
            // backdrop; a 200-pixel backdrop gives 20, and then textStartX is 190.
            margin = 240 - backImage.getWidth() >> 1;
            charWidth = GameUtil.defaultFont.charWidth('你');
            int textLength = text.length();
            int linesPerPage = (backImage.getHeight() - 20) / lineHeight;
            // Together with the decrement below this is a ceiling division: 100 characters with
            // linesPerPage 10 give 10 pages, and 101 give 11.
            pageCount = textLength / linesPerPage + 1;
            if (textLength % linesPerPage == 0) {
                pageCount--;
            }
            // A 200-pixel backdrop less 60 pixels of border, with 16-pixel characters, gives 8.
            skipPage = (backImage.getWidth() - 60) / charWidth;
            this.textStartX = 240 - margin - 30;
            textY = (320 - backImage.getHeight()) / 2 + 10;
            clipX = 240 - margin - 30;
            clipWidth = margin + 30;
            clipHeight = backImage.getHeight() - 20;
            positions = new int[][]{{scrollImage1.getWidth(), (320 - backImage.getHeight()) / 2 - 10},
                    {scrollImage1.getWidth(), (320 + backImage.getHeight()) / 2 - fortImages[0].getHeight() - 5},
                    {120 - fortImages[0].getWidth() / 4, 160 - fortImages[0].getHeight()},
                    {120, 160 - fortImages[0].getHeight() / 2},
                    {240 - scrollImage1.getWidth() - fortImages[0].getWidth() / 4, (320 - backImage.getHeight()) / 2 - 10},
                    {240 - scrollImage1.getWidth() - fortImages[0].getWidth() / 4, (320 + backImage.getHeight()) / 2 - fortImages[0].getHeight() - 5}};
            scrollEnabled = true;
            return true;
        } else {
            // Each call runs one step and returns false; step 8 returns true without advancing, so
            // later calls repeat it. Steps 6 to 8 read images loaded in steps 3 and 4, so the
            // order must hold.
            switch (stepIndex) {
                case 0:
                    scrollEnabled = true;
                    if (mode == 0) {
                        // Mode 0 uses these images and keeps scrolling disabled until the skip
                        // command enables it.
                        textImages = new Image[]{GameUtil.loadImage("/res/logo/0.png"), GameUtil.loadImage("/res/logo/1.png"), GameUtil.loadImage("/res/logo/2.png"),
                                GameUtil.loadImage("/res/logo/3.png"), GameUtil.loadImage("/res/logo/4.png"), GameUtil.loadImage("/res/logo/5.png")};
                        scrollEnabled = false;
                    }
                    break;
                case 1:
                    slideOffset = 0;
                    arrowFrames = new int[]{0, 0, 0, 0, 0, 0};
                    fireFrames = new int[]{0, 0, 0, 0, 0, 0};
                    arrowCount = 0;
                    break;
                case 2:
                    for (int i = 0; i < 6; i++) {
                        fortIndices[i] = GameUtil.randomRange(0, 1);
                    }
                    break;
                case 3:
                    scrollImage1 = GameUtil.loadImage("/res/logo/scroll1.png");
                    scrollImage2 = GameUtil.loadImage("/res/logo/scroll2.png");
                    backImage = GameUtil.loadImage("/res/logo/back.png");
                    break;
                case 4:
                    fireImage = GameUtil.loadImage("/res/logo/fire.png");
                    fortImages[0] = GameUtil.loadImage("/res/logo/fort.png");
                    fortImages[1] = GameUtil.loadImage("/res/logo/fort1.png");
                    break;
                case 5:
                    if (mode == 0) {
                        if (textImages == null) {
                            text = "扭转乾坤再续缘。得蒙众仙来相助，待到今世叙旧情。前生无缘同白首，棒打鸳鸯俩西东。媒妁之言父母命，";
                        }
                    } else if (mode == 1) {
                        text = "孙膑用”围魏救赵“的计谋和庞涓在桂陵之战大获全胜……不久，魏国又与韩国交战，孙膑再次用出“围魏救韩”的妙计，庞涓大怒，挥师反袭，结果被孙膑的增兵减灶计诱入马陵山……结果十万大军全被歼灭……";
                    }
                    break;
                case 6:
                    margin = 240 - backImage.getWidth() >> 1;
                    if (text != null) {
                        int lineHeight = GameUtil.defaultFont.getHeight();
                        charWidth = GameUtil.defaultFont.charWidth('你');
                        int textLength = text.length();
                        int linesPerPage = (backImage.getHeight() - 20) / lineHeight;
                        pageCount = textLength / linesPerPage + 1;
                        if (textLength % linesPerPage == 0) {
                            pageCount--;
                        }
                        skipPage = (backImage.getWidth() - 60) / charWidth;
                        this.textStartX = 240 - margin - 30;
                    } else {
                        pageCount = textImages.length;
                        // Spacing that lets the six images fill the backdrop less 60 pixels; a
                        // 200-pixel backdrop gives 140 / 6 + 1 = 24.
                        charWidth = (backImage.getWidth() - 60) / textImages.length + 1;
                        skipPage = textImages.length;
                        this.textStartX = 240 - margin - 50;
                    }
                    break;
                case 7:
                    textY = (320 - backImage.getHeight()) / 2 + 10;
                    // The window starts as a strip 30 pixels wide inside the right margin, 10
                    // pixels below the backdrop's top and 20 pixels shorter, and update opens it
                    // leftward.
                    clipX = 240 - margin - 30;
                    clipWidth = margin + 30;
                    clipHeight = backImage.getHeight() - 20;
                    break;
                case 8:
                    positions = new int[][]{{scrollImage1.getWidth(), (320 - backImage.getHeight()) / 2 - 10},
                            {scrollImage1.getWidth(), (320 + backImage.getHeight()) / 2 - fortImages[0].getHeight() - 5},
                            {120 - fortImages[0].getWidth() / 4, 160 - fortImages[0].getHeight()},
                            {120, 160 - fortImages[0].getHeight() / 2},
                            {240 - scrollImage1.getWidth() - fortImages[0].getWidth() / 4, (320 - backImage.getHeight()) / 2 - 10},
                            {240 - scrollImage1.getWidth() - fortImages[0].getWidth() / 4, (320 + backImage.getHeight()) / 2 - fortImages[0].getHeight() - 5}};
                    return true;
            }
            stepIndex++;
            return false;
        }
    }

    //绘制
    public final void paint(Graphics g) {
        // Backdrop, forts and text are drawn inside the opened band; black bars then mask what
        // lies outside the rollers, and the rollers and label go on top.
        g.setColor(0x000000);
        g.fillRect(0, 0, 240, 320);
        // Limits drawing to the band between the rollers, 2 × slideOffset wide and as tall as the
        // backdrop.
        g.setClip(120 - scrollImage2.getWidth() / 2 - slideOffset, (320 - backImage.getHeight()) / 2, slideOffset * 2, backImage.getHeight());
        g.drawImage(backImage, 0, textY - 5, 0);
        for (int i = 0; i < 6; i++) {
            drawFort(g, positions[i][0], positions[i][1], arrowFrames[i], fortIndices[i]);
            if (fireActive[i]) {
                drawFire(g, positions[i][0] + 14, positions[i][1] - 8, fireFrames[i]);
            }
        }
        if (text != null) {
            // setClip replaces the band clip, so the text is bounded only by the window, and the
            // black bars below hide any spill.
            g.setClip(clipX, textY, clipWidth, clipHeight);
            GameUtil.drawWrappedText(g, text, textStartX, textY, backImage.getHeight() - 20, GameUtil.defaultFont, 0xFF);
        } else {
            g.setClip(clipX, textY + 5, clipWidth, clipHeight);
            for (int i = 0; i < textImages.length; i++) {
                // The first image is rightmost, and each next one sits charWidth further left.
                g.drawImage(textImages[i], textStartX - i * charWidth, textY + 5, 0);
            }
        }
        g.setClip(0, 0, 240, 320);
        g.setColor(0x000000);
        g.fillRect(0, 0, 120 - slideOffset, 320);
        g.fillRect(120 + slideOffset, 0, 120 - slideOffset, 320);
        drawRoller(g, 120 - scrollImage2.getWidth() / 2 - slideOffset, (320 - backImage.getHeight()) / 2);
        drawRoller(g, 120 - scrollImage2.getWidth() / 2 + slideOffset, (320 - backImage.getHeight()) / 2);
        g.setColor(0xFF, 0xFF, 0xFF);
        g.setFont(GameUtil.defaultFont);
        // Shown only in mode 0, under the same page condition that onCommand checks.
        if (mode == 0 && currentPage >= skipPage) {
            g.drawString("跳过", 240 - g.getFont().stringWidth("跳过") - 5,
                    320 - g.getFont().getHeight() - 5,
                    0);
        }
    }

    /**
     * The fire sheet holds two frames side by side; the clip exposes one frame and the image is
     * shifted left by frame × half its width.
     */
    private void drawFire(Graphics g, int x, int y, int frame) {
        g.setClip(x, y, fireImage.getWidth() / 2, fireImage.getHeight());
        g.drawImage(fireImage, x - frame * (fireImage.getWidth() / 2), y, 0);
    }

    /**
     * The caps are centred on the backdrop's top and bottom edges. Integer division sets the tile
     * count, so a 200-pixel height with 30-pixel tiles draws 6 tiles and leaves 20 pixels.
     */
    private void drawRoller(Graphics g, int x, int y) {
        g.drawImage(scrollImage2, x, y - scrollImage2.getHeight() / 2, 0);
        g.drawImage(scrollImage2, x, y - scrollImage2.getHeight() / 2 + backImage.getHeight(), 0);
        for (int i = 0; i < backImage.getHeight() / scrollImage1.getHeight(); i++) {
            g.drawImage(scrollImage1, x, y + i * scrollImage1.getHeight(), 0);
        }
    }

    /**
     * The fort sheets hold four frames side by side, frame 0 being idle; the clip takes its width
     * from the first image for both.
     */
    private void drawFort(Graphics g, int x, int y, int frame, int fortIndex) {
        g.setClip(x, y, fortImages[0].getWidth() / 4, fortImages[0].getHeight());
        g.drawImage(fortImages[fortIndex], x - frame * (fortImages[fortIndex].getWidth() / 4), y, 0);
    }

    //更新
    public final void update() {
        // Once the rollers reach the edge, 120 minus half a cap width, slideDone latches, so the
        // later shrinking of slideOffset does not restart the opening.
        if (slideOffset >= 120 - scrollImage2.getWidth() / 2 || slideDone) {
            slideDone = true;
            if (currentPage < skipPage) {
                // The step is charWidth / 12 + 1 pixels per update, so with 16-pixel characters
                // the window widens 2 pixels per update.
                clipWidth += charWidth / 12 + 1;
            } else if (scrollEnabled) {
                // With scrolling on, clipX and textStartX move right together; with the leftward
                // step below, the window stays put while the text slides right under it.
                clipX += charWidth / 12 + 1;
                if (currentPage <= pageCount) {
                    textStartX += charWidth / 12 + 1;
                }
            }
            if (currentPage < pageCount) {
                clipX -= charWidth / 12 + 1;
                if (frameCounter % 12 == 0) {
                    currentPage++;
                }
            } else {
                // After the last page, other modes narrow the window by a character width per
                // update, and frameCounter is raised to 250 so the close starts about 50 updates
                // later.
                if (scrollEnabled && mode != 0) {
                    clipWidth -= charWidth;
                }
                if (frameCounter < 250) {
                    frameCounter = 250;
                }
            }
            // Forts and fires start one at a time, up to six each, only while the window is wider
            // than 10 pixels.
            if (frameCounter++ % 15 == 0 && arrowCount < 6 && clipWidth > 10) {
                arrowFrames[arrowCount] = GameUtil.randomRange(0, 3);
                arrowActive[arrowCount++] = true;
            } else if (frameCounter % 17 == 0 && fireCount < 6 && clipWidth > 10) {
                fireActive[fireCount++] = true;
            }
            for (int i = 0; i < 6; i++) {
                if (arrowActive[i]) {
                    // Active fort frames cycle 1 → 3 → 2 → 1 and never return to idle frame 0.
                    arrowFrames[i] = (arrowFrames[i] + 1) % 3 + 1;
                    if (frameCounter % 5 == 0) {
                        fireFrames[i] = (fireFrames[i] + 1) % 2;
                    }
                } else {
                    arrowFrames[i] = 0;
                }
            }
            // Past 300 the rollers close by 4 per update down to half a cap width, then mode 0
            // switches state and other modes set finished; with scrolling off, as in mode 0 before
            // a skip, the scene stays open.
            if (frameCounter > 300 && slideDone) {
                if (slideOffset > scrollImage2.getWidth() / 2) {
                    if (scrollEnabled) {
                        slideOffset -= 4;
                    }
                } else if (mode == 0) {
                    if (scrollEnabled) {
                        game.switchState(7);
                    }
                } else {
                    finished = true;
                }
            }
        } else {
            slideOffset += 4;
        }
    }

    public final void onKeyPressed(int i) {
    }

    public final void onKeyReleased(int i) {
    }

    /**
     * paint and update must not run after this, since they dereference these fields.
     */
    public final void release() {
        fireImage = null;
        backImage = null;
        fortImages = null;
        scrollImage1 = null;
        scrollImage2 = null;
        fireFrames = null;
        arrowFrames = null;
        fortIndices = null;
        text = null;
        System.gc();
    }

    /**
     * Skip works only once currentPage reaches skipPage. Mode 0 enables scrolling and moves
     * frameCounter past 300 so update closes the scroll; other modes finish at once.
     */
    public final void onCommand(Command c) {
        if (mode == 0) {
            if (c == game.uiController.skipCommand && GameMain.currentScene != null && currentPage >= skipPage) {
                scrollEnabled = true;
                frameCounter = 350;
            }
        } else {
            if (c == game.uiController.skipCommand && currentPage >= skipPage) {
                frameCounter = 350;
                finished = true;
            }
        }
    }
}
