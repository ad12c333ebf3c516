/*
 * Creates a ResultListener built on a given QuerySource.
 */
package query;

public interface SourceFactory{
    ResultListener create(QuerySource querySources);
}
