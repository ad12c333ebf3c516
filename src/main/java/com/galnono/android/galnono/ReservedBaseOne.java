/*
 * An empty abstract type that declares no members and cannot be instantiated.
 */
package com.galnono.android.galnono;

public abstract class ReservedBaseOne {
}
