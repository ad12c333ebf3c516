package com.galnono.android.galnono.fvprocess;

/**
 * Declares no members and serves only as a common type.
 */
public abstract class FooProcessBase {
}
