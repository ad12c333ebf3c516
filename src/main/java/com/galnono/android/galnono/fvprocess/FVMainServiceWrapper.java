/*
 * Forwards commands and queries from this process to the IMainUIService proxy bound from
 * FVMainUIService, binding on demand. Queries call the proxy on the caller's thread and fall back
 * to defaults. Commands are wrapped in Runnables that bindMainUiService routes: they are posted to
 * handler, the Looper thread started by attachService, when a proxy exists, or else added to
 * pendingTasks for PendingTasksRunner to drain in insertion order after MainServiceConnection gets
 * the binder. remoteService, binding, binder and connected are shared with MainServiceConnection
 * and the Send*Runnable classes. A DeadObjectException nulls remoteService and clears binding so
 * the next routed call binds again.
 */
package com.galnono.android.galnono.fvprocess;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.net.LocalSocket;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.widget.Toast;

import callback.DataCallback;

import com.galnono.android.FooApp;
import com.galnono.android.RectText;
import com.galnono.android.UiNode;
import com.galnono.android.galnono.FVMainUIService;
import com.galnono.android.galnono.GalnoNoServiceCallback;
import com.galnono.android.galnono.IMainUIService;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.plugin.PluginManager;

import java.util.ArrayList;
import java.util.List;

import workflow.TaskUtils;
import app.util2.BinaryBundle;
import app.util2.LogUtil;
import app.util2.ToastUtils;
import workflow2.WfData;

public class FVMainServiceWrapper {
    /**
     * Used to bind FVMainUIService here, and by MainServiceConnection to unbind when the service
     * disconnects.
     */
    Context context;

    /**
     * Set in onServiceConnected and nulled on DeadObjectException or disconnect. Its being
     * non-null is the test bindMainUiService uses to return true. The Runnables read it without a
     * null check and rely on their own catch blocks.
     */
    IMainUIService remoteService = null;
    LocalSocket socket = null;

    /**
     * Raw list of Runnables waiting for a connection. Every producer here and PendingTasksRunner
     * lock on the list itself. bindMainUiService clears it when bindService fails, so queued calls
     * are discarded in that case.
     */
    private ArrayList pendingTasks;
    /**
     * Callback stub stored by setListener. MainServiceConnection reads it through getListener on
     * connect and on disconnect, where it receives setEnabledFlags(false, true) and
     * setCollapsed(false).
     */
    private GalnoNoServiceCallback.GalnoNoServiceCallbackStub listener;
    /**
     * Owner recorded by attachService. MainServiceConnection calls its onMainUiConnected and
     * PendingTasksRunner reads its layout fields, so it must be set before the first connection
     * arrives.
     */
    GalnoNoService service;
    /**
     * Handler of the Looper thread created in attachService; it stays null until that thread has
     * started. Posted remote calls run one after another on that thread, off the caller's thread.
     */
    public Handler handler;
    /**
     * True from a bindService call until it is cleared by onServiceConnected, a failed bind, a
     * DeadObjectException or the 2000 ms timer in bindMainUiService. While it is true, further
     * calls skip bindService.
     */
    boolean binding;

    /**
     * Raw IBinder from onServiceConnected, kept so ServiceDeathRecipient can unlink itself. The
     * recipient nulls this field, so only the first death notice acts.
     */
    IBinder binder;
    /**
     * Set by MarkConnectedRunnable after the connect-time setup and cleared on disconnect. Of the
     * shown code, only requestData reads it, and requestData also forces it true.
     */
    boolean connected;
    /**
     * Set through setDestroyed when MainServiceConnection handles a pending restart. Once it is
     * true, bindMainUiService returns false without binding, so later calls are queued or dropped.
     */
    private boolean destroyed;

    /**
     * The single MainServiceConnection, passed to both bindService and unbindService so that the
     * unbind matches this binding.
     */
    ServiceConnection connection;


    /**
     * Only stores the context and builds the connection. Binding does not start until
     * attachService or the first call that goes through bindMainUiService.
     */
    public FVMainServiceWrapper(Context context)
    {
        super();
        pendingTasks = new ArrayList();
        listener = null;
        binder = null;
        handler = null;
        this.binding = false;
        this.connected = false;
        this.destroyed = false;

        this.connection = new MainServiceConnection(this);
        this.context = context;
    }

    /**
     * Package-level accessor, because MainServiceConnection needs the private listener on connect
     * and on disconnect.
     */
    static GalnoNoServiceCallback.GalnoNoServiceCallbackStub getListener(FVMainServiceWrapper wrapper)
    {
        return wrapper.listener;
    }

    /**
     * Gives PendingTasksRunner the private queue, so it can drain it under the same lock the
     * producers here use.
     */
    static ArrayList getPendingTasks(FVMainServiceWrapper wrapper)
    {
        return wrapper.pendingTasks;
    }

    /**
     * Lets MainServiceConnection block further binding before it stops GalnoNoService and starts
     * it again.
     */
    static void setDestroyed(FVMainServiceWrapper wrapper, boolean destroyed)
    {
        wrapper.destroyed = destroyed;
    }

    /**
     * Static entry to bindMainUiService for classes that hold only the wrapper, such as
     * StopServiceRunnable and the reconnect Runnables posted after a DeadObjectException.
     */
    static boolean ensureBound(FVMainServiceWrapper wrapper)
    {
        return wrapper.bindMainUiService();
    }

