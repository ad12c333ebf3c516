package com.galnono.android.galnono.service.downloadservice;

import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteCallbackList;

import com.galnono.android.FooApp;

import app.download.DownloadIntent;
import app.util2.HttpDownloader;

public class DownloadTask implements HttpDownloader.DownloadListener2 {

    public interface DownloadTaskListener {
        void onEnd(DownloadTask downloadTask);
    }

    private IDownloadCallback callback = null;
    private DownloadTaskListener listener = null;
    private Bundle extras;
    private HttpDownloader task = null;
    private RemoteCallbackList callbacks = null;
    private String taskId;
    private String url;

    /**
     * Notifies the event of starting to get data from the input stream.
     *
     * @param params the connection parameters
     */
    @Override
    public void onStart(Object params) {
        if (callback != null && callbacks != null) {
            Bundle p = params != null ? (Bundle) params : null;
            synchronized (callbacks) {
                callbacks.beginBroadcast();
                try {
                    callback.onStart(taskId, p);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                callbacks.finishBroadcast();
            }
        }
    }

    /**
     * Notifies the progress event.
     *
     * @param params     the connection parameters
     * @param downloaded the downloaded bytes
     * @param total      the total size of the object
     */
    @Override
    public void onProgress(Object params, long downloaded, long total) {
        if (callback != null && callbacks != null) {
            Bundle p = params != null ? (Bundle) params : null;
            synchronized (callbacks) {
                callbacks.beginBroadcast();
                try {
                    callback.onProgress(taskId, p, downloaded, total);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                callbacks.finishBroadcast();
            }
        }
    }

    /**
     * Notifies the success event.
     *
     * @param params the connection parameters
     */
    @Override
    public void onFinish(Object params) {
        if (callback != null && callbacks != null) {
            Bundle p = params != null ? (Bundle) params : null;
            synchronized (callbacks) {
                callbacks.beginBroadcast();
                try {
                    callback.onFinish(taskId, p);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                callbacks.finishBroadcast();
            }
        }

        broadcastState(DownloadIntent.ACTION_DOWNLOAD_RESULT, taskId, false, extras);

        if (listener != null)
            listener.onEnd(this);
    }

    /**
     * Notifies the failure event.
     *
     * @param params the connection parameters
     * @param error  the exception of the failure.
     */
    @Override
    public void onError(Object params, Throwable error) {
        if (callback != null && callbacks != null) {
            Bundle p = params != null ? (Bundle) params : null;
            synchronized (callbacks) {
                callbacks.beginBroadcast();
                try {
                    callback.onError(taskId, p);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                callbacks.finishBroadcast();
            }
        }
        broadcastState(DownloadIntent.ACTION_DOWNLOAD_RESULT, taskId, true, extras);
        if (listener != null)
            listener.onEnd(this);
    }

    /**
     * Return the total size of the object.
     *
     * @return the size of the object
     */
    public long getTotalSize() {
        return task.getContentLength();
    }

    /**
     * Returns the number of total bytes of the object downloaded.
     *
     * @return the number of bytes that has been downloaded.
     */
    public long getDownloadedSize() {
        return task.getDownloadedBytes();
    }

    /**
     * Return the id under which this task is registered.
     *
     * @return the task id
     */
    public String getTaskId() {
        return taskId;
    }

    public DownloadTask(String taskId, String filePath, Bundle extras) {
        this.taskId = taskId;
        url = filePath;
        this.extras = extras;
        task = new HttpDownloader(taskId, false);
        task.setTrustAll(false);
        task.setFilePath(filePath);
        task.setListener(this);
        if (extras != null)
            task.setTag(extras);
    }

    public void attachCallbacks(RemoteCallbackList callbacks, IDownloadCallback cb) {

        this.callbacks = callbacks;
        this.callback = cb;
    }

    public void setListener(DownloadTaskListener l) {
        listener = l;
    }

    public void start() {
        task.start();
    }

    public void pause() {
        task.cancel();
    }

    private void broadcastState(String action, String url, boolean error, Bundle extras) {
        Intent intent = new Intent(action);
        intent.putExtra(DownloadIntent.EXTRA_URL, url);
        intent.putExtra(DownloadIntent.EXTRA_DOWNLOAD_RESULT, (error ? DownloadIntent.NO_VALUE : DownloadIntent.requestCode));
        intent.putExtra(DownloadIntent.EXTRA_DOWNLOAD_PARAM, extras);
        FooApp.context.sendBroadcast(intent);
    }

    @Override
    public void onFileName(String fileName) {

    }
}
