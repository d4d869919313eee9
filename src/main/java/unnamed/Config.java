/*
 * Holds public fields only; title and text start null, numbers at zero.
 */
package unnamed;

public class Config {
    public int    id;
    public String title  = null;
    public String text   = null;
    public int    tradeFlags;
    public int    price;
    public int    goodsType;
    public int    owned;
}
