/*
 * Mutable progress record that BaseTask.onProgress passes to each TaskProgressListener; total,
 * totalBytes and speed start at -1.
 */
package com.galnono.android.task;

public class TaskProgress  {
	public int progress = 0;
	public String message = null;
	public int total = -1;
	public long totalBytes = -1;
	public long doneBytes = 0;
	public long speed=-1;
	public long elapsedTime = 0;
	public boolean cancelable = true;
	
	/**
	 * 当前正在处理的文件名，非必填属性
	 */
	public String currentFile = null;
}
