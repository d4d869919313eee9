package unnamed;

/**
 * A priced item variant. The constructor defaults are goodsType 3 and price 10.
 */
public final class QuantityItem extends Config {
    public int quantity;

    public QuantityItem() {
        this.goodsType = 3;
        this.price = 10;
    }

    /**
     * Builds a copy with the multiplier appended to the title and used as the owned count. For example,
     * 3 gives the title "name×3" and an owned count of 3. The goodsType stays at the constructor default.
     */
    public final QuantityItem withMultiplier(int multiplier) {
        QuantityItem item = new QuantityItem();
        item.id = id;
        item.title = new StringBuffer().append(title).append("×").append(multiplier).toString();
        item.owned = multiplier;
        item.price = price;
        item.text = text;
        item.tradeFlags = tradeFlags;
        return item;
    }
}
