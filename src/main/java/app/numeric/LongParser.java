/*
 * Parses an optionally negative string of digits in radix 2 to 36 into a Long. It returns null for
 * empty, malformed or out-of-range text, and throws for a null string or a bad radix. CharDigits
 * maps each character to its digit value.
 */
package app.numeric;

import com.google.common.base.Preconditions;

import java.util.Arrays;

/**
 * Parser for {@link Long} values in a given radix.
 *
 */
public abstract class LongParser {

    public static Long parseLong(String input, int radix) {
        if (Preconditions.checkNotNull(input).isEmpty()) {
            return null;
        }
        if (radix < Character.MIN_RADIX || radix > Character.MAX_RADIX) {
            throw new IllegalArgumentException("radix must be between MIN_RADIX and MAX_RADIX but was " + radix);
        }
        // Only '-' is read as a sign, so "+5" fails at its first digit and gives null.
        boolean negative = input.charAt(0) == '-';
        int index = negative ? 1 : 0;
        if(index == input.length()) {
            return null;
        }
        int digit = CharDigits.digitValue(input.charAt(index++));
        if (digit < 0 || digit >= radix) {
            return null;
        }
        // The value is built as a negative number because Long.MIN_VALUE has no positive
        // counterpart; this lets "-9223372036854775808" parse without overflow.
        long accum = -digit;

        // If accum is already below cap, multiplying by radix would pass Long.MIN_VALUE; in radix
        // 10, cap is -922337203685477580.
        long cap = Long.MIN_VALUE / radix;

        while(index < input.length()) {
            digit = CharDigits.digitValue(input.charAt(index++));
            if (digit < 0 || digit >= radix || accum < cap) {
                return null;
            }
            long prev = accum * radix;
            // Subtracting the digit would wrap around when prev lies within digit of
            // Long.MIN_VALUE.
            if (prev < Long.MIN_VALUE + digit) {
                return null;
            }
            accum = prev - digit;
        }
        if(negative) {
            return accum;
        }else{
            // Unsigned "9223372036854775808" reaches Long.MIN_VALUE, which cannot be negated, so
            // it is rejected.
            if (accum == Long.MIN_VALUE) {
                return null;
            } else {
                return -accum;
            }

        }
    }

    /**
     * Maps ASCII digits and letters to their digit values; any other char maps to -1.
     */
    abstract static class CharDigits {
        private static final byte[] digitValues;

        static {
            byte[] values = new byte[128];
            Arrays.fill(values, (byte) -1);
            for (int i = 0; i < 10; i++) {
                values['0' + i] = (byte) i;
            }
            for (int i = 0; i < 26; i++) {
                values['A' + i] = (byte) (10 + i);
                values['a' + i] = (byte) (10 + i);
            }
            digitValues = values;
        }

        static int digitValue(char ch) {
            // Characters at or above 128 give -1, so non-ASCII digits never parse.
            return (ch < 128) ? digitValues[ch] : -1;
        }
    }
}
