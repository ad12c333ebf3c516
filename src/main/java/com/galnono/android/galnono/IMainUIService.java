/*
 * Carries one hundred numbered calls for a UI service between processes over Android Binder.
 * Stub.asInterface turns an IBinder into an IMainUIService, returning the local Stub when the
 * object lives in the same process and otherwise a Proxy around the binder. Each Proxy method
 * writes the interface token and its arguments into a pooled Parcel, makes a blocking transact,
 * rethrows remote failures through readException and decodes the result. Stub.onTransact mirrors
 * this: it checks the token, reads the arguments in the same order, calls the subclass's method
 * and writes a no-exception header before any result. A call's code, argument order and types must
 * therefore change in its Proxy method and its onTransact case together.
 */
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

import app.capture.CandidateData;

import java.util.List;

/**
 * Extending IInterface makes every implementation, whether a Stub subclass or a Proxy, hand back
 * the IBinder that stands for it. Each abstract method at the end of the interface declares
 * RemoteException because a call through a Proxy can fail in transport as well as in the remote
 * method.
 */
public interface IMainUIService extends IInterface
{

  /**
   * A service extends Stub, implements the abstract methods and hands the Stub out as its binder.
   * Binder then delivers each incoming transaction to onTransact, which decodes it and calls those
   * methods. For callers in other processes that happens on Binder's thread pool, so an
   * implementation can be entered by several callers at once.
   */
  public static abstract class Stub extends Binder implements IMainUIService
  {
    /**
     * Used three ways. The Proxy writes it at the start of every request, onTransact checks it
     * with enforceInterface, and attachInterface and queryLocalInterface use it as the key for the
     * in-process shortcut. Both sides must hold exactly the same string, or every numbered call is
     * rejected before its arguments are read.
     */
    private static final String DESCIPTOR = "com.galnono.android.galnono.IMainUIService";
    /**
     * The codes start at 1, the value of IBinder.FIRST_CALL_TRANSACTION, and run without gaps to
     * 100. Each one is the only thing tying a Proxy method to its onTransact case. They must stay
     * unique and inside the FIRST to LAST_CALL_TRANSACTION range, because onTransact checks the
     * interface token only for codes in that range.
     */
    static final int TRANSACTION_setRunning = 1;
    static final int TRANSACTION_setWindow = 2;
    static final int TRANSACTION_hideAll = 3;
    static final int TRANSACTION_isShown = 4;
    static final int TRANSACTION_lockScreen = 5;
    static final int TRANSACTION_enableFeature = 6;
    static final int TRANSACTION_refresh = 7;
    static final int TRANSACTION_restart = 8;
    static final int TRANSACTION_setAnchor = 9;
    static final int TRANSACTION_getScreenshot = 10;
    static final int TRANSACTION_isSearching = 11;
    static final int TRANSACTION_showItems = 12;
    static final int TRANSACTION_setList = 13;
    static final int TRANSACTION_setTimeout = 14;
    static final int TRANSACTION_cancel = 15;
    static final int TRANSACTION_removeItem = 16;
    static final int TRANSACTION_setAlias = 17;
    static final int TRANSACTION_scheduleTask = 18;
    static final int TRANSACTION_registerCallback = 19;
    static final int TRANSACTION_unregisterCallback = 20;
    static final int TRANSACTION_setBounds = 21;
    static final int TRANSACTION_reset = 22;
    static final int TRANSACTION_hideItem = 23;
    static final int TRANSACTION_destroy = 24;
    static final int TRANSACTION_getValue = 25;
    static final int TRANSACTION_addShortcut = 26;
    static final int TRANSACTION_openPage = 27;
    static final int TRANSACTION_setStatus = 28;
    static final int TRANSACTION_setOption = 29;
    static final int TRANSACTION_initialize = 30;
    static final int TRANSACTION_recognizeText = 31;
    static final int TRANSACTION_setEnabled = 32;
    static final int TRANSACTION_dismiss = 33;
    static final int TRANSACTION_getHeight = 34;
    static final int TRANSACTION_setSize = 35;
    static final int TRANSACTION_isRunning = 36;
    static final int TRANSACTION_setBookmark = 37;
    static final int TRANSACTION_getTitleText = 38;
    static final int TRANSACTION_removeGroup = 39;
    static final int TRANSACTION_sendEvent = 40;
    static final int TRANSACTION_getPriority = 41;
    static final int TRANSACTION_findIndex = 42;
    static final int TRANSACTION_setDimming = 43;
    static final int TRANSACTION_isLocked = 44;
    static final int TRANSACTION_setAppList = 45;
    static final int TRANSACTION_setTitle = 46;
    static final int TRANSACTION_getName = 47;
    static final int TRANSACTION_isMuted = 48;
    static final int TRANSACTION_setPosition = 49;
    static final int TRANSACTION_isEnabledState = 50;
    static final int TRANSACTION_isActive = 51;
    static final int TRANSACTION_pause = 52;
    static final int TRANSACTION_collapse = 53;
    static final int TRANSACTION_isSupported = 54;
    static final int TRANSACTION_expand = 55;
    static final int TRANSACTION_getTag = 56;
    static final int TRANSACTION_removeTask = 57;
    static final int TRANSACTION_setSortOrder = 58;
    static final int TRANSACTION_deleteItem = 59;
    static final int TRANSACTION_setItem = 60;
    static final int TRANSACTION_isInArea = 61;
    static final int TRANSACTION_showTip = 62;
    static final int TRANSACTION_addItem = 63;
    static final int TRANSACTION_clearCache = 64;
    static final int TRANSACTION_getPath = 65;
    static final int TRANSACTION_bindAction = 66;
    static final int TRANSACTION_saveData = 67;
    static final int TRANSACTION_putValue = 68;
    static final int TRANSACTION_clearName = 69;
    static final int TRANSACTION_getFlags = 70;
    static final int TRANSACTION_applyConfig = 71;
    static final int TRANSACTION_clearAll = 72;
    static final int TRANSACTION_setPreference = 73;
    static final int TRANSACTION_setItems = 74;
    static final int TRANSACTION_writeData = 75;
    static final int TRANSACTION_putPair = 76;
    static final int TRANSACTION_closeDialog = 77;
    static final int TRANSACTION_getLabel = 78;
    static final int TRANSACTION_setFloating = 79;
    static final int TRANSACTION_isHidden = 80;
    static final int TRANSACTION_rebuild = 81;
    static final int TRANSACTION_getMode = 82;
    static final int TRANSACTION_setFlag = 83;
    static final int TRANSACTION_getStrings = 84;
    static final int TRANSACTION_setFullscreen = 85;
    static final int TRANSACTION_getDisplayName = 86;
    static final int TRANSACTION_show = 87;
    static final int TRANSACTION_hideWindow = 88;
    static final int TRANSACTION_finish = 89;
    static final int TRANSACTION_cancelAll = 90;
    static final int TRANSACTION_updateList = 91;
    static final int TRANSACTION_getIndex = 92;
    static final int TRANSACTION_restore = 93;
    static final int TRANSACTION_prepare = 94;
    static final int TRANSACTION_cleanup = 95;
    static final int TRANSACTION_resume = 96;
    static final int TRANSACTION_updateIcon = 97;
    static final int TRANSACTION_showMessage = 98;
    static final int TRANSACTION_checkPermission = 99;
    /**
     * This is the highest code. A new call takes the next free number and needs three things to
     * match: a case in onTransact, a Proxy method and an abstract declaration. Without the case,
     * its transactions fall through to Binder's own handler.
     */
    static final int TRANSACTION_handleData = 100;

    /**
     * Registering this object under the descriptor is what lets queryLocalInterface find it later,
     * so callers in the same process get the Stub itself instead of a Proxy.
     */
    public Stub() { attachInterface(this, DESCIPTOR); }

    /**
     * Works in three cases. A null binder yields null. A binder registered in this process under
     * the same descriptor yields that very object. Any other binder is wrapped in a Proxy, so from
     * then on every call is parceled and sent through transact.
     */
    public static IMainUIService asInterface(IBinder obj) {
      if (obj == null) { return null; }
      IInterface iin = obj.queryLocalInterface(DESCIPTOR);
      // In the in-process case no parceling happens. Lists, byte arrays and Bitmaps reach the
      // implementation as the caller's own objects, and exceptions thrown by the implementation
      // reach the caller directly rather than through readException.
      if ((iin != null) && (iin instanceof IMainUIService)) { return (IMainUIService) iin; }
      // A new Proxy is built on every call, so two lookups of the same binder give two distinct
      // Proxy objects. Both still return the same remote binder from asBinder.
      return new Proxy(obj);
    }

