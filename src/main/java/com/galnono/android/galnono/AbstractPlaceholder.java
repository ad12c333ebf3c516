/*
 * Declares an empty abstract class with no members or behavior.
 */
package com.galnono.android.galnono;

public abstract class AbstractPlaceholder {
}
