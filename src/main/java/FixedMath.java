/**
 * Fixed-point math on 32.32 longs; some functions use a 12.20 int
 * representation internally.
 */
public class FixedMath {
    // ================================================================
    // Core 64-bit helpers
    // ================================================================

    private static long mulLo;
    /**
     * Holds the upper 64 bits of the 128-bit product from multiplyFull, and the unnumbered mulLo
     * above it holds the lower 64. The result travels through these static fields, so
     * multiplyFixed must read both right after the call, before any other multiplyFull runs.
     */
    private static long mulHi;
    public static final long PI = 13493037705L;
    public static final long E = 11674931555L;
    public static final long POS_INFINITY = Long.MAX_VALUE;
    /**
     * Returned by asin, asinInt, acos and ln when the input is out of range, which keeps it apart
     * from the Long.MAX_VALUE that divide and reciprocal give on a zero or tiny divisor.
     */
    public static final long NAN_VALUE = Long.MAX_VALUE - 1;
    /**
     * Output slots for sinCosInt, in 12.20 format; they are valid only until the next sinCosInt
     * call overwrites them.
     */
    public static int sinResult;
    public static int cosResult;
    /**
     * 0.5 in 12.20 (0x80000 is half of 0x100000). sinCosInt also adds it before masking to round
     * to the nearest integer.
     */
    private static final int HALF = 0x80000;
    private static final int SQRT3_HALF = 0xDDB3D;

    /**
     * Schoolbook 64x64 multiply on 32-bit halves. m00 is the low×low partial, m01 collects both
     * cross terms plus the carry out of m00, and m02 takes the high×high term plus the carry out
     * of m01. The low half uses arithmetic shifts, so a and b are meant to be non-negative.
     */
    private static void multiplyFull(long a, long b) {
        long a0 = a & 0xFFFFFFFFL;
        long a1 = a >> 32;
        long b0 = b & 0xFFFFFFFFL;
        long b1 = b >> 32;

        long m00 = a0 * b0;
        long m01 = a0 * b1 + a1 * b0 + ((m00 >> 32) & 0xFFFFFFFFL);
        long m02 = a1 * b1 + ((m01 >> 32) & 0xFFFFFFFFL);

        mulLo = ((m01 & 0xFFFFFFFFL) << 32) | (m00 & 0xFFFFFFFFL);
        mulHi = m02;
    }

    private static long multiplyFixed(long a, long b) {
        long result;
        // Both operands below 1.0 means the raw product is below 2^64, so one 64-bit multiply
        // holds every bit that is needed. The mask removes sign bits that an arithmetic shift may
        // drag in. Example: 0.5×0.5 gives p = 2^62, so the result is 2^30, which is 0.25.
        if (a < 0x100000000L && b < 0x100000000L) {
            long p = a * b;
            result = (p >> 32) & 0xFFFFFFFFL;
            // Bit 31 is the highest bit dropped by the shift; adding 1 when it is set rounds half
            // up instead of truncating.
            if ((p & 0x80000000L) != 0)
                result += 1;
        } else {
            multiplyFull(a, b);
            // Takes bits 32..95 of the 128-bit product: the high half of mulLo becomes the low
            // word, and the low half of mulHi becomes the high word.
            result = ((mulLo >> 32) & 0xFFFFFFFFL) | ((mulHi & 0xFFFFFFFFL) << 32);
            if ((mulLo & 0x80000000L) != 0)
                result += 1;
        }
        return result;
    }

    private static long reciprocal(long val) {
        // Values of 2 or less would overflow the 32.32 result, so they saturate.
        if (val <= 2) return Long.MAX_VALUE;
        // Long.MIN_VALUE / val doubled is -(2^64 / val), and 2^64 / val is 1/val in 32.32, so
        // negating gives the first estimate. Example: val = 1.0 (2^32) gives -2^31, then -2^32,
        // then 2^32, which is 1.0.
        long y = (Long.MIN_VALUE / val) << 1;
        if (y < 0) y = -y;
        // one Newton-Raphson step
        y = multiplyFixed(y, 0x200000000L - multiplyFixed(val, y));
        return y;
    }

    // ================================================================
    // Trigonometry
    // ================================================================

    private static long sinSeries(long x) {
        // Odd polynomial x + x³·P(x²), evaluated in Horner form on x². It is fed only the small
        // remainder left by sin's quadrant reduction.
        long x2 = multiply(x, x);
        return multiply(multiply(x2, x),
                multiply(x2, multiply(x2, multiply(x2, multiply(x2, -107L) + 11836L) + -852175L) + 35791394L)
                        + -715827881L) + x;
    }

