/*
 * Integer helpers for fixed-point numbers with 12 fraction bits, where 4096 means 1.0. toInt
 * rounds through roundTo before shifting back. mul and div set the sign aside, work on magnitudes,
 * and lower the working shift when the operands are large.
 */
package unnamed;

// Fixed-point arithmetic with 12 fractional bits.
public abstract class FixedMath {
    /**
     * For non-negative values this rounds half up by adding 0.5 (2048) before dropping the 12
     * fraction bits: 6144 (1.5) becomes 8192, giving 2. A negative value rounds its magnitude the
     * same way, so -1024 (-0.25) gives 0 and -6144 gives -2.
     */
    public static int toInt(int value) {
        int r = roundTo(value, 0);
        return (value < 0 ? -(-r >> shift) : (r >> shift));
    }

    public static int fromInt(int value) {
        return (value << shift);
    }

    public static int max(int x, int y) {
        return ((x >= y) ? x : y);
    }

    /**
     * Adds half a unit in the place after the given decimal digits, away from zero: digits 0 gives
     * 20480 / 10 = 2048 (0.5), and digits 1 gives 204.
     */
    public static int roundTo(int value, int digits) {
        int five = fromInt(5);
        int power = 10;
        for (int k = 0; k < digits; k++)
            power *= 10;
        int diff = div(five, fromInt(power));
        if (value < 0)
            diff = -diff;
        return value + diff;
    }

    /**
     * If either operand has no fraction bits, it is multiplied as an integer. Otherwise the
     * integer and fraction parts multiply crosswise: 1.5 × 1.5 gives 4096 + 1024 + 2048 + 2048 =
     * 9216, which is 2.25. Large magnitudes are halved, giving up fraction bits. A negative sum
     * throws ArithmeticException.
     */
    public static int mul(int x, int y) {
        boolean neg = false;
        int sh = shift;
        int msk = mask;
        if ((x & msk) == 0) {
            return ((x >> sh) * y);

        } else if ((y & msk) == 0) {
            return (x * (y >> sh));
        } else {
            if (x < 0 && y > 0 || x > 0 && y < 0) {
                neg = true;
            }
            if (x < 0) {
                x = -x;
            }
            if (y < 0) {
                y = -y;
            }
            while (max(x, y) >= (1 << (31 - sh))) {
                x >>= 1;
                y >>= 1;
                sh--;
                msk >>= 1;
            }
            int result = (((x >> sh) * (y >> sh) << sh) + ((x & msk) * (y & msk) >> sh) + ((x & ~msk) * (y & msk) >> sh) + ((x & msk) * (y &
                    ~msk) >> sh)) << (shift - sh);
            if (result < 0) {
                throw new ArithmeticException("Overflow");
            }
            return (neg ? -result : result);
        }
    }

    /**
     * An integer divisor divides directly, truncating toward zero, and a zero divisor throws
     * ArithmeticException. Otherwise (4096 << 12) / 6144 gives 2730, about 1 / 1.5.
     */
    public static int div(int x, int y) {
        boolean neg = false;
        int sh = shift;

        if (y == one) {
            return x;
        } else if ((y & mask) == 0) {
            return (x / (y >> sh));
        } else {
            if (x < 0 && y > 0 || x > 0 && y < 0) {
                neg = true;
            }
            if (x < 0) {
                x = -x;
            }
            if (y < 0) {
                y = -y;
            }
            while (max(x, y) >= (1 << (31 - sh))) {
                x >>= 1;
                y >>= 1;
                sh--;
            }
            int result = ((x << sh) / y << (shift - sh));
            return (neg ? -result : result);
        }
    }

    private static int shift = 12;
    private static int one = 4096;
    private static int mask = one - 1;
    private static int pi = 12868;
    // Powers of e in fixed point
    private static int[] coefficients = {one,  // 1.0
            11134,  // 2.718
            30266,  // 7.389
            82270,  // 20.086
            223636  // 54.598
    };
}
