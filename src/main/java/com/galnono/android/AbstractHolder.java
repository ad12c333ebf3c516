/*
 * Declares an abstract base type that has no members, state or behavior.
 */
package com.galnono.android;

public abstract class AbstractHolder {
}
