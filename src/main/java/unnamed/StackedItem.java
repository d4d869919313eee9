package unnamed;

public final class StackedItem extends Config {
    public int slot;
    public int count;
    public int restorePercent;
    public int effectType;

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
        copy.effectType = effectType;
        copy.owned = multiplier;
        copy.price = price;
        copy.tradeFlags = tradeFlags;
        copy.slot = slot;
        copy.text = text;
        copy.count = count;
        copy.restorePercent = restorePercent;
        return copy;
    }
}
