/*
 * Checks combinations of goods and, when one matches, posts the result through
 * GoodsManager.addToStock and returns true; otherwise it returns false without calling the
 * manager. Each method covers one rule: upgrading three of a kind, merging two matching pieces, a
 * set with consecutive ids, and evolving equipment with two passives.
 */
package unnamed;

import java.util.Random;

public final class MoveRules {
    //三个同类物品升级为高一级
    public static boolean tryUpgradeStack(Config item, GoodsManager manager) {
        switch (item.goodsType) {
            case 4:
                switch (item.id) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                        // Ids 1 to 6 with at least three owned yield one combo good whose id is 3
                        // higher, so id 2 gives combo 5; with fewer owned, control falls through
                        // to default and returns false.
                        if (item.owned >= 3) {
                            manager.addToStock(manager.getComboGoodById(item.id + 3), 1, 0, 0, 0);
                            return true;
                        }
                    default:
                        return false;
                }
            default:
                return false;
        }
    }

    //两件相同装备合成
    public final boolean tryMergePieces(Equipment a, Equipment b, GoodsManager manager) {
        if (a == null || b == null) return false;
        // Both pieces need a typeIndex other than -1 and below 6, and the same typeIndex, stage
        // and id.
        if (a.typeIndex == -1 || b.typeIndex == -1) return false;
        if (a.typeIndex >= 6 || b.typeIndex >= 6) return false;
        if (a.typeIndex != b.typeIndex || a.stage != b.stage || a.id != b.id) return false;
        // Two grade-5 pieces at stage 10 yield b with typeIndex raised by 7 and stage kept. Any
        // other match yields a with the higher grade, typeIndex + 1 and stage + 1, so typeIndex 2
        // at stage 3 becomes 3 and 4. Both keep the larger enhanceValue.
        if (a.grade == 5 && b.grade == 5 && a.stage == 10) {
            manager.addToStock(b, b.grade, b.typeIndex + 7, b.stage, max(a.enhanceValue, b.enhanceValue));
        } else {
            manager.addToStock(a, max(a.grade, b.grade), b.typeIndex + 1, b.stage + 1, max(a.enhanceValue, b.enhanceValue));
        }
        return true;
    }

    //集齐编号连续的物品换取奖励
    public final boolean tryCompleteSequence(Config[] items, GoodsManager manager) {
        // Sorting reorders the caller's array in place. The ids must then run 10, 11, 12 with no
        // gap or duplicate, and an empty array passes.
        sortById(items);
        for (int i = 0; i < items.length; i++) {
            if (items[i].id != i + 10) return false;
        }
        Random random = new Random();
        // The reward is item 9 with values from 1 to 5 and from 1 to 7: abs of the remainder gives
        // 0 to 4 or 0 to 6 before the +1.
        manager.addToStock(manager.getItemById(9), 0,
                Math.abs(random.nextInt() % 5) + 1,
                Math.abs(random.nextInt() % 7) + 1, 0);
        return true;
    }

    //进化升级
    public static boolean tryEvolve(Config[] items, GoodsManager manager) {
        // Needs at least three entries. A goodsType-1 entry must be an Equipment and a goodsType-4 entry a
        // Passive, or the casts throw.
        if (items[0] == null || items[1] == null || items[2] == null) return false;
        if (items[0].goodsType != 1) return false;
        Equipment equipment = (Equipment) items[0];
        if (items[1].goodsType != 4 || items[2].goodsType != 4) return false;
        // Evolution applies only below grade 5 and raises both grade and typeIndex by one.
        if (equipment.grade >= 5 || equipment.typeIndex >= 6) return false;
        Passive pa = (Passive) items[1];
        Passive pb = (Passive) items[2];
        // Slot order matters: category 2 needs level3 values 0 then 2, other categories 1 then 2. The bonus
        // is the floored average, so bonuses 3 and 6 add 4.
        if (equipment.category == 2 && pa.level3 == 0 && pb.level3 == 2) {
            manager.addToStock(equipment, equipment.grade + 1, equipment.typeIndex + 1, equipment.stage, equipment.enhanceValue + ((pa.bonus + pb.bonus) >> 1));
        } else {
            if (equipment.category == 2 || pa.level3 != 1 || pb.level3 != 2) return false;
            manager.addToStock(equipment, equipment.grade + 1, equipment.typeIndex + 1, equipment.stage, equipment.enhanceValue + ((pa.bonus + pb.bonus) >> 1));
        }
        return true;
    }

    //排序
    private static void sortById(Config[] items) {
        // Exchange sort by ascending id in O(n²); a null entry throws.
        for (int i = 0; i < items.length; i++) {
            for (int j = items.length - 1; j > i; j--) {
                if (items[j].id < items[i].id) {
                    Config temp = items[i];
                    items[i] = items[j];
                    items[j] = temp;
                }
            }
        }
    }

    private static int max(int a, int b) {
        return a > b ? a : b;
    }
}
