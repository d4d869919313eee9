/*
 * Describes one skill whose numbers depend on its id and on a level read from p.cooldowns[id].
 * mpCost and calcDamage switch on id, using one formula below level 9 and another at 9 or above;
 * ids outside 0..5 give 0. levelUp raises that level up to 9 by spending from stat (0, 4).
 * describe assembles text from rangeLabel, calcDamage and turns. With goodsType 2, BattleCalc.buy
 * stocks it with one addToStock call carrying the multiplier, and BattleCalc.maxBuy allows 99.
 */
package unnamed;

/**
 * 玩家技能配置，继承自 {@link Config}（{@code goodsType = 2} 表示技能）。
 * <p>
 * 每个技能拥有独立的伤害曲线和范围类型，并支持分段升级。
 * {@link PlayerStats} 维护各技能的当前等级。
 * </p>
 *
 * @see PlayerStats
 * @see Config
 */
public final class Skill extends Config {
    public static int skillCount = 11;
    /** 范围类型（2=全体，1=等级达到 9 后全体，其他=单体） */
    public int rangeType;
    /** 效果持续回合数 */
    public int turns;
    public int minLevel;
    public int extraDamage;
    /** 效果类型标识（0=加血, 2=临时加防, 3=临时加攻, 其他=伤害） */
    public int effectType;
    public int priority;
    public String label;
    public String description;

    /** 构造技能，goodsType 固定为 2 */
    public Skill() {
        goodsType = 2;
    }

    /** 获取技能的详细描述文本。 */
    public final String describe(PlayerStats p) {
        StringBuffer sb;
        (sb = new StringBuffer()).append(new StringBuffer().append(title).append("lv.").append(p.cooldowns[id]).append(",").toString());
        sb.append(new StringBuffer().append("技能范围:").append(rangeLabel(p.cooldowns[id])).append(",").toString());
        if (effectType == 0) {
            sb.append(new StringBuffer().append("技能效果:加").append(calcDamage(p.cooldowns[id], p)).append("血").toString());
        } else if (effectType == 2) {
            sb.append(new StringBuffer().append("技能效果:临时加").append(calcDamage(p.cooldowns[id], p)).append("防。持续").append(turns).append("回合").toString());
        } else if (effectType == 3) {
            sb.append(new StringBuffer().append("技能效果:临时加").append(calcDamage(p.cooldowns[id], p)).append("攻。持续").append(turns).append("回合").toString());
        } else {
            sb.append(new StringBuffer().append("技能伤害:").append(calcDamage(p.cooldowns[id], p)).append(",").toString());
        }
        return sb.toString();
    }

    /** 获取技能在指定级别的属性值。 */
    public final int mpCost(int s) {
        switch (id) {
            case 0:
                // Below level 9 the cost grows linearly, and at 9 or above it is fixed, e.g. id 0
                // costs 70 at level 3 and 300 at level 9.
                if (s < 9) {
                    return s * 10 + 40;
                }
                return 300;
            case 1:
                if (s < 9) {
                    return s * 10 + 35;
                }
                return 150;
            case 2:
                if (s < 9) {
                    return s * 5 + 25;
                }
                return 150;
            case 3:
                if (s < 9) {
                    return s * 10 + 25;
                }
                return 180;
            case 4:
                if (s < 9) {
                    return s * 11 + 33;
                }
                return 180;
            case 5:
                if (s < 9) {
                    return s * 15 + 45;
                }
                return 200;
            default:
                return 0;
        }
    }

    /** 判断指定级别下技能是否覆盖全体。 */
    public final int coversAll(int s) {
        // Returns 1 for all targets and 0 for a single target, by the same test as rangeLabel, so
        // the two agree for every level.
        if (rangeType == 2) {
            return 1;
        }
        if (rangeType == 1 && s >= 9) {
            return 1;
        }
        return 0;
    }

    /** 获取技能范围的文本描述。 */
    public final String rangeLabel(int s) {
        if (rangeType == 2) {
            return "全体";
        }
        if (rangeType == 1 && s >= 9) {
            return "全体";
        }
        return "单体";
    }

    /** 计算技能升级至下一级所需的资源数量。 */
    public static int upgradeCost(int s) {
        // The cost is the current level plus one, e.g. level 0 costs 1 and level 8 costs 9.
        return s + 1;
    }

    /** 尝试升级指定技能。 */
    public final int levelUp(int points, PlayerStats p) {
        // Level 9 is the cap. Returns 2 there, 0 after a level-up, and 1 when points is below the
        // cost.
        if (p.cooldowns[id] >= 9) {
            return 2;
        }
        if (p.cooldowns[id] < 9 && points >= upgradeCost(p.cooldowns[id])) {
            // The cost is upgradeCost(level) = level+1, taken from stat (0, 4), e.g. level 3 needs points ≥
            // 4 and deducts 4.
            p.setStat(0, 4, p.getStat(0, 4) - upgradeCost(p.cooldowns[id]));
            p.cooldowns[id]++;
            return 0;
        }
        return 1;
    }

    /** 计算技能在指定级别下的效果数值。
        根据 id 调用不同的计算公式 */
    public final int calcDamage(int s, PlayerStats p) {
        switch (id) {
            case 0:
                // Id 0 gives 40 at level 3 and 100 at level 9 or above.
                if (s < 9) {
                    return s * 10 + 10;
                }
                return 100;
            case 1:
                if (s < 9) {
                    // For id 1 both branches compute the same product, so level 9 gets no separate
                    // rule.
                    return s * (p.getDefenseBase() + p.getMpBase());
                }
                return s * (p.getDefenseBase() + p.getMpBase());
            case 2:
                if (s < 9) {
                    return s * 10 + 40;
                }
                return 200;
            case 3:
                if (s < 9) {
                    // Multiplication binds tighter than >>, so the product is divided by 8 below
                    // level 9 and by 4 at 9 or above. With getDefenseBase() 10 and getAttackBase()
                    // 6, level 4 gives 4×28>>3=14 and level 9 gives 252>>2=63.
                    return s * (p.getDefenseBase() + p.getAttackBase() * 3) >> 3;
                }
                return s * (p.getDefenseBase() + p.getAttackBase() * 3) >> 2;
            case 4:
                if (s < 9) {
                    // Ids 4 and 5 follow the same shape with getCompanionBase, weighted 1 here and
                    // 2 for id 5.
                    return s * (p.getDefenseBase() + p.getCompanionBase()) >> 3;
                }
                return s * (p.getDefenseBase() + p.getCompanionBase()) >> 2;
            case 5:
                if (s < 9) {
                    return s * (p.getDefenseBase() + p.getCompanionBase() * 2) >> 3;
                }
                return s * (p.getDefenseBase() + p.getCompanionBase() * 2) >> 2;
            default:
                return 0;
        }
    }

    /** 创建一份带数量后缀的技能副本。 */
    public final Skill scaleCopy(int multiplier) {
        // Only id, title, text, tradeFlags, owned and priority are carried over, so the copy's
        // rangeType, turns, damage and effect fields stay 0. owned holds the count shown after
        // "×".
        Skill copy;
        (copy = new Skill()).id = id;
        copy.title = new StringBuffer().append(title).append("×").append(multiplier).toString();
        copy.text = text;
        copy.tradeFlags = tradeFlags;
        copy.owned = multiplier;
        copy.priority = priority;
        return copy;
    }
}
