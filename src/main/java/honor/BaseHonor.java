/*
 * Tracks one honor's integer progress in HonorPrefs under getKey(), with a default target of 1000
 * and a daily cap of one twentieth of the target. addDaily adds to a per-day counter, which
 * getDailyProgress zeroes when the stored day number changes. addProgress saves the sum and fires
 * the CompletionListener only on the addition that moves the total from below the target to at or
 * above it.
 */
package honor;

import app.util2.DateUtils;

public abstract class BaseHonor implements HonorInfo {
	interface CompletionListener {
		void onCompleted(BaseHonor h);
	}
	
	private String getDailyKey() {
		return getKey() + "D_v";
	}
	
	@Override
	public float getRatio() {		
		return (float)getProgress() / getTarget();
	}

	@Override
	public int getProgress() {
		return HonorPrefs.getInstance().getInt(getKey(), 0);
	}
	
	@Override
	public int getTarget() {
		return 1000;
	}
	
	public int getDailyLimit() {
		// With the default target this is 1000 / 20 = 50.
		return getTarget() / 20;
	}
	
	protected void saveProgress(int newValue) {
		HonorPrefs.getInstance().putInt(getKey(), newValue);
	}
	
	protected boolean addDaily(int v) {
		// getDailyProgress may first reset the counter to 0 when the day has changed, so the first
		// addition of a day starts from zero.
		int daily = getDailyProgress();
		String dailyKey = getDailyKey();
		HonorPrefs.getInstance().putInt(dailyKey, daily + v);
		// true if today's amount was still below the daily limit before this addition
		return daily < getDailyLimit();
	}
	
	protected void addProgress(int v) {
		int progress = getProgress();
		int newProgress = progress + v;
		saveProgress(newProgress);
		// Fires only on the crossing addition: 990 + 20 notifies, but a later 1010 + 5 does not.
		if (progress < getTarget() && newProgress >= getTarget()) {
			notifyCompleted();
		}
	}
	
	public int getDailyProgress() {
		String key = getKey() + "D";
		String dailyKey = getDailyKey();
		int lastDay = HonorPrefs.getInstance().getInt(key, 0);
		int checkInDay = DateUtils.toDays(System.currentTimeMillis());
		if (lastDay == checkInDay) {
			return HonorPrefs.getInstance().getInt(dailyKey, 0);
		} else {
			HonorPrefs.getInstance().putInt(key, checkInDay);
			HonorPrefs.getInstance().putInt(dailyKey, 0);
			return 0;
		}
	}
	
	protected void notifyCompleted() {
		if (listener != null) {
			listener.onCompleted(this);
		}
	}
	
	public void setListener(CompletionListener l) {
		this.listener = l;
	}
	
	CompletionListener listener;
}
