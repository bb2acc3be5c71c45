/*
 * Signed 32-bit fixed-point arithmetic with 12 fractional bits, so 4096 stands for 1.0. Values
 * come in through toFixed or parseFixed, are combined with multiply, divide, sqrt and the
 * trigonometric calls, and leave through round or formatFixed. multiply and divide split each
 * operand into a sign and a magnitude, shrink the magnitudes until the intermediate fits in 31
 * bits, then restore the scale. sqrt and sin are built on those two calls.
 */
package unnamed;

public abstract class FixedMath {

    private static int PI_VALUE = 12868;

    private static int ZERO = 0;

    private static int ONE_VALUE = 1;

    private static int FRAC_BITS = 12;

    private static int FRAC_MASK = (1 << FRAC_BITS) - 1;

    private static int UNIT = ONE_VALUE << FRAC_BITS;

    // e^0 .. e^4 in fixed point
    private static int[] EXP_TABLE = { UNIT, 11134, 30266, 82270, 223636 };

    /**
     * parseFixed and formatFixed exchange fractions as four decimal digits, i.e. units of 1/10000,
     * so SCALE and DECIMAL_DIGITS must stay in step.
     */
    private static int SCALE = 10000;

    /**
     * None of these fields are final, so each is only set when its initializer runs in textual
     * order. The static block below calls parseFixed, which reads DECIMAL_DIGITS, SCALE and
     * FRAC_BITS, so they must stay declared above it or they would still be 0 there.
     */
    private static int DECIMAL_DIGITS = 4;

    public static final int ONE = ONE_VALUE << FRAC_BITS;

    static {
        // DEG_TO_RAD = 0.0174532925f FX
        DEG_TO_RAD = parseFixed("0.0174533");
        // PI=3.14159265f FX
        PI = PI_VALUE;
    }

    /**
     * Rounds half away from zero to a whole number: addRoundingHalf adds 2048 (0.5) to the
     * magnitude before the shift. For example, 6144 (1.5) gives 8192 >> 12 = 2, and -6144 gives
     * -2.
     */
    public static int round(int a) {
        if (a < 0) {
            return -(addRoundingHalf(-a, 0) >> FRAC_BITS);
        } else {
            return addRoundingHalf(a, 0) >> FRAC_BITS;
        }
    }

    public static int toFixed(int a) {
        return a << FRAC_BITS;
    }

    /**
     * Accepts an optional leading minus, an integer part and up to four fraction digits; more
     * digits are cut and fewer are zero-padded. The digits plus one are scaled by 4096 / 10000
     * with integer division, so "-1.5" gives 4096 + (5001 << 12) / 10000 = 4096 + 2048, negated to
     * -6144. Without a dot, dec stays "-1", so the fraction term is 0.
     */
    public static int parseFixed(String s) {
        int start = 0;
        if (s.charAt(0) == '-') {
            start = 1;
        }

        String dec = "-1";

        int pos = s.indexOf('.');
        if (pos >= 0) {
            dec = s.substring(pos + 1, s.length());
            while (dec.length() < DECIMAL_DIGITS) {
                dec += "0";
            }
            if (dec.length() > DECIMAL_DIGITS) {
                dec = dec.substring(0, DECIMAL_DIGITS);
            }
        } else {
            pos = s.length();
        }

        int inte = 0;
        // A string such as ".5" or "-.5" has no integer digits, so the integer part stays 0 rather
        // than parsing an empty string.
        if (start != pos) {
            inte = Integer.parseInt(s.substring(start, pos));
        }

        pos = Integer.parseInt(dec) + 1;
        inte = (inte << FRAC_BITS) + (pos << FRAC_BITS) / SCALE;

        if (start == 1) {
            inte = -inte;
        }

        return inte;
    }

    /**
     * Takes the magnitude, then truncates the fraction to four decimals. 6144 prints "1.5000", and
     * a raw fraction of 1 gives (1 * 10000) >> 12 = 2, padded to "0002".
     */
    public static String formatFixed(int a) {
        boolean neg = false;
        if (a < 0) {
            neg = true;
            a = -a;
        }

        int i = a >> FRAC_BITS;
        int f = (a & FRAC_MASK) * SCALE >> FRAC_BITS;

        String dec = Integer.toString(f);
        while (dec.length() < DECIMAL_DIGITS) {
            dec = "0" + dec;
        }

        return (neg ? "-" : "") + Integer.toString(i) + "." + dec;
    }

    private static int max(int a, int b) {
        return (a >= b ? a : b);
    }

    /**
     * Moves a 0.5 further from zero. divide(5 << 12, 10 << 12) takes the whole-divisor path,
     * giving 20480 / 10 = 2048.
     */
    private static int addRoundingHalf(int a, int scale) {
        final int one = ZERO + ONE_VALUE;
        final int five = one + one + one + one + one;
        final int ten = five + five;

        scale += five;

        int num = five << FRAC_BITS;
        int denom = ten << FRAC_BITS;

        int roundVal = divide(num, denom);

        if (a < 0) {
            roundVal = -roundVal;
        }

        return a + roundVal;
    }

