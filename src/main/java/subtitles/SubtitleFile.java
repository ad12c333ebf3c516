package subtitles;

import subtitle.SubtitleLine;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The cues of one subtitle file, ordered by start time.
 */
public class SubtitleFile {
    public String fileName;
    public final TreeMap<Integer, SubtitleLine> lines = new TreeMap<>();

    public SubtitleFile(String fileName) {
        this.fileName = fileName;
    }

    /** Cues starting at the same time are kept: the later one starts a millisecond later. */
    public void add(SubtitleLine line) {
        int key = line.start.millis;
        while (lines.containsKey(key)) {
            key++;
        }
        lines.put(key, line);
    }

    /** The cue shown at the given time, or null. */
    public SubtitleLine lineAt(int millis) {
        Map.Entry<Integer, SubtitleLine> e = lines.floorEntry(millis);
        return e != null && millis <= e.getValue().end.millis ? e.getValue() : null;
    }

    public List<SubtitleLine> getLines() {
        return new ArrayList<>(lines.values());
    }
}
