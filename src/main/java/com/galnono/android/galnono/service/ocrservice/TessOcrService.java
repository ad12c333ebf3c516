/*
 * Binder interface through which the client drives the OCR service: language loading and checks,
 * download-callback registration, recognition, cancel, prepare and reset. TessOcrServiceStub is
 * the service-side base, and its asInterface returns the local implementation within one process
 * and a TessOcrServiceProxy otherwise. Each proxy method writes the interface token and arguments
 * into a Parcel, makes a blocking transaction with a fixed code, rethrows any reported exception
 * and reads the reply. onTransact reverses this by code and calls the implementation. The order of
 * arguments and replies in a proxy method must match its case in onTransact exactly, or values are
 * read from the wrong positions.
 */
package com.galnono.android.galnono.service.ocrservice;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * The order of declarations here has no effect on transport; only the numeric codes shared by the
 * proxy and onTransact tie calls to methods.
 */
public interface TessOcrService extends IInterface {
    void prepare() throws RemoteException;

    void reset() throws RemoteException;

    void registerCallback(ILangDownloadCallback callback) throws RemoteException;

    boolean areLanguagesReady(String[] langs) throws RemoteException;

    boolean isRecognizing() throws RemoteException;

    void unregisterCallback(ILangDownloadCallback callback) throws RemoteException;

    /**
     * TessOcrClient reads the first entry of the reply as a status, along with an optional second
     * entry; the boolean is passed through as force.
     */
    int[] loadLanguages(String[] langs, boolean force) throws RemoteException;

    /**
     * The bitmap is written into the parcel and may be null. The callback goes as a binder, so the
     * service can call back into the client.
     */
    void recognize(Bitmap img, TessOcrResultCallback callback) throws RemoteException;

    String[] getLanguages() throws RemoteException;

    void cancelRecognition() throws RemoteException;

    public abstract static class TessOcrServiceStub extends Binder implements TessOcrService {

        public TessOcrServiceStub() {

            this.attachInterface(this, "com.galnono.android.galnono.service.ocrservice.ITessOCRService");
        }

        /**
         * A null binder gives null, and a binder whose local interface matches is cast directly.
         * Anything else, such as a binder from the service's process, becomes a proxy.
         */
        public static TessOcrService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface("com.galnono.android.galnono.service.ocrservice.ITessOCRService");
            if ((iin!=null) && (iin instanceof TessOcrService)) {
                return (TessOcrService) iin;
            }

            return new TessOcrServiceProxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Every call in the user range is checked against the token the proxy writes, so a
            // parcel meant for a different interface makes enforceInterface throw.
            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface("com.galnono.android.galnono.service.ocrservice.ITessOCRService");
            }

