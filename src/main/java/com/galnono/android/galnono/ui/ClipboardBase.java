/*
 * Declares an empty abstract base class with no members.
 */
package com.galnono.android.galnono.ui;

public abstract class ClipboardBase {
}
