package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Scroll indicator of the menu lists: a track of the given height with a thumb at
 * position / (count - 1) of it. Drawn only while visible.
 */
public final class ScrollBar {
    public boolean visible;
    private int x;
    private int y;
    private int height;
    private int count;
    private int position;

    public ScrollBar() {
    }

    public final void setBounds(int x, int y, int height) {
        this.x = x;
        this.y = y;
        this.height = height;
    }

    public final void setCount(int count) {
        this.count = count;
    }

    public final void setScroll(int position) {
        this.position = position;
    }

    public final void paint(Graphics g, int color) {
        if (!this.visible) {
            return;
        }
        int thumb = 10;
        int top = this.y;
        if (this.count > 1) {
            // For example, height 100, count 5 and position 2 give y + 90 * 2 / 4 = y + 45, and
            // the last position sets the thumb on the bottom. With count 0 or 1 the thumb stays at
            // the top, and nothing is divided by zero.
            top = this.y + (this.height - thumb) * this.position / (this.count - 1);
        }
        g.setColor(color);
        // drawRect covers width + 1 and height + 1 pixels, so the track is 5 px wide like the
        // thumb and exactly height px tall.
        g.drawRect(this.x, this.y, 4, this.height - 1);
        g.fillRect(this.x, top, 5, thumb);
    }
}
