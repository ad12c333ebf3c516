/*
 * Base for work items that run task() once, on a new thread or on the caller's thread, while
 * tracking a status of INITIATE, RUNNING, PAUSE, STOPPING or FINISH. execute registers the task in
 * the shared static sTasks list and optionally waits for a progress dialog. It then runs task(),
 * records a TaskResult code, calls onPostExecute and onFinished, drops all listeners and
 * unregisters. Status changes go to TaskStatusListeners and progress to TaskProgressListeners.
 * pause, resume and stop only change the status, so code in task() has to check it to react.
 */
package com.galnono.android.task;

import android.content.Context;
import android.os.ConditionVariable;
import android.os.StatFs;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import app.model.TaskContext;
import app.util2.AndroidUtils;
import app.util2.LogUtil;
import app.util2.PathUtils2;
import app.util2.ResourceUtil;
import app.util2.StringResources;
import com.galnono.android.galnono.fvvideoplayer.R;

public abstract class BaseTask {

	public static final int TASK_STATUS_INITIATE = 0;
	public static final int TASK_STATUS_RUNNING = 1;
	public static final int TASK_STATUS_PAUSE = 2;
	public static final int TASK_STATUS_STOPPING = 3;
	public static final int TASK_STATUS_FINISH = 4;

	public static final int TASK_TYPE_UNKNOWN = 0;
	public static final int TASK_TYPE_COPY = 1;
	public static final int TASK_TYPE_DELETE = 2;
	public static final int TASK_TYPE_DOWNLOAD = 3;
	public static final int TASK_TYPE_RENAME = 4;
	public static final int TASK_TYPE_LOCAL_FILE_COUNT = 5;
	public static final int TASK_TYPE_MOVE = 6;
	public static final int TASK_TYPE_CREATE = 7;
	public static final int TASK_TYPE_GIT_CREATE = 8;
	public static final int TASK_TYPE_VIDEO_CREATE = 9;
	public static final int TASK_TYPE_DEEP_SEARCH = 10;
	public static final int TASK_TYPE_DISKUAGE = 11;

	private static final String TAG = "FvTask";

	public int mNotificationId = -1;
	/**
	 * The id is the creation time in milliseconds; tasks created in the same millisecond share an
	 * id, and getTask returns whichever is listed first.
	 */
	private long mId = System.currentTimeMillis();
	/**
	 * This boxed status also serves as the lock in updateStatus; the != comparisons with int
	 * constants unbox it, so they compare values.
	 */
	private Integer mTaskStatus = new Integer(TASK_STATUS_INITIATE);

	private List<TaskStatusListener> mStatusListeners = new ArrayList<TaskStatusListener>();
	private List<TaskProgressListener> mProgessListeners = new ArrayList<TaskProgressListener>();
	/**
	 * Holds each task from the start to the end of execute; access is guarded by locking the list
	 * itself.
	 */
	protected static LinkedList<BaseTask> sTasks = new LinkedList<BaseTask>();

	private Thread mThread = null;
	
	/**
	 * Thread.MIN_PRIORITY is 1, so the default is 5, equal to Thread.NORM_PRIORITY; it is applied
	 * only to background threads.
	 */
	private int mPriority = Thread.MIN_PRIORITY + 4;
	private TaskResult mTaskResult = new TaskResult();
	private boolean mEnableProgressDialog = false;
	
	private Context mContext;
	
	private TaskContext uiCreator;
	
	private boolean canHide = true;

	public BaseTask(TaskContext uiCreator) {
		this.uiCreator = uiCreator;
	}
	
