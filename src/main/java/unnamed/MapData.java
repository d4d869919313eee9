package unnamed;

// ─── MapData (地图数据) ───
public final class MapData {
    /**
     * Plain holder for one mission; its items and rewards stay null until assigned.
     */
    public int      id;
    public String   name;
    public int      type;
    public int      fromLocation;
    public String   description;
    public int[][]  items;
    public int[][]  rewards;
    public int      state;
    public int      toLocation;
    public boolean  cleared;
    public int      retries;

}
