/*
 * Mutable record of one subtitle cue: its start and end time codes, an AudioConfig, and its text,
 * which starts as an empty string.
 */
package subtitle;

public class SubtitleLine {
    public TimeCode start;
    public TimeCode end;
    public AudioConfig plugin;
    public String text = "";
}
