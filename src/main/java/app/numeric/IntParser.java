/*
 * Parses strings into Integer values by way of LongParser and returns null when the text does not
 * parse or the value does not fit in an int. It can also clamp a long into int range.
 */
package app.numeric;

/**
 * Parser for {@link Integer} values (in a specified radix or default of 10).
 *
 */
public abstract class IntParser extends NumericBase {

    public static Integer parseIntDecimal(String input) {
        return parseIntRadix(input, 10);
    }

    public static Integer parseIntRadix(String input, int radix) {
        Long value = LongParser.parseLong(input,radix);
        // Narrowing a value outside int range changes it: 3000000000 narrows to a negative int, so
        // the comparison fails and null is returned.
        return value == null || value.longValue()!= value.intValue() ? null : value.intValue();
    }

    /**
     * Values above or below int range become the nearest bound, so 5000000000L gives
     * Integer.MAX_VALUE.
     */
    public static int toIntSaturated(long value) {
        if (value > Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        } else if (value < Integer.MIN_VALUE) {
            return Integer.MIN_VALUE;
        } else {
            return (int) value;
        }
    }
}
