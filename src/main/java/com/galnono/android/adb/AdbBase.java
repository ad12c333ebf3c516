package com.galnono.android.adb;

public abstract class AdbBase {
}
