package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// ─── FrameSprite ─── map portal carrying where it leads
public final class FrameSprite extends Sprite {
    /**
     * stage and arrival go to targetStage and arrivalCode, toX and toY to targetX and targetY, and
     * cameraX and cameraY to targetCameraX and targetCameraY. blockingEventIds, openScriptRanges
     * and minLevel are left unset here.
     */
    public FrameSprite(Image sheet, int frameW, int frameH, int stage,
                       int arrival, int toX, int toY, int cameraX,
                       int cameraY, int screenX, int screenY, int flipMode) {
        super(sheet, frameW, frameH);
        targetStage   = stage;
        arrivalCode   = arrival;
        targetX       = toX;
        targetY       = toY;
        targetCameraX = cameraX;
        targetCameraY = cameraY;
        transform     = flipMode;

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

    public int[] blockingEventIds;
    public int[] openScriptRanges;
    public int targetStage;
    public int arrivalCode;
    public int minLevel;
    public int targetX;
    public int targetY;
    public int targetCameraX;
    public int targetCameraY;
    private int transform;
}