    private static long cosSeries(long x) {
        long x2 = multiply(x, x);
        long higher = multiply(x2,
                multiply(x2, multiply(x2, multiply(x2, multiply(x2, multiply(x2, 9L) + -1183L) + 106522L) + -5965231L)
                        + 178956971L));
        // Computes 1.0 − (0.5·x² − higher), where higher carries the x⁴ and later terms.
        // 4294967296L is 1.0 and 2147483648L is 0.5.
        return 4294967296L - (multiply(2147483648L, x2) - higher);
    }

    public static long sin(long angle) {
        // Both wrap loops leave angle in [0, 26986075409], so quotient below is never negative.
        while (angle < 0)
            angle += 26986075409L;
        while (angle > 26986075409L)
            angle -= 26986075409L;
        long halfPi = 6746518852L;
        // Addition binds tighter than &, so 0.5 is added before the fraction bits are cleared.
        // This rounds the scaled angle to the nearest whole quadrant count.
        long quotient = multiply(angle, 0xA2F9836EL) + 0x80000000L & ~0xFFFFFFFFL;
        // With quotient rounded to nearest, the remainder lies roughly within half a halfPi of
        // zero, on either side. That is the range sinSeries and cosSeries are fed.
        long remainder = angle - multiply(quotient, halfPi);
        // The quadrant picks which series to use and its sign. Example: angle = halfPi gives
        // quotient 1 and remainder ≈ 0, so the result is cosSeries(0) = 1.0.
        switch ((int) (intPart(quotient) % 4)) {
            case 0:
                return sinSeries(remainder);
            case 1:
                return cosSeries(remainder);
            case 2:
                return -sinSeries(remainder);
            default:
                return -cosSeries(remainder);
        }
    }

    public static long cos(long angle) {
        // Shifting the angle forward by the same halfPi constant that sin uses turns the sine into
        // the cosine.
        return sin(angle + 6746518852L);
    }

    public static long tan(long angle) {
        long sinVal = sin(angle);
        long cosVal = cos(angle);
        // This early return gives the same Long.MAX_VALUE that divide would return for a zero
        // divisor.
        if (cosVal != 0)
            return divide(sinVal, cosVal);
        return Long.MAX_VALUE;
    }

    public static int mulInt(int a, int b) {
        // 12.20 multiply: the 64-bit product has 40 fraction bits, and shifting right by 20 brings
        // it back to 20.
        return (int) (((long) a * (long) b) >> 20);
    }

    public static int divInt(int a, int b) {
        // 12.20 divide: pre-shifting the dividend by 20 in a long keeps the quotient at 20
        // fraction bits. A zero b throws ArithmeticException.
        return (int) ((((long) a) << 20) / (long) b);
    }

    public static long intToFixed(int value) {
        // Moves a 12.20 value to 32.32 by adding 12 fraction bits; fixedToInt below does the
        // reverse.
        return ((long) value) << 12;
    }

    public static int fixedToInt(long value) {
        return (int) (value >> 12);
    }

