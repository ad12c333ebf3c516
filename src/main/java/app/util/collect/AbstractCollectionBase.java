/*
 * Package-private abstract class with no members, so it can be referenced only within this
 * package.
 */
package app.util.collect;

abstract class AbstractCollectionBase {

}
