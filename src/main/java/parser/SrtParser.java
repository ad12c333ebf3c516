package parser;

import parseerror.SubtitleParseException;
import subtitle.SubtitleLine;
import subtitle.TimeCode;
import subtitles.SubtitleFile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * SubRip: numbered blocks of "start --> end" and text lines, separated by blank lines.
 */
public class SrtParser {

    static BufferedReader reader(InputStream is) {
        return new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
    }

    static String stripBom(String line) {
        return line != null && line.startsWith("\uFEFF") ? line.substring(1) : line;
    }

    /** "00:01:02,500" (or with '.'); a missing hour part counts as 0. */
    static TimeCode time(String s) {
        s = s.trim().replace('.', ',');
        if (s.indexOf(':') == s.lastIndexOf(':')) {
            s = "00:" + s;
        }
        return new TimeCode("hh:mm:ss,ms", s);
    }

    public SubtitleFile parse(String fileName, InputStream is) throws SubtitleParseException, IOException {
        if (is == null) {
            throw new SubtitleParseException(fileName);
        }
        SubtitleFile file = new SubtitleFile(fileName);
        BufferedReader br = reader(is);
        SubtitleLine cue = null;
        String line;
        while ((line = br.readLine()) != null) {
            line = stripBom(line).trim();
            int arrow = line.indexOf("-->");
            if (arrow > 0) {
                cue = new SubtitleLine();
                try {
                    cue.start = time(line.substring(0, arrow));
                    String end = line.substring(arrow + 3).trim();
                    int space = end.indexOf(' ');
                    cue.end = time(space > 0 ? end.substring(0, space) : end);
                } catch (RuntimeException e) {
                    throw new SubtitleParseException(fileName + ": " + line);
                }
                file.add(cue);
            } else if (line.isEmpty()) {
                cue = null;
            } else if (cue != null) {
                cue.text = cue.text.isEmpty() ? line : cue.text + "<br/>" + line;
            }
        }
        if (file.lines.isEmpty()) {
            throw new SubtitleParseException(fileName);
        }
        return file;
    }
}