    /**
     * Results are left in sinResult and cosResult rather than returned. The angle is cut to 12.20
     * and reduced to a small remainder plus one of twelve sectors. The sector's rotation is then
     * applied to the remainder's sine and cosine.
     */
    public static void sinCosInt(long fixedAngle) {
        int intAngle;
        while (fixedAngle < 0) fixedAngle += 26986075409L;
        for (; fixedAngle > 26986075409L; fixedAngle -= 26986075409L) ;
        intAngle = (int)(fixedAngle >> 12);

        // reduce to one of twelve 30-degree sectors
        int t = (int) (intAngle * 2002633L >> 20);
        // Adding HALF and clearing the 20 fraction bits rounds t to the nearest whole sector
        // count, so reduced can be slightly negative.
        int k = (t + HALF) & ~0xFFFFF;
        int reduced = intAngle - (int) (k * 549033L >> 20);
        int sector = (k >> 20) % 12;

        int r2 = (int)((long)reduced * (long)reduced >> 20);
        // Nested form of reduced − reduced³/6 + reduced⁵/120, built on r2 = reduced².
        int sinPart = mulInt(mulInt(r2 / 20 - 0x100000, r2) / 6 + 0x100000, reduced);
        // Even polynomial in r2 beginning 1 − r2/2 + r2²/24, in nested form.
        int cosPart = mulInt(mulInt(r2 / 30 + 0x100000, r2) / 12 - 0x100000, r2) / 2 + 0x100000;

        switch (sector) {
            case 0: sinResult = sinPart; cosResult = cosPart; break;
            // Angle addition with the sector's offset: sin(a+b) = sin a·cos b + cos a·sin b, with
            // SQRT3_HALF and HALF standing for the offset's cosine and sine. The other cases do
            // the same with the signs and factors of their own sector.
            case 1: sinResult = mulInt(SQRT3_HALF, sinPart) + mulInt(HALF, cosPart);
                cosResult = mulInt(-HALF, sinPart) + mulInt(SQRT3_HALF, cosPart); break;
            case 2: sinResult = mulInt(HALF, sinPart) + mulInt(SQRT3_HALF, cosPart);
                cosResult = mulInt(-SQRT3_HALF, sinPart) + mulInt(HALF, cosPart); break;
            case 3: sinResult = cosPart; cosResult = -sinPart; break;
            case 4: sinResult = mulInt(-HALF, sinPart) + mulInt(SQRT3_HALF, cosPart);
                cosResult = mulInt(-SQRT3_HALF, sinPart) - mulInt(HALF, cosPart); break;
            case 5: sinResult = mulInt(-SQRT3_HALF, sinPart) + mulInt(HALF, cosPart);
                cosResult = mulInt(-HALF, sinPart) - mulInt(SQRT3_HALF, cosPart); break;
            case 6: sinResult = -sinPart; cosResult = -cosPart; break;
            case 7: sinResult = mulInt(-SQRT3_HALF, sinPart) - mulInt(HALF, cosPart);
                cosResult = mulInt(HALF, sinPart) - mulInt(SQRT3_HALF, cosPart); break;
            case 8: sinResult = mulInt(-HALF, sinPart) - mulInt(SQRT3_HALF, cosPart);
                cosResult = mulInt(SQRT3_HALF, sinPart) - mulInt(HALF, cosPart); break;
            case 9: sinResult = -cosPart; cosResult = sinPart; break;
            case 10: sinResult = mulInt(HALF, sinPart) - mulInt(SQRT3_HALF, cosPart);
                cosResult = mulInt(SQRT3_HALF, sinPart) + mulInt(HALF, cosPart); break;
            default: sinResult = mulInt(SQRT3_HALF, sinPart) - mulInt(HALF, cosPart);
                cosResult = mulInt(HALF, sinPart) + mulInt(SQRT3_HALF, cosPart); break;
        }
    }

    /**
     * The same sector scheme as sinCosInt, but the angle is reduced in 32.32 and only one value is
     * computed, then widened back to 32.32.
     */
    public static long sinTable(long angle) {
        // sin(angle) is cos(angle - π/2), which the sectors below expand.
        angle -= 6746518852L;
        while (angle < 0) angle += 26986075409L;
        for (; angle > 26986075409L; angle -= 26986075409L) ;
        long sectorWidth = 2248839617L;
        // As in sin, adding 0.5 before clearing the fraction bits rounds to the nearest sector
        // index. The index is then taken modulo 12.
        long quotient = multiply(angle, 8202783307L) + 0x80000000L & ~0xFFFFFFFFL;
        long remainder = angle - multiply(quotient, sectorWidth);
        int sector = intPart(quotient) % 12;
        // The unsigned shift followed by the int cast keeps only the low 32 bits, which match a
        // signed shift. So a negative remainder still comes out negative.
        int rNorm = (int)(remainder >>> 12);

        int r2n = mulInt(rNorm, rNorm);
        int sinPart = mulInt(mulInt(r2n / 20 - 0x100000, r2n) / 6 + 0x100000, rNorm);
        int cosPart = mulInt(mulInt(r2n / 30 + 0x100000, r2n) / 12 - 0x100000, r2n) / 2 + 0x100000;

        int result;
        // Each case expands the cosine of sector*30 degrees plus the reduced angle by the
        // angle-addition rule, so the result tracks the cosine of the shifted angle.
        switch (sector) {
            case 0: result = cosPart; break;
            case 1: result = mulInt(-HALF, sinPart) + mulInt(SQRT3_HALF, cosPart); break;
            case 2: result = mulInt(-SQRT3_HALF, sinPart) + mulInt(HALF, cosPart); break;
            case 3: result = -sinPart; break;
            case 4: result = mulInt(-SQRT3_HALF, sinPart) - mulInt(HALF, cosPart); break;
            case 5: result = mulInt(-HALF, sinPart) - mulInt(SQRT3_HALF, cosPart); break;
            case 6: result = -cosPart; break;
            case 7: result = mulInt(HALF, sinPart) - mulInt(SQRT3_HALF, cosPart); break;
            case 8: result = mulInt(SQRT3_HALF, sinPart) - mulInt(HALF, cosPart); break;
            case 9: result = sinPart; break;
            case 10: result = mulInt(SQRT3_HALF, sinPart) + mulInt(HALF, cosPart); break;
            default: result = mulInt(HALF, sinPart) + mulInt(SQRT3_HALF, cosPart); break;
        }
        // The 12.20 result gains 12 fraction bits to return to 32.32.
        return ((long)result) << 12;
    }

