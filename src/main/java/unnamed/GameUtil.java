/*
 * Static helpers used across the game: bounded random numbers, loading images from resources with
 * null on failure, string splitting, text layout routines and a short clock string. Every layout
 * routine sizes characters by the width of one CJK glyph from the font, so each character is
 * treated as full-width. drawClippedText and drawPagedText set a clip and then restore it to the
 * full 240 by 320 screen before returning.
 */
package unnamed;

import java.util.Calendar;
import java.util.Random;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameUtil{
	public static int defaultValue=108;
	static{
		new Command("系统菜单",Command.BACK,0);
		new Command("人物背包",Command.ITEM,1);
	}
	private static Random random=new Random();
	public static Font defaultFont = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL);
	public static boolean inputEnabled=false,sceneActive=false;
	/**
	 * 获取[0,bound)范围内的随机数
	 */
	private static int nextRandom(int bound) {
		// Masking the sign bit makes the value non-negative before the modulo; bound must be
		// positive.
		return (random.nextInt() & 0x7fffffff) % bound;
	}
	/**
	 * 生成[start,end]范围内的随机数
	 */
	public static int randomRange(int start,int end) {
	   // Both ends are included: randomRange(1, 6) takes nextRandom(6), which is 0 to 5, and adds
	   // 1.
	   return nextRandom(end-start+1)+start;
	}
	/**
	 * 从资源文件中加载图像，失败时返回null
	 */
	public static Image loadImage(final String path){
    	try{
    		// Any exception, such as a missing resource, is printed and null is returned, so
    		// callers must check for null.
    		return Image.createImage(path);
    	}catch(Exception e){e.printStackTrace();}
    	return null;
	}
	/**
	 * 将字符串s按照字符串s1的位置裁开
	 */
	public static String[] split(String s,String s1){
		int start=0,stop=0;
		Vector v = new Vector();
		String[] x=null;
		stop=s.indexOf(s1);
		// s1 must not be empty, because an empty separator never moves stop forward. Adjacent
		// separators give empty pieces: split("a,,b", ",") gives "a", "" and "b".
		while(stop<s.length()&&stop!=-1){
			v.addElement(s.substring(start,stop));
			start=stop+s1.length();
			stop=s.indexOf(s1,stop+s1.length());
		}
		// This is the text after the last separator. For example, split("a,b", ",") gives "a" and
		// "b".
		v.addElement(s.substring(start));
		x=new String[v.size()];
		for(int i=0;i<v.size();i++)
			x[i]=(String)v.elementAt(i);
		return x;
	}
	public static int countLines(String article, int width, Font font) {
		int i;
		int j;
		int k;
		int l1 = 0;
		j = font.charWidth('你');
		i = article.length();
		k = width / j;
		// Example: 17 characters at 8 per line gives 17/8+1 = 3 lines; 16 characters divide evenly
		// and give 2.
		l1 = i / k + 1;
		if (i % k == 0)
			l1--;
		return l1;
	}

	//竖排绘制文字，从右向左逐列排列
	public static void drawWrappedText(Graphics g, String article, int x, int y, int height, Font font, int color) {
		g.setColor(color);
		g.setFont(font);
		int j = font.getHeight();
		int k = font.charWidth('你');
		int i = article.length();
		// Characters per column. Column l is drawn at x minus l glyph widths, and the inner break
		// stops at the end of the text.
		int k1 = height / j;
		int m = i / k1 + 1;
		if (i % k1 == 0)
			m--;
		for (int l = 0; l <= m; l++) {
			for (int l1 = 0; l1 < k1; l1++) {
				if (l * k1 + l1 >= i)
					break;
				g.drawSubstring(article, l * k1 + l1, 1, x - l * k, y + l1 * j, 0);
			}
		}
	}
	
	public static void drawClippedText(Graphics g, String article, int x, int y, int width, int height, Font font, int color) {
		g.setClip(x, y, width, height);
		g.setColor(color);
		g.setFont(font);
		int j = font.getHeight();
		int k = font.charWidth('你');
		int i = article.length();
		int l = width / k;
		int k1 = i / l + 1;
		if (i % l == 0) k1--;
		for (int i1 = 0; i1 < k1; i1++) {
			// The last line takes only what is left: 20 characters at 8 per line give line lengths
			// 8, 8 and 4.
			int j1 = l * (i1 + 1) > i ? i - l * i1 : l;
			g.drawSubstring(article, l * i1, j1, x, y + j * i1,Graphics.LEFT | Graphics.TOP);
		}
		g.setClip(0, 0, 240, 320);
	}

	//按换行符和宽度分行绘制，超出高度时返回文字总高度，否则返回0
	public static int drawPagedText(Graphics g, String article, int x, int y, int width, int height, int color, int startY) {
		g.setClip(x, y, width, height);
		g.setColor(color);
		g.setFont(defaultFont);
		int j = defaultFont.charWidth('你');
		int k = defaultFont.getHeight();
		int l = 0;
		int i = article.length();
		String str = article;
		int i1 = 0;
		int l1 = 0;
		char c = 'a';
		int k2 = 0;
		int l2 = 0;
		while (l2 < i) {
			// Scans until a newline or a full line of width/glyph characters. The newline itself
			// is not drawn; it is skipped below.
			while ((c = str.charAt(k2 + l2)) != '\n' && k2 < width / j) {
				k2++;
				if (k2 + l2 >= i)
					break;
			}
			g.drawSubstring(str, l2, k2, x, ((y + k * l1) - startY),Graphics.LEFT | Graphics.TOP);
			l2 += k2;
			l2 += c == '\n' ? 1 : 0;
			k2 = 0;
			if (++l1 > (height / k))
				l = 1;
		}
		// This adds up to the line count times the line height, which is the full text height.
		// Example: 10 lines of height 14 in a 100-pixel box return 140, and text that fits returns
		// 0.
		if (l == 1)
			l = (height / k) * k + ((l1 - (height / k)) * k);
		g.setClip(0, 0, 240,320);
		return l;
	}
	private GameUtil() {}
	public static final String currentTimeString() {
		TimeZone defaultTimeZone=TimeZone.getDefault();
		Calendar calendarInstance=Calendar.getInstance(defaultTimeZone);
		StringBuffer timeString=new StringBuffer();
		// The month is zero-based, hence +1.
		// Minutes are not zero-padded, e.g. "3/7  9:5".
		timeString.append(calendarInstance.get(Calendar.MONTH)+1);
		timeString.append("/");
		timeString.append(calendarInstance.get(Calendar.DAY_OF_MONTH)+"  ");
		timeString.append(calendarInstance.get(Calendar.HOUR_OF_DAY));
		timeString.append(":");
		timeString.append(calendarInstance.get(Calendar.MINUTE));
		return timeString.toString();
	}

}
