/*
 * Keeps a single screen-capture session: it requests user consent through the shadow activity,
 * stores the granted result code and intent in static fields, and turns them into a
 * MediaProjection that registered listeners receive. startCaptureActivity sends the request with
 * code 10; onResult picks up only that code and, 500 ms later on the main thread,
 * onProjectionResult creates the projection and notifies listeners. getProjection can rebuild a
 * projection later from the stored result, and on Android 10 and above it also binds the
 * projection service. Callers register references while they capture; removing the last one stops
 * the projection unless keepProjection is set.
 */
package app.capture;

import app.util2.AndroidVersion;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.IBinder;

import com.galnono.android.FooApp;
import com.galnono.android.ShadowActivity;
import com.galnono.android.gesture.circleReco.FVMediaProjectionService;

import java.util.ArrayList;

import app.util2.AndroidUtils;
import app.util2.PathUtils2;
import app.util2.FileLogger;
import app.util2.LogUtil;

public class MediaProjectManager implements ShadowActivity.ActivityResultListener {
    /**
     * Lazily created on first getInstance; the constructor registers it for activity results.
     */
    private static MediaProjectManager instance = null;

    /**
     * Static so the consent result survives projection release and can rebuild a projection; 0
     * equals Activity.RESULT_CANCELED and means nothing is stored.
     */
    public static int resultCode = 0;
    public static Intent resultData = null;
    private ArrayList projectionListeners;
    private ArrayList errorListeners;
    /**
     * Objects currently using the projection; duplicates are ignored.
     */
    private ArrayList references;

    private MediaProjection projection;
    private MediaProjectionManager projectionManager;
    private boolean starting = false;
    /**
     * While true, releaseProjection returns without stopping anything.
     */
    private boolean keepProjection = false;

    private MediaProjectManager() {
        projectionListeners = new ArrayList();
        errorListeners = new ArrayList();
        references = new ArrayList();
        projection = null;
        projectionManager = (MediaProjectionManager) FooApp.context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        ShadowActivity.addResultListener(this);
    }

    public static MediaProjectManager getInstance() {
        if (instance == null) {
            instance = new MediaProjectManager();
        }
        return instance;
    }

    private void releaseIfUnused() {
        releaseProjection(false);
    }

    @Override
    public void onResult(int requestCode, int resultCode, Intent data) {
        // Ignores results for any request other than the one startCaptureActivity sends.
        if (requestCode != 10) {
            return;
        }
        Intent dataCopy = null;
        starting = false;
        // Clearing projection here means a cancelled request reaches listeners as null.
        projection = null;
        if (data != null) {
            dataCopy = (Intent) data.clone();
        }
        if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.Q && resultCode == Activity.RESULT_OK) {
            Intent intent = new Intent(FooApp.context, FVMediaProjectionService.class);
            // On Android 10 and later, granted consent binds the projection service here, ahead of
            // the delayed call that creates the projection.
            FooApp.context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        final Intent resultIntent = dataCopy;
        AndroidUtils.postToMainDelayed(() -> MediaProjectManager.this.onProjectionResult(resultCode, resultIntent), 500);
    }

    public void addProjectionListener(ProjectionListener l) {
        if (l == null) {
            return;
        }
        synchronized (projectionListeners) {
            projectionListeners.add(l);
        }
    }

    public void addErrorListener(ErrorListener l) {
        if (l == null) {
            return;
        }
        synchronized (errorListeners) {
            errorListeners.add(l);
        }
    }