    // Returns true only when the remote service is already connected; otherwise starts binding.
    private boolean bindMainUiService()
    {
        // After setDestroyed(true), no bind is attempted and every caller takes its not-connected
        // path.
        if (destroyed)
            return false;

        if (remoteService == null)
        {
            // The flag stops several bindService calls for one pending connection. A second caller
            // in that window just gets false and queues its work.
            if (!binding)
            {
                binding = true;

                boolean bRet = false;
                try
                {
                    // BIND_AUTO_CREATE lets the system create FVMainUIService if it is not
                    // running. A false result means the bind did not start.
                    bRet = context.bindService(new Intent(context, FVMainUIService.class), connection, Context.BIND_AUTO_CREATE);
                    if (!bRet)
                    {
                        context.unbindService(connection);
                    }
                }catch (Exception e)
                {
                    LogUtil.logErrorThrowable("FVMainServiceWrapper", "check() exception ---> " + e.getMessage(), e);
                    bRet = false;
                }

                // On failure the flag is cleared so a later call can retry, and queued tasks are
                // discarded because no onServiceConnected will arrive to run them. The user sees
                // the bind-failed toast.
                if (!bRet)
                {
                    binding = false;
                    synchronized (pendingTasks)
                    {
                        pendingTasks.clear();
                    }
                    ToastUtils.show(R.string.service_bind_failed, Toast.LENGTH_LONG);
                }
                else
                {
                    // If onServiceConnected has not cleared binding within 2000 ms, this timer
                    // clears it so the next call can issue bindService again. If the connection
                    // did arrive, remoteService is set and the flag no longer affects routing.
                    FooApp.mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            binding = false;
                        }
                    }, 2000);
                }
            }
            // Not connected yet: callers either queue their Runnable or return a default, and the
            // queued work runs when PendingTasksRunner drains the list.
            return false;
        }
        return true;
    }

    /**
     * Queries the remote getIndex synchronously. It returns -1 in debug mode or on any Throwable,
     * including a still-null remoteService, and it never starts a bind.
     */
    public int getRemotePid()
    {
        if (FooApp.debugEnabled)
            return -1;
        int pid = -1;
        try
        {
            pid = remoteService.getIndex();
        }catch (Throwable t)
        {

        }
        return pid;
    }

    /**
     * Wraps the value in SendStringRunnable, which calls the remote removeTask and re-enters
     * openVideo through RetrySendStringRunnable after a DeadObjectException. The post-or-queue
     * shape here is repeated by the other queued senders below.
     */
    public void openVideo(String string)
    {
        Runnable resendRun = new SendStringRunnable(this, string);
        if (bindMainUiService())
        {
            handler.post(resendRun);
        }
        else
        {
            synchronized (pendingTasks) {
                pendingTasks.add(resendRun);
            }
        }
    }

    /**
     * Asynchronous lookup. dataCallback.onData is called on the handler thread with the remote
     * getValue result, or with null when the call fails or the service is dead.
     */
    public void requestData(final String name, final String type, final DataCallback dataCallback) {
        Runnable r = new Runnable() {
            private int tryCount = 0;
            public void run() {
                // give the connection a few rounds to be marked ready before querying
                if (!connected) {
                    // While connected is false, the Runnable reposts itself three times (tryCount
                    // 0, 1, 2) and queries on the fourth run regardless. When PendingTasksRunner
                    // drains it on the same handler, the MarkConnectedRunnable posted just before
                    // the drain runs first, so the first repost already sees connected true.
                    if (tryCount < 3) {
                        handler.post(this);
                        ++tryCount;
                        return;
                    }
                }
                this.tryCount = 0;
                // Forcing the flag true lets later requestData calls skip the wait even when
                // MarkConnectedRunnable has not run.
                connected = true;
                String value = null;
                try {
                    value = remoteService.getValue(name, type);
                }
                catch (DeadObjectException e) {
                    // Nulling the proxy and clearing binding makes the next routed call rebind.
                    // This request itself is not retried.
                    remoteService = null;
                    binding = false;
                } catch (Exception e2) {
                    e2.printStackTrace();
                } finally {
                    // Placed in finally so the caller hears back even after DeadObjectException or
                    // any other failure; value stays null in those cases.
                    dataCallback.onData(name, value);
                }
            }
        };

        if (bindMainUiService())
        {
            handler.post(r);
        }
        else
        {
            synchronized (pendingTasks) {
                pendingTasks.add(r);
            }
        }
    }

    /**
     * Skipped in debug mode. On DeadObjectException the Runnable posts expand() to the main
     * handler. Because remoteService is now null and binding false, that call issues bindService
     * and queues a fresh Runnable, which PendingTasksRunner runs after the reconnect.
     */
    public void expand()
    {
        if (FooApp.debugEnabled)
            return;

        Runnable resendRun = new Runnable() {

            @Override
            public void run() {
                try {
                    remoteService.expand();
                } catch (DeadObjectException e) {
                    remoteService = null;
                    binding = false;
                    FooApp.mainHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            expand();
                        }
                    });
                } catch (Exception e) {
                }
            }
        };
        if (bindMainUiService())
        {
            handler.post(resendRun);
        }
        else
        {
            synchronized (pendingTasks) {
                pendingTasks.add(resendRun);
            }
        }
    }
    /**
     * Synchronous remote getFlags on the calling thread. It returns null while disconnected, in
     * which case a bind is started, or when any exception is thrown.
     */
    public boolean[] getBooleanArray(String name)
    {
        try {
            if (bindMainUiService())
                return remoteService.getFlags(name);
        } catch (Exception e) {
        }
        return null;
    }
    /**
     * Sends the string and long through SendStringLongRunnable to the remote setTimeout. A dead
     * service makes the Runnable call handleRecordFinished again, which rebinds and queues it.
     */
    public void handleRecordFinished(String string, long longExtra)
    {
        Runnable resendRun = new SendStringLongRunnable(this, string, longExtra);
        if (bindMainUiService())
        {
            handler.post(resendRun);
        }
        else
        {
            synchronized (pendingTasks) {
                pendingTasks.add(resendRun);
            }
        }
    }
    /**
     * Blocking query. It returns false in debug mode, before a connection exists, or on any remote
     * failure.
     */
    public boolean isEnabledState()
    {
        if (FooApp.debugEnabled)
            return false;
        try {
            if (bindMainUiService())
                return remoteService.isEnabledState();
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Shorthand for setIntValue(100), so it inherits the debug skip, the queueing and the retry.
     */
    public void setDefaultLevel() {
        setIntValue(100);
    }

    /**
     * Calls the remote destroy synchronously only when already connected. When not connected,
     * nothing is sent, but routing through bindMainUiService still starts a bind.
     */
    public void destroy() {
        try {
            if (bindMainUiService())
                remoteService.destroy();
        } catch (Exception e) {
        }
    }
    /**
     * Skipped in debug mode. Otherwise SendIntRunnable forwards the int to the remote setStatus,
     * posted or queued, and resends through setIntValue after a DeadObjectException.
     */
    public void setIntValue(int intExtra) {
        if (FooApp.debugEnabled)
            return;

        Runnable resendRun = new SendIntRunnable(this, intExtra);
        if (bindMainUiService())
        {
            handler.post(resendRun);
        }
        else
        {
            synchronized (pendingTasks) {
                pendingTasks.add(resendRun);
            }
        }
    }

    /**
     * Same retry shape as expand: a DeadObjectException posts rebuild() on the main handler, which
     * rebinds and queues the call again.
     */
    public void rebuild()
    {
        if (FooApp.debugEnabled)
            return;

        Runnable resendRun = new Runnable() {

            @Override
            public void run() {
                try {
                    remoteService.rebuild();
                } catch (DeadObjectException e) {
                    remoteService = null;
                    binding = false;
                    FooApp.mainHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            rebuild();
                        }
                    });
                } catch (Exception e) {
                }
            }
        };
        if (bindMainUiService())
        {
            handler.post(resendRun);
        }
        else
        {
            synchronized (pendingTasks) {
                pendingTasks.add(resendRun);
            }
        }
    }
    /**
     * Forwards msg to the remote showMessage. It is queued while disconnected, but after a
     * DeadObjectException the message is dropped rather than resent.
     */
    public void setString(final String msg) {
        Runnable resendRun = new Runnable() {

            @Override
            public void run() {
                try {
                    remoteService.showMessage(msg);
                } catch (DeadObjectException e) {
                    remoteService = null;
                    binding = false;
                } catch (Exception e) {
                }
            }
        };
        if (bindMainUiService())
        {
            handler.post(resendRun);
        }
        else
        {
            synchronized (pendingTasks) {
                pendingTasks.add(resendRun);
            }
        }

    }

    /**
     * Synchronous remote isInArea with the screen sizes, status bar height and anchorX. It returns
     * false in debug mode, while disconnected or on failure, so false covers both a negative
     * answer and no answer.
     */
    public boolean queryEvent(String name, int screenWidth,
                              int screenHeight, int statusBarHeight,
                              int anchorX) {
        if (FooApp.debugEnabled)
            return false;
        try {
            if (bindMainUiService())
                return remoteService.isInArea(name, screenWidth,
                        screenHeight, statusBarHeight,
                        anchorX);
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Posts or queues the remote setItem(name, item). A dead service loses this item after the
     * proxy is reset.
     */
    public void sendStringCallback(final String name, final RectText item)
    {
        Runnable resendRun = new Runnable() {

            @Override
            public void run() {
                try {
                    remoteService.setItem(name, item);
                } catch (DeadObjectException e) {
                    remoteService = null;
                    binding = false;
                } catch (Exception e) {
                }
            }
        };
        if (bindMainUiService())
        {
            handler.post(resendRun);
        }
        else
        {
            // pend this operation
            synchronized (pendingTasks) {
                pendingTasks.add(resendRun);
            }
        }
    }

    /**
     * Records the owning service, starts binding unless in debug mode, and creates the handler
     * thread on the first call. Binding begins before that thread exists, which is why
     * onServiceConnected falls back to the main handler.
     */
    public void attachService(GalnoNoService service) {
        this.service = service;
        if (!FooApp.debugEnabled)
            bindMainUiService();

        // handler is assigned inside the new thread after Looper.prepare, so it can still be null
        // for a short time after this method returns. Nothing here quits that Looper, so the
        // thread keeps looping.
        if (handler == null) {
            Thread t = new Thread() {
                public void run() {
                    Looper.prepare();
                    handler = new Handler();
                    Looper.loop();
                }
            };
            t.start();
        }
    }

    /**
     * Forwards to the remote pause, queued while disconnected. After a DeadObjectException the
     * proxy is reset and the pause is not resent.
     */
    public void pause() {
        Runnable resendRun = new Runnable() {

            @Override
            public void run() {
                try {
                    remoteService.pause();
                } catch (DeadObjectException e) {
                    remoteService = null;
                    binding = false;
                } catch (Exception e) {
                }
            }
        };
        if (bindMainUiService())
        {
            handler.post(resendRun);
        }
        else
        {
            synchronized (pendingTasks) {
                pendingTasks.add(resendRun);
            }
        }
    }

    /**
     * Mirror of pause for the remote resume, with the same queue and the same drop after a dead
     * service.
     */
    public void resume() {
        Runnable resendRun = new Runnable() {

            @Override
            public void run() {
                try {
                    remoteService.resume();
                } catch (DeadObjectException e) {
                    remoteService = null;
                    binding = false;
                } catch (Exception e) {
                }
            }
        };
        if (bindMainUiService())
        {
            handler.post(resendRun);
        }
        else
        {
            synchronized (pendingTasks) {
                pendingTasks.add(resendRun);
            }
        }
    }

    /**
     * SendKeyRunnable passes the string to the remote clearName. After a DeadObjectException,
     * sendKeyString is called again from the main handler, so the string waits for the rebind.
     */
    public void sendKeyString(String stringExtra)
    {
        Runnable resendRun = new SendKeyRunnable(this, stringExtra);
        if (bindMainUiService())
        {
            handler.post(resendRun);
        }
        else
        {
            synchronized (pendingTasks) {
                pendingTasks.add(resendRun);
            }
        }
    }
    /**
     * Synchronous. On DeadObjectException it resets the proxy and schedules ensureBound on the
     * main handler, so a reconnect starts even if no other call follows. It then returns false, as
     * it does for every other failure.
     */
    public boolean isLocked() {
        if (bindMainUiService())
        {
            try {
                return remoteService.isLocked();
            } catch (DeadObjectException e) {
                remoteService = null;
                binding = false;
                FooApp.mainHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        ensureBound(FVMainServiceWrapper.this);
                    }
                });
            } catch (Exception e) {
            }
            return false;
        }
        return false;
    }
    /**
     * Forwards flag to the remote setFloating. It is queued while disconnected and not resent
     * after the service dies.
     */
    public void setOption(final boolean flag)
    {
        Runnable resendRun = new Runnable() {

            @Override
            public void run() {
                try {
                    remoteService.setFloating(flag);
                } catch (DeadObjectException e) {
                    remoteService = null;
                    binding = false;
                } catch (Exception e) {
                }
            }
        };
        if (bindMainUiService())
        {
            handler.post(resendRun);
        }
        else
        {
            // pend this operation
            synchronized (pendingTasks) {
                pendingTasks.add(resendRun);
            }
        }
    }

    /**
     * Synchronous remote isHidden. It returns false while disconnected or when the call throws.
     */
    public boolean isHidden() {
        try {
            if (bindMainUiService())
                return remoteService.isHidden();
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Forwards the three strings and the flag to the remote addShortcut. After a
     * DeadObjectException this call is lost, but ensureBound is scheduled so the connection comes
     * back.
     */
    public void sendFourValues(final String listener, final String icon, final String desc, final boolean b) {
        Runnable resendRun = new Runnable() {

            @Override
            public void run() {
                try {
                    remoteService.addShortcut(listener, icon, desc, b);
                } catch (DeadObjectException e) {
                    remoteService = null;
                    binding = false;
                    FooApp.mainHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            ensureBound(FVMainServiceWrapper.this);
                        }
                    });
                } catch (Exception e) {
                }
            }
        };

        if (bindMainUiService())
        {
            handler.post(resendRun);
        }
        else
        {
            // pend this operation
            synchronized (pendingTasks) {
                pendingTasks.add(resendRun);
            }
        }
    }

    /**
     * Returns false in debug mode, while disconnected or on failure. A DeadObjectException also
     * resets the proxy so the next routed call rebinds.
     */
    public boolean isMuted() {
        if (FooApp.debugEnabled)
            return false;

        if (bindMainUiService())
        {
            try {
                return remoteService.isMuted();
            } catch (DeadObjectException e) {
                remoteService = null;
                binding = false;
            } catch (Exception e) {
            }
        }
        return false;
    }

    /**
     * Posts a remote isActive whose result is ignored, and only when already connected, so a call
     * while disconnected just starts binding. A DeadObjectException during it resets the proxy.
     */
    public void checkActive() {
        if (FooApp.debugEnabled)
            return;

        try {
            if (bindMainUiService())
            {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            remoteService.isActive();
                        } catch (DeadObjectException e) {
                            remoteService = null;
                            binding = false;
                        } catch (Exception e) {
                        }
                    }
                });
            }
        } catch (Exception e) {
        }
    }

    /**
     * Synchronous remote isSearching. It returns false while disconnected or on any exception.
     */
    public boolean isSearching() {
        try {
            if (bindMainUiService())
                return remoteService.isSearching();
        } catch (Exception e) {
        }
        return false;
    }
    /**
     * Posts SendFourArgsRunnable (remote scheduleTask) only when connected. There is no queue
     * path, so a call while disconnected is dropped after starting a bind. In debug mode it
     * returns early only while no proxy exists.
     */
    public void sendWithParams(String value, long time, int repeat, int interval) {
        Runnable resendRun = new SendFourArgsRunnable(this, value, time, repeat, interval);
        if (FooApp.debugEnabled && remoteService == null)
            return;

        if (bindMainUiService())
        {
            handler.post(resendRun);
        }
    }
    /**
     * Forwards the bitmap to the remote updateIcon under name. It is queued while disconnected and
     * dropped if the service died.
     */
    public void sendBitmap(final String name, final Bitmap value) {
        Runnable resendRun = new Runnable() {

            @Override
            public void run() {
                try {
                    remoteService.updateIcon(name, value);
                } catch (DeadObjectException e) {
                    remoteService = null;
                    binding = false;
                } catch (Exception e) {
                }
            }
        };
        if (bindMainUiService())
        {
            handler.post(resendRun);
        }
        else
        {
            // pend this operation
            synchronized (pendingTasks) {
                pendingTasks.add(resendRun);
            }
        }
    }
    /**
     * Remote setAnchor(type, count, mode), skipped in debug mode and posted only when connected.
     * PendingTasksRunner separately sends setAnchor from the service's layout state on every
     * connect.
     */
    public void sendLayout(final int type, final int count, final boolean mode) {
        if (FooApp.debugEnabled)
            return;

        if (bindMainUiService())
        {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        remoteService.setAnchor(type, count,
                                mode);
                    } catch (DeadObjectException e) {
                        remoteService = null;
                        binding = false;
                        FooApp.mainHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                ensureBound(FVMainServiceWrapper.this);
                            }
                        });
                    } catch (Exception e) {
                    }
                }
            });
        }
    }

    /**
     * Synchronous remote cancelAll when connected; otherwise nothing is sent.
     */
    public void cancelAll() {
        try {
            if (bindMainUiService())
                remoteService.cancelAll();
        } catch (Exception e) {
        }
    }

    /**
     * Forwards to the remote finish, posted or queued. It is dropped after a DeadObjectException
     * resets the proxy.
     */
    public void finish() {
        Runnable resendRun = new Runnable() {

            @Override
            public void run() {
                try {
                    remoteService.finish();
                } catch (DeadObjectException e) {
                    remoteService = null;
                    binding = false;
                } catch (Exception e) {
                }
            }
        };
        if (bindMainUiService())
        {
            handler.post(resendRun);
        }
        else
        {
            // pend this operation
            synchronized (pendingTasks) {
                pendingTasks.add(resendRun);
            }
        }
    }

    /**
     * Does not go through bindMainUiService: with no proxy, nothing happens and no bind starts.
     */
    public void hideAll() {
        if (remoteService != null)
        {
            try {
                remoteService.hideAll();
            } catch (Exception e) {
            }
        }
    }

    /**
     * SendListRunnable calls the remote setList. After a DeadObjectException, sendList is
     * re-entered from the main handler, so the list is queued for the rebind.
     */
    public void sendList(List list) {
        Runnable resendRun = new SendListRunnable(this, list);
        if (bindMainUiService())
        {
            handler.post(resendRun);
        }
        else
        {
            // pend this operation
            synchronized (pendingTasks) {
                pendingTasks.add(resendRun);
            }
        }


    }

    /**
     * Remote putPair(flag, category). It is queued while disconnected and dropped after the
     * service dies.
     */
    public void sendPair(final String flag, final String category) {
        Runnable resendRun = new Runnable() {

            @Override
            public void run() {
                try {
                    remoteService.putPair(flag, category);
                } catch (DeadObjectException e) {
                    remoteService = null;
                    binding = false;
                } catch (Exception e) {
                }
            }
        };

        if (bindMainUiService())
        {
            handler.post(resendRun);
        }
        else
        {
            // pend this operation
            synchronized (pendingTasks) {
                pendingTasks.add(resendRun);
            }
        }
    }

    /**
     * Returns at once when FooApp.skipPairUpdates is set. Otherwise it posts or queues the remote
     * bindAction(cat, msg).
     */
    public void bindAction(final String cat, final String msg) {
        if (FooApp.skipPairUpdates)
            return;
        Runnable resendRun = new Runnable() {

            @Override
            public void run() {
                try {
                    remoteService.bindAction(cat, msg);
                } catch (DeadObjectException e) {
                    remoteService = null;
                    binding = false;
                } catch (Exception e) {
                }
            }
        };
        if (bindMainUiService())
        {
            handler.post(resendRun);
        }
        else
        {
            // pend this operation
            synchronized (pendingTasks) {
                pendingTasks.add(resendRun);
            }
        }
    }


    /**
     * Skipped in debug mode. It calls UsageStatManager.scheduleEvent(55) even when the list ends
     * up not being sent, then posts the remote setAppList only if connected.
     */
    public void setAppList(final List value) {
        if (FooApp.debugEnabled)
            return;
        UsageStatManager.scheduleEvent(55);

        try {
            if (bindMainUiService())
            {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            remoteService.setAppList(value);
                        } catch (DeadObjectException e) {
                            remoteService = null;
                            binding = false;
                        } catch (Exception e) {
                        }

                    }
                });
            }
        } catch (Exception e) {

        }
    }

    /**
     * Also gated by FooApp.skipPairUpdates. It forwards to the remote putValue(msg, cat), posted
     * or queued.
     */
    public void putValue(final String msg, final String cat) {
        if (FooApp.skipPairUpdates)
            return;
        Runnable resendRun = new Runnable() {

            @Override
            public void run() {
                try {
                    remoteService.putValue(msg, cat);
                } catch (DeadObjectException e) {
                    remoteService = null;
                    binding = false;
                } catch (Exception e) {
                }
            }
        };

        if (bindMainUiService())
        {
            handler.post(resendRun);
        }
        else
        {
            // pend this operation
            synchronized (pendingTasks) {
                pendingTasks.add(resendRun);
            }
        }

    }

    /**
     * Remote updateList(num, info), posted or queued. Non-death failures have their stack trace
     * printed.
     */
    public void sendIntList(final int num, final List info) {
        Runnable resendRun = new Runnable() {

            @Override
            public void run() {
                try {
                    remoteService.updateList(num, info);
                } catch (DeadObjectException e) {
                    remoteService = null;
                    binding = false;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        if (bindMainUiService())
        {
            handler.post(resendRun);
        }
        else
        {
            // pend this operation
            synchronized (pendingTasks) {
                pendingTasks.add(resendRun);
            }
        }


    }

    /**
     * Sends the Bundle to the remote saveData under cat and id as serialized bytes, posted or
     * queued, and dropped after a DeadObjectException.
     */
    public void sendBundle(final String cat, final String id, final Bundle data) {
        Runnable resendRun = new Runnable() {

            @Override
            public void run() {
                try {
                    byte[] bytes = null;
                    // A null Bundle and a failed conversion both send null bytes, so saveData
                    // still runs for cat and id.
                    if (data != null)
                    {
                        try
                        {
                            // The Bundle becomes WfData through TaskUtils.toData, is stored into a
                            // BinaryBundle, and is flattened with toBytes. This happens when the
                            // Runnable runs on the handler thread, so the Bundle is read then, not
                            // when the method was called.
                            WfData wfData = TaskUtils.toData(data);
                            BinaryBundle ba = new BinaryBundle();
                            wfData.storeTo(ba);
                            bytes = ba.toBytes();
                        }catch (Exception e)
                        {
                            bytes = null;
                        }
                    }
                    remoteService.saveData(cat, id, bytes);
                } catch (DeadObjectException e) {
                    remoteService = null;
                    binding = false;
                } catch (Exception e) {
                }
            }
        };
        if (bindMainUiService())
        {
            handler.post(resendRun);
        }
        else
        {
            // pend this operation
            synchronized (pendingTasks) {
                pendingTasks.add(resendRun);
            }
        }
    }

    /**
     * On the handler thread, encodes the UiNode into a BinaryBundle with encode(true) and sends
     * the bytes to the remote writeData under requestId. A null node sends null.
     */
    public void sendCallbackData(final int requestId, final UiNode data) {
        Runnable resendRun = new Runnable() {

            @Override
            public void run() {
                try {
                    byte[] value = null;
                    if (data != null) {
                        BinaryBundle ba = new BinaryBundle();
                        data.toBundle(ba);
                        value = ba.encode(true);
                    }
                    remoteService.writeData(requestId, value);
                } catch (DeadObjectException e) {
                    remoteService = null;
                    binding = false;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        if (bindMainUiService())
        {
            handler.post(resendRun);
        }
        else
        {
            // pend this operation
            synchronized (pendingTasks) {
                pendingTasks.add(resendRun);
            }
        }

    }

    /**
     * SendBytesRunnable delivers the array to the remote applyConfig and retries through sendBytes
     * after the service dies.
     */
    public void sendBytes(final byte[] value) {
        Runnable resendRun = new SendBytesRunnable(this, value);
        if (bindMainUiService())
        {
            handler.post(resendRun);
        }
        else
        {
            // pend this operation
            synchronized (pendingTasks) {
                pendingTasks.add(resendRun);
            }
        }
    }

    /**
     * Remote setItems(num, listA), posted or queued. Non-death failures have their stack trace
     * printed.
     */
    public void setItems(final int num, final List listA) {
        Runnable resendRun = new Runnable() {

            @Override
            public void run() {
                try {
                    remoteService.setItems(num, listA);
                } catch (DeadObjectException e) {
                    remoteService = null;
                    binding = false;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        if (bindMainUiService())
        {
            handler.post(resendRun);
        }
        else
        {
            // pend this operation
            synchronized (pendingTasks) {
                pendingTasks.add(resendRun);
            }
        }
    }

    /**
     * Runs only when connected and not in debug mode. On DeadObjectException the call is lost, but
     * ensureBound is scheduled on the main handler.
     */
    public void hideWindow() {
        if (FooApp.debugEnabled)
            return;
        if (bindMainUiService())
        {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        remoteService.hideWindow();
                    } catch (DeadObjectException e) {
                        remoteService = null;
                        binding = false;
                        FooApp.mainHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                ensureBound(FVMainServiceWrapper.this);
                            }
                        });
                    } catch (Exception e) {
                    }
                }
            });
        }
    }

    /**
     * Remote addItem with the three strings in the given order, posted or queued, and dropped
     * after a dead service. openBookmark reuses it.
     */
    public void sendThreeStrings(final String listener, final String icon, final String desc) {
        Runnable resendRun = new Runnable() {

            @Override
            public void run() {
                try {
                    remoteService.addItem(listener, icon, desc);
                } catch (DeadObjectException e) {
                    remoteService = null;
                    binding = false;
                } catch (Exception e) {
                }
            }
        };

        if (bindMainUiService())
        {
            handler.post(resendRun);
        }
        else
        {
            // pend this operation
            synchronized (pendingTasks) {
                pendingTasks.add(resendRun);
            }
        }

    }

    /**
     * Skipped in debug mode. A DeadObjectException reposts show() on the main handler, the same
     * rebind-and-queue retry as expand.
     */
    public void show() {
        if (FooApp.debugEnabled)
            return;

        Runnable resendRun = new Runnable() {

            @Override
            public void run() {
                try {
                    remoteService.show();
                } catch (DeadObjectException e) {
                    remoteService = null;
                    binding = false;
                    FooApp.mainHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            show();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        if (bindMainUiService())
        {
            handler.post(resendRun);
        }
        else
        {
            // pend this operation
            synchronized (pendingTasks) {
                pendingTasks.add(resendRun);
            }
        }

    }

    /**
     * Forwards to the remote reset, posted or queued, and dropped after a DeadObjectException.
     */
    public void reset() {
        Runnable resendRun = new Runnable() {

            @Override
            public void run() {
                try {
                    remoteService.reset();
                } catch (DeadObjectException e) {
                    remoteService = null;
                    binding = false;
                } catch (Exception e) {
                }
            }
        };

        if (bindMainUiService())
        {
            handler.post(resendRun);
        }
        else
        {
            // pend this operation
            synchronized (pendingTasks) {
                pendingTasks.add(resendRun);
            }
        }
    }

    /**
     * Forwards to the remote restore, posted or queued, and dropped after a DeadObjectException.
     */
    public void handleCameraAction() {
        Runnable resendRun = new Runnable() {

            @Override
            public void run() {
                try {
                    remoteService.restore();
                } catch (DeadObjectException e) {
                    remoteService = null;
                    binding = false;
                } catch (Exception e) {
                }
            }
        };

        if (bindMainUiService())
        {
            handler.post(resendRun);
        }
        else
        {
            // pend this operation
            synchronized (pendingTasks) {
                pendingTasks.add(resendRun);
            }
        }
    }

    /**
     * Forwards to the remote clearCache, posted or queued, and dropped after a
     * DeadObjectException.
     */
    public void handleEditAction() {
        Runnable resendRun = new Runnable() {

            @Override
            public void run() {
                try {
                    remoteService.clearCache();
                } catch (DeadObjectException e) {
                    remoteService = null;
                    binding = false;
                } catch (Exception e) {
                }
            }
        };

        if (bindMainUiService())
        {
            handler.post(resendRun);
        }
        else
        {
            // pend this operation
            synchronized (pendingTasks) {
                pendingTasks.add(resendRun);
            }
        }
    }

    /**
     * Forwards to the remote collapse, posted or queued, and dropped after a DeadObjectException.
     */
    public void collapse() {
        Runnable resendRun = new Runnable() {

            @Override
            public void run() {
                try {
                    remoteService.collapse();
                } catch (DeadObjectException e) {
                    remoteService = null;
                    binding = false;
                } catch (Exception e) {
                }
            }
        };

        if (bindMainUiService())
        {
            handler.post(resendRun);
        }
        else
        {
            // pend this operation
            synchronized (pendingTasks) {
                pendingTasks.add(resendRun);
            }
        }
    }

    /**
     * When connected, setPosition goes to the remote directly on the caller's thread, and any
     * exception is swallowed by the outer catch. resendRun, with its ensureBound on
     * DeadObjectException, is used only when the call waits in pendingTasks.
     */
    public void setPosition(final int intExtra) {
        try {
            Runnable resendRun = new Runnable() {

                @Override
                public void run() {
                    try {
                        remoteService.setPosition(intExtra);
                    } catch (DeadObjectException e) {
                        remoteService = null;
                        binding = false;
                        FooApp.mainHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                ensureBound(FVMainServiceWrapper.this);
                            }
                        });
                    } catch (Exception e) {
                    }
                }
            };
            if (bindMainUiService())
                remoteService.setPosition(intExtra);
            else
                synchronized (pendingTasks) {
                    pendingTasks.add(resendRun);
                }
        } catch (Exception e) {
        }
    }

    /**
     * Synchronous remote handleData. While disconnected the data is dropped, and a
     * DeadObjectException resets the proxy.
     */
    public void handleData(byte[] data) {
        if (bindMainUiService())
        {
            try {
                remoteService.handleData(data);
            }catch (DeadObjectException e)
            {
                remoteService = null;
                binding = false;
            }catch (Exception ee)
            {

            }
        }
    }

    /**
     * Posted only when connected and not in debug mode; otherwise taskName is not sent.
     */
    public void cancel(final String taskName) {
        if (FooApp.debugEnabled)
            return;
        try {
            if (bindMainUiService())
            {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            remoteService.cancel(taskName);
                        } catch (DeadObjectException e) {
                            remoteService = null;
                            binding = false;
                        } catch (Exception e) {
                        }
                    }
                });
            }
        } catch (Exception e) {
        }
    }

    /**
     * Defaults to true in every case without an answer: debug mode, no connection, or a failed
     * call.
     */
    public boolean isSupported() {
        if (FooApp.debugEnabled)
            return true;
        if (bindMainUiService())
        {
            try {
                return remoteService.isSupported();
            }catch (Exception e)
            {
                return true;
            }
        }
        return true;
    }

    /**
     * The guard skips work only when debug mode is on and no proxy exists, so with debug on and a
     * live proxy the call still goes out. Otherwise it is posted or queued.
     */
    public void clearAll() {
        if (!(FooApp.debugEnabled && remoteService == null))
        {
            Runnable resendRun = new Runnable() {

                @Override
                public void run() {
                    try {
                        remoteService.clearAll();
                    } catch (DeadObjectException e) {
                        remoteService = null;
                        binding = false;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            if (bindMainUiService())
            {
                handler.post(resendRun);
            }
            else
            {
                synchronized (pendingTasks) {
                    pendingTasks.add(resendRun);
                }
            }
        }
    }

    /**
     * Posted only when connected and not in debug mode. A dead service schedules ensureBound, but
     * this lock state is not resent.
     */
    public void lockScreen(final boolean flag) {
        if (FooApp.debugEnabled)
            return;
        if (bindMainUiService()) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    try {
                        remoteService.lockScreen(flag);
                    } catch (DeadObjectException e) {
                        remoteService = null;
                        binding = false;
                        FooApp.mainHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                ensureBound(FVMainServiceWrapper.this);
                            }
                        });
                    } catch (Exception e) {
                    }
                }
            });
        }
    }

    /**
     * The remote restart is posted only when connected. With no queue path, a call while
     * disconnected just starts the bind.
     */
    public void restart() {
        Runnable resendRun = new Runnable() {

            @Override
            public void run() {
                try {
                    remoteService.restart();
                } catch (DeadObjectException e) {
                    remoteService = null;
                    binding = false;
                    FooApp.mainHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            ensureBound(FVMainServiceWrapper.this);
                        }
                    });
                } catch (Exception e) {
                }
            }
        };
        if (bindMainUiService())
        {
            handler.post(resendRun);
        }
    }

    /**
     * Returns the remote result synchronously. It returns false in debug mode, while disconnected
     * or on failure, and schedules ensureBound when the service turned out to be dead.
     */
    public boolean enableFeature(final boolean onOff) {
        if (FooApp.debugEnabled)
            return false;

        if (bindMainUiService())
        {
            try
            {
                return remoteService.enableFeature(onOff);
            }catch(DeadObjectException e)
            {
                remoteService = null;
                binding = false;
                FooApp.mainHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        ensureBound(FVMainServiceWrapper.this);
                    }
                });
            } catch (Exception e2) {
            }
            return false;
        }
        return false;
    }

    /**
     * SendStringTwoRunnable forwards the string to the remote showTip and re-enters showTip after
     * a DeadObjectException.
     */
    public void showTip(String strExtra) {
        Runnable resendRun = new SendStringTwoRunnable(this, strExtra);
        if (bindMainUiService()) {
            handler.post(resendRun);
        } else {
            // pend this operation
            synchronized (pendingTasks) {
                pendingTasks.add(resendRun);
            }
        }

    }

    /**
     * When connected, SetFlagRunnable (remote setRunning) runs right here on the caller's thread
     * instead of being posted. Only the queued path runs later, on whichever handler drains the
     * queue.
     */
    public void setFlagAsync(final boolean flag) {
        if (FooApp.debugEnabled)
            return;
        Runnable resendRun = new SetFlagRunnable(this, flag);
        if (bindMainUiService())
        {
            resendRun.run();
        }
        else
        {
            // pend this operation
            synchronized (pendingTasks) {
                pendingTasks.add(resendRun);
            }
        }
    }

    /**
     * Remote setWindow(bool1, bool2) through SendTwoFlagsRunnable, and only when connected. There
     * is no queue, so a call while disconnected only starts a bind.
     */
    public void sendTwoFlags(final boolean bool1, final boolean bool2) {
        if (FooApp.debugEnabled)
            return;
        if (bindMainUiService())
        {
            handler.post(new SendTwoFlagsRunnable(this, bool1, bool2));
        }
    }

    /**
     * Only stores the stub and does not push it to the remote service. MainServiceConnection reads
     * it on the next connect or disconnect.
     */
    public void setListener(GalnoNoServiceCallback.GalnoNoServiceCallbackStub listener) {
        this.listener = listener;
    }

    /**
     * SendTwoStringsRunnable calls the remote setAlias(listener, icon) and retries through
     * handleRecordSaved after the service dies.
     */
    public void handleRecordSaved(String listener, String icon)
    {
        Runnable resendRun = new SendTwoStringsRunnable(this, listener, icon);
        if (bindMainUiService())
        {
            handler.post(resendRun);
        }
        else
        {
            // pend this operation
            synchronized (pendingTasks) {
                pendingTasks.add(resendRun);
            }
        }
    }

    /**
     * Skipped in debug mode. SetEnabledRunnable forwards b2 to the remote setEnabled and resends
     * through setEnabled after a DeadObjectException.
     */
    public void setEnabled(final boolean b2) {
        if (FooApp.debugEnabled)
            return;
        Runnable resendRun = new SetEnabledRunnable(this, b2);
        if (bindMainUiService())
        {
            handler.post(resendRun);
        }
        else
        {
            // pend this operation
            synchronized (pendingTasks) {
                pendingTasks.add(resendRun);
            }
        }

    }

    /**
     * Synchronous remote prepare when connected; nothing happens otherwise.
     */
    public void prepare() {
        try {
            if (bindMainUiService())
                remoteService.prepare();
        } catch (Exception e) {
        }
    }

    /**
     * Remote setBounds with the four values. The debug guard comes after the Runnable is built and
     * applies only while no proxy exists. On connect, PendingTasksRunner sends setBounds from the
     * service's layout state before it drains the queue, so a queued call here lands after that.
     */
    public void sendFourParams(final int intExtra, final int intExtra2, final boolean booleanExtra, final int intExtra3) {
        Runnable resendRun = new Runnable() {

            @Override
            public void run() {
                try {
                    remoteService.setBounds(intExtra, intExtra2,
                            booleanExtra, intExtra3);
                } catch (DeadObjectException e) {
                    remoteService = null;
                    binding = false;
                } catch (Exception e) {
                }
            }
        };
        if (FooApp.debugEnabled && remoteService == null)
            return;
        if (bindMainUiService())
        {
            handler.post(resendRun);
        }
        else
        {
            // pend this operation
            synchronized (pendingTasks) {
                pendingTasks.add(resendRun);
            }
        }
    }

    /**
     * Synchronous. It returns null in debug mode, while disconnected or on failure.
     */
    public String getPath() {
        if (FooApp.debugEnabled)
            return null;
        try {
            if (bindMainUiService())
                return remoteService.getPath();
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Remote setTitle(intExtra, stringExtra), posted only when connected. An exception from
     * posting, such as with a null handler, is caught by the outer try.
     */
    public void sendIntString(final int intExtra, final String stringExtra) {
        try {
            if (FooApp.debugEnabled)
                return;

            if (bindMainUiService())
            {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            remoteService.setTitle(intExtra, stringExtra);
                        } catch (DeadObjectException e) {
                            remoteService = null;
                            binding = false;
                        } catch (Exception e) {
                        }
                    }
                });
            }
        } catch (Exception e) {
        }
    }

    /**
     * Remote setSortOrder(strExtra, intExtra), skipped in debug mode and posted only when
     * connected.
     */
    public void sendStringInt(final String strExtra, final int intExtra) {
        if (FooApp.debugEnabled)
            return;

        try {
            if (bindMainUiService())
            {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            remoteService.setSortOrder(strExtra, intExtra);
                        } catch (DeadObjectException e) {
                            remoteService = null;
                            binding = false;
                        } catch (Exception e) {
                        }
                    }
                });
            }
        } catch (Exception e) {
        }
    }

    /**
     * Posted only when connected. With no queue path, a call made while disconnected is lost.
     */
    public void closeDialog(final String strExtra) {
        Runnable resendRun = new Runnable() {

            @Override
            public void run() {
                try {
                    remoteService.closeDialog(strExtra);
                } catch (DeadObjectException e) {
                    remoteService = null;
                    binding = false;
                } catch (Exception e) {
                }
            }
        };

        if (bindMainUiService())
        {
            handler.post(resendRun);
        }
    }

    /**
     * Remote removeItem, skipped in debug mode and posted only when connected; otherwise strExtra
     * is not sent.
     */
    public void removeItem(final String strExtra) {
        if (FooApp.debugEnabled)
            return;

        try {
            if (bindMainUiService()) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            remoteService.removeItem(strExtra);
                        } catch (DeadObjectException e) {
                            remoteService = null;
                            binding = false;
                        } catch (Exception e) {
                        }
                    }
                });
            }
        } catch (Exception e) {
        }
    }

    /**
     * SendStringOnlyRunnable calls the remote hideItem and retries through hideItem after the
     * service dies.
     */
    public void hideItem(final String groupExtra) {
        Runnable resendRun = new SendStringOnlyRunnable(this, groupExtra);
        if (bindMainUiService())
        {
            handler.post(resendRun);
        }
        else
        {
            // pend this operation
            synchronized (pendingTasks) {
                pendingTasks.add(resendRun);
            }
        }

    }

    /**
     * Forwards to the remote cleanup, posted or queued, and dropped after a DeadObjectException.
     */
    public void cleanup() {
        Runnable resendRun = new Runnable() {

            @Override
            public void run() {
                try {
                    remoteService.cleanup();
                } catch (DeadObjectException e) {
                    remoteService = null;
                    binding = false;
                } catch (Exception e) {
                }
            }
        };
        if (bindMainUiService())
        {
            handler.post(resendRun);
        }
        else
        {
            // pend this operation
            synchronized (pendingTasks) {
                pendingTasks.add(resendRun);
            }
        }


    }

    /**
     * Skipped in debug mode. SendFlagRunnable forwards the flag to the remote setFlag and resends
     * through setFlag when the service died.
     */
    public void setFlag(boolean flag) {
        if (FooApp.debugEnabled)
            return;

        final Runnable task = new SendFlagRunnable(this, flag);
        if (bindMainUiService())
        {
            handler.post(task);
        }
        else
        {
            // pend this operation, delayed once the connection is up
            synchronized (pendingTasks) {
                // The queued wrapper does not send the flag itself. When drained, it schedules the
                // task 500 ms later on handler, so the flag reaches the service after the
                // connect-time setBounds and setAnchor and after the tasks run in the same drain.
                pendingTasks.add(new Runnable() {
                    @Override
                    public void run() {
                        handler.postDelayed(task, 500);
                    }
                });
            }
        }

    }

    /**
     * Remote sendEvent with the three strings, posted or queued, and dropped after a
     * DeadObjectException.
     */
    public void sendEvent(final String listener, final String icon, final String desc) {
        Runnable resendRun = new Runnable() {

            @Override
            public void run() {
                try {
                    remoteService.sendEvent(listener, icon, desc);
                } catch (DeadObjectException e) {
                    remoteService = null;
                    binding = false;
                } catch (Exception e) {
                }
            }
        };
        if (bindMainUiService())
        {
            handler.post(resendRun);
        }
        else
        {
            // pend this operation
            synchronized (pendingTasks) {
                pendingTasks.add(resendRun);
            }
        }


    }

    /**
     * Forwards bool to the remote setFullscreen, posted or queued, and dropped after a
     * DeadObjectException.
     */
    public void setFullscreen(final boolean bool) {
        Runnable resendRun = new Runnable() {

            @Override
            public void run() {
                try {
                    remoteService.setFullscreen(bool);
                } catch (DeadObjectException e) {
                    remoteService = null;
                    binding = false;
                } catch (Exception e) {
                }
            }
        };

        if (bindMainUiService())
        {
            handler.post(resendRun);
        }
        else
        {
            synchronized (pendingTasks) {
                pendingTasks.add(resendRun);
            }
        }
    }

    /**
     * Calls the proxy without going through bindMainUiService, so no bind starts. With no proxy,
     * the NullPointerException is caught and null is returned.
     */
    public String getDisplayName(String listener) {
        try {
            return remoteService.getDisplayName(listener);
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * sendListFlag with the flag false.
     */
    public void sendListDefault(List value) {
        sendListFlag(value, false);
    }

    /**
     * Synchronous remote getLabel. It returns null while disconnected or on failure, and a
     * DeadObjectException resets the proxy.
     */
    public String getLabel(String listener) {
        if (bindMainUiService())
        {
            try {
                return remoteService.getLabel(listener);
            } catch (DeadObjectException e) {
                remoteService = null;
                binding = false;
            } catch (Exception e) {
            }
            return null;
        }
        return null;

    }

    /**
     * SendListFlagRunnable passes the list and b to the remote showItems and retries through
     * sendListFlag.
     */
    public void sendListFlag(List list, final boolean b) {
        Runnable resendRun = new SendListFlagRunnable(this, list, b);
        if (bindMainUiService())
        {
            handler.post(resendRun);
        }
        else
        {
            // pend this operation
            synchronized (pendingTasks) {
                pendingTasks.add(resendRun);
            }
        }

    }

    /**
     * Synchronous remote getName. It returns null while disconnected or on any exception.
     */
    public String getName() {
        try {
            if (bindMainUiService())
                return remoteService.getName();
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Remote removeGroup, posted or queued, and dropped after a DeadObjectException.
     */
    public void removeGroup(final String groupExtra) {
        final Runnable resendRun = new Runnable() {

            @Override
            public void run() {
                try {
                    remoteService.removeGroup(groupExtra);
                } catch (DeadObjectException e) {
                    remoteService = null;
                    binding = false;
                } catch (Exception e) {
                }
            }
        };
        if (bindMainUiService())
        {
            handler.post(resendRun);
        }
        else
        {
            synchronized (pendingTasks) {
                pendingTasks.add(resendRun);
            }
        }

    }

    /**
     * Synchronous remote recognizeText on the caller's thread. It returns null when disconnected,
     * when the service died (the proxy is reset), or on any other failure.
     */
    public List recognizeBitmap(Bitmap src) {
        if (bindMainUiService()) {
            try {
                return remoteService.recognizeText(src);
            } catch (DeadObjectException e) {
                remoteService = null;
                binding = false;
                return null;
            } catch (Exception e) {
                return null;
            }
        }
        return null;

    }

    /**
     * Forwards to the remote initialize, posted or queued, and dropped after a
     * DeadObjectException.
     */
    public void initialize() {
        Runnable resendRun = new Runnable() {

            @Override
            public void run() {
                try {
                    remoteService.initialize();
                } catch (DeadObjectException e) {
                    remoteService = null;
                    binding = false;
                } catch (Exception e) {
                }
            }
        };
        if (bindMainUiService())
        {
            handler.post(resendRun);
        }
        else
        {
            synchronized (pendingTasks) {
                pendingTasks.add(resendRun);
            }
        }

    }

    /**
     * Does not start a bind. It returns null in debug mode or without a proxy. A dead service
     * resets the proxy and schedules ensureBound, and only RemoteException types are caught here.
     */
    public Bitmap getScreenshot() {
        if (FooApp.debugEnabled)
            return null;

        if (remoteService != null)
        {
            try {
                return remoteService.getScreenshot();
            } catch (DeadObjectException e) {
                remoteService = null;
                binding = false;
                FooApp.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ensureBound(FVMainServiceWrapper.this);
                    }
                });
            } catch (RemoteException e2) {
                e2.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Same delayed-queue shape as setFlag. SendStringFlagRunnable sends the remote setOption(s,
     * flag), and a queued call is posted 500 ms after the drain.
     */
    public void sendStringFlag(final String s, final boolean flag)
    {
        if (FooApp.debugEnabled)
            return;

        final Runnable task = new SendStringFlagRunnable(this, s, flag);
        if (bindMainUiService())
        {
            handler.post(task);
        }
        else
        {
            // pend this operation, delayed once the connection is up
            synchronized (pendingTasks) {
                pendingTasks.add(new Runnable() {
                    @Override
                    public void run() {
                        handler.postDelayed(task, 500);
                    }
                });
            }
        }
    }

    /**
     * Direct proxy call with no bind. It returns null when the proxy is missing or the call fails.
     */
    public List getStrings(String value) {
        try {
            return remoteService.getStrings(value);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Forwards to the remote refresh, posted or queued, and dropped after a DeadObjectException.
     */
    public void refresh() {
        Runnable resendRun = new Runnable() {

            @Override
            public void run() {
                try {
                    remoteService.refresh();
                } catch (DeadObjectException e) {
                    remoteService = null;
                    binding = false;
                } catch (Exception e) {
                }
            }
        };
        if (bindMainUiService())
        {
            handler.post(resendRun);
        }
        else
        {
            synchronized (pendingTasks) {
                pendingTasks.add(resendRun);
            }
        }

    }

    /**
     * While disconnected, the local PluginManager.getBgColor answers instead, so a value is
     * available before binding finishes. Any exception yields the fixed value 0xFF0288D1.
     */
    public int getPriority(String stringExtra)
    {
        try {
            if (bindMainUiService())
                return remoteService.getPriority(stringExtra);
            else
                return PluginManager.getBgColor(stringExtra);
        } catch (Exception e) {
            return 0xFF0288D1;
        }
    }

    /**
     * Remote setBookmark(key, data), skipped in debug mode and posted only when connected.
     */
    public void setBookmark(final String key, final RectText data) {
        if (FooApp.debugEnabled)
            return;

        try {
            if (bindMainUiService())
            {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            remoteService.setBookmark(key,
                                    data);
                        } catch (DeadObjectException e) {
                            remoteService = null;
                            binding = false;
                        } catch (Exception e) {
                        }

                    }
                });
            }
        } catch (Exception e) {

        }
    }

    /**
     * Synchronous remote getMode. It returns 0 in debug mode, while disconnected or on failure,
     * and a DeadObjectException resets the proxy.
     */
    public int getMode() {
        if (FooApp.debugEnabled)
            return 0;
        if (bindMainUiService())
        {
            try {
                return remoteService.getMode();
            } catch (DeadObjectException e) {
                remoteService = null;
                binding = false;
            } catch (Exception e) {
            }
            return 0;
        }
        return 0;
    }

    /**
     * Remote openPage, posted or queued, and dropped after a DeadObjectException.
     */
    public void openPage(final String stringExtra) {
        Runnable resendRun = new Runnable() {

            @Override
            public void run() {
                try {
                    remoteService.openPage(stringExtra);
                } catch (DeadObjectException e) {
                    remoteService = null;
                    binding = false;
                } catch (Exception e) {
                }
            }
        };
        if (bindMainUiService())
        {
            handler.post(resendRun);
        }
        else
        {
            // pend this operation
            synchronized (pendingTasks) {
                pendingTasks.add(resendRun);
            }
        }
    }

    /**
     * Like getPriority, it falls back to the local PluginManager.getIconRes while disconnected. It
     * returns -1 only when an exception is thrown.
     */
    public int findIndex(String string)
    {
        try
        {
            if (bindMainUiService())
                return remoteService.findIndex(string);
            else
                return PluginManager.getIconRes(string);
        }catch (Exception e)
        {
        }
        return -1;
    }

    /**
     * Forwards strExtra to the remote deleteItem, posted or queued, and dropped after a
     * DeadObjectException.
     */
    public void openFile(final String strExtra)
    {
        Runnable resendRun = new Runnable() {

            @Override
            public void run() {
                try {
                    remoteService.deleteItem(strExtra);
                } catch (DeadObjectException e) {
                    remoteService = null;
                    binding = false;
                } catch (Exception e) {
                }
            }
        };
        if (bindMainUiService()) {
            handler.post(resendRun);
        } else {
            // pend this operation
            synchronized (pendingTasks) {
                pendingTasks.add(resendRun);
            }
        }
    }

    /**
     * Synchronous: whether the main window's current plugin is a web page, so the current app is
     * tracked on icon touch. False before connection or on failure.
     */
    public boolean isRunning() {
        try {
            if (bindMainUiService())
                return remoteService.isRunning();
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Opens a file or link item as a bookmark in the main process. addItem takes the type, the url
     * and the title in that order.
     */
    public void openBookmark(String url, String title, String type) {
        sendThreeStrings(type, url, title);
    }

    /**
     * Shows the main process's notification permission dialog. Queued until connected and not
     * resent after DeadObjectException.
     */
    public void dismiss() {
        Runnable resendRun = new Runnable() {
            @Override
            public void run() {
                try {
                    remoteService.dismiss();
                } catch (DeadObjectException e) {
                    remoteService = null;
                    binding = false;
                } catch (Exception e) {
                }
            }
        };
        if (bindMainUiService()) {
            handler.post(resendRun);
        } else {
            synchronized (pendingTasks) {
                pendingTasks.add(resendRun);
            }
        }
    }
}
