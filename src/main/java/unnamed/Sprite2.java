package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * UI sprite cut from an image of equal cells. index picks the column, frame the row; a column or
 * row count of 0 means one. mode 1 draws the cell mirrored. After startAnim the columns are
 * stepped in turn, one every stepInterval milliseconds.
 */
public final class Sprite2 {
    private Image image;
    private int columns;
    private int rows;
    private int cellWidth;
    private int cellHeight;
    public int frame;
    public int index;
    public int mode;
    public int stepInterval;
    public int baseX;
    public int baseY;
    private boolean animating;
    private long lastStep;

    public Sprite2() {
    }

    public Sprite2(Image image, int columns, int rows, int mode) {
        this.mode = mode;
        this.setIcon(image, columns, rows);
    }

    public final void setIcon(Image image, int columns, int rows) {
        this.image = image;
        // Counts below 1 become 1, so the cell sizes and the column wrap in paint never divide by
        // zero.
        this.columns = columns < 1 ? 1 : columns;
        this.rows = rows < 1 ? 1 : rows;
        // The image must not be null. Leftover pixels are dropped; for example, 100 px over 3
        // columns gives 33 px cells.
        this.cellWidth = image.getWidth() / this.columns;
        this.cellHeight = image.getHeight() / this.rows;
    }

    public final void setPosition(int x, int y) {
        this.baseX = x;
        this.baseY = y;
    }

    public final int getWidth() {
        return this.cellWidth;
    }

    public final int getHeight() {
        return this.cellHeight;
    }

    public final void startAnim() {
        this.animating = true;
        this.index = 0;
        this.lastStep = System.currentTimeMillis();
    }

    public final void paint(Graphics g) {
        if (this.image == null) {
            return;
        }
        // The animation advances only while the sprite is painted, and by at most one column per
        // paint, however much time has passed.
        if (this.animating && System.currentTimeMillis() - this.lastStep >= this.stepInterval) {
            this.lastStep = System.currentTimeMillis();
            // After the last column it wraps to column 0.
            this.index = (this.index + 1) % this.columns;
        }
        // An index or frame out of range draws cell 0, so drawRegion never reads outside the
        // image.
        int col = this.index < 0 || this.index >= this.columns ? 0 : this.index;
        int row = this.frame < 0 || this.frame >= this.rows ? 0 : this.frame;
        // The sprite sets its own clip, so a narrower clip left by the caller does not cut it.
        g.setClip(0, 0, 240, 320);
        g.drawRegion(this.image, col * this.cellWidth, row * this.cellHeight, this.cellWidth, this.cellHeight,
                this.mode == 1 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, this.baseX, this.baseY, Graphics.TOP | Graphics.LEFT);
        // The full-screen clip is left set for whatever draws next.
        g.setClip(0, 0, 240, 320);
    }
}
