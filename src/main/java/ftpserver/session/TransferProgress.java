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
}
