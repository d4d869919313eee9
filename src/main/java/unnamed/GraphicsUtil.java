/*
 * Draws parts of sprite sheets on an MIDP Graphics. drawHorizontalClip and drawVerticalClip show
 * one fixed-size frame by clipping to a window and offsetting the whole sheet. The framed-box
 * methods tile four edge images and then draw four corner frames through drawHorizontalClip.
 * drawNumber and drawSymbol pick digit or symbol frames from a sheet of equal-width frames. Each
 * clipped draw resets the clip to a 240×320 area afterwards, so callers get that clip back rather
 * than their own.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 图形绘制工具类。
 * <p>
 * 提供垂直/水平裁剪绘制、带边框框绘制、裁剪到框内的边框绘制、数字绘制、符号绘制等功能。
 * </p>
 */
public final class GraphicsUtil {

    /** 纵向裁剪绘制。
        绘制图像指定行数的区域 */
    public static void drawVerticalClip(Graphics g, Image source, int row, int clipWidth, int rowHeight, int x, int y) {
        // The clip is clipWidth wide and rowHeight tall. The sheet is shifted up by row strips
        // so that strip lands in the window, e.g. row 2 with rowHeight 16 draws the sheet at
        // y-32.
        g.setClip(x, y, clipWidth, rowHeight);
        // Anchor 20 is TOP|LEFT in MIDP Graphics, so x and y place the sheet's top-left corner.
        g.drawImage(source, x, y - row * rowHeight, 20);
        g.setClip(0, 0, 240, 320);
    }

    /** 横向裁剪绘制。
        绘制图像指定列数的区域 */
    public static void drawHorizontalClip(Graphics g, Image source, int col, int colWidth, int colHeight, int x, int y) {
        g.setClip(x, y, colWidth, colHeight);
        // Frame col starts col*colWidth from the sheet's left edge, so the sheet moves left by
        // that much, e.g. col 3 with colWidth 8 draws the sheet at x-24.
        g.drawImage(source, x - col * colWidth, y, 20);
        g.setClip(0, 0, 240, 320);
    }

    /** 绘制边框框。
        用 4 张边框图片平铺四边，再从角图中取 4 帧绘制四个角 */
    public static void drawFramedBox(Graphics g, Image[] borderPieces, Image corners,
                                     int x, int y, int width, int height) {
        // Tile counts use integer division, so any remainder stays uncovered, e.g. width 100 with
        // 16-pixel pieces draws 6 tiles over 96 pixels. Pieces 0 and 1 run along the top and
        // bottom, and 2 and 3 run down the left and right.
        int colCount = width / borderPieces[0].getWidth();
        int colHeight = borderPieces[2].getHeight();
        int rowCount = height / colHeight;

        for (int i = 0; i < colCount; i++) {
            g.drawImage(borderPieces[0], x + borderPieces[0].getWidth() * i, y, 20);
            g.drawImage(borderPieces[1], x + borderPieces[0].getWidth() * i,
                    y + height - borderPieces[0].getHeight(), 20);
        }

        for (int j = 0; j < rowCount; j++) {
            g.drawImage(borderPieces[2], x, y + borderPieces[2].getHeight() * j, 20);
            g.drawImage(borderPieces[3],
                    x + width - borderPieces[2].getWidth(), y + borderPieces[2].getHeight() * j, 20);
        }

        // The corner sheet holds four frames, each a quarter of its width: 0 top-left, 1
        // top-right, 2 bottom-left and 3 bottom-right.
        drawHorizontalClip(g, corners, 0, corners.getWidth() >> 2, corners.getHeight(), x, y);
        drawHorizontalClip(g, corners, 1, corners.getWidth() >> 2, corners.getHeight(),
                x + width - (corners.getWidth() >> 2), y);
        drawHorizontalClip(g, corners, 2, corners.getWidth() >> 2, corners.getHeight(),
                x, y + height - corners.getHeight());
        drawHorizontalClip(g, corners, 3, corners.getWidth() >> 2, corners.getHeight(),
                x + width - (corners.getWidth() >> 2), y + height - corners.getHeight());
    }

