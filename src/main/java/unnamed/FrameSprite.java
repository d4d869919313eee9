package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// ─── FrameSprite ─── sprite carrying animation parameters
public final class FrameSprite extends Sprite {
    /**
     * The argument names differ from the fields they fill: oneshot goes to loopCount, priority to
     * offsetX and style to offsetY. frameIndices, frameDurations and currentFrame are left unset
     * here.
     */
    public FrameSprite(Image sheet, int frameW, int frameH, int startVal,
                       int endVal, int delay, int oneshot, int priority,
                       int style, int screenX, int screenY, int flipMode) {
        super(sheet, frameW, frameH);
        startFrame  = startVal;
        endFrame    = endVal;
        frameDelay  = delay;
        loopCount   = oneshot;
        offsetX     = priority;
        offsetY     = style;
        transform   = flipMode;

        setPosition(screenX, screenY);
        setVisible(true);

        // Flip modes 0–3 all apply transform 0, and other values keep the Sprite's initial
        // transform.
        switch (transform) {
            case 0: setTransform(0); break;
            case 1: setTransform(0); break;
            case 2: setTransform(0); break;
            case 3: setTransform(0); break;
            default: break;
        }
    }

    public int[] frameIndices;
    public int[] frameDurations;
    public int startFrame;
    public int endFrame;
    public int currentFrame;
    public int frameDelay;
    public int loopCount;
    public int offsetX;
    public int offsetY;
    private int transform;
}
