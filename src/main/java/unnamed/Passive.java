package unnamed;

/**
 * 被动配置，继承自 {@link Config}（{@code goodsType = 4}）。
 *
 * @see Config
 * @see GoodsManager
 */
public final class Passive extends Config {
    public int level3;
    /** 此被动对应的颜色 */
    public int color;
    public int bonus;

    /** 构造被动，goodsType 固定为 4 */
    public Passive() {
        goodsType = 4;
        // 16711935 is 0xFF00FF as an RGB value.
        color = 16711935;
    }

    /** 创建一份带数量后缀的被动副本。 */
    public final Passive copyWithLevel(int multiplier) {
        Passive copy;
        (copy = new Passive()).id = id;
        copy.title = new StringBuffer().append(title).append("×").append(multiplier).toString();
        copy.level3 = level3;
        // owned holds the count shown after "×". Unlike Skill.scaleCopy, price and tradeFlags are
        // carried over too.
        copy.owned = multiplier;
        copy.text = text;
        copy.color = color;
        copy.bonus = bonus;
        copy.price = price;
        copy.tradeFlags = tradeFlags;
        return copy;
    }
}
