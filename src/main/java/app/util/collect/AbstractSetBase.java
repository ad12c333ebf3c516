/*
 * Public abstract subclass of BaseSet that adds no members of its own.
 */
package app.util.collect;

public abstract class AbstractSetBase extends BaseSet {

}
