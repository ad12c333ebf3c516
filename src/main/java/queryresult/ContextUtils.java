package queryresult;

/**
 * What a query.QuerySource finds for a query; its users never look inside it.
 */
public abstract class ContextUtils {
}