    /**
     * An operand with no fractional bits is multiplied directly as an integer, e.g. 8192 (2.0)
     * times 6144 gives 12288. Otherwise the product is assembled from integer and fraction parts:
     * 6144 times 6144 gives 4096 + 1024 + 2048 + 2048 = 9216 (2.25).
     */
    public static int multiply(int a, int b) {
        int shift = FRAC_BITS;
        int mask = FRAC_MASK;

        if ((a & mask) == 0) return (a >> shift) * b; // == (a/1.0)*b
        if ((b & mask) == 0) return a * (b >> shift); // == a*(b/1.0)

        boolean neg = ((a < 0) && (b > 0)) || ((a > 0) && (b < 0));

        if (a < 0) a = -a;
        if (b < 0) b = -b;

        // Halving both magnitudes and lowering shift keeps each partial product within 31 bits.
        // The final left shift by FRAC_BITS - shift restores the 12-bit scale, but the dropped low
        // bits are lost.
        while (max(a, b) >= (1 << (31 - shift))) {
            a = a >> 1;
            b = b >> 1;
            shift--;
            mask = mask >> 1;
        }

        int c = ((a >> shift) * (b >> shift)) << shift;
        c += (a & mask) * (b & mask) >> shift;
        c += (a & ~mask) * (b & mask) >> shift;
        c += (a & mask) * (b & ~mask) >> shift;
        c <<= (FRAC_BITS - shift);

        // Both magnitudes were made non-negative, so a product that still wrapped past 31 bits
        // shows up here as a negative value.
        if (c < 0) throw new ArithmeticException("Overflow");

        return (neg) ? -c : c;
    }

    /**
     * Unit and whole-number divisors use plain integer division, so a zero divisor raises
     * ArithmeticException there. Otherwise the magnitudes are shrunk until a << shift fits, then
     * (a << shift) / b is rescaled: 4096 / 6144 gives 16777216 / 6144 = 2730, about 0.6665.
     */
    public static int divide(int a, int b) {
        int shift = FRAC_BITS;

        boolean neg = false;

        if (b == UNIT) return a;

        // If divisor is a whole number, use straight integer division.
        if ((b & FRAC_MASK) == 0) return a / (b >> shift);

        neg = ((a < 0) && (b > 0)) || ((a > 0) && (b < 0));

        if (a < 0) a = -a;
        if (b < 0) b = -b;

        while (max(a, b) >= (1 << (31 - shift))) {
            a = a >> 1;
            b = b >> 1;
            shift--;
        }

        int c = (a << shift) / b << (FRAC_BITS - shift);
        return (neg) ? -c : c;
    }

    /**
     * Runs the Newton step c = (c + a / c) / 2 a fixed 16 times, starting from (a + 1.0) / 2. For
     * 16384 (4.0) the first steps give 10240, then 8396, approaching 8192.
     */
    public static int sqrt(int a) {
        if (a < 0) throw new ArithmeticException("Bad Input");
        if (a == 0) return 0;

        int c = a + UNIT >> 1;

        for (int i = 0; i < 16 ;i++) {
            c = c + divide(a, c) >> 1;
        }

        if (c < 0) throw new ArithmeticException("Overflow");

        return c;
    }

    /**
     * Takes radians, converts them to degrees through 180 / PI and reduces them into [0, 360). The
     * angle is folded to lie between -90 and 90 and divided by 90 as a plain int, giving k as a
     * fixed-point fraction of a right angle. An odd polynomial in k is then evaluated by Horner
     * steps on k squared.
     */
    public static int sin(int a) {
        a = multiply(a, divide(toFixed(180), PI));
        a = a % toFixed(360);
        if (a < 0) a = toFixed(360) + a;

        int fa = a;

        // At exactly 90 degrees, fa is 90 and k = 368640 / 90 = 4096. The polynomial then gives
        // -18 + 326 = 308, 308 - 2646 = -2338 and -2338 + 6434 = 4096, i.e. 1.0.
        if (a >= toFixed(90) && a < toFixed(270)) { // if between 90 and 270
            fa = toFixed(180) - a; // flip the angle over the y axis
            int k = fa / 90;
            int k_2 = multiply(k, k);

            return multiply(
                    multiply(
                            multiply(
                                    multiply(-18, k_2) + 326
                                    , k_2) - 2646
                            , k_2) + 6434
                    , k);
        } else if (a >= toFixed(270) && a < toFixed(360)) { // if between 270 and 360
            // Angles from 270 up to 360 map to the matching negative angle, so the shared
            // polynomial below only sees angles between -90 and 0 for this range.
            fa = -(toFixed(360) - a); // locate 0 between -90 and 0
        }

        int k = fa / 90;
        int k_2 = multiply(k, k);

        return multiply(
                multiply(
                        multiply(
                                multiply(-18, k_2) + 326
                                , k_2) - 2646
                        , k_2) + 6434
                , k);
    }

    /**
     * Uses cos(a) = sin(pi/2 - a), with pi/2 taken as PI / 2 = 6434.
     */
    public static int cos(int a) {
        return sin(PI / 2 - a);
    }

    /**
     * Runs after the static block, so it assigns PI_VALUE a second time.
     */
    private static int PI = PI_VALUE;

    /**
     * Set in the static block: "0.0174533" is cut to the four digits "0174", which become 174 + 1
     * = 175, and (175 << 12) / 10000 = 71.
     */
    public static int DEG_TO_RAD;

}
