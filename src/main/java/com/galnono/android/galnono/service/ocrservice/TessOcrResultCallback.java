/*
 * Binder interface that carries one OCR result string from the service back to the client. The
 * client subclasses TessOcrResultCallbackStub and passes it to recognize. The service side reaches
 * it through asInterface, either as the same local object or as a proxy. The proxy sends
 * transaction code 1 with the string, which onTransact decodes and hands to onResult.
 */
package com.galnono.android.galnono.service.ocrservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface TessOcrResultCallback extends IInterface {
    void onResult(String result) throws RemoteException;

    public static abstract class TessOcrResultCallbackStub extends Binder implements TessOcrResultCallback {

        public TessOcrResultCallbackStub() {

            // Attaching the descriptor lets queryLocalInterface return this object within the same
            // process, so asInterface skips the proxy.
            this.attachInterface(this, "com.galnono.android.galnono.service.ocrservice.ITessOcrResultCallback");
        }

        public static TessOcrResultCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface("com.galnono.android.galnono.service.ocrservice.ITessOcrResultCallback");
            // A local binder yields the object itself; any other binder, such as one from another
            // process, is wrapped in a proxy.
            if ((iin!=null) && (iin instanceof TessOcrResultCallback)) {
                return (TessOcrResultCallback) iin;
            }

            return new TessOcrResultCallbackProxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Calls in the user transaction range must start with the matching token written by
            // writeInterfaceToken, or enforceInterface throws.
            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface("com.galnono.android.galnono.service.ocrservice.ITessOcrResultCallback");
            }

            if (code == INTERFACE_TRANSACTION) {
                reply.writeString("com.galnono.android.galnono.service.ocrservice.ITessOcrResultCallback");
                return true;
            }

            // Code 1 must stay equal to the code the proxy sends in onResult. Unknown codes fall
            // through to Binder's default handling.
            if (code == 1) {

                String _arg0 = data.readString();

                this.onResult(_arg0);

                reply.writeNoException();
                return true;
            }

            return super.onTransact(code, data, reply, flags);
        }

        private static class TessOcrResultCallbackProxy implements TessOcrResultCallback {
            private IBinder remote;

            TessOcrResultCallbackProxy(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onResult(String result) throws RemoteException {
                String _descriptor = "com.galnono.android.galnono.service.ocrservice.ITessOcrResultCallback";
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();


                try {
                    _data.writeInterfaceToken(_descriptor);
                    _data.writeString(result);
                    // Flags 0 makes the call synchronous, so it waits for the receiver's onResult
                    // to return. readException then rethrows any exception the receiver reported.
                    remote.transact(1, _data, _reply, 0);

                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }
        }
    }
}
