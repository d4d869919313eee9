/*
 * Runs the title screen as a state machine held in the static state field, which paint, update,
 * onKeyPressed and onCommand each switch on. loadAssets must be called repeatedly, one setup step
 * per call, until it returns true, before any painting. FADE slides the cover pictures into place
 * and then moves to GAMEINTRO. In GAMEINTRO an animated sprite and a menu strip let the player
 * pick one of six items. MENU lists three save slots, and OPTIONS_SCREEN hands input and drawing
 * to an OptionScreen. All layout assumes a 240 by 320 screen.
 */
package unnamed;

import com.MyMidlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//标题界面
public final class TitleScreen extends Scene{
	//标题各封面图片数组
	public Image[] coverImages;
	//菜单图片
	public Image[] menuImages;
	public GameMain game;
	private AnimSprite coverSprite;//封面动画精灵
	//封面位置x，y坐标
	public int coverY,cover1X,cover2X,menuX;
	//封面帧数计数器
	public int frameCounter,blinkCounter;
	//菜单封面底部到屏幕的距离
	public int menuBottomOffset;
	//计数器
	public int idleTicks,pressCount;
	//步长
	private int step=40;
	//标题状态
	public static int state=TitleScreen.FADE;
	public static final int FADE		= 1,START	= 2,GAMEINTRO	= 3,MENU	=	4,OPTIONS_SCREEN	=	5;
	/**
	 * cursorIndex picks one of six menu items, 0 to 5. frameIndex selects the menu strip image,
	 * and 3 is the resting image that onKeyPressed requires before taking input in GAMEINTRO.
	 */
	private int cursorIndex,frameIndex;
	//封面动画控制柄
	private boolean upHeld=false,downHeld=false;
	//动画状态
	private boolean menuVisible=false,pendingMove=false,flashing=false;
	private int menuCursor=0;
	private Image softButtonImage;
	private OptionScreen subScreen;
	private int leftButtonX,leftButtonY,buttonWidth,buttonHeight,rightButtonX,rightButtonY,barY,barHeight;
	private int titleY;//存档栏位的纵向偏移
	private String[] menuTexts=new String[3];//存档栏位显示文字
	public TitleScreen(GameMain game){
		this.game=game;
	}
	//初始化界面资源
	private int initIndex=0;
	/**
	 * Case 7 returns true before initIndex is incremented, so later calls repeat case 7 and call
	 * game.initialize again. Case 2 reads the images from case 1, and case 4 reads those from
	 * cases 1 and 3, so the steps must run in order.
	 */
	public final boolean loadAssets(){
		System.out.println("initIndex"+initIndex);
		switch(initIndex){
		case 0:
			for(int i=0;i<3;i++){
				// Slot labels: a zero party level gives one fixed message, a null or "no" flag
				// string gives another, and otherwise the flag string itself is shown.
				if(game.partyLevels[i]==0)
					menuTexts[i]="尚未开启";
				else if(game.flagStrings[i]==null||game.flagStrings[i].equals("no"))
					menuTexts[i]="没有记录";
				else
					menuTexts[i]=game.flagStrings[i];
			};break;
		case 1:{
			//加载封面图片
			coverImages=new Image[4];
			coverImages[0]=GameUtil.loadImage("/res/cover/cover01.png");
			coverImages[1]=GameUtil.loadImage("/res/cover/cover02.png");
			coverImages[2]=GameUtil.loadImage("/res/cover/cover03.png");
			coverImages[3]=GameUtil.loadImage("/res/cover/cover04.png");
			}break;
		case 2:{	//封面位置设置
			idleTicks=0;
			pressCount=0;
			coverY=-coverImages[0].getHeight();
			// Start positions are rounded so that each slide lands exactly. With width 100 and
			// step 40, cover1X starts at -120 and reaches 0 in three steps, while cover2X starts
			// at 260 and stops at 140.
			cover1X=-(coverImages[1].getWidth()+step-coverImages[1].getWidth()%step);
			cover2X=240+step-coverImages[2].getWidth()%step;
			}break;
		case 3:{
			//载入菜单图片
			menuImages=new Image[4];
			menuImages[0]=GameUtil.loadImage("/res/cover/menu01.png");
			menuImages[1]=GameUtil.loadImage("/res/cover/menu02.png");
			menuImages[2]=GameUtil.loadImage("/res/cover/menu03.png");
			menuImages[3]=GameUtil.loadImage("/res/cover/menu04.png");
			//加载标题精灵
			coverSprite=new AnimSprite("/res/cover/cover05.andyliu","/res/cover/cover051.png");
			}break;
		// The sprite starts to the right of the screen, at x = 240 plus its width, and slides left
		// during GAMEINTRO.
		case 4:{
			//载入菜单动画参数
			coverSprite.setPosition(240+coverSprite.getWidth(),320);
			coverSprite.setFrame(0);
			menuX=-coverImages[3].getWidth();
			menuBottomOffset=coverSprite.getHeight()+5;
			frameIndex=3;
			// Re-running setup restarts the cover animation, since state is static and may still
			// hold a later state.
			state=FADE;
			titleY=15;
			}break;
		case 5:{
			buttonWidth = 50;
			buttonHeight = 30;
			leftButtonX = 3;
			leftButtonY =320-buttonHeight-5;
			}break;
		case 6:{
			rightButtonX = 240-buttonWidth-5;
			rightButtonY =320-buttonHeight-5;
			}break;
		case 7:{
			game.initialize();
			return true;
			}
		default:break;
		}
		initIndex++;
		return false;
	}
	
