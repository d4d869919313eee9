/*
 * Sprite with a one-way switch: it starts on frame 1 in state 0, and open() moves it to frame 0
 * and state 1 once; later calls do nothing.
 */
package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class CollidableSprite extends Sprite
{
    public int state;
    public boolean active = true;
    public int id;

    public CollidableSprite(Image image, int width, int height, int x, int y, int frameId, int id)
    {
        super(image, width, height);
        this.id = id;
        this.state = 0;
        // Only the lower half of the frame, from 2 pixels below its middle, takes part in
        // collisions.
        this.defineCollisionRectangle(0, height / 2 + 2, width, height / 2);
        this.setPosition(x, y);
        this.setVisible(true);
        this.setFrame(1);
    }

    public final void open()
    {
        if (this.state == 0)
        {
            this.setFrame(0);
            this.state = 1;
        }
    }
}