    // ================================================================
    // Square root
    // ================================================================

    public static long sqrt(long val) {
        // Zero and negative inputs both return 0 rather than an error value.
        if (val <= 0)
            return 0;
        long result;
        int iterations;
        // For values above 1.0, the integer part gets an exact 16-bit root built one bit at a
        // time. Newton steps then fill in the fraction.
        if (val > 0x100000000L) {
            long rem = val >> 32;
            long sqRoot = 0;
            long bit = 0x8000L;
            long shift = 15;
            do {
                // Because + binds tighter than <<, and bit equals 2^shift, t = 2·root·bit + bit²,
                // the growth of root² when this bit is added. Example: val = 4.0 accepts only bit
                // 2 (t = 4), so rem ends at 0 and the result is 2.0.
                long t = (sqRoot << 1) + bit << (int) shift--;
                if (rem >= t) {
                    rem -= t;
                    sqRoot += bit;
                }
                bit >>= 1;
            } while (bit != 0);
            result = sqRoot << 32;
            iterations = 20;
        } else if (val > 429496730L) {
            // Between the two thresholds a cubic gives the first estimate; it is close enough that
            // 3 Newton steps are allowed.
            result = multiply(val, multiply(val, multiply(val, 2252043855L) + -5468139540L) + 6778273015L) + 749518284L;
            iterations = 3;
        } else {
            // Small inputs get their own cubic and more Newton steps (13), which leaves more room
            // to converge.
            result = multiply(val, multiply(val, multiply(val, 3140019049154L) + -567849484178L) + 38966637091L) + 62356196L;
            iterations = 13;
        }
        // Newton refinement of the initial estimate
        for (int i = 0; i < iterations; i++) {
            // Addition binds before >>, so this is the average of val/result and result. The loop
            // stops early once the estimate stops changing.
            long next = divide(val, result) + result >> 1;
            if (result == next) break;
            result = next;
        }
        return result;
    }

    /**
     * The 12.20 twin of sqrt, with the same three ranges and the same Newton refinement. 0x100000
     * is 1.0.
     */
    public static int sqrtInt(int val) {
        if (val <= 0)
            return 0;
        int result;
        int iterations;
        if (val > 0x100000) {
            int rem = val >> 20;
            int sqRoot = 0;
            int bit = 0x8000;
            int shift = 15;
            do {
                int t = (sqRoot << 1) + bit << shift--;
                if (rem >= t) {
                    rem -= t;
                    sqRoot += bit;
                }
                bit >>= 1;
            } while (bit != 0);
            result = sqRoot << 20;
            iterations = 20;
        } else if (val > 0x1999A) {
            result = (int) ((long) val * ((int) ((long) val * ((int) (val * 549815L >>> 20) - 1334995) >>> 20) + 1654852) >>> 20)
                    + 182988;
            iterations = 3;
        } else {
            result = (int) ((long) val * ((int) ((long) val * ((int) (val * 766606213L >>> 20) - 138635128) >>> 20) + 9513339)
                    >>> 20) + 15224;
            iterations = 13;
        }
        // Newton refinement of the initial estimate
        for (int i = 0; i < iterations; i++) {
            // The dividend is widened to long and shifted by 20 so that the quotient keeps 12.20
            // scale.
            int next = (int)(((long)val << 20) / result) + result >> 1;
            if (result == next) break;
            result = next;
        }
        return result;
    }

    // ================================================================
    // Inverse trigonometry
    // ================================================================

    protected static long asinPoly(long x) {
        // Ratio of two polynomials in x. The callers pass a squared value or a z from range
        // reduction, and multiply the result by the odd factor themselves.
        return divide(
            multiply(x, multiply(x, multiply(x, multiply(x, multiply(x, multiply(x, 149436L) + 3399617L) + -172037210L) + 864201245L) + -1398294543L) + 715827883L),
            multiply(x, multiply(x, multiply(x, multiply(x, 330876337L) + -2956157147L) + 8679895947L) + -10322502544L) + 4294967296L
        );
    }