	public final void paint(Graphics g){
		g.setFont(GameUtil.defaultFont);
		switch(state){
		case FADE:{
			drawBackground(g);
			}break;
		//绘制开始界面
		case START:{
			drawBackground(g);
			drawStartScreen(g);
			}break;
		//绘制封面的菜单图片
		case GAMEINTRO:{
			drawBackground(g);
			//封面封底图片
			g.drawImage(coverImages[3],menuX,320-menuBottomOffset-coverImages[3].getHeight(),0);
			//封面主体
			coverSprite.paint(g);
			//封面菜单图片
			if(menuVisible&&coverSprite.frameIndex==0){
				drawCursor(g);
			}
			return;
		}
		case MENU:drawMenu(g);break;
		case OPTIONS_SCREEN:subScreen.paint(g);break;
		}
	}
	/**
	 * Loads the soft-key label image on first use and draws it into both buttons: index 0 with
	 * half its width on the left, index 1 on the right, each centred in its button.
	 */
	private void renderSoftKeys(Graphics g){
		if (softButtonImage == null)softButtonImage = GameUtil.loadImage("/res/UI/softButtonText.png");
		drawImageRegion(g, game.uiButtonImages, game.frameImage, leftButtonX, leftButtonY, buttonWidth, buttonHeight, 0);
		GraphicsUtil.drawHorizontalClip(g,softButtonImage, 0, softButtonImage.getWidth()/2, softButtonImage.getHeight(), leftButtonX + (buttonWidth - softButtonImage.getWidth()/2)/ 2, leftButtonY + ((buttonHeight - softButtonImage.getHeight()) / 2));
		drawImageRegion(g, game.uiButtonImages, game.frameImage, rightButtonX, rightButtonY, buttonWidth, buttonHeight, 0);
		GraphicsUtil.drawHorizontalClip(g,softButtonImage, 1, softButtonImage.getWidth()/2, softButtonImage.getHeight(), rightButtonX + (buttonWidth - softButtonImage.getWidth()/2)/2, rightButtonY + ((buttonHeight - softButtonImage.getHeight()) / 2));
	}
	private static void drawImageRegion(Graphics g, Image[] borderImages, Image backImage, int x, int y, int width, int height, int fillColor) {
		g.setColor(fillColor);
		g.fillRect(x, y, width, height);
		if (borderImages != null && backImage != null) {
			GraphicsUtil.drawFramedBox(g, borderImages, backImage, x, y, width, height);
		}
	}
	private void drawDivider(Graphics g){
		g.setColor(0x3c2928);
		g.fillRect(0,barY,240,barHeight);
		g.setColor(0x563c35);
		g.drawLine(0,barY,240,barY);
		g.drawLine(0,barY+barHeight,240,barY+barHeight);
	}
	private void drawMenu(Graphics g){
		//清屏
		g.setColor(0,0,0);
		g.fillRect(0,0,240,320);
		final int menuX=52,menuY=titleY+15,buttonWidth=135,buttonHeight=42,buttonGap=10;
		g.setFont(GameUtil.defaultFont);
		drawDivider(g);
		renderSoftKeys(g);
		for (int i=0;i<3;i++) {
			// Slots are 52 pixels apart; with titleY 15 the third slot's top is 30 + 2*52 = 134.
			int buttonTop=menuY+i*(buttonHeight+buttonGap);
			drawImageRegion(g,game.uiButtonImages,game.frameImage,menuX,buttonTop,buttonWidth,buttonHeight,0x392a28);
			g.setColor(i==menuCursor?0xf1de63:0xFFFFFF);
			g.drawString(menuTexts[i],menuX+((buttonWidth-GameUtil.defaultFont.stringWidth(menuTexts[i])) >>1),buttonTop+((buttonHeight-GameUtil.defaultFont.getHeight())>>1),0);
		} 
	}
	/**
	 * The clip is one seventh of the strip image tall. The image is shifted up by cursorIndex
	 * sevenths so that band lines up with the clip; with music on, item 3 uses the sixth offset
	 * instead.
	 */
	private void drawCursor(Graphics g){
		//设置剪切区域为对应的封面图片大小
		g.setClip((240 - menuImages[0].getWidth()) / 2, 320 - coverSprite.getHeight() / 2, menuImages[0].getWidth(), menuImages[0].getHeight() / 7);
		//绘制封面菜单图片，根据光标索引和播放菜单封面动画的帧索引进行绘制
		if (game.isMusicOn && cursorIndex == 3) {
			g.drawImage(menuImages[frameIndex], (240 - menuImages[0].getWidth()) / 2, 320 - coverSprite.getHeight() / 2 - 6 * menuImages[0].getHeight() / 7, 0);
			return;
		}
		g.drawImage(menuImages[frameIndex], (240 - menuImages[0].getWidth()) / 2, 320 - coverSprite.getHeight() / 2 - cursorIndex * menuImages[0].getHeight() / 7, 0);
	}
	private void drawBackground(Graphics g){
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		g.drawImage(coverImages[1],coverImages[0].getWidth(),coverY,0);
		g.drawImage(coverImages[0],cover1X,0,0);
		g.drawImage(coverImages[2],cover2X,0,0);
	}
	
