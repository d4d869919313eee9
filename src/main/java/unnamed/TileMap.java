package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * One map file from /res/Map: the tileset path (UTF), the columns and rows (ints), then the base,
 * middle and top layers, each rows*columns unsigned bytes row by row. 0 is an empty cell; tiles
 * are 16x16. Any non-empty middle cell blocks movement.
 */
public final class TileMap {
	public int columns;
	public int rows;
	public Image tileset;
	public int[][] baseTileIds;
	public int[][] middleTileIds;
	public int[][] topTileIds;

	/**
	 * Throws if the file is missing or short.
	 */
	public static TileMap load(String path) throws IOException {
		InputStream in = TileMap.class.getResourceAsStream(path);
		if (in == null) {
			throw new IOException(path);
		}
		DataInputStream data = new DataInputStream(in);
		try {
			TileMap map = new TileMap();
			// The fields are read in file order: path, columns, rows, then the three layers.
			String tilesetPath = data.readUTF();
			map.columns = data.readInt();
			map.rows = data.readInt();
			// Image.createImage throws IOException if the tileset is missing, before any layer is
			// read.
			map.tileset = Image.createImage(tilesetPath);
			map.baseTileIds = readLayer(data, map.columns, map.rows);
			map.middleTileIds = readLayer(data, map.columns, map.rows);
			map.topTileIds = readLayer(data, map.columns, map.rows);
			return map;
		} finally {
			// Closing the data stream also closes the resource stream, on success and on failure.
			data.close();
		}
	}

	private static int[][] readLayer(DataInputStream data, int columns, int rows) throws IOException {
		// Cells are indexed [row][column]. The tile under pixel (x, y) is cells[y / 16][x / 16].
		int[][] cells = new int[rows][columns];
		for (int i = 0; i < rows; i++) {
			for (int j = 0; j < columns; j++) {
				// Read as unsigned, so ids run 0..255 and none are negative.
				cells[i][j] = data.readUnsignedByte();
			}
		}
		return cells;
	}
}