	private void execute() {

		// Runs only from INITIATE. A finished task passed to start() again logs an error here and
		// returns without running task().
		if (mTaskStatus != TASK_STATUS_INITIATE) {
			LogUtil.logErrorForce(TAG, "execute illegal status " + mTaskStatus);
			return;
		}

		synchronized (sTasks) {
			sTasks.add(this);
		}
		
		try {
			if (mEnableProgressDialog){
				// Waits at most one second for createProgressDialog on the main thread; cv.close
				// resets the variable after the wait.
				final ConditionVariable cv = new ConditionVariable();
				AndroidUtils.postToMain(new Runnable() {
					public void run() {
						createProgressDialog();
						cv.open();
					}
				});
				cv.block(1000);
				cv.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// RUNNING before task() and FINISH after it are each delivered to status listeners on the
		// thread running execute.
		updateStatus(TASK_STATUS_RUNNING);
		boolean taskRet = true;
		try {
			// Binds this task to the current thread so code inside task() can find it through
			// getCurrentTask.
			taskLocal.set(this);

			taskRet = task();
		} catch (Exception e) {
			e.printStackTrace();
			// Exceptions map to code 10000 and OutOfMemoryError to code 4. An Error is not an
			// Exception, so it selects the Object constructor and ends up in ErrorResult.data
			// rather than in exception.
			setTaskResult(10000, new TaskResult.ErrorResult(e
					.getMessage(), e));
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			setTaskResult(4,
					new TaskResult.ErrorResult(e.getMessage(), e));
		}
		// A false return with no code set becomes 10000. A true return keeps whatever code task()
		// set, which is 0, meaning success, by default.
		if (!taskRet && mTaskResult.code == 0)
			setTaskResult(10000, null);

		updateStatus(TASK_STATUS_FINISH);
		// Failures in onPostExecute are printed and swallowed, so the cleanup below still runs.
		try {
			onPostExecute();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		
		onFinished();

		// Listeners are dropped after FINISH has been delivered, so a later run needs them
		// registered again.
		synchronized (mProgessListeners) {
			mProgessListeners.clear();
		}

		synchronized (mStatusListeners) {
			mStatusListeners.clear();
		}
		synchronized (sTasks) {
			sTasks.remove(this);
		}

	}

	protected abstract boolean task();
	
	public static boolean allTaskFinished(){
		return sTasks.size() == 0;
	}
	/**
	 * Sets the task status and notifies the status listeners if it changed.
	 * @param status the new status
	 */
	private void updateStatus(int status) {
		int oldStatus = mTaskStatus;

		synchronized (mTaskStatus) {
			// Setting the current status again returns without notifying anyone.
			if (status == mTaskStatus)
				return;
			this.mTaskStatus = status;
		}

		// Listeners run while mStatusListeners is locked; each listener's exception is logged and
		// the remaining listeners still run.
		synchronized (mStatusListeners) {
			for (TaskStatusListener l : mStatusListeners) {
				try {
					l.onTaskStatusChanged(this, oldStatus, mTaskStatus);
				} catch (Exception e) {
					LogUtil.logErrorThrowable("FVTask","listener.onTaskStatusChange exception ->"+e.getMessage(), e);
				}

			}
			
		}

	}

	public static BaseTask getCurrentTask(){
		return taskLocal.get();
	}
	/**
	 * Per-thread current task, set by execute and resetCurrentTask.
	 */
	private static ThreadLocal<BaseTask> taskLocal = new ThreadLocal<BaseTask>();

	public Context getContext() {
		return mContext;
	}

	/**
	 * Known codes map to localized strings; for example, code 6 gives no_enough_space. Any other
	 * code, including 10000, falls back to the ErrorResult message, or to null when data is not an
	 * ErrorResult.
	 */
	public static String getErrorMessage(TaskResult taskResult){
		String msg = null;
		if (taskResult!=null){
			Object data = taskResult.data;
			if (data!=null && data instanceof TaskResult.ErrorResult){
				msg = ((TaskResult.ErrorResult) data).message; 
			}
		}
		if (taskResult == null)
			return msg;
		int code = taskResult.code;
		if (code==7)
			return ResourceUtil.getString(StringResources.copy_subdirectory);
		if (code==8)
			return ResourceUtil.getString(StringResources.move_subdirectory);
		if (code==6)
			return ResourceUtil.getString(StringResources.no_enough_space);
		if (code == 9)
			return ResourceUtil.getString(StringResources.operation_fail_file_exist);
		if (code == 2)
			return ResourceUtil.getString(StringResources.file_no_exist);
		if (code == 5)
			return ResourceUtil.getString(StringResources.msg_operation_unsupported);
		if (code == 10)
			return ResourceUtil.getString(StringResources.permission_denied);
		if (code == 12)
			return ResourceUtil.getString(StringResources.platform_restriction);
		
		return msg;
	}

	/**
	 * Uses taskFailedTitle when a subclass has set it, otherwise the task_fail string.
	 */
	public String getFailedTitle(){
		return taskFailedTitle == null ? ResourceUtil.getString(StringResources.task_fail) : taskFailedTitle;
	}
	
	protected String taskFailedTitle;
	
	public int getNotificationIcon(){
		return R.drawable.foo_icon;
	}
	
	public String getRunningTitle(){
		return "";
	}
	
	public String getSuccessTitle(){
		return "";
	}
	
		
	public long getTaskId() {
		return mId;
	}

	public TaskResult getTaskResult() {
		return mTaskResult;
	}

	public int getTaskStatus() {
		return mTaskStatus;
	}

	public int getTaskType() {
		return TASK_TYPE_UNKNOWN;
	}

	/**
	 * Linear search over registered tasks; it returns null once a task has left sTasks at the end
	 * of execute.
	 */
	public static BaseTask getTask(long id) {
		synchronized (sTasks) {
			for (BaseTask task : sTasks) {
				if (task.mId == id)
					return task;
			}
		}
		
		return null;
	}
	
	public TaskContext getUiCreator() {
		
		return uiCreator;
	}
	
	/**
	 * A listener equal to one already registered is ignored; the same rule applies to status
	 * listeners.
	 */
	public void addProgressListener(TaskProgressListener l) {
		synchronized (mProgessListeners) {
			if (!mProgessListeners.contains(l))
				mProgessListeners.add(l);
		}
	}

	public void addTaskStatusChangeListener(TaskStatusListener l) {
		synchronized (mStatusListeners) {
			if (!mStatusListeners.contains(l))
				mStatusListeners.add(l);
		}
	}

	/**
	 * Returns an ErrorResult whose data is {source, available} when source bytes exceed the free
	 * space at a local path, and null otherwise. Exceptions are printed and also give null.
	 */
	public final TaskResult.ErrorResult checkLocalDestSpaceAvailable(String fHandle, long source) {
		if (PathUtils2.isLocalPath(fHandle)) {
			try {
				StatFs stat = new StatFs(fHandle);

				long blockSize = stat.getBlockSize();
				long availableBlocks = stat.getAvailableBlocks();
				// A zero block size or block count means the size is unknown, so null is returned,
				// except on virtual paths; there the product 0 makes any positive source fail.
				if (blockSize == 0 || availableBlocks == 0) {
					if (!PathUtils2.isVirtualPath(fHandle))
						return null; // unknown size
				}
				// For example, 4096-byte blocks times 1000 available blocks is 4,096,000 bytes, so
				// a 5,000,000-byte source fails.
				long availableSize = blockSize * availableBlocks;
				if (source > availableSize) {
					return new TaskResult.ErrorResult("Error", new Long[] {source, availableSize});
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	protected void createProgressDialog(){};
	
	public void enableHide(boolean enable){
		canHide = enable;
	}
	
	public void hideProgressDialog(){};
	
	public boolean isProgressDialogEnable(){
	    return mEnableProgressDialog;
	}
	
	protected boolean hasProgressListener(){
	    return mProgessListeners.size() > 0;
	}
	
	public boolean isProgressDialogShown() {
		return false;
	}

	public boolean isStopping(){
	    return mTaskStatus == TASK_STATUS_STOPPING;
	}
	
	/**
	 * Code 0 means success. stop sets 1 and failures set 4 or 10000, so each of those reports
	 * false.
	 */
	public boolean isSucceed() {
		LogUtil.logError("EEE","fvTask result code:"+mTaskResult.code);
		return mTaskResult.code == 0;
	}

	public boolean isTaskFinish() {
		return getTaskStatus() == TASK_STATUS_FINISH;
	}
	protected void onFinished(){
	    
	}
	
	/**
	 * The try wraps the whole loop, so one listener's exception skips the listeners after it.
	 */
	public void onProgress(TaskProgress progress) {
		synchronized (mProgessListeners) {
			try {
				for (TaskProgressListener l : mProgessListeners) {
					l.onProgress(this, progress);
				}
			}catch(Exception e){
				e.printStackTrace();
			}

		}
		
	}

	protected boolean onPause(){
		return true;
	}
	
	protected void onPostExecute(){}
	
	protected boolean onResume(){
		return true;
	}
	protected void onStop(){}
	
	/**
	 * Only a RUNNING task pauses, and only if onPause returns true; the thread running task() is
	 * not suspended.
	 */
	public boolean pause() {
		if (mTaskStatus != TASK_STATUS_RUNNING)
			return false;
		if (onPause()){	
			updateStatus(TASK_STATUS_PAUSE);
			return true;
		}
		return false;
	}
	
	public void putTaskResultParams(String key, Object value){
		mTaskResult.params.putValue(key, value);
	}

	public void removeProgressListener(TaskProgressListener l) {

		synchronized (mProgessListeners) {
			mProgessListeners.remove(l);
		}
	}

	public void removeTaskStatusChangeListener(TaskStatusListener l) {
		synchronized (mStatusListeners) {
			mStatusListeners.remove(l);
		}
	}
	
	public void resetCurrentTask(){
		taskLocal.set(this);
	}
	
	/**
	 * The reverse of pause: PAUSE goes back to RUNNING when onResume returns true.
	 */
	public boolean resume() {
		if (mTaskStatus != TASK_STATUS_PAUSE)
			return false;
		if (onResume()){
			updateStatus(TASK_STATUS_RUNNING);
			return true;
		}
		return false;
	}

	public void setContext(Context context){
		this.mContext = context;
	}
	
	public void setPriority(int priority){
		this.mPriority = priority;
	}
	
	/**
	 * Overwrites code and data; params are left unchanged.
	 */
	protected void setTaskResult(int code, Object data) {
		mTaskResult.code = code;
		mTaskResult.data = data;
	}

	public void showProgressDialog(){
		showProgressDialog(false);
	}
	
	public void showProgressDialog(boolean popoutNotification){
		
	}
	public void start() {
		start(true);
	}
	
	public void start(boolean background){
        start(background,true);
    }
	
	public void start(boolean background, boolean enableDialog) {
		// A start from RUNNING, PAUSE or STOPPING throws IllegalStateException.
		if (mTaskStatus != TASK_STATUS_INITIATE && mTaskStatus != TASK_STATUS_FINISH)
			throw new IllegalStateException("FVTask status error "+ mTaskStatus);
		mEnableProgressDialog = enableDialog;
		// In the background case, execute runs on a new thread at mPriority and this method
		// returns at once. Otherwise execute runs on the caller's thread, and this returns after
		// onFinished.
		if (background){
			mThread = new Thread() {
				@Override
				public void run() {
					execute();
					mThread = null;
				}
			};
			mThread.setPriority(mPriority);
			mThread.start();
		}else{
			execute();
		}
		
	}
	public void stop() {
		if (mTaskStatus == TASK_STATUS_RUNNING || mTaskStatus == TASK_STATUS_PAUSE){
			// Code 1 is set before onStop, so a task that ends normally afterwards still reports
			// failure unless task() sets another code.
			mTaskResult.code = 1;
			onStop();
			// If onStop has already driven the task to FINISH, the status is left alone; otherwise
			// it becomes STOPPING, which task() can see through isStopping.
			if (mTaskStatus==TASK_STATUS_FINISH)
				return;
			updateStatus(TASK_STATUS_STOPPING);
		}
			
	}
	
	public boolean supportHide() {
		
		return canHide;
	}
	
}
