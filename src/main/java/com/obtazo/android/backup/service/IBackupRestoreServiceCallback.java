/*
 * Delivers an int event code to a callback object that may live in another process. A caller turns
 * an IBinder into the interface with asInterface; the Proxy writes the descriptor token and the
 * int into a Parcel and transacts code 1, and the Stub's onTransact checks the token, reads the
 * int and calls the implementer's notifyEvent.
 */
package com.obtazo.android.backup.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IBackupRestoreServiceCallback extends IInterface {
	abstract public static class Stub extends Binder implements
			IBackupRestoreServiceCallback {

		private static final String DESCRIPTOR = "com.obtazo.android.backup.service.IBackupRestoreServiceCallback";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public IBinder asBinder() {
			return this;
		}

		static final int TRANSACTION_notifyEvent = 1;

		public static IBackupRestoreServiceCallback asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			// A binder in the same process returns the Stub itself here, so calls skip parceling;
			// otherwise a Proxy wraps it.
			IInterface iif = obj.queryLocalInterface(DESCRIPTOR);
			if (iif != null && (iif instanceof IBackupRestoreServiceCallback)) {
				return (IBackupRestoreServiceCallback) iif;
			}
			return new Proxy(obj);
		}

		public boolean onTransact(int code, Parcel data, Parcel reply,
				int flags) throws RemoteException {
			switch (code) {
			case INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
				return true;
			case TRANSACTION_notifyEvent:
				// This reads the token written by writeInterfaceToken, so the Proxy must write the
				// token before the int.
				data.enforceInterface(DESCRIPTOR);
				notifyEvent(data.readInt());
				reply.writeNoException();
				return true;
			}
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements IBackupRestoreServiceCallback {

			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			public IBinder asBinder() {
				return mRemote;
			}

			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			public void notifyEvent(int nEvent) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeInt(nEvent);
					mRemote.transact(Stub.TRANSACTION_notifyEvent, data, reply,
							0);
					// Rethrows here any exception the Stub side reported.
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
		}
	}

	void notifyEvent(int nEvent) throws RemoteException;
}
