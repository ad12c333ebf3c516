/*
 * Defines the binder interface of the download service and the server-side Stub that decodes
 * incoming transactions into calls on it. Each of the five transaction codes maps to one method.
 * Arguments are read from the Parcel in a fixed order, and long results are written after the
 * no-exception marker.
 */
package com.galnono.android.galnono.service.downloadservice;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface IDownloadService extends IInterface {
	void unregisterCallback(String s, IDownloadCallback cb);

	void pauseTask(String s, Bundle b);

	long getDownloadedSize(String s);

	void startTask(String url, String filePath, Bundle extras, IDownloadCallback cb);

	long getTotalSize(String s);

	abstract class Stub extends Binder implements IDownloadService {
		/**
		 * A leading int of 0 means null; any other value means a Parcelable follows. For example,
		 * a Parcel holding 1 and then a Bundle yields that Bundle.
		 */
		private static Object readNullable(Parcel parcel, Parcelable.Creator creator) {
			return parcel.readInt() != 0 ? creator.createFromParcel(parcel) : null;
		}

		public Stub() {
			attachInterface(this, "com.galnono.android.galnono.service.downloadservice.IDownloadService");
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			// Only codes in the user range must carry this interface's descriptor token; system
			// codes such as INTERFACE_TRANSACTION skip the check.
			if (code >= 1 && code <= 0xFFFFFF) {
				data.enforceInterface("com.galnono.android.galnono.service.downloadservice.IDownloadService");
			}
			if (code == INTERFACE_TRANSACTION) {
				reply.writeString("com.galnono.android.galnono.service.downloadservice.IDownloadService");
				return true;
			}
			switch (code) {
				// Expects the URL string, the file path string, a nullable Bundle and a callback
				// binder, in that order.
				case 1:
					startTask(data.readString(), data.readString(), (Bundle) readNullable(data, Bundle.CREATOR), IDownloadCallback.Stub.asInterface(data.readStrongBinder()));
					reply.writeNoException();
					return true;
				case 2:
					pauseTask(data.readString(), (Bundle) readNullable(data, Bundle.CREATOR));
					reply.writeNoException();
					return true;
				case 3:
					long i = getTotalSize(data.readString());
					reply.writeNoException();
					reply.writeLong(i);
					return true;
				case 4:
					long j = getDownloadedSize(data.readString());
					reply.writeNoException();
					reply.writeLong(j);
					return true;
				case 5:
					unregisterCallback(data.readString(), IDownloadCallback.Stub.asInterface(data.readStrongBinder()));
					reply.writeNoException();
					return true;
			}
			// Codes not handled here go to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
