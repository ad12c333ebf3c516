package com.galnono.android.galnono;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.galnono.android.LabeledRectText;
import com.galnono.android.RectText;

import java.util.List;

public interface IMainUIService extends IInterface
{

  public static abstract class Stub extends Binder implements IMainUIService
  {
    /**
     * This token is written first in every call parcel and checked by enforceInterface on the
     * receiver. Both processes must use exactly this string or every call fails the check. It is
     * also the reply to INTERFACE_TRANSACTION.
     */
    private static final String DESCIPTOR = "com.galnono.android.galnono.IMainUIService";
    /**
     * These wire codes are the only thing that identifies a call, because method names never
     * travel. They start at 1, which is IBinder.FIRST_CALL_TRANSACTION, and must be identical in
     * caller and receiver builds. If a code is renumbered, reordered or reused, an older peer runs
     * a different method and misreads its argument parcel. A new call needs a code that neither
     * side already uses.
     */
    static final int TRANSACTION_setRunning = 1;
    static final int TRANSACTION_setGroup = 2;
    static final int TRANSACTION_removeGroup = 3;
    /**
     * The Stub dispatches this code to isShown(). The code name and the Java method name differ,
     * and only the number travels, so renaming either one changes nothing on the wire.
     */
    static final int TRANSACTION_isVisible = 4;
    static final int TRANSACTION_checkPermission = 5;
    static final int TRANSACTION_exportLogs = 6;
    static final int TRANSACTION_refresh = 7;
    static final int TRANSACTION_applyAll = 8;
    static final int TRANSACTION_setWindow = 9;
    static final int TRANSACTION_getScreenshot = 10;
    static final int TRANSACTION_isSearching = 11;
    static final int TRANSACTION_setCandidateList = 12;
    static final int TRANSACTION_updateCandidateList = 13;
    static final int TRANSACTION_setTimeout = 14;
    static final int TRANSACTION_cancel = 15;
    static final int TRANSACTION_cancelAll = 16;
    static final int TRANSACTION_assignGroup = 17;
    static final int TRANSACTION_updateIcon = 18;
    static final int TRANSACTION_registerCallback = 19;
    static final int TRANSACTION_unregisterCallback = 20;
    static final int TRANSACTION_setBounds = 21;
    static final int TRANSACTION_reset = 22;
    static final int TRANSACTION_scrollTo = 23;
    static final int TRANSACTION_fillTo = 24;
    static final int TRANSACTION_setList = 25;
    static final int TRANSACTION_addShortcut = 26;
    static final int TRANSACTION_restore = 27;
    static final int TRANSACTION_setPauseAnimation = 28;
    static final int TRANSACTION_setIconized = 29;
    static final int TRANSACTION_initialize = 30;
    static final int TRANSACTION_recognizeText = 31;
    static final int TRANSACTION_unregisterTtsCallback = 32;
    static final int TRANSACTION_markDestroyed = 33;
    static final int TRANSACTION_getFocused = 34;
    static final int TRANSACTION_setFromRect = 35;
    static final int TRANSACTION_hasButtonActions = 36;
    static final int TRANSACTION_setText = 37;
    static final int TRANSACTION_getDismissingText = 38;
    static final int TRANSACTION_setPageChangeAnimation = 39;
    static final int TRANSACTION_addIcon = 40;
    static final int TRANSACTION_removeIcon = 41;
    static final int TRANSACTION_getIconVisibility = 42;
    static final int TRANSACTION_setIconPauseAnimation = 43;
    static final int TRANSACTION_isFullMode = 44;
    static final int TRANSACTION_setRectTextList = 45;
    static final int TRANSACTION_changeLevel = 46;
    static final int TRANSACTION_getAlias = 47;
    static final int TRANSACTION_isIconExist = 48;
    static final int TRANSACTION_setFlags = 49;
    static final int TRANSACTION_isBookmarkVisible = 50;
    static final int TRANSACTION_toggleActiveHide = 51;
    static final int TRANSACTION_pause = 52;
    static final int TRANSACTION_updateTitleText = 53;
    static final int TRANSACTION_checkSize = 54;
    static final int TRANSACTION_refreshMenuIds = 55;
    static final int TRANSACTION_getParamString = 56;
    static final int TRANSACTION_selectChild = 57;
    static final int TRANSACTION_moveChild = 58;
    static final int TRANSACTION_removeChild = 59;
    static final int TRANSACTION_updateChild = 60;
    static final int TRANSACTION_insertPoint = 61;
    static final int TRANSACTION_showError = 62;
    static final int TRANSACTION_initPage = 63;
    static final int TRANSACTION_clearTouchListener = 64;
    static final int TRANSACTION_getTouchDelegate = 65;
    static final int TRANSACTION_setTouchView = 66;
    static final int TRANSACTION_destroyPage = 67;
    static final int TRANSACTION_onCreate = 68;
    static final int TRANSACTION_onFailed = 69;
    static final int TRANSACTION_getResults = 70;
    static final int TRANSACTION_setTextBytes = 71;
    static final int TRANSACTION_init = 72;
    static final int TRANSACTION_notifyUrl = 73;
    static final int TRANSACTION_setIconIds = 74;
    static final int TRANSACTION_setParamBytes = 75;
    static final int TRANSACTION_onInit = 76;
    static final int TRANSACTION_openPath = 77;
    static final int TRANSACTION_createDialogWindow = 78;
    static final int TRANSACTION_setAdded = 79;
    static final int TRANSACTION_hasLocation = 80;
    static final int TRANSACTION_restoreState = 81;
    static final int TRANSACTION_getActionCount = 82;
    static final int TRANSACTION_setTapLayoutAnim = 83;
    static final int TRANSACTION_getTextList = 84;
    static final int TRANSACTION_setPos = 85;
    static final int TRANSACTION_getPopup = 86;
    static final int TRANSACTION_showPopArea = 87;
    static final int TRANSACTION_snapshotForWidget = 88;
    static final int TRANSACTION_rebuildWidget = 89;
    static final int TRANSACTION_resetWithRestoredState = 90;
    static final int TRANSACTION_reload = 91;
    static final int TRANSACTION_getIcon = 92;
    static final int TRANSACTION_showSmallFloating = 93;
    static final int TRANSACTION_hideSmallFloating = 94;
    static final int TRANSACTION_hideSmallFloatingNow = 95;
    static final int TRANSACTION_showSmallFloatNow = 96;
    static final int TRANSACTION_setSmallFloat = 97;
    static final int TRANSACTION_showDialog = 98;
    static final int TRANSACTION_isWidgetForeground = 99;
    static final int TRANSACTION_forceSnapshot = 100;

    /**
     * Registers this object under the descriptor so that queryLocalInterface in asInterface finds
     * it for callers in the same process.
     */
    public Stub() { attachInterface(this, DESCIPTOR); }

    /**
     * Turns a raw binder into an IMainUIService, and null gives null. If the binder is a Stub
     * living in this process, that object is returned itself, and calls on it run directly without
     * going through onTransact or any parcel. Otherwise the binder is wrapped in a new Proxy on
     * every call.
     */
    public static IMainUIService asInterface(IBinder obj) {
      if (obj == null) { return null; }
      IInterface iin = obj.queryLocalInterface(DESCIPTOR);
      // The instanceof test matters when some local object is registered under the same descriptor
      // but does not implement this interface. Such an object is ignored and a Proxy is used
      // instead.
      if ((iin != null) && (iin instanceof IMainUIService)) { return (IMainUIService) iin; }
      return new Proxy(obj);
    }