    public static long asin(long val) {
        boolean negative = val < 0;
        long absVal = abs(val);
        // Inputs beyond ±1.0 have no arcsine and return NAN_VALUE. Exactly ±1.0 returns the stored
        // endpoint.
        if (absVal >= 0x100000000L) {
            if (absVal == 0x100000000L)
                return negative ? -6746518851L : 6746518852L;
            return FixedMath.NAN_VALUE;
        }
        // Below 0.5 in magnitude the series works directly: val·(1 + asinPoly(val²)). Val carries
        // its own sign, so this return skips the negative flag. Example: val = 0 gives 0.
        if (absVal < 0x80000000L)
            return val + multiply(val, asinPoly(multiplyFixed(absVal, absVal)));
        // Above 0.5 the code works with z = (1 − |val|)/2 and s = √z, which stay small as |val|
        // nears 1.
        long z = 0x100000000L - absVal >> 1;
        long s = sqrt(z);
        long result;
        if (absVal >= 4187593114L)
            result = PI / 2 - ((multiply(s, asinPoly(z)) + s) << 1);
        else {
            // rb = (z − s²)/(2s) is a one-step correction of the square root s. The mid range
            // folds it in, while the range nearest 1.0 skips it.
            long rb = divide(z - multiply(s, s), s + s);
            result = PI / 4 - (multiply(s << 1, asinPoly(z)) - (0L - (rb << 1)) - (PI / 4 - (s << 1)));
        }
        return negative ? -result : result;
    }

    protected static int asinPolyInt(int x) {
        return divInt(
            mulInt(x, mulInt(x, mulInt(x, mulInt(x, mulInt(x, mulInt(x, 36) + 830) - 42001) + 210987) - 341381) + 174763),
            mulInt(x, mulInt(x, mulInt(x, mulInt(x, 80780) - 721718) + 2119115) - 2520142) + 1048576
        );
    }

    public static long asinInt(long val) {
        boolean negative = val < 0;
        // Drops to 12.20. The int cast after the unsigned shift keeps the low 32 bits, so the sign
        // of val survives for in-range inputs.
        int ival = (int)(val >>> 12);
        int absVal = ival < 0 ? -ival : ival;
        if (absVal >= 0x100000) {
            if (absVal == 0x100000)
                return ival < 0 ? -6746518851L : 6746518852L;
            return FixedMath.NAN_VALUE;
        }
        if (absVal < 0x80000)
            return (long)(ival + mulInt(ival, asinPolyInt(mulInt(absVal, absVal)))) << 12;
        int z = 0x100000 - absVal >> 1;
        int s = sqrtInt(z);
        int result;
        if (absVal >= 1022362)
            result = 1647099 - ((mulInt(s, asinPolyInt(z)) + s) << 1);
        else {
            int rb = divInt(z - mulInt(s, s), s + s);
            result = 823550 - (mulInt(s << 1, asinPolyInt(z)) - (0 - (rb << 1)) - (823550 - (s << 1)));
        }
        return negative ? ((long)(-result)) << 12 : ((long)result) << 12;
    }

    public static long acos(long val) {
        boolean negative = val < 0;
        long absVal = abs(val);
        if (absVal >= 0x100000000L) {
            if (absVal == 0x100000000L)
                return negative ? PI : 0;
            return FixedMath.NAN_VALUE;
        }
        // For inputs under 0.5 in magnitude, this uses the same series as asin and subtracts it
        // from PI / 2.
        if (absVal < 0x80000000L)
            return PI / 2 - (val - -multiply(val, asinPoly(multiply(val, val))));
        // For values of about −0.5 or below, z = (1 + val)/2. The result is measured back from PI:
        // PI − 2(s + s·asinPoly(z)).
        if (val < -0x7FFFFFFFL) {
            long z = 0x100000000L + val >> 1;
            long rb = asinPoly(z);
            long s = sqrt(z);
            return PI - ((s + multiply(rb, s)) << 1);
        }
        // Positive values of 0.5 and up use z = (1 − val)/2. Num is the (z − s²)/(2s) correction
        // that makes up for rounding in sqrt(z).
        long z = 0x100000000L - val >> 1;
        long s = sqrt(z);
        long rb = asinPoly(z);
        long num = z - multiply(s, s);
        num = divide(num, s << 1);
        return (multiply(rb, s) + num + s) << 1;
    }

