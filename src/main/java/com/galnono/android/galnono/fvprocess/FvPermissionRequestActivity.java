package com.galnono.android.galnono.fvprocess;

import com.galnono.android.galnono.guide.PermissionRequestActivity;

/**
 * Adds nothing of its own; all behavior comes from PermissionRequestActivity.
 */
public class FvPermissionRequestActivity extends PermissionRequestActivity {
}
