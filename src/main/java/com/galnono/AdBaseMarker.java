/*
 * Empty abstract class with no fields or methods of its own.
 */
package com.galnono;

public abstract class AdBaseMarker {
}