    /** 绘制裁剪到框内的边框框。
        与 drawFramedBox 相同，但先裁剪到框区域，并多平铺一块以铺满边缘 */
    public static void drawFramedBoxClipped(Graphics g, Image[] borderPieces, Image corners,
                                            int x, int y, int width, int height) {
        // One extra tile covers the remainder, and the clip set below cuts it at the box edge,
        // e.g. width 100 with 16-pixel pieces draws 7 tiles.
        int colCount = width / borderPieces[0].getWidth() + 1;
        int colHeight = borderPieces[2].getHeight();
        int rowCount = height / colHeight + 1;

        g.setClip(x, y, width, height);

        for (int i = 0; i < colCount; i++) {
            g.drawImage(borderPieces[0], x + borderPieces[0].getWidth() * i, y, 20);
            g.drawImage(borderPieces[1], x + borderPieces[0].getWidth() * i,
                    y + height - borderPieces[0].getHeight(), 20);
        }

        for (int j = 0; j < rowCount; j++) {
            g.drawImage(borderPieces[2], x, y + borderPieces[2].getHeight() * j, 20);
            g.drawImage(borderPieces[3],
                    x + width - borderPieces[2].getWidth(), y + borderPieces[2].getHeight() * j, 20);
        }

        // drawHorizontalClip replaces the box clip, so the corners are not limited to the box and
        // the clip is 240×320 on return.
        drawHorizontalClip(g, corners, 0, corners.getWidth() >> 2, corners.getHeight(), x, y);
        drawHorizontalClip(g, corners, 1, corners.getWidth() >> 2, corners.getHeight(),
                x + width - (corners.getWidth() >> 2), y);
        drawHorizontalClip(g, corners, 2, corners.getWidth() >> 2, corners.getHeight(),
                x, y + height - corners.getHeight());
        drawHorizontalClip(g, corners, 3, corners.getWidth() >> 2, corners.getHeight(),
                x + width - (corners.getWidth() >> 2),
                y + height - corners.getHeight());
    }

    /** 绘制数字。
        将整数逐位拆分后逐位绘制数字图形 */
    public static final int drawNumber(Graphics g, Image digitSheet, int number,
                                       int x, int y, int frameCount) {
        String numStr = Integer.toString(number);
        // Drawing starts 2 pixels right of x. The return value is the x just past the last digit,
        // so further drawing can continue from there.
        int cursorX = x + 2;
        for (int i = numStr.length(); i > 0; i--) {
            // The i-th digit from the right is number mod 10^i divided by 10^(i-1). For 305 this
            // gives 305/100=3, then 5/10=0, then 5/1=5, and each digit selects that frame of the
            // sheet.
            int digit = number % power(10, i);
            int divisor = i - 1 < 1 ? 1 : power(10, i - 1);
            drawHorizontalClip(g, digitSheet, digit / divisor, digitSheet.getWidth() / frameCount,
                    digitSheet.getHeight(), cursorX, y);
            cursorX += digitSheet.getWidth() / frameCount;
        }
        return cursorX;
    }

    /** 绘制符号。
        绘制数字帧表中的第 10 帧 */
    public static final int drawSymbol(Graphics g, Image symbolSheet, int x, int y, int totalSymbols) {
        // Frame 10 is drawn, and the returned x sits 2 pixels left of that frame's right edge.
        int col = 10;
        drawHorizontalClip(g, symbolSheet, col, symbolSheet.getWidth() / totalSymbols,
                symbolSheet.getHeight(), x, y);
        int endX = x + symbolSheet.getWidth() / totalSymbols;
        return endX - 2;
    }

    /** 计算幂值。 */
    private static int power(int base, int exp) {
        int original = base;
        // exp 0 gives 1 and a negative exp returns base unchanged. Otherwise base is multiplied
        // exp-1 more times, e.g. power(10,3) is 1000.
        if (exp == 0) return 1;
        if (exp == 1) return base;
        if (exp > 1) {
            for (int i = 0; i < exp - 1; i++) {
                base *= original;
            }
            return base;
        }
        return base;
    }

}
