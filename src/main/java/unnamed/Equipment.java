package unnamed;

/**
 * Equipment catalog entry (goods type 1) and, through instantiate, an owned piece built from one
 * stock row {id, grade, wearer, typeIndex + 1, stage, enhanceValue}.
 */
public final class Equipment extends Config {
    /** Prefix table filled by the loader: [typeIndex][0] normal prefix, [k][1] evolved prefix. */
    public static String[][] names;

    /** Equip slot 0..4: stock list, PlayerStats.equipIds slot and icon column. */
    public int category;
    public int reqLevel;
    /** Rarity 0..5; five equipped pieces of kind 5 make a set. */
    public int kind;
    public int strength;
    public int agility;
    public int intellect;
    public int vigor;
    public int luck;
    public int hpBase;
    public int mpBase;
    public int attackBase;
    public int defenseBase;
    public int hitRateBonus;
    public int lifeStealBonus;
    public int reflectBonus;
    public int stunRateBonus;
    public int mpDrainBonus;
    /**
     * 0xFFFFFF: white text unless the loader sets another colour.
     */
    public int textColor = 16777215;

    /** Per piece: -1 = no prefix, 0..5 prefix names[typeIndex][0], 6 and up evolved prefix. */
    public int grade;
    public int typeIndex = -1;
    public int stage;
    public int enhanceValue;

    public Equipment() {
        goodsType = 1;
    }

    /**
     * The piece gets the catalog values, its prefixed name and its bonuses raised by enhanceValue
     * percent. typeCode is the stored row value, typeIndex + 1.
     */
    public final Equipment instantiate(int grade, int typeCode, int stage, int enhanceValue) {
        Equipment piece = new Equipment();
        piece.id = id;
        piece.text = text;
        piece.tradeFlags = tradeFlags;
        piece.price = price;
        piece.owned = owned;
        piece.category = category;
        piece.reqLevel = reqLevel;
        piece.kind = kind;
        piece.textColor = textColor;
        piece.grade = grade;
        piece.typeIndex = typeCode - 1;
        piece.stage = stage;
        piece.enhanceValue = enhanceValue;
        piece.strength = enhance(strength, enhanceValue);
        piece.agility = enhance(agility, enhanceValue);
        piece.intellect = enhance(intellect, enhanceValue);
        piece.vigor = enhance(vigor, enhanceValue);
        piece.luck = enhance(luck, enhanceValue);
        piece.hpBase = enhance(hpBase, enhanceValue);
        piece.mpBase = enhance(mpBase, enhanceValue);
        piece.attackBase = enhance(attackBase, enhanceValue);
        piece.defenseBase = enhance(defenseBase, enhanceValue);
        // The rate bonuses are copied as they are, not raised by enhanceValue.
        piece.hitRateBonus = hitRateBonus;
        piece.lifeStealBonus = lifeStealBonus;
        piece.reflectBonus = reflectBonus;
        piece.stunRateBonus = stunRateBonus;
        piece.mpDrainBonus = mpDrainBonus;
        // Evolved pieces start at typeIndex 6 and use column 1 of the row 6 lower: typeCode 8
        // gives typeIndex 7 and names[1][1], with no stage suffix.
        if (piece.typeIndex >= 6 && names != null && piece.typeIndex - 6 < names.length) {
            piece.title = new StringBuffer().append(names[piece.typeIndex - 6][1]).append(title).toString();
        } else if (piece.typeIndex >= 0 && names != null && piece.typeIndex < names.length) {
            piece.title = new StringBuffer().append(names[piece.typeIndex][0]).append(title).append("+").append(stage).toString();
        } else {
            piece.title = title;
        }
        return piece;
    }

    private static int enhance(int value, int percent) {
        // Integer arithmetic truncates: 50 at 20 percent gives 60, 7 at 10 percent gives 7.
        return value * (100 + percent) / 100;
    }

    /** Shop description line: the text and the required level. */
    public static String getLabel(Equipment item) {
        return new StringBuffer().append(item.text).append("  \u9700\u8981\u7b49\u7ea7:").append(item.reqLevel).toString();
    }
}