    /**
     * A Stub is its own binder.
     */
    @Override
    public IBinder asBinder() { return this; }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      // Only call codes carry the interface token. System codes such as INTERFACE_TRANSACTION lie
      // outside this range and would fail the check, so it is skipped for them. On a token
      // mismatch, enforceInterface throws SecurityException before any argument is read.
      if ((code >= IBinder.FIRST_CALL_TRANSACTION) && (code <= IBinder.LAST_CALL_TRANSACTION)) {
        data.enforceInterface(DESCIPTOR);
      }
      // Every case reads its arguments in the order the proxy wrote them, and Java evaluates call
      // arguments left to right, so the reads happen in parameter order. For example, setWindow
      // reads x, then y, then the flag. Swapping two same-typed parameters on one side only still
      // decodes without error but silently exchanges the values. Booleans travel as ints, and any
      // nonzero int reads as true. writeNoException must come before any result, because the proxy
      // calls readException before reading one. If the implementation throws, the code after the
      // call is not reached and no result is written.
      switch (code) {
        // This lets a peer ask which interface the binder implements. The code falls outside the
        // call range, so no token was read for it.
        case INTERFACE_TRANSACTION: { reply.writeString(DESCIPTOR); return true; }
        case TRANSACTION_setRunning: { this.setRunning(0 != data.readInt()); reply.writeNoException(); return true; }
        // The first int read becomes active and the second becomes available, matching the proxy's
        // write order.
        case TRANSACTION_setGroup: { this.setGroup(0 != data.readInt(), 0 != data.readInt()); reply.writeNoException(); return true; }
        case TRANSACTION_removeGroup: { this.removeGroup(); reply.writeNoException(); return true; }
        // A boolean result is always written as exactly 1 or 0, and the proxy treats any nonzero
        // value as true.
        case TRANSACTION_isVisible: { boolean _result = this.isShown(); reply.writeNoException(); reply.writeInt(_result ? 1 : 0); return true; }
        case TRANSACTION_checkPermission: { boolean _result = this.checkPermission(0 != data.readInt()); reply.writeNoException(); reply.writeInt(_result ? 1 : 0); return true; }
        case TRANSACTION_exportLogs: { boolean _result = this.exportLogs(0 != data.readInt()); reply.writeNoException(); reply.writeInt(_result ? 1 : 0); return true; }
        case TRANSACTION_refresh: { this.refresh(); reply.writeNoException(); return true; }
        case TRANSACTION_applyAll: { this.applyAll(); reply.writeNoException(); return true; }
        // Reads x, then y, then the flag as an int, where nonzero means true.
        case TRANSACTION_setWindow: { this.setWindow(data.readInt(), data.readInt(), 0 != data.readInt()); reply.writeNoException(); return true; }
        // The leading 1/0 marker lets a null screenshot reach the proxy as null.
        // PARCELABLE_WRITE_RETURN_VALUE is passed through to Bitmap.writeToParcel to mark the
        // bitmap as a return value.
        case TRANSACTION_getScreenshot: { Bitmap _result = this.getScreenshot(); reply.writeNoException(); ParcelHelper.writeTypedObject(reply, _result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE); return true; }
        case TRANSACTION_isSearching: { boolean _result = this.isSearching(); reply.writeNoException(); reply.writeInt(_result ? 1 : 0); return true; }
        // createTypedArrayList expects exactly the writeTypedList layout: a count, with -1 meaning
        // null, then each element behind a 1/0 marker. An empty list therefore arrives as an empty
        // list rather than null.
        case TRANSACTION_setCandidateList: { this.setCandidateList(data.createTypedArrayList(Candidates.CandidateData.CREATOR), 0 != data.readInt()); reply.writeNoException(); return true; }
        case TRANSACTION_updateCandidateList: { this.updateCandidateList(data.createTypedArrayList(Candidates.CandidateData.CREATOR)); reply.writeNoException(); return true; }
        // The name string comes first, then the long delay.
        case TRANSACTION_setTimeout: { this.setTimeout(data.readString(), data.readLong()); reply.writeNoException(); return true; }
        case TRANSACTION_cancel: { this.cancel(data.readString()); reply.writeNoException(); return true; }
        case TRANSACTION_cancelAll: { this.cancelAll(data.readString()); reply.writeNoException(); return true; }
        case TRANSACTION_assignGroup: { this.assignGroup(data.readString(), data.readString()); reply.writeNoException(); return true; }
        // The order is name, then delay as a long, then repeat and flag as ints. A long takes
        // eight bytes, so a peer that wrote delay as an int would shift both of the following
        // ints.
        case TRANSACTION_updateIcon: { this.updateIcon(data.readString(), data.readLong(), data.readInt(), data.readInt()); reply.writeNoException(); return true; }
        // The listener's binder is read back and wrapped by GalnoNoListener.Stub.asInterface. The
        // binder is null when the caller passed a null listener.
        case TRANSACTION_registerCallback: { this.registerCallback(GalnoNoListener.Stub.asInterface(data.readStrongBinder())); reply.writeNoException(); return true; }
        case TRANSACTION_unregisterCallback: { this.unregisterCallback(GalnoNoListener.Stub.asInterface(data.readStrongBinder())); reply.writeNoException(); return true; }
        // The boolean sits third, between two ints, and the duration int comes last.
        case TRANSACTION_setBounds: { this.setBounds(data.readInt(), data.readInt(), 0 != data.readInt(), data.readInt()); reply.writeNoException(); return true; }
        case TRANSACTION_reset: { this.reset(); reply.writeNoException(); return true; }
        case TRANSACTION_scrollTo: { this.scrollTo(data.readString()); reply.writeNoException(); return true; }
        case TRANSACTION_fillTo: { this.fillTo(); reply.writeNoException(); return true; }
        // The string result may be null; writeString and readString carry null through unchanged.
        case TRANSACTION_setList: { String _result = this.setList(data.readString(), data.readString()); reply.writeNoException(); reply.writeString(_result); return true; }
        // Three strings, then the boolean written as 1 or 0.
        case TRANSACTION_addShortcut: { this.addShortcut(data.readString(), data.readString(), data.readString(), 0 != data.readInt()); reply.writeNoException(); return true; }
        case TRANSACTION_restore: { this.restore(data.readString()); reply.writeNoException(); return true; }
        case TRANSACTION_setPauseAnimation: { this.setPauseAnimation(data.readInt()); reply.writeNoException(); return true; }
        case TRANSACTION_setIconized: { this.setIconized(data.readString(), 0 != data.readInt()); reply.writeNoException(); return true; }
        case TRANSACTION_initialize: { this.initialize(); reply.writeNoException(); return true; }
        // The bitmap argument arrives as null when the caller sent marker 0. The string list
        // result is written with writeStringList, which the proxy reads back with
        // createStringArrayList, keeping a null list as null.
        case TRANSACTION_recognizeText: { List<String> _result = this.recognizeText(ParcelHelper.readTypedObject(data, Bitmap.CREATOR)); reply.writeNoException(); reply.writeStringList(_result); return true; }
        case TRANSACTION_unregisterTtsCallback: { this.unregisterTtsCallback(0 != data.readInt()); reply.writeNoException(); return true; }
        case TRANSACTION_markDestroyed: { this.markDestroyed(); reply.writeNoException(); return true; }
        case TRANSACTION_getFocused: { int _result = this.getFocused(); reply.writeNoException(); reply.writeInt(_result); return true; }
        case TRANSACTION_setFromRect: { this.setFromRect(data.readInt(), data.readInt()); reply.writeNoException(); return true; }
        case TRANSACTION_hasButtonActions: { boolean _result = this.hasButtonActions(); reply.writeNoException(); reply.writeInt(_result ? 1 : 0); return true; }
        // The name comes first, then the RectText behind its presence marker, so a null RectText
        // arrives as null.
        case TRANSACTION_setText: { this.setText(data.readString(), ParcelHelper.readTypedObject(data, RectText.CREATOR)); reply.writeNoException(); return true; }
        case TRANSACTION_getDismissingText: { String _result = this.getDismissingText(0 != data.readInt()); reply.writeNoException(); reply.writeString(_result); return true; }
        case TRANSACTION_setPageChangeAnimation: { this.setPageChangeAnimation(data.readString()); reply.writeNoException(); return true; }
        case TRANSACTION_addIcon: { this.addIcon(data.readString(), data.readString(), data.readString()); reply.writeNoException(); return true; }
        case TRANSACTION_removeIcon: { int _result = this.removeIcon(data.readString()); reply.writeNoException(); reply.writeInt(_result); return true; }
        case TRANSACTION_getIconVisibility: { int _result = this.getIconVisibility(data.readString()); reply.writeNoException(); reply.writeInt(_result); return true; }
        // The boolean comes before the int, the reverse of setWindow's ordering of ints before the
        // flag.
        case TRANSACTION_setIconPauseAnimation: { this.setIconPauseAnimation(0 != data.readInt(), data.readInt()); reply.writeNoException(); return true; }
        case TRANSACTION_isFullMode: { boolean _result = this.isFullMode(); reply.writeNoException(); reply.writeInt(_result ? 1 : 0); return true; }
        case TRANSACTION_setRectTextList: { this.setRectTextList(data.createTypedArrayList(RectText.CREATOR)); reply.writeNoException(); return true; }
        // The int comes before the string, matching changeLevel(icon, title).
        case TRANSACTION_changeLevel: { this.changeLevel(data.readInt(), data.readString()); reply.writeNoException(); return true; }
        case TRANSACTION_getAlias: { String _result = this.getAlias(); reply.writeNoException(); reply.writeString(_result); return true; }
        case TRANSACTION_isIconExist: { boolean _result = this.isIconExist(); reply.writeNoException(); reply.writeInt(_result ? 1 : 0); return true; }
        case TRANSACTION_setFlags: { this.setFlags(data.readInt()); reply.writeNoException(); return true; }
        case TRANSACTION_isBookmarkVisible: { boolean _result = this.isBookmarkVisible(); reply.writeNoException(); reply.writeInt(_result ? 1 : 0); return true; }
        case TRANSACTION_toggleActiveHide: { boolean _result = this.toggleActiveHide(); reply.writeNoException(); reply.writeInt(_result ? 1 : 0); return true; }
        case TRANSACTION_pause: { this.pause(); reply.writeNoException(); return true; }
        case TRANSACTION_updateTitleText: { this.updateTitleText(); reply.writeNoException(); return true; }
        case TRANSACTION_checkSize: { boolean _result = this.checkSize(); reply.writeNoException(); reply.writeInt(_result ? 1 : 0); return true; }
        case TRANSACTION_refreshMenuIds: { this.refreshMenuIds(); reply.writeNoException(); return true; }
        case TRANSACTION_getParamString: { String _result = this.getParamString(); reply.writeNoException(); reply.writeString(_result); return true; }
        case TRANSACTION_selectChild: { this.selectChild(data.readString()); reply.writeNoException(); return true; }
        case TRANSACTION_moveChild: { this.moveChild(data.readString(), data.readInt()); reply.writeNoException(); return true; }
        case TRANSACTION_removeChild: { this.removeChild(data.readString()); reply.writeNoException(); return true; }
        // Same layout as setText: a string, then a marked RectText.
        case TRANSACTION_updateChild: { this.updateChild(data.readString(), ParcelHelper.readTypedObject(data, RectText.CREATOR)); reply.writeNoException(); return true; }
        // After the name come four ints in this order: layerIndex, rowIndex, height, item. The
        // boolean result comes back as 1 or 0.
        case TRANSACTION_insertPoint: { boolean _result = this.insertPoint(data.readString(), data.readInt(), data.readInt(), data.readInt(), data.readInt()); reply.writeNoException(); reply.writeInt(_result ? 1 : 0); return true; }
        case TRANSACTION_showError: { this.showError(data.readString()); reply.writeNoException(); return true; }
        case TRANSACTION_initPage: { this.initPage(data.readString(), data.readString(), data.readString()); reply.writeNoException(); return true; }
        case TRANSACTION_clearTouchListener: { this.clearTouchListener(); reply.writeNoException(); return true; }
        case TRANSACTION_getTouchDelegate: { String _result = this.getTouchDelegate(); reply.writeNoException(); reply.writeString(_result); return true; }
        case TRANSACTION_setTouchView: { this.setTouchView(data.readString(), data.readString()); reply.writeNoException(); return true; }
        // Byte arrays are length-prefixed, and a null array is read back as null, which stays
        // distinct from a zero-length array. Both strings come before the bytes.
        case TRANSACTION_destroyPage: { this.destroyPage(data.readString(), data.readString(), data.createByteArray()); reply.writeNoException(); return true; }
        case TRANSACTION_onCreate: { this.onCreate(data.readString(), data.readString()); reply.writeNoException(); return true; }
        case TRANSACTION_onFailed: { this.onFailed(data.readString()); reply.writeNoException(); return true; }
        // The boolean array keeps its length, and a null array comes back as null.
        case TRANSACTION_getResults: { boolean[] _result = this.getResults(data.readString()); reply.writeNoException(); reply.writeBooleanArray(_result); return true; }
        case TRANSACTION_setTextBytes: { this.setTextBytes(data.createByteArray()); reply.writeNoException(); return true; }
        case TRANSACTION_init: { this.init(); reply.writeNoException(); return true; }
        case TRANSACTION_notifyUrl: { this.notifyUrl(data.readString(), data.readString()); reply.writeNoException(); return true; }
        // The index int comes first, then the list in writeTypedList layout.
        case TRANSACTION_setIconIds: { this.setIconIds(data.readInt(), data.createTypedArrayList(RectText.CREATOR)); reply.writeNoException(); return true; }
        // The index int comes first, then the length-prefixed bytes.
        case TRANSACTION_setParamBytes: { this.setParamBytes(data.readInt(), data.createByteArray()); reply.writeNoException(); return true; }
        case TRANSACTION_onInit: { this.onInit(data.readString(), data.readString()); reply.writeNoException(); return true; }
        case TRANSACTION_openPath: { this.openPath(data.readString()); reply.writeNoException(); return true; }
        case TRANSACTION_createDialogWindow: { String _result = this.createDialogWindow(data.readString()); reply.writeNoException(); reply.writeString(_result); return true; }
        case TRANSACTION_setAdded: { this.setAdded(0 != data.readInt()); reply.writeNoException(); return true; }
        case TRANSACTION_hasLocation: { boolean _result = this.hasLocation(); reply.writeNoException(); reply.writeInt(_result ? 1 : 0); return true; }
        case TRANSACTION_restoreState: { this.restoreState(); reply.writeNoException(); return true; }
        case TRANSACTION_getActionCount: { int _result = this.getActionCount(); reply.writeNoException(); reply.writeInt(_result); return true; }
        case TRANSACTION_setTapLayoutAnim: { this.setTapLayoutAnim(0 != data.readInt()); reply.writeNoException(); return true; }
        case TRANSACTION_getTextList: { List<String> _result = this.getTextList(data.readString()); reply.writeNoException(); reply.writeStringList(_result); return true; }
        case TRANSACTION_setPos: { this.setPos(0 != data.readInt()); reply.writeNoException(); return true; }
        case TRANSACTION_getPopup: { String _result = this.getPopup(data.readString()); reply.writeNoException(); reply.writeString(_result); return true; }
        case TRANSACTION_showPopArea: { this.showPopArea(); reply.writeNoException(); return true; }
        case TRANSACTION_snapshotForWidget: { this.snapshotForWidget(); reply.writeNoException(); return true; }
        case TRANSACTION_rebuildWidget: { this.rebuildWidget(); reply.writeNoException(); return true; }
        case TRANSACTION_resetWithRestoredState: { this.resetWithRestoredState(); reply.writeNoException(); return true; }
        // Same layout as setIconIds, but the elements are LabeledRectText.
        case TRANSACTION_reload: { this.reload(data.readInt(), data.createTypedArrayList(LabeledRectText.CREATOR)); reply.writeNoException(); return true; }
        case TRANSACTION_getIcon: { int _result = this.getIcon(); reply.writeNoException(); reply.writeInt(_result); return true; }
        case TRANSACTION_showSmallFloating: { this.showSmallFloating(); reply.writeNoException(); return true; }
        case TRANSACTION_hideSmallFloating: { this.hideSmallFloating(); reply.writeNoException(); return true; }
        case TRANSACTION_hideSmallFloatingNow: { this.hideSmallFloatingNow(); reply.writeNoException(); return true; }
        case TRANSACTION_showSmallFloatNow: { this.showSmallFloatNow(); reply.writeNoException(); return true; }
        case TRANSACTION_setSmallFloat: { this.setSmallFloat(data.readString(), ParcelHelper.readTypedObject(data, Bitmap.CREATOR)); reply.writeNoException(); return true; }
        case TRANSACTION_showDialog: { this.showDialog(data.readString()); reply.writeNoException(); return true; }
        // The pid int is read before the package string.
        case TRANSACTION_isWidgetForeground: { boolean _result = this.isWidgetForeground(data.readInt(), data.readString()); reply.writeNoException(); reply.writeInt(_result ? 1 : 0); return true; }
        case TRANSACTION_forceSnapshot: { this.forceSnapshot(data.createByteArray()); reply.writeNoException(); return true; }
        default: { break; }
      }
      // Codes not handled above, including any number beyond 100, go to Binder.onTransact. It
      // answers the system codes and returns false for the rest.
      return super.onTransact(code, data, reply, flags);
    }

