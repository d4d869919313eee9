package unnamed;

public final class StackedItem extends Config {
    public int slot;
    public int count;
    public int variant;
    public int level2;

    public StackedItem() {
        slot = -1;
        goodsType = 0;
    }

    /**
     * Copy whose title gets a "×n" suffix and whose owned count holds the multiplier n; goodsType is not
     * copied and stays 0.
     */
    public final StackedItem multiply(int multiplier) {
        StackedItem copy;
        (copy = new StackedItem()).id = id;
        copy.title = new StringBuffer().append(title).append("×").append(multiplier).toString();
        copy.level2 = level2;
        copy.owned = multiplier;
        copy.price = price;
        copy.tradeFlags = tradeFlags;
        copy.slot = slot;
        copy.text = text;
        copy.count = count;
        copy.variant = variant;
        return copy;
    }
}
