/*
 * Declares an empty abstract class with no members or behaviour.
 */
package com.galnono.android;

public abstract class AbstractPlaceholder {
}
