/*
 * Declares an abstract base type with no members of its own.
 */
package com.galnono.android.galnono.screencapture;

public abstract class ScreenCaptureBase {
}
