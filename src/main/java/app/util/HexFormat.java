/*
 * Formats an int as uppercase hex of a fixed width, treating the int as unsigned.
 */
package app.util;

/**
 * Format hex string with fixed length
 */
public abstract class HexFormat {
    public static String toHex(int number, int length) {
        StringBuilder sb = new StringBuilder(length);
        appendHexDigits(sb, number);
        // Longer results keep their low digits and shorter ones are zero-padded: toHex(255, 4)
        // gives 00FF and toHex(-1, 4) gives FFFF.
        return fitToWidth(sb, length);
    }

    private static void appendHexDigits(StringBuilder sb, int number) {

        int remainder = number & 0x0F;
        // The unsigned shift makes negative numbers stop after eight digits. Recursing before
        // appending writes the most significant digit first, and 0 still yields one digit.
        number = number >>> 4;
        if (number != 0)
            appendHexDigits(sb, number);

        if (remainder < 10)
            sb.append((char) (remainder + '0'));
        else
            sb.append((char) (remainder + 'A' - 10));
    }

    private static String fitToWidth(StringBuilder sb, int width) {
        if (sb.length() > width)
            return sb.substring(sb.length() - width);

        while (sb.length() < width)
            sb.insert(0, '0');
        return sb.toString();
    }
}
