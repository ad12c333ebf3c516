/*
 * Write end of an upload pipe whose close reports the outcome of a background upload thread. The
 * uploader sets success, or an error message or exception; close waits for the thread and throws
 * if success is still false.
 */
package com.galnono.android.dlpluginutils;

import java.io.IOException;
import java.io.InputStream;

public class UploadOutputStream  extends FastPipedOutputStream{
	private Thread task = null;
    private InputStream in = null;
    private boolean success = false;
    private String errorMessage = null;
    public IOException errorException = null;

    public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public void setResult(boolean success) {
        this.success = success;
    }

    public void setTask(Thread task, InputStream in) {
        this.task = task;
        this.in = in;
    }
    
    public void setErrorException(IOException e) {
    	errorException = e;
    }

    @Override
    public void close() throws IOException {
        // Polls once a second, up to 30 times, while the task runs and bytes remain unread, then
        // joins. Errors while waiting are only printed, and errorException takes precedence over
        // errorMessage.
        int retry = 0;
        try {
            if (task != null) {
                if (in != null) {
                    // give the upload task up to 30 seconds to drain the pipe
                    while (task.isAlive() && in.available() > 0 && retry < 30) {
                        try {
                            Thread.sleep(1000);
                            retry ++;
                        } catch (Exception e) { }
                    }
                    super.close();
                }
                task.join();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!success) {
        	if (errorException != null) {
        		throw errorException;
        	}
            throw new IOException(errorMessage == null ? "" : errorMessage);
        }
    }

    /**
     * Closes the read end and interrupts the task without waiting, so a later close skips the wait
     * but still throws unless success was set.
     */
    public void forceClose() {
    	try {
			if (task != null){
				if (in != null) {
					in.close();
				}
			    task.interrupt();
			}
		} catch (IOException e) {
		}
    	
        task = null;
    }
}