    @Override
    public IBinder asBinder() { return this; }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      // INTERFACE_TRANSACTION lies outside this range, so a descriptor query needs no token. For
      // codes 1 through 100, a missing or different token makes enforceInterface throw
      // SecurityException before any argument is read or any method is called.
      if ((code >= IBinder.FIRST_CALL_TRANSACTION) && (code <= IBinder.LAST_CALL_TRANSACTION)) {
        data.enforceInterface(DESCIPTOR);
      }
      // Every case reads its arguments in the order the proxy wrote them, and Java evaluates call
      // arguments left to right, so the reads happen in parameter order. For example, setAnchor
      // reads x, then y, then the flag. Swapping two same-typed parameters on one side only still
      // decodes without error but silently exchanges the values. Booleans travel as ints, and any
      // nonzero int reads as true. writeNoException must come before any result, because the proxy
      // calls readException before reading one. If the implementation throws, the code after the
      // call is not reached and no result is written.
      switch (code) {
        // Answers the framework's descriptor query with the same string the token carries, and
        // leaves the request parcel unread.
        case INTERFACE_TRANSACTION: { reply.writeString(DESCIPTOR); return true; }
        case TRANSACTION_setRunning: { this.setRunning(0 != data.readInt()); reply.writeNoException(); return true; }
        case TRANSACTION_setWindow: { this.setWindow(0 != data.readInt(), 0 != data.readInt()); reply.writeNoException(); return true; }
        case TRANSACTION_hideAll: { this.hideAll(); reply.writeNoException(); return true; }
        // Every boolean result follows this layout: the no-exception header, then 1 or 0.
        // Proxy.isShown reads the header through readException and then turns the int back into a
        // boolean.
        case TRANSACTION_isShown: { boolean _result = this.isShown(); reply.writeNoException(); reply.writeInt(_result ? 1 : 0); return true; }
        case TRANSACTION_lockScreen: { boolean _result = this.lockScreen(0 != data.readInt()); reply.writeNoException(); reply.writeInt(_result ? 1 : 0); return true; }
        case TRANSACTION_enableFeature: { boolean _result = this.enableFeature(0 != data.readInt()); reply.writeNoException(); reply.writeInt(_result ? 1 : 0); return true; }
        case TRANSACTION_refresh: { this.refresh(); reply.writeNoException(); return true; }
        case TRANSACTION_restart: { this.restart(); reply.writeNoException(); return true; }
        case TRANSACTION_setAnchor: { this.setAnchor(data.readInt(), data.readInt(), 0 != data.readInt()); reply.writeNoException(); return true; }
        // The return-value flag is passed to the Bitmap's writeToParcel here, while Proxy-side
        // writes pass 0. A null screenshot goes out as a single 0 marker, and the Proxy's
        // readTypedObject turns that into null.
        case TRANSACTION_getScreenshot: { Bitmap _result = this.getScreenshot(); reply.writeNoException(); ParcelHelper.writeTypedObject(reply, _result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE); return true; }
        case TRANSACTION_isSearching: { boolean _result = this.isSearching(); reply.writeNoException(); reply.writeInt(_result ? 1 : 0); return true; }
        // createTypedArrayList first reads the count that ParcelHelper.writeTypedList wrote, then
        // one marker-prefixed element per count. A count of -1 yields a null list, and a 0 marker
        // yields a null element. For example, count 2, then marker 1 with an item, then marker 0
        // decodes as a two-element list whose second entry is null. The flag is read only after
        // the whole list.
        case TRANSACTION_showItems: { this.showItems(data.createTypedArrayList(CandidateData.CREATOR), 0 != data.readInt()); reply.writeNoException(); return true; }
        case TRANSACTION_setList: { this.setList(data.createTypedArrayList(CandidateData.CREATOR)); reply.writeNoException(); return true; }
        // The long is read with readLong to match the Proxy's writeLong. Reading it as an int
        // instead would leave half of it unread and shift every field after it.
        case TRANSACTION_setTimeout: { this.setTimeout(data.readString(), data.readLong()); reply.writeNoException(); return true; }
        case TRANSACTION_cancel: { this.cancel(data.readString()); reply.writeNoException(); return true; }
        case TRANSACTION_removeItem: { this.removeItem(data.readString()); reply.writeNoException(); return true; }
        case TRANSACTION_setAlias: { this.setAlias(data.readString(), data.readString()); reply.writeNoException(); return true; }
        // Four fields are read: a string, a long and then two ints. The Proxy writes them in
        // exactly this order, and the two ints can be told apart only by their position.
        case TRANSACTION_scheduleTask: { this.scheduleTask(data.readString(), data.readLong(), data.readInt(), data.readInt()); reply.writeNoException(); return true; }
        // The listener's binder is read back and wrapped by GalnoNoServiceCallback.GalnoNoServiceCallbackStub.asInterface. The
        // binder is null when the caller passed a null listener.
        case TRANSACTION_registerCallback: { this.registerCallback(GalnoNoServiceCallback.GalnoNoServiceCallbackStub.asInterface(data.readStrongBinder())); reply.writeNoException(); return true; }
        case TRANSACTION_unregisterCallback: { this.unregisterCallback(GalnoNoServiceCallback.GalnoNoServiceCallbackStub.asInterface(data.readStrongBinder())); reply.writeNoException(); return true; }
        // All four values are ints on the wire, including the boolean between y and duration. Only
        // their position tells them apart, so the Proxy's write order and this read order must
        // stay identical.
        case TRANSACTION_setBounds: { this.setBounds(data.readInt(), data.readInt(), 0 != data.readInt(), data.readInt()); reply.writeNoException(); return true; }
        case TRANSACTION_reset: { this.reset(); reply.writeNoException(); return true; }
        case TRANSACTION_hideItem: { this.hideItem(data.readString()); reply.writeNoException(); return true; }
        case TRANSACTION_destroy: { this.destroy(); reply.writeNoException(); return true; }
        // Two strings go in and one comes back. A null result is written as a null string, and the
        // Proxy's readString returns null.
        case TRANSACTION_getValue: { String _result = this.getValue(data.readString(), data.readString()); reply.writeNoException(); reply.writeString(_result); return true; }
        // Three strings are read, then the flag as an int. A mix-up among name, label and icon on
        // either side would still decode, just into the wrong parameters.
        case TRANSACTION_addShortcut: { this.addShortcut(data.readString(), data.readString(), data.readString(), 0 != data.readInt()); reply.writeNoException(); return true; }
        case TRANSACTION_openPage: { this.openPage(data.readString()); reply.writeNoException(); return true; }
        case TRANSACTION_setStatus: { this.setStatus(data.readInt()); reply.writeNoException(); return true; }
        case TRANSACTION_setOption: { this.setOption(data.readString(), 0 != data.readInt()); reply.writeNoException(); return true; }
        case TRANSACTION_initialize: { this.initialize(); reply.writeNoException(); return true; }
        // The Bitmap comes in behind ParcelHelper's presence marker and may be null. The list
        // comes back through writeStringList, and the Proxy rebuilds it with
        // createStringArrayList, which keeps a null list null.
        case TRANSACTION_recognizeText: { List<String> _result = this.recognizeText(ParcelHelper.readTypedObject(data, Bitmap.CREATOR)); reply.writeNoException(); reply.writeStringList(_result); return true; }
        case TRANSACTION_setEnabled: { this.setEnabled(0 != data.readInt()); reply.writeNoException(); return true; }
        case TRANSACTION_dismiss: { this.dismiss(); reply.writeNoException(); return true; }
        case TRANSACTION_getHeight: { int _result = this.getHeight(); reply.writeNoException(); reply.writeInt(_result); return true; }
        case TRANSACTION_setSize: { this.setSize(data.readInt(), data.readInt()); reply.writeNoException(); return true; }
        case TRANSACTION_isRunning: { boolean _result = this.isRunning(); reply.writeNoException(); reply.writeInt(_result ? 1 : 0); return true; }
        // The string is read first, then ParcelHelper's marker and, when that marker is nonzero,
        // the RectText fields. This matches writeString followed by writeTypedObject in the Proxy.
        case TRANSACTION_setBookmark: { this.setBookmark(data.readString(), ParcelHelper.readTypedObject(data, RectText.CREATOR)); reply.writeNoException(); return true; }
        // The flag is decoded before the call, and the string result is written only after the
        // no-exception header.
        case TRANSACTION_getTitleText: { String _result = this.getTitleText(0 != data.readInt()); reply.writeNoException(); reply.writeString(_result); return true; }
        case TRANSACTION_removeGroup: { this.removeGroup(data.readString()); reply.writeNoException(); return true; }
        case TRANSACTION_sendEvent: { this.sendEvent(data.readString(), data.readString(), data.readString()); reply.writeNoException(); return true; }
        case TRANSACTION_getPriority: { int _result = this.getPriority(data.readString()); reply.writeNoException(); reply.writeInt(_result); return true; }
        case TRANSACTION_findIndex: { int _result = this.findIndex(data.readString()); reply.writeNoException(); reply.writeInt(_result); return true; }
        // The boolean comes before the int, the reverse of setAnchor's ordering of ints before the
        // flag.
        case TRANSACTION_setDimming: { this.setDimming(0 != data.readInt(), data.readInt()); reply.writeNoException(); return true; }
        case TRANSACTION_isLocked: { boolean _result = this.isLocked(); reply.writeNoException(); reply.writeInt(_result ? 1 : 0); return true; }
        case TRANSACTION_setAppList: { this.setAppList(data.createTypedArrayList(RectText.CREATOR)); reply.writeNoException(); return true; }
        // The int comes before the string, matching setTitle(icon, title).
        case TRANSACTION_setTitle: { this.setTitle(data.readInt(), data.readString()); reply.writeNoException(); return true; }
        case TRANSACTION_getName: { String _result = this.getName(); reply.writeNoException(); reply.writeString(_result); return true; }
        case TRANSACTION_isMuted: { boolean _result = this.isMuted(); reply.writeNoException(); reply.writeInt(_result ? 1 : 0); return true; }
        case TRANSACTION_setPosition: { this.setPosition(data.readInt()); reply.writeNoException(); return true; }
        case TRANSACTION_isEnabledState: { boolean _result = this.isEnabledState(); reply.writeNoException(); reply.writeInt(_result ? 1 : 0); return true; }
        case TRANSACTION_isActive: { boolean _result = this.isActive(); reply.writeNoException(); reply.writeInt(_result ? 1 : 0); return true; }
        case TRANSACTION_pause: { this.pause(); reply.writeNoException(); return true; }
        case TRANSACTION_collapse: { this.collapse(); reply.writeNoException(); return true; }
        case TRANSACTION_isSupported: { boolean _result = this.isSupported(); reply.writeNoException(); reply.writeInt(_result ? 1 : 0); return true; }
        case TRANSACTION_expand: { this.expand(); reply.writeNoException(); return true; }
        case TRANSACTION_getTag: { String _result = this.getTag(); reply.writeNoException(); reply.writeString(_result); return true; }
        case TRANSACTION_removeTask: { this.removeTask(data.readString()); reply.writeNoException(); return true; }
        case TRANSACTION_setSortOrder: { this.setSortOrder(data.readString(), data.readInt()); reply.writeNoException(); return true; }
        case TRANSACTION_deleteItem: { this.deleteItem(data.readString()); reply.writeNoException(); return true; }
        // Same layout as setBookmark: a string, then a marked RectText.
        case TRANSACTION_setItem: { this.setItem(data.readString(), ParcelHelper.readTypedObject(data, RectText.CREATOR)); reply.writeNoException(); return true; }
        // One string is followed by four ints in parameter order: layerIndex, rowIndex, height,
        // item. Because all four share a type, an ordering mistake on either side still decodes
        // without error.
        case TRANSACTION_isInArea: { boolean _result = this.isInArea(data.readString(), data.readInt(), data.readInt(), data.readInt(), data.readInt()); reply.writeNoException(); reply.writeInt(_result ? 1 : 0); return true; }
        case TRANSACTION_showTip: { this.showTip(data.readString()); reply.writeNoException(); return true; }
        case TRANSACTION_addItem: { this.addItem(data.readString(), data.readString(), data.readString()); reply.writeNoException(); return true; }
        case TRANSACTION_clearCache: { this.clearCache(); reply.writeNoException(); return true; }
        case TRANSACTION_getPath: { String _result = this.getPath(); reply.writeNoException(); reply.writeString(_result); return true; }
        case TRANSACTION_bindAction: { this.bindAction(data.readString(), data.readString()); reply.writeNoException(); return true; }
        // Two strings come first, then the byte array. createByteArray returns null when the Proxy
        // sent a null array, since writeByteArray marks null with a negative length.
        case TRANSACTION_saveData: { this.saveData(data.readString(), data.readString(), data.createByteArray()); reply.writeNoException(); return true; }
        case TRANSACTION_putValue: { this.putValue(data.readString(), data.readString()); reply.writeNoException(); return true; }
        case TRANSACTION_clearName: { this.clearName(data.readString()); reply.writeNoException(); return true; }
        // A boolean array result goes out through writeBooleanArray, which writes the length and
        // then one int per element. The Proxy rebuilds it with createBooleanArray, and a null
        // array stays null.
        case TRANSACTION_getFlags: { boolean[] _result = this.getFlags(data.readString()); reply.writeNoException(); reply.writeBooleanArray(_result); return true; }
        case TRANSACTION_applyConfig: { this.applyConfig(data.createByteArray()); reply.writeNoException(); return true; }
        case TRANSACTION_clearAll: { this.clearAll(); reply.writeNoException(); return true; }
        case TRANSACTION_setPreference: { this.setPreference(data.readString(), data.readString()); reply.writeNoException(); return true; }
        // The int index comes before the list, so the count that createTypedArrayList reads is the
        // second int in the request after the token.
        case TRANSACTION_setItems: { this.setItems(data.readInt(), data.createTypedArrayList(RectText.CREATOR)); reply.writeNoException(); return true; }
        case TRANSACTION_writeData: { this.writeData(data.readInt(), data.createByteArray()); reply.writeNoException(); return true; }
        case TRANSACTION_putPair: { this.putPair(data.readString(), data.readString()); reply.writeNoException(); return true; }
        case TRANSACTION_closeDialog: { this.closeDialog(data.readString()); reply.writeNoException(); return true; }
        case TRANSACTION_getLabel: { String _result = this.getLabel(data.readString()); reply.writeNoException(); reply.writeString(_result); return true; }
        case TRANSACTION_setFloating: { this.setFloating(0 != data.readInt()); reply.writeNoException(); return true; }
        case TRANSACTION_isHidden: { boolean _result = this.isHidden(); reply.writeNoException(); reply.writeInt(_result ? 1 : 0); return true; }
        case TRANSACTION_rebuild: { this.rebuild(); reply.writeNoException(); return true; }
        case TRANSACTION_getMode: { int _result = this.getMode(); reply.writeNoException(); reply.writeInt(_result); return true; }
        case TRANSACTION_setFlag: { this.setFlag(0 != data.readInt()); reply.writeNoException(); return true; }
        // Takes one string and answers with a string list. A null list from the implementation
        // reaches the Proxy caller as null.
        case TRANSACTION_getStrings: { List<String> _result = this.getStrings(data.readString()); reply.writeNoException(); reply.writeStringList(_result); return true; }
        case TRANSACTION_setFullscreen: { this.setFullscreen(0 != data.readInt()); reply.writeNoException(); return true; }
        case TRANSACTION_getDisplayName: { String _result = this.getDisplayName(data.readString()); reply.writeNoException(); reply.writeString(_result); return true; }
        case TRANSACTION_show: { this.show(); reply.writeNoException(); return true; }
        case TRANSACTION_hideWindow: { this.hideWindow(); reply.writeNoException(); return true; }
        case TRANSACTION_finish: { this.finish(); reply.writeNoException(); return true; }
        case TRANSACTION_cancelAll: { this.cancelAll(); reply.writeNoException(); return true; }
        // Same layout as setItems, but the elements are LabeledRectText.
        case TRANSACTION_updateList: { this.updateList(data.readInt(), data.createTypedArrayList(LabeledRectText.CREATOR)); reply.writeNoException(); return true; }
        case TRANSACTION_getIndex: { int _result = this.getIndex(); reply.writeNoException(); reply.writeInt(_result); return true; }
        case TRANSACTION_restore: { this.restore(); reply.writeNoException(); return true; }
        case TRANSACTION_prepare: { this.prepare(); reply.writeNoException(); return true; }
        case TRANSACTION_cleanup: { this.cleanup(); reply.writeNoException(); return true; }
        case TRANSACTION_resume: { this.resume(); reply.writeNoException(); return true; }
        // The string is read first, then the marker-prefixed Bitmap, which decodes as null when
        // the Proxy sent a 0 marker.
        case TRANSACTION_updateIcon: { this.updateIcon(data.readString(), ParcelHelper.readTypedObject(data, Bitmap.CREATOR)); reply.writeNoException(); return true; }
        case TRANSACTION_showMessage: { this.showMessage(data.readString()); reply.writeNoException(); return true; }
        // The int is read before the string, mirroring the Proxy's writeInt then writeString. The
        // boolean answer goes back as 1 or 0 after the header.
        case TRANSACTION_checkPermission: { boolean _result = this.checkPermission(data.readInt(), data.readString()); reply.writeNoException(); reply.writeInt(_result ? 1 : 0); return true; }
        case TRANSACTION_handleData: { this.handleData(data.createByteArray()); reply.writeNoException(); return true; }
        // Unrecognised codes leave the switch instead of returning, so the call below can handle
        // them.
        default: { break; }
      }
      // Binder's own handler deals with the framework's control codes, such as dump requests, and
      // returns false for any other code.
      return super.onTransact(code, data, reply, flags);
    }

