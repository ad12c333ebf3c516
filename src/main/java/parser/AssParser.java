package parser;

import parseerror.SubtitleParseException;
import subtitle.AudioConfig;
import subtitle.SubtitleLine;
import subtitle.TimeCode;
import subtitles.SubtitleFile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;

/**
 * Advanced SubStation Alpha: the [Events] section's "Format:" line names the fields of each
 * "Dialogue:" line; Start, End, Style and Text are read, override tags {...} are dropped.
 */
public class AssParser {

    public SubtitleFile parse(String fileName, InputStream is) throws SubtitleParseException, IOException {
        if (is == null) {
            throw new SubtitleParseException(fileName);
        }
        SubtitleFile file = new SubtitleFile(fileName);
        BufferedReader br = SrtParser.reader(is);
        boolean events = false;
        int start = 1, end = 2, style = 3, text = 9, count = 10;
        String line;
        while ((line = br.readLine()) != null) {
            line = SrtParser.stripBom(line).trim();
            if (line.startsWith("[")) {
                events = line.equalsIgnoreCase("[Events]");
            } else if (events && line.startsWith("Format:")) {
                String[] names = line.substring(7).split(",");
                count = names.length;
                for (int i = 0; i < names.length; i++) {
                    String n = names[i].trim();
                    if (n.equalsIgnoreCase("Start")) start = i;
                    else if (n.equalsIgnoreCase("End")) end = i;
                    else if (n.equalsIgnoreCase("Style")) style = i;
                    else if (n.equalsIgnoreCase("Text")) text = i;
                }
            } else if (events && line.startsWith("Dialogue:")) {
                // The text is the last field and may itself hold commas.
                String[] f = line.substring(9).split(",", count);
                if (f.length < count) {
                    continue;
                }
                SubtitleLine cue = new SubtitleLine();
                try {
                    cue.start = new TimeCode("h:mm:ss.cs", f[start].trim());
                    cue.end = new TimeCode("h:mm:ss.cs", f[end].trim());
                } catch (RuntimeException e) {
                    throw new SubtitleParseException(fileName + ": " + line);
                }
                cue.plugin = new AudioConfig(f[style].trim());
                cue.text = f[text].replaceAll("\\{[^}]*\\}", "").replace("\\N", "<br/>").replace("\\n", "<br/>").replace("\\h", " ");
                file.add(cue);
            }
        }
        if (file.lines.isEmpty()) {
            throw new SubtitleParseException(fileName);
        }
        return file;
    }
}
