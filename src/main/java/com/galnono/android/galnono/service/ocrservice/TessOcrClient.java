/*
 * Binds to CircleService and wraps the TessOcrService binder interface so that callers never see
 * RemoteException. Each wrapper does nothing, or returns a default (false, null or {-4}), when the
 * service field is null or the call throws. bind stores one pending Runnable, which
 * onServiceConnected runs once the binder arrives; a connection that arrives with no pending task
 * is released at once. A language-download callback set before binding is kept and registered on
 * connect. The OcrListener gets onStart on bind failure, disconnection, binder death and recognize
 * errors, and gets onStop after the pending task has run.
 */
package com.galnono.android.galnono.service.ocrservice;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.StoragePaths;

import app.ocr2.TessOcr;
import app.ocr3.OcrListener;
import app.util2.LogUtil;
import app.util2.ToastUtils;

public class TessOcrClient {
    /**
     * Null means unbound, and isBound and every wrapper test this field. onServiceConnected sets
     * it, while onServiceDisconnected and the death recipient clear it.
     */
    private TessOcrService service = null;

    private IBinder binder = null;

    private TessServiceConnection connection = new TessServiceConnection();

    /**
     * Holds at most one task: a second bind before the connection arrives replaces the first, and
     * onServiceConnected clears it after running it.
     */
    private Runnable pendingTask = null;

    private OcrListener stateListener = null;

    /**
     * Kept across binds so that it can be registered once the service connects; release
     * unregisters it again.
     */
    private ILangDownloadCallback.LangDownloadCallbackStub callback = null;

