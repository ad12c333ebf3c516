// Stand-in for the SVG path library's loader (not served): reads an SVG document's <path d="..."> outlines
// (drawn with the served androidx PathParser) and its size (width/height, else the viewBox).
package w4;

import android.graphics.Path;
import android.util.Xml;

import androidx.core.graphics.PathParser;

import org.xmlpull.v1.XmlPullParser;

import java.io.IOException;
import java.io.InputStream;

public class PathIconLoader {
    public static PathIcon load(InputStream in) {
        try {
            XmlPullParser xml = Xml.newPullParser();
            xml.setInput(in, null);
            Path path = new Path();
            float width = 0, height = 0;
            for (int ev = xml.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = xml.next()) {
                if (ev != XmlPullParser.START_TAG) continue;
                if ("svg".equals(xml.getName())) {
                    String box = xml.getAttributeValue(null, "viewBox");
                    String[] v = box != null ? box.trim().split("[\\s,]+") : new String[0];
                    width = size(xml.getAttributeValue(null, "width"), v.length == 4 ? Float.parseFloat(v[2]) : 0);
                    height = size(xml.getAttributeValue(null, "height"), v.length == 4 ? Float.parseFloat(v[3]) : 0);
                } else if ("path".equals(xml.getName()) && xml.getAttributeValue(null, "d") != null) {
                    path.addPath(PathParser.createPathFromPathData(xml.getAttributeValue(null, "d")));
                }
            }
            return new PathIcon(path, width, height);
        } catch (org.xmlpull.v1.XmlPullParserException | IOException | RuntimeException e) {
            throw new IllegalArgumentException("unreadable SVG: " + e.getMessage(), e);
        }
    }

    private static float size(String value, float fallback) {
        if (value == null) return fallback;
        try {
            return Float.parseFloat(value.replaceAll("[a-z%]+$", ""));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
