/*
 * Loads a binary sprite description of image regions, frames and animation sequences from a
 * resource, then steps through a sequence and draws its current frame from one shared image. A
 * frame lists placed regions and its bounds, and a sequence lists frame indices plus one transform
 * for every frame it shows. sequenceIndex selects the sequence and frameIndex the position within
 * it. Every getter that reads the current frame goes through getCurrentPart, so setSequence must
 * come before setFrame. paintAt combines each region's own transform with the sequence transform
 * through transformTable, moves the region offsets to match, and skips regions outside the clip.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;

public class AnimSprite {

    /**
     * Indexed [region transform][sequence transform] using the Sprite TRANS_* values 0 to 7, and
     * gives the transform paintAt passes to drawRegion. Row 0 returns the sequence transform
     * unchanged; for example row 2 (TRANS_MIRROR) with column 3 (TRANS_ROT180) gives 1
     * (TRANS_MIRROR_ROT180).
     */
    public static final int[][] transformTable = {
        {0, 1, 2, 3, 4, 5, 6, 7},
        {1, 0, 3, 2, 5, 4, 7, 6},
        {2, 3, 0, 1, 6, 7, 4, 5},
        {3, 2, 1, 0, 7, 6, 5, 4},
        {4, 6, 5, 7, 0, 2, 1, 3},
        {5, 7, 4, 6, 1, 3, 0, 2},
        {6, 4, 7, 5, 2, 0, 3, 1},
        {7, 5, 6, 4, 3, 1, 2, 0},};

    static {
        int[][] inverseTable = {
            {6, 5, 2, 1},
            {7, 4, 3, 0},
            {4, 7, 0, 3},
            {5, 6, 1, 2},
            {1, 2, 5, 6},
            {0, 3, 4, 7},
            {3, 0, 7, 4},
            {2, 1, 6, 5},};
    }

    /**
     * One row per sequence: [row length, entry count, paired flag, sequence transform], then count
     * frame indices, or count pairs whose first value is the frame index.
     */
    public int[][] sequences;
    public int sequenceCount;
    /**
     * One row per frame: [row length, placed-region count, second list count, pair count, top,
     * bottom, left, right], then four ints per placed region (region index, x offset, y offset,
     * transform), four per second-list entry and two per pair.
     */
    public int[][] frames;
    public int frameCount;
    /**
     * Each row is a source rectangle in the image, in the order x, y, width, height.
     */
    public int[][] regions;
    public int regionCount;
    /**
     * Selects a row of sequences; frameIndex is a position within that row's entry list, not an
     * index into frames.
     */
    public int sequenceIndex;
    public int frameIndex;
    public Image image;
    public int posX;
    public int posY;
    public int monsterId;
    /**
     * Subtracted from the drawing point in paintAt, so the frame is drawn shifted left and up by
     * this amount; the bounds getters ignore it.
     */
    public int offsetX;
    public int offsetY;
    public String name;
    public int state;
    /**
     * Set true at the end of a successful load or copied from another sprite; paintAt draws
     * nothing while it is false.
     */
    public boolean loaded;
    public long timestamp;
    /**
     * Cleared by every call that changes the current sequence or frame.
     */
    public boolean dirty;
    public boolean flipped;

    public AnimSprite(String spriteFile, Image frameImage) {
        load(spriteFile, frameImage);
    }

    /**
     * If the image fails to load, frameImage stays null, so setImage throws inside load after the
     * tables are read; load catches it and loaded stays false.
     */
    public AnimSprite(String spriteFile, String imagePath) {
        Image frameImage = null;
        try {
            frameImage = Image.createImage(imagePath);
        } catch (IOException iOException) {
            System.out.println("can't load spx image\n");
        }
        load(spriteFile, frameImage);
    }

    /**
     * File layout: signature int, version byte 0x21, byte-order byte 1, then regions, frames and
     * sequences, all as big-endian ints. Any exception is only printed, leaving loaded false, and
     * the stream is closed either way.
     */
    public final void load(String spriteFile, Image frameImage) {
        InputStream is = null;
        try {
            // The lookup goes through this class (String's loader finds no game resources on a
            // module JVM), so a path without a leading slash resolves relative to its package.
            is = getClass().getResourceAsStream(spriteFile);
            // A missing resource gives a null stream; the first read then throws and is caught
            // below like any format error.
            DataInputStream dis = new DataInputStream(is);

            // "SPRX" file signature
            int code = 0x53505258;

            if (dis.readInt() != code) {
                throw new Exception("invalid SpriteX format\n");
            }
            if (dis.readByte() != 0x21) {
                throw new Exception("version no matching\n");
            }
            if (dis.readByte() != 1) {
                throw new Exception("byte sequence error\n");
            }

            //Read the regions
            this.regionCount = dis.readInt();
            // Four ints per region, in the order paintAt reads them.
            this.regions = new int[this.regionCount][4];
            for (int j = 0; j < this.regionCount; ++j) {
                this.regions[j][0] = dis.readInt();
                this.regions[j][1] = dis.readInt();
                this.regions[j][2] = dis.readInt();
                this.regions[j][3] = dis.readInt();
            }

            //read the frames
            this.frameCount = dis.readInt();
            this.frames = new int[this.frameCount][];
            for (int j = 0; j < this.frameCount; ++j) {
                int regionListCount = dis.readInt();
                int regionFrameCount = dis.readInt();
                int emptyFrameCount = dis.readInt();
                // Eight header slots plus the three lists; for example 2 placed regions, 1
                // second-list entry and 1 pair give 8 + 8 + 4 + 2 = 22 ints.
                int size = 8 + regionListCount * 4 + regionFrameCount * 4 + emptyFrameCount * 2;
                this.frames[j] = new int[size];
                // Slot 0 keeps the row length, which the copy constructor uses to size its copy.
                this.frames[j][0] = size;
                this.frames[j][1] = regionListCount;
                this.frames[j][2] = regionFrameCount;
                this.frames[j][3] = emptyFrameCount;
                // Slots 4 to 7 are the frame bounds read by getTop, getBottom, getLeft and
                // getRight, relative to the sprite position.
                this.frames[j][4] = dis.readInt();
                this.frames[j][5] = dis.readInt();
                this.frames[j][6] = dis.readInt();
                this.frames[j][7] = dis.readInt();

                // index walks the row so each list starts right after the previous one.
                int index = 8;
                for (int i = 0; i < regionListCount; ++i) {
                    this.frames[j][0 + index] = dis.readInt();
                    this.frames[j][1 + index] = dis.readInt();
                    this.frames[j][2 + index] = dis.readInt();
                    this.frames[j][3 + index] = dis.readInt();
                    index += 4;
                }
                for (int i = 0; i < regionFrameCount; ++i) {
                    this.frames[j][0 + index] = dis.readInt();
                    this.frames[j][1 + index] = dis.readInt();
                    this.frames[j][2 + index] = dis.readInt();
                    this.frames[j][3 + index] = dis.readInt();
                    index += 4;
                }
                for (int i = 0; i < emptyFrameCount; ++i) {
                    this.frames[j][0 + index] = dis.readInt();
                    this.frames[j][1 + index] = dis.readInt();
                    index += 2;
                }
            }

            //read the sequences
            this.sequenceCount = dis.readInt();
            this.sequences = new int[this.sequenceCount][];
            for (int i = 0; i < this.sequenceCount; ++i) {
                int count = dis.readInt();
                int isPaired = 0;
                int size = 0;
                // The paired flag is a single byte; a paired sequence stores two ints per entry,
                // so 3 entries give 4 + 6 = 10 slots, otherwise 4 + 3 = 7.
                if ((isPaired = dis.readByte()) == 1) {
                    size = 4 + count * 2;
                } else {
                    size = 4 + count;
                }
                this.sequences[i] = new int[size];
                this.sequences[i][0] = size;
                this.sequences[i][1] = count;
                this.sequences[i][2] = isPaired;
                // Slot 3 is returned by getTransform, and paintAt uses it as the transform applied
                // to the whole frame.
                this.sequences[i][3] = dis.readInt();

                int index = 4;
                if (isPaired == 1) {
                    for (int j = 0; j < count; ++j) {
                        this.sequences[i][index + 0] = dis.readInt();
                        this.sequences[i][index + 1] = dis.readInt();
                        index += 2;
                    }
                } else {
                    for (int j = 0; j < count; ++j) {
                        this.sequences[i][index] = dis.readInt();
                        ++index;
                    }
                }
            }

            // setImage throws on a null image, so loaded is set only when an image is present.
            setImage(frameImage);
            this.loaded = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Deep-copies the tables using each row's stored length in slot 0, but shares the image.
     * offsetX, offsetY, monsterId, name and state are not copied and keep their defaults.
     */
    public AnimSprite(AnimSprite sprite) {
        this.sequenceCount = sprite.sequenceCount;
        this.frameCount = sprite.frameCount;
        this.regionCount = sprite.regionCount;

        this.sequences = new int[this.sequenceCount][];
        this.frames = new int[this.frameCount][];
        this.regions = new int[this.regionCount][];

        for (int j = 0; j < this.sequenceCount; ++j) {
            int size = sprite.sequences[j][0];
            this.sequences[j] = new int[size];
            System.arraycopy(sprite.sequences[j], 0, this.sequences[j], 0, size);
        }
        for (int i = 0; i < this.frameCount; ++i) {
            int size = sprite.frames[i][0];
            this.frames[i] = new int[size];
            System.arraycopy(sprite.frames[i], 0, this.frames[i], 0, size);
        }
        for (int k = 0; k < this.regionCount; ++k) {
            this.regions[k] = new int[4];
            System.arraycopy(sprite.regions[k], 0, this.regions[k], 0, 4);
        }

        // Sequence and frame position are copied, so the copy shows the same frame until it is
        // changed.
        this.sequenceIndex = sprite.sequenceIndex;
        this.frameIndex = sprite.frameIndex;
        this.image = sprite.image;
        this.posX = sprite.posX;
        this.posY = sprite.posY;
        this.loaded = sprite.loaded;
        this.timestamp = sprite.timestamp;
        this.dirty = sprite.dirty;
        this.flipped = sprite.flipped;
    }

    /**
     * load relies on this throw to leave loaded false when no image was given.
     */
    public final void setImage(Image image) {
        if (image == null) {
            throw new NullPointerException();
        }
        this.image = image;
    }

    /**
     * frameIndex returns to 0 because the old position may exceed the new sequence's entry count.
     */
    public final void setSequence(int index) {
        if ((index < 0) || (index >= this.sequenceCount)) {
            throw new IndexOutOfBoundsException();
        }
        this.sequenceIndex = index;
        this.frameIndex = 0;
        this.dirty = false;
    }

    /**
     * The bound is the current sequence's entry count, so choose the sequence first.
     */
    public final void setFrame(int index) {
        if ((index < 0) || (index >= getFrameCount())) {
            throw new IndexOutOfBoundsException();
        }
        this.frameIndex = index;
        this.dirty = false;
    }

    /**
     * Sprite TRANS_* value for every frame of the current sequence; 0 makes paintAt use each
     * region's own transform and offsets unchanged.
     */
    public final int getTransform() {
        return this.sequences[this.sequenceIndex][3];
    }

    /**
     * Advances and wraps: with 4 entries, index 3 goes to 0. A sequence with an entry count of 0
     * makes the modulo throw ArithmeticException.
     */
    public final void update() {
        this.frameIndex = ((this.frameIndex + 1) % getFrameCount());
        this.dirty = false;
    }

    /**
     * Steps back and wraps from 0 to the last entry.
     */
    public final void previousFrame() {
        if (this.frameIndex == 0) {
            this.frameIndex = (getFrameCount() - 1);
        } else {
            this.frameIndex -= 1;
        }
        this.dirty = false;
    }

    /**
     * Returns the frames index at frameIndex; paired entries take two slots, so entry 2 is read
     * from slot 8 when paired and slot 6 otherwise.
     */
    public final int getCurrentPart() {
        if (isPaired()) {
            return this.sequences[this.sequenceIndex][4 + this.frameIndex * 2];
        }
        return this.sequences[this.sequenceIndex][4 + this.frameIndex];
    }

    /**
     * Entry count of the current sequence, not frameCount, which counts all frames in the file.
     */
    public final int getFrameCount() {
        return this.sequences[this.sequenceIndex][1];
    }

    public final boolean isPaired() {
        if (this.sequences[this.sequenceIndex][2] == 1) {
            return true;
        }
        return false;
    }

    /**
     * Edges are inclusive, so rectangles that only touch count as overlapping: x1 = 0, w1 = 10 and
     * x2 = 10 give true. The test gives the same result with the two rectangles swapped.
     */
    public static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        if ((y2 + h2 >= y1) && (y2 <= y1 + h1)) {
            if ((x2 + w2 >= x1) && (x2 <= x1 + w1)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The rectangle is in map pixels. Against a TiledLayer it hits only non-empty cells it
     * overlaps; against any other layer it tests the layer's bounds.
     */
    public static boolean intersects(Layer layer, int x, int y, int width, int height) {
        if (layer instanceof TiledLayer) {
            TiledLayer tiles = (TiledLayer) layer;
            // Converts the rectangle's first and last pixel to cell indices; for a layer at x 0
            // with 16-pixel cells, x 20 and width 10 cover pixels 20 to 29, giving columns 1 to 1.
            int firstCol = (x - tiles.getX()) / tiles.getCellWidth();
            int lastCol = (x + width - 1 - tiles.getX()) / tiles.getCellWidth();
            int firstRow = (y - tiles.getY()) / tiles.getCellHeight();
            int lastRow = (y + height - 1 - tiles.getY()) / tiles.getCellHeight();
            // Clamping keeps getCell in range; a rectangle wholly past the right or bottom edge
            // leaves first above last and the loops do nothing.
            if (firstCol < 0) firstCol = 0;
            if (firstRow < 0) firstRow = 0;
            if (lastCol > tiles.getColumns() - 1) lastCol = tiles.getColumns() - 1;
            if (lastRow > tiles.getRows() - 1) lastRow = tiles.getRows() - 1;
            for (int row = firstRow; row <= lastRow; row++) {
                for (int col = firstCol; col <= lastCol; col++) {
                    // Cell value 0 is an empty cell in TiledLayer, so only painted cells count as
                    // hits.
                    if (tiles.getCell(col, row) != 0) {
                        return true;
                    }
                }
            }
            return false;
        }
        return intersects(layer.getX(), layer.getY(), layer.getWidth(), layer.getHeight(), x, y, width, height);
    }

    public final void setPosition(int x, int y) {
        this.posX = x;
        this.posY = y;
    }

    public final void translate(int x, int y) {
        this.posX += x;
        this.posY += y;
    }

    /**
     * Returns posX minus the current frame's width, which is its right bound minus its left bound;
     * getY does the same with posY and the height.
     */
    public final int getX() {
        return this.posX - getWidth();
    }

    public final int getY() {
        return this.posY - getHeight();
    }

    /**
     * Bounds from slots 4 to 7 of the current frame, shifted by the sprite position; offsetX and
     * offsetY are not included.
     */
    public final int getTop() {
        return this.frames[getCurrentPart()][4] + this.posY;
    }

    public final int getBottom() {
        return this.frames[getCurrentPart()][5] + this.posY;
    }

    public final int getLeft() {
        return this.frames[getCurrentPart()][6] + this.posX;
    }

    public final int getRight() {
        return this.frames[getCurrentPart()][7] + this.posX;
    }

    public final int getWidth() {
        return getRight() - getLeft();
    }

    public final int getHeight() {
        return getBottom() - getTop();
    }

    /**
     * Draws only the placed-region list of the current frame, whose count is in slot 1; the second
     * list and the pairs are not drawn here.
     */
    public final void paintAt(Graphics g, int x, int y) {
        if (g == null) {
            throw new NullPointerException();
        }
        if (!(this.loaded)) {
            return;
        }

        // offsetX and offsetY move the anchor left and up; the clip is read once and used to cull
        // each region.
        int dx = x - this.offsetX;
        int dy = y - this.offsetY;
        int clipx = g.getClipX();
        int clipy = g.getClipY();
        int clipw = g.getClipWidth();
        int cliph = g.getClipHeight();

        int transformCode;

        // With no sequence transform each region is drawn at its stored offset from the anchor
        // with its own transform.
        if ((transformCode = getTransform()) == 0) {
            int index = 0;
            int currentPart = getCurrentPart();

            for (int i = this.frames[currentPart][1], j = 8; index < i; ++index, j += 4) {
                int area = this.frames[currentPart][0 + j];
                int px = this.frames[currentPart][1 + j] + dx;
                int py = this.frames[currentPart][2 + j] + dy;
                int transform = this.frames[currentPart][3 + j];

                int rx = this.regions[area][0];
                int ry = this.regions[area][1];
                int rw = this.regions[area][2];
                int rh = this.regions[area][3];
                // Regions lying wholly outside the clip are skipped.
                if (intersects(px, py, rw, rh, clipx, clipy, clipw, cliph)) {
                    drawRegion(g, this.image, rx, ry, rw, rh,
                            transform, px, py, Graphics.TOP | Graphics.LEFT);
                }
            }
        } else {
            int index = 0;
            int currentPart = getCurrentPart();

            for (int i = this.frames[currentPart][1], j = 8; index < i; ++index, j += 4) {
                int area = this.frames[currentPart][0 + j];
                int px = this.frames[currentPart][1 + j] + dx;
                int py = this.frames[currentPart][2 + j] + dy;
                int transform = this.frames[currentPart][3 + j];

                int rx = this.regions[area][0];
                int ry = this.regions[area][1];
                int rw = this.regions[area][2];
                int rh = this.regions[area][3];

                // rpx and rpy are the negated region offsets, used to mirror or rotate each offset
                // around the anchor.
                int rpx = dx - px;
                int rpy = dy - py;
                // Combined transform for this region; the switch below moves the region's top-left
                // corner to match it.
                transform = transformTable[transform][transformCode];
                // Example for TRANS_MIRROR: a region 10 wide at x offset 5 covers dx+5 to dx+15;
                // rpx is -5, so px becomes dx - 15 and the region covers dx-15 to dx-5. TRANS_NONE
                // cannot reach this branch, so it has no case.
                switch (transformCode) {
                    case Sprite.TRANS_MIRROR_ROT180:
                        py = dy - (rh - rpy);
                        break;
                    case Sprite.TRANS_MIRROR:
                        px = dx - (rw - rpx);
                        break;
                    case Sprite.TRANS_ROT180:
                        px = dx - (rw - rpx);
                        py = dy - (rh - rpy);
                        break;
                    case Sprite.TRANS_MIRROR_ROT270:
                        px = dx - rpy;
                        py = dy - rpx;
                        break;
                    case Sprite.TRANS_ROT90:
                        px = dx - (rh - rpy);
                        py = dy - rpx;
                        break;
                    case Sprite.TRANS_ROT270:
                        px = dx - rpy;
                        py = dy - (rw - rpx);
                        break;
                    case Sprite.TRANS_MIRROR_ROT90:
                        px = dx - (rh - rpy);
                        py = dy - (rw - rpx);
                        break;
                }
                // Transforms 4 to 7 turn by a quarter turn, so the drawn size is rh by rw and the
                // clip test swaps width and height.
                if (intersects(px, py, transform > 3 ? rh : rw, transform > 3 ? rw : rh, clipx, clipy, clipw, cliph)) {
                    drawRegion(g, this.image, rx, ry, rw, rh,
                            transform, px, py, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    /**
     * Draws with the sprite position as the anchor.
     */
    public final void paint(Graphics g) {
        paintAt(g, this.posX, this.posY);
    }

    public static void drawRegion(Graphics g, Image src, int x_src, int y_src, int width, int height, int transform, int x_dest, int y_dest, int anchor) {
        g.drawRegion(src, x_src, y_src, width, height, transform, x_dest, y_dest, anchor);
    }
}