	public final void update(){
		switch(state){
		// The back cover slides down first and is clamped at 0; only then do the side covers slide
		// in. The state changes once cover2X reaches its target, whatever cover1X holds.
		case FADE:{
			//封面图片滑入的动画实现
			if(coverY<0){
				//背景封面下移
				coverY+=step;
				if(coverY>0)
					coverY=0;
			}else{
		 		if(cover1X<0)cover1X+=step;
				if(coverImages[2]!=null&&cover2X>240-coverImages[2].getWidth())cover2X-=step;
				else
					state=GAMEINTRO;
			}
			}break;
		//开始界面的实现
		case START:{
			if(this.frameCounter++%5==0)this.blinkCounter++;
			}break;
		case GAMEINTRO:{
			//菜单图片滑入
			if(menuX<(240-coverImages[3].getWidth())/2){
				menuX+=step;
				if(menuX>(240-coverImages[3].getWidth())/2)menuX=(240-coverImages[3].getWidth())/2;
			}
			// Slides the sprite left while getX() is not negative. Once it passes, the
			// sprite snaps to (120,320), and input is handled from the next frame on.
			if(coverSprite.getX()>=0){
				coverSprite.translate(-step,0);
				if(coverSprite.getX()<0)
					coverSprite.setPosition(120,320);
				return;
			}
			//启用菜单显示
			menuVisible=true;
			//封面游戏画面按键动作
			if(upHeld&&this.idleTicks>2){
				coverSprite.previousFrame();
				pressCount++;
				if(coverSprite.getFrameCount()/2==pressCount)flashing=true;
				if(coverSprite.frameIndex==0){
					upHeld=false;
					pressCount=0;
				}
			}
			// Down plays the sprite forwards; reaching the last frame snaps it back to frame 0 and
			// ends the move.
			if(downHeld&&this.idleTicks>2){
				coverSprite.update();
				pressCount++;
				if(coverSprite.getFrameCount()/2==pressCount)flashing=true;
				if(coverSprite.frameIndex==coverSprite.getFrameCount()-1){
					coverSprite.setFrame(0);
					downHeld=false;
					pressCount=0;
				}
			}
			//设置封面菜单图片的索引
			if(coverSprite.frameIndex==0&&flashing&&frameCounter++%2==0){
				// frameCounter advances only when the earlier conditions hold, so the strip steps
				// on every second such update; it cycles up to 3 and then stops flashing.
				frameIndex=(frameIndex+1)%4;
				if(frameIndex==3)flashing=false;
			}
			//设置封面菜单图片的索引
			if(coverSprite.frameIndex==0&&pendingMove&&frameCounter++%2==0){
			    // pendingMove counts frameIndex down to 0 and adds to idleTicks on each step. At 0
			    // it clears itself, resets idleTicks and ends this update.
			    if(frameIndex==0){
			    	pendingMove=false;
			    	idleTicks=0;
			    	return;
			    }else{
					frameIndex=(frameIndex-1)%4;
					this.idleTicks++;
			    } 
			}
			//向上向下按键后光标上下移动，指向菜单选项
			if(upHeld&&pressCount==2){
				// The cursor moves when pressCount reaches 2 and wraps around: up from 0 first
				// sets 6, giving (6-1)%6 = 5.
				if(cursorIndex==0)
					cursorIndex=6;
			    cursorIndex=(cursorIndex-1)%6;
				frameIndex=0;
			}else if(downHeld&&pressCount==2){
				cursorIndex=(cursorIndex+1)%6;
				frameIndex=0;
			}
			}break;
		default:break;
		}
	}
	public final void release(){
		this.menuImages=null;
		this.coverImages=null;
		this.coverSprite=null;
		System.gc();
	}
	public final void onKeyPressed(int keyCode){
		switch(state){
		case START:{
			state=GAMEINTRO;
			}break;
		case GAMEINTRO:{
		    // Keys are ignored until the strip is back at its resting image 3. Code 2 starts an
		    // upward move, 5 a downward one, and 8 activates the item at cursorIndex.
		    if (this.frameIndex!=3) 
		    	return;
		    switch (keyCode) {
		    case 2:
		    pendingMove=true;upHeld=true;break;
		    case 5:downHeld=true;pendingMove=true;break;
		    case 8:{
		    	// Item 0 starts a new game and 1 opens the save slots. Items 2 and 4 open the
		    	// option screen in mode 1 or 0, reusing an existing one. Item 3 toggles music and
		    	// 5 exits.
		    	switch (this.cursorIndex) {
		  	    case 0:
		  	    game.startNewGame(0);return;
		  	    case 1:state=MENU;return;
		  	    case 2:
			    	if(subScreen==null)
			    		subScreen=new OptionScreen(game);
				    subScreen.setMode(1);
				    state=OPTIONS_SCREEN;
		  	    return;
		  	    case 3:
		    	if(game.isMusicOn){
		    		game.isMusicOn=false;
		    		GameMain.stopMusic();
		    	}else{
		    		game.isMusicOn=true;
		  			game.resumeMusic();
		    	}
		    	return;
		  	    case 4:
			    	if(subScreen==null)
			    		subScreen=new OptionScreen(game);
				    subScreen.setMode(0);
				    state=OPTIONS_SCREEN;
		  	    return;
		  	    case 5:MyMidlet.exit();return;
		        }
		    }
		    }
			}break;
		case MENU:{
			switch(keyCode){
			case 1:
				// Same wrap as cursorIndex: up from slot 0 goes to slot 2.
				if(menuCursor==0)menuCursor=3;
				menuCursor=(menuCursor-1)%3;
				break;
			case 6:
				menuCursor=(menuCursor+1)%3;
				break;
			case 8:
				// Same loadable-slot rule as the labels in loadAssets. Game data is created on first
				// load.
				if(game.partyLevels[menuCursor]>0&&game.flagStrings[menuCursor]!=null&&!game.flagStrings[menuCursor].equals("no")){
					if (game.gameData == null)
					game.createGameData();
					game.loadFromSlot(menuCursor);
					game.switchState(4);
				}
				break;
			}
			}break;
	    case OPTIONS_SCREEN:subScreen.handleKey(keyCode);break;
		default:break;
		}
	}
	
