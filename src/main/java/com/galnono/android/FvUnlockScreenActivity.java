package com.galnono.android;

/**
 * UnlockScreenActivity for the floating-icon service's process, where its onUnlocked action is
 * set.
 */
public class FvUnlockScreenActivity extends UnlockScreenActivity {
}
