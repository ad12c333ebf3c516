/*
 * Declares an empty abstract type that has no fields, methods or behavior.
 */
package com.galnono.android;

public abstract class DeviceInfo {
}
