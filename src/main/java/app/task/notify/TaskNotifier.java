/*
 * Keeps one status-bar notification in step with a BaseTask. The constructor builds an ongoing
 * notification with a fresh id and a content intent to TaskNotificationReceiver, then registers
 * itself for the task's progress and status events. Progress from TransferProgress is scaled into
 * the notification's bar. When the task finishes, the notification is either cancelled or, on the
 * main thread, retitled and given new intents for success or failure. Failed copy tasks are held
 * in a static map until a "remove_task_action" broadcast removes them. Notification access is
 * synchronized on the notifier instance.
 */
package app.task.notify;

import app.util2.AndroidVersion;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;

import app.talretro.StringIds;
import app.item.FileItem2;
import app.notify.NotificationWrapper;
import ftpserver.session.TransferProgress;
import app.task.CopyTask;
import app.task.DeleteTask;
import app.task.DownloadTask;
import app.task.GifTask;
import app.task.MoveTask;
import app.task.TitledTask;
import task.archive.CompressTask;
import task.archive.DecompressTask;
import app.util2.AndroidUtils;
import app.util2.PathUtils2;
import app.util2.ResourceUtil;

import com.galnono.android.FooApp;
import com.galnono.android.task.BaseTask;
import com.galnono.android.task.TaskProgress;
import com.galnono.android.task.TaskProgressListener;
import com.galnono.android.task.TaskStatusListener;
import com.galnono.android.ui.notification.TaskNotificationReceiver;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class TaskNotifier implements TaskProgressListener, TaskStatusListener {
   /**
    * Shared receiver for "remove_task_action". It is created and registered on the application
    * context by the first qualifying failure, under receiverLock, and reused by later ones.
    */
   private static BroadcastReceiver failureReceiver;
   /**
    * Maps task id to failed CopyTask. Every access synchronizes on the map itself because the
    * posted runnable and the receiver touch it from different callbacks.
    */
   private static Map failedTasks = new HashMap();
   private static Object receiverLock = new Object();
   /**
    * Ids start at 10000 and are handed out atomically, so each notifier in the process gets a
    * distinct id.
    */
   private static AtomicInteger idCounter = new AtomicInteger(10000);
   /**
    * Divisor applied to both total and done values. It is 1 until a total above Integer.MAX_VALUE
    * appears, then 10000 for the rest of this notifier's life.
    */
   private int progressScale = 1;
   /**
    * Field initializers run before the constructor body, so the id exists before the constructor
    * puts it into the intent.
    */
   private NotificationWrapper notification = new NotificationWrapper(FooApp.context, nextNotificationId(), true);

   public TaskNotifier(BaseTask task) {
      this.notification.setChannelName(NotificationWrapper.taskAudioChannelName);
      this.notification.setSmallIcon(task.getNotificationIcon());
      this.notification.setContentText(ResourceUtil.getString(StringIds.click_see_detail));
      this.notification.setTitle(task.getRunningTitle());
      this.notification.setOngoing(true);
      Intent intent = new Intent(FooApp.context, TaskNotificationReceiver.class);
      intent.putExtra("task_id", task.getTaskId());
      intent.putExtra("task_title", task.getRunningTitle());
      intent.putExtra("notification_id", this.notification.getId());
      this.notification.setContentIntent(intent, false);
      task.addProgressListener(this);
      task.addTaskStatusChangeListener(this);
      // The task keeps the notification id so code holding only the task can address this
      // notification.
      task.mNotificationId = this.notification.getId();
      this.notification.update();
   }

   public static int nextNotificationId() {
      return idCounter.getAndIncrement();
   }

   private void resetProgress() {
   }

   private void updateProgress(long total) {
      // For example, a total of 5,000,000,000 exceeds 2,147,483,647, so the scale becomes 10000
      // and the total shown is 500,000. A done value of 2,500,000,000 then shows as 250,000, which
      // keeps the ratio.
      if (total > 2147483647L) {
         this.progressScale = 10000;
      }

      this.notification.setTotal(total / this.progressScale);
   }

   private void updateSecondaryProgress(long done) {
      this.notification.setProgress(done / this.progressScale);
   }

   @Override
   public void onProgress(BaseTask task, TaskProgress progress) {
      // Progress is ignored while the task status is 3 or 4. Progress objects that are not
      // TransferProgress are ignored too.
      if (task.getTaskStatus() != 4 && task.getTaskStatus() != 3) {
         synchronized (this) {
            if (this.notification != null) {
               if (progress instanceof TransferProgress) {
                  TransferProgress fileProgress = (TransferProgress) progress;
                  // Count mode (no size known: readable is down) reports item counts, otherwise
                  // sizes. A non-positive total keeps the previous one, and a negative done value
                  // is skipped.
                  if (!fileProgress.readable) {
                     long totalCount = fileProgress.totalCount;
                     if (totalCount > 0L) {
                        updateProgress(totalCount);
                     }
                     long doneCount = fileProgress.doneCount;
                     if (doneCount >= 0L) {
                        updateSecondaryProgress(doneCount);
                     }
                  } else {
                     long totalSize = fileProgress.totalBytes;
                     if (totalSize > 0L) {
                        updateProgress(totalSize);
                     }
                     long doneSize = fileProgress.doneBytes;
                     if (doneSize >= 0L) {
                        updateSecondaryProgress(doneSize);
                     }
                  }
                  if (fileProgress.totalCount <= 0L && fileProgress.totalBytes <= 0L) {
                     resetProgress();
                  }
               }
            }
         }
      }
   }

   @Override
   public void onTaskStatusChanged(BaseTask task, int oldStatus, int newStatus) {
      synchronized (this) {
         NotificationWrapper current = this.notification;
         if (current != null) {
            // Only the finish status is handled; every other transition leaves the notification as
            // it is.
            if (newStatus == BaseTask.TASK_STATUS_FINISH) {
               // Foreground is dropped first on every finish path, including the immediate cancel
               // just below.
               current.setForeground(false);
               // Tasks that do not support hiding lose their notification at once and get no
               // result details.
               if (!task.supportHide()) {
                  this.notification.cancel();
                  return;
               }
               if (task.isSucceed()) {
                  // Posted to the main thread, so the notification is checked again under the lock
                  // when the runnable actually runs.
                  AndroidUtils.postToMain(new Runnable() {
                     @Override
                     public void run() {
                        synchronized (TaskNotifier.this) {
                           if (TaskNotifier.this.notification != null) {
                              TaskNotifier.this.notification.setOngoing(false);
                              String successTitle = task.getSuccessTitle();
                              String contentText = ResourceUtil.getString(StringIds.click_see_detail);
                              // The record directory is the fallback path for task types matched
                              // by none of the branches below. For those tasks, and for
                              // DeleteTask, the message stays empty.
                              String path = PathUtils2.getRecordDir();
                              String message = "";
                              boolean pathIsDir;
                              boolean openFileOrFolder;
                              if (!(task instanceof CopyTask) && !(task instanceof MoveTask)) {
                                 if (task instanceof DownloadTask) {
                                    // Downloads point at the downloaded file itself, so the title
                                    // gets the path appended and pathIsDir is false.
                                    path = ((DownloadTask) task).getDestFile();
                                    successTitle = task.getSuccessTitle() + path;
                                    message = task.getSuccessTitle() + "\n" + ResourceUtil.getString(StringIds.location) + ":"
                                          + FileItem2.create(path).getDisplayPath();
                                    pathIsDir = false;
                                    openFileOrFolder = true;
                                 } else if (task instanceof DeleteTask) {
                                    // A delete has no result to open, so openFileOrFolder is false
                                    // and the text only reports completion.
                                    contentText = ResourceUtil.getString(StringIds.title_complete);
                                    pathIsDir = true;
                                    openFileOrFolder = false;
                                 } else {
                                    // Each of these types points at a folder: the archive's
                                    // parent, the extraction folder, the GIF source's parent, or
                                    // the parent of the titled task's display name.
                                    if (task instanceof CompressTask) {
                                       path = PathUtils2.getParentPath(((CompressTask) task).getArchivePath());
                                       message = task.getSuccessTitle() + "\n" + ResourceUtil.getString(StringIds.location) + ":"
                                             + FileItem2.create(path).getDisplayPath();
                                    } else if (task instanceof DecompressTask) {
                                       path = ((DecompressTask) task).getDestDir();
                                       message = task.getSuccessTitle() + "\n" + ResourceUtil.getString(StringIds.location) + ":"
                                             + FileItem2.create(path).getDisplayPath();
                                    } else if (task instanceof GifTask) {
                                       path = PathUtils2.getParentPath(((GifTask) task).getSourcePath());
                                       message = task.getSuccessTitle() + "\n" + ResourceUtil.getString(StringIds.location) + ":"
                                             + FileItem2.create(path).getDisplayPath();
                                    } else if (task instanceof TitledTask) {
                                       path = PathUtils2.getParentPath(((TitledTask) task).getDisplayName());
                                       message = task.getSuccessTitle() + "\n" + ResourceUtil.getString(StringIds.location) + ":"
                                             + FileItem2.create(path).getDisplayPath();
                                    }
                                    pathIsDir = true;
                                    openFileOrFolder = true;
                                 }
                              } else {
                                 // A single copied file points at its new location, e.g.
                                 // destination "/sdcard/Backup" and file "a.mp4" give
                                 // "/sdcard/Backup/a.mp4". Any other selection points at the
                                 // destination folder.
                                 if (((CopyTask) task).getSelectedFiles().size() == 1 && !((FileItem2) ((CopyTask) task).getSelectedFiles().get(0)).isDirectory2()) {
                                    String folder = ((CopyTask) task).getDestination().getIdentifier();
                                    path = (!folder.endsWith("/") ? folder + "/" : folder)
                                          + ((FileItem2) ((CopyTask) task).getSelectedFiles().get(0)).getTitle2();
                                    pathIsDir = false;
                                 } else {
                                    path = ((CopyTask) task).getDestination().getIdentifier();
                                    pathIsDir = true;
                                 }
                                 message = task.getSuccessTitle() + "\n" + ResourceUtil.getString(StringIds.location) + ":"
                                       + FileItem2.create(path).getDisplayPath();
                                 openFileOrFolder = true;
                              }
                              TaskNotifier.this.notification.setTitle(successTitle);
                              TaskNotifier.this.notification.setContentText(contentText);
                              TaskNotifier.this.notification.update();
                              Intent intent = new Intent(FooApp.context, TaskNotificationReceiver.class);
                              // The result path becomes the intent's data. The receiver gets the
                              // message plus flags telling it whether to open the path and whether
                              // that path is a folder.
                              intent.setData(Uri.parse(path));
                              intent.putExtra("title", ResourceUtil.getString(StringIds.title_complete));
                              intent.putExtra("message", message);
                              intent.putExtra("openfileOrFolder", openFileOrFolder);
                              intent.putExtra("pathIsDir", pathIsDir);
                              intent.putExtra("notification_id", TaskNotifier.this.notification.getId());
                              intent.putExtra("autoCancel", true);
                              TaskNotifier.this.notification.setContentIntent(intent, false);
                           }
                        }
                     }
                  });
               } else {
                  // Failure path: the ongoing flag is cleared right away on the calling thread. A
                  // result code of 1 removes the notification without showing any failure details.
                  this.notification.setOngoing(false);
                  if (task.getTaskResult().code == 1) {
                     this.notification.cancel();
                     return;
                  }
                  AndroidUtils.postToMain(new Runnable() {
                     @Override
                     public void run() {
                        synchronized (TaskNotifier.this) {
                           if (TaskNotifier.this.notification == null) {
                              return;
                           }
                           String path = PathUtils2.getRecordDir();
                           // The path is derived the same way as in the success branch.
                           if (task instanceof CopyTask || task instanceof MoveTask) {
                              if (((CopyTask) task).getSelectedFiles().size() == 1 && !((FileItem2) ((CopyTask) task).getSelectedFiles().get(0)).isDirectory2()) {
                                 String folder = ((CopyTask) task).getDestination().getIdentifier();
                                 path = (!folder.endsWith("/") ? folder + "/" : folder)
                                       + ((FileItem2) ((CopyTask) task).getSelectedFiles().get(0)).getTitle2();
                              } else {
                                 path = ((CopyTask) task).getDestination().getIdentifier();
                              }
                           }
                           String failedTitle = task.getFailedTitle();
                           String contentText = ResourceUtil.getString(StringIds.click_see_detail);
                           TaskNotifier.this.notification.setContentText(contentText);
                           TaskNotifier.this.notification.setTitle(failedTitle);
                           // A non-null error message replaces the failed title as the
                           // notification title, while the intent below still carries the failed
                           // title as its message.
                           String errorMessage = BaseTask.getErrorMessage(task.getTaskResult());
                           if (errorMessage != null) {
                              TaskNotifier.this.notification.setTitle(errorMessage);
                           }
                           // Because && binds tighter than ||, this reads as "download, or copy
                           // task whose result code is not 9". Tasks outside that condition keep
                           // the constructor's content intent and only get the new title and text.
                           if (task instanceof DownloadTask || task instanceof CopyTask && task.getTaskResult().code != 9) {
                              if (task instanceof CopyTask) {
                                 synchronized (TaskNotifier.failedTasks) {
                                    TaskNotifier.failedTasks.put(task.getTaskId(), (CopyTask) task);
                                 }
                              }
                              synchronized (TaskNotifier.receiverLock) {
                                 // Registration happens once; later failures only add to the map.
                                 if (TaskNotifier.failureReceiver == null) {
                                    TaskNotifier.failureReceiver = new BroadcastReceiver() {
                                       @Override
                                       public void onReceive(Context context, Intent intent) {
                                          synchronized (TaskNotifier.failedTasks) {
                                             // Removal only matches when the map key is a Long
                                             // equal to the id; a broadcast without the extra
                                             // looks up -1.
                                             TaskNotifier.failedTasks.remove(Long.valueOf(intent.getLongExtra("task_id", -1L)));
                                          }
                                       }
                                    };
                                    IntentFilter filter = new IntentFilter();
                                    filter.addAction("remove_task_action");
                                    // From Android 14, context-registered receivers for app
                                    // broadcasts must declare whether they are exported, so the
                                    // overload with a flags argument is used there.
                                    if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                                       // 4: receiver not exported
                                       FooApp.context.registerReceiver(TaskNotifier.failureReceiver, filter, 4);
                                    } else {
                                       FooApp.context.registerReceiver(TaskNotifier.failureReceiver, filter);
                                    }
                                 }
                              }
                              Intent intent = new Intent(FooApp.context, TaskNotificationReceiver.class);
                              intent.putExtra("taskFailed", true);
                              intent.setData(Uri.parse(path));
                              intent.putExtra("title", ResourceUtil.getString(StringIds.title_failed));
                              intent.putExtra("message", failedTitle);
                              // Downloads also pass their source URL to the receiver.
                              if (task instanceof DownloadTask) {
                                 intent.putExtra("taskSource", ((DownloadTask) task).getSourceUrl());
                              }
                              intent.putExtra("notification_id", TaskNotifier.this.notification.getId());
                              intent.putExtra("autoCancel", true);
                              TaskNotifier.this.notification.setContentIntent(intent, false);
                              // Set as the notification's delete intent; the broadcast carries the
                              // task id that the shared receiver uses to drop the map entry.
                              Intent removeIntent = new Intent();
                              removeIntent.setAction("remove_task_action");
                              removeIntent.putExtra("task_id", task.getTaskId());
                              TaskNotifier.this.notification.setDeleteIntent(removeIntent, false);
                           }
                           // Every failure that reaches here is re-posted, whether or not its
                           // intents were replaced above.
                           TaskNotifier.this.notification.update();
                        }
                     }
                  });
               }
            }
         }
      }
   }
}
