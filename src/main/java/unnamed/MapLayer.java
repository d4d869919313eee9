/*
 * Builds a TiledLayer and fills every cell from cells, which is indexed [row][column], while
 * setCell takes the column first.
 */
package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;

/**
 * 游戏地图的瓦片层，构造时按二维数组填充各单元格。
 */
public final class MapLayer extends TiledLayer {
	
	public MapLayer(final int columns,final int rows,Image image,int tileWidth,int tileHeight,int[][] cells) {
		super(columns,rows,image,tileWidth,tileHeight);
		for(int i=0;i<rows;i++)
	    	for(int j=0;j<columns;j++)
	    		setCell(j,i,cells[i][j]);
	}		
}