    public MediaProjection getProjection() {
        try {
            // Lazily rebuilds a projection from a stored consent result; with none stored it
            // returns the current value, possibly null.
            if (projection == null && resultCode != 0 && resultData != null) {
                projection = projectionManager.getMediaProjection(resultCode, resultData);
            }

            if (!serviceBound && AndroidVersion.getSdkInt() >= Build.VERSION_CODES.Q) {
                Intent intent = new Intent(FooApp.context, FVMediaProjectionService.class);
                FooApp.context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        } catch (SecurityException e) {
            // A SecurityException is reported to every error listener and null is returned.
            synchronized (errorListeners) {
                for (Object element : errorListeners) {
                    ErrorListener l = (ErrorListener) element;
                    l.onDenied();
                }
            }
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return projection;
    }

    public boolean hasProjection() {
        // True when a live projection exists or a stored, non-cancelled result could build one; it
        // does not check that getMediaProjection would succeed.
        return projection != null || (resultCode != Activity.RESULT_CANCELED && resultData != null);
    }

    public synchronized void setKeepProjection(boolean keep) {
        keepProjection = keep;
    }

    public void onProjectionResult(int resultCode, Intent data) {
        try {
            if (resultCode == Activity.RESULT_OK) {
                // Qualified because the parameter shadows the static field.
                MediaProjectManager.resultCode = resultCode;
                resultData = data;
                try {
                    projection = projectionManager.getMediaProjection(resultCode, data);
                } catch (SecurityException e) {
                    e.printStackTrace();
                    synchronized (errorListeners) {
                        for (Object element : errorListeners) {
                            ErrorListener l = (ErrorListener) element;
                            l.onDenied();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Listeners are notified even when consent was refused or creation failed, receiving
            // the current projection, which may be null.
            synchronized (projectionListeners) {
                for (Object element : projectionListeners) {
                    ProjectionListener l = (ProjectionListener) element;
                    l.onProjectionReady(projection);
                }
            }
        } catch (Throwable e) {
            // Any failure, including errors thrown by listeners, is logged to file rather than
            // propagated.
            e.printStackTrace();
            FileLogger.logStackTrace(e, true);
        }
    }

    public synchronized void addReference(Object reference) {
        if (!references.contains(reference)) {
            references.add(reference);
        }
    }

    public void removeProjectionListener(ProjectionListener l) {
        if (l == null) {
            return;
        }
        synchronized (projectionListeners) {
            projectionListeners.remove(l);
        }
    }

    /**
     * Launches the shadow activity in a new task with request code 10 and, when known, the current
     * top app path.
     */
    public void startCaptureActivity() {
        Intent intent = new Intent(FooApp.context, ShadowActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("start_activity_request", 10);
        String currentApp = FooApp.WebWidgetHelper.getCurrentPath();
        if (currentApp != null) {
            intent.putExtra("currentTopApp", currentApp);
        }
        ShadowActivity.startShadowActivity(intent, false);
        this.starting = true;
    }

    public interface ProjectionListener {
        void onProjectionReady(MediaProjection projection);
    }

    public interface ErrorListener {
        void onDenied();
    }

    /**
     * Stops and drops the projection, clears all references and unbinds the service, but only when
     * a projection exists and keepProjection is false. force also forgets the stored consent;
     * Android 14 and later always force, so the next capture asks again.
     */
    public synchronized void releaseProjection(boolean force) {
        starting = false;
        if (keepProjection) {
            return;
        }

        if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            force = true;
        }

        if (projection != null) {
            projection.stop();
            projection = null;
            references.clear();
            if (force) {
                resultData = null;
                resultCode = 0;
            }

            if (serviceBound) {
                FooApp.context.unbindService(serviceConnection);
                serviceBound = false;
            }
        }
    }

    /**
     * Tracks the bind state from the connection callbacks; getProjection binds only while it is
     * false.
     */
    private boolean serviceBound = false;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            serviceBound = true;
            LogUtil.logError("FVMediaProjectManager", "onServiceConnected is called");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
            LogUtil.logError("FVMediaProjectManager", "onServiceDisconnected#### is called");
        }
    };

    public synchronized void removeReference(Object reference) {
        if (references.contains(reference)) {
            references.remove(reference);
        }
        LogUtil.logError("FVMediaProjectManager", "unregisterReference " + references.size());
        // Releases whenever the list ends up empty, even when the removed object was never
        // registered.
        if (references.size() == 0) {
            releaseIfUnused();
        }
    }
}