    /**
     * Caller-side implementation used when the binder lives in another process. Each method takes
     * two parcels from the pool and writes the token first, then the arguments in the receiver's
     * read order. It sends a synchronous transaction (flags 0, so the caller blocks until the
     * reply arrives) and calls readException before reading any result. Both parcels are recycled
     * in finally, whether the call returns or throws.
     */
    private static class Proxy implements IMainUIService {
      private IBinder remote;

      Proxy(IBinder remote) { this.remote = remote; }

      /**
       * Returns the remote binder itself, not this wrapper.
       */
      @Override
      public IBinder asBinder() { return remote; }

@Override
public void setRunning(boolean toggle) throws RemoteException {
  Parcel data = Parcel.obtain();
  Parcel reply = Parcel.obtain();
  try {
    data.writeInterfaceToken(DESCIPTOR);
    data.writeInt(toggle ? 1 : 0);
    remote.transact(TRANSACTION_setRunning, data, reply, 0);
    // If the receiver recorded an exception, it is rethrown here in this process. Otherwise this
    // consumes the no-exception header so that the result, if any, can be read next.
    reply.readException();
  } finally {
    // The reply is recycled first, then data. Doing both in finally returns the pooled parcels
    // even when transact or readException throws.
    reply.recycle();
    data.recycle();
  }
}
@Override
public void setGroup(boolean active, boolean available) throws RemoteException {
  Parcel data = Parcel.obtain();
  Parcel reply = Parcel.obtain();
  try {
    data.writeInterfaceToken(DESCIPTOR);
    // active is written before available; a receiver reading them in the other order would swap
    // the two flags.
    data.writeInt(active ? 1 : 0);
    data.writeInt(available ? 1 : 0);
    remote.transact(TRANSACTION_setGroup, data, reply, 0);
    reply.readException();
  } finally {
    reply.recycle();
    data.recycle();
  }
}
@Override
public void removeGroup() throws RemoteException {
  Parcel data = Parcel.obtain();
  Parcel reply = Parcel.obtain();
  try {
    data.writeInterfaceToken(DESCIPTOR);
    remote.transact(TRANSACTION_removeGroup, data, reply, 0);
    reply.readException();
  } finally {
    reply.recycle();
    data.recycle();
  }
}
/**
 * isShown is declared without RemoteException. The proxy therefore catches everything as Throwable
 * and rethrows it unchanged through sneakyThrow, so a dead or failing remote still surfaces as the
 * original RemoteException, just unchecked. Java rejects catch (RemoteException) around a direct
 * call to this method, because no checked exception is declared; callers have to catch Exception
 * instead. The same holds for every proxy method below that ends in sneakyThrow.
 */
@Override
public boolean isShown() {
  try {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try {
      data.writeInterfaceToken(DESCIPTOR);
      // This sends the isVisible code, which the receiver maps back to isShown.
      remote.transact(TRANSACTION_isVisible, data, reply, 0);
      reply.readException();
      // The result is read into a Java value before finally recycles the reply.
      return 0 != reply.readInt();
    } finally {
      reply.recycle();
      data.recycle();
    }
  } catch (Throwable t) {
    throw sneakyThrow(t);
  }
}
@Override
public boolean checkPermission(boolean all) throws RemoteException {
  Parcel data = Parcel.obtain();
  Parcel reply = Parcel.obtain();
  try {
    data.writeInterfaceToken(DESCIPTOR);
    data.writeInt(all ? 1 : 0);
    remote.transact(TRANSACTION_checkPermission, data, reply, 0);
    reply.readException();
    return 0 != reply.readInt();
  } finally {
    reply.recycle();
    data.recycle();
  }
}
@Override
public boolean exportLogs(boolean log) throws RemoteException {
  Parcel data = Parcel.obtain();
  Parcel reply = Parcel.obtain();
  try {
    data.writeInterfaceToken(DESCIPTOR);
    data.writeInt(log ? 1 : 0);
    remote.transact(TRANSACTION_exportLogs, data, reply, 0);
    reply.readException();
    return 0 != reply.readInt();
  } finally {
    reply.recycle();
    data.recycle();
  }
}
@Override
public void refresh() throws RemoteException {
  Parcel data = Parcel.obtain();
  Parcel reply = Parcel.obtain();
  try {
    data.writeInterfaceToken(DESCIPTOR);
    remote.transact(TRANSACTION_refresh, data, reply, 0);
    reply.readException();
  } finally {
    reply.recycle();
    data.recycle();
  }
}
@Override
public void applyAll() throws RemoteException {
  Parcel data = Parcel.obtain();
  Parcel reply = Parcel.obtain();
  try {
    data.writeInterfaceToken(DESCIPTOR);
    remote.transact(TRANSACTION_applyAll, data, reply, 0);
    reply.readException();
  } finally {
    reply.recycle();
    data.recycle();
  }
}
@Override
public void setWindow(int x, int y, boolean flag) throws RemoteException {
  Parcel data = Parcel.obtain();
  Parcel reply = Parcel.obtain();
  try {
    data.writeInterfaceToken(DESCIPTOR);
    data.writeInt(x);
    data.writeInt(y);
    data.writeInt(flag ? 1 : 0);
    remote.transact(TRANSACTION_setWindow, data, reply, 0);
    reply.readException();
  } finally {
    reply.recycle();
    data.recycle();
  }
}
@Override
public Bitmap getScreenshot() throws RemoteException {
  Parcel data = Parcel.obtain();
  Parcel reply = Parcel.obtain();
  try {
    data.writeInterfaceToken(DESCIPTOR);
    remote.transact(TRANSACTION_getScreenshot, data, reply, 0);
    reply.readException();
    // A 0 marker from the receiver gives null here, without reading any bitmap fields.
    return ParcelHelper.readTypedObject(reply, Bitmap.CREATOR);
  } finally {
    reply.recycle();
    data.recycle();
  }
}
@Override
public boolean isSearching() throws RemoteException {
  Parcel data = Parcel.obtain();
  Parcel reply = Parcel.obtain();
  try {
    data.writeInterfaceToken(DESCIPTOR);
    remote.transact(TRANSACTION_isSearching, data, reply, 0);
    reply.readException();
    return 0 != reply.readInt();
  } finally {
    reply.recycle();
    data.recycle();
  }
}
@Override
public void setCandidateList(List<? extends Candidates.CandidateData> list, boolean flag) throws RemoteException {
  Parcel data = Parcel.obtain();
  Parcel reply = Parcel.obtain();
  try {
    data.writeInterfaceToken(DESCIPTOR);
    // A null list and an empty list stay distinct on the wire (-1 versus 0). Null elements are
    // allowed and arrive as null. Every non-null element must be Parcelable, or the cast in
    // writeTypedList throws ClassCastException after part of the parcel is already written.
    ParcelHelper.writeTypedList(data, list, 0);
    data.writeInt(flag ? 1 : 0);
    remote.transact(TRANSACTION_setCandidateList, data, reply, 0);
    reply.readException();
  } finally {
    reply.recycle();
    data.recycle();
  }
}
@Override
public void updateCandidateList(List<? extends Candidates.CandidateData> list) throws RemoteException {
  Parcel data = Parcel.obtain();
  Parcel reply = Parcel.obtain();
  try {
    data.writeInterfaceToken(DESCIPTOR);
    ParcelHelper.writeTypedList(data, list, 0);
    remote.transact(TRANSACTION_updateCandidateList, data, reply, 0);
    reply.readException();
  } finally {
    reply.recycle();
    data.recycle();
  }
}
@Override
public void setTimeout(String name, long delay) throws RemoteException {
  Parcel data = Parcel.obtain();
  Parcel reply = Parcel.obtain();
  try {
    data.writeInterfaceToken(DESCIPTOR);
    data.writeString(name);
    // Written as an eight-byte long to match readLong on the receiver.
    data.writeLong(delay);
    remote.transact(TRANSACTION_setTimeout, data, reply, 0);
    reply.readException();
  } finally {
    reply.recycle();
    data.recycle();
  }
}
@Override
public void cancel(String name) throws RemoteException {
  Parcel data = Parcel.obtain();
  Parcel reply = Parcel.obtain();
  try {
    data.writeInterfaceToken(DESCIPTOR);
    data.writeString(name);
    remote.transact(TRANSACTION_cancel, data, reply, 0);
    reply.readException();
  } finally {
    reply.recycle();
    data.recycle();
  }
}
@Override
public void cancelAll(String tag) throws RemoteException {
  Parcel data = Parcel.obtain();
  Parcel reply = Parcel.obtain();
  try {
    data.writeInterfaceToken(DESCIPTOR);
    data.writeString(tag);
    remote.transact(TRANSACTION_cancelAll, data, reply, 0);
    reply.readException();
  } finally {
    reply.recycle();
    data.recycle();
  }
}
@Override
public void assignGroup(String name, String group) throws RemoteException {
  Parcel data = Parcel.obtain();
  Parcel reply = Parcel.obtain();
  try {
    data.writeInterfaceToken(DESCIPTOR);
    data.writeString(name);
    data.writeString(group);
    remote.transact(TRANSACTION_assignGroup, data, reply, 0);
    reply.readException();
  } finally {
    reply.recycle();
    data.recycle();
  }
}
/**
 * Declared without RemoteException, so any failure escapes unchecked through sneakyThrow, as in
 * isShown.
 */
@Override
public void updateIcon(String name, long delay, int repeat, int flag) {
  // Parcel.obtain sits inside the outer try, so even a failure while obtaining a parcel is
  // rethrown through sneakyThrow.
  try {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try {
      data.writeInterfaceToken(DESCIPTOR);
      data.writeString(name);
      data.writeLong(delay);
      data.writeInt(repeat);
      data.writeInt(flag);
      remote.transact(TRANSACTION_updateIcon, data, reply, 0);
      reply.readException();
    } finally {
      reply.recycle();
      data.recycle();
    }
  } catch (Throwable t) {
    throw sneakyThrow(t);
  }
}
@Override
public void registerCallback(GalnoNoListener listener) throws RemoteException {
  Parcel data = Parcel.obtain();
  Parcel reply = Parcel.obtain();
  try {
    data.writeInterfaceToken(DESCIPTOR);
    // writeStrongInterface writes listener.asBinder(), or a null binder when listener is null. The
    // receiver therefore gets a reference to the listener's own binder, not a copy of the
    // listener.
    data.writeStrongInterface(listener);
    remote.transact(TRANSACTION_registerCallback, data, reply, 0);
    reply.readException();
  } finally {
    reply.recycle();
    data.recycle();
  }
}
/**
 * Any failure comes back unchecked through sneakyThrow, so callers cannot catch RemoteException by
 * name here.
 */
@Override
public void unregisterCallback(GalnoNoListener listener) {
  try {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try {
      data.writeInterfaceToken(DESCIPTOR);
      data.writeStrongInterface(listener);
      remote.transact(TRANSACTION_unregisterCallback, data, reply, 0);
      reply.readException();
    } finally {
      reply.recycle();
      data.recycle();
    }
  } catch (Throwable t) {
    throw sneakyThrow(t);
  }
}
/**
 * Written as x, y, immediate as 1/0, then duration. The receiver reads in that same order.
 */
@Override
public void setBounds(int x, int y, boolean immediate, int duration) throws RemoteException {
  Parcel data = Parcel.obtain();
  Parcel reply = Parcel.obtain();
  try {
    data.writeInterfaceToken(DESCIPTOR);
    data.writeInt(x);
    data.writeInt(y);
    data.writeInt(immediate ? 1 : 0);
    data.writeInt(duration);
    remote.transact(TRANSACTION_setBounds, data, reply, 0);
    reply.readException();
  } finally {
    reply.recycle();
    data.recycle();
  }
}
@Override
public void reset() throws RemoteException {
  Parcel data = Parcel.obtain();
  Parcel reply = Parcel.obtain();
  try {
    data.writeInterfaceToken(DESCIPTOR);
    remote.transact(TRANSACTION_reset, data, reply, 0);
    reply.readException();
  } finally {
    reply.recycle();
    data.recycle();
  }
}
@Override
public void scrollTo(String name) throws RemoteException {
  Parcel data = Parcel.obtain();
  Parcel reply = Parcel.obtain();
  try {
    data.writeInterfaceToken(DESCIPTOR);
    data.writeString(name);
    remote.transact(TRANSACTION_scrollTo, data, reply, 0);
    reply.readException();
  } finally {
    reply.recycle();
    data.recycle();
  }
}
@Override
public void fillTo() throws RemoteException {
  Parcel data = Parcel.obtain();
  Parcel reply = Parcel.obtain();
  try {
    data.writeInterfaceToken(DESCIPTOR);
    remote.transact(TRANSACTION_fillTo, data, reply, 0);
    reply.readException();
  } finally {
    reply.recycle();
    data.recycle();
  }
}
@Override
public String setList(String path, String args) throws RemoteException {
  Parcel data = Parcel.obtain();
  Parcel reply = Parcel.obtain();
  try {
    data.writeInterfaceToken(DESCIPTOR);
    data.writeString(path);
    data.writeString(args);
    remote.transact(TRANSACTION_setList, data, reply, 0);
    reply.readException();
    return reply.readString();
  } finally {
    reply.recycle();
    data.recycle();
  }
}
@Override
public void addShortcut(String name, String label, String icon, boolean x) throws RemoteException {
  Parcel data = Parcel.obtain();
  Parcel reply = Parcel.obtain();
  try {
    data.writeInterfaceToken(DESCIPTOR);
    data.writeString(name);
    data.writeString(label);
    data.writeString(icon);
    data.writeInt(x ? 1 : 0);
    remote.transact(TRANSACTION_addShortcut, data, reply, 0);
    reply.readException();
  } finally {
    reply.recycle();
    data.recycle();
  }
}
@Override
public void restore(String name) {
  try {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try {
      data.writeInterfaceToken(DESCIPTOR);
      data.writeString(name);
      remote.transact(TRANSACTION_restore, data, reply, 0);
      reply.readException();
    } finally {
      reply.recycle();
      data.recycle();
    }
  } catch (Throwable t) {
    throw sneakyThrow(t);
  }
}
@Override
public void setPauseAnimation(int index) throws RemoteException {
  Parcel data = Parcel.obtain();
  Parcel reply = Parcel.obtain();
  try {
    data.writeInterfaceToken(DESCIPTOR);
    data.writeInt(index);
    remote.transact(TRANSACTION_setPauseAnimation, data, reply, 0);
    reply.readException();
  } finally {
    reply.recycle();
    data.recycle();
  }
}
@Override
public void setIconized(String name, boolean flag) throws RemoteException {
  Parcel data = Parcel.obtain();
  Parcel reply = Parcel.obtain();
  try {
    data.writeInterfaceToken(DESCIPTOR);
    data.writeString(name);
    data.writeInt(flag ? 1 : 0);
    remote.transact(TRANSACTION_setIconized, data, reply, 0);
    reply.readException();
  } finally {
    reply.recycle();
    data.recycle();
  }
}
@Override
public void initialize() throws RemoteException {
  Parcel data = Parcel.obtain();
  Parcel reply = Parcel.obtain();
  try {
    data.writeInterfaceToken(DESCIPTOR);
    remote.transact(TRANSACTION_initialize, data, reply, 0);
    reply.readException();
  } finally {
    reply.recycle();
    data.recycle();
  }
}
@Override
public List<String> recognizeText(Bitmap bitmap) throws RemoteException {
  Parcel data = Parcel.obtain();
  Parcel reply = Parcel.obtain();
  try {
    data.writeInterfaceToken(DESCIPTOR);
    ParcelHelper.writeTypedObject(data, bitmap, 0);
    remote.transact(TRANSACTION_recognizeText, data, reply, 0);
    reply.readException();
    // The strings are copied into a new list before finally recycles the reply, so the returned
    // list does not depend on the pooled parcel.
    return reply.createStringArrayList();
  } finally {
    reply.recycle();
    data.recycle();
  }
}
@Override
public void unregisterTtsCallback(boolean enabled) throws RemoteException {
  Parcel data = Parcel.obtain();
  Parcel reply = Parcel.obtain();
  try {
    data.writeInterfaceToken(DESCIPTOR);
    data.writeInt(enabled ? 1 : 0);
    remote.transact(TRANSACTION_unregisterTtsCallback, data, reply, 0);
    reply.readException();
  } finally {
    reply.recycle();
    data.recycle();
  }
}
@Override
public void markDestroyed() throws RemoteException {
  Parcel data = Parcel.obtain();
  Parcel reply = Parcel.obtain();
  try {
    data.writeInterfaceToken(DESCIPTOR);
    remote.transact(TRANSACTION_markDestroyed, data, reply, 0);
    reply.readException();
  } finally {
    reply.recycle();
    data.recycle();
  }
}
@Override
public int getFocused() throws RemoteException {
  Parcel data = Parcel.obtain();
  Parcel reply = Parcel.obtain();
  try {
    data.writeInterfaceToken(DESCIPTOR);
    remote.transact(TRANSACTION_getFocused, data, reply, 0);
    reply.readException();
    return reply.readInt();
  } finally {
    reply.recycle();
    data.recycle();
  }
}
@Override
public void setFromRect(int x, int y) {
  try {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try {
      data.writeInterfaceToken(DESCIPTOR);
      data.writeInt(x);
      data.writeInt(y);
      remote.transact(TRANSACTION_setFromRect, data, reply, 0);
      reply.readException();
    } finally {
      reply.recycle();
      data.recycle();
    }
  } catch (Throwable t) {
    throw sneakyThrow(t);
  }
}
@Override
public boolean hasButtonActions() throws RemoteException {
  Parcel data = Parcel.obtain();
  Parcel reply = Parcel.obtain();
  try {
    data.writeInterfaceToken(DESCIPTOR);
    remote.transact(TRANSACTION_hasButtonActions, data, reply, 0);
    reply.readException();
    return 0 != reply.readInt();
  } finally {
    reply.recycle();
    data.recycle();
  }
}
@Override
public void setText(String name, RectText rt) throws RemoteException {
  Parcel data = Parcel.obtain();
  Parcel reply = Parcel.obtain();
  try {
    data.writeInterfaceToken(DESCIPTOR);
    data.writeString(name);
    ParcelHelper.writeTypedObject(data, rt, 0);
    remote.transact(TRANSACTION_setText, data, reply, 0);
    reply.readException();
  } finally {
    reply.recycle();
    data.recycle();
  }
}
@Override
public String getDismissingText(boolean flag) {
  try {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try {
      data.writeInterfaceToken(DESCIPTOR);
      data.writeInt(flag ? 1 : 0);
      remote.transact(TRANSACTION_getDismissingText, data, reply, 0);
      reply.readException();
      return reply.readString();
    } finally {
      reply.recycle();
      data.recycle();
    }
  } catch (Throwable t) {
    throw sneakyThrow(t);
  }
}
@Override
public void setPageChangeAnimation(String value) {
  try {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try {
      data.writeInterfaceToken(DESCIPTOR);
      data.writeString(value);
      remote.transact(TRANSACTION_setPageChangeAnimation, data, reply, 0);
      reply.readException();
    } finally {
      reply.recycle();
      data.recycle();
    }
  } catch (Throwable t) {
    throw sneakyThrow(t);
  }
}
@Override
public void addIcon(String type, String name, String icon) {
  try {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try {
      data.writeInterfaceToken(DESCIPTOR);
      data.writeString(type);
      data.writeString(name);
      data.writeString(icon);
      remote.transact(TRANSACTION_addIcon, data, reply, 0);
      reply.readException();
    } finally {
      reply.recycle();
      data.recycle();
    }
  } catch (Throwable t) {
    throw sneakyThrow(t);
  }
}
@Override
public int removeIcon(String name) throws RemoteException {
  Parcel data = Parcel.obtain();
  Parcel reply = Parcel.obtain();
  try {
    data.writeInterfaceToken(DESCIPTOR);
    data.writeString(name);
    remote.transact(TRANSACTION_removeIcon, data, reply, 0);
    reply.readException();
    return reply.readInt();
  } finally {
    reply.recycle();
    data.recycle();
  }
}
@Override
public int getIconVisibility(String name) throws RemoteException {
  Parcel data = Parcel.obtain();
  Parcel reply = Parcel.obtain();
  try {
    data.writeInterfaceToken(DESCIPTOR);
    data.writeString(name);
    remote.transact(TRANSACTION_getIconVisibility, data, reply, 0);
    reply.readException();
    return reply.readInt();
  } finally {
    reply.recycle();
    data.recycle();
  }
}
@Override
public void setIconPauseAnimation(boolean pause, int active) throws RemoteException {
  Parcel data = Parcel.obtain();
  Parcel reply = Parcel.obtain();
  try {
    data.writeInterfaceToken(DESCIPTOR);
    data.writeInt(pause ? 1 : 0);
    data.writeInt(active);
    remote.transact(TRANSACTION_setIconPauseAnimation, data, reply, 0);
    reply.readException();
  } finally {
    reply.recycle();
    data.recycle();
  }
}
@Override
public boolean isFullMode() throws RemoteException {
  Parcel data = Parcel.obtain();
  Parcel reply = Parcel.obtain();
  try {
    data.writeInterfaceToken(DESCIPTOR);
    remote.transact(TRANSACTION_isFullMode, data, reply, 0);
    reply.readException();
    return 0 != reply.readInt();
  } finally {
    reply.recycle();
    data.recycle();
  }
}
@Override
public void setRectTextList(List<RectText> list) throws RemoteException {
  Parcel data = Parcel.obtain();
  Parcel reply = Parcel.obtain();
  try {
    data.writeInterfaceToken(DESCIPTOR);
    ParcelHelper.writeTypedList(data, list, 0);
    remote.transact(TRANSACTION_setRectTextList, data, reply, 0);
    reply.readException();
  } finally {
    reply.recycle();
    data.recycle();
  }
}
@Override
public void changeLevel(int icon, String title) throws RemoteException {
  Parcel data = Parcel.obtain();
  Parcel reply = Parcel.obtain();
  try {
    data.writeInterfaceToken(DESCIPTOR);
    data.writeInt(icon);
    data.writeString(title);
    remote.transact(TRANSACTION_changeLevel, data, reply, 0);
    reply.readException();
  } finally {
    reply.recycle();
    data.recycle();
  }
}
@Override
public String getAlias() throws RemoteException {
  Parcel data = Parcel.obtain();
  Parcel reply = Parcel.obtain();
  try {
    data.writeInterfaceToken(DESCIPTOR);
    remote.transact(TRANSACTION_getAlias, data, reply, 0);
    reply.readException();
    return reply.readString();
  } finally {
    reply.recycle();
    data.recycle();
  }
}
@Override
public boolean isIconExist() throws RemoteException {
  Parcel data = Parcel.obtain();
  Parcel reply = Parcel.obtain();
  try {
    data.writeInterfaceToken(DESCIPTOR);
    remote.transact(TRANSACTION_isIconExist, data, reply, 0);
    reply.readException();
    return 0 != reply.readInt();
  } finally {
    reply.recycle();
    data.recycle();
  }
}
@Override
public void setFlags(int flags) throws RemoteException {
  Parcel data = Parcel.obtain();
  Parcel reply = Parcel.obtain();
  try {
    data.writeInterfaceToken(DESCIPTOR);
    data.writeInt(flags);
    remote.transact(TRANSACTION_setFlags, data, reply, 0);
    reply.readException();
  } finally {
    reply.recycle();
    data.recycle();
  }
}
@Override
public boolean isBookmarkVisible() throws RemoteException {
  Parcel data = Parcel.obtain();
  Parcel reply = Parcel.obtain();
  try {
    data.writeInterfaceToken(DESCIPTOR);
    remote.transact(TRANSACTION_isBookmarkVisible, data, reply, 0);
    reply.readException();
    return 0 != reply.readInt();
  } finally {
    reply.recycle();
    data.recycle();
  }
}
@Override
public boolean toggleActiveHide() throws RemoteException {
  Parcel data = Parcel.obtain();
  Parcel reply = Parcel.obtain();
  try {
    data.writeInterfaceToken(DESCIPTOR);
    remote.transact(TRANSACTION_toggleActiveHide, data, reply, 0);
    reply.readException();
    return 0 != reply.readInt();
  } finally {
    reply.recycle();
    data.recycle();
  }
}
@Override
public void pause() throws RemoteException {
  Parcel data = Parcel.obtain();
  Parcel reply = Parcel.obtain();
  try {
    data.writeInterfaceToken(DESCIPTOR);
    remote.transact(TRANSACTION_pause, data, reply, 0);
    reply.readException();
  } finally {
    reply.recycle();
    data.recycle();
  }
}
@Override
public void updateTitleText() throws RemoteException {
  Parcel data = Parcel.obtain();
  Parcel reply = Parcel.obtain();
  try {
    data.writeInterfaceToken(DESCIPTOR);
    remote.transact(TRANSACTION_updateTitleText, data, reply, 0);
    reply.readException();
  } finally {
    reply.recycle();
    data.recycle();
  }
}
@Override
public boolean checkSize() throws RemoteException {
  Parcel data = Parcel.obtain();
  Parcel reply = Parcel.obtain();
  try {
    data.writeInterfaceToken(DESCIPTOR);
    remote.transact(TRANSACTION_checkSize, data, reply, 0);
    reply.readException();
    return 0 != reply.readInt();
  } finally {
    reply.recycle();
    data.recycle();
  }
}
@Override
public void refreshMenuIds() throws RemoteException {
  Parcel data = Parcel.obtain();
  Parcel reply = Parcel.obtain();
  try {
    data.writeInterfaceToken(DESCIPTOR);
    remote.transact(TRANSACTION_refreshMenuIds, data, reply, 0);
    reply.readException();
  } finally {
    reply.recycle();
    data.recycle();
  }
}
@Override
public String getParamString() {
  try {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try {
      data.writeInterfaceToken(DESCIPTOR);
      remote.transact(TRANSACTION_getParamString, data, reply, 0);
      reply.readException();
      return reply.readString();
    } finally {
      reply.recycle();
      data.recycle();
    }
  } catch (Throwable t) {
    throw sneakyThrow(t);
  }
}
@Override
public void selectChild(String id) throws RemoteException {
  Parcel data = Parcel.obtain();
  Parcel reply = Parcel.obtain();
  try {
    data.writeInterfaceToken(DESCIPTOR);
    data.writeString(id);
    remote.transact(TRANSACTION_selectChild, data, reply, 0);
    reply.readException();
  } finally {
    reply.recycle();
    data.recycle();
  }
}
@Override
public void moveChild(String name, int index) throws RemoteException {
  Parcel data = Parcel.obtain();
  Parcel reply = Parcel.obtain();
  try {
    data.writeInterfaceToken(DESCIPTOR);
    data.writeString(name);
    data.writeInt(index);
    remote.transact(TRANSACTION_moveChild, data, reply, 0);
    reply.readException();
  } finally {
    reply.recycle();
    data.recycle();
  }
}
@Override
public void removeChild(String path) throws RemoteException {
  Parcel data = Parcel.obtain();
  Parcel reply = Parcel.obtain();
  try {
    data.writeInterfaceToken(DESCIPTOR);
    data.writeString(path);
    remote.transact(TRANSACTION_removeChild, data, reply, 0);
    reply.readException();
  } finally {
    reply.recycle();
    data.recycle();
  }
}
@Override
public void updateChild(String name, RectText img) throws RemoteException {
  Parcel data = Parcel.obtain();
  Parcel reply = Parcel.obtain();
  try {
    data.writeInterfaceToken(DESCIPTOR);
    data.writeString(name);
    ParcelHelper.writeTypedObject(data, img, 0);
    remote.transact(TRANSACTION_updateChild, data, reply, 0);
    reply.readException();
  } finally {
    reply.recycle();
    data.recycle();
  }
}
/**
 * The four ints are positional, so swapping two of them here or on the receiver exchanges values
 * without any error.
 */
@Override
public boolean insertPoint(String name, int layerIndex, int rowIndex, int height, int item) throws RemoteException {
  Parcel data = Parcel.obtain();
  Parcel reply = Parcel.obtain();
  try {
    data.writeInterfaceToken(DESCIPTOR);
    data.writeString(name);
    data.writeInt(layerIndex);
    data.writeInt(rowIndex);
    data.writeInt(height);
    data.writeInt(item);
    remote.transact(TRANSACTION_insertPoint, data, reply, 0);
    reply.readException();
    return 0 != reply.readInt();
  } finally {
    reply.recycle();
    data.recycle();
  }
}
@Override
public void showError(String str) {
  try {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try {
      data.writeInterfaceToken(DESCIPTOR);
      data.writeString(str);
      remote.transact(TRANSACTION_showError, data, reply, 0);
      reply.readException();
    } finally {
      reply.recycle();
      data.recycle();
    }
  } catch (Throwable t) {
    throw sneakyThrow(t);
  }
}
/**
 * The third parameter is data1 because data already names the request parcel. The three strings
 * are written in parameter order.
 */
@Override
public void initPage(String url, String argument, String data1) {
  try {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try {
      data.writeInterfaceToken(DESCIPTOR);
      data.writeString(url);
      data.writeString(argument);
      data.writeString(data1);
      remote.transact(TRANSACTION_initPage, data, reply, 0);
      reply.readException();
    } finally {
      reply.recycle();
      data.recycle();
    }
  } catch (Throwable t) {
    throw sneakyThrow(t);
  }
}
@Override
public void clearTouchListener() {
  try {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try {
      data.writeInterfaceToken(DESCIPTOR);
      remote.transact(TRANSACTION_clearTouchListener, data, reply, 0);
      reply.readException();
    } finally {
      reply.recycle();
      data.recycle();
    }
  } catch (Throwable t) {
    throw sneakyThrow(t);
  }
}
@Override
public String getTouchDelegate() throws RemoteException {
  Parcel data = Parcel.obtain();
  Parcel reply = Parcel.obtain();
  try {
    data.writeInterfaceToken(DESCIPTOR);
    remote.transact(TRANSACTION_getTouchDelegate, data, reply, 0);
    reply.readException();
    return reply.readString();
  } finally {
    reply.recycle();
    data.recycle();
  }
}
@Override
public void setTouchView(String url, String path) {
  try {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try {
      data.writeInterfaceToken(DESCIPTOR);
      data.writeString(url);
      data.writeString(path);
      remote.transact(TRANSACTION_setTouchView, data, reply, 0);
      reply.readException();
    } finally {
      reply.recycle();
      data.recycle();
    }
  } catch (Throwable t) {
    throw sneakyThrow(t);
  }
}
@Override
public void destroyPage(String url, String argument, byte[] data1) throws RemoteException {
  Parcel data = Parcel.obtain();
  Parcel reply = Parcel.obtain();
  try {
    data.writeInterfaceToken(DESCIPTOR);
    data.writeString(url);
    data.writeString(argument);
    // The bytes go last, after both strings, to match the receiver's read order.
    data.writeByteArray(data1);
    remote.transact(TRANSACTION_destroyPage, data, reply, 0);
    reply.readException();
  } finally {
    reply.recycle();
    data.recycle();
  }
}
@Override
public void onCreate(String name, String type) {
  try {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try {
      data.writeInterfaceToken(DESCIPTOR);
      data.writeString(name);
      data.writeString(type);
      remote.transact(TRANSACTION_onCreate, data, reply, 0);
      reply.readException();
    } finally {
      reply.recycle();
      data.recycle();
    }
  } catch (Throwable t) {
    throw sneakyThrow(t);
  }
}
@Override
public void onFailed(String name) throws RemoteException {
  Parcel data = Parcel.obtain();
  Parcel reply = Parcel.obtain();
  try {
    data.writeInterfaceToken(DESCIPTOR);
    data.writeString(name);
    remote.transact(TRANSACTION_onFailed, data, reply, 0);
    reply.readException();
  } finally {
    reply.recycle();
    data.recycle();
  }
}
@Override
public boolean[] getResults(String argument) throws RemoteException {
  Parcel data = Parcel.obtain();
  Parcel reply = Parcel.obtain();
  try {
    data.writeInterfaceToken(DESCIPTOR);
    data.writeString(argument);
    remote.transact(TRANSACTION_getResults, data, reply, 0);
    reply.readException();
    return reply.createBooleanArray();
  } finally {
    reply.recycle();
    data.recycle();
  }
}
@Override
public void setTextBytes(byte[] bytes) throws RemoteException {
  Parcel data = Parcel.obtain();
  Parcel reply = Parcel.obtain();
  try {
    data.writeInterfaceToken(DESCIPTOR);
    data.writeByteArray(bytes);
    remote.transact(TRANSACTION_setTextBytes, data, reply, 0);
    reply.readException();
  } finally {
    reply.recycle();
    data.recycle();
  }
}
@Override
public void init() throws RemoteException {
  Parcel data = Parcel.obtain();
  Parcel reply = Parcel.obtain();
  try {
    data.writeInterfaceToken(DESCIPTOR);
    remote.transact(TRANSACTION_init, data, reply, 0);
    reply.readException();
  } finally {
    reply.recycle();
    data.recycle();
  }
}
/**
 * The parameter is named data, so the request parcel here is ldata. setSmallFloat uses fdata for
 * the same reason, and initPage and destroyPage rename the parameter to data1 instead.
 */
@Override
public void notifyUrl(String data, String url) {
  try {
    Parcel ldata = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try {
      ldata.writeInterfaceToken(DESCIPTOR);
      ldata.writeString(data);
      ldata.writeString(url);
      remote.transact(TRANSACTION_notifyUrl, ldata, reply, 0);
      reply.readException();
    } finally {
      reply.recycle();
      ldata.recycle();
    }
  } catch (Throwable t) {
    throw sneakyThrow(t);
  }
}
@Override
public void setIconIds(int index, List<RectText> list) throws RemoteException {
  Parcel data = Parcel.obtain();
  Parcel reply = Parcel.obtain();
  try {
    data.writeInterfaceToken(DESCIPTOR);
    data.writeInt(index);
    ParcelHelper.writeTypedList(data, list, 0);
    remote.transact(TRANSACTION_setIconIds, data, reply, 0);
    reply.readException();
  } finally {
    reply.recycle();
    data.recycle();
  }
}
@Override
public void setParamBytes(int index, byte[] bytes) throws RemoteException {
  Parcel data = Parcel.obtain();
  Parcel reply = Parcel.obtain();
  try {
    data.writeInterfaceToken(DESCIPTOR);
    data.writeInt(index);
    data.writeByteArray(bytes);
    remote.transact(TRANSACTION_setParamBytes, data, reply, 0);
    reply.readException();
  } finally {
    reply.recycle();
    data.recycle();
  }
}
@Override
public void onInit(String path, String args) {
  try {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try {
      data.writeInterfaceToken(DESCIPTOR);
      data.writeString(path);
      data.writeString(args);
      remote.transact(TRANSACTION_onInit, data, reply, 0);
      reply.readException();
    } finally {
      reply.recycle();
      data.recycle();
    }
  } catch (Throwable t) {
    throw sneakyThrow(t);
  }
}
@Override
public void openPath(String path) throws RemoteException {
  Parcel data = Parcel.obtain();
  Parcel reply = Parcel.obtain();
  try {
    data.writeInterfaceToken(DESCIPTOR);
    data.writeString(path);
    remote.transact(TRANSACTION_openPath, data, reply, 0);
    reply.readException();
  } finally {
    reply.recycle();
    data.recycle();
  }
}
@Override
public String createDialogWindow(String name) throws RemoteException {
  Parcel data = Parcel.obtain();
  Parcel reply = Parcel.obtain();
  try {
    data.writeInterfaceToken(DESCIPTOR);
    data.writeString(name);
    remote.transact(TRANSACTION_createDialogWindow, data, reply, 0);
    reply.readException();
    return reply.readString();
  } finally {
    reply.recycle();
    data.recycle();
  }
}
@Override
public void setAdded(boolean run) throws RemoteException {
  Parcel data = Parcel.obtain();
  Parcel reply = Parcel.obtain();
  try {
    data.writeInterfaceToken(DESCIPTOR);
    data.writeInt(run ? 1 : 0);
    remote.transact(TRANSACTION_setAdded, data, reply, 0);
    reply.readException();
  } finally {
    reply.recycle();
    data.recycle();
  }
}
@Override
public boolean hasLocation() throws RemoteException {
  Parcel data = Parcel.obtain();
  Parcel reply = Parcel.obtain();
  try {
    data.writeInterfaceToken(DESCIPTOR);
    remote.transact(TRANSACTION_hasLocation, data, reply, 0);
    reply.readException();
    return 0 != reply.readInt();
  } finally {
    reply.recycle();
    data.recycle();
  }
}
@Override
public void restoreState() throws RemoteException {
  Parcel data = Parcel.obtain();
  Parcel reply = Parcel.obtain();
  try {
    data.writeInterfaceToken(DESCIPTOR);
    remote.transact(TRANSACTION_restoreState, data, reply, 0);
    reply.readException();
  } finally {
    reply.recycle();
    data.recycle();
  }
}
@Override
public int getActionCount() throws RemoteException {
  Parcel data = Parcel.obtain();
  Parcel reply = Parcel.obtain();
  try {
    data.writeInterfaceToken(DESCIPTOR);
    remote.transact(TRANSACTION_getActionCount, data, reply, 0);
    reply.readException();
    return reply.readInt();
  } finally {
    reply.recycle();
    data.recycle();
  }
}
@Override
public void setTapLayoutAnim(boolean value) throws RemoteException {
  Parcel data = Parcel.obtain();
  Parcel reply = Parcel.obtain();
  try {
    data.writeInterfaceToken(DESCIPTOR);
    data.writeInt(value ? 1 : 0);
    remote.transact(TRANSACTION_setTapLayoutAnim, data, reply, 0);
    reply.readException();
  } finally {
    reply.recycle();
    data.recycle();
  }
}
@Override
public List<String> getTextList(String popup) throws RemoteException {
  Parcel data = Parcel.obtain();
  Parcel reply = Parcel.obtain();
  try {
    data.writeInterfaceToken(DESCIPTOR);
    data.writeString(popup);
    remote.transact(TRANSACTION_getTextList, data, reply, 0);
    reply.readException();
    return reply.createStringArrayList();
  } finally {
    reply.recycle();
    data.recycle();
  }
}
@Override
public void setPos(boolean lock) throws RemoteException {
  Parcel data = Parcel.obtain();
  Parcel reply = Parcel.obtain();
  try {
    data.writeInterfaceToken(DESCIPTOR);
    data.writeInt(lock ? 1 : 0);
    remote.transact(TRANSACTION_setPos, data, reply, 0);
    reply.readException();
  } finally {
    reply.recycle();
    data.recycle();
  }
}
@Override
public String getPopup(String popup) throws RemoteException {
  Parcel data = Parcel.obtain();
  Parcel reply = Parcel.obtain();
  try {
    data.writeInterfaceToken(DESCIPTOR);
    data.writeString(popup);
    remote.transact(TRANSACTION_getPopup, data, reply, 0);
    reply.readException();
    return reply.readString();
  } finally {
    reply.recycle();
    data.recycle();
  }
}
@Override
public void showPopArea() throws RemoteException {
  Parcel data = Parcel.obtain();
  Parcel reply = Parcel.obtain();
  try {
    data.writeInterfaceToken(DESCIPTOR);
    remote.transact(TRANSACTION_showPopArea, data, reply, 0);
    reply.readException();
  } finally {
    reply.recycle();
    data.recycle();
  }
}
@Override
public void snapshotForWidget() throws RemoteException {
  Parcel data = Parcel.obtain();
  Parcel reply = Parcel.obtain();
  try {
    data.writeInterfaceToken(DESCIPTOR);
    remote.transact(TRANSACTION_snapshotForWidget, data, reply, 0);
    reply.readException();
  } finally {
    reply.recycle();
    data.recycle();
  }
}
@Override
public void rebuildWidget() throws RemoteException {
  Parcel data = Parcel.obtain();
  Parcel reply = Parcel.obtain();
  try {
    data.writeInterfaceToken(DESCIPTOR);
    remote.transact(TRANSACTION_rebuildWidget, data, reply, 0);
    reply.readException();
  } finally {
    reply.recycle();
    data.recycle();
  }
}
@Override
public void resetWithRestoredState() throws RemoteException {
  Parcel data = Parcel.obtain();
  Parcel reply = Parcel.obtain();
  try {
    data.writeInterfaceToken(DESCIPTOR);
    remote.transact(TRANSACTION_resetWithRestoredState, data, reply, 0);
    reply.readException();
  } finally {
    reply.recycle();
    data.recycle();
  }
}
@Override
public void reload(int index, List<LabeledRectText> value) throws RemoteException {
  Parcel data = Parcel.obtain();
  Parcel reply = Parcel.obtain();
  try {
    data.writeInterfaceToken(DESCIPTOR);
    data.writeInt(index);
    // The elements must be Parcelable LabeledRectText instances, matching the creator the receiver
    // reads with.
    ParcelHelper.writeTypedList(data, value, 0);
    remote.transact(TRANSACTION_reload, data, reply, 0);
    reply.readException();
  } finally {
    reply.recycle();
    data.recycle();
  }
}
/**
 * The int result is read before the inner finally recycles the reply. Failures surface unchecked.
 */
@Override
public int getIcon() {
  try {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try {
      data.writeInterfaceToken(DESCIPTOR);
      remote.transact(TRANSACTION_getIcon, data, reply, 0);
      reply.readException();
      return reply.readInt();
    } finally {
      reply.recycle();
      data.recycle();
    }
  } catch (Throwable t) {
    throw sneakyThrow(t);
  }
}
@Override
public void showSmallFloating() throws RemoteException {
  Parcel data = Parcel.obtain();
  Parcel reply = Parcel.obtain();
  try {
    data.writeInterfaceToken(DESCIPTOR);
    remote.transact(TRANSACTION_showSmallFloating, data, reply, 0);
    reply.readException();
  } finally {
    reply.recycle();
    data.recycle();
  }
}
@Override
public void hideSmallFloating() {
  try {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try {
      data.writeInterfaceToken(DESCIPTOR);
      remote.transact(TRANSACTION_hideSmallFloating, data, reply, 0);
      reply.readException();
    } finally {
      reply.recycle();
      data.recycle();
    }
  } catch (Throwable t) {
    throw sneakyThrow(t);
  }
}
@Override
public void hideSmallFloatingNow() throws RemoteException {
  Parcel data = Parcel.obtain();
  Parcel reply = Parcel.obtain();
  try {
    data.writeInterfaceToken(DESCIPTOR);
    remote.transact(TRANSACTION_hideSmallFloatingNow, data, reply, 0);
    reply.readException();
  } finally {
    reply.recycle();
    data.recycle();
  }
}
@Override
public void showSmallFloatNow() throws RemoteException {
  Parcel data = Parcel.obtain();
  Parcel reply = Parcel.obtain();
  try {
    data.writeInterfaceToken(DESCIPTOR);
    remote.transact(TRANSACTION_showSmallFloatNow, data, reply, 0);
    reply.readException();
  } finally {
    reply.recycle();
    data.recycle();
  }
}
/**
 * The parameter is named data, so the request parcel is fdata. The string comes first, then the
 * bitmap behind its 1/0 marker.
 */
@Override
public void setSmallFloat(String data, Bitmap bitmap) {
  try {
    Parcel fdata = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try {
      fdata.writeInterfaceToken(DESCIPTOR);
      fdata.writeString(data);
      ParcelHelper.writeTypedObject(fdata, bitmap, 0);
      remote.transact(TRANSACTION_setSmallFloat, fdata, reply, 0);
      reply.readException();
    } finally {
      reply.recycle();
      fdata.recycle();
    }
  } catch (Throwable t) {
    throw sneakyThrow(t);
  }
}
@Override
public void showDialog(String title) {
  try {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try {
      data.writeInterfaceToken(DESCIPTOR);
      data.writeString(title);
      remote.transact(TRANSACTION_showDialog, data, reply, 0);
      reply.readException();
    } finally {
      reply.recycle();
      data.recycle();
    }
  } catch (Throwable t) {
    throw sneakyThrow(t);
  }
}
@Override
public boolean isWidgetForeground(int pid, String pkg) throws RemoteException {
  Parcel data = Parcel.obtain();
  Parcel reply = Parcel.obtain();
  try {
    data.writeInterfaceToken(DESCIPTOR);
    // pid is written before pkg, to match the receiver's read order.
    data.writeInt(pid);
    data.writeString(pkg);
    remote.transact(TRANSACTION_isWidgetForeground, data, reply, 0);
    reply.readException();
    return 0 != reply.readInt();
  } finally {
    reply.recycle();
    data.recycle();
  }
}
@Override
public void forceSnapshot(byte[] args) throws RemoteException {
  Parcel data = Parcel.obtain();
  Parcel reply = Parcel.obtain();
  try {
    data.writeInterfaceToken(DESCIPTOR);
    data.writeByteArray(args);
    remote.transact(TRANSACTION_forceSnapshot, data, reply, 0);
    reply.readException();
  } finally {
    reply.recycle();
    data.recycle();
  }
}

// Rethrows any exception, checked or not, from a method that does not declare it.
@SuppressWarnings("unchecked")
private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
  // T is inferred as RuntimeException at every call site, and the cast is erased, so nothing is
  // checked at run time and the original throwable propagates as it is. The RuntimeException
  // return type exists only so callers can write throw sneakyThrow(t) and end the method. This
  // method never returns normally.
  throw (T) thrown;
}

    }
  }

  /**
   * Because this class is nested in an interface, it is implicitly public and static. Its private
   * methods are still reachable from Stub and Proxy, since all three sit in the same top-level
   * type. The layout written here must match what Parcel.createTypedArrayList and readTypedObject
   * read on the other side.
   */
  abstract class ParcelHelper {
    // Reads an object written by writeTypedObject; a leading 0 means null.
    private static <T> T readTypedObject(Parcel parcel, Parcelable.Creator<T> creator) {
      // Any nonzero marker counts as present, and the object's fields follow it directly. A 0
      // marker consumes nothing further.
      if (parcel.readInt() != 0) {
        return creator.createFromParcel(parcel);
      }
      return null;
    }

    // A null list is written as size -1.
    private static void writeTypedList(Parcel parcel, List<?> list, int flags) {
      // A size of -1 marks a null list, which createTypedArrayList turns back into null.
      if (list == null) {
        parcel.writeInt(-1);
        return;
      }
      // The size is read once and then the loop writes each element behind its own marker, so the
      // list must not change while it is being written. Example: the list [a, null] is written as
      // 2, 1, the fields of a, 0. A null list is just -1, and an empty list is just 0.
      int size = list.size();
      parcel.writeInt(size);
      for (int i = 0; i < size; i++) {
        // Each element is written through writeTypedObject, so a null element becomes a single 0
        // marker.
        writeTypedObject(parcel, (Parcelable) list.get(i), flags);
      }
    }

    // Writes a 1/0 presence marker before the object.
    private static void writeTypedObject(Parcel parcel, Parcelable parcelable, int flags) {
      if (parcelable != null) {
        parcel.writeInt(1);
        // The flags reach writeToParcel unchanged. The proxy calls all pass 0, while the
        // getScreenshot reply passes PARCELABLE_WRITE_RETURN_VALUE.
        parcelable.writeToParcel(parcel, flags);
        return;
      }
      // A null object is written as the single int 0, with no fields after it.
      parcel.writeInt(0);
    }
  }


  /**
   * The parameter order of each method here is the wire order used by both Stub and Proxy. Methods
   * declared without RemoteException cannot have implementations that throw checked exceptions,
   * but their proxy versions can still let a RemoteException escape unchecked.
   */
  public abstract void setRunning(boolean toggle) throws RemoteException;
  public abstract void setGroup(boolean active, boolean available) throws RemoteException;
  public abstract void removeGroup() throws RemoteException;
  /**
   * Carried over the wire by TRANSACTION_isVisible.
   */
  public abstract boolean isShown();
  public abstract boolean checkPermission(boolean all) throws RemoteException;
  public abstract boolean exportLogs(boolean log) throws RemoteException;
  public abstract void refresh() throws RemoteException;
  public abstract void applyAll() throws RemoteException;
  public abstract void setWindow(int x, int y, boolean flag) throws RemoteException;
  public abstract Bitmap getScreenshot() throws RemoteException;
  public abstract boolean isSearching() throws RemoteException;
  public abstract void setCandidateList(List<? extends Candidates.CandidateData> list, boolean flag) throws RemoteException;
  public abstract void updateCandidateList(List<? extends Candidates.CandidateData> list) throws RemoteException;
  public abstract void setTimeout(String name, long delay) throws RemoteException;
  public abstract void cancel(String name) throws RemoteException;
  public abstract void cancelAll(String tag) throws RemoteException;
  public abstract void assignGroup(String name, String group) throws RemoteException;
  public abstract void updateIcon(String name, long delay, int repeat, int flag);
  public abstract void registerCallback(GalnoNoListener listener) throws RemoteException;
  public abstract void unregisterCallback(GalnoNoListener listener);
  public abstract void setBounds(int x, int y, boolean immediate, int duration) throws RemoteException;
  public abstract void reset() throws RemoteException;
  public abstract void scrollTo(String name) throws RemoteException;
  public abstract void fillTo() throws RemoteException;
  public abstract String setList(String path, String args) throws RemoteException;
  public abstract void addShortcut(String name, String label, String icon, boolean x) throws RemoteException;
  public abstract void restore(String name);
  public abstract void setPauseAnimation(int index) throws RemoteException;
  public abstract void setIconized(String name, boolean flag) throws RemoteException;
  public abstract void initialize() throws RemoteException;
  public abstract List<String> recognizeText(Bitmap bitmap) throws RemoteException;
  public abstract void unregisterTtsCallback(boolean enabled) throws RemoteException;
  public abstract void markDestroyed() throws RemoteException;
  public abstract int getFocused() throws RemoteException;
  public abstract void setFromRect(int x, int y);
  public abstract boolean hasButtonActions() throws RemoteException;
  public abstract void setText(String name, RectText rt) throws RemoteException;
  public abstract String getDismissingText(boolean flag);
  public abstract void setPageChangeAnimation(String value);
  public abstract void addIcon(String type, String name, String icon);
  public abstract int removeIcon(String name) throws RemoteException;
  public abstract int getIconVisibility(String name) throws RemoteException;
  public abstract void setIconPauseAnimation(boolean pause, int active) throws RemoteException;
  public abstract boolean isFullMode() throws RemoteException;
  public abstract void setRectTextList(List<RectText> list) throws RemoteException;
  public abstract void changeLevel(int icon, String title) throws RemoteException;
  public abstract String getAlias() throws RemoteException;
  public abstract boolean isIconExist() throws RemoteException;
  public abstract void setFlags(int flags) throws RemoteException;
  public abstract boolean isBookmarkVisible() throws RemoteException;
  public abstract boolean toggleActiveHide() throws RemoteException;
  public abstract void pause() throws RemoteException;
  public abstract void updateTitleText() throws RemoteException;
  public abstract boolean checkSize() throws RemoteException;
  public abstract void refreshMenuIds() throws RemoteException;
  public abstract String getParamString();
  public abstract void selectChild(String id) throws RemoteException;
  public abstract void moveChild(String name, int index) throws RemoteException;
  public abstract void removeChild(String path) throws RemoteException;
  public abstract void updateChild(String name, RectText img) throws RemoteException;
  public abstract boolean insertPoint(String name, int layerIndex, int rowIndex, int height, int item) throws RemoteException;
  public abstract void showError(String str);
  public abstract void initPage(String url, String argument, String data);
  public abstract void clearTouchListener();
  public abstract String getTouchDelegate() throws RemoteException;
  public abstract void setTouchView(String url, String path);
  public abstract void destroyPage(String url, String argument, byte[] data) throws RemoteException;
  public abstract void onCreate(String name, String type);
  public abstract void onFailed(String name) throws RemoteException;
  public abstract boolean[] getResults(String argument) throws RemoteException;
  public abstract void setTextBytes(byte[] bytes) throws RemoteException;
  public abstract void init() throws RemoteException;
  public abstract void notifyUrl(String data, String url);
  public abstract void setIconIds(int index, List<RectText> list) throws RemoteException;
  public abstract void setParamBytes(int index, byte[] bytes) throws RemoteException;
  public abstract void onInit(String path, String args);
  public abstract void openPath(String path) throws RemoteException;
  public abstract String createDialogWindow(String name) throws RemoteException;
  public abstract void setAdded(boolean run) throws RemoteException;
  public abstract boolean hasLocation() throws RemoteException;
  public abstract void restoreState() throws RemoteException;
  public abstract int getActionCount() throws RemoteException;
  public abstract void setTapLayoutAnim(boolean value) throws RemoteException;
  public abstract List<String> getTextList(String popup) throws RemoteException;
  public abstract void setPos(boolean lock) throws RemoteException;
  public abstract String getPopup(String popup) throws RemoteException;
  public abstract void showPopArea() throws RemoteException;
  public abstract void snapshotForWidget() throws RemoteException;
  public abstract void rebuildWidget() throws RemoteException;
  public abstract void resetWithRestoredState() throws RemoteException;
  public abstract void reload(int index, List<LabeledRectText> value) throws RemoteException;
  public abstract int getIcon();
  public abstract void showSmallFloating() throws RemoteException;
  public abstract void hideSmallFloating();
  public abstract void hideSmallFloatingNow() throws RemoteException;
  public abstract void showSmallFloatNow() throws RemoteException;
  public abstract void setSmallFloat(String data, Bitmap bitmap);
  public abstract void showDialog(String title);
  public abstract boolean isWidgetForeground(int pid, String pkg) throws RemoteException;
  /**
   * The bytes may be null; the receiver gets null back, which stays distinct from an empty array.
   */
  public abstract void forceSnapshot(byte[] args) throws RemoteException;
}
