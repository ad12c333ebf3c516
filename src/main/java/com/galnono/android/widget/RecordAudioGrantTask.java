package com.galnono.android.widget;

/**
 * Runnable posted on the main handler once RECORD_AUDIO is granted; it passes the stored
 * PermissionRequest back to ChromeClient.onPermissionRequest.
 */
class RecordAudioGrantTask implements Runnable {
	final AudioPermissionCallback audioCallback;
	RecordAudioGrantTask(AudioPermissionCallback audioCallback) {
		this.audioCallback = audioCallback;
	}

	@Override
	public void run() {
		audioCallback.chromeClient.onPermissionRequest(audioCallback.request);
	}
}
