/*
 * An honor with several thresholds, which are expected in ascending order, each with its own
 * title, icon and description at the same index. The plain getters describe the next threshold not
 * yet reached, or the last one once all are passed. The getAcquired getters describe the highest
 * threshold reached, or the first when none is. addProgress notifies at most once per call,
 * whenever any threshold is crossed.
 */
package honor;

public abstract class LevelHonor extends BaseHonor {
	protected abstract int[] getLevelThresholds();
	protected abstract String[] getLevelTitles();
	protected abstract int[] getLevelIcons();
	protected abstract String[] getLevelDescriptions();

	/**
	 * With thresholds {100, 500, 1000}, progress 300 gives 1, and progress of 1000 or more gives
	 * 2.
	 */
	private int findUpperLevel(int progress, int[] levels) {
		for(int i = 0; i < levels.length; i++) {
			if (progress < levels[i]) {
				return i;
			}
		}
		return levels.length - 1;
	}
	
	/**
	 * With the same thresholds, progress 600 gives 1, and progress 50 gives 0 even though the
	 * first level is not reached.
	 */
	private int findLowerLevel(int progress, int[] levels) {
		for(int i = levels.length - 1; i >= 0; i--) {
			if (progress >= levels[i]) {
				return i;
			}
		}
		return 0;
	}
	
	@Override
	public int getTarget() {
		int progress = getProgress();
		int[] levels = getLevelThresholds();
		return levels[findUpperLevel(progress, levels)];
	}
	
	@Override
	protected void addProgress(int v) {
		int progress = getProgress();
		int newProgress = progress + v;
		saveProgress(newProgress);
		int[] levels = getLevelThresholds();
		for (int t : levels) {
			if (progress < t && newProgress >= t) {
				notifyCompleted();
				// Returns after the first crossed threshold, so going from 90 to 600, past both
				// 100 and 500, notifies once.
				return;
			} 
		}
	}
	
	@Override
	public int getDailyLimit() {
		int[] levels = getLevelThresholds();
		// Based on the highest threshold, so thresholds {100, 500, 1000} allow 50 per day at every
		// level.
		return levels[levels.length - 1] / 20;
	}
	
	@Override
	public String getDescription() {
		int progress = getProgress();
		int[] levels = getLevelThresholds();
		String[] descriptions = getLevelDescriptions();
		return descriptions[findUpperLevel(progress, levels)];
	}
	
	@Override
	public int getIcon() {
		int progress = getProgress();
		int[] levels = getLevelThresholds();
		int[] icons = getLevelIcons();
		return icons[findUpperLevel(progress, levels)];
	}
	
	@Override
	public String getTitle() {
		int progress = getProgress();
		int[] levels = getLevelThresholds();
		String[] texts = getLevelTitles();
		return texts[findUpperLevel(progress, levels)];
	}
	
	public String getAcquiredDescription() {
		int progress = getProgress();
		int[] levels = getLevelThresholds();
		String[] descriptions = getLevelDescriptions();
		return descriptions[findLowerLevel(progress, levels)];
	}
	
	public int getAcquiredIcon() {
		int progress = getProgress();
		int[] levels = getLevelThresholds();
		int[] icons = getLevelIcons();
		return icons[findLowerLevel(progress, levels)];
	}
	
	public int getAcquiredScore() {
		int progress = getProgress();
		int[] levels = getLevelThresholds();
		return levels[findLowerLevel(progress, levels)];
	}
	
	public String getAcquiredTitle() {
		int progress = getProgress();
		int[] levels = getLevelThresholds();
		String[] texts = getLevelTitles();
		return texts[findLowerLevel(progress, levels)];
	}
	
}
