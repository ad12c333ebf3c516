/*
 * VideoToGifDialog subclass that passes the url and task context to its superclass and keeps a
 * reference to the StartGifConversionRunnable that created it.
 */
package com.galnono.android.galnono;

import app.dialogs.VideoToGifDialog;

import app.model.TaskContext;

class VideoToGifTask extends VideoToGifDialog {

	final StartGifConversionRunnable parent;

	VideoToGifTask(StartGifConversionRunnable startGifConversionRunnable, String str, TaskContext taskContext) {
		super(str, taskContext);
		this.parent = startGifConversionRunnable;
	}
}
