/*
 * Parses a time string into a total count of milliseconds, in one of three layouts picked
 * case-insensitively by fmt. An unknown fmt leaves millis at 0. Malformed input, such as missing
 * separators or non-numeric parts, throws out of the constructor.
 */
package subtitle;

public class TimeCode {
    public int millis;

    public TimeCode(String fmt, String time) {
        // Example: "01:02:03,456" gives 3600000 + 120000 + 3000 + 456 = 3723456.
        if (fmt.equalsIgnoreCase("hh:mm:ss,ms")) {
            String[] sup = time.split(",");
            int mis = Integer.parseInt(sup[1]);
            String[] sup1 = sup[0].split(":");
            int h = Integer.parseInt(sup1[0]);
            int m = Integer.parseInt(sup1[1]);
            int s = Integer.parseInt(sup1[2]);
            millis = h * 3600000 + m * 60000 + s * 1000 + mis;
        } else if (fmt.equalsIgnoreCase("h:mm:ss.cs")) {
            String[] sup = time.split("\\.");
            int mis = Integer.parseInt(sup[1]);
            String[] sup1 = sup[0].split(":");
            int h = Integer.parseInt(sup1[0]);
            int m = Integer.parseInt(sup1[1]);
            int s = Integer.parseInt(sup1[2]);
            // The fraction is taken as hundredths: "0:00:01.25" gives 1000 + 25 * 10 = 1250.
            millis = h * 3600000 + m * 60000 + s * 1000 + mis * 10;
        } else if (fmt.equalsIgnoreCase("h:m:s:f/fps")) {
            String[] sup = time.split("/");
            float fps = Float.parseFloat(sup[1]);
            String[] sup1 = sup[0].split(":");
            int h = Integer.parseInt(sup1[0]);
            int m = Integer.parseInt(sup1[1]);
            int s = Integer.parseInt(sup1[2]);
            int f = Integer.parseInt(sup1[3]);
            // The frame index is divided by the rate and the result truncated: frame 12 at 24 fps
            // gives (int)(12000 / 24.0) = 500 ms.
            int mis = (int) (1000 * f / fps);
            millis = h * 3600000 + m * 60000 + s * 1000 + mis;
        }
    }
}
