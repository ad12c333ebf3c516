package translate;

/**
 * The web translation settings that AppSettings2 keeps as one stored string.
 */
public class WebTranslateConfig {
    public final String config;

    public WebTranslateConfig(String config) {
        this.config = config;
    }
}