    private void registerCallbackInternal(ILangDownloadCallback.LangDownloadCallbackStub cb) {
        try {
            if (this.service != null) {
                this.service.registerCallback(cb);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the service only outside lite and sleeping modes, and only when
     * TessOcr.filterInstalled returns a non-empty array for the configured languages. A failure to
     * start is ignored.
     */
    public static void startServiceIfNeeded() {
        if (FooApp.isFvLite || FooApp.isSleeping) {
            return;
        }
        String[] inilangs = TessOcr.filterInstalled(AppSettings2.getInstance().getTessOcrLangs());
        if (inilangs == null || inilangs.length <= 0) {
            return;
        }

        try {
            FooApp.context.startService(new Intent(FooApp.context, CircleService.class));
        } catch (Exception e) {

        }
    }

    private void unregisterCallbackInternal(ILangDownloadCallback.LangDownloadCallbackStub cb) {
        try {
            if (this.service != null) {
                this.service.unregisterCallback(cb);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private class TessServiceConnection implements ServiceConnection {
        TessServiceConnection() {
        }

        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Without a pending task the connection is not kept: the service field stays null and
            // release unbinds right away.
            if (TessOcrClient.this.pendingTask != null) {
                TessOcrClient.this.service = TessOcrService.TessOcrServiceStub.asInterface(binder);
                TessOcrClient.this.binder = binder;
                try {
                    // If the service process dies, the recipient drops the binder, signals onStart
                    // so the owner stops waiting, and unbinds. The null check stops it from acting
                    // once the binder has already been cleared, for example by
                    // onServiceDisconnected.
                    binder.linkToDeath(new IBinder.DeathRecipient() {
                        public void binderDied() {
                            if (TessOcrClient.this.binder != null) {
                                TessOcrClient.this.binder.unlinkToDeath(this, 0);
                                TessOcrClient.this.service = null;
                                TessOcrClient.this.binder = null;
                                if (TessOcrClient.this.stateListener != null)
                                    TessOcrClient.this.stateListener.onStart();
                                TessOcrClient.this.release();
                            }
                        }
                    }, 0);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                // Registered before the pending task runs, so the callback is in place before the
                // task calls into the service.
                if (TessOcrClient.this.callback != null) {
                    TessOcrClient.this.registerCallbackInternal(TessOcrClient.this.callback);
                }

                // ServiceConnection callbacks arrive on the main thread, so the task runs there.
                // pendingTask is cleared after it runs, so each bind runs its task at most once.
                TessOcrClient.this.pendingTask.run();
                TessOcrClient.this.pendingTask = null;

                if (TessOcrClient.this.stateListener != null)
                    TessOcrClient.this.stateListener.onStop();
            } else {
                TessOcrClient.this.release();
            }
            LogUtil.logDebug("TessOCRClient", "##TessOCRServiceConnection onServiceConnected");
        }

        public void onServiceDisconnected(ComponentName className) {
            TessOcrClient.this.service = null;
            TessOcrClient.this.binder = null;
            if (TessOcrClient.this.stateListener != null)
                TessOcrClient.this.stateListener.onStart();
            try {
                TessOcrClient.this.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
            LogUtil.logDebug("TessOCRClient", "##TessOCRServiceConnection onServiceDisconnected");
        }
    }

    public void bind(final Runnable pending) {
        try {
            if (FooApp.isFvLite || FooApp.isMaintenance || FooApp.isSleeping)
                return;

            this.pendingTask = pending;
            Intent intent = new Intent(FooApp.context.getApplicationContext(), CircleService.class);
            // Flag 1 is Context.BIND_AUTO_CREATE, so the service is created if it is not already
            // running. On a false return, onStart is signalled and the connection is unbound.
            boolean result = FooApp.context.bindService(intent, this.connection, 1);
            if (!result) {
                if (this.stateListener != null)
                    this.stateListener.onStart();
                FooApp.context.unbindService(this.connection);
                Log.e("TessOCRClient", "############TessOCRClient bind service error");
                if (StoragePaths.debugMode)
                    ToastUtils.show("Debug: TessOCRClient bind service error", Toast.LENGTH_LONG);
            }

            LogUtil.logErrorForce("TessOCRClient", "############TessOCRClient bind service " + result);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void reset() {
        try {
            if (this.service != null)
                this.service.reset();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean areLanguagesReady(String[] lang) {
        try {
            if (this.service != null)
                return this.service.areLanguagesReady(lang);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public String[] getLanguages() {
        try {
            if (this.service != null)
                return this.service.getLanguages();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public void recognize(Bitmap img, TessOcrResultCallback listener) {
        // Any action handler is notified before the call. The recognized text comes back through
        // the result callback, not from this method.
        if (FooApp.actionHandler != null) {
            FooApp.actionHandler.performAction(68);
        }
        try {
            if (this.service != null)
                this.service.recognize(img, listener);
        } catch (Exception e) {
            e.printStackTrace();
            // A failed remote call produces no result callback, so onStart is the only signal the
            // owner gets.
            if (this.stateListener != null)
                this.stateListener.onStart();
        }
    }

    public int[] checkLanguages() {
        return loadLanguages(false, false);
    }

    public int[] checkLanguages(boolean onlyGalnono) {
        return loadLanguages(onlyGalnono, false);
    }

    /**
     * With onlyGalnono set, only the "galnono" entry is requested; otherwise the configured
     * languages are. Returns {-5} when none are configured and {-4} when unbound or when the call
     * throws. The second flag is passed through as force.
     */
    public int[] loadLanguages(boolean onlyGalnono , boolean b) {
        // Example: when unbound, this returns {-4} without reading settings; when bound with no
        // configured languages, {-5}; otherwise it returns the service's array unchanged.
        try {
            if (this.service != null) {
                String[] langs = null;
                if (onlyGalnono) {
                    langs = new String[]{"galnono"};
                } else {
                    langs = AppSettings2.getInstance().getTessOcrLangs();
                    if (langs == null || langs.length == 0) {
                        LogUtil.logErrorForce("TessOCRClient", "init service langs is null");
                        return new int[] { -5 };
                    }
                }

                return this.service.loadLanguages(langs, b);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // service not bound or call failed
        return new int[]{-4};
    }

    public boolean isBound() {
        return (this.service != null);
    }

    public boolean isRecognizing() {
        try {
            if (this.service != null)
                return this.service.isRecognizing();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Passing the same callback again registers it again without unregistering it first. Passing a
     * different one unregisters the old one first, and null unregisters and forgets the current
     * one. Registration reaches the service only when bound, but the field is stored either way
     * for onServiceConnected.
     */
    public void setCallback(ILangDownloadCallback.LangDownloadCallbackStub cb) {
        if (cb != null) {
            if (this.callback != null) {
                if (!this.callback.equals(cb))
                    unregisterCallbackInternal(this.callback);
            }
            registerCallbackInternal(cb);
            this.callback = cb;
        } else if (this.callback != null) {
            unregisterCallbackInternal(this.callback);
            this.callback = null;
        }
    }

    public void setStateListener(OcrListener listener) {
        this.stateListener = listener;
    }

    public void prepare() {
        try {
            if (this.service != null)
                this.service.prepare();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void cancelRecognition() {
        try {
            if (this.service != null)
                this.service.cancelRecognition();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unregisters the callback while the service field may still be set, then unbinds.
     * unbindService throws IllegalArgumentException for a connection that is not bound, and the
     * catch absorbs it, so release can run more than once. Because the stored callback is cleared,
     * a later connection registers no callback unless setCallback is called again.
     */
    public void release() {
        try {
            setCallback(null);
            FooApp.context.unbindService(this.connection);

        } catch (Exception e) {
            e.printStackTrace();

        }
    }

}
