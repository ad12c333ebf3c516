package com.galnono.android.galnono;

import android.graphics.Rect;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.galnono.android.RectText;

import java.util.List;

/**
 * Callback binder from the main process to the floating-icon service (GalnoNoService.ActionCallback).
 * The service registers it with IMainUIService.registerCallback; the main UI calls it back.
 * Arguments and results travel as Parcel values in parameter order; the codes are the method order.
 */
public interface GalnoNoServiceCallback extends IInterface {
    boolean isVisible() throws RemoteException;
    void setEnabledFlags(boolean a0, boolean a1) throws RemoteException;
    void setDisplayMode(int a0) throws RemoteException;
    void refresh() throws RemoteException;
    void setDragEnabled(boolean a0) throws RemoteException;
    void addItem(RectText a0, boolean a1) throws RemoteException;
    void updateItems(List a0, List a1, List a2, boolean a3, int a4) throws RemoteException;
    void onResult(int a0, String a1, String a2, String a3) throws RemoteException;
    void showMessage(String a0) throws RemoteException;
    void onFinish() throws RemoteException;
    void updateIcon(byte[] a0) throws RemoteException;
    void setTitle(String a0, String a1) throws RemoteException;
    void saveState(byte[] a0) throws RemoteException;
    boolean isInForeground() throws RemoteException;
    void notifyChange(int a0, String a1) throws RemoteException;
    void onTap() throws RemoteException;
    void onCleanup() throws RemoteException;
    void onReset() throws RemoteException;
    void setContentRect(Rect a0) throws RemoteException;
    void onPause() throws RemoteException;
    void onClose() throws RemoteException;
    void setKeepScreenOn(boolean a0) throws RemoteException;
    void setAutoHide(boolean a0) throws RemoteException;
    void setViewport(Rect a0) throws RemoteException;
    void setCaptureRect(Rect a0) throws RemoteException;
    void setColor(int a0, int a1, int a2) throws RemoteException;
    int requestTextAction(String a0, boolean a1, boolean a2, boolean a3) throws RemoteException;
    void setAlpha(int a0) throws RemoteException;
    void configure(boolean a0, boolean a1, int a2) throws RemoteException;
    void setMenuType(int a0) throws RemoteException;
    void setFullScreen(boolean a0) throws RemoteException;
    void onStop2() throws RemoteException;
    void setLocked(boolean a0) throws RemoteException;
    void onHide() throws RemoteException;
    void onShow() throws RemoteException;
    void onExit() throws RemoteException;
    void onUpdate() throws RemoteException;
    void onResume() throws RemoteException;
    void onLoad() throws RemoteException;
    void onCandidateDialogShown() throws RemoteException;
    int getScore(String a0, int a1) throws RemoteException;
    boolean isCapturing() throws RemoteException;
    void onSwipe() throws RemoteException;
    void logEvent(int a0) throws RemoteException;
    void resetAdb() throws RemoteException;
    void showNotice(String a0, String a1, boolean a2, CharSequence a3, int a4) throws RemoteException;
    void setItems(List a0, String a1, boolean a2) throws RemoteException;
    boolean isAdbConnected() throws RemoteException;
    void startOcr() throws RemoteException;
    void onWindowList(List a0, int a1) throws RemoteException;
    int getIconHeight() throws RemoteException;
    void setLabel(String a0, boolean a1) throws RemoteException;
    void setSize(int a0, int a1) throws RemoteException;
    void setDebugEnabled(boolean a0) throws RemoteException;
    void logAppEvent(String a0, String a1, int a2) throws RemoteException;
    void showTip() throws RemoteException;
    long getLongScore(String a0, int a1) throws RemoteException;
    void onLayoutEvent(int a0) throws RemoteException;
    void setCollapsed(boolean a0) throws RemoteException;
    void setPosition(int a0, int a1) throws RemoteException;
    void dispatchText(String a0) throws RemoteException;
    void ping() throws RemoteException;
    void onIconSizeChanged() throws RemoteException;
    void refreshNotifications() throws RemoteException;
    boolean areIconsIdle() throws RemoteException;
    void setData(byte[] a0) throws RemoteException;
    void setAnimated(boolean a0) throws RemoteException;
    void setStyle(int a0) throws RemoteException;
    void onAttach() throws RemoteException;
    void setPriority(int a0) throws RemoteException;
    void setStatus(int a0) throws RemoteException;
    void onDetach() throws RemoteException;
    void reportEvent(int a0, String a1, String a2, boolean a3, String a4) throws RemoteException;
    void onRelease() throws RemoteException;
    String getVersion() throws RemoteException;
    void onSync() throws RemoteException;
    void setAttribute(String a0, String a1) throws RemoteException;
    void setIndex(int a0) throws RemoteException;
    int[] getOffsets() throws RemoteException;
    String getTitle() throws RemoteException;
    void onActivate() throws RemoteException;
    void sendBundle(int a0, List a1, byte[] a2) throws RemoteException;
    void onScreenLocked() throws RemoteException;
    void onZoomViewShown() throws RemoteException;
    void clearNotifications() throws RemoteException;

