package ftpserver.session;

import com.galnono.android.task.TaskProgress;

/**
 * Running totals of a count task (app.task.CountTask): entries scanned so far, their sizes, and
 * per-type counts and sizes when counting by type.
 */
public class CountProgress extends TaskProgress {
  public String currentPath;
  public long scannedCount = 0;
  public long fileCount = 0;
  public long dirCount = 0;
  public long totalSize = 0;
  /** Sizes rounded up to the storage block size (remote paths only). */
  public long diskSize = 0;
  public long audioCount = 0;
  public long audioSize = 0;
  public long videoCount = 0;
  public long videoSize = 0;
  public long imageCount = 0;
  public long imageSize = 0;
  public long otherCount = 0;
  public long otherSize = 0;
}
