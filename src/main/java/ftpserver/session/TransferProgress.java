package ftpserver.session;

import com.galnono.android.task.TaskProgress;

public class TransferProgress extends TaskProgress {
  /**
   * Counters start at zero. Both range bounds start at -1.
   */
  public long bytesReceived = 0L;
  public long bytesSent = 0L;
  public boolean readable = true;
  public boolean writable = true;
  public long rangeStart = -1L;
  public long rangeEnd = -1L;
  /** File tasks (app.task.CopyTask): entries to do and done, the current file and its bytes, the
   * last speed and the estimated remaining time in ms (-1 unknown). */
  public long totalCount = -1L;
  public long doneCount = 0L;
  public String currentPath;
  public long currentFileSize;
  public long currentFileBytes;
  public long lastSpeed;
  public long remainingTime = -1L;
}
