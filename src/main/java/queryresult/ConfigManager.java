package queryresult;

/**
 * The result handed to query.ResultListener.onResult; its users never look inside it.
 */
public abstract class ConfigManager {
}
