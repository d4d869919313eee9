/*
 * Animated scene that shows a background, a hero animation placed at (120, 160) and six petal
 * sprites drifting down and left across a 240 by 320 area, with a skip label in the bottom-right
 * corner. update advances the hero every fifth call and moves each petal, paint draws the current
 * frame, and release drops the images and sprites. The key and command handlers do nothing.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class TaskScreen extends Scene {
    private AnimSprite heroAnimation;
    public Image flowerImage;
    public Image backgroundImage;
    public Sprite[] flowers = null;
    private int frameCounter;
    public boolean moveStarted = false;
    private int direction;

    public TaskScreen(GameMain gm) {
        loadAssets();
    }

    public final boolean loadAssets() {
        backgroundImage = GameUtil.loadImage("/res/heromove/heroback.png");
        flowerImage = GameUtil.loadImage("/res/heromove/huaban.png");
        heroAnimation = new AnimSprite("/res/heromove/heromove.andyliu", "/res/heromove/heromove.png");
        heroAnimation.setPosition(120, 160);
        flowers = new Sprite[6];
        for (int i = 0; i < flowers.length; i++) {
            // The petal image holds six frames side by side, so each frame is a sixth of its
            // width.
            flowers[i] = new Sprite(flowerImage, flowerImage.getWidth() / 6, flowerImage.getHeight());
            int randomY = GameUtil.randomRange(0, 300);
            int randomX = GameUtil.randomRange(0, 240);
            // Petals start above the top edge, up to 300 pixels up, so they enter the screen at
            // staggered times.
            flowers[i].setPosition(flowers[0].getWidth() + randomX, -randomY);
            // Each frame is listed twice, so the petal's animation advances at half the update
            // rate.
            flowers[i].setFrameSequence(new int[]{0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5});
        }
        return true;
    }

    public final void paint(Graphics g) {
        g.drawImage(backgroundImage, 0, 0, 0);
        heroAnimation.paint(g);
        for (int i = 0; i < flowers.length; i++) {
            flowers[i].paint(g);
        }
        g.setColor(0xffffff);
        // Right-aligned 5 pixels in from the right and bottom edges, using the default font's
        // string width and height.
        g.drawString("跳过", 240 - GameUtil.defaultFont.stringWidth("跳过") - 5,
                320 - GameUtil.defaultFont.getHeight() - 5, 0);
    }

    private void moveFlower(Sprite flower) {
        // The direction is picked once for the whole screen, so all petals drift the same way:
        // steeply (1 left, 3 down) or shallowly (3 left, 1 down) on each update.
        if (!moveStarted) {
            moveStarted = true;
            direction = GameUtil.randomRange(0, 1);
        }
        switch (direction) {
            case 0:
                flower.move(-1, 3);
                break;
            case 1:
                flower.move(-3, 1);
                break;
        }
        // A petal that leaves the left or bottom edge is placed back above the top, at most 100
        // pixels up, so respawned petals arrive sooner than in the initial spread.
        if (flower.getX() < 0 | flower.getY() > 320) {
            int randomY = GameUtil.randomRange(0, 100);
            int randomX = GameUtil.randomRange(0, 240);
            flower.setPosition(flowers[0].getWidth() + randomX, -randomY);
        }
    }

    public final void update() {
        // The hero advances when the counter reads 0, 5, 10 and so on, once every five updates,
        // while petals move on every update.
        if (frameCounter++ % 5 == 0) heroAnimation.update();
        for (int i = 0; i < flowers.length; i++) {
            flowers[i].nextFrame();
            moveFlower(flowers[i]);
        }
    }

    public final void release() {
        heroAnimation = null;
        backgroundImage = null;
        flowers = null;
        flowerImage = null;
    }

    public final void onKeyPressed(int key) {
    }

    public final void onKeyReleased(int key) {
    }

    public final void onCommand(Command c) {
    }

}
