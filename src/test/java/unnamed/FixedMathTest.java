package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** The status page's HP/MP/EXP bars (HudPanel.setData): value/max of the bar length, in fixed point. */
public class FixedMathTest {
    private static int fill(int length, int value, int max) {
        // length / max first, then times value: 75 / 100 * 40 = 30.
        return FixedMath.toInt(FixedMath.mul(FixedMath.div(FixedMath.fromInt(length), FixedMath.fromInt(max)),
                FixedMath.fromInt(value)));
    }

    @Test
    public void barFillRoundsHalfUp() {
        assertEquals(30, fill(75, 40, 100));
        // 75 / 2 * 1 = 37.5, which rounds up to 38.
        assertEquals(38, fill(75, 1, 2));
        assertEquals(75, fill(75, 1, 1)); // a max of 1 takes div's shortcut
    }
}
