/*
 * Pins down TileMap's fixed-point math with 16 fraction bits (ONE is 65536) and angles in units
 * where TURN, 411776, is a full circle. It covers arithmetic and conversion, floor division,
 * interpolation, quadratic roots, trigonometry and angle wrapping, target and offset vectors,
 * rectangle overlap and bounded random numbers. solveQuadratic, computeTarget and computeOffset
 * return their results through static fields, so each assertion reads those fields right after the
 * call that set them.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class TileMapMathRulesTest {

    private static final int ONE = 65536;
    private static final int TURN = 411776;
    private static final int QUARTER = TURN / 4;

    @Test
    public void fixedPointMultiplyDivideSqrtAndConversion() {
        // Products round to nearest with halves going up: 1 times 32768 (one half) gives 1, while
        // 1 times 32767 gives 0. A product outside the int range comes back as 0.
        assertEquals(196608, TileMap.fixedMul(98304, 2 * ONE));
        assertEquals(1, TileMap.fixedMul(1, 32768));
        assertEquals(0, TileMap.fixedMul(1, 32767));
        assertEquals(-98304, TileMap.fixedMul(-98304, ONE));
        assertEquals(0, TileMap.fixedMul(Integer.MAX_VALUE, Integer.MAX_VALUE));
        assertEquals(32768, TileMap.fixedDiv(ONE, 2 * ONE));
        assertEquals(-98304, TileMap.fixedDiv(-3 * ONE, 2 * ONE));
        assertEquals(21845, TileMap.fixedDiv(ONE, 3 * ONE));
        // MAX_VALUE divided by 1/65536 would exceed the int range, so it gives 0.
        assertEquals(0, TileMap.fixedDiv(Integer.MAX_VALUE, 1));
        assertEquals(2 * ONE, TileMap.fixedSqrt(4 * ONE), 2);
        assertEquals(3 * ONE, TileMap.fixedSqrt(9 * ONE), 2);
        assertEquals(ONE / 2, TileMap.fixedSqrt(ONE / 4), 2);
        // toFixed accepts -32768 to 32767, so -32768 gives MIN_VALUE and anything outside that
        // range gives 0.
        assertEquals(196608, TileMap.toFixed(3));
        assertEquals(-2 * ONE, TileMap.toFixed(-2));
        assertEquals(32767 * ONE, TileMap.toFixed(32767));
        assertEquals(Integer.MIN_VALUE, TileMap.toFixed(-32768));
        assertEquals(0, TileMap.toFixed(32768));
        assertEquals(0, TileMap.toFixed(-32769));
        // 2 plus 1/4 gives 2.25 × 65536 = 147456.
        assertEquals(147456, TileMap.fixedRatioAdd(2, 1, 4));
    }

    @Test
    public void floorDivisionAndLerp() {
        // Division rounds toward negative infinity, so -7 / 2 is -4 with remainder 1.
        assertEquals(1, TileMap.floorMod(-7, 2));
        assertEquals(-4, TileMap.floorDiv(-7, 2));
        assertEquals(3, TileMap.floorDiv(7, 2));
        assertEquals(0, TileMap.floorMod(-8, 4));
        assertEquals(-2, TileMap.floorDiv(-8, 4));
        // lerp(a, b, x0, x1, x) maps x from x0..x1 onto a..b and extrapolates outside that range,
        // so 15 gives 150 and -5 gives -50. Reversing either pair of ends also works.
        assertEquals(50, TileMap.lerp(0, 100, 0, 10, 5));
        assertEquals(150, TileMap.lerp(0, 100, 0, 10, 15));
        assertEquals(-50, TileMap.lerp(0, 100, 0, 10, -5));
        assertEquals(70, TileMap.lerp(100, 0, 0, 10, 3));
        assertEquals(80, TileMap.lerp(0, 100, 10, 0, 2));
        // 10 / 3 truncates toward zero, giving 3 and -3. An empty range with x0 == x1 returns a,
        // and the last case holds even though its products exceed the int range.
        assertEquals(3, TileMap.lerp(0, 10, 0, 3, 1));
        assertEquals(-3, TileMap.lerp(0, -10, 0, 3, 1));
        assertEquals(7, TileMap.lerp(7, 100, 3, 3, 9));
        assertEquals(1000000000, TileMap.lerp(0, 2000000000, 0, 2000000000, 1000000000));
    }

    @Test
    public void quadraticRoots() {
        // x² − 3x + 2 has roots 1 and 2, and the smaller goes in solutionA; x² + 1 has none, so
        // the call returns false.
        assertTrue(TileMap.solveQuadratic(ONE, -3 * ONE, 2 * ONE));
        assertEquals(ONE, TileMap.solutionA);
        assertEquals(2 * ONE, TileMap.solutionB);
        assertFalse(TileMap.solveQuadratic(ONE, 0, ONE));
        // a zero discriminant is a double root (fixedSqrt(0) settles near 0.002)
        assertTrue(TileMap.solveQuadratic(ONE, -2 * ONE, ONE));
        assertEquals(ONE, TileMap.solutionA, 256);
        assertEquals(ONE, TileMap.solutionB, 256);
        // With a of 0 the equation is linear, 2x − 4 = 0, and both fields hold its single root 2.
        // With a and b both 0 there is no root.
        assertTrue(TileMap.solveQuadratic(0, 2 * ONE, -4 * ONE));
        assertEquals(2 * ONE, TileMap.solutionA);
        assertEquals(2 * ONE, TileMap.solutionB);
        assertFalse(TileMap.solveQuadratic(0, 0, ONE));
    }

    @Test
    public void sineAndCosineAtTheQuarterTurns() {
        int[] sines = { 0, ONE, 0, -ONE, 0 };
        for (int i = 0; i <= 4; i++) {
            // Quarter turns give exact values, and cosine equals sine a quarter turn ahead; i = 4
            // checks that a full turn wraps back to 0.
            assertEquals(sines[i], TileMap.sinFixed(i * QUARTER));
            assertEquals(sines[(i + 1) % 4], TileMap.cosFixed(i * QUARTER));
        }
        assertEquals(-ONE, TileMap.sinFixed(-QUARTER));
        // An eighth turn gives 46340, about 0.7071 × 65536. 257360 is two and a half quarter turns
        // and gives the negative of that value.
        assertEquals(46340, TileMap.sinFixed(QUARTER / 2));
        assertEquals(-46340, TileMap.sinFixed(257360));
        assertEquals(TileMap.sinFixed(30000), TileMap.sinFixed(2 * QUARTER - 30000));
        assertEquals(-TileMap.sinFixed(30000), TileMap.sinFixed(-30000));
    }

    @Test
    public void atan2InvertsSineAndCosine() {
        // atan2Fixed takes the cosine part first and the sine part second, so (ONE, 0) gives 0 and
        // (0, ONE) gives a quarter turn. (0, 0) has no angle and yields MIN_VALUE.
        assertEquals(0, TileMap.atan2Fixed(ONE, 0));
        assertEquals(QUARTER, TileMap.atan2Fixed(0, ONE));
        assertEquals(2 * QUARTER, TileMap.atan2Fixed(-ONE, 0));
        assertEquals(-QUARTER, TileMap.atan2Fixed(0, -ONE));
        assertEquals(Integer.MIN_VALUE, TileMap.atan2Fixed(0, 0));
        // Going through cosine and sine and back recovers each sampled angle from -200000 up to a
        // half turn within 100 units.
        for (int angle = -200000; angle < 2 * QUARTER; angle += 12345) {
            int back = TileMap.atan2Fixed(TileMap.cosFixed(angle), TileMap.sinFixed(angle));
            assertEquals(angle, back, 100);
        }
    }

    @Test
    public void anglesNormalizeIntoHalfOpenHalfTurns() {
        // Results lie above minus a half turn and up to plus a half turn, so both +2 and -2
        // quarters give +2 quarters.
        assertEquals(-QUARTER, TileMap.normalizeAngle(3 * QUARTER));
        assertEquals(2 * QUARTER, TileMap.normalizeAngle(2 * QUARTER));
        assertEquals(2 * QUARTER, TileMap.normalizeAngle(-2 * QUARTER));
        assertEquals(5, TileMap.normalizeAngle(TURN + 5));
        assertEquals(-5, TileMap.normalizeAngle(-2 * TURN - 5));
        // The range check includes both ends and wraps, so TURN - 6, which is -6, counts as
        // inside.
        assertTrue(TileMap.isAngleBetween(10, -100, 100));
        assertTrue(TileMap.isAngleBetween(TURN - 6, -100, 100));
        assertTrue(TileMap.isAngleBetween(100, -100, 100));
        assertTrue(TileMap.isAngleBetween(-100, -100, 100));
        assertFalse(TileMap.isAngleBetween(101, -100, 100));
        assertFalse(TileMap.isAngleBetween(-101, -100, 100));
    }

    @Test
    public void targetAndOffsetAgree() {
        // The expected distance for (3000, -4000) is 7000 minus 3000 × 3/5, which is 5200, against
        // an exact length of 5000. computeOffset along the angle it found, at length 5000, gets
        // back (3000, -4000) within 10.
        TileMap.computeTarget(3000, -4000);
        assertEquals(7000 - 3000 * 3 / 5, TileMap.toTargetDistance);
        TileMap.computeOffset(TileMap.toTargetAngle, 5000);
        assertEquals(3000, TileMap.offsetX, 10);
        assertEquals(-4000, TileMap.offsetY, 10);
        TileMap.computeOffset(QUARTER, 10);
        assertEquals(0, TileMap.offsetX);
        assertEquals(10, TileMap.offsetY);
        // A vector along negative x gives a half turn, and the zero vector gives MIN_VALUE with
        // distance 0.
        TileMap.computeTarget(-5 * ONE, 0);
        assertEquals(2 * QUARTER, TileMap.toTargetAngle);
        TileMap.computeTarget(0, 0);
        assertEquals(Integer.MIN_VALUE, TileMap.toTargetAngle);
        assertEquals(0, TileMap.toTargetDistance);
    }

    @Test
    public void rectanglesThatOnlyTouchDoNotIntersect() {
        int[] out = new int[4];
        // Rectangles are {left, top, right, bottom}. The overlap takes the larger left and top and
        // the smaller right and bottom, here {5, 0, 10, 8}.
        assertTrue(TileMap.intersectRects(new int[] { 0, 0, 10, 10 }, new int[] { 5, -5, 20, 8 }, out));
        assertArrayEquals(new int[] { 5, 0, 10, 8 }, out);
        // Rectangles that only touch still fill out, with zero width, but the call returns false;
        // out may also be null.
        assertFalse(TileMap.intersectRects(new int[] { 0, 0, 10, 10 }, new int[] { 10, 0, 20, 10 }, out));
        assertArrayEquals(new int[] { 10, 0, 10, 10 }, out);
        assertFalse(TileMap.intersectRects(new int[] { 0, 0, 10, 10 }, new int[] { 0, 10, 10, 20 }, null));
    }

    @Test
    public void randomIntStaysWithinItsBound() {
        boolean[] seen = new boolean[7];
        // Over 2000 draws, every value from 0 to 6 must turn up, and a bound of 1 or below always
        // yields 0.
        for (int i = 0; i < 2000; i++) {
            int value = TileMap.randomInt(7);
            assertTrue(value >= 0 && value < 7);
            seen[value] = true;
        }
        for (boolean hit : seen) {
            assertTrue(hit);
        }
        assertEquals(0, TileMap.randomInt(1));
        assertEquals(0, TileMap.randomInt(0));
        assertEquals(0, TileMap.randomInt(-5));
    }
}
