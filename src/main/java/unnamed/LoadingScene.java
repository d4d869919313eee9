/*
 * Shows a loading screen while scenes are swapped. loadAssets resets the counters and loads the
 * images. On the second tick update releases the previous scene; from the third tick on it calls
 * the pending scene's loadAssets until that returns true, then makes it current. paint draws a
 * black 240x320 screen, a running horse, a logo and a short row of small images that grows with
 * the tick count.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LoadingScene extends Scene
{
    public GameMain game;
    private boolean loaded = false;
    public Image logoImage;
    public Image barImage;
    private AnimSprite horseSprite;
    private int tick = 0;

    public LoadingScene(GameMain game)
    {
        this.game = game;
    }

    public final void release()
    {
        System.gc();
    }

    public final boolean loadAssets()
    {
        // Music stops only when the game state changed since the last scene.
        if (this.game.currentState != this.game.lastState)
        {
            GameMain.stopMusic();
        }
        // Resetting tick and loaded lets the same instance run the whole sequence again on each
        // switch.
        this.tick = 0;
        this.loaded = false;
        this.logoImage = GameUtil.loadImage("/res/Load/load.png");
        this.barImage = GameUtil.loadImage("/res/Load/loading1.png");
        this.horseSprite = new AnimSprite("/res/npc/horse.sprite", GameUtil.loadImage("/res/npc/horse.png"));
        this.horseSprite.setPosition((240 - this.logoImage.getWidth()) / 2 + this.horseSprite.getWidth() / 2, 320 - this.horseSprite.getHeight() - 5);
        this.horseSprite.setSequence(3);
        // Shifting right by 10 prints free memory in kilobytes.
        System.out.println(new StringBuffer().append("strat menory is:  ").append(Runtime.getRuntime().freeMemory() >> 10).toString());
        return true;
    }

    public final void paint(Graphics g)
    {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        this.horseSprite.paint(g);
        g.drawImage(this.logoImage, (240 - this.logoImage.getWidth()) / 2 - 10, 106, 0);
        // tick % 4 gives 0 to 3 copies, each 10 pixels further right, so the row grows and starts
        // over every four ticks.
        for (int i = 0; i < this.tick % 4; i++)
        {
            g.drawImage(this.barImage, (240 - this.logoImage.getWidth()) / 2 - 10 + this.logoImage.getWidth() + (i + 1) * 10, 116, 0);
        }
    }

    public final void update()
    {
		try{
	        if (this.horseSprite != null)
	        {
	            this.horseSprite.update();
	        }
	        this.tick++;
	        // Release the previous scene first, then load the pending one on later ticks.
	        if (this.tick >= 2 && !this.loaded)
	        {
	            if (GameMain.previousScene != null)
	            {
	                GameMain.previousScene.release();
	                System.gc();
	            }
	            this.loaded = true;
	            return;
	        }
	        // A scene whose loadAssets returns false is tried again on the next tick; if it
	        // throws, the exception is printed and the next tick retries as well.
	        if (this.loaded && GameMain.pendingScene != null && GameMain.pendingScene.loadAssets())
	        {
	            GameMain.currentScene = GameMain.pendingScene;
	            GameMain.pendingScene = null;
	            this.game.updateMusic();
	            GameUtil.inputEnabled = true;
	        }
		}catch(Exception e){
			 e.printStackTrace();
		}
    }

    public final void onKeyPressed(int keyCode)
    {
    }

    public final void onKeyReleased(int keyCode)
    {
    }

    public final void onCommand(Command command)
    {
    }
}
