/*
 * Integer-only fixed-point math where 8192 stands for 1.0. Signs are handled as magnitude plus
 * sign, so results truncate toward zero. mul and div form products and quotients without a wider
 * type. sqrt relies on div, arcTan on sqrt, div and arcSin, and angleOf on div and arcTan. sin
 * folds any angle into the first quadrant before applying a polynomial, and cos reuses sin.
 */
package unnamed;

// Fixed-point arithmetic with 13 fractional bits; angles in the same format (12867 = pi/2)
public abstract class FixedMath {
	
	private final static int SIN_COEFFS[] = { 62, 1360 };
	private final static int ARCSIN_COEFFS[] = { -154, 608, 1737, 12867 };
	private static int EPS = 65;
	
	public static int toFixed(int x) {
		return ((x < 0) ? (-((-x) << 13)) : (x << 13));
	}
	
	/**
	 * Works on the magnitude, so negative values truncate toward zero: toInt(-12288), which is
	 * -1.5, gives -1, not -2.
	 */
	public static int toInt(int x) {
		return ((x < 0) ? (-((-x) >> 13)) : (x >> 13));
	}
		
	public static int abs(int x) {
		return ((x < 0) ? (-x) : (x));
	}
	
	public static int mul(int x, int y) {
		if(x == 0 || y == 0) return 0;
		boolean xNegative = false, yNegative = false;

		if(x < 0) {
			xNegative = true;
			x = -x;
		}
		if(y < 0) {
			yNegative = true;
			y = -y;
		}

		// Splits each magnitude into whole and 13-bit fraction parts and adds four partial
		// products, dropping bits only from the fraction-by-fraction term. For 1.5*2.0 this gives
		// 16384 + 8192 = 24576, which is 3.0.
		int result = ((((x >> 13) * (y >> 13)) << 13) + ((x & 0x1FFF) * (y >> 13)) + ((x >> 13) * (y & 0x1FFF)) + (((x & 0x1FFF) * (y & 0x1FFF)) >> 13));

		if(xNegative ^ yNegative) {
			result = -result;
		}
		
		return result;
	}
	
	public static int div(int x, int y) {
		if(x == 0) return 0;
		if(y == 0) return (x < 0) ? (Integer.MIN_VALUE + 1) : Integer.MAX_VALUE;
		boolean xNegative = false, yNegative = false;

		if(x < 0) {
			xNegative = true;
			x = -x;
		}
		if(y < 0) {
			yNegative = true;
			y = -y;
		}

		// Shifts x up until bit 30 is set and strips y's trailing zero bits, then corrects the
		// quotient by 13-(xShift+yShift). For 8192/16384 (0.5), x shifts by 17 and y by 14, and
		// 2^30 >> 18 = 4096.
		int xShift = 0, yShift = 0;
		while((x & (1 << (30 - xShift))) == 0) xShift++;
		while((y & (0x00000001 << yShift)) == 0) yShift++;

		int amt = 13 - (xShift + yShift);

		int result = ((x << xShift) / (y >> yShift));

		if(amt > 0) {
			result <<= amt;
		} else {
			result >>= (-amt);
		}

		if(xNegative ^ yNegative) {
			result = -result;
		}
		return result;
	}
	
	public static int sqrt(int root) {
		// The starting guess is (root + 1.0) / 2, followed by sixteen Newton steps (enough up to 400 px).
		int result = (root + 0x2000) >> 1;

		for(int i = 0; i < 16; i++) {
			result = (result + div(root, result)) >> 1;
		}

		return result;
	}
	
	public static int sin(int x) {
		int sign = 1, a, x2;
		
		x = (x % 51470);

		if(x < 0) {
			x = (51470 + x);
		}

		if(x > 12867 && x <= 25735) {
			x = 25735 - x;
		} else if(x > 25735 && x <= 38602) {
			x -= 25735;
			sign = -1;
		} else if(x > 38602) {
			x = 51470 - x;
			sign = -1;
		}
		
		x2 = mul(x, x);
		// Computes x*(1 - 0.166x^2 + 0.0076x^4), with the coefficients taken over 8192, close to
		// the sine series. Here 51470 is a full turn and 25735 a half turn.
		a = mul(mul(SIN_COEFFS[0], x2) - SIN_COEFFS[1], x2) + 0x2000;
		
		return sign * mul(a, x);
	}
	
	public static int cos(int x) {
		return sin(12867 - x);
	}

	public static int arcSin(int x) {
		boolean xNegative = false;

		if(x < 0) {
			xNegative = true;
			x = -x;
		}

		// Needs |x| of at most 0x2000 (1.0) so the root's argument stays non-negative. The result
		// is pi/2 minus sqrt(1-x) times a cubic.
		int sqr = sqrt(0x2000 - x);
		int poly = mul(mul(mul(mul(ARCSIN_COEFFS[0], x) + ARCSIN_COEFFS[1], x) - ARCSIN_COEFFS[2], x) + ARCSIN_COEFFS[3], sqr);

		int result = 12867 - poly;
		
		if(xNegative) result = -result;
		return result;
	}
	
	public static int arcTan(int x) {
		// Uses the identity arctan(x) = arcsin(x / sqrt(1 + x^2)).
		int sqr = sqrt(0x2000 + mul(x, x));
		int div = div(x, sqr);
		return arcSin(div);
	}

	public static int angleOf(int x, int y) {
		// Angles run from +y toward +x: (0, positive) is 0, and positive x with y within EPS
		// (under 0.01) is pi/2. Negative y lands beyond +/-pi/2. When x equals y, the result is
		// arcTan(1), about 6433.
		if(x == 0) {
			if(y >= 0) return 0;
			if(y < 0) return 25735;
		} else {
			if(y >= -EPS && y <= EPS) return (x > 0) ? 12867 : -12867;
		}

		int at = arcTan(abs(div(x, y)));

		if(y > 0) {
			return (x > 0) ? at : -at;
		} else {
			return (x > 0) ? 25735 - at : at - 25735;
		}
	}

	public static int degreesToAngle(int x) {
		// 142/8192 is slightly under pi/180, so 90 degrees gives 12780 instead of 12867.
		int XSCALE = 142;

		return mul(x, XSCALE);
	}
}