	public final void onKeyReleased(int keyCode){
		switch(state){
		case START:{
			this.frameCounter=this.blinkCounter=0;
			}break;
		default:break;
		}
	}
	
	public final void onCommand(Command c) {
		switch(state){
		case MENU:{
			// Ok loads the highlighted slot only when it passes the same check as the key 8 path;
			// back returns to GAMEINTRO.
			if(c==game.uiController.okCommand){
				if(game.partyLevels[menuCursor]>0&&game.flagStrings[menuCursor]!=null&&!game.flagStrings[menuCursor].equals("no")){
					if (game.gameData == null)
					game.createGameData();
					game.loadFromSlot(menuCursor);
					game.switchState(4);
					return;
				}
			}else if(c==game.uiController.backCommand)
				state=GAMEINTRO;
			}break;
		case OPTIONS_SCREEN:{
			subScreen.commandAction(c);
			// A closed option screen is dropped, so the next time it is opened a new one is built.
			if (subScreen.closed) {
				subScreen=null;
			    state=GAMEINTRO;
			}
			}break;
		default:break;
		}
	}
	
	private void drawStartScreen(Graphics g){
		g.setFont(GameUtil.defaultFont);
		// The prompt is hidden while blinkCounter is a multiple of 3 and for the first 7 updates
		// after a key release. Otherwise it is drawn centred, 20 pixels above the bottom.
		if(!(this.blinkCounter%3==0)&&this.frameCounter>6)
			g.drawString("任意键进入游戏",(240-g.getFont().stringWidth("任意键进入游戏"))>>1,(320-g.getFont().getHeight())-20,0);
	}
}
