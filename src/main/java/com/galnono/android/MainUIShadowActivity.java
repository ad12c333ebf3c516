package com.galnono.android;

/**
 * ShadowActivity for the main UI process: callers there start this one so that its result
 * reaches the listeners registered in that process.
 */
public class MainUIShadowActivity extends ShadowActivity {
}