    public static long atan(long val) {
        int region;
        boolean negative = val < 0;
        long absVal = abs(val);
        long inVal = val;
        // Saturates very large inputs at the quarter-turn. Only non-negative val can reach this
        // test.
        if (val >= 4294967296000000000L) {
            return negative ? -6746518851L : 6746518852L;
        }
        // Small inputs go straight to the series (region −1). Larger ones are shifted by atan(x) =
        // atan(c) + atan((x − c)/(1 + c·x)), with c = 0.5, 1 and 1.5 in regions 0 to 2.
        if (absVal < 1879048192L)
            region = -1;
        else if (absVal < 0x130000000L) {
            if (absVal < 2952790016L) {
                region = 0;
                inVal = divide((absVal << 1) - 0x100000000L, 0x200000000L + absVal);
            } else {
                region = 1;
                inVal = divide(absVal - 0x100000000L, absVal + 0x100000000L);
            }
        } else if (absVal < 10468982784L) {
            region = 2;
            inVal = divide(absVal - 0x180000000L, 0x100000000L + multiply(0x180000000L, absVal));
        } else {
            region = 3;
            // Region 3 uses atan(x) = quarter-turn − atan(1/x), passing −1/x as the reduced input.
            inVal = -reciprocalSigned(absVal);
        }
        long inVal2 = multiply(inVal, inVal);
        long inVal4 = multiply(inVal2, inVal2);
        // Num and den are the positive-coefficient and negative-coefficient terms of one
        // polynomial in inVal², split by powers of inVal⁴. inVal·(1 − num − den) is then an odd
        // series in inVal.
        long num = multiply(
            inVal2,
            multiply(
                inVal4,
                multiply(
                    inVal4,
                    multiply(
                        inVal4,
                        multiply(
                            inVal4,
                            multiply(inVal4, 69947065L) +
                                213755282L) +
                            286090913L) +
                        390450629L) +
                    613566756L) +
                1431655765L
        );
        long den = multiply(
            inVal4,
            multiply(
                inVal4,
                multiply(inVal4, multiply(inVal4, multiply(inVal4, -156901909L) + -250549928L) + -330363566L) + -477218557L) + -858993458L
        );
        long result;
        // Region −1 works on the signed val directly, so no sign fix is needed there.
        if (region < 0)
            result = inVal - multiply(inVal, num + den);
        else {
            long base;
            switch (region) {
                case 0: base = 1991351318L; break;
                case 1: base = 3373259426L; break;
                case 2: base = 4221066900L; break;
                default: base = 6746518852L; break;
            }
            // Base stands for atan(c) in the region's shift, or for the quarter-turn in region 3.
            // The reduced angle is added to it. Regions 0 to 3 worked on absVal, so the sign is
            // restored afterwards.
            result = base - (multiply(inVal, num + den) - inVal);
            if (negative)
                result = -result;
        }
        return result;
    }

    public static long atan2(long y, long x) {
        long result;
        // With x = 0 the ratio is undefined, so the quarter-turn is used directly. y only sets the
        // sign, so y = 0 and x = 0 give PI/2.
        if (x == 0)
            result = PI / 2;
        else
            result = atan(abs(divide(y, x)));
        // The angle is computed for |y/x| and then mirrored. Example: y = −1, x = −1 gives
        // atan(1), then PI − atan(1), then negated.
        if (x < 0)
            result = PI - result;
        return y < 0 ? -result : result;
    }

    /**
     * The 12.20 twin of atan, with the same regions, coefficients scaled to 20 fraction bits, and
     * the same bases as 12.20 constants. There is no saturation guard for huge input.
     */
    public static long atanInt(long val) {
        int region;
        boolean negative = val < 0;
        int ival = (int)(val >>> 12);
        int absVal = ival < 0 ? -ival : ival;
        int inVal = ival;
        if (absVal < 0x70000)
            region = -1;
        else if (absVal < 0x130000) {
            if (absVal < 0xB0000) {
                region = 0;
                inVal = divInt((absVal << 1) - 0x100000, absVal + 0x200000);
            } else {
                region = 1;
                inVal = divInt(absVal - 0x100000, absVal + 0x100000);
            }
        } else if (absVal < 0x270000) {
            region = 2;
            inVal = divInt(absVal - 0x180000, 0x100000 + mulInt(0x180000, absVal));
        } else {
            region = 3;
            // divInt(0x100000, absVal) is 1/absVal in 12.20.
            inVal = -divInt(0x100000, absVal);
        }
        int inVal2 = mulInt(inVal, inVal);
        int inVal4 = mulInt(inVal2, inVal2);
        int num = mulInt(
            inVal2,
            mulInt(
                inVal4,
                mulInt(
                    inVal4,
                    mulInt(
                        inVal4,
                        mulInt(
                            inVal4,
                            mulInt(inVal4, 17077) +
                                52186) +
                            69846) +
                        95325) +
                    149797) +
                349525
        );
        int den = mulInt(
            inVal4,
            mulInt(
                inVal4,
                mulInt(inVal4, mulInt(inVal4, mulInt(inVal4, -38306) - 61169) - 80655) - 116509) - 209714
        );
        int result;
        if (region < 0)
            result = inVal - mulInt(inVal, num + den);
        else {
            int base;
            switch (region) {
                case 0: base = 486170; break;
                case 1: base = 823550; break;
                case 2: base = 1030534; break;
                default: base = 1647099; break;
            }
            result = base - (mulInt(inVal, num + den) - inVal);
            if (negative)
                result = -result;
        }
        return ((long)result) << 12;
    }