            // Answering INTERFACE_TRANSACTION with the descriptor lets remote callers obtain it
            // through getInterfaceDescriptor.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString("com.galnono.android.galnono.service.ocrservice.ITessOCRService");
                return true;
            }

            // The codes match the proxy: 1 loadLanguages, 2 areLanguagesReady, 3 prepare, 4
            // registerCallback, 5 unregisterCallback, 6 getLanguages, 7 isRecognizing, 8
            // cancelRecognition, 9 reset, 10 recognize. A new method needs a new code on both
            // sides, and reusing a code routes calls to the wrong method.
            switch (code) {
                case 1: {
                    String[] _arg0 = data.createStringArray();

                    boolean _arg1=false;
                    // Booleans travel as ints; any nonzero value reads as true, which matches the
                    // proxy's 1 or 0.
                    if(data.readInt()!=0) _arg1=true;
                    int[] _result1 = this.loadLanguages(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeIntArray(_result1);
                    return true;
                }
                case 2: {
                    String[] _arg0 = data.createStringArray();
                    // Written as 1 or 0, which the proxy turns back into a boolean with a nonzero
                    // test.
                    int _result2 = this.areLanguagesReady(_arg0) ? 1 : 0;
                    reply.writeNoException();
                    reply.writeInt(_result2);
                    return true;
                }
                case 3: {

                    this.prepare();
                    reply.writeNoException();
                    return true;
                }
                case 4: {

                    ILangDownloadCallback _arg0 = ILangDownloadCallback.LangDownloadCallbackStub.asInterface(data.readStrongBinder());
                    this.registerCallback(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case 5: {

                    ILangDownloadCallback _arg0 = ILangDownloadCallback.LangDownloadCallbackStub.asInterface(data.readStrongBinder());
                    this.unregisterCallback(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case 6: {

                    String[] _result1 = this.getLanguages();
                    reply.writeNoException();
                    reply.writeStringArray(_result1);
                    return true;
                }
                case 7: {

                    boolean _result2 = this.isRecognizing();
                    reply.writeNoException();
                    reply.writeInt(_result2 ? 1 : 0);
                    return true;
                }
                case 8: {

                    this.cancelRecognition();
                    reply.writeNoException();
                    return true;
                }
                case 9: {

                    this.reset();
                    reply.writeNoException();
                    return true;
                }
                case 10: {
                    Bitmap _arg0;
                    // A leading int of 0 means the client passed a null bitmap; otherwise the
                    // bitmap follows and is rebuilt with Bitmap.CREATOR.
                    _arg0 = readNullableParcelable(data, Bitmap.CREATOR);

                    // The result callback is read after the bitmap, in the same order the proxy
                    // writes them.
                    TessOcrResultCallback _arg1 = TessOcrResultCallback.TessOcrResultCallbackStub.asInterface(data.readStrongBinder());
                    this.recognize(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        /**
         * Client-side implementation: each method blocks until the service replies, and a remote
         * failure surfaces as RemoteException, which TessOcrClient catches.
         */
        private static class TessOcrServiceProxy implements TessOcrService {
            private IBinder remote;

            TessOcrServiceProxy(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void prepare () throws RemoteException {
                String _descriptor = "com.galnono.android.galnono.service.ocrservice.ITessOCRService";
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();


                try {
                    _data.writeInterfaceToken(_descriptor);

                    remote.transact(3, _data, _reply, 0);

                    // readException rethrows an exception the service wrote in place of
                    // writeNoException. The parcels are recycled in finally on both success and
                    // failure, and the other proxy methods follow the same pattern.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }

            @Override
            public void reset() throws RemoteException {
                String _descriptor = "com.galnono.android.galnono.service.ocrservice.ITessOCRService";
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();


                try {
                    _data.writeInterfaceToken(_descriptor);

                    remote.transact(9, _data, _reply, 0);

                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }

            @Override
            public void registerCallback(ILangDownloadCallback cb) throws RemoteException {
                String _descriptor = "com.galnono.android.galnono.service.ocrservice.ITessOCRService";
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();


                try {
                    _data.writeInterfaceToken(_descriptor);
                    // Sends the callback object as a binder so the service can call it from its
                    // own process.
                    _data.writeStrongInterface((IInterface) cb);
                    remote.transact(4, _data, _reply, 0);

                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }

            @Override
            public boolean areLanguagesReady(String[] lang) throws RemoteException {
                String _descriptor = "com.galnono.android.galnono.service.ocrservice.ITessOCRService";
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();


                try {
                    _data.writeInterfaceToken(_descriptor);
                    _data.writeStringArray(lang);
                    remote.transact(2, _data, _reply, 0);

                    _reply.readException();
                    // Any nonzero int means true.
                    return 0 != _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }

            @Override
            public boolean isRecognizing() throws RemoteException {
                String _descriptor = "com.galnono.android.galnono.service.ocrservice.ITessOCRService";
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();


                try {
                    _data.writeInterfaceToken(_descriptor);

                    remote.transact(7, _data, _reply, 0);

                    _reply.readException();
                    return 0 != _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }

            @Override
            public void unregisterCallback(ILangDownloadCallback cb) throws RemoteException {
                String _descriptor = "com.galnono.android.galnono.service.ocrservice.ITessOCRService";
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();


                try {
                    _data.writeInterfaceToken(_descriptor);
                    _data.writeStrongInterface((IInterface) cb);
                    remote.transact(5, _data, _reply, 0);

                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }

            @Override
            public int[] loadLanguages(String[] lang, boolean run) throws RemoteException {
                String _descriptor = "com.galnono.android.galnono.service.ocrservice.ITessOCRService";
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int[] _result;


                try {
                    _data.writeInterfaceToken(_descriptor);
                    _data.writeStringArray(lang);
                    // The force flag goes as 1 or 0 after the language array, the order in which
                    // case 1 reads them.
                    _data.writeInt((((run) ? (1) : (0))));

                    remote.transact(1, _data, _reply, 0);

                    _reply.readException();
                    // createIntArray reads a length and then the entries, mirroring writeIntArray
                    // on the service side.
                    _result = _reply.createIntArray();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }

            @Override
            public void recognize(Bitmap bitmap, TessOcrResultCallback resultcb) throws RemoteException {
                String _descriptor = "com.galnono.android.galnono.service.ocrservice.ITessOCRService";
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();


                try {
                    _data.writeInterfaceToken(_descriptor);
                    // A leading 1 or 0 marks whether a bitmap follows, so null can cross the
                    // boundary; the stub's readNullableParcelable reads the same layout.
                    writeNullableParcelable(_data, bitmap, 0);
                    _data.writeStrongInterface((IInterface) resultcb);


                    remote.transact(10, _data, _reply, 0);

                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }

            @Override
            public String[] getLanguages() throws RemoteException {
                String _descriptor = "com.galnono.android.galnono.service.ocrservice.ITessOCRService";
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String[] _result;


                try {
                    _data.writeInterfaceToken(_descriptor);

                    remote.transact(6, _data, _reply, 0);

                    _reply.readException();
                    // createStringArray gives null when the service wrote a null array, so
                    // TessOcrClient.getLanguages can return null even while bound.
                    _result = _reply.createStringArray();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }

            @Override
            public void cancelRecognition() throws RemoteException {
                String _descriptor= "com.galnono.android.galnono.service.ocrservice.ITessOCRService";
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();


                try {
                    _data.writeInterfaceToken(_descriptor);

                    remote.transact(8, _data, _reply, 0);

                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }
        }

        /**
         * Reads the presence flag written by writeNullableParcelable. On 0, nothing more is
         * consumed and null is returned.
         */
        private static <T extends Parcelable> T readNullableParcelable(Parcel parcel, Parcelable.Creator<T> parcelableCreator) {
            return parcel.readInt() != 0 ? parcelableCreator.createFromParcel(parcel) : null;
        }

        /**
         * Writes 1 followed by the object's data, or just 0 for null, so the reader can tell the
         * two apart.
         */
        private static void writeNullableParcelable(Parcel parcel, Parcelable parcelable, int parcelableFlags) {
            if (parcelable != null) {
                parcel.writeInt(1);
                parcelable.writeToParcel(parcel, parcelableFlags);
            } else {
                parcel.writeInt(0);
            }
        }
    }
}
