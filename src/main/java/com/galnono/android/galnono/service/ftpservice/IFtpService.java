/*
 * Defines a four-query status interface over Android Binder, with hand-written stub and proxy
 * classes that carry it across processes. A service subclasses FtpServiceStub, and a client passes
 * the IBinder it receives to asInterface. The client then gets either that same object (same
 * process) or an FtpServiceProxy. Each proxy method writes the interface token into a Parcel,
 * sends a numbered transaction, and reads back what the stub's onTransact writes. The transaction
 * numbers 1 to 4 and the descriptor string must match on both sides, so a change on one side needs
 * the same change on the other.
 */
package com.galnono.android.galnono.service.ftpservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Every method can throw RemoteException because a proxy call crosses a process boundary and the
 * remote side can die mid-call.
 */
public interface IFtpService extends IInterface {
    boolean isRunning() throws RemoteException;
    int getPort() throws RemoteException;
    boolean isStarted() throws RemoteException;
    String getAddress() throws RemoteException;

    abstract class FtpServiceStub extends Binder implements IFtpService {
        public FtpServiceStub() {
            // Registering the descriptor lets queryLocalInterface in asInterface find this object
            // when the caller lives in the same process, skipping marshalling.
            this.attachInterface(this, "com.galnono.android.galnono.service.ftpservice.IFtpService");
        }

        /**
         * Returns null for a null binder, the local implementation when one is attached under the
         * same descriptor, and otherwise a new proxy wrapping the binder.
         */
        public static IFtpService asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface("com.galnono.android.galnono.service.ftpservice.IFtpService");
            if (((iin != null) && (iin instanceof IFtpService))) {
                return ((IFtpService) iin);
            }
            return new FtpServiceProxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            // Only user transaction codes carry an interface token; system codes such as
            // INTERFACE_TRANSACTION are sent without one, so checking them would fail.
            if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
                data.enforceInterface("com.galnono.android.galnono.service.ftpservice.IFtpService");
            }
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString("com.galnono.android.galnono.service.ftpservice.IFtpService");
                    return true;
                }
                // Codes 1 to 4 equal FIRST_CALL_TRANSACTION plus 0 to 3 and map in order to
                // isRunning, getPort, isStarted and getAddress; booleans go back as int 1 or 0.
                case 1: {
                    boolean _result = this.isRunning();
                    // writeNoException must come before the result because the proxy calls
                    // readException before it reads the value.
                    reply.writeNoException();
                    reply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }
                case 2: {
                    int _result = this.getPort();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case 3: {
                    boolean _result = this.isStarted();
                    reply.writeNoException();
                    reply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }
                case 4: {
                    String _result = this.getAddress();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
            }
            // Unknown codes fall through to Binder, which handles the remaining system
            // transactions and returns false for the rest.
            return super.onTransact(code, data, reply, flags);
        }


        private static class FtpServiceProxy implements IFtpService {
            /**
             * The remote binder is held for the proxy's whole lifetime and handed back by
             * asBinder.
             */
            private android.os.IBinder mRemote;

            FtpServiceProxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            @Override
            public boolean isRunning() throws RemoteException {
                // Both parcels come from the platform pool and are recycled in finally, so they go
                // back even when transact or readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken("com.galnono.android.galnono.service.ftpservice.IFtpService");
                    // Flags 0 makes a blocking two-way call: transact waits until the stub has
                    // written the reply.
                    mRemote.transact(1, _data, _reply, 0);
                    // Rethrows any exception the stub side recorded in the reply before the value
                    // is read.
                    _reply.readException();
                    // Any nonzero int reads as true, matching the stub's 1 for true and 0 for
                    // false.
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int getPort() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken("com.galnono.android.galnono.service.ftpservice.IFtpService");
                    mRemote.transact(2, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean isStarted() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken("com.galnono.android.galnono.service.ftpservice.IFtpService");
                    mRemote.transact(3, _data, _reply, 0);
                    _reply.readException();
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }


            @Override
            public String getAddress() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken("com.galnono.android.galnono.service.ftpservice.IFtpService");
                    mRemote.transact(4, _data, _reply, 0);
                    _reply.readException();
                    // readString yields null if the service wrote a null address.
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

        }

    }
}
