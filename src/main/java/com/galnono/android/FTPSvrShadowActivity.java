package com.galnono.android;

/**
 * ShadowActivity for the FTP server process: callers there start this one so that its result
 * reaches the listeners registered in that process.
 */
public class FTPSvrShadowActivity extends ShadowActivity {
}
