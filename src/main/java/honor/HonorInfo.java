/*
 * A read-only honor view: display data, progress, target, ratio and storage key.
 */
package honor;

public interface HonorInfo {
	String getTitle();
	int getIcon();
	String getDescription();
	int getProgress();
	int getTarget();
	float getRatio();	
	String getKey();
}
