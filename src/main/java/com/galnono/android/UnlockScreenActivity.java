/*
 * Waits for the keyguard to go away and then runs a shared callback. onCreate asks the window to
 * dismiss the keyguard and starts a 50 ms poll; while the device stays locked the poll repeats,
 * and once unlocked it runs onUnlocked and finishes.
 */
package com.galnono.android;

import app.util2.AndroidVersion;
import android.app.KeyguardManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;

import app.util2.PathUtils2;
import com.galnono.android.fooclasses.BaseActivity;

public class UnlockScreenActivity extends BaseActivity {
	/**
	 * Never cleared here, so it runs again on each later unlock unless replaced.
	 */
	public static Runnable onUnlocked;
	Handler handler;
	KeyguardManager keyguardManager;
	/**
	 * Makes requestDismissKeyguard run once per instance while polling continues.
	 */
	boolean dismissRequested = false;

	Runnable unlockChecker = new Runnable() {
			@Override
			public void run() {
				if (keyguardManager.inKeyguardRestrictedInputMode()){
					if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.O && !dismissRequested) {
						dismissRequested = true;
						keyguardManager.requestDismissKeyguard(UnlockScreenActivity.this, null);
					}
					handler.postDelayed(this, 50);
				} else {
					if (onUnlocked != null)
						onUnlocked.run();
					finish();
				}
			}
		};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		handler = new Handler();
		keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
		handler.postDelayed(unlockChecker, 50);
	}

	@Override
	protected void onDestroy() {
		handler.removeCallbacks(unlockChecker);
		super.onDestroy();
	}

}