    abstract class GalnoNoServiceCallbackStub extends Binder implements GalnoNoServiceCallback {
        private static final String DESCRIPTOR = "com.galnono.android.galnono.GalnoNoServiceCallback";
        private static final ClassLoader LOADER = GalnoNoServiceCallback.class.getClassLoader();

        public GalnoNoServiceCallbackStub() { attachInterface(this, DESCRIPTOR); }

        public static GalnoNoServiceCallback asInterface(IBinder obj) {
            if (obj == null) return null;
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof GalnoNoServiceCallback) return (GalnoNoServiceCallback) iin;
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() { return this; }

        private static Object v(Parcel d) { return d.readValue(LOADER); }

        @Override
        protected boolean onTransact(int code, Parcel d, Parcel r, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) { r.writeString(DESCRIPTOR); return true; }
            if (code < FIRST_CALL_TRANSACTION || code > LAST_CALL_TRANSACTION) return super.onTransact(code, d, r, flags);
            d.enforceInterface(DESCRIPTOR);
            Object res = null;
            switch (code) {
                case 1: res = isVisible(); break;
                case 2: setEnabledFlags((Boolean) v(d), (Boolean) v(d)); break;
                case 3: setDisplayMode((Integer) v(d)); break;
                case 4: refresh(); break;
                case 5: setDragEnabled((Boolean) v(d)); break;
                case 6: addItem((RectText) v(d), (Boolean) v(d)); break;
                case 7: updateItems((List) v(d), (List) v(d), (List) v(d), (Boolean) v(d), (Integer) v(d)); break;
                case 8: onResult((Integer) v(d), (String) v(d), (String) v(d), (String) v(d)); break;
                case 9: showMessage((String) v(d)); break;
                case 10: onFinish(); break;
                case 11: updateIcon((byte[]) v(d)); break;
                case 12: setTitle((String) v(d), (String) v(d)); break;
                case 13: saveState((byte[]) v(d)); break;
                case 14: res = isInForeground(); break;
                case 15: notifyChange((Integer) v(d), (String) v(d)); break;
                case 16: onTap(); break;
                case 17: onCleanup(); break;
                case 18: onReset(); break;
                case 19: setContentRect((Rect) v(d)); break;
                case 20: onPause(); break;
                case 21: onClose(); break;
                case 22: setKeepScreenOn((Boolean) v(d)); break;
                case 23: setAutoHide((Boolean) v(d)); break;
                case 24: setViewport((Rect) v(d)); break;
                case 25: setCaptureRect((Rect) v(d)); break;
                case 26: setColor((Integer) v(d), (Integer) v(d), (Integer) v(d)); break;
                case 27: res = requestTextAction((String) v(d), (Boolean) v(d), (Boolean) v(d), (Boolean) v(d)); break;
                case 28: setAlpha((Integer) v(d)); break;
                case 29: configure((Boolean) v(d), (Boolean) v(d), (Integer) v(d)); break;
                case 30: setMenuType((Integer) v(d)); break;
                case 31: setFullScreen((Boolean) v(d)); break;
                case 32: onStop2(); break;
                case 33: setLocked((Boolean) v(d)); break;
                case 34: onHide(); break;
                case 35: onShow(); break;
                case 36: onExit(); break;
                case 37: onUpdate(); break;
                case 38: onResume(); break;
                case 39: onLoad(); break;
                case 40: onCandidateDialogShown(); break;
                case 41: res = getScore((String) v(d), (Integer) v(d)); break;
                case 42: res = isCapturing(); break;
                case 43: onSwipe(); break;
                case 44: logEvent((Integer) v(d)); break;
                case 45: resetAdb(); break;
                case 46: showNotice((String) v(d), (String) v(d), (Boolean) v(d), (CharSequence) v(d), (Integer) v(d)); break;
                case 47: setItems((List) v(d), (String) v(d), (Boolean) v(d)); break;
                case 48: res = isAdbConnected(); break;
                case 49: startOcr(); break;
                case 50: onWindowList((List) v(d), (Integer) v(d)); break;
                case 51: res = getIconHeight(); break;
                case 52: setLabel((String) v(d), (Boolean) v(d)); break;
                case 53: setSize((Integer) v(d), (Integer) v(d)); break;
                case 54: setDebugEnabled((Boolean) v(d)); break;
                case 55: logAppEvent((String) v(d), (String) v(d), (Integer) v(d)); break;
                case 56: showTip(); break;
                case 57: res = getLongScore((String) v(d), (Integer) v(d)); break;
                case 58: onLayoutEvent((Integer) v(d)); break;
                case 59: setCollapsed((Boolean) v(d)); break;
                case 60: setPosition((Integer) v(d), (Integer) v(d)); break;
                case 61: dispatchText((String) v(d)); break;
                case 62: ping(); break;
                case 63: onIconSizeChanged(); break;
                case 64: refreshNotifications(); break;
                case 65: res = areIconsIdle(); break;
                case 66: setData((byte[]) v(d)); break;
                case 67: setAnimated((Boolean) v(d)); break;
                case 68: setStyle((Integer) v(d)); break;
                case 69: onAttach(); break;
                case 70: setPriority((Integer) v(d)); break;
                case 71: setStatus((Integer) v(d)); break;
                case 72: onDetach(); break;
                case 73: reportEvent((Integer) v(d), (String) v(d), (String) v(d), (Boolean) v(d), (String) v(d)); break;
                case 74: onRelease(); break;
                case 75: res = getVersion(); break;
                case 76: onSync(); break;
                case 77: setAttribute((String) v(d), (String) v(d)); break;
                case 78: setIndex((Integer) v(d)); break;
                case 79: res = getOffsets(); break;
                case 80: res = getTitle(); break;
                case 81: onActivate(); break;
                case 82: sendBundle((Integer) v(d), (List) v(d), (byte[]) v(d)); break;
                case 83: onScreenLocked(); break;
                case 84: onZoomViewShown(); break;
                case 85: clearNotifications(); break;
                default: return super.onTransact(code, d, r, flags);
            }
            r.writeNoException();
            r.writeValue(res);
            return true;
        }

