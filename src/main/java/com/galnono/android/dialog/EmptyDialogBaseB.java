/*
 * An abstract class with an empty body: no fields or methods.
 */
package com.galnono.android.dialog;

public abstract class EmptyDialogBaseB {
}