    /**
     * Same quadrant logic as atan2, but the core arctangent is atanInt.
     */
    public static long atan2Int(long y, long x) {
        long result;
        if (x == 0)
            result = PI / 2;
        else
            result = atanInt(abs(divide(y, x)));
        if (x < 0)
            result = PI - result;
        return y < 0 ? -result : result;
    }

    // ================================================================
    // Logarithms
    // ================================================================

    protected static long lnSeries(long x) {
        // t = (x − 1)/(x + 1). The result is 2t times a rational function of t², following ln x =
        // 2·atanh(t).
        long t = divide(x - 0x100000000L, x + 0x100000000L);
        long t2 = multiply(t, t);
        long z = multiply(-1147802092L, t2) + 0x100000000L;
        long p = 0x100000000L + multiply(-2579454278L, t2);
        return multiply(t << 1, divide(z, p));
    }

    public static long ln(long val) {
        long result;
        long exponent = 0;
        boolean negate = true;
        // Non-positive inputs have no logarithm. Exactly 1.0 returns 0 with no further work.
        if (val <= 0)
            return FixedMath.NAN_VALUE;
        if (val == 0x100000000L)
            return 0;
        // Values above 1.0 are replaced by their reciprocal. The steps below compute −ln of a
        // value under 1, and for a reciprocal that already equals ln of the input, so the final
        // negation is turned off.
        if (val > 0x100000000L) {
            val = reciprocalSigned(val);
            negate = false;
        }
        // Without the zero guard, the doubling loop would never end, since doubling zero stays
        // zero.
        if (val != 0) {
            // Doubles val until it exceeds 0.5. Each doubling adds one factor of 2 that the
            // exponent term adds back at the end.
            while (val <= 0x80000000L) {
                val <<= 1;
                exponent++;
            }
        }
        // Values near 1.0 use the series directly. Lower bands first multiply by a constant to
        // move into range, then add a constant that makes up for that scaling.
        if (val >= 3738986199L)
            result = -lnSeries(val);
        else if (val >= 2833621662L)
            result = -(lnSeries(multiply(3254976542L, val)) - -1190817788L);
        else
            result = -(lnSeries(multiply(2833621662L, val)) - -1786226682L);
        // Multiplying through gives result + exponent·2977044472, so that constant is the amount
        // added for each doubling done above.
        result = multiply(2977044472L, (exponent << 32) + divide(result, 2977044472L));
        return negate ? -result : result;
    }

    public static long log10(long val) {
        // Rescales the natural log by a constant divisor.
        return divide(ln(val), 9889527671L);
    }

    // ================================================================
    // Basic operations
    // ================================================================

    public static long multiply(long a, long b) {
        // Sign and magnitude: both operands are made non-negative, as multiplyFixed needs, and the
        // sign is put back from whether the signs differed.
        boolean negA = a < 0;
        boolean negB = b < 0;
        if (negA) a = -a;
        if (negB) b = -b;
        long result = multiplyFixed(a, b);
        if (negA == negB)
            return result;
        return -result;
    }

    public static long divide(long a, long b) {
        boolean negA = a < 0;
        boolean negB = b < 0;
        // A zero divisor saturates to Long.MAX_VALUE instead of throwing.
        if (b == 0)
            return Long.MAX_VALUE;
        if (negA) a = -a;
        if (negB) b = -b;
        long result;
        // If a is below 2^31, a << 32 fits in a signed long, so plain integer division gives the
        // exact quotient. Example: 0.25 / 2.0 is 2^62 / 2^33 = 2^29, which is 0.125. Larger
        // dividends are multiplied by the divisor's reciprocal instead.
        if ((a & ~0x7FFFFFFFL) == 0)
            result = (a << 32) / b;
        else
            result = multiplyFixed(a, reciprocal(b));
        if (negA == negB)
            return result;
        return -result;
    }

