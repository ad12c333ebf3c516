/*
 * Outcome of a BaseTask: code 0 means success, data may hold an ErrorResult on failure, and params
 * carries extra named values.
 */
package com.galnono.android.task;

import app.util2.TypedMap;

public class TaskResult {
	
	public static class ErrorResult{
		public String message;
		public Exception exception;
		public Object data;
		public ErrorResult(String msg, Exception e){
			message = msg;
			exception = e;
		}
		
		public ErrorResult(String msg, Object data){
			message = msg;
			this.data = data;
		}
	}
	
	public int code = 0;
	public Object data;
	public TypedMap params ;
	
	public TaskResult(){
		params = new TypedMap();
	}
}
