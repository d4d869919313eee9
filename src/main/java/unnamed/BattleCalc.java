package unnamed;

public final class BattleCalc {

    /**
     * Returns 1 when exceedsStockLimit holds, 0 after paying and stocking, and 2 when money is below the
     * price.
     */
    public static final int buy(Config config, int multiplier, GoodsManager gm) {
        if (gm.exceedsStockLimit(config, multiplier)) {
            return 1;
        }
        int required = multiply(scaleValue(config.price, false), multiplier);
        if (gm.money >= required) {
            gm.addScore(-required);
            switch (config.goodsType) {
                case 1:
                    // Equipment (goods type 1) gets one addToStock call per unit. Others get a single call
                    // carrying the multiplier.
                    for (int k = 0; k < multiplier; k++) {
                        gm.addToStock(config, 0, 0, 0, 0);
                    }
                    break;
                default:
                    gm.addToStock(config, multiplier, 0, 0, 0);
                    break;
            }
            return 0;
        }
        return 2;
    }

    public static final boolean sell(Config config, int quantity, int slot, GoodsManager gm) {
        switch (config.tradeFlags) {
            case 0:
            case 1:
            case 4:
            case 5:
                // Only tradeFlags 0, 1, 4 and 5 reach this line. Each unit earns a tenth of
                // price, at least 1, e.g. price 25 and quantity 3 earn 2×3=6.
                int earns = multiply(scaleValue(config.price, true), quantity);
                gm.addScore(earns);
                gm.removeFromStock(config, quantity, slot);
                return true;
            default:
                return false;
        }
    }

    public static final int scaleValue(int base, boolean divide) {
        if (divide) {
            if (base / 10 > 0) {
                return base / 10;
            }
            return 1;
        }
        return base;
    }

    public static final int multiply(int a, int b) {
        return a * b;
    }

    public static final int maxBuy(Config config) {
        if (config.goodsType == 1) {
            return 50;
        }
        return 99;
    }
}
