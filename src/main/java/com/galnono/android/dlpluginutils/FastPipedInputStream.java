package com.galnono.android.dlpluginutils;

import java.io.PipedInputStream;

/**
 * Reader end of an upload pipe, with a 64 KB buffer so the writer blocks less often.
 */
public class FastPipedInputStream extends PipedInputStream {
    public FastPipedInputStream() {
        super(64 * 1024);
    }
}