        private static class Proxy implements GalnoNoServiceCallback {
            private final IBinder remote;

            Proxy(IBinder remote) { this.remote = remote; }

            @Override
            public IBinder asBinder() { return remote; }

            private Object call(int code, Object... args) throws RemoteException {
                Parcel d = Parcel.obtain(), r = Parcel.obtain();
                try {
                    d.writeInterfaceToken(DESCRIPTOR);
                    for (Object a : args) d.writeValue(a);
                    remote.transact(code, d, r, 0);
                    r.readException();
                    return r.readValue(LOADER);
                } finally {
                    r.recycle();
                    d.recycle();
                }
            }

            public boolean isVisible() throws RemoteException { return (Boolean) call(1); }
            public void setEnabledFlags(boolean a0, boolean a1) throws RemoteException { call(2, a0, a1); }
            public void setDisplayMode(int a0) throws RemoteException { call(3, a0); }
            public void refresh() throws RemoteException { call(4); }
            public void setDragEnabled(boolean a0) throws RemoteException { call(5, a0); }
            public void addItem(RectText a0, boolean a1) throws RemoteException { call(6, a0, a1); }
            public void updateItems(List a0, List a1, List a2, boolean a3, int a4) throws RemoteException { call(7, a0, a1, a2, a3, a4); }
            public void onResult(int a0, String a1, String a2, String a3) throws RemoteException { call(8, a0, a1, a2, a3); }
            public void showMessage(String a0) throws RemoteException { call(9, a0); }
            public void onFinish() throws RemoteException { call(10); }
            public void updateIcon(byte[] a0) throws RemoteException { call(11, a0); }
            public void setTitle(String a0, String a1) throws RemoteException { call(12, a0, a1); }
            public void saveState(byte[] a0) throws RemoteException { call(13, a0); }
            public boolean isInForeground() throws RemoteException { return (Boolean) call(14); }
            public void notifyChange(int a0, String a1) throws RemoteException { call(15, a0, a1); }
            public void onTap() throws RemoteException { call(16); }
            public void onCleanup() throws RemoteException { call(17); }
            public void onReset() throws RemoteException { call(18); }
            public void setContentRect(Rect a0) throws RemoteException { call(19, a0); }
            public void onPause() throws RemoteException { call(20); }
            public void onClose() throws RemoteException { call(21); }
            public void setKeepScreenOn(boolean a0) throws RemoteException { call(22, a0); }
            public void setAutoHide(boolean a0) throws RemoteException { call(23, a0); }
            public void setViewport(Rect a0) throws RemoteException { call(24, a0); }
            public void setCaptureRect(Rect a0) throws RemoteException { call(25, a0); }
            public void setColor(int a0, int a1, int a2) throws RemoteException { call(26, a0, a1, a2); }
            public int requestTextAction(String a0, boolean a1, boolean a2, boolean a3) throws RemoteException { return (Integer) call(27, a0, a1, a2, a3); }
            public void setAlpha(int a0) throws RemoteException { call(28, a0); }
            public void configure(boolean a0, boolean a1, int a2) throws RemoteException { call(29, a0, a1, a2); }
            public void setMenuType(int a0) throws RemoteException { call(30, a0); }
            public void setFullScreen(boolean a0) throws RemoteException { call(31, a0); }
            public void onStop2() throws RemoteException { call(32); }
            public void setLocked(boolean a0) throws RemoteException { call(33, a0); }
            public void onHide() throws RemoteException { call(34); }
            public void onShow() throws RemoteException { call(35); }
            public void onExit() throws RemoteException { call(36); }
            public void onUpdate() throws RemoteException { call(37); }
            public void onResume() throws RemoteException { call(38); }
            public void onLoad() throws RemoteException { call(39); }
            public void onCandidateDialogShown() throws RemoteException { call(40); }
            public int getScore(String a0, int a1) throws RemoteException { return (Integer) call(41, a0, a1); }
            public boolean isCapturing() throws RemoteException { return (Boolean) call(42); }
            public void onSwipe() throws RemoteException { call(43); }
            public void logEvent(int a0) throws RemoteException { call(44, a0); }
            public void resetAdb() throws RemoteException { call(45); }
            public void showNotice(String a0, String a1, boolean a2, CharSequence a3, int a4) throws RemoteException { call(46, a0, a1, a2, a3, a4); }
            public void setItems(List a0, String a1, boolean a2) throws RemoteException { call(47, a0, a1, a2); }
            public boolean isAdbConnected() throws RemoteException { return (Boolean) call(48); }
            public void startOcr() throws RemoteException { call(49); }
            public void onWindowList(List a0, int a1) throws RemoteException { call(50, a0, a1); }
            public int getIconHeight() throws RemoteException { return (Integer) call(51); }
            public void setLabel(String a0, boolean a1) throws RemoteException { call(52, a0, a1); }
            public void setSize(int a0, int a1) throws RemoteException { call(53, a0, a1); }
            public void setDebugEnabled(boolean a0) throws RemoteException { call(54, a0); }
            public void logAppEvent(String a0, String a1, int a2) throws RemoteException { call(55, a0, a1, a2); }
            public void showTip() throws RemoteException { call(56); }
            public long getLongScore(String a0, int a1) throws RemoteException { return (Long) call(57, a0, a1); }
            public void onLayoutEvent(int a0) throws RemoteException { call(58, a0); }
            public void setCollapsed(boolean a0) throws RemoteException { call(59, a0); }
            public void setPosition(int a0, int a1) throws RemoteException { call(60, a0, a1); }
            public void dispatchText(String a0) throws RemoteException { call(61, a0); }
            public void ping() throws RemoteException { call(62); }
            public void onIconSizeChanged() throws RemoteException { call(63); }
            public void refreshNotifications() throws RemoteException { call(64); }
            public boolean areIconsIdle() throws RemoteException { return (Boolean) call(65); }
            public void setData(byte[] a0) throws RemoteException { call(66, a0); }
            public void setAnimated(boolean a0) throws RemoteException { call(67, a0); }
            public void setStyle(int a0) throws RemoteException { call(68, a0); }
            public void onAttach() throws RemoteException { call(69); }
            public void setPriority(int a0) throws RemoteException { call(70, a0); }
            public void setStatus(int a0) throws RemoteException { call(71, a0); }
            public void onDetach() throws RemoteException { call(72); }
            public void reportEvent(int a0, String a1, String a2, boolean a3, String a4) throws RemoteException { call(73, a0, a1, a2, a3, a4); }
            public void onRelease() throws RemoteException { call(74); }
            public String getVersion() throws RemoteException { return (String) call(75); }
            public void onSync() throws RemoteException { call(76); }
            public void setAttribute(String a0, String a1) throws RemoteException { call(77, a0, a1); }
            public void setIndex(int a0) throws RemoteException { call(78, a0); }
            public int[] getOffsets() throws RemoteException { return (int[]) call(79); }
            public String getTitle() throws RemoteException { return (String) call(80); }
            public void onActivate() throws RemoteException { call(81); }
            public void sendBundle(int a0, List a1, byte[] a2) throws RemoteException { call(82, a0, a1, a2); }
            public void onScreenLocked() throws RemoteException { call(83); }
            public void onZoomViewShown() throws RemoteException { call(84); }
            public void clearNotifications() throws RemoteException { call(85); }
        }
    }
}
