/*
 * Public abstract subclass of BaseList that adds no members of its own.
 */
package app.util.collect;

public abstract class AbstractListBase extends BaseList {

}