    /**
     * Created only by asInterface, for a binder that queryLocalInterface did not resolve to a
     * local object. Apart from the remote binder it keeps no fields; each call obtains its own
     * pair of Parcels.
     */
    private static class Proxy implements IMainUIService {
      /**
       * The target of every transact. asBinder returns it, so passing a Proxy back through Binder
       * forwards the original remote object rather than wrapping the Proxy.
       */
      private IBinder remote;

      Proxy(IBinder remote) { this.remote = remote; }

      /**
       * Returning the remote binder rather than this means two Proxies for the same service
       * compare equal through asBinder.
       */
      @Override
      public IBinder asBinder() { return remote; }

/**
 * Shared pattern of the Proxy methods: obtain request and reply Parcels from the pool, write the
 * token and then the arguments, make a synchronous transact, let readException rethrow anything
 * the remote side reported, then read any result. The finally block recycles both Parcels on every
 * path, including when transact throws RemoteException.
 */
@Override
public void setRunning(boolean toggle) throws RemoteException {
  Parcel data = Parcel.obtain();
  Parcel reply = Parcel.obtain();
  try {
    data.writeInterfaceToken(DESCIPTOR);
    data.writeInt(toggle ? 1 : 0);
    // Flags 0 makes this a two-way call. The calling thread waits until the remote method has
    // returned and the reply has been filled in, so a slow implementation stalls the caller for
    // the whole time.
    remote.transact(TRANSACTION_setRunning, data, reply, 0);
    // Even with no result to read, this step is needed: it is the only place where a failure that
    // the remote side reported in the reply is raised on the caller's side.
    reply.readException();
  } finally {
    // Both Parcels go back to the pool here, and neither may be used after recycle. That is why
    // every result is read inside the try.
    reply.recycle();
    data.recycle();
  }
}
/**
 * The two booleans go out as two 1/0 ints, active first. onTransact reads them in the same order.
 */
@Override
public void setWindow(boolean active, boolean available) throws RemoteException {
  Parcel data = Parcel.obtain();
  Parcel reply = Parcel.obtain();
  try {
    data.writeInterfaceToken(DESCIPTOR);
    data.writeInt(active ? 1 : 0);
    data.writeInt(available ? 1 : 0);
    remote.transact(TRANSACTION_setWindow, data, reply, 0);
    reply.readException();
  } finally {
    reply.recycle();
    data.recycle();
  }
}
@Override
public void hideAll() throws RemoteException {
  Parcel data = Parcel.obtain();
  Parcel reply = Parcel.obtain();
  try {
    data.writeInterfaceToken(DESCIPTOR);
    remote.transact(TRANSACTION_hideAll, data, reply, 0);
    reply.readException();
  } finally {
    reply.recycle();
    data.recycle();
  }
}
/**
 * This method drops the throws clause. The outer try covers obtain, transact and readException,
 * and the catch passes anything thrown, RemoteException included, unchanged through sneakyThrow.
 * Callers that hold the object as IMainUIService still see the declared RemoteException. The other
 * methods without a throws clause follow the same pattern.
 */
@Override
public boolean isShown() {
  try {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try {
      data.writeInterfaceToken(DESCIPTOR);
      // This sends the isShown code.
      remote.transact(TRANSACTION_isShown, data, reply, 0);
      reply.readException();
      // Any nonzero int counts as true, which matches the 1 or 0 that onTransact writes for a
      // boolean result.
      return 0 != reply.readInt();
    } finally {
      reply.recycle();
      data.recycle();
    }
  } catch (Throwable t) {
    throw sneakyThrow(t);
  }
}
/**
 * Sends one flag and gets a boolean back. The reply holds the no-exception header followed by a
 * 1/0 int, and both are read before the Parcels are recycled.
 */
@Override
public boolean lockScreen(boolean all) throws RemoteException {
  Parcel data = Parcel.obtain();
  Parcel reply = Parcel.obtain();
  try {
    data.writeInterfaceToken(DESCIPTOR);
    data.writeInt(all ? 1 : 0);
    remote.transact(TRANSACTION_lockScreen, data, reply, 0);
    reply.readException();
    return 0 != reply.readInt();
  } finally {
    reply.recycle();
    data.recycle();
  }
}
@Override
public boolean enableFeature(boolean log) throws RemoteException {
  Parcel data = Parcel.obtain();
  Parcel reply = Parcel.obtain();
  try {
    data.writeInterfaceToken(DESCIPTOR);
    data.writeInt(log ? 1 : 0);
    remote.transact(TRANSACTION_enableFeature, data, reply, 0);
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
public void restart() throws RemoteException {
  Parcel data = Parcel.obtain();
  Parcel reply = Parcel.obtain();
  try {
    data.writeInterfaceToken(DESCIPTOR);
    remote.transact(TRANSACTION_restart, data, reply, 0);
    reply.readException();
  } finally {
    reply.recycle();
    data.recycle();
  }
}
@Override
public void setAnchor(int x, int y, boolean flag) throws RemoteException {
  Parcel data = Parcel.obtain();
  Parcel reply = Parcel.obtain();
  try {
    data.writeInterfaceToken(DESCIPTOR);
    data.writeInt(x);
    data.writeInt(y);
    data.writeInt(flag ? 1 : 0);
    remote.transact(TRANSACTION_setAnchor, data, reply, 0);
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
    // The first int of the result is ParcelHelper's presence marker. A 0 gives null, and a nonzero
    // marker is followed by the Bitmap's own fields, which Bitmap.CREATOR reads.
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
/**
 * The list goes out as its size followed by one marked element each, and a null list is sent as -1
 * so it arrives as null. The boolean follows the last element, so onTransact has to finish reading
 * the whole list before it reads the flag.
 */
@Override
public void showItems(List<? extends CandidateData> list, boolean flag) throws RemoteException {
  Parcel data = Parcel.obtain();
  Parcel reply = Parcel.obtain();
  try {
    data.writeInterfaceToken(DESCIPTOR);
    // For example, a list of three items writes 3, then for each item a 1 marker and its fields,
    // and only after that the flag int.
    ParcelHelper.writeTypedList(data, list, 0);
    data.writeInt(flag ? 1 : 0);
    remote.transact(TRANSACTION_showItems, data, reply, 0);
    reply.readException();
  } finally {
    reply.recycle();
    data.recycle();
  }
}
@Override
public void setList(List<? extends CandidateData> list) throws RemoteException {
  Parcel data = Parcel.obtain();
  Parcel reply = Parcel.obtain();
  try {
    data.writeInterfaceToken(DESCIPTOR);
    ParcelHelper.writeTypedList(data, list, 0);
    remote.transact(TRANSACTION_setList, data, reply, 0);
    reply.readException();
  } finally {
    reply.recycle();
    data.recycle();
  }
}
/**
 * The name goes first, then the delay as a long of eight bytes. onTransact must read it with
 * readLong, or every later field is misread.
 */
@Override
public void setTimeout(String name, long delay) throws RemoteException {
  Parcel data = Parcel.obtain();
  Parcel reply = Parcel.obtain();
  try {
    data.writeInterfaceToken(DESCIPTOR);
    data.writeString(name);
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
public void removeItem(String tag) throws RemoteException {
  Parcel data = Parcel.obtain();
  Parcel reply = Parcel.obtain();
  try {
    data.writeInterfaceToken(DESCIPTOR);
    data.writeString(tag);
    remote.transact(TRANSACTION_removeItem, data, reply, 0);
    reply.readException();
  } finally {
    reply.recycle();
    data.recycle();
  }
}
@Override
public void setAlias(String name, String group) throws RemoteException {
  Parcel data = Parcel.obtain();
  Parcel reply = Parcel.obtain();
  try {
    data.writeInterfaceToken(DESCIPTOR);
    data.writeString(name);
    data.writeString(group);
    remote.transact(TRANSACTION_setAlias, data, reply, 0);
    reply.readException();
  } finally {
    reply.recycle();
    data.recycle();
  }
}
@Override
public void scheduleTask(String name, long delay, int repeat, int flag) {
  try {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try {
      data.writeInterfaceToken(DESCIPTOR);
      data.writeString(name);
      data.writeLong(delay);
      data.writeInt(repeat);
      data.writeInt(flag);
      remote.transact(TRANSACTION_scheduleTask, data, reply, 0);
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
 * writeStrongInterface writes the listener's binder, or null for a null listener. The receiving
 * side gets a binder reference it can call through, not a copy of the listener object.
 */
@Override
public void registerCallback(GalnoNoServiceCallback listener) throws RemoteException {
  Parcel data = Parcel.obtain();
  Parcel reply = Parcel.obtain();
  try {
    data.writeInterfaceToken(DESCIPTOR);
    data.writeStrongInterface(listener);
    remote.transact(TRANSACTION_registerCallback, data, reply, 0);
    reply.readException();
  } finally {
    reply.recycle();
    data.recycle();
  }
}
@Override
public void unregisterCallback(GalnoNoServiceCallback listener) {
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
 * The boolean sits between two ints and is followed by another int. On the wire these are four
 * ints in a row, and onTransact reads them back in this order.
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
public void hideItem(String name) throws RemoteException {
  Parcel data = Parcel.obtain();
  Parcel reply = Parcel.obtain();
  try {
    data.writeInterfaceToken(DESCIPTOR);
    data.writeString(name);
    remote.transact(TRANSACTION_hideItem, data, reply, 0);
    reply.readException();
  } finally {
    reply.recycle();
    data.recycle();
  }
}
@Override
public void destroy() throws RemoteException {
  Parcel data = Parcel.obtain();
  Parcel reply = Parcel.obtain();
  try {
    data.writeInterfaceToken(DESCIPTOR);
    remote.transact(TRANSACTION_destroy, data, reply, 0);
    reply.readException();
  } finally {
    reply.recycle();
    data.recycle();
  }
}
/**
 * Sends two strings and returns whatever string the remote implementation produced, null included.
 */
@Override
public String getValue(String path, String args) throws RemoteException {
  Parcel data = Parcel.obtain();
  Parcel reply = Parcel.obtain();
  try {
    data.writeInterfaceToken(DESCIPTOR);
    data.writeString(path);
    data.writeString(args);
    remote.transact(TRANSACTION_getValue, data, reply, 0);
    reply.readException();
    return reply.readString();
  } finally {
    reply.recycle();
    data.recycle();
  }
}
/**
 * Three strings are written in a row, then the flag. A swap of name, label or icon here or in
 * onTransact would go unnoticed at run time.
 */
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
public void openPage(String name) {
  try {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try {
      data.writeInterfaceToken(DESCIPTOR);
      data.writeString(name);
      remote.transact(TRANSACTION_openPage, data, reply, 0);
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
public void setStatus(int index) throws RemoteException {
  Parcel data = Parcel.obtain();
  Parcel reply = Parcel.obtain();
  try {
    data.writeInterfaceToken(DESCIPTOR);
    data.writeInt(index);
    remote.transact(TRANSACTION_setStatus, data, reply, 0);
    reply.readException();
  } finally {
    reply.recycle();
    data.recycle();
  }
}
@Override
public void setOption(String name, boolean flag) throws RemoteException {
  Parcel data = Parcel.obtain();
  Parcel reply = Parcel.obtain();
  try {
    data.writeInterfaceToken(DESCIPTOR);
    data.writeString(name);
    data.writeInt(flag ? 1 : 0);
    remote.transact(TRANSACTION_setOption, data, reply, 0);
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
/**
 * The Bitmap is written with a presence marker, so a null bitmap is sent as a single 0 and
 * onTransact passes null to the implementation.
 */
@Override
public List<String> recognizeText(Bitmap bitmap) throws RemoteException {
  Parcel data = Parcel.obtain();
  Parcel reply = Parcel.obtain();
  try {
    data.writeInterfaceToken(DESCIPTOR);
    ParcelHelper.writeTypedObject(data, bitmap, 0);
    remote.transact(TRANSACTION_recognizeText, data, reply, 0);
    reply.readException();
    // createStringArrayList reads the count that writeStringList wrote; a count of -1 gives null
    // and otherwise one string per entry.
    return reply.createStringArrayList();
  } finally {
    reply.recycle();
    data.recycle();
  }
}
@Override
public void setEnabled(boolean enabled) throws RemoteException {
  Parcel data = Parcel.obtain();
  Parcel reply = Parcel.obtain();
  try {
    data.writeInterfaceToken(DESCIPTOR);
    data.writeInt(enabled ? 1 : 0);
    remote.transact(TRANSACTION_setEnabled, data, reply, 0);
    reply.readException();
  } finally {
    reply.recycle();
    data.recycle();
  }
}
@Override
public void dismiss() throws RemoteException {
  Parcel data = Parcel.obtain();
  Parcel reply = Parcel.obtain();
  try {
    data.writeInterfaceToken(DESCIPTOR);
    remote.transact(TRANSACTION_dismiss, data, reply, 0);
    reply.readException();
  } finally {
    reply.recycle();
    data.recycle();
  }
}
@Override
public int getHeight() throws RemoteException {
  Parcel data = Parcel.obtain();
  Parcel reply = Parcel.obtain();
  try {
    data.writeInterfaceToken(DESCIPTOR);
    remote.transact(TRANSACTION_getHeight, data, reply, 0);
    reply.readException();
    return reply.readInt();
  } finally {
    reply.recycle();
    data.recycle();
  }
}
@Override
public void setSize(int x, int y) {
  try {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try {
      data.writeInterfaceToken(DESCIPTOR);
      data.writeInt(x);
      data.writeInt(y);
      remote.transact(TRANSACTION_setSize, data, reply, 0);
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
public boolean isRunning() throws RemoteException {
  Parcel data = Parcel.obtain();
  Parcel reply = Parcel.obtain();
  try {
    data.writeInterfaceToken(DESCIPTOR);
    remote.transact(TRANSACTION_isRunning, data, reply, 0);
    reply.readException();
    return 0 != reply.readInt();
  } finally {
    reply.recycle();
    data.recycle();
  }
}
/**
 * The name is written first, then the RectText behind ParcelHelper's marker; a null RectText costs
 * a single 0 int.
 */
@Override
public void setBookmark(String name, RectText rt) throws RemoteException {
  Parcel data = Parcel.obtain();
  Parcel reply = Parcel.obtain();
  try {
    data.writeInterfaceToken(DESCIPTOR);
    data.writeString(name);
    ParcelHelper.writeTypedObject(data, rt, 0);
    remote.transact(TRANSACTION_setBookmark, data, reply, 0);
    reply.readException();
  } finally {
    reply.recycle();
    data.recycle();
  }
}
@Override
public String getTitleText(boolean flag) {
  try {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try {
      data.writeInterfaceToken(DESCIPTOR);
      data.writeInt(flag ? 1 : 0);
      remote.transact(TRANSACTION_getTitleText, data, reply, 0);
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
public void removeGroup(String value) {
  try {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try {
      data.writeInterfaceToken(DESCIPTOR);
      data.writeString(value);
      remote.transact(TRANSACTION_removeGroup, data, reply, 0);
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
public void sendEvent(String type, String name, String icon) {
  try {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try {
      data.writeInterfaceToken(DESCIPTOR);
      data.writeString(type);
      data.writeString(name);
      data.writeString(icon);
      remote.transact(TRANSACTION_sendEvent, data, reply, 0);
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
public int getPriority(String name) throws RemoteException {
  Parcel data = Parcel.obtain();
  Parcel reply = Parcel.obtain();
  try {
    data.writeInterfaceToken(DESCIPTOR);
    data.writeString(name);
    remote.transact(TRANSACTION_getPriority, data, reply, 0);
    reply.readException();
    return reply.readInt();
  } finally {
    reply.recycle();
    data.recycle();
  }
}
@Override
public int findIndex(String name) throws RemoteException {
  Parcel data = Parcel.obtain();
  Parcel reply = Parcel.obtain();
  try {
    data.writeInterfaceToken(DESCIPTOR);
    data.writeString(name);
    remote.transact(TRANSACTION_findIndex, data, reply, 0);
    reply.readException();
    return reply.readInt();
  } finally {
    reply.recycle();
    data.recycle();
  }
}
@Override
public void setDimming(boolean pause, int active) throws RemoteException {
  Parcel data = Parcel.obtain();
  Parcel reply = Parcel.obtain();
  try {
    data.writeInterfaceToken(DESCIPTOR);
    data.writeInt(pause ? 1 : 0);
    data.writeInt(active);
    remote.transact(TRANSACTION_setDimming, data, reply, 0);
    reply.readException();
  } finally {
    reply.recycle();
    data.recycle();
  }
}
@Override
public boolean isLocked() throws RemoteException {
  Parcel data = Parcel.obtain();
  Parcel reply = Parcel.obtain();
  try {
    data.writeInterfaceToken(DESCIPTOR);
    remote.transact(TRANSACTION_isLocked, data, reply, 0);
    reply.readException();
    return 0 != reply.readInt();
  } finally {
    reply.recycle();
    data.recycle();
  }
}
@Override
public void setAppList(List<RectText> list) throws RemoteException {
  Parcel data = Parcel.obtain();
  Parcel reply = Parcel.obtain();
  try {
    data.writeInterfaceToken(DESCIPTOR);
    ParcelHelper.writeTypedList(data, list, 0);
    remote.transact(TRANSACTION_setAppList, data, reply, 0);
    reply.readException();
  } finally {
    reply.recycle();
    data.recycle();
  }
}
@Override
public void setTitle(int icon, String title) throws RemoteException {
  Parcel data = Parcel.obtain();
  Parcel reply = Parcel.obtain();
  try {
    data.writeInterfaceToken(DESCIPTOR);
    data.writeInt(icon);
    data.writeString(title);
    remote.transact(TRANSACTION_setTitle, data, reply, 0);
    reply.readException();
  } finally {
    reply.recycle();
    data.recycle();
  }
}
@Override
public String getName() throws RemoteException {
  Parcel data = Parcel.obtain();
  Parcel reply = Parcel.obtain();
  try {
    data.writeInterfaceToken(DESCIPTOR);
    remote.transact(TRANSACTION_getName, data, reply, 0);
    reply.readException();
    return reply.readString();
  } finally {
    reply.recycle();
    data.recycle();
  }
}
@Override
public boolean isMuted() throws RemoteException {
  Parcel data = Parcel.obtain();
  Parcel reply = Parcel.obtain();
  try {
    data.writeInterfaceToken(DESCIPTOR);
    remote.transact(TRANSACTION_isMuted, data, reply, 0);
    reply.readException();
    return 0 != reply.readInt();
  } finally {
    reply.recycle();
    data.recycle();
  }
}
@Override
public void setPosition(int flags) throws RemoteException {
  Parcel data = Parcel.obtain();
  Parcel reply = Parcel.obtain();
  try {
    data.writeInterfaceToken(DESCIPTOR);
    data.writeInt(flags);
    remote.transact(TRANSACTION_setPosition, data, reply, 0);
    reply.readException();
  } finally {
    reply.recycle();
    data.recycle();
  }
}
@Override
public boolean isEnabledState() throws RemoteException {
  Parcel data = Parcel.obtain();
  Parcel reply = Parcel.obtain();
  try {
    data.writeInterfaceToken(DESCIPTOR);
    remote.transact(TRANSACTION_isEnabledState, data, reply, 0);
    reply.readException();
    return 0 != reply.readInt();
  } finally {
    reply.recycle();
    data.recycle();
  }
}
@Override
public boolean isActive() throws RemoteException {
  Parcel data = Parcel.obtain();
  Parcel reply = Parcel.obtain();
  try {
    data.writeInterfaceToken(DESCIPTOR);
    remote.transact(TRANSACTION_isActive, data, reply, 0);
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
public void collapse() throws RemoteException {
  Parcel data = Parcel.obtain();
  Parcel reply = Parcel.obtain();
  try {
    data.writeInterfaceToken(DESCIPTOR);
    remote.transact(TRANSACTION_collapse, data, reply, 0);
    reply.readException();
  } finally {
    reply.recycle();
    data.recycle();
  }
}
@Override
public boolean isSupported() throws RemoteException {
  Parcel data = Parcel.obtain();
  Parcel reply = Parcel.obtain();
  try {
    data.writeInterfaceToken(DESCIPTOR);
    remote.transact(TRANSACTION_isSupported, data, reply, 0);
    reply.readException();
    return 0 != reply.readInt();
  } finally {
    reply.recycle();
    data.recycle();
  }
}
@Override
public void expand() throws RemoteException {
  Parcel data = Parcel.obtain();
  Parcel reply = Parcel.obtain();
  try {
    data.writeInterfaceToken(DESCIPTOR);
    remote.transact(TRANSACTION_expand, data, reply, 0);
    reply.readException();
  } finally {
    reply.recycle();
    data.recycle();
  }
}
@Override
public String getTag() {
  try {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try {
      data.writeInterfaceToken(DESCIPTOR);
      remote.transact(TRANSACTION_getTag, data, reply, 0);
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
public void removeTask(String id) throws RemoteException {
  Parcel data = Parcel.obtain();
  Parcel reply = Parcel.obtain();
  try {
    data.writeInterfaceToken(DESCIPTOR);
    data.writeString(id);
    remote.transact(TRANSACTION_removeTask, data, reply, 0);
    reply.readException();
  } finally {
    reply.recycle();
    data.recycle();
  }
}
@Override
public void setSortOrder(String name, int index) throws RemoteException {
  Parcel data = Parcel.obtain();
  Parcel reply = Parcel.obtain();
  try {
    data.writeInterfaceToken(DESCIPTOR);
    data.writeString(name);
    data.writeInt(index);
    remote.transact(TRANSACTION_setSortOrder, data, reply, 0);
    reply.readException();
  } finally {
    reply.recycle();
    data.recycle();
  }
}
@Override
public void deleteItem(String path) throws RemoteException {
  Parcel data = Parcel.obtain();
  Parcel reply = Parcel.obtain();
  try {
    data.writeInterfaceToken(DESCIPTOR);
    data.writeString(path);
    remote.transact(TRANSACTION_deleteItem, data, reply, 0);
    reply.readException();
  } finally {
    reply.recycle();
    data.recycle();
  }
}
@Override
public void setItem(String name, RectText img) throws RemoteException {
  Parcel data = Parcel.obtain();
  Parcel reply = Parcel.obtain();
  try {
    data.writeInterfaceToken(DESCIPTOR);
    data.writeString(name);
    ParcelHelper.writeTypedObject(data, img, 0);
    remote.transact(TRANSACTION_setItem, data, reply, 0);
    reply.readException();
  } finally {
    reply.recycle();
    data.recycle();
  }
}
/**
 * One string is followed by four ints. All four are plain ints, so the order layerIndex, rowIndex,
 * height, item is the only thing that keeps them apart on the receiving side.
 */
@Override
public boolean isInArea(String name, int layerIndex, int rowIndex, int height, int item) throws RemoteException {
  Parcel data = Parcel.obtain();
  Parcel reply = Parcel.obtain();
  try {
    data.writeInterfaceToken(DESCIPTOR);
    data.writeString(name);
    data.writeInt(layerIndex);
    data.writeInt(rowIndex);
    data.writeInt(height);
    data.writeInt(item);
    remote.transact(TRANSACTION_isInArea, data, reply, 0);
    reply.readException();
    return 0 != reply.readInt();
  } finally {
    reply.recycle();
    data.recycle();
  }
}
@Override
public void showTip(String str) {
  try {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try {
      data.writeInterfaceToken(DESCIPTOR);
      data.writeString(str);
      remote.transact(TRANSACTION_showTip, data, reply, 0);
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
public void addItem(String url, String argument, String data1) {
  try {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try {
      data.writeInterfaceToken(DESCIPTOR);
      data.writeString(url);
      data.writeString(argument);
      data.writeString(data1);
      remote.transact(TRANSACTION_addItem, data, reply, 0);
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
public void clearCache() {
  try {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try {
      data.writeInterfaceToken(DESCIPTOR);
      remote.transact(TRANSACTION_clearCache, data, reply, 0);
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
public String getPath() throws RemoteException {
  Parcel data = Parcel.obtain();
  Parcel reply = Parcel.obtain();
  try {
    data.writeInterfaceToken(DESCIPTOR);
    remote.transact(TRANSACTION_getPath, data, reply, 0);
    reply.readException();
    return reply.readString();
  } finally {
    reply.recycle();
    data.recycle();
  }
}
@Override
public void bindAction(String url, String path) {
  try {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try {
      data.writeInterfaceToken(DESCIPTOR);
      data.writeString(url);
      data.writeString(path);
      remote.transact(TRANSACTION_bindAction, data, reply, 0);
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
 * The byte array is copied into the Parcel in full after the two strings. A very large array can
 * exceed Binder's transaction buffer, and then transact fails with an exception instead of
 * delivering the call.
 */
@Override
public void saveData(String url, String argument, byte[] data1) throws RemoteException {
  Parcel data = Parcel.obtain();
  Parcel reply = Parcel.obtain();
  try {
    data.writeInterfaceToken(DESCIPTOR);
    data.writeString(url);
    data.writeString(argument);
    data.writeByteArray(data1);
    remote.transact(TRANSACTION_saveData, data, reply, 0);
    reply.readException();
  } finally {
    reply.recycle();
    data.recycle();
  }
}
@Override
public void putValue(String name, String type) {
  try {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try {
      data.writeInterfaceToken(DESCIPTOR);
      data.writeString(name);
      data.writeString(type);
      remote.transact(TRANSACTION_putValue, data, reply, 0);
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
public void clearName(String name) throws RemoteException {
  Parcel data = Parcel.obtain();
  Parcel reply = Parcel.obtain();
  try {
    data.writeInterfaceToken(DESCIPTOR);
    data.writeString(name);
    remote.transact(TRANSACTION_clearName, data, reply, 0);
    reply.readException();
  } finally {
    reply.recycle();
    data.recycle();
  }
}
/**
 * The array is rebuilt with createBooleanArray from the length and the per-element ints that
 * onTransact wrote. A null array comes back as null.
 */
@Override
public boolean[] getFlags(String argument) throws RemoteException {
  Parcel data = Parcel.obtain();
  Parcel reply = Parcel.obtain();
  try {
    data.writeInterfaceToken(DESCIPTOR);
    data.writeString(argument);
    remote.transact(TRANSACTION_getFlags, data, reply, 0);
    reply.readException();
    return reply.createBooleanArray();
  } finally {
    reply.recycle();
    data.recycle();
  }
}
/**
 * Sends only the byte array, with its length first. A null array is marked by a negative length
 * and arrives as null.
 */
@Override
public void applyConfig(byte[] bytes) throws RemoteException {
  Parcel data = Parcel.obtain();
  Parcel reply = Parcel.obtain();
  try {
    data.writeInterfaceToken(DESCIPTOR);
    data.writeByteArray(bytes);
    remote.transact(TRANSACTION_applyConfig, data, reply, 0);
    reply.readException();
  } finally {
    reply.recycle();
    data.recycle();
  }
}
@Override
public void clearAll() throws RemoteException {
  Parcel data = Parcel.obtain();
  Parcel reply = Parcel.obtain();
  try {
    data.writeInterfaceToken(DESCIPTOR);
    remote.transact(TRANSACTION_clearAll, data, reply, 0);
    reply.readException();
  } finally {
    reply.recycle();
    data.recycle();
  }
}
/**
 * The parameter is named data, so the request parcel here is ldata. updateIcon uses fdata for
 * the same reason, and addItem and saveData rename the parameter to data1 instead.
 */
@Override
public void setPreference(String data, String url) {
  try {
    Parcel ldata = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try {
      ldata.writeInterfaceToken(DESCIPTOR);
      ldata.writeString(data);
      ldata.writeString(url);
      remote.transact(TRANSACTION_setPreference, ldata, reply, 0);
      reply.readException();
    } finally {
      reply.recycle();
      ldata.recycle();
    }
  } catch (Throwable t) {
    throw sneakyThrow(t);
  }
}
/**
 * The index goes out before the list. For an empty list the request holds just the index and a
 * count of 0, while a null list sends -1.
 */
@Override
public void setItems(int index, List<RectText> list) throws RemoteException {
  Parcel data = Parcel.obtain();
  Parcel reply = Parcel.obtain();
  try {
    data.writeInterfaceToken(DESCIPTOR);
    data.writeInt(index);
    ParcelHelper.writeTypedList(data, list, 0);
    remote.transact(TRANSACTION_setItems, data, reply, 0);
    reply.readException();
  } finally {
    reply.recycle();
    data.recycle();
  }
}
/**
 * The int comes before the byte array, matching the read order in onTransact for this code.
 */
@Override
public void writeData(int index, byte[] bytes) throws RemoteException {
  Parcel data = Parcel.obtain();
  Parcel reply = Parcel.obtain();
  try {
    data.writeInterfaceToken(DESCIPTOR);
    data.writeInt(index);
    data.writeByteArray(bytes);
    remote.transact(TRANSACTION_writeData, data, reply, 0);
    reply.readException();
  } finally {
    reply.recycle();
    data.recycle();
  }
}
@Override
public void putPair(String path, String args) {
  try {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try {
      data.writeInterfaceToken(DESCIPTOR);
      data.writeString(path);
      data.writeString(args);
      remote.transact(TRANSACTION_putPair, data, reply, 0);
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
public void closeDialog(String path) throws RemoteException {
  Parcel data = Parcel.obtain();
  Parcel reply = Parcel.obtain();
  try {
    data.writeInterfaceToken(DESCIPTOR);
    data.writeString(path);
    remote.transact(TRANSACTION_closeDialog, data, reply, 0);
    reply.readException();
  } finally {
    reply.recycle();
    data.recycle();
  }
}
@Override
public String getLabel(String name) throws RemoteException {
  Parcel data = Parcel.obtain();
  Parcel reply = Parcel.obtain();
  try {
    data.writeInterfaceToken(DESCIPTOR);
    data.writeString(name);
    remote.transact(TRANSACTION_getLabel, data, reply, 0);
    reply.readException();
    return reply.readString();
  } finally {
    reply.recycle();
    data.recycle();
  }
}
@Override
public void setFloating(boolean run) throws RemoteException {
  Parcel data = Parcel.obtain();
  Parcel reply = Parcel.obtain();
  try {
    data.writeInterfaceToken(DESCIPTOR);
    data.writeInt(run ? 1 : 0);
    remote.transact(TRANSACTION_setFloating, data, reply, 0);
    reply.readException();
  } finally {
    reply.recycle();
    data.recycle();
  }
}
@Override
public boolean isHidden() throws RemoteException {
  Parcel data = Parcel.obtain();
  Parcel reply = Parcel.obtain();
  try {
    data.writeInterfaceToken(DESCIPTOR);
    remote.transact(TRANSACTION_isHidden, data, reply, 0);
    reply.readException();
    return 0 != reply.readInt();
  } finally {
    reply.recycle();
    data.recycle();
  }
}
@Override
public void rebuild() throws RemoteException {
  Parcel data = Parcel.obtain();
  Parcel reply = Parcel.obtain();
  try {
    data.writeInterfaceToken(DESCIPTOR);
    remote.transact(TRANSACTION_rebuild, data, reply, 0);
    reply.readException();
  } finally {
    reply.recycle();
    data.recycle();
  }
}
@Override
public int getMode() throws RemoteException {
  Parcel data = Parcel.obtain();
  Parcel reply = Parcel.obtain();
  try {
    data.writeInterfaceToken(DESCIPTOR);
    remote.transact(TRANSACTION_getMode, data, reply, 0);
    reply.readException();
    return reply.readInt();
  } finally {
    reply.recycle();
    data.recycle();
  }
}
@Override
public void setFlag(boolean value) throws RemoteException {
  Parcel data = Parcel.obtain();
  Parcel reply = Parcel.obtain();
  try {
    data.writeInterfaceToken(DESCIPTOR);
    data.writeInt(value ? 1 : 0);
    remote.transact(TRANSACTION_setFlag, data, reply, 0);
    reply.readException();
  } finally {
    reply.recycle();
    data.recycle();
  }
}
/**
 * One string goes out and a string list comes back. A count of -1 in the reply means the
 * implementation returned null.
 */
@Override
public List<String> getStrings(String popup) throws RemoteException {
  Parcel data = Parcel.obtain();
  Parcel reply = Parcel.obtain();
  try {
    data.writeInterfaceToken(DESCIPTOR);
    data.writeString(popup);
    remote.transact(TRANSACTION_getStrings, data, reply, 0);
    reply.readException();
    return reply.createStringArrayList();
  } finally {
    reply.recycle();
    data.recycle();
  }
}
@Override
public void setFullscreen(boolean lock) throws RemoteException {
  Parcel data = Parcel.obtain();
  Parcel reply = Parcel.obtain();
  try {
    data.writeInterfaceToken(DESCIPTOR);
    data.writeInt(lock ? 1 : 0);
    remote.transact(TRANSACTION_setFullscreen, data, reply, 0);
    reply.readException();
  } finally {
    reply.recycle();
    data.recycle();
  }
}
@Override
public String getDisplayName(String popup) throws RemoteException {
  Parcel data = Parcel.obtain();
  Parcel reply = Parcel.obtain();
  try {
    data.writeInterfaceToken(DESCIPTOR);
    data.writeString(popup);
    remote.transact(TRANSACTION_getDisplayName, data, reply, 0);
    reply.readException();
    return reply.readString();
  } finally {
    reply.recycle();
    data.recycle();
  }
}
@Override
public void show() throws RemoteException {
  Parcel data = Parcel.obtain();
  Parcel reply = Parcel.obtain();
  try {
    data.writeInterfaceToken(DESCIPTOR);
    remote.transact(TRANSACTION_show, data, reply, 0);
    reply.readException();
  } finally {
    reply.recycle();
    data.recycle();
  }
}
@Override
public void hideWindow() throws RemoteException {
  Parcel data = Parcel.obtain();
  Parcel reply = Parcel.obtain();
  try {
    data.writeInterfaceToken(DESCIPTOR);
    remote.transact(TRANSACTION_hideWindow, data, reply, 0);
    reply.readException();
  } finally {
    reply.recycle();
    data.recycle();
  }
}
@Override
public void finish() throws RemoteException {
  Parcel data = Parcel.obtain();
  Parcel reply = Parcel.obtain();
  try {
    data.writeInterfaceToken(DESCIPTOR);
    remote.transact(TRANSACTION_finish, data, reply, 0);
    reply.readException();
  } finally {
    reply.recycle();
    data.recycle();
  }
}
@Override
public void cancelAll() throws RemoteException {
  Parcel data = Parcel.obtain();
  Parcel reply = Parcel.obtain();
  try {
    data.writeInterfaceToken(DESCIPTOR);
    remote.transact(TRANSACTION_cancelAll, data, reply, 0);
    reply.readException();
  } finally {
    reply.recycle();
    data.recycle();
  }
}
/**
 * The elements must be LabeledRectText, because onTransact decodes this code with
 * LabeledRectText.CREATOR. Elements written by any other type's writeToParcel would be misread.
 */
@Override
public void updateList(int index, List<LabeledRectText> value) throws RemoteException {
  Parcel data = Parcel.obtain();
  Parcel reply = Parcel.obtain();
  try {
    data.writeInterfaceToken(DESCIPTOR);
    data.writeInt(index);
    ParcelHelper.writeTypedList(data, value, 0);
    remote.transact(TRANSACTION_updateList, data, reply, 0);
    reply.readException();
  } finally {
    reply.recycle();
    data.recycle();
  }
}
/**
 * This method drops the throws clause and rethrows any failure through sneakyThrow. The int result
 * is read right after readException and before the Parcels are recycled.
 */
@Override
public int getIndex() {
  try {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try {
      data.writeInterfaceToken(DESCIPTOR);
      remote.transact(TRANSACTION_getIndex, data, reply, 0);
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
public void restore() throws RemoteException {
  Parcel data = Parcel.obtain();
  Parcel reply = Parcel.obtain();
  try {
    data.writeInterfaceToken(DESCIPTOR);
    remote.transact(TRANSACTION_restore, data, reply, 0);
    reply.readException();
  } finally {
    reply.recycle();
    data.recycle();
  }
}
@Override
public void prepare() {
  try {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try {
      data.writeInterfaceToken(DESCIPTOR);
      remote.transact(TRANSACTION_prepare, data, reply, 0);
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
public void cleanup() throws RemoteException {
  Parcel data = Parcel.obtain();
  Parcel reply = Parcel.obtain();
  try {
    data.writeInterfaceToken(DESCIPTOR);
    remote.transact(TRANSACTION_cleanup, data, reply, 0);
    reply.readException();
  } finally {
    reply.recycle();
    data.recycle();
  }
}
@Override
public void resume() throws RemoteException {
  Parcel data = Parcel.obtain();
  Parcel reply = Parcel.obtain();
  try {
    data.writeInterfaceToken(DESCIPTOR);
    remote.transact(TRANSACTION_resume, data, reply, 0);
    reply.readException();
  } finally {
    reply.recycle();
    data.recycle();
  }
}
/**
 * The string is written before the marked Bitmap, and onTransact reads them in that order. A null
 * bitmap costs a single 0 int.
 */
@Override
public void updateIcon(String data, Bitmap bitmap) {
  try {
    Parcel fdata = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try {
      fdata.writeInterfaceToken(DESCIPTOR);
      fdata.writeString(data);
      ParcelHelper.writeTypedObject(fdata, bitmap, 0);
      remote.transact(TRANSACTION_updateIcon, fdata, reply, 0);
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
public void showMessage(String title) {
  try {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try {
      data.writeInterfaceToken(DESCIPTOR);
      data.writeString(title);
      remote.transact(TRANSACTION_showMessage, data, reply, 0);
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
 * The int goes before the package string, and the reply carries a 1/0 int that is read back as a
 * boolean.
 */
@Override
public boolean checkPermission(int pid, String pkg) throws RemoteException {
  Parcel data = Parcel.obtain();
  Parcel reply = Parcel.obtain();
  try {
    data.writeInterfaceToken(DESCIPTOR);
    data.writeInt(pid);
    data.writeString(pkg);
    remote.transact(TRANSACTION_checkPermission, data, reply, 0);
    reply.readException();
    return 0 != reply.readInt();
  } finally {
    reply.recycle();
    data.recycle();
  }
}
/**
 * The byte array is the only argument; its length is written first, with a negative length for
 * null.
 */
@Override
public void handleData(byte[] args) throws RemoteException {
  Parcel data = Parcel.obtain();
  Parcel reply = Parcel.obtain();
  try {
    data.writeInterfaceToken(DESCIPTOR);
    data.writeByteArray(args);
    remote.transact(TRANSACTION_handleData, data, reply, 0);
    reply.readException();
  } finally {
    reply.recycle();
    data.recycle();
  }
}

// Rethrows any exception, checked or not, from a method that does not declare it.
@SuppressWarnings("unchecked")
private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
  // Because T is erased, this cast does nothing at run time, and the original Throwable is thrown
  // as it is. At each call site the compiler infers T as RuntimeException, so it asks for no
  // throws clause. The RuntimeException return type only lets callers write throw sneakyThrow(t);
  // the method never returns normally.
  throw (T) thrown;
}

    }
  }

  /**
   * The marker-based encoding that Proxy writes and onTransact reads share. Declared inside an
   * interface, it is implicitly static, and its private methods are reachable from Stub and Proxy
   * because all of them are nested in the same top-level type.
   */
  abstract class ParcelHelper {
    // Reads an object written by writeTypedObject; a leading 0 means null.
    private static <T> T readTypedObject(Parcel parcel, Parcelable.Creator<T> creator) {
      // For example, a leading 1 makes the creator read the fields that follow, while a leading 0
      // consumes only that int. Any nonzero value counts as present.
      if (parcel.readInt() != 0) {
        return creator.createFromParcel(parcel);
      }
      return null;
    }

    // A null list is written as size -1.
    private static void writeTypedList(Parcel parcel, List<?> list, int flags) {
      // The marker for null is -1, not 0, so an empty list of size 0 and a null list stay distinct
      // for createTypedArrayList on the receiving side.
      if (list == null) {
        parcel.writeInt(-1);
        return;
      }
      int size = list.size();
      parcel.writeInt(size);
      // Each element is cast to Parcelable. An element that is not Parcelable throws
      // ClassCastException partway through, after the size and the earlier elements are already in
      // the Parcel. A null element passes the cast and is written as marker 0.
      for (int i = 0; i < size; i++) {
        writeTypedObject(parcel, (Parcelable) list.get(i), flags);
      }
    }

    // Writes a 1/0 presence marker before the object.
    private static void writeTypedObject(Parcel parcel, Parcelable parcelable, int flags) {
      // Flags are passed through to writeToParcel unchanged: 0 from the Proxy, and the
      // return-value flag from onTransact for getScreenshot.
      if (parcelable != null) {
        parcel.writeInt(1);
        parcelable.writeToParcel(parcel, flags);
        return;
      }
      parcel.writeInt(0);
    }
  }


  /**
   * These abstract methods are the contract a Stub subclass fills in. Each one declares
   * RemoteException, even where the Proxy's implementation omits it, so callers holding an
   * IMainUIService must handle it.
   */
  public abstract void setRunning(boolean toggle) throws RemoteException;
  public abstract void setWindow(boolean active, boolean available) throws RemoteException;
  public abstract void hideAll() throws RemoteException;
  /**
   * Carried over the wire by TRANSACTION_isShown.
   */
  public abstract boolean isShown() throws RemoteException;
  public abstract boolean lockScreen(boolean all) throws RemoteException;
  public abstract boolean enableFeature(boolean log) throws RemoteException;
  public abstract void refresh() throws RemoteException;
  public abstract void restart() throws RemoteException;
  public abstract void setAnchor(int x, int y, boolean flag) throws RemoteException;
  public abstract Bitmap getScreenshot() throws RemoteException;
  public abstract boolean isSearching() throws RemoteException;
  /**
   * The wildcard lets callers pass lists of any CandidateData subtype. On the remote path,
   * onTransact builds the list with CandidateData.CREATOR, so the implementation receives whatever
   * that creator produces. In-process calls pass the caller's list itself.
   */
  public abstract void showItems(List<? extends CandidateData> list, boolean flag) throws RemoteException;
  public abstract void setList(List<? extends CandidateData> list) throws RemoteException;
  public abstract void setTimeout(String name, long delay) throws RemoteException;
  public abstract void cancel(String name) throws RemoteException;
  public abstract void removeItem(String tag) throws RemoteException;
  public abstract void setAlias(String name, String group) throws RemoteException;
  public abstract void scheduleTask(String name, long delay, int repeat, int flag) throws RemoteException;
  public abstract void registerCallback(GalnoNoServiceCallback listener) throws RemoteException;
  public abstract void unregisterCallback(GalnoNoServiceCallback listener) throws RemoteException;
  public abstract void setBounds(int x, int y, boolean immediate, int duration) throws RemoteException;
  public abstract void reset() throws RemoteException;
  public abstract void hideItem(String name) throws RemoteException;
  public abstract void destroy() throws RemoteException;
  public abstract String getValue(String path, String args) throws RemoteException;
  public abstract void addShortcut(String name, String label, String icon, boolean x) throws RemoteException;
  public abstract void openPage(String name) throws RemoteException;
  public abstract void setStatus(int index) throws RemoteException;
  public abstract void setOption(String name, boolean flag) throws RemoteException;
  public abstract void initialize() throws RemoteException;
  /**
   * Over the remote path, both the Bitmap argument and the returned list may be null, since each
   * crosses with a null marker.
   */
  public abstract List<String> recognizeText(Bitmap bitmap) throws RemoteException;
  public abstract void setEnabled(boolean enabled) throws RemoteException;
  public abstract void dismiss() throws RemoteException;
  public abstract int getHeight() throws RemoteException;
  public abstract void setSize(int x, int y) throws RemoteException;
  public abstract boolean isRunning() throws RemoteException;
  public abstract void setBookmark(String name, RectText rt) throws RemoteException;
  public abstract String getTitleText(boolean flag) throws RemoteException;
  public abstract void removeGroup(String value) throws RemoteException;
  public abstract void sendEvent(String type, String name, String icon) throws RemoteException;
  public abstract int getPriority(String name) throws RemoteException;
  public abstract int findIndex(String name) throws RemoteException;
  public abstract void setDimming(boolean pause, int active) throws RemoteException;
  public abstract boolean isLocked() throws RemoteException;
  public abstract void setAppList(List<RectText> list) throws RemoteException;
  public abstract void setTitle(int icon, String title) throws RemoteException;
  public abstract String getName() throws RemoteException;
  public abstract boolean isMuted() throws RemoteException;
  public abstract void setPosition(int flags) throws RemoteException;
  public abstract boolean isEnabledState() throws RemoteException;
  public abstract boolean isActive() throws RemoteException;
  public abstract void pause() throws RemoteException;
  public abstract void collapse() throws RemoteException;
  public abstract boolean isSupported() throws RemoteException;
  public abstract void expand() throws RemoteException;
  public abstract String getTag() throws RemoteException;
  public abstract void removeTask(String id) throws RemoteException;
  public abstract void setSortOrder(String name, int index) throws RemoteException;
  public abstract void deleteItem(String path) throws RemoteException;
  public abstract void setItem(String name, RectText img) throws RemoteException;
  public abstract boolean isInArea(String name, int layerIndex, int rowIndex, int height, int item) throws RemoteException;
  public abstract void showTip(String str) throws RemoteException;
  public abstract void addItem(String url, String argument, String data) throws RemoteException;
  public abstract void clearCache() throws RemoteException;
  public abstract String getPath() throws RemoteException;
  public abstract void bindAction(String url, String path) throws RemoteException;
  public abstract void saveData(String url, String argument, byte[] data) throws RemoteException;
  public abstract void putValue(String name, String type) throws RemoteException;
  public abstract void clearName(String name) throws RemoteException;
  /**
   * The array's length and contents cross unchanged, and a null array is carried as null.
   */
  public abstract boolean[] getFlags(String argument) throws RemoteException;
  public abstract void applyConfig(byte[] bytes) throws RemoteException;
  public abstract void clearAll() throws RemoteException;
  public abstract void setPreference(String data, String url) throws RemoteException;
  public abstract void setItems(int index, List<RectText> list) throws RemoteException;
  public abstract void writeData(int index, byte[] bytes) throws RemoteException;
  public abstract void putPair(String path, String args) throws RemoteException;
  public abstract void closeDialog(String path) throws RemoteException;
  public abstract String getLabel(String name) throws RemoteException;
  public abstract void setFloating(boolean run) throws RemoteException;
  public abstract boolean isHidden() throws RemoteException;
  public abstract void rebuild() throws RemoteException;
  public abstract int getMode() throws RemoteException;
  public abstract void setFlag(boolean value) throws RemoteException;
  public abstract List<String> getStrings(String popup) throws RemoteException;
  public abstract void setFullscreen(boolean lock) throws RemoteException;
  public abstract String getDisplayName(String popup) throws RemoteException;
  public abstract void show() throws RemoteException;
  public abstract void hideWindow() throws RemoteException;
  public abstract void finish() throws RemoteException;
  public abstract void cancelAll() throws RemoteException;
  public abstract void updateList(int index, List<LabeledRectText> value) throws RemoteException;
  public abstract int getIndex() throws RemoteException;
  public abstract void restore() throws RemoteException;
  public abstract void prepare() throws RemoteException;
  public abstract void cleanup() throws RemoteException;
  public abstract void resume() throws RemoteException;
  public abstract void updateIcon(String data, Bitmap bitmap) throws RemoteException;
  public abstract void showMessage(String title) throws RemoteException;
  /**
   * The int comes before the string on the wire, as in setTitle.
   */
  public abstract boolean checkPermission(int pid, String pkg) throws RemoteException;
  /**
   * Receives an opaque byte array. Over the remote path it is a copy taken from the Parcel, and it
   * is null when the caller sent null.
   */
  public abstract void handleData(byte[] args) throws RemoteException;
}
