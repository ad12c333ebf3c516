/*
 * Splits a millisecond duration into clock fields and formats them into one reused buffer.
 */
package app.util2;

import java.util.Formatter;

public class DurationFormatter {
    private StringBuilder buffer = new StringBuilder();
    private Formatter formatter = new Formatter(buffer);

    public String format(long duration) {
        buffer.setLength(0);
        if (duration > 3600000) {
            // Example: 3,725,000 ms gives q 62, so 1 hour, 2 minutes and 5 seconds.
            long q = duration / 60000;
            formatter.format("", q / 60, q % 60, (duration / 1000) % 60);
        } else
            formatter.format("", duration / 60000, (duration / 1000) % 60);
        return buffer.toString();
    }

}
