/*
 * Defines the language-download callbacks a client registers with the OCR service, with Binder
 * stub and proxy classes that carry them across processes. The client subclasses
 * LangDownloadCallbackStub, and the service side turns the received IBinder into a proxy via
 * asInterface. The service then calls start, progress, error and success for each language. Every
 * call is a blocking two-way transaction whose code and argument order must match between proxy
 * and stub: 1 start, 2 progress, 3 error, 4 success. Both sides use the same descriptor string,
 * which is what the token check compares.
 */
package com.galnono.android.galnono.service.ocrservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ILangDownloadCallback extends IInterface {
    void onLangProgress(String lang, long progress, long total) throws RemoteException;
    void onLangSuccess(String lang) throws RemoteException;
    void onLangError(String lang) throws RemoteException;
    /**
     * Unlike the other three methods, onLangStart declares no RemoteException; the proxy catches
     * it internally.
     */
    void onLangStart(String lang);


    abstract class LangDownloadCallbackStub extends Binder implements ILangDownloadCallback {

        public LangDownloadCallbackStub() {
            // Lets asInterface return this object directly to callers in the same process.
            this.attachInterface(this, "com.galnono.android.galnono.service.ocrservice.ITessLangDownloadCallback");
        }

        /**
         * Returns null for null, the local stub when the descriptor matches an object in this
         * process, and otherwise a new proxy around the binder.
         */
        public static ILangDownloadCallback asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface("com.galnono.android.galnono.service.ocrservice.ITessLangDownloadCallback");
            if (((iin != null) && (iin instanceof ILangDownloadCallback))) {
                return ((ILangDownloadCallback) iin);
            }
            return new LangDownloadCallbackProxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            // The token is checked only for user codes; system transactions such as
            // INTERFACE_TRANSACTION carry none.
            if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
                data.enforceInterface("com.galnono.android.galnono.service.ocrservice.ITessLangDownloadCallback");
            }
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString("com.galnono.android.galnono.service.ocrservice.ITessLangDownloadCallback");
                    return true;
                }
                case 1: {
                    String _arg0;
                    // Arguments must be read in exactly the order the proxy wrote them.
                    _arg0 = data.readString();
                    this.onLangStart(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case 2: {
                    String _arg0;
                    _arg0 = data.readString();
                    long _arg1;
                    // Progress then total, both as 64-bit longs, matching the write order in the
                    // proxy's onLangProgress.
                    _arg1 = data.readLong();
                    long _arg2;
                    _arg2 = data.readLong();
                    this.onLangProgress(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                case 3: {
                    String _arg0;
                    _arg0 = data.readString();
                    this.onLangError(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case 4: {
                    String _arg0;
                    _arg0 = data.readString();
                    this.onLangSuccess(_arg0);
                    reply.writeNoException();
                    return true;
                }

            }
            // Codes outside 1 to 4 go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }


        private static class LangDownloadCallbackProxy implements ILangDownloadCallback {
            private IBinder mRemote;

            LangDownloadCallbackProxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onLangProgress(String lang, long progress, long total) throws RemoteException {
                // Parcels are pooled and recycled in finally whether or not the transaction
                // succeeds.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.galnono.android.galnono.service.ocrservice.ITessLangDownloadCallback");
                    _data.writeString(lang);
                    _data.writeLong(progress);
                    _data.writeLong(total);
                    // Code 2 is the stub's progress case; flags 0 waits for the client's reply, so
                    // a slow callback blocks the caller.
                    mRemote.transact(2, _data, _reply, 0);
                    // Rethrows any exception the client's callback reported through the reply.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onLangSuccess(String lang) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.galnono.android.galnono.service.ocrservice.ITessLangDownloadCallback");
                    _data.writeString(lang);
                    // Success is code 4 and error is code 3, following the stub's case order
                    // rather than the order the methods are declared.
                    mRemote.transact(4, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onLangError(String lang) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.galnono.android.galnono.service.ocrservice.ITessLangDownloadCallback");
                    _data.writeString(lang);
                    mRemote.transact(3, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onLangStart(String lang) {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.galnono.android.galnono.service.ocrservice.ITessLangDownloadCallback");
                    _data.writeString(lang);
                    mRemote.transact(1, _data, _reply, 0);
                    _reply.readException();
                } catch (RemoteException e) {
                    e.printStackTrace();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

        }


    }
}
