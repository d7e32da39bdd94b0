/*
 * Checks FixedMath's fixed-point arithmetic, with raw values read as multiples of 1/8192: square
 * roots over screen distances, sine and cosine in each quadrant, angleOf's zero axis, and mul and
 * div on signs and a zero divisor.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FixedMathTest {

	/**
	 * pi/2 times 8192, with the fraction dropped.
	 */
	private static final int HALF_PI = 12867;

	@Test
	public void sqrtHoldsOverScreenDistances() {
		// Actor aims with sqrt(toFixed(dx*dx + dy*dy)); the longest span on a 240x320 screen is 400 px.
		int[][] deltas = { { 3, 4 }, { 60, 80 }, { 144, 192 }, { 240, 320 } };
		for (int i = 0; i < deltas.length; i++) {
			int dx = deltas[i][0], dy = deltas[i][1];
			int expected = (int) Math.sqrt(dx * dx + dy * dy);
			int r = FixedMath.sqrt(FixedMath.toFixed(dx * dx + dy * dy));
			// A tolerance of 0.05 px lets the raw root be off by up to 409 units of 1/8192.
			assertEquals("sqrt at " + expected + " px", expected, r / 8192.0, 0.05);
		}
	}

	@Test
	public void trigonometryFollowsTheQuadrants() {
		assertEquals(1.0, FixedMath.sin(HALF_PI) / 8192.0, 0.003);
		assertEquals(-1.0, FixedMath.sin(3 * HALF_PI) / 8192.0, 0.003);
		assertEquals(-1.0, FixedMath.cos(2 * HALF_PI) / 8192.0, 0.003);
		// -7pi/4 is the same angle as pi/4, so this checks that negative angles several quadrants
		// back wrap round.
		assertEquals(Math.sqrt(0.5), FixedMath.sin(-7 * HALF_PI / 2) / 8192.0, 0.003);
		// angleOf measures from the +y axis: +x is +pi/2, -y is pi, the diagonal is pi/4.
		assertEquals(HALF_PI, FixedMath.angleOf(FixedMath.toFixed(10), 0));
		assertEquals(2 * HALF_PI, FixedMath.angleOf(0, FixedMath.toFixed(-10)), 1);
		assertEquals(HALF_PI / 2, FixedMath.angleOf(FixedMath.toFixed(10), FixedMath.toFixed(10)), 20);
		assertEquals(-HALF_PI / 2, FixedMath.angleOf(FixedMath.toFixed(-10), FixedMath.toFixed(10)), 20);
	}

	@Test
	public void mulAndDivKeepSignAndSaturate() {
		assertEquals(FixedMath.toFixed(-3), FixedMath.mul(FixedMath.toFixed(3) / 2, FixedMath.toFixed(-2)));
		assertEquals(FixedMath.toFixed(-2), FixedMath.div(FixedMath.toFixed(6), FixedMath.toFixed(-3)));
		// A zero divisor gives Integer.MAX_VALUE instead of throwing.
		assertEquals(Integer.MAX_VALUE, FixedMath.div(FixedMath.toFixed(1), 0));
		// toInt of -3 less 100 raw units gives -3, not -4, so it rounds towards zero.
		assertEquals(-3, FixedMath.toInt(FixedMath.toFixed(-3) - 100));
	}
}
