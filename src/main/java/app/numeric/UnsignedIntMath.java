package app.numeric;

/**
 * Helpers that treat {@code int} values as unsigned
 * (any negative value {@code x} is treated as the positive value {@code 2^32 + x}).
 *
 */
public abstract class UnsignedIntMath {

    /**
     * For example, remainderUnsigned(-1, 10) computes 4294967295 % 10 = 5. A divisor of 0 throws
     * ArithmeticException.
     */
    public static int remainderUnsigned(int dividend, int divisor) {
        return (int) (toUnsignedLong(dividend) % toUnsignedLong(divisor));
    }

    /**
     * Returns the value of the given {@code int} as a {@code long}, when treated as unsigned.
     */
    public static long toUnsignedLong(int value) {
        // The mask stops sign extension. For example, -1 becomes 4294967295.
        return value & 0xffffffffL;
    }
}
