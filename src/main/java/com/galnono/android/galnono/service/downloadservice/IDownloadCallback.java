package com.galnono.android.galnono.service.downloadservice;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder callback of a download started through IDownloadService: codes 1 start, 2 progress, 3
 * finish, 4 error; each carries the task id (the URL) and the task's extras.
 */
public interface IDownloadCallback extends IInterface {
	String DESCRIPTOR = "com.galnono.android.galnono.service.downloadservice.IDownloadCallback";

	void onStart(String taskId, Bundle params) throws RemoteException;

	void onProgress(String taskId, Bundle params, long downloaded, long total) throws RemoteException;

	void onFinish(String taskId, Bundle params) throws RemoteException;

	void onError(String taskId, Bundle params) throws RemoteException;

	abstract class Stub extends Binder implements IDownloadCallback {
		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static IDownloadCallback asInterface(IBinder obj) {
			if (obj == null) return null;
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			return iin instanceof IDownloadCallback ? (IDownloadCallback) iin : new Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			if (code == INTERFACE_TRANSACTION) {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			if (code < 1 || code > 4) return super.onTransact(code, data, reply, flags);
			data.enforceInterface(DESCRIPTOR);
			String id = data.readString();
			Bundle params = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
			if (code == 1) onStart(id, params);
			else if (code == 2) onProgress(id, params, data.readLong(), data.readLong());
			else if (code == 3) onFinish(id, params);
			else onError(id, params);
			reply.writeNoException();
			return true;
		}

		private static class Proxy implements IDownloadCallback {
			private final IBinder remote;

			Proxy(IBinder remote) {
				this.remote = remote;
			}

			@Override
			public IBinder asBinder() {
				return remote;
			}

			private void call(int code, String id, Bundle params, long downloaded, long total) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(id);
					if (params != null) {
						data.writeInt(1);
						params.writeToParcel(data, 0);
					} else {
						data.writeInt(0);
					}
					if (code == 2) {
						data.writeLong(downloaded);
						data.writeLong(total);
					}
					remote.transact(code, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void onStart(String taskId, Bundle params) throws RemoteException {
				call(1, taskId, params, 0, 0);
			}

			@Override
			public void onProgress(String taskId, Bundle params, long downloaded, long total) throws RemoteException {
				call(2, taskId, params, downloaded, total);
			}

			@Override
			public void onFinish(String taskId, Bundle params) throws RemoteException {
				call(3, taskId, params, 0, 0);
			}

			@Override
			public void onError(String taskId, Bundle params) throws RemoteException {
				call(4, taskId, params, 0, 0);
			}
		}
	}
}
