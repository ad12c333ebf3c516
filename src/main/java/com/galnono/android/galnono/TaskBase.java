/*
 * Empty abstract base type; declares no fields or methods for subclasses.
 */
package com.galnono.android.galnono;

public abstract class TaskBase {}
