package com.galnono.android.dlpluginutils;

import java.io.PipedOutputStream;

/**
 * Writer end of an upload pipe; FastPipedInputStream is its reader end.
 */
public class FastPipedOutputStream extends PipedOutputStream {
}
