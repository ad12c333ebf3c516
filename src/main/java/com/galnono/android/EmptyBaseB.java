/*
 * Declares an abstract base class with no members of its own.
 */
package com.galnono.android;

public abstract class EmptyBaseB {
}
