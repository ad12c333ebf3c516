package subtitle;

/**
 * The style a cue names in an ASS/SSA script (the Style field of its Dialogue line).
 */
public class AudioConfig {
    public String name;

    public AudioConfig(String name) {
        this.name = name;
    }
}