    public static long fracPart(long val) {
        boolean negative = false;
        if (val < 0) {
            val = -val;
            negative = true;
        }
        // Works on the magnitude so the fraction keeps the input's sign. Example: −1.25 gives
        // −0.25.
        val &= 0xFFFFFFFFL;
        return negative ? -val : val;
    }

    public static int intPart(long fixed) {
        boolean negative = fixed < 0;
        if (negative) fixed = -fixed;
        // Shifting the magnitude truncates toward zero. Example: −1.25 gives −1, not −2.
        fixed >>= 32;
        return negative ? (int)(-fixed) : (int) fixed;
    }

    public static long reciprocalSigned(long val) {
        boolean negative = false;
        if (val < 0) {
            val = -val;
            negative = true;
        }
        // Reciprocal only handles magnitudes, so the sign is stripped and restored around it.
        // Magnitudes of 2 or less saturate.
        long result = reciprocal(val);
        if (negative) result = -result;
        return result;
    }

    public static long abs(long val) {
        return val < 0 ? -val : val;
    }

    public static long ceiling(long val) {
        long sign = val;
        if (sign < 0) sign = -sign;
        // Clearing the fraction bits of a two's-complement value rounds toward negative infinity.
        // Adding 1.0 whenever the magnitude had a fraction gives the ceiling for both signs.
        // Example: −1.25 becomes −2.0, then −1.0.
        val &= 0xFFFFFFFF00000000L;
        if ((sign & 0xFFFFFFFFL) != 0)
            return val + 0x100000000L;
        return val;
    }

    public static long floor(long val) {
        // Rounds toward negative infinity for either sign, because the value is two's complement.
        // Example: −1.25 gives −2.0.
        return val & 0xFFFFFFFF00000000L;
    }

    public static long modulo(long a, long b) {
        // Uses floor, so for a positive b the result has the sign of b, not of a.
        return a - multiply(b, floor(divide(a, b)));
    }

    public static long toRadians(long degrees) {
        // The input is wrapped by modulo first. With the positive divisor the result is
        // non-negative, which multiplyFixed needs.
        return multiplyFixed(modulo(degrees, 1546188226560L), 74961321L);
    }

    public static long toDegrees(long radians) {
        return multiplyFixed(modulo(radians, 26986075409L), 246083499208L);
    }

    // ================================================================
    // String conversion
    // ================================================================

    public static String formatFixedDigits(long val, int decimals) {
        // Builds the text by string concatenation: sign first, then integer digits, then up to the
        // requested number of fraction digits. The fraction is truncated, not rounded.
        String result = new String();
        int[] intDigits = new int[16];
        int[] fracDigits = new int[16];
        boolean negative = val < 0;
        if (negative) {
            val = -val;
            result = "-";
        }
        long intPartVal = intPart(val);
        int intIdx = 0;
        do {
            // Digits are collected least significant first and then emitted in reverse. intPart
            // returns an int, so at most 10 slots are used.
            intDigits[intIdx++] = (int)(intPartVal % 10);
            intPartVal /= 10;
        } while (intPartVal != 0);
        intIdx--;
        do {
            result = result + intDigits[intIdx];
        } while (--intIdx >= 0);
        long fracVal = fracPart(val);
        // A zero fraction prints no point. So does decimals = 0.
        if (fracVal != 0) {
            int fracIdx = 0;
            if (decimals != 0)
                result = result + '.';
            while (fracVal != 0 && fracIdx < decimals) {
                // Each pass multiplies the fraction by 10 and emits the integer part as the next
                // digit. It stops when the fraction runs out, so no trailing zeros appear.
                // Example: 1.5 gives "1.5".
                fracVal *= 10;
                result = result + intPart(fracVal);
                fracVal = fracPart(fracVal);
                fracIdx++;
            }
        }
        return result;
    }

    public static String formatFixed(long val) {
        return formatFixedDigits(val, 10);
    }

    public static long intToHighWord(int val) {
        // Puts an int into the integer half of a 32.32 value.
        return ((long) val) << 32;
    }

    public static long longToHighWord(long val) {
        // Same shift for a long. Any bits above the low 32 are lost.
        return val << 32;
    }
}
