package unnamed;

// ─── MapData (地图数据) ───
public final class MapData {
    /**
     * Plain holder for one map; its grids stay null until assigned.
     */
    public int      mapId;
    public String   mapName;
    public int      width;
    public int      height;
    public String   music;
    public int[][]  tileGrid;
    public int[][]  collisionGrid;
    public int      startX;
    public int      startY;
    public boolean  cleared;
    public int      spawnCount;

}
